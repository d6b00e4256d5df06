package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import server.StubServer;

/** A persistent (SaveAcrossSessions) field's value is kept in MENU_ITEMS_RMS for the next start. */
public class J4RestartTest {
    @Test
    public void aPersistentValueIsBackAfterARestart() throws Exception {
        File home = Files.createTempDirectory("j4home").toFile();
        System.setProperty("user.home", home.getPath());
        AppHarness.launch("file");   // first start, record stores in files under home
        AppHarness.waitForText("Form with every field kind");
        J4FormTest.openForm();
        J4FormTest.type("name", "Ann");
        J4FormTest.type("login", "ann");
        J4FormTest.send();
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
