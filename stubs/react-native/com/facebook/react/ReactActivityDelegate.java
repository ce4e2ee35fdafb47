// Stand-in for React Native's ReactActivityDelegate: starts the app's React host for the main
// component; with no JavaScript to render it, the activity shows a plain root view.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate(Bundle savedInstanceState) {
    loadApp(mainComponentName);
  }

  protected void loadApp(String appKey) {
    getReactInstanceManager().createReactContextInBackground();
    FrameLayout rootView = new FrameLayout(activity);
    rootView.setContentDescription(appKey);
    activity.setContentView(rootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }
}
