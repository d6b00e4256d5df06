/*
 * Tests the banner carousel, on an app launched with in-memory stores in a run of its own.
 * openBanner goes home through J7ImagesTest, opens the Ticker, banner page and then a row. It
 * waits until the canvas holds a carousel other than the one it had before and no progress is
 * shown. slideThreads counts stack frames of ImageCarousel.run across all live threads, so a
 * replaced carousel whose thread still runs adds to the count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import evdelia.ujc.ui.UJC;
import org.junit.BeforeClass;
import org.junit.Test;

/** The banner carousel (kept above the footer until a reply resets it, so in a run of its own). */
public class J7CarouselTest {
    @BeforeClass
    public static void start() throws Exception {
        AppHarness.launch("memory");
    }

    /** The carousel of the banner page, once shown. */
    static ImageCarousel openBanner(String row) throws Exception {
        J7ImagesTest.home();
        AppHarness.open("Ticker, banner");
        final ImageCarousel before = UJC.controller.canvas.carousel;
        AppHarness.open(row);
        // Comparing with the earlier carousel keeps one left from a previous visit from meeting
        // the wait.
        AppHarness.waitFor("the carousel", () -> UJC.controller.canvas.carousel != null
                && UJC.controller.canvas.carousel != before && !UJC.progressShown);
        return UJC.controller.canvas.carousel;
    }

    /** Threads running a carousel's slides. */
    static int slideThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                n += e.getClassName().equals(ImageCarousel.class.getName()) && e.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void rightTurnsTheFocusedBannerCarouselToItsNextFrame() throws Exception {
        ImageCarousel carousel = openBanner("Banner carousel");
        assertEquals(0, carousel.currentIndex);
        // Two DOWN presses move the focus onto the banner, and RIGHT then turns it one frame on.
        AppHarness.key(-2);
        AppHarness.key(-2);
        AppHarness.key(-4);
        AppHarness.waitFor("the next frame", () -> carousel.currentIndex == 1 && carousel.previousIndex == 1);
    }

    @Test
    public void aCarouselReplacedByTheNextVisitsEndsItsThread() throws Exception {
        openBanner("Banner carousel");
        openBanner("Banner carousel");
        AppHarness.waitFor("one slide thread", () -> slideThreads() == 1);
    }

    @Test
    public void aOneFrameBannerTakesItsAltWidthAndItsHeightInProportion() throws Exception {
        ImageCarousel banner = openBanner("One-frame banner");
        assertEquals(BrowserCanvas.screenWidth / 2, banner.currentImage.getWidth());
        // The height follows the width in proportion 40/352 with integer division: on a 240 px
        // screen, 120 * 40 / 352 = 13.
        assertEquals(BrowserCanvas.screenWidth / 2 * 40 / 352, banner.frameHeight);
        assertEquals(banner.frameHeight, banner.currentImage.getHeight());
    }
}
