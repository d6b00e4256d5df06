/*
 * Launches the app against the stub server, follows the 301 redirect demo and checks where the app
 * goes next. After the moved reply is shown, the test counts the /config requests in the stub's
 * log. It then compares APP_INFO_RMS records 7, 8 and 16 with the server URL, the image URL and
 * the group, and checks that serverUrl now ends in /ujc2 and that the resent Moved_Req carried the
 * group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import java.util.Map;
import org.junit.Test;
import server.StubServer;

public class J6FallbackTest {
    /** A 301 sends the app to IP-URL; the KEY=value settings are stored and the request is sent again, at last to the new URL. */
    @Test
    public void aMovedServerFallsBackToIpUrlAndStoresItsSettings() throws Exception {
        AppHarness.launch("memory");
        AppHarness.waitForText("Grid menu with icons");
        J6NetworkTest.open("Redirects and HTTP errors");
        AppHarness.waitForText(J6NetworkTest.HTTP);
        J6NetworkTest.open("301 redirect");
        AppHarness.waitForText("Moved for good (301)");
        String base = "http://localhost:" + AppHarness.server.getPort();
        int configs = 0;
        for (Map<String, Object> r : StubServer.requests()) {
            configs += "/config".equals(r.get("path")) ? 1 : 0;
        }
        assertTrue(configs > 0);
        assertEquals(base + "/ujc " + base + "/img?imagePath= stub-group", UJC.controller.readRecord("APP_INFO_RMS", 7, true)
                + " " + UJC.controller.readRecord("APP_INFO_RMS", 8, true) + " " + UJC.controller.readRecord("APP_INFO_RMS", 16, true));
        assertEquals(base + "/ujc2 stub-group", UJC.serverUrl + " " + AppHarness.request("Moved_Req").get("x-group"));
    }
}
