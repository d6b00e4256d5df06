package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import server.StubServer;

public class J1NoServerUrlTest {
    @Test
    public void withoutServerIpOrDomainUrlTheAppErrorIsShownAndNothingSent() throws Exception {
        AppHarness.launch("memory", "ServerURL: ", "IP-URL: ", "DomainURL: ");
        AppHarness.waitForText("Cannot find required values.");
        // Joining the items and collapsing runs of spaces ignores how the canvas splits the
        // message into items.
        assertEquals("Cannot find required values. Please check if application was installed using JAD",
                String.join("", AppHarness.texts()).replaceAll(" +", " ").trim());
        assertEquals(0, StubServer.requests().size());
    }
}
