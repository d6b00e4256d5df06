package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A page kept in memory (Keep) and sent again: Home from memory shows the newest body. */
public class J2KeptPageTest {
    @Test
    public void homeFromMemoryShowsTheNewestKeptBody() throws Exception {
        AppHarness.launchOn("/kept");
        AppHarness.open("The usual home page");
        J2BrowseTest.shown(J2BrowseTest.HOME);
        AppHarness.key('2');
        J2BrowseTest.shown("Refresh");
        int before = AppHarness.sent("StartAppln_ReqPage");
        AppHarness.key(-7); // Home: page="home", kept twice
        J2BrowseTest.shown(J2BrowseTest.HOME);
        assertFalse(AppHarness.texts().contains("An earlier home page"));
        assertEquals(before, AppHarness.sent("StartAppln_ReqPage"));
    }
}
