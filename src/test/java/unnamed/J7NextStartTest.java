/*
 * Runs the app once in a fresh temporary home, then launches it again on that same home and checks
 * that the kept icon gets drawn while its image count stays at 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** An image kept in MENU_IMG_RMS (--rms file) is drawn on the next start without a request. */
public class J7NextStartTest {
    @Test
    public void aKeptImageIsDrawnOnTheNextStartWithoutARequest() throws Exception {
        File home = Files.createTempDirectory("j7home").toFile();
        J1LaterStartTest.startOnce(home, "/icons", J1LaterStartTest.stored(home, "MENU_IMG_RMS", "icon-kept-16x16.png"));
        assertEquals(1, J7ImagesTest.images("icon-kept-16x16.png"));
        // The second launch has to find what the first run kept, so user.home points at the same
        // directory.
        System.setProperty("user.home", home.getPath());
        AppHarness.launch("file", "ServerURL: http://localhost:" + AppHarness.server.getPort() + "/icons");
        AppHarness.waitFor("the kept icon drawn", () -> J7ImagesTest.item("A kept icon", false).cachedImage != null);
        assertEquals(1, J7ImagesTest.images("icon-kept-16x16.png"));
    }
}
