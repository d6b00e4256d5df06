/*
 * Exit shows the thanks text, then MicroEmulator's launcher becomes the current MIDlet again,
 * which the test takes as destroyApp having run. The first check proves the app was still current
 * while the thanks text was shown.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the app, so it runs in its own class (JVM). */
public class J3ExitTest {
    @Test
    public void exitShowsThanksThenDestroysTheApp() throws Exception {
        AppHarness.launch("memory");
        J3ActionsTest.pick("Links: page, url, content, sms, call, exit");
        J3ActionsTest.pick("Exit the application");
        AppHarness.waitForText("Thank you for using");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        AppHarness.waitFor("destroyApp", () -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }
}
