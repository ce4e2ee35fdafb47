// Stand-in for React Native's ReactApplicationContext. No JavaScript runs: the events that the
// native modules emit through RCTDeviceEventEmitter are kept in jsEvents, in order, for whoever
// stands in for the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  public final List<Map.Entry<String, Object>> jsEvents =
      Collections.synchronizedList(new ArrayList<>());
  private final RCTDeviceEventEmitter deviceEventEmitter =
      (eventName, data) -> jsEvents.add(new SimpleEntry<>(eventName, data));
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private Activity currentActivity;
  private boolean active = true;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public NativeModule getNativeModule(String moduleName) {
    for (NativeModule module : nativeModules) {
      if (module.getName().equals(moduleName)) return module;
    }
    return null;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  /**
   * Every interface gets the same event emitter, so asking for any JS module other than
   * RCTDeviceEventEmitter throws ClassCastException, unlike React Native, which returns a proxy
   * for the named module.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(deviceEventEmitter);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) currentActivity = null;
  }

  public void destroy() {
    active = false;
    currentActivity = null;
    for (NativeModule module : nativeModules) module.invalidate();
  }
}
