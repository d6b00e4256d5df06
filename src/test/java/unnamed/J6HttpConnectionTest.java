/*
 * Starts the app with a Proxy-URL pointing at a port with nothing listening, so the socket
 * transport cannot connect. The test checks that APP_INFO_RMS record 2 then reads T, and that the
 * start and page requests still reach the stub with the session id, the page name and Connection
 * Close. A RequestMessage handed straight to the request worker must produce a config POST with
 * Content-Length 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import evdelia.ujc.ui.UJC;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import server.StubServer;

public class J6HttpConnectionTest {
    /** The socket transport's proxy is closed: the connect fails, the HttpConnection transport takes over and is stored. */
    @Test
    public void aFailedConnectSwitchesToHttpConnection() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves a port where connects
        // are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppHarness.launch("memory", "Proxy-URL: localhost:" + closed.getLocalPort());
        AppHarness.waitForText("Grid menu with icons");
        assertEquals("T", UJC.controller.readRecord("APP_INFO_RMS", 2, true));
        assertEquals("5041", AppHarness.request("StartAppln_Req").get("x-device-token"));
        J6NetworkTest.open("Redirects and HTTP errors");
        AppHarness.waitForText(J6NetworkTest.HTTP);
        Map<String, Object> req = AppHarness.request("Http_Req");
        assertEquals(UJC.messageHandler.sessionId + " " + UJC.messageHandler.currentPageName + " Close",
                req.get("X-Session-ID") + " " + req.get("X-Unique-ID") + " " + ((Map) req.get("headers")).get("Connection"));
        UJC.messageHandler.requestWorker.onEvent(new RequestMessage());   // a request with no body is posted empty
        AppHarness.waitFor("the empty POST", () -> StubServer.requests().stream().anyMatch(r -> "POST".equals(r.get("method"))
                && "config".equals(r.get("kind")) && "0".equals(((Map) r.get("headers")).get("Content-Length"))));
    }
}
