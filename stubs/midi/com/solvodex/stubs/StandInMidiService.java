// Stand-in for Android's MIDI system service, which Robolectric does not publish. It lists the
// keyboards plugged in, opens them for the framework's MidiManager, opens Bluetooth keyboards that
// advertise, and tells the registered listeners when a device comes or goes.
package com.solvodex.stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

public class StandInMidiService extends IMidiManager.Default {
  private final List<StandInKeyboard> devices = new ArrayList<>();
  private final List<StandInKeyboard> advertising = new ArrayList<>();
  private final List<IMidiDeviceListener> listeners = new ArrayList<>();

  /** Publishes a new service as Context.MIDI_SERVICE, for the contexts that ask for it next. */
  public static StandInMidiService install() {
    StandInMidiService service = new StandInMidiService();
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
    return service;
  }

  public void plug(StandInKeyboard keyboard) throws RemoteException {
    devices.add(keyboard);
    for (IMidiDeviceListener listener : listeners) listener.onDeviceAdded(keyboard.info);
  }

  public void unplug(StandInKeyboard keyboard) throws RemoteException {
    keyboard.closePort(null);
    if (!devices.remove(keyboard)) return;
    for (IMidiDeviceListener listener : listeners) listener.onDeviceRemoved(keyboard.info);
  }

  /** A Bluetooth keyboard in reach starts advertising, so that scans see it and it can be opened. */
  public void advertise(StandInKeyboard keyboard) {
    advertising.add(keyboard);
    keyboard.advertise();
  }

  @Override
  public MidiDeviceInfo[] getDevices() {
    return devices.stream().map(keyboard -> keyboard.info).toArray(MidiDeviceInfo[]::new);
  }

  @Override
  public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
    listeners.add(listener);
  }

  @Override
  public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
      throws RemoteException {
    // An unknown device gives the callback a null server here; Android's MIDI service throws
    // IllegalArgumentException instead.
    StandInKeyboard keyboard = devices.stream()
        .filter(device -> device.info.getId() == info.getId()).findFirst().orElse(null);
    callback.onDeviceOpened(keyboard, keyboard == null ? null : keyboard.token);
  }

  @Override
  public void openBluetoothDevice(
      IBinder clientToken, BluetoothDevice device, IMidiDeviceOpenCallback callback)
      throws RemoteException {
    StandInKeyboard keyboard = advertising.stream()
        .filter(candidate -> candidate.bluetoothDevice.getAddress().equals(device.getAddress()))
        .findFirst().orElse(null);
    if (keyboard != null && !devices.contains(keyboard)) plug(keyboard);
    callback.onDeviceOpened(keyboard, keyboard == null ? null : keyboard.token);
  }

  /** A Bluetooth keyboard is connected only while it is open; a USB one stays plugged in. */
  @Override
  public void closeDevice(IBinder clientToken, IBinder deviceToken) throws RemoteException {
    for (StandInKeyboard keyboard : new ArrayList<>(devices)) {
      if (keyboard.token == deviceToken && keyboard.bluetoothDevice != null) unplug(keyboard);
    }
  }
}
