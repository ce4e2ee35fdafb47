// Stand-in for a piano keyboard, plugged in over USB or advertising over Bluetooth LE: a MIDI
// device with its output ports, whose keys are played through play(). The bytes reach the app as
// Android's MIDI service sends them: packets in a pipe that the framework's MidiOutputPort reads.
package com.solvodex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.UUID;

public class StandInKeyboard extends IMidiDeviceServer.Default {
  private static final UUID MIDI_SERVICE_UUID =
      UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
  private static int nextId = 1;

  final MidiDeviceInfo info;
  final BluetoothDevice bluetoothDevice;
  final IBinder token = new Binder();
  // Held so that the stream, opened from the pipe's path, does not close the port's read end
  // when it is collected.
  private FileInputStream readEnd;
  private RandomAccessFile writeEnd;
  private FileInputStream unread;

  private StandInKeyboard(int type, int outputPorts, Bundle properties, BluetoothDevice device) {
    info = new MidiDeviceInfo(type, nextId++, 0, outputPorts, new String[0],
        new String[outputPorts], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    bluetoothDevice = device;
  }

  public static StandInKeyboard usb(
      String name, String manufacturer, String product, String serialNumber, int outputPorts) {
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
    properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
    properties.putString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER, serialNumber);
    return new StandInKeyboard(MidiDeviceInfo.TYPE_USB, outputPorts, properties, null);
  }

  /** A device that an app publishes on the phone itself, not a keyboard. */
  public static StandInKeyboard virtual(String name) {
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    return new StandInKeyboard(MidiDeviceInfo.TYPE_VIRTUAL, 1, properties, null);
  }

  public static StandInKeyboard bluetooth(String address, String name) {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, device);
    return new StandInKeyboard(MidiDeviceInfo.TYPE_BLUETOOTH, 1, properties, device);
  }

  /** Sends the BLE MIDI advertisement to the scans that are running and to the ones to come. */
  void advertise() {
    ByteBuffer advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
    advertisement.put((byte) 17).put((byte) 0x07);
    advertisement.putLong(MIDI_SERVICE_UUID.getLeastSignificantBits());
    advertisement.putLong(MIDI_SERVICE_UUID.getMostSignificantBits());
    ScanResult result = new ScanResult(bluetoothDevice,
        ScanRecord.parseFromBytes(advertisement.array()), -50, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner =
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    scanner.addScanResult(result);
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      if (scan.scanCallback() != null
          && (scan.scanFilters().isEmpty()
              || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }
  }

  /**
   * Plays the bytes as one packet with a System.nanoTime timestamp; false when no port is open to
   * take them.
   */
  public synchronized boolean play(int... bytes) throws IOException, InterruptedException {
    if (writeEnd == null) return false;
    ByteBuffer packet = ByteBuffer.allocate(bytes.length + 9).order(ByteOrder.LITTLE_ENDIAN);
    packet.put((byte) 1);
    for (int value : bytes) packet.put((byte) value);
    packet.putLong(System.nanoTime());
    writeEnd.write(packet.array());
    // The next packet waits until this one is read, so that two are never read as one.
    while (unread.available() > 0) Thread.sleep(1);
    return true;
  }

  @Override
  public synchronized FileDescriptor openOutputPort(IBinder portToken, int portNumber) {
    if (portNumber >= info.getOutputPortCount()) return null;
    try {
      File fifo = new File(Files.createTempDirectory("midi-port").toFile(), "fifo");
      new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
      writeEnd = new RandomAccessFile(fifo, "rw");
      unread = new FileInputStream(writeEnd.getFD());
      readEnd = new FileInputStream(fifo);
      fifo.delete();
      fifo.getParentFile().delete();
      return readEnd.getFD();
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The token is ignored and the last port opened is closed; Android's device server closes the
   * port the token names.
   */
  @Override
  public synchronized void closePort(IBinder portToken) {
    try {
      if (writeEnd != null) writeEnd.close();
    } catch (IOException ignored) {
    }
    writeEnd = null;
  }

  @Override
  public MidiDeviceInfo getDeviceInfo() {
    return info;
  }
}
