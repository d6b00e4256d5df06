/*
 * Converts between XML page trees and WBXML bytes in both directions, using name and token tables
 * that the static initializer fills once and that both directions share. For pages, readXml parses
 * the file with SAX into Node trees, and encodePage walks the tree through writeElement,
 * writeAttr, writeString and writeInstruction, with fill substituting ${name} variables into every
 * text and value. The current code page is tracked across that recursion in a one-element array,
 * and when the root asks for a string table, that table is written after the header and ahead of
 * the body. For requests, decode skips the header, copies the string table and reads elements,
 * attributes and text recursively through readElement and readText, giving codes missing from the
 * tables t{cp}_{hex} or a_{hex} names. describe then flattens a decoded MCAP_Message tree into a
 * map of request fields, Base64-decoding Menu values whose Decrypt child reads "T".
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * WBXML both ways for the server stand-in: writes page files the way unnamed.WbxmlParser reads
 * them, and reads requests the way unnamed.MessageEncoder writes them (tokens in unnamed.TagTable).
 *
 * Page rules (from WbxmlParser): header 01 01 6A 00; every element gets the content flag 0x40 and
 * its END 01; text is one inline string (03 utf-8 00) per chunk; attribute values are inline
 * strings after the start code; start codes with a built-in value (grid, list, false, true...) are
 * written bare. A page whose root has strings="table" is written with a string table instead:
 * each text and attribute value is a reference into it (STR_T 83), and an element literal.NAME is
 * a literal tag (04 | flags) naming NAME in it. A processing instruction, in content or after the
 * root element (its target an attribute name), is a PI: 43, the attribute's start code, the value,
 * END.
 */
public final class Wbxml {

    /** A tree node of a page file or a decoded request: name, attributes, content (String or Node). */
    public static final class Node {
        public final String name;
        public final Map<String, String> attrs = new LinkedHashMap<String, String>();
        public final List<Object> content = new ArrayList<Object>();   // String[] {target, data}: an instruction
        /** Processing instructions after the root element: {target, data}. */
        public final List<String[]> after = new ArrayList<String[]>();

        public Node(String name) { this.name = name; }

        public String text() {
            StringBuilder b = new StringBuilder();
            for (Object o : content) if (o instanceof String) b.append(o);
            return b.toString();
        }

        public List<Node> children() {
            List<Node> l = new ArrayList<Node>();
            for (Object o : content) if (o instanceof Node) l.add((Node) o);
            return l;
        }

        public Node child(String n) {
            for (Node c : children()) if (c.name.equals(n)) return c;
            return null;
        }
    }

    // Element names: code page * 256 + tag code. The first name of a code is its canonical name.
    static final Map<String, Integer> TAGS = new LinkedHashMap<String, Integer>();
    static final Map<Integer, String> TAG_NAMES = new HashMap<Integer, String>();
    // Attribute names -> start code; built-in value text of a start code (TagTable.attributeTags).
    static final Map<String, Integer> ATTRS = new LinkedHashMap<String, Integer>();
    static final Map<Integer, String> ATTR_NAMES = new HashMap<Integer, String>();
    static final Map<Integer, String> BUILT_IN = new HashMap<Integer, String>();
    // Value tokens (TagTable.commandTags), which MessageEncoder writes after a start code.
    static final Map<Integer, String> VALUE_TOKENS = new HashMap<Integer, String>();

    private static void tag(int cp, int code, String... names) {
        for (String n : names) TAGS.put(n, cp * 256 + code);
        TAG_NAMES.put(cp * 256 + code, names[0]);
    }

    private static void attr(int code, String... names) {
        for (String n : names) ATTRS.put(n, code);
        ATTR_NAMES.put(code, names[0]);
    }

