/*
 * Bridges Android MIDI input to React Native as the module "RNMidiBridge". JavaScript calls list,
 * connect and disconnect devices, and the module sends "midiState" snapshots and "midiMessage"
 * note events back. Bytes from the one connected output port pass through the shared MidiReceiver
 * into PianoMidiParser, and its messages are forwarded as events. Bluetooth devices are found by a
 * BLE scan, either in the background to reach a stored "ble:" id or behind a picker dialog. USB
 * and other devices are opened from their MidiDeviceInfo. The connected*, pending*, opening and
 * picker fields are shared by bridge calls and main-looper callbacks, and most changes end in
 * emitState.
 */
package com.solvodex

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.UUID

/**
 * Registers a MIDI device callback and a Bluetooth broadcast receiver on construction; invalidate
 * unregisters both and closes any open device.
 */
class RNMidiBridgeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * A null manager makes the status "unsupported" and makes connect calls reject with
   * "midi_unsupported".
   */
  private val midiManager = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager
  private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
  /**
   * Device callbacks, open callbacks, the scan timeout and picker updates all run on this
   * main-looper handler.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Keyed by "ble:<address>" from scan results, so connectMidiDevice can open a device the scan
   * has already seen; cleared when a scan starts with resetDiscovered and when Bluetooth turns
   * off.
   */
  private val discoveredBluetooth = linkedMapOf<String, BluetoothDevice>()
  /**
   * Once at least one device is found, a row index in the picker is the same as an index into this
   * list. Before that, the labels hold a single placeholder message and the device list is empty.
   */
  private val bluetoothMidiPickerDevices = mutableListOf<BluetoothDevice>()
  private val bluetoothMidiPickerLabels = mutableListOf<String>()
  /**
   * Holds the last permission-request result that JavaScript reported, under the key
   * "last_result".
   */
  private val bluetoothPermissionPreferences =
    context.getSharedPreferences("bluetooth_permission", Context.MODE_PRIVATE)

  /**
   * These three are set together in attachMidiDevice and cleared together in closeConnectedDevice.
   */
  private var connectedDevice: MidiDevice? = null
  private var connectedPort: MidiOutputPort? = null
  private var connectedId: String? = null
  /**
   * A "ble:" id and promise waiting for the scan to find that address. They are settled by
   * scanCallback, or rejected on timeout, on replacement or on picker dismissal.
   */
  private var pendingBluetoothConnectionId: String? = null
  private var pendingBluetoothConnectionPromise: Promise? = null
  private var bluetoothMidiPickerDialog: AlertDialog? = null
  private var bluetoothMidiPickerAdapter: BaseAdapter? = null
  /**
   * Set while an openBluetoothDevice callback is outstanding. The picker shows that row as
   * connecting and ignores taps until it is cleared.
   */
  private var openingBluetoothDeviceId: String? = null
  private var scanning = false
  /**
   * Set by disconnect, forget and a tap on a connected picker row. It stops device removal from
   * suggesting a reconnect and cancels a late open result. It is cleared when an open starts and
   * when an attach succeeds.
   */
  private var manuallyDisconnected = false
  /**
   * Count of JavaScript subscriptions; both event kinds are dropped while it is zero.
   */
  private var listeners = 0

  private val parser = PianoMidiParser { emitMidiMessage(it) }

  /**
   * A single receiver instance, so closeConnectedDevice can disconnect the exact object that
   * attachMidiDevice connected.
   */
  private val receiver = object : MidiReceiver() {
    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
      parser.parse(msg, offset, count, timestamp)
    }
  }

  private val deviceCallback = object : MidiManager.DeviceCallback() {
    override fun onDeviceRemoved(device: MidiDeviceInfo) {
      // For a non-Bluetooth device, removal only closes the connection when the stable ids match.
      // No reconnect is suggested.
      if (device.type != MidiDeviceInfo.TYPE_BLUETOOTH) {
        if (stableId(device) == connectedId) closeConnectedDevice()
        emitState()
        return
      }
      val previousId = connectedId
      // A Bluetooth removal counts only when the current connection is a "ble:" id equal to the
      // removed device's id.
      val removedDevice = if (previousId?.startsWith("ble:") == true) {
        device.takeIf { stableId(it) == previousId }
      } else {
        null
      }
      refreshBluetoothMidiPickerLabels()
      // A manual disconnect or an unrelated removal just refreshes state with no error.
      if (removedDevice == null || manuallyDisconnected) {
        emitState()
        return
      }
      closeConnectedDevice()
      // For example, if the current "ble:" device disappears while the adapter is on, the state is
      // disconnected with "Bluetooth MIDI disconnected" and reconnectDeviceId set to that id.
      emitState(
        statusOverride = "disconnected",
        errorOverride = if (isBluetoothEnabled()) "Bluetooth MIDI disconnected" else "Bluetooth is disabled",
        reconnectSuggested = true,
        reconnectDeviceId = previousId
      )
    }
  }

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      // The picker is updated even when no id can be built for the device.
      updateBluetoothMidiPicker(result.device)
      // A SecurityException while reading the address leaves the device out of the map.
      val deviceId = bluetoothDeviceId(result.device) ?: return
      discoveredBluetooth[deviceId] = result.device
      // A stored-device request is opened with its waiting promise. The pending pair is then
      // cleared so later timeouts or dismissals do not reject it again.
      if (pendingBluetoothConnectionId == deviceId) {
        openBluetoothDevice(result.device, pendingBluetoothConnectionPromise)
        pendingBluetoothConnectionId = null
        pendingBluetoothConnectionPromise = null
      }
    }
  }

  /**
   * Runs SCAN_TIMEOUT_MS after the latest scan start. A pending stored-device request is rejected
   * because its address was never reported. The picker shows a "nothing found" message only if it
   * lists no device.
   */
  private val stopScanRunnable = Runnable {
    stopScan()
    rejectPendingBluetoothConnection(
      "midi_device_unavailable",
      "Stored Bluetooth MIDI device was not found"
    )
    if (bluetoothMidiPickerDevices.isEmpty()) {
      showBluetoothMidiPickerMessage("暂未发现蓝牙 MIDI 设备")
    }
    emitState()
  }

  private val bluetoothStateReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context?, bluetoothIntent: Intent) {
      when (bluetoothIntent.action) {
        BluetoothAdapter.ACTION_STATE_CHANGED -> {
          val state = bluetoothIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
          // Treats "turning off" the same as "off", so the Bluetooth connection is dropped before
          // the adapter is gone.
          if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            // Captured before closing, because closeConnectedDevice nulls connectedId.
            val previousId = connectedId
            if (previousId?.startsWith("ble:") == true) {
              closeConnectedDevice()
            }
            discoveredBluetooth.clear()
            refreshBluetoothMidiPickerLabels()
            // Marks the scan as over because the adapter is going down.
            scanning = false
            // A USB or virtual device stays open, so its state is reported as it is.
            if (connectedId != null) {
              emitState()
              return
            }
            // Suggests a reconnect to the dropped device unless the user had disconnected
            // manually.
            emitState(
              statusOverride = "disconnected",
              errorOverride = "Bluetooth is disabled",
              reconnectSuggested = !manuallyDisconnected,
              reconnectDeviceId = previousId
            )
          } else {
            emitState()
          }
        }
        BluetoothDevice.ACTION_ACL_CONNECTED,
        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
          // An intent without a device extra is ignored and no state is emitted. Only the labels
          // are refreshed, since the picker lists just the devices that the MIDI scan found.
          bluetoothDeviceFromIntent(bluetoothIntent) ?: return
          refreshBluetoothMidiPickerLabels()
          emitState()
        }
      }
    }
  }

  init {
    midiManager?.registerDeviceCallback(deviceCallback, handler)
    val filter = IntentFilter().apply {
      addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
      addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
      addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
    }
    // On API 33+ the receiver is registered as not exported, so only system broadcasts for these
    // actions reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(bluetoothStateReceiver, filter)
    }
  }

  override fun getName() = "RNMidiBridge"

  @ReactMethod
  fun getMidiState(promise: Promise) {
    // Reconciling first keeps a Bluetooth connection from being reported while the adapter is off.
    reconcileBluetoothState()
    promise.resolve(createState())
  }

  @ReactMethod
  fun listMidiDevices(promise: Promise) {
    reconcileBluetoothState()
    promise.resolve(createDeviceList())
  }

  @ReactMethod
  fun getBluetoothPermissionRequestState(promise: Promise) {
    // Permission granted right now always yields "granted".
    if (hasBluetoothPermission()) {
      promise.resolve("granted")
    } else {
      val result = bluetoothPermissionPreferences.getString("last_result", "undetermined") ?: "undetermined"
      // A stored "granted" that the runtime check no longer confirms is reported as "denied". Any
      // other stored value, or the default "undetermined", is returned as it is.
      promise.resolve(if (result == "granted") "denied" else result)
    }
  }

  @ReactMethod
  fun setBluetoothPermissionRequestState(status: String, promise: Promise) {
    // Stores the status as given, with no check of its value.
    bluetoothPermissionPreferences.edit().putString("last_result", status).apply()
    promise.resolve(true)
  }

  /**
   * Looks for the id in this order: devices already found by the scan, then MidiManager devices by
   * stableId, then a background scan for "ble:" ids. For example, "ble:X" found in neither place
   * becomes the pending id; the scan opens it when seen, or the timeout rejects it 15 s later.
   */
  @ReactMethod
  fun connectMidiDevice(deviceId: String, promise: Promise) {
    discoveredBluetooth[deviceId]?.let {
      openBluetoothDevice(it, promise)
      return
    }

    val manager = midiManager
    if (manager == null) {
      promise.reject("midi_unsupported", "MIDI is unavailable on this device")
      return
    }

    val info = manager.devices.firstOrNull { stableId(it) == deviceId }
    if (info == null) {
      if (!deviceId.startsWith("ble:")) {
        promise.reject("midi_device_unavailable", "MIDI device is no longer available")
        return
      }
      if (!ensureBluetoothEnabled(promise)) return
      // Only one stored-device request is kept; an older one is rejected before this one replaces
      // it.
      rejectPendingBluetoothConnection(
        "midi_connect_cancelled",
        "A newer Bluetooth MIDI connection replaced this request"
      )
      pendingBluetoothConnectionId = deviceId
      pendingBluetoothConnectionPromise = promise
      // If a scan is already running, it picks up the new pending id, and its timeout is not
      // restarted.
      if (!scanning) {
        try {
          startBluetoothScan()
        } catch (error: Exception) {
          pendingBluetoothConnectionId = null
          pendingBluetoothConnectionPromise = null
          promise.reject("midi_scan_failed", error.message, error)
        }
      }
      return
    }

    // A Bluetooth device listed by MidiManager still needs permission and an enabled adapter to
    // open.
    if (info.type == MidiDeviceInfo.TYPE_BLUETOOTH && !ensureBluetoothEnabled(promise)) return

    openMidiDevice(info, promise)
  }

  @ReactMethod
  fun openBluetoothMidiPicker(promise: Promise) {
    // The promise resolves once the picker is shown and scanning, not when a device connects.
    // Later connections are reported only through midiState events.
    if (midiManager == null) {
      promise.reject("midi_unsupported", "MIDI is unavailable on this device")
      return
    }
    if (!ensureBluetoothEnabled(promise)) return

    // The dialog is built on the main thread because views must be created there.
    handler.post {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        promise.reject("midi_picker_unavailable", "Unable to present Bluetooth MIDI picker")
        return@post
      }

      try {
        // Dismissing an earlier picker also rejects any pending stored-device request and stops
        // its scan.
        dismissBluetoothMidiPicker()
        bluetoothMidiPickerDevices.clear()
        bluetoothMidiPickerLabels.clear()
        // This placeholder is replaced when the first device arrives, because
        // updateBluetoothMidiPicker clears the labels while the device list is empty.
        bluetoothMidiPickerLabels.add("正在搜索…")

        val adapter = ArrayAdapter(
          activity,
          android.R.layout.simple_list_item_1,
          bluetoothMidiPickerLabels
        )
        val dialog = AlertDialog.Builder(activity)
          .setCustomTitle(createBluetoothMidiPickerTitle(activity))
          .setSingleChoiceItems(adapter, -1) { _, which ->
            handleBluetoothMidiPickerSelection(which)
          }
          .setPositiveButton("关闭", null)
          .create()

        // The identity check keeps a replaced dialog's late dismissal from clearing the current
        // picker's lists. dismissBluetoothMidiPicker nulls the field first, so only the scan stop
        // and the state emit run then.
        dialog.setOnDismissListener {
          if (bluetoothMidiPickerDialog === dialog) {
            bluetoothMidiPickerDialog = null
            bluetoothMidiPickerAdapter = null
            bluetoothMidiPickerDevices.clear()
            bluetoothMidiPickerLabels.clear()
          }
          stopScan()
          emitState()
        }

        bluetoothMidiPickerAdapter = adapter
        bluetoothMidiPickerDialog = dialog
        dialog.show()
        // The width is 92% of the screen, capped at 560 dp. For example, 1080 px at density 3
        // gives min(993, 1680) = 993 px.
        val width = minOf(
          (activity.resources.displayMetrics.widthPixels * 0.92f).toInt(),
          activity.dp(560)
        )
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.listView?.apply {
          dividerHeight = 0
          setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(12))
          clipToPadding = false
        }
        // If the scan throws, the catch below dismisses the picker it just showed and rejects with
        // "midi_scan_failed".
        startBluetoothScan()
        promise.resolve(true)
      } catch (error: Exception) {
        dismissBluetoothMidiPicker()
        promise.reject("midi_scan_failed", error.message, error)
      }
    }
  }

  @ReactMethod
  fun disconnectMidiDevice(promise: Promise) {
    // Set first, so an open callback or removal that arrives later is treated as the user's
    // choice.
    manuallyDisconnected = true
    dismissBluetoothMidiPicker()
    stopScan()
    closeConnectedDevice()
    emitState()
    promise.resolve(true)
  }

  @ReactMethod
  fun forgetMidiDevice(promise: Promise) {
    manuallyDisconnected = true
    dismissBluetoothMidiPicker()
    stopScan()
    closeConnectedDevice()
    emitState()
    promise.resolve(true)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Every event name counts toward the same total.
    listeners += 1
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped so that extra removals cannot drive the count below zero.
    listeners = maxOf(0, listeners - count)
  }

  @SuppressLint("MissingPermission")
  override fun invalidate() {
    // The timeout is removed first so that it cannot fire after teardown. Unregister failures are
    // ignored so that the device still gets closed.
    handler.removeCallbacks(stopScanRunnable)
    dismissBluetoothMidiPicker()
    try {
      reactApplicationContext.unregisterReceiver(bluetoothStateReceiver)
    } catch (_: Exception) {
    }
    try {
      midiManager?.unregisterDeviceCallback(deviceCallback)
    } catch (_: Exception) {
    }
    closeConnectedDevice()
    super.invalidate()
  }

  // Virtual devices are never listed; Bluetooth ones only while Bluetooth is usable.
  private fun createDeviceList(): WritableArray = Arguments.createArray().apply {
    // Each device goes through createDevice, so its connected flag is worked out per id.
    midiManager?.devices
      ?.filter {
        it.type != MidiDeviceInfo.TYPE_VIRTUAL &&
          (it.type != MidiDeviceInfo.TYPE_BLUETOOTH || isBluetoothEnabled())
      }
      ?.forEach { pushMap(createDevice(it)) }
  }

  private fun createDevice(info: MidiDeviceInfo) = Arguments.createMap().apply {
    val id = stableId(info)
    putString("id", id)
    // Falls back to "MIDI device" when there is no name, and to an empty manufacturer.
    putString("name", info.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: "MIDI device")
    putString(
      "manufacturer",
      info.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
    )
    putString("transport", transport(info))
    // A Bluetooth device reads as not connected while the adapter is off, even if connectedId
    // still names it.
    putBoolean("connected", isDeviceConnected(id))
  }

  private fun createState(
    statusOverride: String? = null,
    errorOverride: String? = null,
    reconnectSuggested: Boolean = false,
    reconnectDeviceId: String? = null
  ): WritableMap = Arguments.createMap().apply {
    // Null when nothing is connected, or when the connection is Bluetooth and the adapter is off
    // or permission is missing.
    val selectedId = connectedId?.takeIf { isDeviceConnected(it) }
    // The status is chosen in this order: override, then unsupported, then connected, then
    // scanning, then disconnected.
    val status = statusOverride ?: when {
      midiManager == null -> "unsupported"
      selectedId != null -> "connected"
      scanning -> "scanning"
      else -> "disconnected"
    }
    putString("status", status)
    selectedId?.let { putString("connectedDeviceId", it) } ?: putNull("connectedDeviceId")
    putArray("devices", createDeviceList())
    putBoolean("reconnectSuggested", reconnectSuggested)
    reconnectDeviceId?.let { putString("reconnectDeviceId", it) } ?: putNull("reconnectDeviceId")
    // The "error" key is left out, not set to null, when there is no error.
    errorOverride?.let { putString("error", it) }
  }

  private fun emitState(
    statusOverride: String? = null,
    errorOverride: String? = null,
    reconnectSuggested: Boolean = false,
    reconnectDeviceId: String? = null
  ) {
    // With no listener or no active React instance, the snapshot is dropped, not queued.
    if (listeners <= 0 || !reactApplicationContext.hasActiveReactInstance()) return
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(
        "midiState",
        createState(statusOverride, errorOverride, reconnectSuggested, reconnectDeviceId)
      )
  }

  // Only notes within the 88-key piano range are forwarded.
  private fun emitMidiMessage(message: PianoMidiMessage) {
    // For example, note 20 is dropped and notes 21 and 108 are forwarded. The deviceId sent is
    // whatever connectedId holds when the message is emitted.
    if (message.note !in 21..108 || listeners == 0 || !reactApplicationContext.hasActiveReactInstance()) return
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(
        "midiMessage",
        Arguments.createMap().apply {
          putString("type", message.type)
          putInt("note", message.note)
          putInt("velocity", message.velocity)
          putInt("channel", message.channel)
          putDouble("timestamp", message.timestamp)
          putString("deviceId", connectedId)
        }
      )
  }

  /**
   * The promise is nullable, so callers without one still get results through emitState.
   */
  private fun openMidiDevice(info: MidiDeviceInfo, promise: Promise?) {
    val manager = midiManager
    if (manager == null) {
      promise?.reject("midi_unsupported", "MIDI is unavailable on this device")
      return
    }
    // The callback runs on the handler; a null device means the open failed.
    manager.openDevice(info, { device ->
      if (device == null) {
        promise?.reject("midi_connect_failed", "Unable to open MIDI device")
        emitState("error", "Unable to open MIDI device")
        return@openDevice
      }
      attachMidiDevice(device, stableId(info), promise)
    }, handler)
  }

  private fun openBluetoothDevice(device: BluetoothDevice, promise: Promise?) {
    val manager = midiManager
    if (manager == null) {
      promise?.reject("midi_unsupported", "MIDI is unavailable on this device")
      return
    }

    if (!ensureBluetoothEnabled(promise)) return

    // Stopping the scan leaves the pending request alone; the caller clears or settles it.
    stopScan()
    // The same "ble:<address>" form that stableId and the picker use, so isDeviceConnected can
    // match picker rows to the connection.
    val deviceId = "ble:${device.address}"
    openingBluetoothDeviceId = deviceId
    // Cleared here so that a disconnect made during the open sets it again, and the callback check
    // below then catches it.
    manuallyDisconnected = false
    refreshBluetoothMidiPickerLabels()
    manager.openBluetoothDevice(device, { openedDevice ->
      if (openedDevice == null) {
        openingBluetoothDeviceId = null
        refreshBluetoothMidiPickerLabels()
        promise?.reject("midi_connect_failed", "Unable to open Bluetooth MIDI device")
        emitState("error", "Unable to open Bluetooth MIDI device")
        return@openBluetoothDevice
      }
      // The open callback can arrive after the user disconnected or Bluetooth was turned off; the
      // late device is closed instead of attached so it never overrides that decision, and the
      // request is cancelled.
      if (manuallyDisconnected || !isBluetoothEnabled()) {
        openingBluetoothDeviceId = null
        openedDevice.close()
        refreshBluetoothMidiPickerLabels()
        promise?.reject("midi_connect_cancelled", "Bluetooth MIDI connection was cancelled")
        emitState()
        return@openBluetoothDevice
      }
      attachMidiDevice(openedDevice, deviceId, promise)
    }, handler)
  }

  /**
   * Closes any current connection first, so at most one device is attached at a time.
   */
  private fun attachMidiDevice(device: MidiDevice, deviceId: String, promise: Promise?) {
    closeConnectedDevice()
    // In android.media.midi, an output port is one the app reads from. The first such port is
    // used, and any other ports are ignored.
    val inputPort = device.info.ports.firstOrNull {
      it.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT
    }
    val port = inputPort?.let { device.openOutputPort(it.portNumber) }
    // No output port, or a port that failed to open, leads to a "midi_no_input" rejection and an
    // error state.
    if (port == null) {
      device.close()
      if (deviceId.startsWith("ble:")) {
        openingBluetoothDeviceId = null
      }
      refreshBluetoothMidiPickerLabels()
      val error = "MIDI device has no readable output port"
      promise?.reject("midi_no_input", error)
      emitState("error", error)
      return
    }

    // The receiver is connected before the fields are published, so incoming bytes reach the
    // parser from the start.
    port.connect(receiver)
    connectedDevice = device
    connectedPort = port
    connectedId = deviceId
    if (deviceId.startsWith("ble:")) {
      openingBluetoothDeviceId = null
    }
    refreshBluetoothMidiPickerLabels()
    manuallyDisconnected = false
    parser.reset()
    emitState()
    promise?.resolve(true)
  }

  /**
   * Each close step has its own try, so one failure does not skip the rest. The fields are cleared
   * either way.
   */
  private fun closeConnectedDevice() {
    try {
      connectedPort?.disconnect(receiver)
    } catch (_: Exception) {
    }
    try {
      connectedPort?.close()
    } catch (_: Exception) {
    }
    try {
      connectedDevice?.close()
    } catch (_: Exception) {
    }
    connectedPort = null
    connectedDevice = null
    connectedId = null
    parser.reset()
    refreshBluetoothMidiPickerLabels()
  }

  @SuppressLint("MissingPermission")
  private fun reconcileBluetoothState() {
    // Because isBluetoothEnabled also requires permission, missing permission tears down Bluetooth
    // state just as a disabled adapter does.
    if (isBluetoothEnabled()) return
    discoveredBluetooth.clear()
    if (connectedId?.startsWith("ble:") == true) {
      closeConnectedDevice()
    }
    scanning = false
  }

  /**
   * Checks run in this order: permission, then adapter, then enabled. Only the first failure
   * rejects. With a null promise, the method just returns false.
   */
  private fun ensureBluetoothEnabled(promise: Promise?): Boolean {
    if (!hasBluetoothPermission()) {
      promise?.reject("midi_permission_denied", "Nearby devices permission is required")
      return false
    }
    val adapter = bluetoothManager?.adapter
    if (adapter == null) {
      promise?.reject("midi_bluetooth_unavailable", "Bluetooth is unavailable")
      return false
    }
    if (!adapter.isEnabled) {
      promise?.reject("midi_bluetooth_disabled", "Bluetooth is disabled")
      return false
    }
    return true
  }

  /**
   * Reports false when permission is missing or the adapter check throws a SecurityException.
   */
  @SuppressLint("MissingPermission")
  private fun isBluetoothEnabled(): Boolean = hasBluetoothPermission() &&
    try {
      bluetoothManager?.adapter?.isEnabled == true
    } catch (_: SecurityException) {
      false
    }

  private fun hasBluetoothPermission(): Boolean {
    // API 31+ needs both scan and connect permission; older versions need fine location.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    return permissions.all {
      reactApplicationContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }
  }

  @Suppress("DEPRECATION")
  private fun stableId(info: MidiDeviceInfo): String {
    // A Bluetooth address is used only while permission is held. Without it, the id falls through
    // to the USB or "midi:" form.
    val bluetoothDevice = info.properties.getParcelable<BluetoothDevice>(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE)
    if (bluetoothDevice != null && hasBluetoothPermission()) {
      return "ble:${bluetoothDevice.address}"
    }
    // USB ids are derived from manufacturer, product and serial number when any of them is known.
    if (info.type == MidiDeviceInfo.TYPE_USB) {
      // For example, manufacturer "M", product "P" and no serial give "M|P|", which becomes "usb:"
      // plus the unsigned hex of its hashCode, so no minus sign appears.
      val stableUsbIdentity = listOf(
        info.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER).orEmpty(),
        info.properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT).orEmpty(),
        info.properties.getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER).orEmpty()
      ).joinToString("|")
      // "||" means all three properties are empty, so the system device id is used instead.
      if (stableUsbIdentity != "||") {
        return "usb:${stableUsbIdentity.hashCode().toUInt().toString(16)}"
      }
    }
    return "midi:${info.id}"
  }

  @SuppressLint("MissingPermission")
  private fun startBluetoothScan(resetDiscovered: Boolean = true) {
    // Throws when the adapter or its LE scanner is missing. The callers catch this and report a
    // scan failure.
    val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
      ?: throw IllegalStateException("Bluetooth is unavailable or disabled")

    // A re-scan from a picker tap passes false, which keeps devices already found.
    if (resetDiscovered) discoveredBluetooth.clear()
    // Only advertisements that carry MIDI_SERVICE_UUID as a service UUID are reported.
    val filter = ScanFilter.Builder()
      .setServiceUuid(ParcelUuid(MIDI_SERVICE_UUID))
      .build()
    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()
    scanner.startScan(listOf(filter), settings, scanCallback)
    scanning = true
    // The timeout restarts on every scan start, so it always counts from the latest start.
    handler.removeCallbacks(stopScanRunnable)
    handler.postDelayed(stopScanRunnable, SCAN_TIMEOUT_MS)
    emitState()
  }

  @SuppressLint("MissingPermission")
  private fun stopScan() {
    // The pending timeout is removed even when no scan is running.
    handler.removeCallbacks(stopScanRunnable)
    if (!scanning || !hasBluetoothPermission()) return
    try {
      bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    } catch (_: Exception) {
    }
    scanning = false
  }

  @SuppressLint("MissingPermission")
  private fun updateBluetoothMidiPicker(device: BluetoothDevice) {
    // Scan results can arrive off the main thread, so the update is re-posted to the handler
    // before any list or view is touched.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { updateBluetoothMidiPicker(device) }
      return
    }
    if (bluetoothMidiPickerDialog == null) return

    // Devices are deduplicated by address. A repeat result replaces the stored object without
    // adding a row.
    val existingIndex = bluetoothMidiPickerDevices.indexOfFirst { it.address == device.address }
    if (existingIndex >= 0) {
      bluetoothMidiPickerDevices[existingIndex] = device
    } else {
      if (bluetoothMidiPickerDevices.isEmpty()) bluetoothMidiPickerLabels.clear()
      bluetoothMidiPickerDevices.add(device)
    }
    refreshBluetoothMidiPickerLabels()
  }

  @SuppressLint("MissingPermission")
  private fun refreshBluetoothMidiPickerLabels() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { refreshBluetoothMidiPickerLabels() }
      return
    }
    // With no device found yet, the placeholder or message label is kept as it is.
    if (bluetoothMidiPickerDialog == null || bluetoothMidiPickerDevices.isEmpty()) return

    bluetoothMidiPickerLabels.clear()
    bluetoothMidiPickerDevices.forEach { device ->
      val deviceId = try {
        "ble:${device.address}"
      } catch (_: SecurityException) {
        ""
      }
      val name = try {
        device.name ?: "Bluetooth MIDI"
      } catch (_: SecurityException) {
        "Bluetooth MIDI"
      }
      // A connecting row takes precedence over a connected one; each label is the name and the
      // status on two lines.
      val status = when {
        deviceId == openingBluetoothDeviceId -> "正在连接…"
        isDeviceConnected(deviceId) -> "已连接，点击可断开"
        else -> "点击连接"
      }
      bluetoothMidiPickerLabels.add("$name\n$status")
    }
    bluetoothMidiPickerAdapter?.notifyDataSetChanged()
  }

  private fun showBluetoothMidiPickerMessage(message: String) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { showBluetoothMidiPickerMessage(message) }
      return
    }
    // Only shown while the picker lists no devices, so it never replaces real rows.
    if (bluetoothMidiPickerDialog == null || bluetoothMidiPickerDevices.isNotEmpty()) return

    bluetoothMidiPickerLabels.clear()
    bluetoothMidiPickerLabels.add(message)
    bluetoothMidiPickerAdapter?.notifyDataSetChanged()
  }

  private fun handleBluetoothMidiPickerSelection(index: Int) {
    // Taps on a placeholder row find no device here and are ignored.
    val device = bluetoothMidiPickerDevices.getOrNull(index) ?: return
    val deviceId = "ble:${device.address}"
    // All taps are ignored while any Bluetooth open is in progress.
    if (openingBluetoothDeviceId != null) return

    // Tapping the connected row disconnects it as a manual action, then scans again while keeping
    // the found devices.
    if (isDeviceConnected(deviceId)) {
      manuallyDisconnected = true
      closeConnectedDevice()
      emitState()
      try {
        startBluetoothScan(resetDiscovered = false)
      } catch (_: Exception) {
        showBluetoothMidiPickerMessage("搜索失败，请重试")
      }
      return
    }

    // Opened without a promise; the outcome reaches JavaScript only through midiState.
    openBluetoothDevice(device, null)
  }

  /**
   * True only for the current id, and for "ble:" ids only while Bluetooth is usable.
   */
  private fun isDeviceConnected(deviceId: String): Boolean = deviceId == connectedId &&
    (!deviceId.startsWith("ble:") || isBluetoothEnabled())

  private fun createBluetoothMidiPickerTitle(context: Context): View {
    return LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(context.dp(24), context.dp(22), context.dp(24), context.dp(12))

      addView(
        TextView(context).apply {
          text = "连接蓝牙 MIDI"
          textSize = 21f
          typeface = Typeface.DEFAULT_BOLD
        }
      )
      addView(
        TextView(context).apply {
          text = "选择设备进行连接或断开"
          textSize = 13f
          setTextColor(Color.GRAY)
          setPadding(0, context.dp(5), 0, 0)
        }
      )
    }
  }

  private fun dismissBluetoothMidiPicker() {
    // Re-posted to the main thread because it touches the dialog and its lists.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { dismissBluetoothMidiPicker() }
      return
    }
    val dialog = bluetoothMidiPickerDialog
    rejectPendingBluetoothConnection(
      "midi_connect_cancelled",
      "Bluetooth MIDI connection was cancelled"
    )
    // Fields are cleared before dismiss(), so the dismiss listener's identity check fails and does
    // not clear again.
    bluetoothMidiPickerDialog = null
    bluetoothMidiPickerAdapter = null
    bluetoothMidiPickerDevices.clear()
    bluetoothMidiPickerLabels.clear()
    stopScan()
    dialog?.dismiss()
  }

  private fun Context.dp(value: Int): Int {
    // Truncates toward zero; for example, 8 dp at density 2.625 is 21 px.
    return (value * resources.displayMetrics.density).toInt()
  }

  private fun rejectPendingBluetoothConnection(code: String, message: String) {
    val promise = pendingBluetoothConnectionPromise
    // Cleared before rejecting, so any call the rejection triggers sees no pending request.
    pendingBluetoothConnectionId = null
    pendingBluetoothConnectionPromise = null
    promise?.reject(code, message)
  }

  @SuppressLint("MissingPermission")
  private fun bluetoothDeviceId(device: BluetoothDevice): String? =
    try {
      "ble:${device.address}"
    } catch (_: SecurityException) {
      null
    }

  @Suppress("DEPRECATION")
  private fun bluetoothDeviceFromIntent(bluetoothIntent: Intent): BluetoothDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      bluetoothIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
      bluetoothIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

  @Suppress("DEPRECATION")
  private fun transport(info: MidiDeviceInfo) = when (info.type) {
    MidiDeviceInfo.TYPE_BLUETOOTH -> "ble"
    MidiDeviceInfo.TYPE_USB -> "usb"
    else -> "virtual"
  }

  private companion object {
    /**
     * How long a scan runs before stopScanRunnable ends it.
     */
    const val SCAN_TIMEOUT_MS = 15_000L
    /**
     * The service UUID that the BLE scan filter requires.
     */
    val MIDI_SERVICE_UUID: UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
  }
}
