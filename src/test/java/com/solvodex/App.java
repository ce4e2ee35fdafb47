package com.solvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.solvodex.stubs.StandInMidiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The app launched as Android does, with RNMidiBridge driven as its JavaScript drives it. */
class App {
  /**
   * A field initializer, so the service is published before launch builds the activity whose
   * context asks for MIDI_SERVICE.
   */
  final StandInMidiService midi = StandInMidiService.install();
  final Application application = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> activity;
  ReactApplicationContext reactContext;
  RNMidiBridgeModule bridge;

  App launch() {
    Intent launcher =
        application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    reactContext = ((MainApplication) application).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext();
    bridge = (RNMidiBridgeModule) reactContext.getNativeModule("RNMidiBridge");
    return this;
  }

  /** Calls a method of RNMidiBridge and runs the main thread until it is idle. */
  Result call(Consumer<Promise> method) {
    Result result = new Result();
    method.accept(result);
    idle();
    return result;
  }

  WritableMap state() {
    return (WritableMap) call(bridge::getMidiState).value;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The data of the events of that name that JavaScript got, waiting a while for the first. */
  List<Object> events(String name) throws InterruptedException {
    List<Object> found = new ArrayList<>();
    // Up to 100 tries with 10 ms sleeps between them, about one second, stopping at the first try
    // that finds a match; an empty list means none came in that time.
    for (int wait = 0; wait < 100 && found.isEmpty(); wait++) {
      if (wait > 0) Thread.sleep(10);
      idle();
      synchronized (reactContext.jsEvents) {
        for (Map.Entry<String, Object> event : reactContext.jsEvents) {
          if (event.getKey().equals(name)) found.add(event.getValue());
        }
      }
    }
    return found;
  }

  static class Result implements Promise {
    Object value;
    String error;

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    @Override
    public void reject(String code, String message) {
      // Only the code is kept; tests compare it with codes such as midi_device_unavailable.
      error = code;
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      error = code;
    }
  }
}
