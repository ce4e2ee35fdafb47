/*
 * Launches the app as Android does and checks that the activity's delegate names the solvodex
 * component, that the React context holds the launched activity as current, and that RNMidiBridge
 * is registered.
 */
package com.solvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherActivityStartsTheReactHostWithRNMidiBridge() {
    App app = new App().launch();

    assertEquals("solvodex", app.activity.get().getReactActivityDelegate().getMainComponentName());
    assertSame(app.activity.get(), app.reactContext.getCurrentActivity());
    assertNotNull(app.bridge);
  }
}
