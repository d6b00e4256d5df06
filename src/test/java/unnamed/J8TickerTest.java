/*
 * Opens the ticker page, waits for its text to reach the controller's ticker, then requires
 * scrollOffset to grow three times in a row and the ticker to stay active.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import org.junit.Test;

/** A page's ticker text scrolls in its bar: ScrollingText moves it on each step. */
public class J8TickerTest {
    @Test
    public void theTickerTextMovesOnEachStep() throws Exception {
        AppHarness.launch("memory");
        AppHarness.open("Ticker, banner");
        AppHarness.waitFor("the ticker", () -> UJC.controller.ticker.title.startsWith("News from the stand-in"));
        ScrollingText ticker = UJC.controller.ticker;
        for (int step = 0; step < 3; step++) {
            // Captured on each pass, so every wait needs a fresh advance past the previous value.
            final int at = ticker.scrollOffset;
            AppHarness.waitFor("the ticker moving on from " + at, () -> ticker.scrollOffset > at);
        }
        assertTrue(ticker.active);
    }
}
