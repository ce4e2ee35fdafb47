// Stand-in for React Native's DefaultReactActivityDelegate. Fabric needs React Native's native
// renderer, which no JVM loads, so the flag is taken and the old architecture runs.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(
      ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
