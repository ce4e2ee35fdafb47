package com.solvodex;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.solvodex.stubs.StandInKeyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMidiTest {
  /**
   * The bridge's id for the keyboard built in launchWithBluetoothOn: ble: followed by its address.
   */
  private static final String ID = "ble:AA:BB:CC:DD:EE:01";
  private final App app = new App();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  private StandInKeyboard keyboard;

  @Before
  public void launchWithBluetoothOn() {
    adapter.enable();
    app.launch();
    keyboard = StandInKeyboard.bluetooth("AA:BB:CC:DD:EE:01", "Piano BT");
  }

  private void grant() {
    shadowOf(app.application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
  }

  private void setBluetooth(boolean on) {
    shadowOf(adapter).setEnabled(on);
    // The app learns of the change only from this broadcast, which the idle that follows delivers
    // on the main looper.
    app.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE,
            on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    App.idle();
  }

  private App.Result connect(String id) {
    return app.call(promise -> app.bridge.connectMidiDevice(id, promise));
  }

  private App.Result requestState() {
    return app.call(app.bridge::getBluetoothPermissionRequestState);
  }

  /**
   * Each row is the device name, a newline and a status line, or a single line while nothing is
   * listed.
   */
  private static List<Object> labels(AlertDialog dialog) {
    ListAdapter items = dialog.getListView().getAdapter();
    List<Object> labels = new ArrayList<>();
    for (int i = 0; i < items.getCount(); i++) labels.add(items.getItem(i));
    return labels;
  }

  @Test
  public void permissionRequestStateIsWhatWasStoredWhileNotHeld() {
    assertEquals("undetermined", requestState().value);
    app.call(promise -> app.bridge.setBluetoothPermissionRequestState("denied", promise));
    assertEquals("denied", requestState().value);
    // A stored answer is reported only while the permissions are missing: storing granted without
    // holding them still reads denied, and once they are held the result is granted whatever was
    // stored.
    app.call(promise -> app.bridge.setBluetoothPermissionRequestState("granted", promise));
    assertEquals("denied", requestState().value);
    grant();
    assertEquals("granted", requestState().value);
  }

  @Test
  public void pickerFindsConnectsAndDisconnectsAKeyboard() throws Exception {
    grant();
    app.bridge.addListener("midiMessage");
    // The promise resolves true once the dialog is up, which starts with one searching row.
    assertEquals(true, app.call(app.bridge::openBluetoothMidiPicker).value);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ViewGroup title = (ViewGroup) shadowOf(dialog).getCustomTitleView();
    assertEquals("连接蓝牙 MIDI", ((TextView) title.getChildAt(0)).getText());
    assertEquals(List.of("正在搜索…"), labels(dialog));

    app.midi.advertise(keyboard);
    assertEquals(List.of("Piano BT\n点击连接"), labels(dialog));
    // The click shows the connecting row at once; the connection completes only when the looper
    // runs, after which the row offers to disconnect.
    shadowOf(dialog).clickOnItem(0);
    assertEquals(List.of("Piano BT\n正在连接…"), labels(dialog));
    App.idle();
    assertEquals(List.of("Piano BT\n已连接，点击可断开"), labels(dialog));
    assertEquals(ID, app.state().get("connectedDeviceId"));
    keyboard.play(0x90, 60, 100);
    // addListener came first, so the played note reaches jsEvents tagged with the connected
    // device's id.
    assertEquals(ID, ((WritableMap) app.events("midiMessage").get(0)).get("deviceId"));

    // Clicking the connected row disconnects, but the picker keeps its scan going, so the state
    // reads scanning rather than disconnected.
    shadowOf(dialog).clickOnItem(0);
    App.idle();
    assertEquals(List.of("Piano BT\n点击连接"), labels(dialog));
    assertEquals("scanning", app.state().get("status"));

    // Only closing the picker ends the scan and brings the status back to disconnected.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.idle();
    assertFalse(dialog.isShowing());
    assertEquals("disconnected", app.state().get("status"));
  }

  @Test
  public void pickerReportsNoKeyboardAndRejectsWhatItCannotDo() {
    // Without permissions the picker is rejected with midi_permission_denied; with them but
    // Bluetooth off, with midi_bluetooth_disabled.
    assertEquals("midi_permission_denied", app.call(app.bridge::openBluetoothMidiPicker).error);
    grant();
    setBluetooth(false);
    assertEquals("midi_bluetooth_disabled", app.call(app.bridge::openBluetoothMidiPicker).error);
    setBluetooth(true);

    app.call(app.bridge::openBluetoothMidiPicker);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // With nothing advertising, 15 seconds of looper time outlast the search, which then shows the
    // no-device row.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    assertEquals(List.of("暂未发现蓝牙 MIDI 设备"), labels(dialog));

    // Torn down in lifecycle order, so the React host is told of the destroy through the delegate
    // before the picker is asked for again.
    app.activity.pause().stop().destroy();
    assertEquals("midi_picker_unavailable", app.call(app.bridge::openBluetoothMidiPicker).error);
  }

  @Test
  public void storedIdConnectsOnceTheKeyboardAdvertises() throws Exception {
    grant();
    App.Result older = connect("ble:AA:BB:CC:DD:EE:02");
    // A new connect supersedes a pending one: the older promise is rejected with
    // midi_connect_cancelled at once.
    App.Result newer = connect(ID);
    assertEquals("midi_connect_cancelled", older.error);
    // The pending connect for ID waits for the advertisement and resolves true once the looper
    // runs.
    app.midi.advertise(keyboard);
    App.idle();
    assertEquals(true, newer.value);
    assertEquals(ID, app.state().get("connectedDeviceId"));

    app.call(app.bridge::disconnectMidiDevice);
    App.Result late = new App.Result();
    // Called without idling, so this connect is still pending when disconnect rejects it with
    // midi_connect_cancelled.
    app.bridge.connectMidiDevice(ID, late);
    app.call(app.bridge::disconnectMidiDevice);
    assertEquals("midi_connect_cancelled", late.error);
    App.Result missing = connect("ble:AA:BB:CC:DD:EE:02");
    // An id that never advertises is rejected with midi_device_unavailable only after a wait
    // shorter than 15 seconds.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    assertEquals("midi_device_unavailable", missing.error);
  }

  @Test
  public void losingTheKeyboardSuggestsAReconnectUnlessDisconnectedByHand() throws Exception {
    grant();
    app.bridge.addListener("midiState");
    app.midi.advertise(keyboard);
    connect(ID);
    // Bluetooth going off while connected leads to a disconnected state naming ID with a reconnect
    // suggestion; the keyboard's port is closed, so play returns false.
    setBluetooth(false);
    assertEquals(List.of("Bluetooth is disabled"), reconnectsSuggested());
    assertFalse(keyboard.play(0x90, 60, 100));

    setBluetooth(true);
    connect(ID);
    // Losing the keyboard itself gives the same suggestion with a different error text.
    app.midi.unplug(keyboard);
    assertEquals(List.of("Bluetooth MIDI disconnected"), reconnectsSuggested());

    connect(ID);
    // A disconnect by hand drops the suggestion, so the later Bluetooth-off event brings none for
    // ID.
    app.call(app.bridge::disconnectMidiDevice);
    setBluetooth(false);
    assertEquals(List.of(), reconnectsSuggested());
  }

  /** The errors of the disconnected states since the last call that suggest reconnecting ID. */
  private List<Object> reconnectsSuggested() throws InterruptedException {
    List<Object> errors = new ArrayList<>();
    for (Object event : app.events("midiState")) {
      WritableMap state = (WritableMap) event;
      if (state.get("reconnectSuggested").equals(true) && ID.equals(state.get("reconnectDeviceId"))
          && state.get("status").equals("disconnected")) {
        errors.add(state.get("error"));
      }
    }
    // Clearing jsEvents makes each call see only the events since the previous one; when none
    // match, app.events first waits out its full second.
    app.reactContext.jsEvents.clear();
    return errors;
  }
}
