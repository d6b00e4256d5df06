/*
 * One launch with memory stores serves both tests. NAME_ASCENDING runs the start checks before the
 * cancel test, which leaves the app on a grid request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first start against the stand-in: the home page, the start request, and a cancelled request. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J1StartTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.launch("memory");
        // The key line ends the home page, so waiting for it means the page is shown.
        AppHarness.waitForText("Keys: 1 form");
    }


    @Test
    public void showsTheHomePageAndSendsTheDeviceFields() throws Exception {
        List<String> texts = AppHarness.texts();
        assertEquals(Arrays.asList("Form with every field kind", "Grid menu with icons"), texts.subList(0, 2));
        // The last item ends with the session id that the start reply brought.
        assertTrue(texts.toString(), texts.get(texts.size() - 1).startsWith("Keys: 1 form, 2 grid, 0 exit. Session SESS-"));
        Map<String, Object> req = AppHarness.request("StartAppln_Req");
        assertEquals("MICROEMULATOR-2.0 176x220 en 1.0.0.1/J2ME T [2]", req.get("DeviceModel") + " " + req.get("width") + "x"
                + req.get("height") + " " + req.get("Language") + " " + req.get("version") + " " + req.get("touch") + " " + req.get("JSR"));
        assertTrue(Integer.parseInt((String) req.get("Heap")) > 0);
        // The start stores the language in record 3 and the version in record 6 of APP_INFO_RMS.
        assertEquals("en", UJC.controller.readRecord("APP_INFO_RMS", 3, true));
        assertEquals("1.0.0", UJC.controller.readRecord("APP_INFO_RMS", 6, true));
    }

    @Test
    public void theProgressSoftKeyCancelsAPendingRequest() throws Exception {
        AppHarness.open("A slow reply");
        LoadingIndicator view = UJC.messageHandler.progressView;
        AppHarness.waitFor("the progress view with Cancel", () -> UJC.progressShown && "Cancel".equals(view.softKeyLabel));
        assertEquals(UJC.controller.defaultProgressLabel, view.baseText);
        for (String dots : new String[] {".", "..", "..."}) {
            // Each wait needs the view's last line to be the base text plus that many dots, so all
            // three steps must appear.
            AppHarness.waitFor("the dots " + dots, () -> (view.baseText + dots).equals(view.lines.lastElement()));
        }
        // The soft key labelled Cancel drops the pending request.
        AppHarness.key(-7);
        AppHarness.waitFor("the home page again", () -> !UJC.progressShown && AppHarness.texts().contains("Grid menu with icons"));
        AppHarness.open("Grid menu with icons");
        AppHarness.request("Grid_Req");
    }
}
