package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import evdelia.ujc.ui.UJC;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The actions of the links page (Links_Req); each test starts and ends on that page. */
public class J3ActionsTest {
    /**
     * Collects every byte written to System.out since start and is never cleared, so checks look
     * for a line anywhere in it.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        final PrintStream o = System.out;
        // Each byte goes both to the buffer and to the original stream, so the output still shows
        // in the test log; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { out.write(b); o.write(b); }
        }, true));
        AppHarness.launch("memory");
        AppHarness.waitForText("Links: page");
        pick("Links: page, url, content, sms, call, exit");
    }

    /** Moves the focus to the item with that text and presses FIRE. */
    static void pick(String text) throws Exception {
        AppHarness.waitForText(text);
        BrowserCanvas c = UJC.controller.canvas;
        // Each poll presses one step toward the item's index in texts(), down while the selection
        // is above it, until the selected index matches.
        AppHarness.waitFor("focus on " + text, () -> {
            int at = AppHarness.texts().indexOf(text);
            if (c.getSelectedIndex() != at) {
                AppHarness.key(c.getSelectedIndex() < at ? -2 : -1);
            }
            return c.getSelectedIndex() == at;
        });
        AppHarness.key(-5);
    }

    static void waitForOut(String line) throws Exception {
        AppHarness.waitFor(line, () -> out.toString("UTF-8").contains(line));
    }

    @Before
    public void onLinks() throws Exception {
        AppHarness.waitForText("Exit the application");
    }

    @Test
    public void pageLinkSendsTheFormValueAndShowsTheReply() throws Exception {
        pick("Send the number with this page's request");
        AppHarness.waitForText("Number sent: 5550000");
        Map<String, Object> req = AppHarness.request("Links_Req");
        // The field value 5550000 arrives as the l-num parameter of the page's request.
        assertEquals("5550000", ((Map<?, ?>) req.get("params")).get("l-num"));
    }

    @Test
    public void aWebLinkShowsThePageItsItemRequestBrings() throws Exception {
        pick("A web page whose item request brings a page");
        AppHarness.waitForText("The server noted the link.");
        pick("Back to the links");
    }

    @Test
    public void callDialsTheNumberWithItsFieldParameterExpanded() throws Exception {
        pick("Call the number above");
        waitForOut("handle the following URL: tel:5550000");
    }

    @Test
    public void smsSendsTheItemRequestThenTheTextToTheNumber() throws Exception {
        pick("Send an SMS");
        AppHarness.request("Links_Sent");
        waitForOut("SMS to 5551234: Hello from UJC");
    }

    @Test
    public void smsWithoutNumberShowsEmptyDataAndSendsNothing() throws Exception {
        pick("SMS with no number");
        // The popup's message is read from ItemList's private name field.
        java.lang.reflect.Field text = ItemList.class.getDeclaredField("name");
        text.setAccessible(true);
        AppHarness.waitFor("msg.emptyData popup", () -> "Number or text missing.".equals(text.get(UJC.controller.canvas.popup)));
        // No SMS line with an empty number was printed.
        assertFalse(out.toString("UTF-8").contains("SMS to :"));
        // The left soft key closes the popup, leaving the links page for the next test.
        AppHarness.key(-6);
    }
}
