package com.solvodex;

import com.solvodex.stubs.StandInKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, under Robolectric as its Android host: `mvn -q test -Dtest=Start`. One stand-in
 * USB keyboard is plugged in, the launcher activity comes up through MainApplication, and in place
 * of the JavaScript, RNMidiBridge.getMidiState is called through the React context.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    App app = new App();
    // Plugged in before launch, so getMidiState lists it.
    app.midi.plug(StandInKeyboard.usb("Digital Piano", "Yamaha", "P-125", "SN-0001", 1));
    app.launch();
    System.out.println("Started component "
        + app.activity.get().getReactActivityDelegate().getMainComponentName()
        + " with native module " + app.bridge.getName());
    App.Result result = app.call(app.bridge::getMidiState);
    // Either outcome is printed; this run asserts nothing.
    System.out.println("getMidiState: " + (result.error != null ? result.error : result.value));
    System.out.println("events to JavaScript: " + app.reactContext.jsEvents);
  }
}
