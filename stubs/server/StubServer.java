/*
 * Stand-in for the app's server, which cannot be had. It speaks just enough of its protocol for
 * the client to be run against it: it decodes the WBXML requests the client posts (see
 * unnamed.MessageEncoder and unnamed.TagTable), logs them, and answers with WBXML pages built
 * from the files in stubs/server/pages/ (one per request name), generated PNG images under /img,
 * and the KEY=value settings text that the IP-URL / DomainURL fetch expects.
 *
 * Run: mvn -q compile && java -cp target/classes server.StubServer [port] [--pages DIR] [--log FILE]
 * JAD: ServerURL=http://127.0.0.1:8080/ujc  Image-URL=http://127.0.0.1:8080/img?imagePath=
 *      IP-URL=http://127.0.0.1:8080/config
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    /** Root attributes of a page file that steer the HTTP answer instead of being sent. */
    static final Set<String> CONTROL = new HashSet<String>(
            Arrays.asList("http-status", "location", "cache-control", "use", "body", "hold", "strings"));

    private static final List<Map<String, Object>> REQUESTS =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private final File pages;
    private final File logFile;
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private int sessions;

    /** Pages from stubs/server/pages (found from the working directory or this class's location). */
    public StubServer() { this(null, null); }

    public StubServer(File pagesDir, File logFile) {
        this.pages = pagesDir != null ? pagesDir : defaultPages();
        this.logFile = logFile != null ? logFile
                : System.getProperty("stub.log") != null ? new File(System.getProperty("stub.log")) : null;
    }

    /** Every request received so far (all instances), oldest first, as decoded maps. */
    public static List<Map<String, Object>> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<Map<String, Object>>(REQUESTS);
        }
    }

    public static void clearRequests() { REQUESTS.clear(); }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "stub-server");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int getPort() { return server == null ? -1 : server.getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (open) {
            for (Socket s : open) {
                try { s.close(); } catch (IOException e) { /* ignore */ }
            }
            open.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int port = 8080;
        File dir = null, log = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--pages")) dir = new File(args[++i]);
            else if (args[i].equals("--log")) log = new File(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        StubServer s = new StubServer(dir, log);
        port = s.start(port);
        System.out.println("[stub] server stand-in on http://127.0.0.1:" + port + "/ujc, pages from " + s.pages);
        Thread.currentThread().join();
    }

    static File defaultPages() {
        if (System.getProperty("stub.pages") != null) return new File(System.getProperty("stub.pages"));
        File root = new File(".");
        if (!new File("stubs").isDirectory()) {
            try {   // target/classes -> ../..
                root = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .getParentFile().getParentFile();
            } catch (Exception e) {
                // keep the working directory
            }
        }
        return new File(root, "stubs/server/pages");
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() { serve(s); }
                }, "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: requests are answered until either side asks to close. */
    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) break;
                String[] lines = head.split("\r?\n");
                String[] first = lines[0].split(" ");
                Map<String, String> headers = new LinkedHashMap<String, String>();
                for (int i = 1; i < lines.length; i++) {
                    int c = lines[i].indexOf(':');
                    if (c > 0) headers.put(lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim());
                }
                String version = first.length > 2 ? first[2] : "HTTP/1.0";
                byte[] body = readBody(in, headers);
                String target = first.length > 1 ? first[1] : "/";
                if (target.startsWith("http://")) {   // absolute request line (proxy style)
                    int p = target.indexOf('/', 7);
                    target = p < 0 ? "/" : target.substring(p);
                }
                String conn = header(headers, "Connection");
                boolean close = conn != null ? conn.equalsIgnoreCase("close")
                        : !version.equals("HTTP/1.1");
                Reply r = handle(first[0], target, headers, body);
                close |= r.status != 200;
                StringBuilder h = new StringBuilder();
                h.append(version.startsWith("HTTP/") ? version : "HTTP/1.0").append(' ')
                        .append(r.status).append(' ').append(reason(r.status)).append("\r\n");
                if (r.type != null) h.append("Content-Type: ").append(r.type).append("\r\n");
                h.append("Content-Length: ").append(r.body.length).append("\r\n");
                if (r.location != null) h.append("Location: ").append(r.location).append("\r\n");
                if (r.cacheControl != null) h.append("Cache-Control: ").append(r.cacheControl).append("\r\n");
                h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
                out.write(h.toString().getBytes("ISO-8859-1"));
                out.write(r.body);
                out.flush();
                if (close) break;
            }
        } catch (IOException e) {
            // client went away
        } finally {
            open.remove(s);
            try { s.close(); } catch (IOException e) { /* ignore */ }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, n = 0;
        while ((c = in.read()) != -1) {
            if (b.size() == 0 && (c == '\r' || c == '\n')) continue;
            b.write(c);
            n = (c == '\n') ? n + 1 : (c == '\r' ? n : 0);
            if (n == 2) return b.toString("ISO-8859-1").trim();
        }
        return b.size() == 0 ? null : b.toString("ISO-8859-1").trim();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String te = header(headers, "Transfer-Encoding");
        if (te != null && te.equalsIgnoreCase("chunked")) {
            while (true) {
                String size = readLine(in).trim();
                int semi = size.indexOf(';');
                int n = Integer.parseInt(semi < 0 ? size : size.substring(0, semi), 16);
                if (n == 0) { readLine(in); break; }
                copy(in, b, n);
                readLine(in);
            }
        } else {
            String cl = header(headers, "Content-Length");
            if (cl != null) copy(in, b, Integer.parseInt(cl.trim()));
        }
        return b.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream b, int n) throws IOException {
        byte[] buf = new byte[4096];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(n, buf.length));
            if (r < 0) throw new IOException("body cut short");
            b.write(buf, 0, r);
            n -= r;
        }
    }

    static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 307: return "Temporary Redirect";
            case 404: return "Not Found";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    static final class Reply {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        String location;
        String cacheControl;
    }

    // ---------------------------------------------------------------- routing

    Reply handle(String method, String target, Map<String, String> headers, byte[] body) {
        String path = target, query = "";
        int q = target.indexOf('?');
        if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }
        Map<String, Object> rec = new LinkedHashMap<String, Object>();
        rec.put("method", method);
        rec.put("path", target);
        for (String h : new String[] {"X-Session-ID", "X-Unique-ID", "x-group", "x-device-token"}) {
            if (header(headers, h) != null) rec.put(h, header(headers, h));
        }
        rec.put("headers", headers);
        Reply r;
        try {
            if (path.startsWith("/img")) r = image(path, query, rec);
            else if (path.startsWith("/logon")) r = text("text/html",
                    "<html><body><p>Stand-in logon page: nothing to do.</p></body></html>", rec);
            else if (body.length == 0) r = config(headers, rec);
            else r = page(path, headers, body, rec);
        } catch (Exception e) {
            rec.put("error", e.toString());
            r = new Reply();
            r.status = 500;
            r.type = "text/plain";
        }
        log(rec);
        return r;
    }

    private static Reply text(String type, String body, Map<String, Object> rec) throws IOException {
        rec.put("kind", "text");
        Reply r = new Reply();
        r.type = type;
        r.body = body.getBytes("UTF-8");
        return r;
    }

    private void log(Map<String, Object> rec) {
        REQUESTS.add(rec);
        StringBuilder line = new StringBuilder("[stub]");
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            if (!e.getKey().equals("headers")) line.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        System.out.println(line);
        if (logFile != null) {
            synchronized (this) {
                try {
                    FileOutputStream f = new FileOutputStream(logFile, true);
                    f.write((line + "\n").getBytes("UTF-8"));
                    f.close();
                } catch (IOException e) {
                    System.err.println("[stub] cannot write " + logFile + ": " + e);
                }
            }
        }
    }

    /** IP-URL / DomainURL fetch (a body-less request): the KEY=value settings, pointing back here. */
    private Reply config(Map<String, String> headers, Map<String, Object> rec) throws Exception {
        rec.put("kind", "config");
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("base", base(headers));
        File f = new File(pages, "_config.txt");
        String text = f.isFile() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8")
                : "SERVER_URL=${base}/ujc\nIMAGE_URL=${base}/img?imagePath=\n";
        Reply r = new Reply();
        r.type = "text/plain";
        r.body = Wbxml.fill(text, vars).getBytes("UTF-8");
        return r;
    }

    private String base(Map<String, String> headers) {
        String host = header(headers, "Host");
        return "http://" + (host != null && host.length() > 0 ? host : "127.0.0.1:" + getPort());
    }

    /** A WBXML request: decoded, logged, and answered from the page file named after it. */
    private Reply page(String path, Map<String, String> headers, byte[] body, Map<String, Object> rec)
            throws Exception {
        Map<String, Object> req = Wbxml.describe(Wbxml.decode(body));
        rec.putAll(req);
        rec.remove("headers");
        rec.put("headers", headers);
        String name = String.valueOf(req.get("request"));

        Map<String, String> vars = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : req.entrySet()) {
            if (e.getValue() instanceof String) vars.put(e.getKey(), (String) e.getValue());
        }
        if (req.get("JSR") != null) vars.put("JSR", join((List<?>) req.get("JSR")));
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) req.get("params");
        StringBuilder all = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                vars.put(e.getKey(), e.getValue());
                all.append(all.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        vars.put("params", all.length() > 0 ? all.toString() : "(none)");
        for (String h : new String[] {"X-Session-ID", "X-Unique-ID", "x-group", "x-device-token"}) {
            if (header(headers, h) != null) vars.put(h, header(headers, h));
        }
        synchronized (this) {
            Integer c = counts.get(name);
            counts.put(name, c == null ? 1 : c + 1);
            vars.put("count", String.valueOf(counts.get(name)));
            String sid = vars.get("SessionId") != null ? vars.get("SessionId") : vars.get("X-Session-ID");
            vars.put("session", sid != null && sid.length() > 0 ? sid : "SESS-" + (++sessions));
        }
        String uid = vars.get("Unique_ID") != null ? vars.get("Unique_ID") : vars.get("X-Unique-ID");
        vars.put("uid", uid != null && uid.length() > 0 ? uid : "UID-" + Long.toHexString(System.nanoTime()));
        vars.put("request", name);
        vars.put("base", base(headers));
        vars.put("time", new SimpleDateFormat("HH:mm:ss").format(new Date()));

        String seg = path.substring(path.lastIndexOf('/') + 1);
        File f = new File(pages, name + "@" + seg + ".xml");
        if (!f.isFile()) f = new File(pages, name + ".xml");
        if (!name.matches("[A-Za-z0-9_.*-]+") || !f.isFile()) f = new File(pages, "_error.xml");
        Wbxml.Node root = load(f);
        for (int hops = 0; root.attrs.containsKey("use") && hops < 5; hops++) {
            f = new File(pages, root.attrs.get("use") + ".xml");
            root = load(f);
        }
        rec.put("page", f.getName());
        if (root.attrs.containsKey("hold")) Thread.sleep(Long.parseLong(root.attrs.get("hold")));   // a reply held back (ms)

        Reply r = new Reply();
        r.cacheControl = root.attrs.get("cache-control");
        if (root.attrs.containsKey("http-status")) r.status = Integer.parseInt(root.attrs.get("http-status"));
        r.location = Wbxml.fill(root.attrs.get("location"), vars);
        if (r.status != 200) return r;       // redirects and errors carry no body
        r.type = "application/vnd.wap.wbxml";
        if (!"empty".equals(root.attrs.get("body"))) r.body = Wbxml.encodePage(root, vars, CONTROL);
        return r;
    }

    /** Reads a page file; each <Include file="NAME"/> is replaced by the children of NAME.xml's root. */
    private Wbxml.Node load(File f) throws Exception {
        Wbxml.Node n = Wbxml.readXml(f);
        expand(n, 0);
        return n;
    }

    private void expand(Wbxml.Node n, int depth) throws Exception {
        for (int i = 0; i < n.content.size(); i++) {
            Object o = n.content.get(i);
            if (!(o instanceof Wbxml.Node)) continue;
            Wbxml.Node c = (Wbxml.Node) o;
            if (c.name.equals("Include") && depth < 5) {
                n.content.remove(i);
                n.content.addAll(i, Wbxml.readXml(new File(pages, c.attrs.get("file") + ".xml")).content);
                i--;
            } else {
                expand(c, depth + 1);
            }
        }
    }

    private static String join(List<?> l) {
        StringBuilder b = new StringBuilder();
        for (Object o : l) b.append(b.length() > 0 ? "," : "").append(o);
        return b.toString();
    }

    // ---------------------------------------------------------------- images

    private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");
    private static final Pattern FRAMES = Pattern.compile("-f(\\d+)");

    /**
     * GET /img/NAME or /img?imagePath=NAME: a PNG of the size in NAME ("wide-800x120.png": 800 x
     * 120) or in the query (w=, h=), else 48 x 48. "-f3" in the name draws 3 frames side by side
     * (banner carousel); "nocache" in the name answers Cache-Control: no-cache.
     */
    private Reply image(String path, String query, Map<String, Object> rec) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = new HashMap<String, String>();
        for (String kv : query.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        if (q.containsKey("imagePath")) name = q.get("imagePath");
        int slash = name.lastIndexOf('/');
        if (slash >= 0 && slash < name.length() - 1) name = name.substring(slash + 1);
        int w = 48, h = 48, frames = 1;
        Matcher m = SIZE.matcher(name);
        if (m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); }
        if (q.containsKey("w")) w = Integer.parseInt(q.get("w"));
        if (q.containsKey("h")) h = Integer.parseInt(q.get("h"));
        m = FRAMES.matcher(name);
        if (m.find()) frames = Math.max(1, Integer.parseInt(m.group(1)));
        w = Math.max(1, Math.min(w, 2000));
        h = Math.max(1, Math.min(h, 2000));
        rec.put("kind", "image");
        rec.put("image", name);
        rec.put("width", w);
        rec.put("height", h);

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int fw = Math.max(1, w / frames);
        for (int i = 0; i < frames; i++) {
            float hue = ((name.hashCode() & 0xFF) / 255f + i / (float) frames) % 1f;
            g.setColor(Color.getHSBColor(hue, 0.45f, 0.95f));
            g.fillRect(i * fw, 0, fw, h);
            g.setColor(Color.getHSBColor(hue, 0.8f, 0.5f));
            g.drawRect(i * fw, 0, fw - 1, h - 1);
            g.drawLine(i * fw, 0, i * fw + fw - 1, h - 1);
            g.drawLine(i * fw, h - 1, i * fw + fw - 1, 0);
            for (int k = 0; k <= i; k++) g.fillOval(i * fw + 4 + k * 8, 4, 6, 6);   // frame number as dots
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply r = new Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        if (name.contains("nocache")) r.cacheControl = "no-cache";
        return r;
    }
}
