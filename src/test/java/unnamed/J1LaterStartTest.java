package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import server.StubServer;

/**
 * Later starts: the record stores are kept in files (--rms file under a user.home of the test's
 * own) across a start in a child JVM, run with the README's Headless command, and the next start.
 */
public class J1LaterStartTest {
    /** Runs a start in a child JVM (ServerURL path on the stand-in) until the condition holds, then ends it. */
    static void startOnce(File home, String path, AppHarness.Condition until) throws Exception {
        // Started here as well, so startOnce works before any AppHarness.launch in this JVM.
        if (AppHarness.server == null) {
            AppHarness.server = new StubServer();
            AppHarness.server.start(0);
        }
        File jad = new File(home, "ujc.jad");
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("ujc.jad").toPath()), "UTF-8")
                .replace("localhost:8080", "localhost:" + AppHarness.server.getPort()).replace("/ujc\n", path + "\n").getBytes("UTF-8"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "org.microemu.app.Headless", "--propertiesjad", jad.getPath(),
                "--rms", "file", "--appclassloader", "system", "evdelia.ujc.ui.UJC")
                .redirectErrorStream(true).redirectOutput(new File(home, "run.log")).start();
        try {
            AppHarness.waitFor("the child's start", until);
        } finally {
            // destroy does not wait for the child; waitFor makes sure it has ended before the next
            // start opens the same store files.
            p.destroy();
            p.waitFor();
        }
    }

    /** The user's record store file holds the text. */
    static AppHarness.Condition stored(File home, String store, String text) {
        File rs = new File(home, ".microemulator/suite-null/" + store + ".rs");
        // ISO-8859-1 maps each byte to one char, so contains searches the raw record bytes.
        return () -> rs.isFile() && new String(Files.readAllBytes(rs.toPath()), "ISO-8859-1").contains(text);
    }

    @Test
    public void aLaterStartSendsStartApplnReqPageWithTheStoredUniqueId() throws Exception {
        File home = Files.createTempDirectory("j1home").toFile();
        startOnce(home, "/ujc", stored(home, "APP_INFO_RMS", "UID-"));
        // The first StartAppln_Req carries no Unique_ID, although the store holds one after that
        // start.
        assertNull(AppHarness.request("StartAppln_Req").get("Unique_ID"));
        startOnce(home, "/ujc", () -> StubServer.requests().toString().contains("request=StartAppln_ReqPage"));
        Map<String, Object> later = AppHarness.request("StartAppln_ReqPage");
        assertEquals("MICROEMULATOR-2.0 176 en", later.get("DeviceModel") + " " + later.get("width") + " " + later.get("Language"));
        Matcher uid = Pattern.compile("UID-[0-9a-f]+").matcher(new String(Files.readAllBytes(
                new File(home, ".microemulator/suite-null/APP_INFO_RMS.rs").toPath()), "ISO-8859-1"));
        // The id sent must be the first UID- and hex text in the stored file; "no id stored" makes
        // a miss fail with a readable value.
        assertEquals(uid.find() ? uid.group() : "no id stored", later.get("Unique_ID"));
    }

    @Test
    public void aReadOnlyStartReplyIsShownOnTheNextStartWithoutTheNetwork() throws Exception {
        File home = Files.createTempDirectory("j1home").toFile();
        startOnce(home, "/cached", stored(home, "RESP_RMS", "StartAppln_Req"));
        int sent = StubServer.requests().size();
        // The in-JVM launch reads its file stores under user.home, so pointing it at the child's
        // home lets it find the reply stored there.
        System.setProperty("user.home", home.getPath());
        AppHarness.launch("file", "ServerURL: http://localhost:" + AppHarness.server.getPort() + "/cached");
        AppHarness.waitForText("Home made at ");
        // Only the requests made after the count taken before this launch are checked.
        for (Map<String, Object> r : StubServer.requests().subList(sent, StubServer.requests().size())) {
            assertFalse(String.valueOf(r.get("request")).startsWith("StartAppln"));
        }
    }
}