    static {
        tag(0, 0x05, "Option");
        tag(0, 0x06, "Doc");
        tag(0, 0x07, "Request");
        tag(0, 0x08, "MCAP_Message");
        tag(0, 0x09, "Status");
        tag(0, 0x0A, "Action");
        tag(0, 0x0B, "Error");
        tag(0, 0x0C, "Image");
        tag(0, 0x0D, "Menu", "Item");
        tag(0, 0x0E, "MenuList", "Page");
        tag(0, 0x0F, "SessionId");
        tag(0, 0x11, "HeaderImage");
        tag(0, 0x13, "Validate");
        tag(0, 0x15, "Enabled");
        tag(0, 0x16, "Keep");
        tag(0, 0x17, "Progress");
        tag(0, 0x18, "Focus");
        tag(0, 0x19, "AutoSend");
        tag(0, 0x1C, "Message");
        tag(0, 0x1D, "Language");
        tag(0, 0x1E, "DeviceModel");
        tag(0, 0x1F, "Style");
        tag(0, 0x20, "Disclaimer");
        tag(0, 0x21, "SaveAcrossSessions", "ReadOnly");
        tag(0, 0x25, "Section");
        tag(0, 0x27, "Decrypt");
        tag(0, 0x28, "Heap");
        tag(0, 0x29, "ListStyle");
        tag(0, 0x2A, "JSR");
        tag(0, 0x2B, "ListImage");
        tag(0, 0x2C, "SplashImage");
        tag(0, 0x2D, "BackgroundImage");
        tag(0, 0x2E, "StyleImage");
        tag(0, 0x33, "MenuStyle");
        tag(0, 0x35, "CurY");
        tag(0, 0x36, "OriginY");
        tag(0, 0x37, "Spacing");
        tag(0, 0x38, "OriginX");
        tag(0, 0x39, "Padding");
        tag(0, 0x3A, "CurX");
        tag(0, 0x3B, "IconStrip");
        tag(0, 0x3C, "ScopeSession");
        tag(0, 0x3D, "ScopeSaved");
        tag(0, 0x3E, "ClearVariables");
        tag(0, 0x3F, "ClearPages");
        tag(1, 0x05, "LineCount");
        tag(1, 0x13, "FocusImage");
        tag(1, 0x16, "ResetPage");
        tag(1, 0x17, "Template");
        tag(1, 0x18, "Ticker");
        tag(1, 0x19, "Banner");
        tag(1, 0x1A, "MaxHeight");
        tag(1, 0x1B, "Unique_ID");
        tag(1, 0x1C, "Theme");
        tag(1, 0x1D, "Silent");
        tag(1, 0x1F, "Line");
        tag(1, 0x20, "ClearImages");
        tag(1, 0x21, "Param");
        tag(1, 0x22, "Refresh");
        tag(1, 0x23, "touch");
        tag(1, 0x24, "Image20");
        tag(1, 0x25, "ScrollStyle");
        tag(1, 0x26, "ClearResponses");
        tag(1, 0x27, "INI_Version");

        attr(0x06, "version");
        attr(0x07, "link", "request", "path");
        attr(0x08, "linkName");
        attr(0x09, "kind");           // "grid" (0x0A "list" is chosen by value, see writeAttr)
        attr(0x0B, "hn");
        attr(0x0C, "body");
        attr(0x0D, "type", "method", "tag");
        attr(0x0E, "name", "key");
        attr(0x0F, "maxLength");
        attr(0x10, "base64");
        attr(0x11, "subtitle");
        attr(0x12, "selectable");
        attr(0x13, "minLength");
        attr(0x14, "value", "delay");
        attr(0x15, "id");
        attr(0x16, "selected");
        attr(0x17, "url");
        attr(0x18, "tooltip");
        attr(0x1A, "keepSelection");
        attr(0x1C, "color", "size", "count");
        attr(0x1D, "align");
        attr(0x1E, "fontStyle");
        attr(0x1F, "fontSize");
        attr(0x20, "keys");
        attr(0x21, "src", "icon");
        attr(0x23, "dateFormat");
        attr(0x24, "background", "index");
        attr(0x25, "mandatory");
        attr(0x26, "width", "alt");
        attr(0x27, "height", "maxSize");
        attr(0x28, "progress", "group");
        attr(0x29, "replace", "keepAlive");
        attr(0x2A, "position");
        attr(0x2B, "origin", "priority");
        attr(0x2C, "inputType");
        attr(0x31, "flags");
        attr(0x33, "minSize");
        attr(0x34, "timeout");
        attr(0x35, "target", "page");
        attr(0x36, "href");
        attr(0x37, "back");
        attr(0x3A, "urlFormat");
        attr(0x3B, "textFormat");
        attr(0x3C, "action");
        attr(0x3D, "masked");
        attr(0x3E, "rtl", "commands");
        attr(0x3F, "title");
        attr(0x40, "layout");
        attr(0x41, "rows");
        attr(0x42, "linkType");
        attr(0x43, "placeholder");
        attr(0x44, "secure");
        attr(0x45, "focused");
        attr(0x46, "padding");
        attr(0x47, "margin");
        attr(0x48, "border");
        attr(0x49, "valign");

        String[][] builtIn = {{"09", "grid"}, {"0A", "list"}, {"0B", "HN"}, {"10", "Base64"}, {"12", "false"},
            {"1A", "true"}, {"29", "false"}, {"37", "false"}, {"3E", "true"}, {"45", "true"}};
        for (String[] b : builtIn) BUILT_IN.put(Integer.parseInt(b[0], 16), b[1]);
        String[] tokens = {"85MenuList", "86ok", "87exit", "88url", "89textfield", "8Achoicegroup", "8Cinfo",
            "8Fdate", "90image", "91error", "92confirm", "93call"};
        for (String t : tokens) VALUE_TOKENS.put(Integer.parseInt(t.substring(0, 2), 16), t.substring(2));
    }

