package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import server.StubServer;

/**
 * Values are kept per field: a persistent (SaveAcrossSessions) one in MENU_ITEMS_RMS for the next
 * start, a shared (Keep) one for the app's run, the rest only with the page.
 */
public class J4RestartTest {
    @Test
    public void aPersistentValueIsBackAfterARestartASharedOneInTheSameRun() throws Exception {
        File home = Files.createTempDirectory("j4home").toFile();
        System.setProperty("user.home", home.getPath());
        AppHarness.launch("file");   // first start, record stores in files under home
        AppHarness.waitForText("Form with every field kind");
        J4FormTest.openForm();
        J4FormTest.type("name", "Ann");
        J4FormTest.type("login", "ann");
        J4FormTest.type("amount", "3.5");
        J4FormTest.send();
        J4FormTest.openForm();
        assertEquals("/3.5/ann", ((TextField) J4FormTest.focus("name", null)).getText() + "/"
                + ((TextField) J4FormTest.focus("amount", null)).getText() + "/" + ((TextField) J4FormTest.focus("login", null)).getText());
        // the next start, in a child JVM with the README's command, on a start page that sends the login
        File jad = new File(home, "ujc.jad");
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("ujc.jad").toPath()), "UTF-8")
                .replace("localhost:8080/ujc", "localhost:" + AppHarness.server.getPort() + "/j4")
                .replace("localhost:8080", "localhost:" + AppHarness.server.getPort()).getBytes("UTF-8"));
        Process p = new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "org.microemu.app.Headless", "--propertiesjad", jad.getPath(),
                "--rms", "file", "--appclassloader", "system", "evdelia.ujc.ui.UJC")
                .redirectErrorStream(true).redirectOutput(new File(home, "run.log")).start();
        try {
            assertEquals("{login=ann}", AppHarness.request("Remembered_Req").get("params").toString());
        } finally {
            p.destroy();
            p.waitFor();
        }
    }
}
