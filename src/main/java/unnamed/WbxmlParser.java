/*
 * Parses a WBXML byte stream into an ItemData document holding pages (Widget), fields (FormField),
 * link and action infos (ElementInfo) and requests (McapRequest), and also writes style and
 * resource settings into shared UJC state. parse reads the header and string table, then
 * parseElement walks the body recursively. For each element, parseElement reads the tag, its
 * attributes and its content, and hands each event to applyStartTag, applyAttribute,
 * applyTextContent and applyEndTag, which switch on the tag's code page and code. Those four
 * handlers share fields for the objects under construction: a start tag opens an object,
 * attributes and text fill it, and the end tag attaches it to its parent or target. End tag 8 on
 * page 0 then runs linkRequests, which swaps request names for request objects, and reset clears
 * the per-parse fields after every parse.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * All state of one parse lives in instance fields, so calls to parse on one instance have to run
 * one at a time; document and lastKey outlive a parse, the rest is cleared by reset.
 */
public class WbxmlParser {
    /**
     * Field currently being built; set by start tag 13 on page 0, start tag 31 on page 1 and grid
     * page attributes, and handed to its parent, the page or the command list at the matching end
     * tag.
     */
    private FormField item;
    /**
     * Image pair for the open field, created by start tag 12 only while a field is open and moved
     * onto that field at end tag 12 unless the field is a choicegroup.
     */
    private Pair image;
    /**
     * Stack of parent fields: when a field starts while another is open, the open one is pushed
     * here, and the child's end tag pops it back into item after adding the finished child to its
     * nestedFields.
     */
    private Vector enclosingItems;
    /**
     * Link or action info being built; at its end tag, context decides whether it becomes a
     * template extra, an inherited style, a request indicator or a page action, and start tag 13
     * may attach it to a field as its link.
     */
    private ElementInfo property;
    /**
     * Request being built; end tags append it to document.requests, and linkRequests later
     * replaces request names stored on pages, actions and links with these objects.
     */
    private McapRequest request;
    /**
     * Parameter built by tag 13 when no page is open; end tag 13 adds it to the open request.
     */
    private Attributes param;
    /**
     * Style or layout values collected from attributes; an end tag applies them to a theme, the
     * resources, a field or the page and then clears this field.
     */
    private ElementInfo pendingProperty;
    /**
     * Choice entry of a choice field: slot 0 takes the text and slots 1 and 2 take attribute
     * values; a fresh entry is {"", "", "0"}.
     */
    private String[] choice;
    /**
     * True between start and end of tag 7 on page 0; while set, the end tags that append the
     * request keep it as the current request.
     */
    private boolean requestOpen;
    /**
     * Key and value come from attributes 14 and 20 of tag 33 on page 1; end tag 33 stores them as
     * one pair and clears both.
     */
    private String currentKey;
    private String currentValue;
    /**
     * Key under which property and attribute lists are stored: 0 at first, 1 after start tag 60
     * and 2 after start tag 61, and back to 0 after each parse.
     */
    private byte varScope;
    /**
     * Lets only the first request marked by attribute 41 get counted set to true; every later one
     * in the same parse gets false.
     */
    private boolean firstRequest;
    /**
     * Tag whose handlers are running; each apply method switches on its codePage and code, so
     * parseElement restores it after every child element.
     */
    private FieldSpec currentTag;
    /**
     * While non-null, the subtree under a tag equal to TagTable.defTag is still read, but none of
     * its events reach the handlers; it is cleared when an end tag with the same code and code
     * page is reached.
     */
    private FieldSpec defaultTag;
    /**
     * When set, style values that have no page theme to go to are written to UJC.pendingStyle
     * instead of UJC.defaultStyle; start tag 28 on page 1 sets it when no page is open, and its
     * end tag clears it.
     */
    private boolean secondaryTarget;
    /**
     * Input bytes; each read goes through position, which only moves forward apart from the
     * one-byte rewind in readAttributeValue.
     */
    private byte[] data;
    private int position;
    /**
     * String table offset of the document's public identifier, or -1 when the header gives a
     * numeric identifier.
     */
    private int stringRef;
    /**
     * Raw string table: strings in it end with a 0 byte and are addressed by byte offset; null
     * when the header declares an empty table.
     */
    private byte[] stringTable;
    /**
     * Code page for tags. A 0 byte before a tag switches it, and the new page stays in force for
     * later tags of the same parse until another switch.
     */
    private byte codePage;
    /**
     * Code page for attribute and value tokens, switched separately from the tag page by 0 bytes
     * inside attribute lists.
     */
    private byte attrCodePage;
    /**
     * Raw byte of the last tag read, with bit 0x80 meaning attributes follow and 0x40 meaning
     * content follows; literal tags keep their token here, which carries the same bits.
     */
    private int tagFlags;
    /**
     * Flag recorded with the next choice text. Attribute 18 on tag 5 sets it, and only the text
     * "false" makes it false; each choice text then resets it to true.
     */
    private boolean choiceFlag;
    /**
     * Set by start tag 23 on page 1. In this mode accent colours reach every page already parsed,
     * and finished link infos go to UJC.resources.extras; end tag 8 clears it.
     */
    private boolean templateMode;
    /**
     * Message key from attribute 14 of tag 28; the next text of tag 28 is stored under it in
     * AppController.messages, after which it is cleared.
     */
    public String lastKey;
    /**
     * True from start tag 23 to end tag 23 on page 0; while set, end tag 10 stores the link info
     * as the default style's inherited style.
     */
    private boolean nestedTag;
    /**
     * Scratch list in which linkRequests gathers the fields of one page that have link values; it
     * is emptied after each page.
     */
    private Vector pendingItems;
    /**
     * Document being filled; it stays here after parse returns and is passed to reset() at the
     * start of the next parse, so a caller has to finish with one result before parsing again.
     */
    private ItemData document;
    /**
     * Page being built between start and end tag 14 on page 0; many handlers test it for null to
     * tell page-level data from document-level data.
     */
    private Widget form;

    /**
     * Starting values for varScope, firstRequest, stringRef and choiceFlag match the ones reset
     * restores, so every parse begins from the same values for these.
     */
    public WbxmlParser() {
        this.enclosingItems = new Vector();
        this.choice = null;
        this.varScope = 0;
        this.firstRequest = true;
        this.stringRef = -1;
        this.choiceFlag = true;
        this.pendingItems = new Vector();
    }

    /**
     * Returns null for a null buffer, otherwise the filled document. The header is read in WBXML
     * order: version, public identifier, charset, string table length and bytes, then the body.
     * Malformed input ends the parse with a runtime exception such as
     * ArrayIndexOutOfBoundsException or NumberFormatException; the finally block runs reset in
     * every case.
     */
    public ItemData parse(byte[] buffer) {
        try {
            if (buffer == null) {
                return null;
            }
            this.data = buffer;
            // The previous result is released before a new one is built; System.gc only asks the
            // VM to reclaim its memory.
            if (this.document != null) {
                this.document.reset();
                this.document = null;
                System.gc();
            }
            this.document = new ItemData();
            // The version byte carries nothing the parser uses.
            skipVersion();
            parseHeader();
            // The charset number is skipped; inline strings are decoded as UTF-8 in readMbString.
            skipMultiByteInt();
            readStringTable();
            // The body must follow the string table directly, since position now points just past
            // it.
            parseBody();
            return this.document;
        } finally {
            reset();
        }
    }

    /**
     * Clears the per-parse state. Handlers test many of these fields for null to decide where data
     * goes, so a parse that stopped midway would misroute the next one without this.
     */
    public void reset() {
        this.position = 0;
        this.varScope = 0;
        this.choiceFlag = true;
        this.firstRequest = true;
        this.requestOpen = false;
        // Extras collected in template mode are only consumed by linkRequests at end tag 8; if the
        // parse stopped before template mode ended, the shared list is dropped here.
        if (this.templateMode) {
            UJC.resources.extras = null;
        }
        this.templateMode = false;
        this.form = null;
        this.item = null;
        this.pendingProperty = null;
        this.property = null;
        this.request = null;
        this.param = null;
        this.stringTable = null;
        this.stringRef = -1;
        this.enclosingItems.removeAllElements();
        this.defaultTag = null;
        this.secondaryTarget = false;
    }

    private void skipVersion() {
        readByte();
    }

    /**
     * A 0 byte means the public identifier is a string table offset, kept in stringRef; any other
     * byte starts a multi-byte identifier that is skipped. Example: bytes 00 05 set stringRef to
     * 5.
     */
    private void parseHeader() {
        if ((this.data[this.position] & 255) == 0) {
            readByte();
            this.stringRef = readMultiByteInt();
            return;
        }
        readMultiByteInt();
    }

    private void skipMultiByteInt() {
        readMultiByteInt();
    }

    /**
     * Copies the table byte by byte from the input; a length of 0 leaves stringTable null, so
     * later string table lookups give null.
     */
    private void readStringTable() {
        int length = readMultiByteInt();
        if (length > 0) {
            this.stringTable = new byte[length];
            for (int i = 0; i < length; i++) {
                this.stringTable[i] = (byte) readByte();
            }
            if (this.stringRef >= 0) {
                readString(this.stringTable, this.stringRef);
            }
        }
    }

    /**
     * Returns the bytes from offset up to the first 0 byte or the end of buf, decoded with the
     * platform default charset. Example: for a table holding "ab", 0, "cd", 0, offset 3 gives
     * "cd". An offset equal to the table length gives "", one beyond it throws.
     */
    private String readString(byte[] buf, int offset) {
        if (buf == null) {
            return null;
        }
        int end = offset;
        while (end < buf.length && buf[end] != 0) {
            end++;
        }
        return new String(buf, offset, end - offset);
    }

