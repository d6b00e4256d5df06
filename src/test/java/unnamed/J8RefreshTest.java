/*
 * Launches the app once with "memory" for both tests, and each test starts from the home page and
 * opens the timed-refresh page. One test checks that the refresh lands on the media page only
 * after more than 1.5 s. The other leaves first and checks that no further Media_Req is sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import org.junit.BeforeClass;
import org.junit.Test;

/** A page's refresh element: its RefreshTask requests the target after the delay, while the page is shown. */
public class J8RefreshTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.launch("memory");
    }

    @Test
    public void aPageWithARefreshIsReplacedByItsTargetAfterItsDelay() throws Exception {
        J7ImagesTest.home();
        AppHarness.open("Timed refresh");
        AppHarness.open("moves on");
        AppHarness.waitForText("replaced by the media page");
        long shown = System.currentTimeMillis();
        AppHarness.waitForText("The ticker scrolls below");
        // The page's own text is seen first, so more than 1500 ms before the media text shows that
        // the delay ran rather than an immediate jump.
        assertTrue(System.currentTimeMillis() - shown > 1500);
        assertEquals("media", UJC.messageHandler.currentPage.pageId);
    }

    @Test
    public void aRefreshDoesNotFireAfterLeavingThePage() throws Exception {
        J7ImagesTest.home();
        int media = AppHarness.sent("Media_Req");
        AppHarness.open("Timed refresh");
        AppHarness.open("moves on");
        AppHarness.waitForText("replaced by the media page");
        J7ImagesTest.home();
        // Waits past the point where the refresh would have fired. An unchanged Media_Req count
        // and the home page id show that leaving dropped it.
        Thread.sleep(2500);
        assertEquals(media, AppHarness.sent("Media_Req"));
        assertEquals("home", UJC.messageHandler.currentPage.pageId);
    }
}
