package com.solvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.facebook.react.bridge.WritableMap;
import com.solvodex.stubs.StandInKeyboard;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbMidiTest {
  /**
   * The bridge's USB id: usb: plus the hex of the Java hashCode of manufacturer, product and
   * serial joined by bars.
   */
  private static final String ID = "usb:" + Integer.toHexString("Yamaha|P-125|SN-1".hashCode());
  private final App app = new App();
  private final StandInKeyboard keyboard =
      StandInKeyboard.usb("Digital Piano", "Yamaha", "P-125", "SN-1", 1);

  @Before
  public void plugInAndLaunch() throws Exception {
    app.midi.plug(keyboard);
    // Plugged in so that the tests show a virtual device is left out of the list.
    app.midi.plug(StandInKeyboard.virtual("Synth app"));
    app.launch();
  }

  private App.Result connect(String id) {
    return app.call(promise -> app.bridge.connectMidiDevice(id, promise));
  }

  @Test
  public void stateAndDeviceListShowTheUsbKeyboardAlone() {
    // connected stays false until connect is called.
    Map<String, Object> device = Map.of("id", ID, "name", "Digital Piano",
        "manufacturer", "Yamaha", "transport", "usb", "connected", false);

    WritableMap state = app.state();
    assertEquals("disconnected", state.get("status"));
    assertEquals(List.of(device), state.get("devices"));
    assertEquals(List.of(device), app.call(app.bridge::listMidiDevices).value);
  }

  @Test
  public void connectsAndDisconnects() throws Exception {
    app.bridge.addListener("midiState");
    assertEquals(true, connect(ID).value);
    assertEquals("connected", app.state().get("status"));
    assertEquals(ID, app.state().get("connectedDeviceId"));
    List<Object> events = app.events("midiState");
    assertEquals("connected", ((WritableMap) events.get(events.size() - 1)).get("status"));
    // A Bluetooth-off broadcast brings a new state but leaves the USB connection up and suggests
    // no reconnect.
    app.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    events = app.events("midiState");
    WritableMap afterBluetoothOff = (WritableMap) events.get(events.size() - 1);
    assertEquals("connected", afterBluetoothOff.get("status"));
    assertEquals(false, afterBluetoothOff.get("reconnectSuggested"));

    app.call(app.bridge::disconnectMidiDevice);
    assertEquals("disconnected", app.state().get("status"));
    // play finds no open port, so disconnect closed the keyboard's output port.
    assertFalse(keyboard.play(0x90, 60, 100));

    connect(ID);
    // forget closes the port and also clears connectedDeviceId from the state.
    app.call(app.bridge::forgetMidiDevice);
    assertNull(app.state().get("connectedDeviceId"));
    assertFalse(keyboard.play(0x90, 60, 100));

    connect(ID);
    // The idle delivers the removal, after which connectedDeviceId is cleared as well.
    app.midi.unplug(keyboard);
    App.idle();
    assertNull(app.state().get("connectedDeviceId"));
  }

  @Test
  public void connectRejectsAMissingDeviceAndOneWithoutOutput() throws Exception {
    // usb:0 matches no plugged device.
    assertEquals("midi_device_unavailable", connect("usb:0").error);

    // With zero output ports there is nothing to read notes from, so the connect is rejected with
    // midi_no_input and the status stays disconnected.
    StandInKeyboard noOutput = StandInKeyboard.usb("Pedal", "Yamaha", "FC", "SN-2", 0);
    app.midi.plug(noOutput);
    String noOutputId = "usb:" + Integer.toHexString("Yamaha|FC|SN-2".hashCode());
    assertEquals("midi_no_input", connect(noOutputId).error);
    assertEquals("disconnected", app.state().get("status"));
  }

  @Test
  public void keysPlayedArriveAsMidiMessagesInThePianoRange() throws Exception {
    app.bridge.addListener("midiMessage");
    connect(ID);
    // One packet on channel 2 (0x92): notes 20 and 109 are dropped as outside the piano range,
    // leaving note 21 at velocity 90 as the one message.
    keyboard.play(0x92, 20, 100, 109, 100, 21, 90);

    List<Object> messages = app.events("midiMessage");
    assertEquals(1, messages.size());
    WritableMap message = (WritableMap) messages.get(0);
    // The timestamp is the packet's System.nanoTime in milliseconds, so it must lie within 5000 ms
    // of now; removing it lets the rest be compared as a map.
    assertEquals(System.nanoTime() / 1e6, (double) message.remove("timestamp"), 5_000);
    assertEquals(Map.of("type", "noteOn", "note", 21, "velocity", 90, "channel", 2, "deviceId", ID),
        message);
  }

  @Test
  public void noNoteIsEmittedOnceTheListenersAreRemoved() throws Exception {
    app.bridge.addListener("midiMessage");
    // removeListeners(1) undoes the one addListener, so nothing is sent and events returns empty
    // after its full wait.
    app.bridge.removeListeners(1);
    connect(ID);
    keyboard.play(0x90, 60, 100);
    assertEquals(List.of(), app.events("midiMessage"));
  }

  @Test
  public void destroyingTheReactHostClosesTheKeyboard() throws Exception {
    connect(ID);
    ((MainApplication) app.application).getReactNativeHost().getReactInstanceManager().destroy();
    // Destroying the host's instance manager closed the connected keyboard's port, so play has
    // nowhere to write.
    assertFalse(keyboard.play(0x90, 60, 100));
  }
}