    /**
     * Byte 67 is the WBXML processing instruction token. Instructions before the root element are
     * skipped, the single root element is parsed, and instructions after it are skipped while
     * bytes remain; nothing else after the root is read.
     */
    private void parseBody() {
        this.codePage = 0;
        // This first loop does not check the end of data, so an input that stops here throws.
        while ((this.data[this.position] & 255) == 67) {
            skipInstruction();
        }
        String tag = parseElement();
        if (tag != null) {
            // The remaining-bytes check lets a document end right after its root element.
            while (this.position < this.data.length && (this.data[this.position] & 255) == 67) {
                skipInstruction();
            }
        }
    }

    /**
     * Reads the instruction token, its target through readAttributeStart, then value parts up to
     * the END byte 1, which it consumes; the result is always null and is not used by callers.
     */
    private String skipInstruction() {
        readByte();
        readAttributeStart();
        while ((this.data[this.position] & 255) != 1) {
            readText();
        }
        readByte();
        return null;
    }

    /**
     * Parses one element and its subtree recursively. The start handler runs before the
     * attributes, the attribute handler once per attribute, the text handler once per content
     * item, and the end handler after the END byte, all suppressed while defaultTag is set.
     * Returns null when readTag gives no tag or a content item returns null, which makes enclosing
     * content loops stop, and "" otherwise.
     */
    private String parseElement() {
        // A 0 byte is SWITCH_PAGE: the next byte becomes the tag code page for this tag and for
        // every later one.
        if ((this.data[this.position] & 255) == 0) {
            readByte();
            this.codePage = (byte) readByte();
        }
        FieldSpec tag = readTag();
        // A null tag returns before any flag is tested, so the tag byte has been consumed but its
        // attributes and content are not.
        if (tag == null) {
            return null;
        }
        this.currentTag = tag;
        // readTag may just have set defaultTag for this very tag, in which case its start handler
        // is skipped as well.
        if (this.defaultTag == null) {
            applyStartTag();
        }
        // bit 0x80: the tag carries attributes
        if ((this.tagFlags & 128) > 0) {
            // At least one attribute is read once the attribute bit is set; the list runs up to
            // the END byte 1, consumed right after the loop.
            do {
                parseAttribute();
            } while ((this.data[this.position] & 255) != 1);
            readByte();
        }
        // bit 0x40: the tag has content
        if ((this.tagFlags & 64) > 0) {
            // Each content item is a string, an entity, an instruction, opaque data or a child
            // element; the loop stops at the END byte 1 of this element.
            while ((this.data[this.position] & 255) != 1) {
                // A child element leaves currentTag pointing at itself, so it is restored before
                // each item to keep the text handler working on this element.
                this.currentTag = tag;
                String value = readValue(tag.code);
                if (value == null) {
                    return null;
                }
            }
        }
        // Consumes the END byte of this element; an element without the content bit reaches this
        // directly after its attributes.
        readByte();
        // Restored once more because the last child changed it, and applyEndTag has to see this
        // element.
        this.currentTag = tag;
        if (this.defaultTag == null) {
            applyEndTag();
        } else if (this.currentTag.code == this.defaultTag.code && this.currentTag.codePage == this.defaultTag.codePage) {
            this.defaultTag = null;
        }
        // An empty result marks a parsed child element; applyTextContent ignores empty text, so a
        // child changes nothing through the parent's text handler.
        return "";
    }

    // Literal tags take their name from an offset; other tags come from the current code page
    private FieldSpec readTag() {
        FieldSpec tag;
        // Literal tags 4, 68, 132 and 196 carry the content and attribute bits in the token
        // itself, so storing the token in tagFlags keeps the bit tests in parseElement working.
        if (isLiteralTag()) {
            int sym = this.tagFlags = readByte();
            String name = readString(this.stringTable, readMultiByteInt());
            int code = 0;
            // The code stored for a literal tag depends only on the token: 4 gives 63, 68 gives
            // 64, 132 gives 128 and 196 gives 192, where 128 and 192 become -128 and -64 once cast
            // to byte.
            switch (sym) {
                case 4:
                    code = 63;
                    break;
                case 68:
                    code = 64;
                    break;
                case 132:
                    code = 128;
                    break;
                case 196:
                    code = 192;
                    break;
            }
            tag = new FieldSpec((byte) code, name, this.codePage);
        } else {
            this.tagFlags = readByte();
            // The low six bits are the tag code: byte 0x4D has the content bit set and gives code
            // 13 on the current page.
            tag = TagTable.makeTag(this.codePage, this.tagFlags & 63);
        }
        // Only the outermost defTag starts a skip; a defTag met inside a skipped subtree comes
        // back as a plain tag. The marker stores the raw code and page so parseElement can
        // recognise the matching end tag.
        if (tag.equals(TagTable.defTag) && this.defaultTag == null) {
            this.defaultTag = new FieldSpec((byte) (this.tagFlags & 63), "DefTag", this.codePage);
            return this.defaultTag;
        }
        return tag;
    }

    /**
     * Builds the text of one attribute from an optional value token plus the strings that follow,
     * then passes it with the attribute code to applyAttribute. Example, assuming no value token
     * matches: STR_I "12" followed by ENTITY 48 joins into "120".
     */
    private void parseAttribute() {
        StringBuffer text = new StringBuffer();
        FieldSpec attr = readAttributeStart();
        // When readAttributeStart gives null, nothing more of this attribute is read here;
        // parseElement's loop goes on from the next byte.
        if (attr == null) {
            return;
        }
        // The attribute code is saved before attr may be replaced by the value token, so
        // applyAttribute switches on the attribute and not on its value.
        byte kind = attr.code;
        // A value token is looked up only when the attribute itself carries no value; literal
        // attributes always start without one.
        if (attr.value == null && (this.tagFlags & 192) > 0) {
            attr = readAttributeValue();
        }
        if (attr != null && attr.value != null) {
            text.append(attr.value);
        }
        // Parts are appended in stream order; parts that give no text, such as opaque data, add
        // nothing.
        while (hasMoreContent()) {
            String part = readText();
            if (part != null) {
                text.append(part);
            }
        }
        // Attributes inside a skipped subtree are read to keep position right but are not applied.
        if (this.defaultTag == null) {
            applyAttribute(kind, text.toString());
        }
    }

    /**
     * Reads one content item and passes its text to applyTextContent unless a subtree is being
     * skipped. A null result ends this element's content loop and makes parseElement return null
     * too; it comes from a child without a tag or from a string table lookup with no table.
     */
    private String readValue(byte kind) {
        String value = null;
        if ((this.data[this.position] & 255) == 3 || (this.data[this.position] & 255) == 131) {
            value = readInlineString();
        } else if ((this.data[this.position] & 255) == 2) {
            value = readCharEntity();
        } else if ((this.data[this.position] & 255) == 67) {
            // An instruction produces no text of its own, so "" is returned to keep the content
            // loop running.
            skipInstruction();
            // an instruction adds no text; null would end the element's content here
            value = "";
        } else if ((this.data[this.position] & 255) == 195) {
            byte[] b = readOpaqueBytes();
            if (b != null) {
                value = decodeNumber(b, kind);
            }
        } else {
            // Any other byte starts a child element, which may itself switch the tag code page.
            value = parseElement();
        }
        if (this.defaultTag == null) {
            applyTextContent(value);
        }
        return value;
    }

