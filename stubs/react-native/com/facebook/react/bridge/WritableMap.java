// Stand-in for React Native's WritableMap: the values that JavaScript receives, by key.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * A LinkedHashMap here, so entries keep insertion order; in React Native, WritableMap is an
 * interface.
 */
public class WritableMap extends LinkedHashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putNull(String key) {
    put(key, null);
  }

  public void putArray(String key, WritableArray value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }
}
