/*
 * Covers the images of a page: how many GETs the stub server logs for each image name, whether the
 * fetched bytes are kept under their full image URL (read through loadContent), and how the items
 * draw them. item finds an item on the canvas by the text it contains. images counts the stub's
 * requests naming an image, and url builds an image's URL on the stub's port. home goes back to
 * the home page with the soft key the current page uses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import java.util.Map;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StubServer;

/** Images of a page: fetched by GET under Image-URL, drawn by their item, kept unless no-cache. */
public class J7ImagesTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.launch("memory");
        AppHarness.waitForText("Grid menu");
    }


    /** The canvas item whose text contains text (the focused one only, if focused is set). */
    static Widget2 item(String text, boolean focused) {
        Vector items = UJC.controller.canvas.getFlatItems(true);
        for (int i = 0; i < items.size(); i++) {
            Widget2 w = (Widget2) items.elementAt(i);
            if (String.valueOf(w.content).contains(text) && (w.focused || !focused)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Counts over every request since launch, so tests compare with a count taken before they act
     * or expect totals for an image that only one test fetches.
     */
    static int images(String name) {
        int n = 0;
        for (Map<String, Object> r : StubServer.requests()) {
            n += name.equals(r.get("image")) ? 1 : 0;
        }
        return n;
    }

    static String url(String image) {
        return "http://localhost:" + AppHarness.server.getPort() + "/img?imagePath=" + image;
    }

    /** Back to the home page (UP takes the focus off a banner): the grid's Home is its right soft key, other pages' the left. */
    static void home() throws Exception {
        AppHarness.waitFor("a page", () -> UJC.messageHandler.currentPage != null);
        String page = UJC.messageHandler.currentPage.pageId;
        if (!page.equals("home")) {
            if (page.equals("banner")) {
                AppHarness.key(-1);
            }
            AppHarness.key(page.equals("grid") ? -7 : -6);
        }
        AppHarness.waitForText("Grid menu");
    }

    @Test
    public void aPagesIconsAreFetchedDrawnAndKept() throws Exception {
        home();
        AppHarness.open("Grid menu");
        AppHarness.waitFor("the Form icon drawn", () -> item("Form", false).cachedImage != null);
        assertEquals(1, images("icon-form-40x40.png"));
        // A kept icon is found in the record store under its full image URL.
        assertNotNull(UJC.controller.loadContent(url("icon-form-40x40.png"), true));
    }

    @Test
    public void aLabelSplitAcrossRowsKeepsItsIconInTheFirstRow() throws Exception {
        home();
        AppHarness.open("Ticker, banner");
        AppHarness.open("A row with an icon label");
        AppHarness.waitFor("the label's first part drawn with its icon", () -> {
            // Element 0 of the flat list is a container row; its visible item 1 must be the
            // label's first part, drawn with the icon, and a row of more than two items shows the
            // label was split.
            Vector row = ((ItemContainer) UJC.controller.canvas.getFlatItems(true).elementAt(0)).visibleItems;
            Widget2 first = (Widget2) row.elementAt(1);
            return row.size() > 2 && first.content.startsWith("then a label") && first.cachedImage != null;
        });
    }

    @Test
    public void keptRecordsPastId127AreReadBack() throws Exception {
        for (int i = 0; i < 140; i++) {
            // Each payload starts with (byte) i, which wraps past 127 (130 becomes -126), so each
            // of the 140 records still holds a different value.
            UJC.controller.saveMenuRecord("kept-" + i, new byte[] {(byte) i, 7}, true);
        }
        for (int i = 0; i < 140; i++) {
            assertArrayEquals("kept-" + i, new byte[] {(byte) i, 7}, UJC.controller.loadContent("kept-" + i, true));
        }
    }

    @Test
    public void aNoCacheImageIsNotKeptAndFetchedOnEachVisit() throws Exception {
        int before = images("dot-nocache-16x16.png");
        // Two visits: the no-cache dot must be fetched on each one, while the wide image on the
        // same page is fetched only once.
        for (int visit = 1; visit <= 2; visit++) {
            home();
            AppHarness.open("Ticker, banner");
            AppHarness.waitFor("the no-cache icon drawn", () -> item("no-cache", false).cachedImage != null);
        }
        assertEquals(before + 2, images("dot-nocache-16x16.png"));
        // Exactly 1 over the whole run means the kept wide image was not fetched again on later
        // visits, in this test or earlier ones.
        assertEquals(1, images("wide-800x120.png"));
        assertNull(UJC.controller.loadContent(url("dot-nocache-16x16.png"), true));
        assertNotNull(UJC.controller.loadContent(url("wide-800x120.png"), true));
    }

    @Test
    public void anImageWiderThanTheScreenScrollsSidewaysWithItsArrows() throws Exception {
        home();
        AppHarness.open("Ticker, banner");
        AppHarness.waitFor("the wide image", () -> item("Wide image", false).cachedImage != null);
        ImageTextItem wide = (ImageTextItem) item("Wide image", false);
        // At the start the image shows its left end: only the right-hand arrow is on and scrollX
        // is 0.
        assertTrue(wide.sprite != null && wide.iconOnRight && !wide.iconOnLeft && wide.scrollX == 0);
        // RIGHT shifts the image left (scrollX below 0) and turns on the left arrow; LEFT brings
        // it back to 0 and turns that arrow off.
        AppHarness.key(-4);
        assertTrue(wide.scrollX < 0 && wide.iconOnLeft);
        AppHarness.key(-3);
        assertTrue(wide.scrollX == 0 && !wide.iconOnLeft);
    }
}
