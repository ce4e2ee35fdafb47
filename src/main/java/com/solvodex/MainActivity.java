package com.solvodex;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // This string must match the name the JavaScript side registers with AppRegistry, or no root
    // component is found to render.
    return "solvodex";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use
   * {@link DefaultReactActivityDelegate}
   * which allows you to enable New Architecture with a single boolean flags
   * {@link
   * DefaultNewArchitectureEntryPoint#getFabricEnabled()}
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The component name is read through getMainComponentName so both places always agree; the
    // Fabric flag comes from the entry point at delegate creation.
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
