/*
 * Drives page parts that reach the server without the Send button, using the app started as in
 * J4FormTest and its focus helper. Each test reaches its part through open: it goes back to Home
 * only when the form page is not already shown. It then waits until neither the progress indicator
 * nor the controller's loading flag is set, focuses the item by id, presses FIRE and waits for the
 * expected text. The assertions then read the visible texts, the canvas's flat item list, the stub
 * server's recorded requests and the values stored through the controller.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evdelia.ujc.ui.UJC;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StubServer;

/** Form parts that reach the server without the Send button: ajax, savestatus, a linked choice. */
public class J4PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        // Reuses J4FormTest's start, so the app its focus and typing helpers act on is the one
        // these tests use.
        J4FormTest.start();
    }

    static void open(String id, String text) throws Exception {
        if (!AppHarness.texts().contains("Form with every field kind")) {
            UJC.controller.handleCommand("Home", false);
            AppHarness.waitForText("Form with every field kind");
        }
        // Waiting before the focus moves keeps the FIRE press from landing on a page that a
        // pending reply is about to replace.
        AppHarness.waitFor("no loading", () -> !UJC.progressShown && !UJC.controller.loading);
        J4FormTest.focus(id, null);
        AppHarness.key(-5);
        AppHarness.waitForText(text);
        // Waiting again after the text appears lets the reply settle, so the assertions that
        // follow see the finished page.
        AppHarness.waitFor("no loading", () -> !UJC.progressShown && !UJC.controller.loading);
    }

    @Test
    public void anAjaxFieldIsFilledInPlaceByItsOwnRequest() throws Exception {
        open("m-ajax", "Filled in by ajax at");
        AppHarness.request("Ajax_Req");
        assertEquals("The line below is filled in by an ajax request.", AppHarness.texts().get(0));
        // The ajax line carries a time and an answer number that change between runs, so it is
        // matched by pattern and not compared exactly.
        assertTrue(AppHarness.texts().get(1).matches("Filled in by ajax at .* \\(answer \\d+\\)\\."));
        assertEquals("ajaxbox", ((Widget2) UJC.controller.canvas.getFlatItems(true).elementAt(1)).id);
        assertEquals("Pick (sent on change)", AppHarness.texts().get(2));
    }

    @Test
    public void aLinkedChoiceSendsItsRequestWhenItChanges() throws Exception {
        open("m-ajax", "Filled in by ajax at");     // the ajax reply rebuilds the page: wait for it
        J4FormTest.focus("pick", null);
        AppHarness.key(-5);
        // FIRE opens the choice, DOWN moves to the next entry and FIRE picks it. The change alone
        // sends the linked request, whose reply echoes pick=two.
        AppHarness.key(-2);
        AppHarness.key(-5);
        AppHarness.waitForText("All: pick=two");
    }

    @Test
    public void aRadioGroupSendsItsPreselectedEntryAndABorderStyleTakesItsFirstThreeGroups() throws Exception {
        UJC.messageHandler.submitAction("ChoiceStyles_Req");                   // as an SMS's Yes opens a page
        AppHarness.waitForText("A label in a red border");
        assertEquals("[2, 1, 16711680]", java.util.Arrays.toString(J4FormTest.focus("cs-boxed", null).topBorder));
        J4FormTest.focus("cs-send", null);
        AppHarness.key(-5);
        AppHarness.waitForText("All: ship=sea");                               // Air cannot be chosen: Sea is marked
    }

    @Test
    public void aSaveStatusRequestStoresItsParamsAndTellsTheServer() throws Exception {
        // The count taken here makes the wait below require at least one request newer than this
        // point.
        int before = StubServer.requests().size();
        open("m-save", "This page saved");
        AppHarness.waitFor("SaveStatus_Req", () -> StubServer.requests().size() > before
                && StubServer.requests().toString().contains("request=SaveStatus_Req"));
        assertEquals("{nickname=stub-user, theme=dark}", AppHarness.request("SaveStatus_Req").get("params").toString());
        assertEquals("dark", UJC.controller.loadMenuItem("theme").value);          // in MENU_ITEMS_RMS
        assertEquals("stub-user", ((TextField) J4FormTest.focus("nickname", null)).getText());
        assertEquals("dark", ((TextField) J4FormTest.focus("shown-theme", null)).getText());   // origin 1: a variable
    }
}
