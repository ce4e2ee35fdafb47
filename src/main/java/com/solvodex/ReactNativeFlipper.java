/*
 * Provides a static initializeFlipper hook whose body is empty, so calling it has no effect.
 */
package com.solvodex;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * No-op implementation.
 */
public class ReactNativeFlipper {
  /**
   * Both arguments are ignored, and null values are accepted.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
