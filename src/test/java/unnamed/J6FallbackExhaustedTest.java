package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import server.StubServer;

public class J6FallbackExhaustedTest {
    /**
     * A 301 sends the app to IP-URL and DomainURL, which answer no settings: the failure is shown,
     * the worker that ends is replaced, and the replacement sends the next request (not the failed one).
     */
    @Test
    public void afterTheAlternateUrlsFailTheNextRequestIsSent() throws Exception {
        AppHarness.server = new StubServer();
        AppHarness.server.start(0);
        String logon = "http://localhost:" + AppHarness.server.getPort() + "/logon";
        AppHarness.launch("memory", "IP-URL: " + logon, "DomainURL: " + logon);
        AppHarness.waitForText("Grid menu with icons");
        J6NetworkTest.open("Redirects and HTTP errors");
        AppHarness.waitForText(J6NetworkTest.HTTP);
        J6NetworkTest.open("301 redirect");
        AppHarness.waitFor("the failure", () -> "Unable to connect. Check the network settings used.".equals(J6NetworkTest.popup()));
        AppHarness.key(-6);
        J6NetworkTest.open("HTTP error 503");
        AppHarness.request("Unavailable_Req");
        assertEquals(1, AppHarness.sent("Moved_Req"));
    }
}
