package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.Test;

public class StartTest {
    @Test
    public void showsTheHomePageFromTheServer() throws Exception {
        AppHarness.launch("memory");
        AppHarness.waitForText("Grid menu with icons");
        Map<String, Object> req = AppHarness.request("StartAppln_Req");
        System.out.println(req + "\n" + AppHarness.texts());
        assertEquals("176", String.valueOf(req.get("width")));
    }
}
