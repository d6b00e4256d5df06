/*
 * Exercises requests sent over the socket transport to the stub server, on one app launched with
 * an X-GROUP setting of jadgroup. A Message listener added at start keeps the last text the
 * platform shows, which is how the redirect test sees the logon URL handed to the platform. Before
 * each test, httpPage closes any popup and brings up the Redirects and HTTP errors page, going
 * through Home when needed. open then walks the focus to the item with the given text and fires
 * it. The time-out test reaches the request worker's last activity time and the controller's page
 * loader by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import evdelia.ujc.ui.UJC;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Requests over the socket transport: headers, redirects, the logon reply and the time-out. */
public class J6NetworkTest {
    /**
     * Text of an item on the Redirects and HTTP errors page; seeing it shows that page is up.
     */
    static final String HTTP = "307 redirect to /moved";
    /**
     * Written by the Message listener and read in the tests' wait conditions, hence volatile.
     */
    static volatile String platformUrl;

    @BeforeClass
    public static void start() throws Exception {
        AppHarness.launch("memory", "X-GROUP: jadgroup");
        AppHarness.waitForText("Grid menu with icons");
        Message.addListener((level, title, text, e) -> platformUrl = text);
    }

    /** Moves the focus (UP or DOWN) to the item showing text and presses FIRE. */
    static void open(String text) throws Exception {
        // Each pass moves the focus one step, so 40 passes bound the walk. When no item matches,
        // at ends equal to texts.size(), which is past sel, so DOWN keeps being pressed until the
        // loop gives up and fails.
        for (int i = 0; i < 40; i++) {
            List<String> texts = AppHarness.texts();
            int at = 0, sel = UJC.controller.canvas.getSelectedIndex();
            // String.valueOf turns a null text into "null", so contains never meets a null.
            while (at < texts.size() && !String.valueOf(texts.get(at)).contains(text)) {
                at++;
            }
            if (at == sel) {
                AppHarness.key(-5);
                return;
            }
            AppHarness.key(at < sel ? -1 : -2);
        }
        fail("no item " + text + " in " + AppHarness.texts());
    }

    static String popup() throws Exception {
        Field name = ItemList.class.getDeclaredField("name");
        name.setAccessible(true);
        ItemList p = UJC.controller.canvas.popup;
        return p == null ? null : (String) name.get(p);
    }

    /** Dismisses a popup and opens the page "Redirects and HTTP errors" (from home, or via a Home item). */
    @Before
    public void httpPage() throws Exception {
        // A popup left by an earlier test would catch the key presses that follow, so the left
        // soft key closes it first.
        if (popup() != null) {
            AppHarness.key(-6);
        }
        if (!AppHarness.texts().contains(HTTP)) {
            if (!AppHarness.texts().contains("Redirects and HTTP errors")) {
                open("Home");
                AppHarness.waitForText("Redirects and HTTP errors");
            }
            open("Redirects and HTTP errors");
            AppHarness.waitForText(HTTP);
        }
    }

    @Test
    public void aRequestCarriesItsHeadersAndItsReplyIsShown() throws Exception {
        AppHarness.waitForText("A reply held back (time-out)");
        Map<String, Object> req = AppHarness.request("Http_Req");
        assertEquals(UJC.messageHandler.sessionId, req.get("X-Session-ID"));
        assertEquals(UJC.messageHandler.currentPageName, req.get("X-Unique-ID"));
        // Expected: session SESS-1, group jadgroup from the launch setting, Connection close, and
        // no device token on a page request, while StartAppln_Req carries 5041 and no
        // X-Session-ID.
        assertEquals("SESS-1 jadgroup close null", req.get("SessionId") + " " + req.get("x-group") + " "
                + ((Map) req.get("headers")).get("Connection") + " " + req.get("x-device-token"));
        assertEquals("5041", AppHarness.request("StartAppln_Req").get("x-device-token"));
        assertNull(AppHarness.request("StartAppln_Req").get("X-Session-ID"));
    }

    /** A page sent with a string table, a literal tag and an instruction after it is read whole. */
    @Test
    public void aPageInStringTableFormIsShown() throws Exception {
        open("A page in string-table form");
        AppHarness.waitForText("Read from the string table");
    }

    /** A ticker's bar position and a font tag inside a page with no theme go to the app's style. */
    @Test
    public void styleTagsInAPageWithoutAThemeAreRead() throws Exception {
        open("Style tags in a page without a theme");
        AppHarness.waitForText("Styled by the app's theme");
    }

    /** A param that nothing fills is sent empty; the params after it still reach the server. */
    @Test
    public void aParamWithNoValueKeepsTheParamsAfterIt() throws Exception {
        open("A request with a param no field fills");
        open("Send this page's request");
        AppHarness.waitForText("Params sent: u-none=; u-field=filled");
    }

    @Test
    public void redirectsAreFollowed() throws Exception {
        open("302 redirect");
        // The 302 ends with the platform being shown a message ending in the /logon URL, caught by
        // the listener set up in start.
        AppHarness.waitFor("the logon page handed to the platform", () -> String.valueOf(platformUrl).endsWith(
                "following URL: http://localhost:" + AppHarness.server.getPort() + "/logon"));
        open("307 redirect");
        AppHarness.waitForText("Redirected (307): this answer came from /moved.");
        assertEquals("/moved", AppHarness.request("Redirect_Req").get("path"));
    }

    @Test
    public void aReplyOfAnotherContentTypeAsksForLogon() throws Exception {
        open("307 to a logon web page");
        AppHarness.waitFor("the logon message", () -> "Additional logon information may be required.".equals(popup()));
    }

    @Test
    public void aRequestIdleTooLongTimesOut() throws Exception {
        final Field last = RequestWorker.class.getDeclaredField("lastActivityTime");
        last.setAccessible(true);
        Field loader = ApplicationController.class.getDeclaredField("pageLoader");
        loader.setAccessible(true);
        final RefreshTask tick = (RefreshTask) loader.get(UJC.messageHandler);
        open("A reply held back");
        AppHarness.waitFor("the request sent", () -> UJC.progressShown && last.getLong(UJC.messageHandler.requestWorker) != 0);
        // With the last activity set 119000 ms in the past, one tick of the page loader must not
        // yet show the time-out.
        last.setLong(UJC.messageHandler.requestWorker, System.currentTimeMillis() - 119000L);
        tick.run();
        assertNull(popup());
        AppHarness.waitFor("the time-out", () -> {
            // Set again before every tick, so each poll sees 121000 ms of idleness whatever the
            // worker wrote in between.
            last.setLong(UJC.messageHandler.requestWorker, System.currentTimeMillis() - 121000L);
            tick.run();
            return "The request timed out.".equals(popup());
        });
        // The time-out also clears the progress indicator.
        assertFalse(UJC.progressShown);
    }
}