    /**
     * Tells whether another value part follows inside an attribute. Inline and table strings,
     * entities and opaque data count; a 0 byte counts only when the byte after it has its high bit
     * set. Anything else, such as the next attribute token or the END byte, ends the value.
     */
    private boolean hasMoreContent() {
        int v = this.data[this.position] & 255;
        if (v == 0) {
            if ((this.data[this.position + 1] & 255 & 128) == 128) {
                return true;
            }
        } else if (v == 3 || v == 131 || v == 2 || v == 195) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the next byte without consuming it and matches the four WBXML literal tag forms.
     */
    private boolean isLiteralTag() {
        int v = this.data[this.position] & 255;
        return v == 4 || v == 132 || v == 68 || v == 196;
    }

    /**
     * A literal token 4 gives an attribute named from the string table with a null value; any
     * other byte is consumed and looked up as an attribute on the attribute code page.
     */
    private FieldSpec readAttributeStart() {
        if ((this.data[this.position] & 255) == 4) {
            readByte();
            String key = readString(this.stringTable, readMultiByteInt());
            return new FieldSpec(key, null, (byte) -1);
        }
        return TagTable.findAttributeTag(this.attrCodePage, readByte());
    }

    /**
     * Reads an optional page switch and one value token from the attribute code page. When the
     * lookup fails the token byte is pushed back so parseAttribute can read it as text; a page
     * switch read before it stays consumed.
     */
    private FieldSpec readAttributeValue() {
        if ((this.data[this.position] & 255) == 0) {
            readByte();
            this.attrCodePage = (byte) readByte();
        }
        FieldSpec tag = TagTable.findCommandTag(this.attrCodePage, readByte());
        if (tag == null) {
            this.position--;
        }
        return tag;
    }

    /**
     * Reads one value part and returns its text, or null for parts that give none. Opaque data is
     * skipped; a 0 byte consumes three bytes, the switch token, the new attribute page and the
     * byte after it; any other byte is consumed alone.
     */
    private String readText() {
        String value = null;
        int v = this.data[this.position] & 255;
        if (v == 3 || v == 131) {
            value = readInlineString();
        } else if (v == 2) {
            value = readCharEntity();
        } else if (v == 195) {
            readOpaqueBytes();
        } else if (v == 0) {
            readByte();
            this.attrCodePage = (byte) readByte();
            readByte();
        } else {
            readByte();
        }
        return value;
    }

    /**
     * Chooses a format from the tag code page and code: only the listed codes on pages 0 and 1 use
     * format 1, a big-endian integer printed in decimal. Every other tag keeps the default 3,
     * which gives "". Example: tag 9 on page 0 with bytes 01 2C gives "300".
     */
    private String decodeNumber(byte[] buf, byte tagCode) {
        int fmt = 3;
        switch (this.codePage) {
            case 0:
                switch (tagCode) {
                    case 9:
                    case 40:
                    case 42:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                        fmt = 1;
                        break;
                }
                break;
            case 1:
                switch (tagCode) {
                    case 14:
                    case 15:
                    case 16:
                    case 53:
                    case 54:
                    case 58:
                        fmt = 1;
                        break;
                }
                break;
        }
        String result = "";
        switch (fmt) {
            case 1:
                result = Integer.toString(bytesToInt(buf));
                break;
        }
        return result;
    }

    /**
     * Shifts each byte in from the right, most significant first. With more than four bytes only
     * the last four count, four bytes FF FF FF FF give -1, and an empty array gives 0.
     */
    private int bytesToInt(byte[] buf) {
        int result = 0;
        for (int i = 0; i < buf.length; i++) {
            result = (result << 8) | (buf[i] & 255);
        }
        return result;
    }

    /**
     * Handles the two string tokens; every caller has already checked that the next byte is 3 or
     * 131.
     */
    private String readInlineString() {
        if ((this.data[this.position] & 255) == 3) {
            return readMbString();
        }
        // 131 (STR_T): the string starts at an offset into the string table
        readByte();
        return readString(this.stringTable, readMultiByteInt());
    }

    /**
     * Reads the bytes after the STR_I token up to a 0 byte, which is consumed, or up to the end of
     * data. The bytes are decoded as UTF-8, falling back to the platform default when that
     * encoding is refused.
     */
    private String readMbString() {
        readByte();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (this.position < this.data.length) {
            int b = readByte();
            if (b == 0) {
                break;
            }
            baos.write(b);
        }
        String result;
        try {
            result = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            result = new String(baos.toByteArray());
        }
        return result;
    }

    /**
     * The ENTITY number is cast to char, so only its low 16 bits count; 0x41 gives "A".
     */
    private String readCharEntity() {
        readByte();
        return String.valueOf((char) readMultiByteInt());
    }

    /**
     * Copies len bytes that follow the OPAQUE token and its length; a length reaching past the end
     * of data makes arraycopy throw.
     */
    private byte[] readOpaqueBytes() {
        readByte();
        int len = readMultiByteInt();
        byte[] result = new byte[len];
        System.arraycopy(this.data, this.position, result, 0, len);
        this.position += len;
        return result;
    }

    /**
     * Returns the next byte as 0..255 and advances. Reading past the end throws
     * ArrayIndexOutOfBoundsException, and many loops here do not check bounds before reading.
     */
    private int readByte() {
        return this.data[this.position++] & 255;
    }

    // 7 bits per byte, the high bit marks that another byte follows
    private int readMultiByteInt() {
        int value = 0;
        do {
            // Example: bytes 81 20 give (1 << 7) | 0x20 = 160. With more than five bytes the
            // earliest bits are shifted out of the int.
            value = (value << 7) | (this.data[this.position] & 127);
        } while ((this.data[this.position++] & 255 & 128) > 0);
        return value;
    }

    /**
     * Runs when a tag starts, before its attributes: it creates the object that the tag's
     * attributes and text will fill, or sets a flag, depending on codePage and code. Tags not
     * listed do nothing.
     */
    private void applyStartTag() {
        switch (this.currentTag.codePage) {
            case 0:
                switch (this.currentTag.code) {
                    case 5:
                        this.choice = new String[]{"", "", "0"};
                        return;
                    case 7:
                        // requestOpen keeps this request current across the end tags of nested
                        // tags until end tag 7.
                        this.request = new McapRequest();
                        this.requestOpen = true;
                        return;
                    case 10:
                        this.property = new ElementInfo();
                        return;
                    case 12:
                        // An image pair is only started while a field is open; otherwise the image
                        // attributes are ignored.
                        if (this.item != null) {
                            this.image = new Pair();
                            return;
                        }
                        return;
                    case 13:
                        // Outside a page, tag 13 describes a request parameter instead of a field.
                        if (this.form == null) {
                            this.param = new Attributes();
                            return;
                        }
                        // A field that is still open becomes the parent: its link info and pending
                        // style are attached now, then it is pushed onto enclosingItems.
                        if (this.item != null) {
                            if (this.property != null) {
                                // The link type takes the field kind only for the kinds sms, url
                                // and content, compared after trimming.
                                if (!(this.item.kind == null || !(this.item.kind.trim().equals("sms") || this.item.kind.trim().equals("url") || this.item.kind.trim().equals("content")))) {
                                    this.property.type = this.item.kind;
                                }
                                this.item.link = this.property;
                                this.property = null;
                            }
                            if (this.pendingProperty != null) {
                                this.item.style = this.pendingProperty;
                                this.pendingProperty = null;
                            }
                            // A selectable parent stays selectable only if its link has a value or
                            // a url; without a link it becomes unselectable.
                            if (this.item.selectable) {
                                this.item.selectable = this.item.link == null ? false : this.item.link.value != null || this.item.link.url != null;
                            }
                            this.enclosingItems.addElement(this.item);
                            this.item = null;
                        }
                        this.item = new FormField();
                        // Fields of a page that is not loaded get a link info ready for their
                        // attributes; on loaded pages the field becomes a command at end tag 13.
                        if (!this.form.loaded) {
                            this.property = new ElementInfo();
                            return;
                        }
                        return;
                    case 14:
                        this.form = new Widget();
                        return;
                    case 23:
                    case 41:
                    case 44:
                    case 46:
                    case 51:
                        // These tags start a fresh pending style; tag 23 also sets nestedTag until
                        // its end tag.
                        this.pendingProperty = new ElementInfo();
                        if (this.currentTag.code == 23) {
                            this.nestedTag = true;
                            return;
                        }
                        return;
                    case 31:
                        // Tag 31 keeps a pending style that already exists, so values set before
                        // it are not lost.
                        if (this.pendingProperty == null) {
                            this.pendingProperty = new ElementInfo();
                            return;
                        }
                        return;
                    case 60:
                        this.varScope = 1;
                        return;
                    case 61:
                        this.varScope = 2;
                        return;
                    case 62:
                        // Lists go to the open link info when there is one, otherwise to the
                        // document; the table has to exist before the text handler and end tag
                        // store into it.
                        if (this.property != null) {
                            this.property.properties = new Hashtable();
                            return;
                        } else {
                            this.document.properties = new Hashtable();
                            return;
                        }
                    case 63:
                        if (this.property != null) {
                            this.property.attributes = new Hashtable();
                            return;
                        } else {
                            this.document.attributes = new Hashtable();
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (this.currentTag.code) {
                    case 19:
                        this.pendingProperty = new ElementInfo();
                        return;
                    case 22:
                        if (this.property != null) {
                            // The flag goes to the open link info, or to the whole document when
                            // there is none.
                            this.property.resetPage = true;
                            return;
                        } else {
                            this.document.disposed = true;
                            return;
                        }
                    case 23:
                        // Template mode starts: the document's disposed flag is cleared and the
                        // controller's page reset runs at once.
                        this.templateMode = true;
                        this.document.disposed = false;
                        UJC.controller.resetPage();
                        return;
                    case 26:
                        this.pendingProperty = new ElementInfo();
                        return;
                    case 28:
                        // With an open page, the page theme is set from copy() on the pending
                        // style when one exists, else on the default style. Without a page,
                        // secondaryTarget is set and UJC.pendingStyle is set from copy() on the
                        // default style, so later style values go there.
                        if (this.form != null) {
                            if (UJC.pendingStyle != null) {
                                this.form.theme = UJC.pendingStyle.copy();
                                return;
                            } else {
                                this.form.theme = UJC.defaultStyle.copy();
                                return;
                            }
                        } else {
                            this.secondaryTarget = true;
                            UJC.pendingStyle = UJC.defaultStyle.copy();
                            return;
                        }
                    case 29:
                        if (this.property != null) {
                            this.property.clearStyle = true;
                            return;
                        }
                        return;
                    case 31:
                        // As with tag 13, an open field becomes a parent; the new field is a line
                        // whose style is collected in a fresh pending style.
                        if (this.item != null) {
                            if (this.pendingProperty != null) {
                                this.item.style = this.pendingProperty;
                                this.pendingProperty = null;
                            }
                            this.enclosingItems.addElement(this.item);
                        }
                        this.item = new FormField();
                        this.item.kind = "line";
                        this.pendingProperty = new ElementInfo();
                        return;
                    case 32:
                        if (this.property != null) {
                            // An empty string marks that images are cleared; text of the same tag
                            // can replace it with a trimmed value.
                            this.property.clearImages = "";
                            return;
                        } else if (this.document != null) {
                            this.document.clearImages = "";
                            return;
                        } else {
                            return;
                        }
                    case 34:
                        // The page must be open here; the task takes form.pageId as it stands when
                        // this tag starts.
                        this.form.refreshTask = new RefreshTask(this.form.pageId);
                        return;
                    case 38:
                        if (this.document != null) {
                            // An empty string marks the request; text of the same tag replaces it.
                            this.document.clearResponses = "";
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Stores one attribute value, selected by the enclosing tag (currentTag) and the attribute
     * code kind. Numbers go through Integer.parseInt, Long.parseLong or Byte.parseByte, and only
     * the bannerFrames branch catches the error, so elsewhere a malformed number ends the whole
     * parse with NumberFormatException.
     */
    private void applyAttribute(byte kind, String value) {
        switch (this.currentTag.codePage) {
            case 0:
                switch (this.currentTag.code) {
                    case 5:
                        switch (kind) {
                            case 18:
                                // Any value other than "false" keeps the flag true.
                                this.choiceFlag = !value.equals("false");
                                return;
                            case 20:
                                this.choice[1] = value;
                                return;
                            case 43:
                                this.choice[2] = value;
                                return;
                            default:
                                return;
                        }
                    case 6:
                        if (kind == 14) {
                            this.document.name = value;
                            return;
                        }
                        return;
                    case 7:
                        switch (kind) {
                            case 13:
                                this.request.method = value;
                                return;
                            case 14:
                                this.request.name = value;
                                return;
                            case 49:
                                // The text is split at commas, for example "a,b" gives two flags.
                                this.request.flags = AppController.split(value, ',');
                                return;
                            default:
                                return;
                        }
                    case 10:
                        switch (kind) {
                            case 7:
                                // The first value wins; a later value attribute on the same link
                                // info is ignored.
                                if (this.property.value == null) {
                                    this.property.value = value;
                                    return;
                                }
                                return;
                            case 11:
                            case 12:
                                this.property.smsText = value;
                                return;
                            case 13:
                                this.property.type = value;
                                return;
                            case 23:
                            case 54:
                                this.property.url = value;
                                return;
                            case 42:
                                // Parsed as an int and then cast to byte, so 300 is kept as 44.
                                this.property.kind = (byte) Integer.parseInt(value);
                                return;
                            case 52:
                                this.property.sortKey = Integer.parseInt(value);
                                return;
                            case 53:
                                this.property.source = value;
                                return;
                            case 58:
                                this.property.urlFormat = Byte.parseByte(value);
                                return;
                            case 59:
                                this.property.textFormat = Byte.parseByte(value);
                                return;
                            case 68:
                                this.property.hidden = true;
                                return;
                            default:
                                return;
                        }
                    case 12:
                        // Image attributes count only while both a field and its image pair are
                        // open.
                        if (this.item == null || this.image == null) {
                            return;
                        }
                        switch (kind) {
                            case 33:
                                this.image.value = resolveUrl(value);
                                return;
                            case 38:
                                this.image.label = value;
                                return;
                            case 39:
                                this.image.description = value;
                                return;
                            default:
                                return;
                        }
                    case 13:
                        // For a parameter outside a page, attributes 21 and 43 go to the
                        // parameter; every other attribute code continues into the switch below.
                        if (this.param != null && this.form == null) {
                            if (kind == 21) {
                                this.param.name = value;
                                return;
                            } else if (kind == 43) {
                                this.param.origin = Integer.parseInt(value);
                                return;
                            }
                        }
                        switch (kind) {
                            case 7:
                                if (this.property.value == null) {
                                    this.property.value = value;
                                    return;
                                }
                                return;
                            case 8:
                                this.property.label = value;
                                return;
                            case 11:
                            case 12:
                                this.property.smsText = value;
                                return;
                            case 13:
                                this.item.kind = value;
                                // Every kind except choicegroup starts a fresh choice entry.
                                if (!"choicegroup".equals(this.item.kind)) {
                                    this.choice = new String[]{"", "", "0"};
                                    return;
                                }
                                return;
                            case 14:
                                this.item.label = value;
                                return;
                            case 15:
                                this.item.maxLines = Integer.parseInt(value);
                                return;
                            case 18:
                                // Only the text "false" clears selectable; any other value leaves
                                // it as it is.
                                if ("false".equals(value)) {
                                    this.item.selectable = false;
                                    return;
                                }
                                return;
                            case 19:
                                this.item.index = Integer.parseInt(value);
                                return;
                            case 20:
                                this.choice[0] = value;
                                return;
                            case 21:
                                this.item.id = value;
                                return;
                            case 22:
                                // Example: "0,2" gives selectedIndexes {0, 2}; an element that is
                                // not a number throws.
                                String[] indexes = AppController.split(value, ',');
                                int count = indexes.length;
                                this.item.selectedIndexes = new int[count];
                                for (int i = 0; i < count; i++) {
                                    this.item.selectedIndexes[i] = Integer.parseInt(indexes[i]);
                                }
                                return;
                            case 23:
                            case 54:
                                this.property.url = value;
                                return;
                            case 24:
                                this.item.tooltip = value;
                                return;
                            case 29:
                                // The alignment is stored on the pending style, created if needed,
                                // and ends up on the field's style when the field closes.
                                if (this.pendingProperty == null) {
                                    this.pendingProperty = new ElementInfo();
                                }
                                this.pendingProperty.align = value;
                                return;
                            case 33:
                                this.item.payload = resolveUrl(value);
                                return;
                            case 35:
                                // Example: "DD/MM/YYYY" stops at index 2 and sets '/'; "DDMMYYYY"
                                // holds only date letters, so the last index sets the separator to
                                // 0; an empty format leaves the separator unchanged.
                                this.item.format = value;
                                int l = this.item.format.length();
                                // the first character that is not a date letter is the separator
                                for (int i = 0; i < l; i++) {
                                    char c = this.item.format.charAt(i);
                                    if (c == 'D' || c == 'M' || c == 'Y' || c == 'd' || c == 'm' || c == 'y') {
                                        if (i == l - 1) {
                                            this.item.dateSeparator = (char) 0;
                                        }
                                    } else {
                                        this.item.dateSeparator = c;
                                        return;
                                    }
                                }
                                return;
                            case 37:
                                // Only the exact text "T" sets mandatory.
                                if ("T".equals(value)) {
                                    this.item.mandatory = true;
                                    return;
                                }
                                return;
                            case 38:
                                this.item.hintText = value;
                                return;
                            case 43:
                                this.choice[2] = value;
                                return;
                            case 44:
                                this.item.inputMode = Byte.parseByte(value);
                                return;
                            case 53:
                                this.property.source = value;
                                return;
                            case 58:
                                this.property.urlFormat = Byte.parseByte(value);
                                return;
                            case 59:
                                this.property.textFormat = Byte.parseByte(value);
                                return;
                            case 60:
                                this.property.type = value;
                                return;
                            case 61:
                                this.item.disabled = true;
                                return;
                            case 63:
                                if (this.property.title == null) {
                                    this.property.title = value;
                                    return;
                                }
                                return;
                            case 64:
                                // The text "true" is stored as the layout "nowrap"; any other
                                // value is used as the layout name.
                                if ("true".equals(value)) {
                                    this.item.layout = "nowrap";
                                    return;
                                } else {
                                    this.item.layout = value;
                                    return;
                                }
                            case 65:
                                this.item.weight = Integer.parseInt(value);
                                return;
                            case 66:
                                this.property.type = value;
                                return;
                            case 67:
                                this.item.name = value;
                                return;
                            case 68:
                                if ("true".equals(value)) {
                                    this.property.hidden = true;
                                    return;
                                } else {
                                    this.property.hidden = false;
                                    return;
                                }
                            case 69:
                                this.item.focused = true;
                                return;
                            case 70:
                                // styleSpec is a three-slot array created on first use; attributes
                                // 70, 71 and 72 fill slots 0, 1 and 2, and slots not set stay
                                // null.
                                if (this.item.styleSpec == null) {
                                    this.item.styleSpec = new String[]{null, null, null};
                                }
                                this.item.styleSpec[0] = value;
                                return;
                            case 71:
                                if (this.item.styleSpec == null) {
                                    this.item.styleSpec = new String[]{null, null, null};
                                }
                                this.item.styleSpec[1] = value;
                                return;
                            case 72:
                                if (this.item.styleSpec == null) {
                                    this.item.styleSpec = new String[]{null, null, null};
                                }
                                this.item.styleSpec[2] = value;
                                return;
                            case 73:
                                if (this.pendingProperty == null) {
                                    this.pendingProperty = new ElementInfo();
                                }
                                this.pendingProperty.valign = value;
                                return;
                            default:
                                return;
                        }
                    case 14:
                        switch (kind) {
                            case 9:
                            case 10:
                                this.form.kind = value;
                                // A grid page first gets a title field unless UJC.titleHidden is
                                // set, then an open container field. Fields started inside the
                                // page are pushed under this container through enclosingItems, and
                                // end tag 14 adds the container to the page.
                                if (this.form.kind.equals("grid")) {
                                    if (!UJC.titleHidden) {
                                        this.item = new FormField();
                                        this.item.kind = "title";
                                        this.form.addChild(this.item);
                                        this.item = null;
                                    }
                                    this.item = new FormField();
                                    this.item.layout = "grid";
                                    this.item.nestedFields = new Vector();
                                    this.item.selectable = false;
                                    return;
                                }
                                return;
                            case 13:
                                this.form.pageType = value;
                                return;
                            case 17:
                                this.form.title = value;
                                return;
                            case 26:
                                this.form.keepSelection = true;
                                return;
                            case 29:
                                if (this.form.style == null) {
                                    this.form.style = new ElementInfo();
                                }
                                // The page style is created on first use so the alignment has
                                // somewhere to go before any pending style exists.
                                this.form.style.align = value;
                                return;
                            case 32:
                                this.form.tags = AppController.split(value, ',');
                                return;
                            case 33:
                                this.form.iconUrl = resolveUrl(value);
                                return;
                            case 55:
                                this.form.visible = false;
                                return;
                            case 62:
                                this.form.focused = true;
                                return;
                            default:
                                return;
                        }
                    case 17:
                        switch (kind) {
                            case 33:
                                // An empty url clears the image on the style target instead of
                                // requesting it. The target is the page theme when there is one,
                                // else the pending style under secondaryTarget, else the default
                                // style; the same three-way choice recurs in many handlers below.
                                if (value == null || value.length() <= 0) {
                                    if (this.form != null && this.form.theme != null) {
                                        this.form.theme.image = null;
                                        return;
                                    } else if (this.secondaryTarget) {
                                        UJC.pendingStyle.image = null;
                                        return;
                                    } else {
                                        UJC.defaultStyle.image = null;
                                        return;
                                    }
                                }
                                // A non-empty url becomes an auto-sent image request in slot 8.
                                setImageRequest(8, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                // Only the first of these marked requests in a parse gets counted
                                // true.
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    case 23:
                        switch (kind) {
                            case 36:
                                if (this.form != null && this.form.theme != null) {
                                    this.form.theme.statusBackColor = Integer.parseInt(value);
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.pendingStyle.statusBackColor = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.defaultStyle.statusBackColor = Integer.parseInt(value);
                                    return;
                                }
                            case 40:
                                // The text goes to the pending style caption, else to the open
                                // request, else to the document; when a request is appended
                                // without its own text, it takes the document's text.
                                if (this.secondaryTarget) {
                                    UJC.pendingStyle.caption = value;
                                    return;
                                } else if (this.request != null) {
                                    this.request.progressText = value;
                                    return;
                                } else {
                                    this.document.progressText = value;
                                    return;
                                }
                            default:
                                return;
                        }
                    case 25:
                        if (kind == 41) {
                            // The open request is marked as not counted, whatever firstRequest
                            // says.
                            this.request.counted = false;
                            return;
                        }
                        return;
                    case 28:
                        if (kind == 14) {
                            this.lastKey = value;
                            return;
                        }
                        return;
                    case 29:
                        if (kind == 62) {
                            // Sets a marker that text of the same tag is put in front of: text
                            // "en" turns "|T" into "en|T".
                            this.document.language = "|T";
                            return;
                        }
                        return;
                    case 31:
                        // Parsed before the attribute code is checked, so every attribute of tag
                        // 31 on page 0 has to be numeric.
                        int number = Integer.parseInt(value);
                        switch (kind) {
                            case 28:
                                this.pendingProperty.minHeight = number;
                                return;
                            case 30:
                                this.pendingProperty.fontStyle = number;
                                return;
                            case 31:
                                // The size goes through toFontSize; 12 gives Font.SIZE_MEDIUM.
                                this.pendingProperty.fontSize = toFontSize(number);
                                return;
                            case 36:
                                this.pendingProperty.backgroundColor = number;
                                return;
                            default:
                                return;
                        }
                    case 33:
                        if (kind == 14) {
                            this.document.saveName = value;
                            return;
                        }
                        return;
                    case 37:
                        // Only the value "messages" sets visible.
                        if (kind == 13 && value.equals("messages")) {
                            this.document.visible = true;
                            return;
                        }
                        return;
                    case 41:
                        if (kind == 36) {
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.dividerColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.dividerColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.dividerColor = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case 43:
                        switch (kind) {
                            case 28:
                                if (this.form != null && this.form.theme != null) {
                                    this.form.theme.backgroundColor = Integer.parseInt(value);
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.pendingStyle.backgroundColor = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.defaultStyle.backgroundColor = Integer.parseInt(value);
                                    return;
                                }
                            case 33:
                                setImageRequest(3, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    case 44:
                        switch (kind) {
                            case 28:
                                // Written directly to the shared resources and not to a style
                                // target.
                                UJC.resources.backColor = Integer.parseInt(value);
                                return;
                            case 33:
                                setImageRequest(2, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    case 45:
                        switch (kind) {
                            case 33:
                                setImageRequest(4, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    case 46:
                        switch (kind) {
                            case 28:
                                if (this.form != null && this.form.theme != null) {
                                    this.form.theme.headerBackColor = Integer.parseInt(value);
                                    // Header and footer backgrounds get the same colour here; tag
                                    // 19 on page 1 can set a separate footer colour.
                                    this.form.theme.footerBackColor = this.form.theme.headerBackColor;
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.pendingStyle.headerBackColor = Integer.parseInt(value);
                                    UJC.pendingStyle.footerBackColor = UJC.pendingStyle.headerBackColor;
                                    return;
                                } else {
                                    UJC.defaultStyle.headerBackColor = Integer.parseInt(value);
                                    UJC.defaultStyle.footerBackColor = UJC.defaultStyle.headerBackColor;
                                    return;
                                }
                            case 33:
                                if (value == null || value.length() <= 0) {
                                    if (this.form != null && this.form.theme != null) {
                                        this.form.theme.imageData = null;
                                        return;
                                    } else if (this.secondaryTarget) {
                                        UJC.pendingStyle.imageData = null;
                                        return;
                                    } else {
                                        UJC.defaultStyle.imageData = null;
                                        return;
                                    }
                                }
                                setImageRequest(5, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    case 51:
                        if (kind == 36) {
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.itemBackColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.itemBackColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.itemBackColor = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case 59:
                        switch (kind) {
                            case 33:
                                setImageRequest(6, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (this.currentTag.code) {
                    case 19:
                        switch (kind) {
                            case 28:
                                if (this.form != null && this.form.theme != null) {
                                    this.form.theme.footerBackColor = Integer.parseInt(value);
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.pendingStyle.footerBackColor = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.defaultStyle.footerBackColor = Integer.parseInt(value);
                                    return;
                                }
                            case 33:
                                if (value == null || value.length() <= 0) {
                                    if (this.form != null && this.form.theme != null) {
                                        this.form.theme.footerImageData = null;
                                        return;
                                    } else if (this.secondaryTarget) {
                                        UJC.pendingStyle.footerImageData = null;
                                        return;
                                    } else {
                                        UJC.defaultStyle.footerImageData = null;
                                        return;
                                    }
                                }
                                // A non-empty url becomes an auto-sent image request in slot 18.
                                setImageRequest(18, value);
                                return;
                            case 41:
                                if (this.request == null) {
                                    this.request = new McapRequest();
                                }
                                this.request.counted = this.firstRequest;
                                this.firstRequest = false;
                                return;
                            default:
                                return;
                        }
                    case 24:
                        if (kind == 36) {
                            Widget widget;
                            int color;
                            // In template mode the colour goes to every page already added to the
                            // document and then to the pending style, or to the default style when
                            // no pending style exists.
                            if (this.templateMode) {
                                widget = null;
                                color = Integer.parseInt(value);
                                for (int i = 0; this.document.pages != null && i < this.document.pages.size(); i++) {
                                    widget = (Widget) this.document.pages.elementAt(i);
                                    if (widget.theme != null) {
                                        widget.theme.accentColor = color;
                                    }
                                }
                                if (UJC.pendingStyle != null) {
                                    UJC.pendingStyle.accentColor = color;
                                    return;
                                } else if (UJC.defaultStyle != null) {
                                    UJC.defaultStyle.accentColor = color;
                                    return;
                                } else {
                                    return;
                                }
                            } else if (this.form != null && this.form.theme != null) {
                                this.form.theme.accentColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.accentColor = Integer.parseInt(value);
                                return;
                            } else {
                                // Outside template mode, with no page theme and no
                                // secondaryTarget, the colour goes to UJC.resources.focusColor
                                // instead of the default style.
                                UJC.resources.focusColor = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case 25:
                        switch (kind) {
                            case 33:
                                setImageRequest(16, value);
                                return;
                            case 38:
                                UJC.resources.bannerWidth = value;
                                return;
                            case 39:
                                // A frame count that is not a number is ignored and the previous
                                // value kept.
                                try {
                                    UJC.resources.bannerFrames = Integer.parseInt(value);
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            case 51:
                                UJC.resources.paddingY = Integer.parseInt(value);
                                return;
                            default:
                                return;
                        }
                    case 26:
                        if (kind == 36) {
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.focusBarColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.focusBarColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.focusBarColor = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case 31:
                        switch (kind) {
                            case 28:
                                // These values reach a pending style only if start tag 31 on page
                                // 1 already created one.
                                this.pendingProperty.minHeight = Integer.parseInt(value);
                                return;
                            case 31:
                                this.pendingProperty.fontSize = toFontSize(Integer.parseInt(value));
                                return;
                            default:
                                return;
                        }
                    case 33:
                        switch (kind) {
                            // Key and value are held until end tag 33 stores them as a pair.
                            case 14:
                                this.currentKey = value;
                                return;
                            case 20:
                                this.currentValue = value;
                                return;
                            default:
                                return;
                        }
                    case 34:
                        switch (kind) {
                            case 7:
                                // These attributes fill the refresh task created by start tag 34.
                                this.form.refreshTask.path = value;
                                return;
                            case 13:
                                this.form.refreshTask.tag = value;
                                return;
                            case 20:
                                this.form.refreshTask.delay = Long.parseLong(value);
                                // Delays below 1 become 10: "0" gives 10 and "30" stays 30.
                                if (this.form.refreshTask.delay < 1) {
                                    this.form.refreshTask.delay = 10;
                                    return;
                                }
                                return;
                            case 41:
                                this.form.refreshTask.replace = true;
                                return;
                            default:
                                return;
                        }
                    case 36:
                        // Slot 20 is requested only when the title is shown.
                        if (33 == kind && !UJC.titleHidden) {
                            setImageRequest(20, value);
                            return;
                        }
                        return;
                    case 37:
                        if (kind == 36) {
                            UJC.defaultStyle.canvasBackColor = Integer.parseInt(value);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Applies one text item of the current element; null and empty strings are ignored, which is
     * why a child element, returning "", changes nothing here.
     */
    private void applyTextContent(String value) {
        if (value != null && value.length() != 0) {
            byte kind = this.currentTag.code;
            switch (this.currentTag.codePage) {
                case 0:
                    switch (kind) {
                        case 5:
                            this.choice[0] = value;
                            // Each choice text also records the current choiceFlag in
                            // item.choiceFlags, so that list holds one entry per choice text, in
                            // order; the flag then resets to true.
                            this.item.choiceFlags.addElement(new Boolean(this.choiceFlag));
                            this.choiceFlag = true;
                            return;
                        case 9:
                            // Only digit strings become the status, so "-1" or " 5" are ignored.
                            if (isNumeric(value)) {
                                this.document.status = Integer.parseInt(value);
                                return;
                            }
                            return;
                        case 10:
                            this.property.label = value;
                            return;
                        case 11:
                            this.document.errorMessage = value;
                            return;
                        case 13:
                            // Routing: a parameter outside a page (description when origin > 0,
                            // else value), the field id on loaded pages, the label for label, info
                            // and button fields, and otherwise the text of the current choice.
                            if (this.form == null && this.param != null) {
                                if (this.param.origin > 0) {
                                    this.param.description = value;
                                    return;
                                } else {
                                    this.param.value = value;
                                    return;
                                }
                            } else if (this.form.loaded) {
                                this.item.id = value;
                                return;
                            } else if (this.item.kind.equals("label") || this.item.kind.equals("info") || this.item.kind.equals("button")) {
                                this.item.label = value;
                                return;
                            } else {
                                this.choice[0] = value;
                                return;
                            }
                        case 14:
                            this.form.pageId = value;
                            return;
                        case 15:
                            // The session id goes to the document and, when one is open, to the
                            // request too.
                            if (this.document != null) {
                                this.document.sessionId = value;
                            }
                            if (this.request != null) {
                                this.request.sessionId = value;
                                return;
                            }
                            return;
                        case 19:
                            if (this.property != null && value.equals("T")) {
                                this.property.validate = true;
                                return;
                            }
                            return;
                        case 21:
                            if (value.equals("F")) {
                                this.item.enabled = false;
                                return;
                            }
                            return;
                        case 22:
                            if (value.equals("T")) {
                                // The same "T" sets page caching outside a page, keep-for-session
                                // on an open field, and caching of the page itself otherwise.
                                if (this.form == null) {
                                    this.document.cachePages = true;
                                    return;
                                } else if (this.item != null) {
                                    this.item.keepForSession = true;
                                    return;
                                } else {
                                    this.form.cached = true;
                                    return;
                                }
                            }
                            return;
                        case 24:
                            if (value.equals("T")) {
                                // "T" goes to the pending style under secondaryTarget, else to the
                                // open request, else to the default style.
                                if (this.secondaryTarget) {
                                    UJC.pendingStyle.focused = true;
                                    UJC.pendingStyle.selectable = true;
                                    return;
                                } else if (this.request != null) {
                                    this.request.focused = true;
                                    this.request.visible = true;
                                    return;
                                } else {
                                    UJC.defaultStyle.focused = true;
                                    return;
                                }
                            }
                            return;
                        case 25:
                            if (value.equals("T")) {
                                this.request.autoSend = true;
                                return;
                            }
                            return;
                        case 28:
                            if (this.lastKey != null) {
                                // The text is stored only if attribute 14 supplied a key, and that
                                // key is used once.
                                AppController.messages.put(this.lastKey, value);
                                this.lastKey = null;
                                return;
                            }
                            return;
                        case 29:
                            if (this.document.language != null) {
                                // If language already holds text, the new text is put in front of
                                // it; otherwise it is stored as it is.
                                this.document.language = new StringBuffer().append(value).append(this.document.language).toString();
                                return;
                            }
                            this.document.language = value;
                            return;
                        case 33:
                            if ("T".equals(value)) {
                                if (this.item != null) {
                                    this.item.saveAcrossSessions = true;
                                    return;
                                } else {
                                    this.document.saveAcrossSessions = true;
                                    return;
                                }
                            }
                            return;
                        case 39:
                            if (value.equals("T")) {
                                // The parameter is checked first, so inside a parameter the flag
                                // never reaches the field or the document.
                                if (this.param != null) {
                                    this.param.decrypt = true;
                                    return;
                                } else if (this.item != null) {
                                    this.item.valueIsIndex = true;
                                    return;
                                } else {
                                    this.document.enabled = true;
                                    return;
                                }
                            }
                            return;
                        case 53:
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.borderColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.borderColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.borderColor = Integer.parseInt(value);
                                return;
                            }
                        case 54:
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.textColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.textColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.textColor = Integer.parseInt(value);
                                return;
                            }
                        case 55:
                            // Same target order as the other colours: page theme, then pending
                            // style under secondaryTarget, then default style.
                            if (this.form == null || this.form.theme == null) {
                                if (this.secondaryTarget) {
                                    UJC.pendingStyle.errorColor = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.defaultStyle.errorColor = Integer.parseInt(value);
                                    return;
                                }
                            }
                            this.form.theme.errorColor = Integer.parseInt(value);
                            return;
                        case 56:
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.thumbColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.thumbColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.thumbColor = Integer.parseInt(value);
                                return;
                            }
                        case 57:
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.inactiveColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.inactiveColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.inactiveColor = Integer.parseInt(value);
                                return;
                            }
                        case 58:
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.highlightColor = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.highlightColor = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.defaultStyle.highlightColor = Integer.parseInt(value);
                                return;
                            }
                        case 62:
                            // The list is stored under the current varScope, so scope 1 and scope
                            // 2 lists become separate entries: "a,b" under scope 1 gives key 1
                            // mapped to {"a", "b"}.
                            String[] strs = AppController.split(value, ',');
                            if (this.property != null) {
                                this.property.properties.put(new Byte(this.varScope), strs);
                                return;
                            } else {
                                this.document.properties.put(new Byte(this.varScope), strs);
                                return;
                            }
                        case 63:
                            String[] strings = AppController.split(value, ',');
                            if (this.property != null) {
                                this.property.attributes.put(new Byte(this.varScope), strings);
                                return;
                            } else {
                                this.document.attributes.put(new Byte(this.varScope), strings);
                                return;
                            }
                        default:
                            return;
                    }
                case 1:
                    switch (kind) {
                        case 5:
                            if (this.form == null || this.form.theme == null) {
                                if (this.secondaryTarget) {
                                    UJC.pendingStyle.disabledColor = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.defaultStyle.disabledColor = Integer.parseInt(value);
                                    return;
                                }
                            }
                            this.form.theme.disabledColor = Integer.parseInt(value);
                            return;
                        case 24:
                            // The text is trimmed before being stored.
                            UJC.resources.label = value.trim();
                            return;
                        case 27:
                            if (this.document != null) {
                                this.document.uniqueId = value;
                                return;
                            }
                            return;
                        case 32:
                            if (this.property != null) {
                                // The trimmed text replaces the empty marker set at the start tag.
                                this.property.clearImages = value.trim();
                                return;
                            } else if (this.document != null) {
                                this.document.clearImages = value.trim();
                                return;
                            } else {
                                return;
                            }
                        case 38:
                            if (this.document != null) {
                                this.document.clearResponses = value;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * True only for a non-empty string of ASCII digits, with no sign or spaces: "042" is true and
     * "-4" is false.
     */
    private boolean isNumeric(String text) {
        int len = text.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after an element's content; it attaches the object built for the tag to its parent or
     * target and clears the field that held it. It is not called inside a skipped subtree.
     */
    private void applyEndTag() {
        switch (this.currentTag.codePage) {
            case 0:
                switch (this.currentTag.code) {
                    case 5:
                        if (this.choice != null) {
                            // The finished choice is appended to the field's choices, which are
                            // created on first use.
                            if (this.item.choices == null) {
                                this.item.choices = new Vector();
                            }
                            this.item.choices.addElement(this.choice);
                            this.choice = null;
                            return;
                        }
                        return;
                    case 7:
                    case 17:
                    case 23:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 59:
                        // Closing tag 7 ends requestOpen, so the request is released below.
                        if (this.currentTag.code == 7) {
                            this.requestOpen = false;
                        }
                        if (this.request != null) {
                            if (this.document.requests == null) {
                                this.document.requests = new Vector();
                            }
                            // A request without its own progress text takes the document's text as
                            // it is at this moment.
                            this.request.progressText = this.request.progressText == null ? this.document.progressText : this.request.progressText;
                            this.document.requests.addElement(this.request);
                            // While tag 7 is still open, the request stays current for further
                            // attributes.
                            if (!this.requestOpen) {
                                this.request = null;
                            }
                        }
                        if (this.pendingProperty != null) {
                            // The pending style is applied here only for tags 46, 44 and 23; for
                            // the other tags of this group it stays set.
                            if (this.currentTag.code == 46) {
                                if (this.form != null && this.form.theme != null) {
                                    this.form.theme.applyAttribute(this.pendingProperty, (byte) 5);
                                } else if (this.secondaryTarget) {
                                    UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 5);
                                } else {
                                    UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 5);
                                }
                                this.pendingProperty = null;
                            } else if (this.currentTag.code == 44) {
                                UJC.resources.applyFontChoice(this.pendingProperty, (byte) 2);
                                this.pendingProperty = null;
                            } else if (this.currentTag.code == 23) {
                                // -1 marks a value that was not set; a style with none of the
                                // three values set is dropped without being applied.
                                if (this.pendingProperty.minHeight != -1 || this.pendingProperty.fontSize != -1 || this.pendingProperty.fontStyle != -1) {
                                    if (this.secondaryTarget) {
                                        UJC.pendingStyle.parentStyle = this.pendingProperty;
                                        UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 7);
                                    } else if (this.form == null || this.form.theme == null) {
                                        UJC.resources.property = this.pendingProperty;
                                    } else {
                                        this.form.theme.parentStyle = this.pendingProperty;
                                        this.form.theme.applyAttribute(this.pendingProperty, (byte) 7);
                                    }
                                }
                                this.pendingProperty = null;
                            }
                        }
                        if (this.currentTag.code == 23) {
                            this.nestedTag = false;
                        }
                        return;
                    case 8:
                        linkRequests();
                        this.templateMode = false;
                        this.document.progressText = null;
                        return;
                    case 10:
                        // Routing of a finished link info: template extras first, then the pending
                        // style, the open request, the default style inside tag 23, and otherwise
                        // the page's action list.
                        if (this.property != null && this.templateMode && !this.requestOpen) {
                            if (UJC.resources.extras == null) {
                                UJC.resources.extras = new Vector();
                            }
                            UJC.resources.extras.addElement(this.property);
                            this.property = null;
                            return;
                        } else if (this.secondaryTarget) {
                            UJC.pendingStyle.inheritedStyle = this.property;
                            this.property = null;
                            return;
                        } else if (this.request != null) {
                            this.request.indicator = this.property;
                            this.property = null;
                            return;
                        } else if (this.nestedTag) {
                            UJC.defaultStyle.inheritedStyle = this.property;
                            this.property = null;
                            return;
                        } else {
                            if (this.property != null) {
                                this.form.addAction(this.property);
                                this.property = null;
                            }
                            return;
                        }
                    case 12:
                        // The image is attached unless there is no field or the field is a
                        // choicegroup; either way the pair is released.
                        if (!(this.item == null || "choicegroup".equals(this.item.kind))) {
                            this.item.image = this.image;
                        }
                        this.image = null;
                        return;
                    case 13:
                        // Outside a page, the finished parameter goes to the open request.
                        if (this.form == null && this.request != null) {
                            this.request.addParam(this.param);
                            this.param = null;
                            return;
                        } else if (this.form == null || this.item == null) {
                            return;
                        } else {
                            // On a loaded page the field is stored as a command; flushFormItems
                            // later copies its data and tooltip to the page element with the same
                            // id.
                            if (this.form.loaded) {
                                this.form.addCommand(this.item);
                                return;
                            }
                            if (this.property != null) {
                                this.item.setLink(this.property);
                                this.property = null;
                            }
                            if (this.pendingProperty != null) {
                                // Alignment set on the field's earlier style survives when the
                                // pending style replaces it.
                                if (this.item.style != null) {
                                    this.pendingProperty.align = this.item.style.align;
                                    this.pendingProperty.valign = this.item.style.valign;
                                }
                                this.item.style = this.pendingProperty;
                                this.pendingProperty = null;
                            }
                            // A choice entry still open is attached to the field.
                            if (this.choice != null) {
                                if (this.item.choices == null) {
                                    this.item.choices = new Vector();
                                }
                                this.item.choices.addElement(this.choice);
                                this.choice = null;
                            }
                            // a finished nested field goes back into its parent
                            if (this.enclosingItems.size() > 0) {
                                // The parent is popped and becomes item again, so later sibling
                                // fields nest under it too.
                                FormField element = (FormField) this.enclosingItems.elementAt(this.enclosingItems.size() - 1);
                                this.enclosingItems.removeElementAt(this.enclosingItems.size() - 1);
                                if (element.nestedFields == null) {
                                    element.nestedFields = new Vector();
                                }
                                element.nestedFields.addElement(this.item);
                                this.item = element;
                                return;
                            }
                            // A field with no parent goes straight into the page.
                            this.form.addChild(this.item);
                            this.item = null;
                            return;
                        }
                    case 14:
                        if (this.pendingProperty != null) {
                            // The page keeps an alignment set by attribute 29 when the pending
                            // style replaces its style.
                            if (this.form.style != null) {
                                this.pendingProperty.align = this.form.style.align;
                            }
                            this.form.style = this.pendingProperty;
                            this.pendingProperty = null;
                        }
                        // On grid pages the container field holding the page's fields is added
                        // now.
                        if (this.form.kind.equals("grid") && this.item != null) {
                            this.form.addChild(this.item);
                        }
                        // flushFormItems reads this.form, so it has to run before form is cleared
                        // below.
                        this.document.addPage(this.form);
                        flushFormItems();
                        this.item = null;
                        this.form = null;
                        return;
                    case 41:
                        if (this.form == null || this.form.theme == null) {
                            if (this.secondaryTarget) {
                                UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 1);
                            } else {
                                UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 1);
                            }
                        } else {
                            this.form.theme.applyAttribute(this.pendingProperty, (byte) 1);
                        }
                        this.pendingProperty = null;
                        return;
                    case 51:
                        if (this.form != null && this.form.theme != null) {
                            this.form.theme.applyAttribute(this.pendingProperty, (byte) 0);
                        } else if (this.secondaryTarget) {
                            UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 0);
                        } else {
                            UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 0);
                        }
                        this.pendingProperty = null;
                        return;
                    case 62:
                        if (this.property != null) {
                            // An empty table gets a -1 marker under the current scope, so the tag
                            // leaves an entry even without text.
                            if (this.property.properties.size() == 0) {
                                this.property.properties.put(new Byte(this.varScope), new Byte((byte) -1));
                                return;
                            }
                            return;
                        } else if (this.document.properties.size() == 0) {
                            this.document.properties.put(new Byte(this.varScope), new Byte((byte) -1));
                            return;
                        } else {
                            return;
                        }
                    case 63:
                        if (this.property != null) {
                            if (this.property.attributes.size() == 0) {
                                this.property.attributes.put(new Byte(this.varScope), new Byte((byte) -1));
                                return;
                            }
                            return;
                        } else if (this.document.attributes.size() == 0) {
                            this.document.attributes.put(new Byte(this.varScope), new Byte((byte) -1));
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (this.currentTag.code) {
                    case 19:
                        // Tag 19 on page 1 appends any open request and releases it, then applies
                        // the pending style in slot 18 to the usual target.
                        if (this.request != null) {
                            if (this.document.requests == null) {
                                this.document.requests = new Vector();
                            }
                            this.document.requests.addElement(this.request);
                            this.request = null;
                        }
                        if (this.pendingProperty != null) {
                            if (this.form != null && this.form.theme != null) {
                                this.form.theme.applyAttribute(this.pendingProperty, (byte) 18);
                            } else if (this.secondaryTarget) {
                                UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 18);
                            } else {
                                UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 18);
                            }
                            this.pendingProperty = null;
                            return;
                        }
                        return;
                    case 24:
                        if (this.pendingProperty != null) {
                            switch (this.currentTag.code) {
                                case 24:
                                    // In template mode the pending style goes to every page theme
                                    // so far and to the pending or default style; outside it the
                                    // usual target is used, with slot 17 instead of 15 for the
                                    // default style.
                                    if (this.templateMode) {
                                        Widget widget = null;
                                        for (int i = 0; this.document.pages != null && i < this.document.pages.size(); i++) {
                                            widget = (Widget) this.document.pages.elementAt(i);
                                            if (widget.theme != null) {
                                                widget.theme.applyAttribute(this.pendingProperty, (byte) 15);
                                            }
                                        }
                                        if (UJC.pendingStyle != null) {
                                            UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 15);
                                        } else if (UJC.defaultStyle != null) {
                                            UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 15);
                                        }
                                    } else if (this.form == null || this.form.theme == null) {
                                        if (this.secondaryTarget) {
                                            UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 15);
                                        } else {
                                            UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 17);
                                        }
                                    } else {
                                        this.form.theme.applyAttribute(this.pendingProperty, (byte) 15);
                                    }
                                    this.pendingProperty = null;
                                    break;
                                default:
                                    return;
                            }
                        }
                        return;
                    case 25:
                        if (this.request != null) {
                            if (this.document.requests == null) {
                                this.document.requests = new Vector();
                            }
                            this.document.requests.addElement(this.request);
                            this.request = null;
                            return;
                        }
                        return;
                    case 26:
                        if (this.form == null || this.form.theme == null) {
                            if (this.secondaryTarget) {
                                UJC.pendingStyle.applyAttribute(this.pendingProperty, (byte) 19);
                            } else {
                                UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 19);
                            }
                        } else {
                            this.form.theme.applyAttribute(this.pendingProperty, (byte) 19);
                        }
                        this.pendingProperty = null;
                        return;
                    case 28:
                        // Ends the scope opened by start tag 28, so later style values no longer
                        // go to the pending style.
                        this.secondaryTarget = false;
                        return;
                    case 31:
                        // Line fields close like tag 13 fields: the style is attached, then the
                        // field is nested into the parent on enclosingItems or added to the page.
                        this.item.style = this.pendingProperty;
                        this.pendingProperty = null;
                        if (this.enclosingItems.size() > 0) {
                            FormField element = (FormField) this.enclosingItems.elementAt(this.enclosingItems.size() - 1);
                            this.enclosingItems.removeElementAt(this.enclosingItems.size() - 1);
                            if (element.nestedFields == null) {
                                element.nestedFields = new Vector();
                            }
                            element.nestedFields.addElement(this.item);
                            this.item = element;
                            return;
                        }
                        this.form.addChild(this.item);
                        this.item = null;
                        return;
                    case 33:
                        // The pair goes to the open link info, else to the open field's link,
                        // where it is dropped when the field has no link, else to the page's
                        // attributes; key and value are cleared afterwards.
                        if (this.property != null) {
                            if (this.property.extras == null) {
                                this.property.extras = new Hashtable();
                            }
                            this.property.extras.put(this.currentKey, this.currentValue);
                        } else if (this.item != null) {
                            if (this.item.link != null) {
                                if (this.item.link.extras == null) {
                                    this.item.link.extras = new Hashtable();
                                }
                                this.item.link.extras.put(this.currentKey, this.currentValue);
                            }
                        } else if (this.form != null) {
                            if (this.form.attributes == null) {
                                this.form.attributes = new Hashtable();
                            }
                            this.form.attributes.put(this.currentKey, this.currentValue);
                        }
                        this.currentValue = null;
                        this.currentKey = null;
                        return;
                    case 37:
                        if (this.pendingProperty != null) {
                            // Slot 22 is applied to the default style only, never to a page theme
                            // or the pending style.
                            UJC.defaultStyle.applyAttribute(this.pendingProperty, (byte) 22);
                        }
                        this.pendingProperty = null;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Turns an image attribute into an auto-sent request named after its slot, so slot 8 gives the
     * name "8". An open request is reused and its name overwritten. autoSend keeps the request
     * through the final filter in linkRequests.
     */
    private void setImageRequest(int slot, String value) {
        String url = resolveUrl(value);
        if (this.request == null) {
            this.request = new McapRequest();
        }
        this.request.name = Integer.toString(slot);
        this.request.imageUrl = url;
        this.request.autoSend = true;
    }

    /**
     * Runs at end tag 8 and replaces request names stored on refresh tasks, page actions, field
     * links and template extras with request objects from document.requests. Lookup is by exact
     * name first, then by a copy of the "*" request renamed to the wanted name. Requests without
     * autoSend are removed from the list last, so they can still be linked first. Nothing happens
     * unless both requests and pages exist.
     */
    private void linkRequests() {
        if (this.document.requests != null && this.document.pages != null) {
            int i;
            Widget widget;
            int pageCount = this.document.pages.size();
            Vector requests = this.document.requests;
            int count = requests.size();
            for (i = 0; i < pageCount; i++) {
                widget = (Widget) this.document.pages.elementAt(i);
                int j;
                // Refresh paths starting with "#" are not looked up.
                if (!(widget.refreshTask == null || widget.refreshTask.path == null || widget.refreshTask.path.startsWith("#"))) {
                    McapRequest fallback = null;
                    McapRequest candidate = null;
                    // Stops at the first exact match; if none matches, the last "*" request seen
                    // before the end is the fallback.
                    for (j = 0; j < count; j++) {
                        candidate = (McapRequest) requests.elementAt(j);
                        if (widget.refreshTask.path.equals(candidate.name)) {
                            widget.refreshTask.route = candidate;
                            widget.refreshTask.path = null;
                            break;
                        } else if ("*".equals(candidate.name)) {
                            fallback = candidate;
                        }
                    }
                    // The copy is named after the path, so path "news" gets a copy of "*" named
                    // "news".
                    if (widget.refreshTask.route == null && fallback != null) {
                        widget.refreshTask.route = copyRequest(fallback, widget.refreshTask.path);
                        widget.refreshTask.path = null;
                    }
                }
                // Page actions with a value are linked directly.
                int actionCount = widget.actions == null ? 0 : widget.actions.size();
                for (j = 0; j < actionCount; j++) {
                    ElementInfo action = (ElementInfo) widget.actions.elementAt(j);
                    if (action.value != null) {
                        linkProperty(action, null);
                    }
                }
                // Top-level fields and, through collectItems, all nested fields whose link has a
                // value are gathered into pendingItems for this page.
                int childCount = widget.children == null ? 0 : widget.children.size();
                for (j = 0; j < childCount; j++) {
                    FormField field = (FormField) widget.children.elementAt(j);
                    if (field.nestedFields != null) {
                        collectItems(field);
                    }
                    if (!(field.link == null || field.link.value == null)) {
                        this.pendingItems.addElement(field);
                    }
                }
                int size = this.pendingItems.size();
                for (j = 0; j < size; j++) {
                    ElementInfo info = ((FormField) this.pendingItems.elementAt(j)).link;
                    if (info != null) {
                        // without a value, settings are copied from the widget action of the same name
                        if (info.value == null && info.label != null) {
                            for (int k = 0; k < actionCount; k++) {
                                ElementInfo source = (ElementInfo) widget.actions.elementAt(k);
                                if (source.label != null && source.label.equals(info.label)) {
                                    info.type = source.type;
                                    info.hidden = source.hidden;
                                    info.version = source.version;
                                    if (source.type.equals("content") || source.type.equals("url")) {
                                        info.url = source.url;
                                    }
                                    break;
                                }
                            }
                            continue;
                        }
                        linkProperty(info, null);
                    }
                }
                // Emptied so the next page starts with its own list.
                this.pendingItems.removeAllElements();
            }
            // Extras gathered in template mode are linked as well.
            if (this.templateMode && UJC.resources.extras != null) {
                int size = UJC.resources.extras.size();
                for (i = 0; i < size; i++) {
                    ElementInfo info = (ElementInfo) UJC.resources.extras.elementAt(i);
                    if (info.value != null) {
                        linkProperty(info, null);
                    }
                }
            }
            // After each removal i is decremented so that the element shifted into slot i is not
            // skipped.
            for (i = 0; i < requests.size(); i++) {
                McapRequest req = (McapRequest) requests.elementAt(i);
                if (req != null && !req.autoSend) {
                    requests.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * Depth-first: a field's nested fields are added before the field itself. For a container
     * whose child A holds B, this adds B then A, and the caller adds the container. Callers only
     * pass containers with nestedFields set.
     */
    private void collectItems(FormField container) {
        for (int i = 0; i < container.nestedFields.size(); i++) {
            FormField field = (FormField) container.nestedFields.elementAt(i);
            if (field.nestedFields != null) {
                collectItems(field);
            }
            if (!(field.link == null || field.link.value == null)) {
                this.pendingItems.addElement(field);
            }
        }
    }

    /**
     * Replaces action.value, which holds a request name, with the request of that name, or else
     * with a renamed copy of the first "*" request; when neither exists the name stays in place.
     */
    private void linkProperty(ElementInfo action, String[] values) {
        Vector requests = this.document.requests;
        int size = requests.size();
        boolean match = false;
        for (int i = 0; i < size; i++) {
            McapRequest candidate = (McapRequest) requests.elementAt(i);
            if (action.value != null && action.value.equals(candidate.name)) {
                action.value = candidate;
                match = true;
                break;
            }
        }
        // unmatched names fall back to a copy of the "*" entry
        if (!match && action.value != null) {
            for (int i = 0; i < size; i++) {
                McapRequest candidate = (McapRequest) requests.elementAt(i);
                if (candidate.name.equals("*")) {
                    action.value = copyRequest(candidate, (String) action.value);
                    return;
                }
            }
        }
    }

    /**
     * Builds a new request with the given name and the source's session id, focus, progress text
     * (falling back to the document's text), indicator, flags array and parameters. The copy is
     * not added to document.requests, so the final autoSend filter never removes it.
     */
    private McapRequest copyRequest(McapRequest source, String name) {
        McapRequest copy = new McapRequest();
        copy.name = name;
        copy.sessionId = source.sessionId;
        copy.focused = source.focused;
        copy.progressText = source.progressText == null ? this.document.progressText : source.progressText;
        copy.indicator = source.indicator;
        copy.flags = source.flags;
        if (source.params != null) {
            int size = source.params.size();
            for (int i = 0; i < size; i++) {
                copy.addParam((Attributes) source.params.elementAt(i));
            }
        }
        return copy;
    }

    /**
     * For each command with an id, looks through the page's children with
     * UJC.controller.resolveElement and copies data and tooltip to the first result whose id
     * equals the command id, then drops the commands. Does nothing unless the page has both
     * children and commands.
     */
    private void flushFormItems() {
        if (this.form != null && this.form.children != null && this.form.commands != null) {
            if (this.form.commands.size() > 0) {
                for (int i = 0; i < this.form.commands.size(); i++) {
                    FormField command = (FormField) this.form.commands.elementAt(i);
                    if (command.id != null) {
                        for (int k = 0; k < this.form.children.size(); k++) {
                            FormField item = (FormField) this.form.children.elementAt(k);
                            FormField match = UJC.controller.resolveElement(item, command.id);
                            if (command.id.equals(match.id)) {
                                match.data = command.data;
                                match.tooltip = command.tooltip;
                                break;
                            }
                        }
                    }
                }
                this.form.commands.removeAllElements();
            }
            this.form.commands = null;
        }
    }

    public static String resolveUrl(String url) {
        if (UJC.imageUrl != null && UJC.imageUrl.trim().length() > 0 && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = new StringBuffer().append(UJC.imageUrl).append(url).toString();
        }
        return url;
    }

    // Maps a numeric code to SIZE_SMALL (1..10), SIZE_MEDIUM (0 and 11..20 except 16), SIZE_LARGE
    // (16 and above 20) or -1 (negative)
    private static int toFontSize(int value) {
        if (value >= 0) {
            // The test for 16 comes first, so 16 gives SIZE_LARGE although it lies inside 11..20.
            if (value != 16 && value <= 20) {
                if (value != 0 && value <= 10) {
                    return Font.SIZE_SMALL;
                }
                return Font.SIZE_MEDIUM;
            }
            return Font.SIZE_LARGE;
        }
        return -1;
    }
}
