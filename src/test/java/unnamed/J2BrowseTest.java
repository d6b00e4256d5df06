package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.AppHarness.key;
import static unnamed.AppHarness.waitFor;
import static unnamed.AppHarness.waitForText;

import evdelia.ujc.ui.UJC;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Browsing the home list and the grid menu: keys, soft keys, Options menu, taps, shortcuts. */
public class J2BrowseTest {
    static final String HOME = "Grid menu with icons";

    @Before
    public void home() throws Exception {
        if (AppHarness.server == null) {
            AppHarness.launch("memory");
        } else if (!AppHarness.texts().contains(HOME)) {
            UJC.controller.handleCommand("Home", false); // the grid's and the form's Home
        }
        shown(HOME);
    }

    /**
     * Waits until the page showing that text is shown and painted: keys are ignored while loading,
     * and the focus moves by the positions the paint gives the items.
     */
    static void shown(String text) throws Exception {
        waitForText(text);
        waitFor("the page to settle", new AppHarness.Condition() {
            public boolean holds() {
                return !UJC.progressShown && !UJC.controller.loading
                        && UJC.controller.canvas.getFocusedItem().originY > 0;
            }
        });
    }

    static String focused() {
        Widget2 w = UJC.controller.canvas.getFocusedItem();
        return w.content != null ? w.content : w.widthSpec;
    }

    /** Waits for a request of that name beyond the first {@code before}. */
    static void awaitNew(final String name, final int before) throws Exception {
        waitFor("a new " + name, new AppHarness.Condition() {
            public boolean holds() {
                return AppHarness.sent(name) > before;
            }
        });
    }

    /** Waits for a new Grid_Req and for the grid it brings. */
    static void gridFrom(int before) throws Exception {
        awaitNew("Grid_Req", before);
        shown("Refresh");
    }

    @Test
    public void downAndFireOpensTheNextPageFromTheServer() throws Exception {
        int before = AppHarness.sent("Grid_Req");
        key(-2);
        assertEquals(HOME, focused());
        key(-5);
        gridFrom(before);
        assertEquals("Form", focused());
    }

    @Test
    public void leftAndRightMoveThroughTheGrid() throws Exception {
        key(-4); // RIGHT: the home page's shortcut 11|Grid
        shown("Refresh");
        key(-4);
        assertEquals("Alerts", focused());
        key(-4);
        assertEquals("Media", focused());
        key(-3);
        assertEquals("Alerts", focused());
    }

    @Test
    public void optionsMenuRunsTheChosenCommand() throws Exception {
        int before = AppHarness.sent("Grid_Req");
        key(-6);
        key(-2);
        key(-6);
        gridFrom(before);
        before = AppHarness.sent("Form_Req");
        key(-6); // the grid's only left command: its second right-side Action
        awaitNew("Form_Req", before);
        waitFor("the form", new AppHarness.Condition() {
            public boolean holds() {
                return !AppHarness.texts().contains("Refresh") && !UJC.progressShown && !UJC.controller.loading;
            }
        });
    }

    /** On a platform that does not double-buffer (backBuffer as initLayout makes it then), the page drawn off-screen reaches the screen. */
    @Test
    public void withoutDoubleBufferingThePageReachesTheScreen() throws Exception {
        BrowserCanvas c = UJC.controller.canvas;
        int w = BrowserCanvas.screenWidth, h = BrowserCanvas.screenHeight;
        Image screen = Image.createImage(w, h);
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, w, h);
        Field back = BrowserCanvas.class.getDeclaredField("backBuffer");
        back.setAccessible(true);
        back.set(c, Image.createImage(w, h));
        try {
            c.paint(g);
        } finally {
            back.set(c, null);
        }
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int p : pixels) {
            assertNotEquals(0x123456, p & 0xFFFFFF);
        }
    }

    @Test
    public void anOptionsMenuWithNoEntriesPaintsAnEmptyBox() throws Exception {
        ItemList2 menu = new ItemList2(20, false, 0);                  // no page builds one: a direct call
        menu.paint(javax.microedition.lcdui.Image.createImage(BrowserCanvas.screenWidth, BrowserCanvas.screenHeight).getGraphics());
        assertEquals(3, menu.contentHeight);
    }

    @Test
    public void tapFocusesThenActivatesAnItem() throws Exception {
        int before = AppHarness.sent("Grid_Req");
        BrowserCanvas c = UJC.controller.canvas;
        Widget2 item = null;
        for (Object o : c.getFlatItems(true)) {
            item = HOME.equals(((Widget2) o).content) && item == null ? (Widget2) o : item;
        }
        c.pointerPressed(item.originX + 10, item.originY + 4);
        c.pointerReleased(item.originX + 10, item.originY + 4);
        assertEquals(HOME, focused());
        c.pointerPressed(item.originX + 10, item.originY + 4);
        c.pointerReleased(item.originX + 10, item.originY + 4);
        gridFrom(before);
    }

    @Test
    public void pageInMemoryIsShownWithoutTheNetwork() throws Exception {
        key('2');
        shown("Refresh");
        int before = AppHarness.sent("StartAppln_ReqPage");
        key(-7); // Home: page="home", a page kept in memory
        shown(HOME);
        Thread.sleep(300);
        assertEquals(before, AppHarness.sent("StartAppln_ReqPage"));
    }

    @Test
    public void shortcutTagsRunAnActionOrPressAButton() throws Exception {
        int before = AppHarness.sent("Grid_Req");
        key('2'); // 2|Grid: an Action of the home page
        gridFrom(before);
        key(-2);
        key(-2);
        assertEquals("Help", focused());
        key(-5); // a second page of the grid's reply
        shown("Arrows move");
        before = AppHarness.sent("StartAppln_ReqPage");
        key('5'); // 5|gh-home: the id of a button
        awaitNew("StartAppln_ReqPage", before);
        shown(HOME);
    }
}
