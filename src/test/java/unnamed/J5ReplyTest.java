/*
 * Checks how the app acts on what the server's reply says, on an app launched with in-memory
 * record stores. Most tests start from home, which opens the Home item or presses the left soft
 * key when the grid menu is not shown. They then walk into a demo page with AppHarness.open and
 * watch the texts, the popup or the stored records that follow. popup reads the canvas's current
 * popup by reflection on ItemList's private name field, so a popup is known by its two soft-key
 * labels and its message. One test draws a ScrollBar straight into an image and reads its pixels
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.*;

import evdelia.ujc.ui.UJC;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the server's reply says: alerts, error statuses, messages, right to left, clear lists. */
public class J5ReplyTest {
    @BeforeClass
    public static void start() throws Exception {
        launch("memory");
    }

    static void home() throws Exception {
        if (!texts().contains("Grid menu with icons")) {
            if (texts().contains("Home")) {
                open("Home");
            } else {
                key(-6);
            }
        }
        waitForText("Grid menu with icons");
    }

    static String popup() throws Exception {
        ItemList p = UJC.controller.canvas.popup;
        Field f = ItemList.class.getDeclaredField("name");
        f.setAccessible(true);
        // The result has the form left/right:name, for example Yes/No:Do you want to go on?, or is
        // null when no popup is up.
        return p == null ? null : p.leftAction + "/" + p.rightAction + ":" + f.get(p);
    }

    @Test
    public void confirmAlertYesGoesOnNoStays() throws Exception {
        home();
        open("Error, info and confirm");
        open("Confirm alert");
        waitFor("confirm popup", () -> "Yes/No:Do you want to go on?".equals(popup()));
        // The right soft key answers No: the popup closes, no Confirmed_Req is sent and the page
        // stays.
        key(-7);
        // A No leaves nothing to wait for, so a fixed pause gives a wrongly sent request time to
        // show up before the checks.
        Thread.sleep(500);
        assertNull(popup());
        assertEquals(0, AppHarness.sent("Confirmed_Req"));
        assertTrue(texts().contains("Confirm alert"));
        open("Confirm alert");
        waitFor("confirm popup", () -> popup() != null);
        // The left soft key answers Yes, and the reply to the confirmed request is shown.
        key(-6);
        waitForText("You said yes.");
    }

    @Test
    public void nonOkStatusShowsItsMessage() throws Exception {
        home();
        open("A request with no page");
        waitFor("404 popup", () -> "OK/null:Error! The requested data could not be found.".equals(popup()));
        key(-6);
        assertNull(popup());
    }

    @Test
    public void messagesSectionRelabelsSoftKey() throws Exception {
        home();
        open("Right-to-left language");
        waitForText("هذه صفحة");
        assertEquals("موافق", BrowserCanvas.okLabel);
        // Record 3 of APP_INFO_RMS must read ar|T as UTF-8 once the Arabic page is shown.
        assertEquals("ar|T", new String(RecordStore.openRecordStore("APP_INFO_RMS", false).getRecord(3), "UTF-8"));
        open("English (left to right)");
        waitForText("Back to English");
        assertEquals("OK", BrowserCanvas.okLabel);
    }

    @Test
    public void rightToLeftSwapsLeftAndRight() throws Exception {
        home();
        open("Right-to-left language");
        waitForText("هذه صفحة");
        assertTrue(BrowserCanvas.rtlMode);
        // the page runs English on RIGHT (keys 11|English): right to left, that is the LEFT key
        key(-3);
        waitForText("Back to English");
        assertFalse(BrowserCanvas.rtlMode);
    }

    /** Right to left, a horizontal bar's thumb starts at the right end of its track, wherever the track starts. */
    @Test
    public void rightToLeftAHorizontalThumbStaysOnItsTrack() throws Exception {
        ScrollBar bar = new ScrollBar();
        bar.setBounds(100, 3, 50, 0, 0);   // track x 50..149
        bar.trackY = 10;
        ScrollState state = new ScrollState();
        state.count = 200;                 // thumb 100 * 100 / 200 = 50 px, at offset 0
        Image image = Image.createImage(200, 20);
        // rtlMode is a static read by all drawing code, so it is put back in finally even if
        // drawing throws.
        boolean rtl = BrowserCanvas.rtlMode;
        BrowserCanvas.rtlMode = true;
        try {
            bar.drawHorizontal(image.getGraphics(), state);
        } finally {
            BrowserCanvas.rtlMode = rtl;
        }
        int[] row = new int[200];
        // Row 11 lies just below trackY 10. Pixel 75 sits in the left half of the 50..149 track
        // and pixel 125 in the right half, where a 50 px thumb drawn right to left covers
        // 100..149.
        image.getRGB(row, 0, 200, 0, 11, 200, 1);
        assertEquals(UJC.currentStyle.inactiveColor & 0xFFFFFF, row[75] & 0xFFFFFF);
        assertEquals(UJC.currentStyle.thumbColor & 0xFFFFFF, row[125] & 0xFFFFFF);
    }

    @Test
    public void clearListRemovesSavedValue() throws Exception {
        home();
        open("Save status");
        request("SaveStatus_Req");
        // Waits until the nickname is stored, so the clear that follows has a value to remove.
        waitFor("nickname saved", () -> UJC.controller.loadMenuItem("nickname") != null);
        open("Clear the saved values");
        waitForText("Cleared the stored reply");
        assertNull(UJC.controller.loadMenuItem("nickname"));
        assertNull(UJC.controller.loadMenuItem("theme"));
    }

    @Test
    public void aStoredReplyClearedAndStoredAgainIsShownWithoutARequest() throws Exception {
        home();
        open("Read-only (cached) reply");
        open("Clear the cache");
        open("Cached page (now made afresh)");
        waitForText("Made by the server at");
        // The count after the fresh page is the baseline: coming back to the cached item must not
        // add a Cached_Req.
        int before = sent("Cached_Req");
        key(-6); // Home
        open("Read-only (cached) reply");
        waitForText("Made by the server at");
        // The pause gives a request time to reach the stub before the count is compared.
        Thread.sleep(300);
        assertEquals(before, sent("Cached_Req"));
    }
}
