package unnamed;

import static org.junit.Assert.fail;

import evdelia.ujc.ui.UJC;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.microemu.app.Headless;
import server.StubServer;

/**
 * Runs the MIDlet under MicroEmulator's Headless host against the server stand-in, in this JVM
 * (surefire gives each test class its own JVM, as the MIDlet keeps its state in statics).
 */
public class AppHarness {
    public static StubServer server;

    /** Starts the stand-in and the MIDlet with the shipped JAD, lines in extraJad replacing its keys. */
    public static void launch(String rms, String... extraJad) throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start(0);
        }
        File jad = File.createTempFile("ujc", ".jad");
        jad.deleteOnExit();
        StringBuffer text = new StringBuffer();
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("ujc.jad").toPath()), "UTF-8").split("\n")) {
            String key = line.substring(0, line.indexOf(':'));
            boolean replaced = false;
            for (String extra : extraJad) {
                replaced |= extra.startsWith(key + ":");
            }
            if (!replaced) {
                text.append(line.replace("localhost:8080", "localhost:" + server.getPort())).append('\n');
            }
        }
        for (String extra : extraJad) {
            text.append(extra).append('\n');
        }
        try (Writer w = new FileWriter(jad)) {
            w.write(text.toString());
        }
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", rms, "--appclassloader", "system",
                "evdelia.ujc.ui.UJC"});
    }

    /** As launch, with memory record stores and ServerURL on that path of the stand-in (NAME@path pages). */
    public static void launchOn(String path) throws Exception {
        if (server == null) {
            server = new StubServer();
            server.start(0);
        }
        launch("memory", "ServerURL: http://localhost:" + server.getPort() + path);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; screen: " + texts());
    }

    /** The texts of the items on the canvas, in order. */
    public static List<String> texts() {
        List<String> out = new ArrayList<String>();
        if (UJC.controller == null || UJC.controller.canvas == null) {
            return out;
        }
        Vector items = UJC.controller.canvas.getFlatItems(true);
        for (int i = 0; items != null && i < items.size(); i++) {
            Widget2 w = (Widget2) items.elementAt(i);
            out.add(w.content != null ? w.content : w.widthSpec);
        }
        return out;
    }

    public static void waitForText(final String text) throws Exception {
        waitFor("'" + text + "'", new Condition() {
            public boolean holds() {
                for (String t : texts()) {
                    if (t != null && t.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The last request of that name that the stand-in received. */
    public static Map<String, Object> request(final String name) throws Exception {
        final Map<String, Object>[] found = new Map[1];
        waitFor("request " + name, new Condition() {
            public boolean holds() {
                for (Map<String, Object> r : StubServer.requests()) {
                    if (name.equals(r.get("request"))) {
                        found[0] = r;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** How many requests of that name the stand-in has received. */
    public static int sent(String name) {
        int n = 0;
        for (Map<String, Object> r : StubServer.requests()) {
            n += name.equals(r.get("request")) ? 1 : 0;
        }
        return n;
    }

    public static void key(int code) throws Exception {
        UJC.controller.canvas.keyPressed(code);
        Thread.sleep(100);
    }

    /** Moves the focus (down, then up) to an item whose text contains text, then presses FIRE. */
    public static void open(final String text) throws Exception {
        waitForText(text);
        Widget2 last = null;
        int dir = -2, same = 0;
        for (int i = 0; i < 80; i++) {
            Widget2 w = UJC.controller.canvas.getFocusedItem();
            String t = w == null ? null : w.content != null ? w.content : w.widthSpec;
            if (t != null && t.contains(text)) {
                key(-5);
                return;
            }
            same = w == last ? same + 1 : 0;
            dir = same > 4 ? -1 : dir; // the last item: go up
            last = w;
            key(dir);
        }
        fail("cannot focus '" + text + "'; screen: " + texts());
    }
}
