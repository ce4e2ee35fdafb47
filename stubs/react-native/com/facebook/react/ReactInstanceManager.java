// Stand-in for React Native's ReactInstanceManager: no JavaScript engine runs; it makes the React
// context with the packages' native modules, tells it the activity that resumes, and destroying
// it invalidates the modules.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private ReactApplicationContext currentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /**
   * Builds the context synchronously here; React Native builds it on a background thread.
   */
  public void createReactContextInBackground() {
    if (currentReactContext != null) return;
    currentReactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      currentReactContext.addNativeModules(reactPackage.createNativeModules(currentReactContext));
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }

  public void onHostResume(Activity activity) {
    if (currentReactContext != null) currentReactContext.onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (currentReactContext != null) currentReactContext.onHostDestroy(activity);
  }

  public void destroy() {
    if (currentReactContext != null) currentReactContext.destroy();
    currentReactContext = null;
  }
}
