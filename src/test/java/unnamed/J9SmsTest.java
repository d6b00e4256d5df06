/*
 * Drives the app's push-port SMS handling end to end: the app is launched once, listening on a
 * free loopback UDP port, and sms() sends it bar-separated texts such as x|Greeting|Open the
 * grid?|Grid_Req. All tests share that one running app, so each begins and ends on the home page,
 * and waits on predicates over the shown texts and controller state. The last test calls pauseApp
 * and startApp through MIDletBridge and checks that neither the screen texts nor the server's
 * request count change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import evdelia.ujc.ui.UJC;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import server.StubServer;

/** SMS on the push port while the app runs (a Yes/No screen), and pause/resume as the host does it. */
public class J9SmsTest {
    static final List<String> HOME = Arrays.asList("Form with every field kind", "Grid menu with icons");
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding to port 0 lets the system pick a free UDP port; only its number is kept.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = free.getLocalPort();
        free.close(); // a port no other run holds, so that the app can listen on it
        AppHarness.launch("memory", "Push-Port: " + port);
        AppHarness.waitForText("Grid menu with icons");
    }

    static void sms(String text) throws Exception {
        byte[] b = text.getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket()) {
            // Targets UJC.pushPort, the port as the app itself read it, on loopback; each datagram
            // arrives at the app as one SMS.
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), Integer.parseInt(UJC.pushPort)));
        }
    }

    static void shows(final String title, final String body) throws Exception {
        // The title, the single body text and screenMode 0 must all hold together before the
        // message screen counts as shown.
        AppHarness.waitFor(title + ": " + body, () -> title.equals(BrowserCanvas.pageTitle)
                && AppHarness.texts().equals(Arrays.asList(body)) && UJC.controller.canvas.screenMode == 0);
    }

    static void home() throws Exception {
        // Only the first two texts are compared, since the home page lists more after them; a null
        // pendingMessage means no SMS screen is still waiting.
        AppHarness.waitFor("the home page", () -> AppHarness.texts().subList(0, 2).equals(HOME) && UJC.controller.pendingMessage == null);
    }

    @Test
    public void anSmsAsksYesOrNoAndYesSendsTheRequestItNames() throws Exception {
        assertEquals(String.valueOf(port), UJC.pushPort); // the JAD's Push-Port
        // The start request carries the push port as its x-device-token header, as recorded by the
        // server's request log.
        assertEquals(UJC.pushPort, AppHarness.request("StartAppln_Req").get("x-device-token"));
        home();
        sms("x|Greeting|Open the grid?|Grid_Req");
        shows("Greeting", "Open the grid?");
        // Answering with -6 makes the app send the request the SMS named, which the next line
        // waits for.
        AppHarness.key(-6);
        AppHarness.request("Grid_Req");
        AppHarness.waitFor("the grid", () -> !UJC.progressShown && AppHarness.texts().containsAll(Arrays.asList("Form", "Alerts", "Media")));
        AppHarness.key(-7); // the grid's Home
        home();
    }

    @Test
    public void backslashEscapesTheBarAndABinarySmsCountsAsText() throws Exception {
        home();
        sms("BIN:x|Esc\\|aped|a\\|b \\\\ c");
        // A backslash before a bar gives a literal bar and a doubled backslash gives one
        // backslash. The BIN: prefix makes the message arrive as binary, yet it is shown as text.
        shows("Esc|aped", "a|b \\ c");
        AppHarness.key(-6); // OK only, as no request is named
        home();
    }

    @Test
    public void aSecondSmsWaitsForTheFirstToBeAnswered() throws Exception {
        home();
        sms("x|First|One|Grid_Req");
        shows("First", "One");
        sms("x|Second|Two|Grid_Req");
        // A non-null queuedMessages shows that the second SMS arrived, while the first stays on
        // screen until it is answered.
        AppHarness.waitFor("the second queued", () -> UJC.controller.queuedMessages != null);
        shows("First", "One");
        // Answering the first screen brings up the queued second one.
        AppHarness.key(-7);
        shows("Second", "Two");
        AppHarness.key(-7);
        home();
    }

    @Test
    public void resumeAfterPauseShowsTheSamePageWithoutStartingAgain() throws Exception {
        home();
        AppHarness.waitForText("Keys: 1 form"); // the page's last entry: the page is filled in
        List<String> before = AppHarness.texts();
        int requests = StubServer.requests().size();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        AppHarness.waitFor("resumed", () -> !UJC.paused);
        // A short pause lets any reload or new request happen before the texts and the request
        // count are compared.
        Thread.sleep(300);
        assertEquals(before, AppHarness.texts());
        assertEquals(requests, StubServer.requests().size());
    }
}
