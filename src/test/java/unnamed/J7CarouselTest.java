package unnamed;

import static org.junit.Assert.assertEquals;

import evdelia.ujc.ui.UJC;
import org.junit.Test;

/** The banner carousel (kept above the footer until a reply resets it, so in a run of its own). */
public class J7CarouselTest {
    @Test
    public void rightTurnsTheFocusedBannerCarouselToItsNextFrame() throws Exception {
        AppHarness.launch("memory");
        AppHarness.open("Ticker, banner");
        AppHarness.open("Banner carousel");
        AppHarness.waitFor("the carousel", () -> UJC.controller.canvas.carousel != null && !UJC.scalingPending);
        ImageCarousel carousel = UJC.controller.canvas.carousel;
        assertEquals(0, carousel.currentIndex);
        AppHarness.key(-2);
        AppHarness.key(-2);
        AppHarness.key(-4);
        AppHarness.waitFor("the next frame", () -> carousel.currentIndex == 1 && carousel.targetIndex == 1);
    }
}