    private Wbxml() {}

    // ---------------------------------------------------------------- page files

    /**
     * Reads a page file (XML) into a tree. Text that spans lines (indentation) has its whitespace
     * runs collapsed and is trimmed; text on one line is kept exactly, trailing spaces included;
     * whitespace alone is dropped.
     */
    public static Node readXml(File file) throws Exception {
        final Node[] root = new Node[1];
        final List<Node> stack = new ArrayList<Node>();
        final StringBuilder text = new StringBuilder();
        DefaultHandler h = new DefaultHandler() {
            void flush() {   // text over several lines is collapsed and trimmed, one line is kept as is
                String t = text.toString();
                if (t.indexOf('\n') >= 0) t = t.replaceAll("\\s+", " ").trim();
                text.setLength(0);
                if (t.trim().length() > 0 && !stack.isEmpty()) stack.get(stack.size() - 1).content.add(t);
            }

            @Override public void startElement(String uri, String local, String qName, Attributes a) {
                flush();
                Node n = new Node(qName);
                for (int i = 0; i < a.getLength(); i++) n.attrs.put(a.getQName(i), a.getValue(i));
                if (stack.isEmpty()) root[0] = n; else stack.get(stack.size() - 1).content.add(n);
                stack.add(n);
            }

            @Override public void endElement(String uri, String local, String qName) {
                flush();
                stack.remove(stack.size() - 1);
            }

            @Override public void characters(char[] ch, int start, int len) { text.append(ch, start, len); }

            @Override public void processingInstruction(String target, String data) {
                flush();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).content.add(new String[] {target, data});
                else if (root[0] != null) root[0].after.add(new String[] {target, data});
            }
        };
        SAXParserFactory.newInstance().newSAXParser().parse(file, h);
        return root[0];
    }

    /** Fills ${name} from vars (missing: empty); $${name} stays as the literal ${name}. */
    public static String fill(String s, Map<String, String> vars) {
        if (s == null || s.indexOf("${") < 0) return s;
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int p = s.indexOf("${", i);
            int e = p < 0 ? -1 : s.indexOf('}', p);
            if (p < 0 || e < 0) { b.append(s.substring(i)); break; }
            if (p > 0 && s.charAt(p - 1) == '$') {
                b.append(s, i, p - 1).append(s, p, e + 1);
            } else {
                String v = vars == null ? null : vars.get(s.substring(p + 2, e));
                b.append(s, i, p).append(v == null ? "" : v);
            }
            i = e + 1;
        }
        return b.toString();
    }

    /** Encodes a page tree; skip names root attributes that steer the server, not the client. */
    public static byte[] encodePage(Node root, Map<String, String> vars, java.util.Set<String> skip) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream table = "table".equals(root.attrs.get("strings")) ? new ByteArrayOutputStream() : null;
        int[] page = {0};
        writeElement(body, root, vars, skip, page, table);
        for (String[] pi : root.after) writeInstruction(body, pi, vars, table);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1); out.write(1); out.write(0x6A);
        writeMb(out, table == null ? 0 : table.size());
        if (table != null) out.write(table.toByteArray(), 0, table.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void writeElement(ByteArrayOutputStream out, Node n, Map<String, String> vars,
            java.util.Set<String> skip, int[] page, ByteArrayOutputStream table) {
        Integer code = TAGS.get(n.name);
        if (code == null && n.name.matches("t[01]_[0-9A-Fa-f]{2}")) {
            code = (n.name.charAt(1) - '0') * 256 + Integer.parseInt(n.name.substring(3), 16);
        }
        boolean literal = code == null && table != null && n.name.startsWith("literal.");
        if (code == null && !literal) throw new IllegalArgumentException("unknown element <" + n.name + ">");
        if (!literal && code / 256 != page[0]) {
            page[0] = code / 256;
            out.write(0);
            out.write(page[0]);
        }
        List<String[]> attrs = new ArrayList<String[]>();
        String text = null;
        for (Map.Entry<String, String> a : n.attrs.entrySet()) {
            if (skip != null && skip.contains(a.getKey())) continue;
            if (a.getKey().equals("text")) text = fill(a.getValue(), vars);
            else attrs.add(new String[] {a.getKey(), fill(a.getValue(), vars)});
        }
        out.write((literal ? 0x04 : code & 0x3F) | 0x40 | (attrs.isEmpty() ? 0 : 0x80));
        if (literal) writeMb(out, entry(table, n.name.substring("literal.".length())));
        if (!attrs.isEmpty()) {
            for (String[] a : attrs) writeAttr(out, n.name, a[0], a[1], table);
            out.write(1);
        }
        if (text != null && text.length() > 0) writeString(out, text, table);
        for (Object o : n.content) {
            if (o instanceof Node) writeElement(out, (Node) o, vars, null, page, table);
            else if (o instanceof String[]) writeInstruction(out, (String[]) o, vars, table);
            else {
                String t = fill((String) o, vars);
                if (t.length() > 0) writeString(out, t, table);
            }
        }
        out.write(1);
    }

    /** A processing instruction {target, data}: PI (43), the target's attribute start code, the data, END. */
    private static void writeInstruction(ByteArrayOutputStream out, String[] pi, Map<String, String> vars,
            ByteArrayOutputStream table) {
        Integer code = ATTRS.get(pi[0]);
        if (code == null) throw new IllegalArgumentException("unknown instruction target <?" + pi[0] + "?>");
        out.write(0x43);
        out.write(code);
        if (pi[1].length() > 0) writeString(out, fill(pi[1], vars), table);
        out.write(1);
    }

    private static void writeAttr(ByteArrayOutputStream out, String element, String name, String value,
            ByteArrayOutputStream table) {
        Integer code = ATTRS.get(name);
        if (code == null && name.matches("a_[0-9A-Fa-f]{2}")) code = Integer.parseInt(name.substring(2), 16);
        if (code == null) throw new IllegalArgumentException("unknown attribute " + name + " on <" + element + ">");
        if (code == 0x09 && !"grid".equals(value)) code = 0x0A;
        String builtIn = BUILT_IN.get(code);
        out.write(code);
        if (builtIn != null) {
            if (value.startsWith(builtIn)) value = value.substring(builtIn.length());
            else System.err.println("[stub] " + name + "=\"" + value + "\" on <" + element
                    + "> is read as \"" + builtIn + value + "\"");
        }
        if (value.length() > 0) writeString(out, value, table);
    }

    /** An inline string, or with a table a STR_T reference to the string added to it. */
    private static void writeString(ByteArrayOutputStream out, String s, ByteArrayOutputStream table) {
        if (table != null) {
            out.write(0x83);
            writeMb(out, entry(table, s));
            return;
        }
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(3);
        out.write(b, 0, b.length);
        out.write(0);
    }

    /** Adds s (UTF-8, NUL-ended) to the string table and returns its offset. */
    private static int entry(ByteArrayOutputStream table, String s) {
        int at = table.size();
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        table.write(b, 0, b.length);
        table.write(0);
        return at;
    }

    private static void writeMb(ByteArrayOutputStream out, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | ((v >>> shift) & 0x7F));
        out.write(v & 0x7F);
    }

    // ---------------------------------------------------------------- requests

    /** The client's TextCodec: Base64 of the UTF-8 text. Text that is not such is kept as sent. */
    public static String unBase64(String t) {
        try {
            byte[] b = java.util.Base64.getDecoder().decode(t);
            String s = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(b)).toString();
            for (int i = 0; i < s.length(); i++) {
                if (Character.isISOControl(s.charAt(i)) && !Character.isWhitespace(s.charAt(i))) return t;
            }
            return s;
        } catch (Exception e) {
            return t;
        }
    }

    /** Decodes any WBXML body into a tree (names from the tables above, else t{cp}_{hex} / a_{hex}). */
    public static Node decode(byte[] d) {
        int[] pos = {1};                                   // version byte skipped
        if ((d[pos[0]] & 0xFF) == 0) { pos[0]++; mb(d, pos); } else mb(d, pos);
        mb(d, pos);                                        // charset
        int len = mb(d, pos);
        byte[] table = new byte[len];
        System.arraycopy(d, pos[0], table, 0, len);
        pos[0] += len;
        return readElement(d, pos, table, new int[] {0});
    }

    private static Node readElement(byte[] d, int[] pos, byte[] table, int[] page) {
        while ((d[pos[0]] & 0xFF) == 0) { pos[0]++; page[0] = d[pos[0]++] & 0xFF; }
        int t = d[pos[0]++] & 0xFF;
        String name;
        if ((t & 0x3F) == 4) name = cString(table, mb(d, pos));
        else {
            name = TAG_NAMES.get(page[0] * 256 + (t & 0x3F));
            if (name == null) name = String.format("t%d_%02X", page[0], t & 0x3F);
        }
        Node n = new Node(name);
        if ((t & 0x80) != 0) {
            String an = null;
            StringBuilder val = new StringBuilder();
            while (true) {
                int b = d[pos[0]++] & 0xFF;
                if (b == 1 || (b != 0 && b != 2 && b != 3 && b != 0x83 && b != 0xC3 && b < 0x80)) {
                    if (an != null) n.attrs.put(an, val.toString());
                    if (b == 1) break;
                    val.setLength(0);
                    if (b == 4) an = cString(table, mb(d, pos));
                    else {
                        an = ATTR_NAMES.get(b);
                        if (an == null) an = String.format("a_%02X", b);
                        if (BUILT_IN.containsKey(b)) val.append(BUILT_IN.get(b));
                    }
                } else if (b == 0) pos[0]++;
                else val.append(readText(d, pos, table, b));
            }
        }
        if ((t & 0x40) != 0) {
            while ((d[pos[0]] & 0xFF) != 1) {
                int b = d[pos[0]] & 0xFF;
                if (b == 2 || b == 3 || b == 0x83 || b == 0xC3) {
                    pos[0]++;
                    n.content.add(readText(d, pos, table, b));
                } else n.content.add(readElement(d, pos, table, page));
            }
            pos[0]++;
        }
        return n;
    }

    private static String readText(byte[] d, int[] pos, byte[] table, int b) {
        switch (b) {
            case 2: return String.valueOf((char) mb(d, pos));
            case 3: {
                int s = pos[0];
                while (d[pos[0]] != 0) pos[0]++;
                String r = new String(d, s, pos[0] - s, java.nio.charset.StandardCharsets.UTF_8);
                pos[0]++;
                return r;
            }
            case 0x83: return cString(table, mb(d, pos));
            case 0xC3: {
                int len = mb(d, pos);
                long v = 0;
                for (int i = 0; i < len; i++) v = (v << 8) | (d[pos[0] + i] & 0xFF);
                pos[0] += len;
                return Long.toString(v);
            }
            default: {
                String v = VALUE_TOKENS.get(b);
                return v == null ? String.format("<%02X>", b) : v;
            }
        }
    }

    private static String cString(byte[] table, int off) {
        int e = off;
        while (e < table.length && table[e] != 0) e++;
        return new String(table, off, e - off, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static int mb(byte[] d, int[] pos) {
        int v = 0, b;
        do { b = d[pos[0]++] & 0xFF; v = (v << 7) | (b & 0x7F); } while ((b & 0x80) != 0);
        return v;
    }

    /**
     * The fields of a decoded MCAP_Message request: request, version, SessionId, Unique_ID,
     * params (id -> value, Decrypt values Base64-decoded), rawParams (as sent, for Decrypt ones),
     * decrypt and saveAcrossSessions (ids), DeviceModel, width, height, Language, Heap, JSR (list),
     * touch, INI_Version.
     */
    public static Map<String, Object> describe(Node root) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Node req = root == null ? null : root.child("Request");
        if (req == null) { m.put("error", "no Request element"); return m; }
        m.put("request", req.attrs.get("name"));
        if (req.attrs.containsKey("version")) m.put("version", req.attrs.get("version"));
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, String> raw = new LinkedHashMap<String, String>();
        List<String> decrypt = new ArrayList<String>(), save = new ArrayList<String>(), jsr = new ArrayList<String>();
        for (Node c : req.children()) {
            String t = c.text().trim();
            if (c.name.equals("Menu")) {
                String id = c.attrs.get("id");
                boolean hidden = c.child("Decrypt") != null && "T".equals(c.child("Decrypt").text().trim());
                if (c.child("SaveAcrossSessions") != null) save.add(id);
                String v = t;
                if (hidden) {
                    decrypt.add(id);
                    raw.put(id, t);
                    v = unBase64(t);
                }
                params.put(id, v);
            } else if (c.name.equals("DeviceModel")) {
                m.put("DeviceModel", t);
                if (c.attrs.containsKey("width")) m.put("width", c.attrs.get("width"));
                if (c.attrs.containsKey("height")) m.put("height", c.attrs.get("height"));
            } else if (c.name.equals("JSR")) {
                jsr.add(t);
            } else {
                m.put(c.name, t);
            }
        }
        m.put("params", params);
        if (!raw.isEmpty()) m.put("rawParams", raw);
        if (!decrypt.isEmpty()) m.put("decrypt", decrypt);
        if (!save.isEmpty()) m.put("saveAcrossSessions", save);
        if (!jsr.isEmpty()) m.put("JSR", jsr);
        return m;
    }
}
