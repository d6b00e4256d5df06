package unnamed;

import evdelia.ujc.ui.UJC;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class WbxmlParser {
    private FormField item;
    private Pair anchor;
    private Vector items;
    private ElementInfo property;
    private McapRequest variable;
    private Attributes template;
    private ElementInfo pendingProperty;
    private String[] tempValues;
    private boolean variableOpen;
    private String currentKey;
    private String currentValue;
    private byte varScope;
    private boolean firstVariable;
    private FieldSpec currentTag;
    private FieldSpec defaultTag;
    private boolean secondaryTarget;
    private byte[] data;
    private int position;
    private int stringRef;
    private byte[] stringTable;
    private byte codePage;
    private byte attrCodePage;
    private int tagFlags;
    private boolean lastBoolean;
    private boolean templateMode;
    public String lastKey;
    private boolean nestedTag;
    private Vector pendingItems;
    private ItemData document;
    private Widget form;

    public WbxmlParser() {
        this.items = new Vector();
        this.tempValues = null;
        this.varScope = (byte) 0;
        this.firstVariable = true;
        this.stringRef = -1;
        this.lastBoolean = true;
        this.pendingItems = new Vector();
    }

    public ItemData parse(byte[] buffer) {
        ItemData itemData;
        Object obj = null;
        try {
            if (buffer == null) {
                return null;
            }
            this.data = buffer;
            if (this.document != null) {
                this.document.reset();
                this.document = null;
                System.gc();
            }
            this.document = new ItemData();
            skipVersion();
            parseHeader();
            skipMultiByteInt();
            readStringTable();
            parseBody();
            itemData = this.document;
            return itemData;
        } finally {
            reset();
        }
    }

    public void reset() {
        this.position = 0;
        this.varScope = (byte) 0;
        this.lastBoolean = true;
        this.firstVariable = true;
        this.variableOpen = false;
        if (this.templateMode) {
            UJC.imageScaler.elements = null;
        }
        this.templateMode = false;
        this.form = null;
        this.item = null;
        this.pendingProperty = null;
        this.property = null;
        this.variable = null;
        this.template = null;
    }

    private void skipVersion() {
        readByte();
    }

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

    private String readString(byte[] buf, int offset) {
        if (buf == null) {
            return null;
        }
        int end = offset;
        while (end < buf.length && buf[end] != (byte) 0) {
            end++;
        }
        return new String(buf, offset, end - offset);
    }

    private void parseBody() {
        this.codePage = (byte) 0;
        while ((this.data[this.position] & 255) == 67) {
            skipEntity();
        }
        String tag = parseElement();
        if (tag != null) {
            while (this.position < this.data.length && (this.data[this.position] & 255) == 67) {
                skipEntity();
                skipEntity();
            }
        }
    }

    private String skipEntity() {
        readByte();
        readDefaultTag();
        while ((this.data[this.position] & 255) != 1) {
            readText();
        }
        readByte();
        return null;
    }

    private String parseElement() {
        if ((this.data[this.position] & 255) == 0) {
            readByte();
            this.codePage = (byte) readByte();
        }
        FieldSpec tag = readTag();
        if (tag == null) {
            return null;
        }
        this.currentTag = tag;
        if (this.defaultTag == null) {
            applyStartTag();
        }
        // bit 0x80: the tag carries attributes
        if ((this.tagFlags & 128) > 0) {
            do {
                parseText();
            } while ((this.data[this.position] & 255) != 1);
            readByte();
        }
        // bit 0x40: the tag has content
        if ((this.tagFlags & 64) > 0) {
            String str = null;
            while ((this.data[this.position] & 255) != 1) {
                this.currentTag = tag;
                String str2 = readValue(tag.kind);
                if (str2 == null) {
                    return null;
                }
                str = str2;
            }
        }
        readByte();
        this.currentTag = tag;
        if (this.defaultTag == null) {
            applyEndTag();
        } else if (this.currentTag.kind == this.defaultTag.kind && this.currentTag.mode == this.defaultTag.mode) {
            this.defaultTag = null;
        }
        return "";
    }

    // Literal tags take their name from an offset; other tags come from the current code page
    private FieldSpec readTag() {
        FieldSpec tag;
        if (isLiteralTag()) {
            int sym = readByte();
            String name = readString(this.data, readMultiByteInt());
            int kind = 0;
            switch (sym) {
                case 4:
                    kind = 63;
                    break;
                case 68:
                    kind = 64;
                    break;
                case 132:
                    kind = 128;
                    break;
                case 196:
                    kind = 192;
                    break;
            }
            tag = new FieldSpec((byte) kind, name, this.codePage);
        } else {
            this.tagFlags = readByte();
            tag = TagTable.makeTag(this.codePage, this.tagFlags & 63);
        }
        if (tag.equals(TagTable.defTag) && this.defaultTag == null) {
            this.defaultTag = new FieldSpec((byte) (this.tagFlags & 63), "DefTag", this.codePage);
            return this.defaultTag;
        }
        return tag;
    }

    private void parseText() {
        StringBuffer text = new StringBuffer();
        FieldSpec attr = readDefaultTag();
        if (attr == null) {
            return;
        }
        byte kind = attr.kind;
        if (attr.second == null && (this.tagFlags & 192) > 0) {
            attr = readTagFromCodePage();
        }
        if (attr != null && attr.second != null) {
            text.append(attr.second);
        }
        while (hasMoreContent()) {
            String part = readText();
            if (part != null) {
                text.append(part);
            }
        }
        if (this.defaultTag == null) {
            applyAttribute(kind, text.toString());
        }
    }

    private String readValue(byte kind) {
        String value = null;
        if ((this.data[this.position] & 255) == 3 || (this.data[this.position] & 255) == 131) {
            value = readInlineString();
        } else if ((this.data[this.position] & 255) == 2) {
            value = readCharEntity();
        } else if ((this.data[this.position] & 255) == 67) {
            skipEntity();
        } else if ((this.data[this.position] & 255) == 195) {
            byte[] b = readOpaqueBytes();
            if (b != null) {
                value = decodeNumber(b, kind);
            }
        } else {
            value = parseElement();
        }
        if (this.defaultTag == null) {
            applyTextContent(value);
        }
        return value;
    }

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

    private boolean isLiteralTag() {
        int v = this.data[this.position] & 255;
        return v == 4 || v == 132 || v == 68 || v == 196;
    }

    private FieldSpec readDefaultTag() {
        if ((this.data[this.position] & 255) == 4) {
            readByte();
            String key = readString(this.stringTable, readMultiByteInt());
            return new FieldSpec(key, null, (byte) -1);
        }
        return TagTable.findAttributeTag(this.attrCodePage, readByte());
    }

    private FieldSpec readTagFromCodePage() {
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

    private String decodeNumber(byte[] buf, byte attr) {
        int fmt = 3;
        switch (this.codePage) {
            case 0:
                switch (attr) {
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
                switch (attr) {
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

    private int bytesToInt(byte[] buf) {
        int result = 0;
        for (int i = 0; i < buf.length; i++) {
            result = (result << 8) | (buf[i] & 255);
        }
        return result;
    }

    private String readInlineString() {
        if ((this.data[this.position] & 255) == 3) {
            return readMbString();
        }
        return null;
    }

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

    private String readCharEntity() {
        readByte();
        return String.valueOf((char) readMultiByteInt());
    }

    private byte[] readOpaqueBytes() {
        readByte();
        int len = readMultiByteInt();
        byte[] result = new byte[len];
        System.arraycopy(this.data, this.position, result, 0, len);
        this.position += len;
        return result;
    }

    private int readByte() {
        byte[] bArr = this.data;
        int i = this.position;
        this.position = i + 1;
        return bArr[i] & 255;
    }

    // 7 bits per byte, the high bit marks that another byte follows
    private int readMultiByteInt() {
        int value = 0;
        do {
            value = (value << 7) | (this.data[this.position] & 127);
        } while ((this.data[this.position++] & 255 & 128) > 0);
        return value;
    }

    private void applyStartTag() {
        switch (this.currentTag.mode) {
            case (byte) 0:
                switch (this.currentTag.kind) {
                    case (byte) 5:
                        this.tempValues = new String[]{"", "", "0"};
                        return;
                    case (byte) 7:
                        this.variable = new McapRequest();
                        this.variableOpen = true;
                        return;
                    case (byte) 10:
                        this.property = new ElementInfo();
                        return;
                    case (byte) 12:
                        if (this.item != null) {
                            this.anchor = new Pair();
                            return;
                        }
                        return;
                    case (byte) 13:
                        if (this.form == null) {
                            this.template = new Attributes();
                            return;
                        }
                        if (this.item != null) {
                            if (this.property != null) {
                                if (!(this.item.type == null || !(this.item.type.trim().equals("sms") || this.item.type.trim().equals("url") || this.item.type.trim().equals("content")))) {
                                    this.property.type = this.item.type;
                                }
                                this.item.link = this.property;
                                this.property = null;
                            }
                            if (this.pendingProperty != null) {
                                this.item.action = this.pendingProperty;
                                this.pendingProperty = null;
                            }
                            if (this.item.selectable) {
                                this.item.selectable = this.item.link == null ? false : this.item.link.value != null || this.item.link.url != null;
                            }
                            this.items.addElement(this.item);
                            this.item = null;
                        }
                        this.item = new FormField();
                        if (!this.form.loaded) {
                            this.property = new ElementInfo();
                            return;
                        }
                        return;
                    case (byte) 14:
                        this.form = new Widget();
                        return;
                    case (byte) 23:
                    case (byte) 41:
                    case (byte) 44:
                    case (byte) 46:
                    case (byte) 51:
                        this.pendingProperty = new ElementInfo();
                        if (this.currentTag.kind == (byte) 23) {
                            this.nestedTag = true;
                            return;
                        }
                        return;
                    case (byte) 31:
                        if (this.pendingProperty == null) {
                            this.pendingProperty = new ElementInfo();
                            return;
                        }
                        return;
                    case (byte) 60:
                        this.varScope = (byte) 1;
                        return;
                    case (byte) 61:
                        this.varScope = (byte) 2;
                        return;
                    case (byte) 62:
                        if (this.property != null) {
                            this.property.properties = new Hashtable();
                            return;
                        } else {
                            this.document.properties = new Hashtable();
                            return;
                        }
                    case (byte) 63:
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
            case (byte) 1:
                switch (this.currentTag.kind) {
                    case (byte) 19:
                        this.pendingProperty = new ElementInfo();
                        return;
                    case (byte) 22:
                        if (this.property != null) {
                            this.property.persistent = true;
                            return;
                        } else {
                            this.document.persistent = true;
                            return;
                        }
                    case (byte) 23:
                        this.templateMode = true;
                        this.document.persistent = false;
                        UJC.controller.resetPage();
                        return;
                    case (byte) 26:
                        this.pendingProperty = new ElementInfo();
                        return;
                    case (byte) 28:
                        if (this.form != null) {
                            if (UJC.margins != null) {
                                this.form.renderer = UJC.margins.getRenderer();
                                return;
                            } else {
                                this.form.renderer = UJC.bounds.getRenderer();
                                return;
                            }
                        } else {
                            this.secondaryTarget = true;
                            UJC.margins = UJC.bounds.getRenderer();
                            return;
                        }
                    case (byte) 29:
                        if (this.property != null) {
                            this.property.silent = true;
                            return;
                        }
                        return;
                    case (byte) 31:
                        if (this.item != null) {
                            if (this.pendingProperty != null) {
                                this.item.action = this.pendingProperty;
                                this.pendingProperty = null;
                            }
                            this.items.addElement(this.item);
                        }
                        this.item = new FormField();
                        this.item.type = "line";
                        this.pendingProperty = new ElementInfo();
                        return;
                    case (byte) 32:
                        if (this.property != null) {
                            this.property.shortcut = "";
                            return;
                        } else if (this.document != null) {
                            this.document.shortcut = "";
                            return;
                        } else {
                            return;
                        }
                    case (byte) 34:
                        this.form.model = new RefreshTask(this.form.caption);
                        return;
                    case (byte) 38:
                        if (this.document != null) {
                            this.document.footerText = "";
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

    private void applyAttribute(byte kind, String value) {
        switch (this.currentTag.mode) {
            case (byte) 0:
                switch (this.currentTag.kind) {
                    case (byte) 5:
                        switch (kind) {
                            case (byte) 18:
                                this.lastBoolean = !value.equals("false");
                                return;
                            case (byte) 20:
                                this.tempValues[1] = value;
                                return;
                            case (byte) 43:
                                this.tempValues[2] = value;
                                return;
                            default:
                                return;
                        }
                    case (byte) 6:
                        if (kind == (byte) 14) {
                            this.document.name = value;
                            return;
                        }
                        return;
                    case (byte) 7:
                        switch (kind) {
                            case (byte) 13:
                                this.variable.value = value;
                                return;
                            case (byte) 14:
                                this.variable.name = value;
                                return;
                            case (byte) 49:
                                this.variable.options = AppController.split(value, ',');
                                return;
                            default:
                                return;
                        }
                    case (byte) 10:
                        switch (kind) {
                            case (byte) 7:
                                if (this.property.value == null) {
                                    this.property.value = value;
                                    return;
                                }
                                return;
                            case (byte) 11:
                            case (byte) 12:
                                this.property.body = value;
                                return;
                            case (byte) 13:
                                this.property.type = value;
                                return;
                            case (byte) 23:
                            case (byte) 54:
                                this.property.url = value;
                                return;
                            case (byte) 42:
                                this.property.retries = (byte) Integer.parseInt(value);
                                return;
                            case (byte) 52:
                                this.property.timeout = Integer.parseInt(value);
                                return;
                            case (byte) 53:
                                this.property.target = value;
                                return;
                            case (byte) 58:
                                this.property.mode = Byte.parseByte(value);
                                return;
                            case (byte) 59:
                                this.property.priority = Byte.parseByte(value);
                                return;
                            case (byte) 68:
                                this.property.secure = true;
                                return;
                            default:
                                return;
                        }
                    case (byte) 12:
                        if (this.item == null || this.anchor == null) {
                            return;
                        }
                        switch (kind) {
                            case (byte) 33:
                                this.anchor.value = resolveUrl(value);
                                return;
                            case (byte) 38:
                                this.anchor.label = value;
                                return;
                            case (byte) 39:
                                this.anchor.description = value;
                                return;
                            default:
                                return;
                        }
                    case (byte) 13:
                        if (this.template != null && this.form == null) {
                            if (kind == (byte) 21) {
                                this.template.title = value;
                                return;
                            } else if (kind == (byte) 43) {
                                this.template.priority = Integer.parseInt(value);
                                return;
                            }
                        }
                        switch (kind) {
                            case (byte) 7:
                                if (this.property.value == null) {
                                    this.property.value = value;
                                    return;
                                }
                                return;
                            case (byte) 8:
                                this.property.name = value;
                                return;
                            case (byte) 11:
                            case (byte) 12:
                                this.property.body = value;
                                return;
                            case (byte) 13:
                                this.item.type = value;
                                if (!"choicegroup".equals(this.item.type)) {
                                    this.tempValues = new String[]{"", "", "0"};
                                    return;
                                }
                                return;
                            case (byte) 14:
                                this.item.text = value;
                                return;
                            case (byte) 15:
                                this.item.maxLength = Integer.parseInt(value);
                                return;
                            case (byte) 18:
                                if ("false".equals(value)) {
                                    this.item.selectable = false;
                                    return;
                                }
                                return;
                            case (byte) 19:
                                this.item.minLength = Integer.parseInt(value);
                                return;
                            case (byte) 20:
                                this.tempValues[0] = value;
                                return;
                            case (byte) 21:
                                this.item.hint = value;
                                return;
                            case (byte) 22:
                                String[] widths = AppController.split(value, ',');
                                int count = widths.length;
                                this.item.columnWidths = new int[count];
                                for (int i = 0; i < count; i++) {
                                    this.item.columnWidths[i] = Integer.parseInt(widths[i]);
                                }
                                return;
                            case (byte) 23:
                            case (byte) 54:
                                this.property.url = value;
                                return;
                            case (byte) 24:
                                this.item.tooltip = value;
                                return;
                            case (byte) 29:
                                if (this.pendingProperty == null) {
                                    this.pendingProperty = new ElementInfo();
                                }
                                this.pendingProperty.icon = value;
                                return;
                            case (byte) 33:
                                this.item.imageUrl = resolveUrl(value);
                                return;
                            case (byte) 35:
                                this.item.dateFormat = value;
                                int l = this.item.dateFormat.length();
                                // the first character that is not a date letter is the separator
                                for (int i2 = 0; i2 < l; i2++) {
                                    char c = this.item.dateFormat.charAt(i2);
                                    if (c == 'D' || c == 'M' || c == 'Y' || c == 'd' || c == 'm' || c == 'y') {
                                        if (i2 == l - 1) {
                                            this.item.dateSeparator = (char) 0;
                                        }
                                    } else {
                                        this.item.dateSeparator = c;
                                        return;
                                    }
                                }
                                return;
                            case (byte) 37:
                                if ("T".equals(value)) {
                                    this.item.mandatory = true;
                                    return;
                                }
                                return;
                            case (byte) 38:
                                this.item.caption = value;
                                return;
                            case (byte) 43:
                                this.tempValues[2] = value;
                                return;
                            case (byte) 44:
                                this.item.inputMode = Byte.parseByte(value);
                                return;
                            case (byte) 53:
                                this.property.target = value;
                                return;
                            case (byte) 58:
                                this.property.mode = Byte.parseByte(value);
                                return;
                            case (byte) 59:
                                this.property.priority = Byte.parseByte(value);
                                return;
                            case (byte) 60:
                                this.property.type = value;
                                return;
                            case (byte) 61:
                                this.item.masked = true;
                                return;
                            case (byte) 63:
                                if (this.property.address == null) {
                                    this.property.address = value;
                                    return;
                                }
                                return;
                            case (byte) 64:
                                if ("true".equals(value)) {
                                    this.item.layout = "nowrap";
                                    return;
                                } else {
                                    this.item.layout = value;
                                    return;
                                }
                            case (byte) 65:
                                this.item.rows = Integer.parseInt(value);
                                return;
                            case (byte) 66:
                                this.property.type = value;
                                return;
                            case (byte) 67:
                                this.item.placeholder = value;
                                return;
                            case (byte) 68:
                                if ("true".equals(value)) {
                                    this.property.secure = true;
                                    return;
                                } else {
                                    this.property.secure = false;
                                    return;
                                }
                            case (byte) 69:
                                this.item.highlighted = true;
                                return;
                            case (byte) 70:
                                if (this.item.icons == null) {
                                    this.item.icons = new String[]{null, null, null};
                                }
                                this.item.icons[0] = value;
                                return;
                            case (byte) 71:
                                if (this.item.icons == null) {
                                    this.item.icons = new String[]{null, null, null};
                                }
                                this.item.icons[1] = value;
                                return;
                            case (byte) 72:
                                if (this.item.icons == null) {
                                    this.item.icons = new String[]{null, null, null};
                                }
                                this.item.icons[2] = value;
                                return;
                            case (byte) 73:
                                if (this.pendingProperty == null) {
                                    this.pendingProperty = new ElementInfo();
                                }
                                this.pendingProperty.focusIcon = value;
                                return;
                            default:
                                return;
                        }
                    case (byte) 14:
                        switch (kind) {
                            case (byte) 9:
                            case (byte) 10:
                                this.form.kind = value;
                                if (this.form.kind.equals("grid")) {
                                    if (!UJC.titleHidden) {
                                        this.item = new FormField();
                                        this.item.type = "title";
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
                            case (byte) 13:
                                this.form.url = value;
                                return;
                            case (byte) 17:
                                this.form.subcaption = value;
                                return;
                            case (byte) 26:
                                this.form.busy = true;
                                return;
                            case (byte) 29:
                                if (this.form.handler == null) {
                                    this.form.handler = new ElementInfo();
                                }
                                this.form.handler.icon = value;
                                return;
                            case (byte) 32:
                                this.form.tags = AppController.split(value, ',');
                                return;
                            case (byte) 33:
                                this.form.label = resolveUrl(value);
                                return;
                            case (byte) 55:
                                this.form.visible = false;
                                return;
                            case (byte) 62:
                                this.form.focused = true;
                                return;
                            default:
                                return;
                        }
                    case (byte) 17:
                        switch (kind) {
                            case (byte) 33:
                                if (value == null || value.length() <= 0) {
                                    if (this.form != null && this.form.renderer != null) {
                                        this.form.renderer.handler = null;
                                        return;
                                    } else if (this.secondaryTarget) {
                                        UJC.margins.handler = null;
                                        return;
                                    } else {
                                        UJC.bounds.handler = null;
                                        return;
                                    }
                                }
                                setVariableValue(8, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 23:
                        switch (kind) {
                            case (byte) 36:
                                if (this.form != null && this.form.renderer != null) {
                                    this.form.renderer.lastIndex = Integer.parseInt(value);
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.margins.lastIndex = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.bounds.lastIndex = Integer.parseInt(value);
                                    return;
                                }
                            case (byte) 40:
                                if (this.secondaryTarget) {
                                    UJC.margins.label = value;
                                    return;
                                } else if (this.variable != null) {
                                    this.variable.group = value;
                                    return;
                                } else {
                                    this.document.group = value;
                                    return;
                                }
                            default:
                                return;
                        }
                    case (byte) 25:
                        if (kind == (byte) 41) {
                            this.variable.keepAlive = false;
                            return;
                        }
                        return;
                    case (byte) 28:
                        if (kind == (byte) 14) {
                            this.lastKey = value;
                            return;
                        }
                        return;
                    case (byte) 29:
                        if (kind == (byte) 62) {
                            this.document.label = "|T";
                            return;
                        }
                        return;
                    case (byte) 31:
                        int align = Integer.parseInt(value);
                        switch (kind) {
                            case (byte) 28:
                                this.pendingProperty.minHeight = align;
                                return;
                            case (byte) 30:
                                this.pendingProperty.minWidth = align;
                                return;
                            case (byte) 31:
                                this.pendingProperty.maxWidth = toAlignment(align);
                                return;
                            case (byte) 36:
                                this.pendingProperty.maxHeight = align;
                                return;
                            default:
                                return;
                        }
                    case (byte) 33:
                        if (kind == (byte) 14) {
                            this.document.hint = value;
                            return;
                        }
                        return;
                    case (byte) 37:
                        if (kind == (byte) 13 && value.equals("messages")) {
                            this.document.visible = true;
                            return;
                        }
                        return;
                    case (byte) 41:
                        if (kind == (byte) 36) {
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.listIndex = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.listIndex = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.listIndex = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case (byte) 43:
                        switch (kind) {
                            case (byte) 28:
                                if (this.form != null && this.form.renderer != null) {
                                    this.form.renderer.listSize = Integer.parseInt(value);
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.margins.listSize = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.bounds.listSize = Integer.parseInt(value);
                                    return;
                                }
                            case (byte) 33:
                                setVariableValue(3, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 44:
                        switch (kind) {
                            case (byte) 28:
                                UJC.imageScaler.count = Integer.parseInt(value);
                                return;
                            case (byte) 33:
                                setVariableValue(2, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 45:
                        switch (kind) {
                            case (byte) 33:
                                setVariableValue(4, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 46:
                        switch (kind) {
                            case (byte) 28:
                                if (this.form != null && this.form.renderer != null) {
                                    this.form.renderer.curHeight = Integer.parseInt(value);
                                    this.form.renderer.curWidth = this.form.renderer.curHeight;
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.margins.curHeight = Integer.parseInt(value);
                                    UJC.margins.curWidth = UJC.margins.curHeight;
                                    return;
                                } else {
                                    UJC.bounds.curHeight = Integer.parseInt(value);
                                    UJC.bounds.curWidth = UJC.bounds.curHeight;
                                    return;
                                }
                            case (byte) 33:
                                if (value == null || value.length() <= 0) {
                                    if (this.form != null && this.form.renderer != null) {
                                        this.form.renderer.observer = null;
                                        return;
                                    } else if (this.secondaryTarget) {
                                        UJC.margins.observer = null;
                                        return;
                                    } else {
                                        UJC.bounds.observer = null;
                                        return;
                                    }
                                }
                                setVariableValue(5, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 51:
                        if (kind == (byte) 36) {
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.menuIndex = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.menuIndex = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.menuIndex = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case (byte) 59:
                        switch (kind) {
                            case (byte) 33:
                                setVariableValue(6, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case (byte) 1:
                switch (this.currentTag.kind) {
                    case (byte) 19:
                        switch (kind) {
                            case (byte) 28:
                                if (this.form != null && this.form.renderer != null) {
                                    this.form.renderer.curWidth = Integer.parseInt(value);
                                    return;
                                } else if (this.secondaryTarget) {
                                    UJC.margins.curWidth = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.bounds.curWidth = Integer.parseInt(value);
                                    return;
                                }
                            case (byte) 33:
                                if (value == null || value.length() <= 0) {
                                    if (this.form != null && this.form.renderer != null) {
                                        this.form.renderer.hint = null;
                                        return;
                                    } else if (this.secondaryTarget) {
                                        UJC.margins.hint = null;
                                        return;
                                    } else {
                                        UJC.bounds.hint = null;
                                        return;
                                    }
                                }
                                setVariableValue(18, value);
                                return;
                            case (byte) 41:
                                if (this.variable == null) {
                                    this.variable = new McapRequest();
                                }
                                this.variable.keepAlive = this.firstVariable;
                                this.firstVariable = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 24:
                        if (kind == (byte) 36) {
                            Widget widget;
                            int width;
                            if (this.templateMode) {
                                widget = null;
                                width = Integer.parseInt(value);
                                for (int i3 = 0; this.document.listeners != null && i3 < this.document.listeners.size(); i3++) {
                                    widget = (Widget) this.document.listeners.elementAt(i3);
                                    if (widget.renderer != null) {
                                        widget.renderer.availWidth = width;
                                    }
                                }
                                if (UJC.margins != null) {
                                    UJC.margins.availWidth = width;
                                    return;
                                } else if (UJC.bounds != null) {
                                    UJC.bounds.availWidth = width;
                                    return;
                                } else {
                                    return;
                                }
                            } else if (this.form != null) {
                                this.form.renderer.availWidth = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.availWidth = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.imageScaler.offset = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case (byte) 25:
                        switch (kind) {
                            case (byte) 33:
                                setVariableValue(16, value);
                                return;
                            case (byte) 38:
                                UJC.imageScaler.dataUrl = value;
                                return;
                            case (byte) 39:
                                try {
                                    UJC.imageScaler.maxSize = Integer.parseInt(value);
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            case (byte) 51:
                                UJC.imageScaler.minSize = Integer.parseInt(value);
                                return;
                            default:
                                return;
                        }
                    case (byte) 26:
                        if (kind == (byte) 36) {
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.maxHeight = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.maxHeight = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.maxHeight = Integer.parseInt(value);
                                return;
                            }
                        }
                        return;
                    case (byte) 31:
                        switch (kind) {
                            case (byte) 28:
                                this.pendingProperty.minHeight = Integer.parseInt(value);
                                return;
                            case (byte) 31:
                                this.pendingProperty.maxWidth = toAlignment(Integer.parseInt(value));
                                return;
                            default:
                                return;
                        }
                    case (byte) 33:
                        switch (kind) {
                            case (byte) 14:
                                this.currentKey = value;
                                return;
                            case (byte) 20:
                                this.currentValue = value;
                                return;
                            default:
                                return;
                        }
                    case (byte) 34:
                        switch (kind) {
                            case (byte) 7:
                                this.form.model.path = value;
                                return;
                            case (byte) 13:
                                this.form.model.tag = value;
                                return;
                            case (byte) 20:
                                this.form.model.delay = Long.parseLong(value);
                                if (this.form.model.delay < 1) {
                                    this.form.model.delay = 10;
                                    return;
                                }
                                return;
                            case (byte) 41:
                                this.form.model.replace = true;
                                return;
                            default:
                                return;
                        }
                    case (byte) 36:
                        if (33 == kind && !UJC.titleHidden) {
                            setVariableValue(20, value);
                            return;
                        }
                        return;
                    case (byte) 37:
                        if (kind == (byte) 36) {
                            UJC.bounds.scrollIndex = Integer.parseInt(value);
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

    private void applyTextContent(String value) {
        if (value != null && value.length() != 0) {
            byte kind = this.currentTag.kind;
            switch (this.currentTag.mode) {
                case (byte) 0:
                    switch (kind) {
                        case (byte) 5:
                            this.tempValues[0] = value;
                            this.item.listeners.addElement(new Boolean(this.lastBoolean));
                            this.lastBoolean = true;
                            return;
                        case (byte) 9:
                            if (isNumeric(value)) {
                                this.document.priority = Integer.parseInt(value);
                                return;
                            }
                            return;
                        case (byte) 10:
                            this.property.name = value;
                            return;
                        case (byte) 11:
                            this.document.value = value;
                            return;
                        case (byte) 13:
                            if (this.form == null && this.template != null) {
                                if (this.template.priority > 0) {
                                    this.template.description = value;
                                    return;
                                } else {
                                    this.template.value = value;
                                    return;
                                }
                            } else if (this.form.loaded) {
                                this.item.hint = value;
                                return;
                            } else if (this.item.type.equals("label") || this.item.type.equals("info") || this.item.type.equals("button")) {
                                this.item.text = value;
                                return;
                            } else {
                                this.tempValues[0] = value;
                                return;
                            }
                        case (byte) 14:
                            this.form.caption = value;
                            return;
                        case (byte) 15:
                            if (this.document != null) {
                                this.document.caption = value;
                            }
                            if (this.variable != null) {
                                this.variable.type = value;
                                return;
                            }
                            return;
                        case (byte) 19:
                            if (this.property != null && value.equals("T")) {
                                this.property.confirm = true;
                                return;
                            }
                            return;
                        case (byte) 21:
                            if (value.equals("F")) {
                                this.item.enabled = false;
                                return;
                            }
                            return;
                        case (byte) 22:
                            if (value.equals("T")) {
                                if (this.form == null) {
                                    this.document.required = true;
                                    return;
                                } else if (this.item != null) {
                                    this.item.required = true;
                                    return;
                                } else {
                                    this.form.cached = true;
                                    return;
                                }
                            }
                            return;
                        case (byte) 24:
                            if (value.equals("T")) {
                                if (this.secondaryTarget) {
                                    UJC.margins.active = true;
                                    UJC.margins.shown = true;
                                    return;
                                } else if (this.variable != null) {
                                    this.variable.active = true;
                                    this.variable.cached = true;
                                    return;
                                } else {
                                    UJC.bounds.active = true;
                                    return;
                                }
                            }
                            return;
                        case (byte) 25:
                            if (value.equals("T")) {
                                this.variable.resolved = true;
                                return;
                            }
                            return;
                        case (byte) 28:
                            if (this.lastKey != null) {
                                AppController.messages.put(this.lastKey, value);
                                this.lastKey = null;
                                return;
                            }
                            return;
                        case (byte) 29:
                            if (this.document.label != null) {
                                this.document.label = new StringBuffer().append(value).append(this.document.label).toString();
                                return;
                            }
                            this.document.label = value;
                            return;
                        case (byte) 33:
                            if ("T".equals(value)) {
                                if (this.item != null) {
                                    this.item.readOnly = true;
                                    return;
                                } else {
                                    this.document.readOnly = true;
                                    return;
                                }
                            }
                            return;
                        case (byte) 39:
                            if (value.equals("T")) {
                                if (this.template != null) {
                                    this.template.hidden = true;
                                    return;
                                } else if (this.item != null) {
                                    this.item.hidden = true;
                                    return;
                                } else {
                                    this.document.disposed = true;
                                    return;
                                }
                            }
                            return;
                        case (byte) 53:
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.curY = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.curY = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.curY = Integer.parseInt(value);
                                return;
                            }
                        case (byte) 54:
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.originY = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.originY = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.originY = Integer.parseInt(value);
                                return;
                            }
                        case (byte) 55:
                            if (this.form == null || this.form.renderer == null) {
                                if (this.secondaryTarget) {
                                    UJC.margins.spacing = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.bounds.spacing = Integer.parseInt(value);
                                    return;
                                }
                            }
                            this.form.renderer.spacing = Integer.parseInt(value);
                            return;
                        case (byte) 56:
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.originX = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.originX = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.originX = Integer.parseInt(value);
                                return;
                            }
                        case (byte) 57:
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.padding = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.padding = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.padding = Integer.parseInt(value);
                                return;
                            }
                        case (byte) 58:
                            if (this.form != null && this.form.renderer != null) {
                                this.form.renderer.curX = Integer.parseInt(value);
                                return;
                            } else if (this.secondaryTarget) {
                                UJC.margins.curX = Integer.parseInt(value);
                                return;
                            } else {
                                UJC.bounds.curX = Integer.parseInt(value);
                                return;
                            }
                        case (byte) 62:
                            String[] strs = AppController.split(value, ',');
                            if (this.property != null) {
                                this.property.properties.put(new Byte(this.varScope), strs);
                                return;
                            } else {
                                this.document.properties.put(new Byte(this.varScope), strs);
                                return;
                            }
                        case (byte) 63:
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
                case (byte) 1:
                    switch (kind) {
                        case (byte) 5:
                            if (this.form == null || this.form.renderer == null) {
                                if (this.secondaryTarget) {
                                    UJC.margins.lineCount = Integer.parseInt(value);
                                    return;
                                } else {
                                    UJC.bounds.lineCount = Integer.parseInt(value);
                                    return;
                                }
                            }
                            this.form.renderer.lineCount = Integer.parseInt(value);
                            return;
                        case (byte) 24:
                            UJC.imageScaler.text = value.trim();
                            return;
                        case (byte) 27:
                            if (this.document != null) {
                                this.document.statusText = value;
                                return;
                            }
                            return;
                        case (byte) 32:
                            if (this.property != null) {
                                this.property.shortcut = value.trim();
                                return;
                            } else if (this.document != null) {
                                this.document.shortcut = value.trim();
                                return;
                            } else {
                                return;
                            }
                        case (byte) 38:
                            if (this.document != null) {
                                this.document.footerText = value;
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

    private void applyEndTag() {
        switch (this.currentTag.mode) {
            case (byte) 0:
                switch (this.currentTag.kind) {
                    case (byte) 5:
                        if (this.tempValues != null) {
                            if (this.item.children == null) {
                                this.item.children = new Vector();
                            }
                            this.item.children.addElement(this.tempValues);
                            this.tempValues = null;
                            return;
                        }
                        return;
                    case (byte) 7:
                    case (byte) 17:
                    case (byte) 23:
                    case (byte) 43:
                    case (byte) 44:
                    case (byte) 45:
                    case (byte) 46:
                    case (byte) 59:
                        if (this.currentTag.kind == (byte) 7) {
                            this.variableOpen = false;
                        }
                        if (this.variable != null) {
                            if (this.document.items == null) {
                                this.document.items = new Vector();
                            }
                            this.variable.group = this.variable.group == null ? this.document.group : this.variable.group;
                            this.document.items.addElement(this.variable);
                            if (!this.variableOpen) {
                                this.variable = null;
                            }
                        }
                        if (this.pendingProperty != null) {
                            if (this.currentTag.kind == (byte) 46) {
                                if (this.form != null && this.form.renderer != null) {
                                    this.form.renderer.applyProperty(this.pendingProperty, (byte) 5);
                                } else if (this.secondaryTarget) {
                                    UJC.margins.applyProperty(this.pendingProperty, (byte) 5);
                                } else {
                                    UJC.bounds.applyProperty(this.pendingProperty, (byte) 5);
                                }
                                this.pendingProperty = null;
                            } else if (this.currentTag.kind == (byte) 44) {
                                UJC.imageScaler.applyProperty(this.pendingProperty, (byte) 2);
                                this.pendingProperty = null;
                            } else if (this.currentTag.kind == (byte) 23) {
                                if (this.pendingProperty.minHeight != -1 || this.pendingProperty.maxWidth != -1 || this.pendingProperty.minWidth != -1) {
                                    if (this.secondaryTarget) {
                                        UJC.margins.target = this.pendingProperty;
                                        UJC.margins.applyProperty(this.pendingProperty, (byte) 7);
                                    } else if (this.form == null || this.form.renderer == null) {
                                        UJC.imageScaler.target = this.pendingProperty;
                                    } else {
                                        this.form.renderer.target = this.pendingProperty;
                                        this.form.renderer.applyProperty(this.pendingProperty, (byte) 7);
                                    }
                                }
                                this.pendingProperty = null;
                            }
                        }
                        if (this.currentTag.kind == (byte) 23) {
                            this.nestedTag = false;
                        }
                        return;
                    case (byte) 8:
                        linkVariables();
                        this.templateMode = false;
                        this.document.group = null;
                        return;
                    case (byte) 10:
                        if (this.property != null && this.templateMode && !this.variableOpen) {
                            if (UJC.imageScaler.elements == null) {
                                UJC.imageScaler.elements = new Vector();
                            }
                            UJC.imageScaler.elements.addElement(this.property);
                            this.property = null;
                            return;
                        } else if (this.secondaryTarget) {
                            UJC.margins.owner = this.property;
                            this.property = null;
                            return;
                        } else if (this.variable != null) {
                            this.variable.scope = this.property;
                            this.property = null;
                            return;
                        } else if (this.nestedTag) {
                            UJC.bounds.owner = this.property;
                            this.property = null;
                            return;
                        } else {
                            if (this.property != null) {
                                this.form.addAction(this.property);
                                this.property = null;
                            }
                            return;
                        }
                    case (byte) 12:
                        if (!(this.item == null || "choicegroup".equals(this.item.type))) {
                            this.item.validator = this.anchor;
                        }
                        this.anchor = null;
                        return;
                    case (byte) 13:
                        if (this.form == null && this.variable != null) {
                            this.variable.addPart(this.template);
                            this.template = null;
                            return;
                        } else if (this.form == null || this.item == null) {
                            return;
                        } else {
                            if (this.form.loaded) {
                                this.form.addCommand(this.item);
                                return;
                            }
                            if (this.property != null) {
                                this.item.setParent(this.property);
                                this.property = null;
                            }
                            if (this.pendingProperty != null) {
                                if (this.item.action != null) {
                                    this.pendingProperty.icon = this.item.action.icon;
                                    this.pendingProperty.focusIcon = this.item.action.focusIcon;
                                }
                                this.item.action = this.pendingProperty;
                                this.pendingProperty = null;
                            }
                            if (this.tempValues != null) {
                                if (this.item.children == null) {
                                    this.item.children = new Vector();
                                }
                                this.item.children.addElement(this.tempValues);
                                this.tempValues = null;
                            }
                            // a finished nested field goes back into its parent
                            if (this.items.size() > 0) {
                                FormField element = (FormField) this.items.elementAt(this.items.size() - 1);
                                this.items.removeElementAt(this.items.size() - 1);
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
                        }
                    case (byte) 14:
                        if (this.pendingProperty != null) {
                            if (this.form.handler != null) {
                                this.pendingProperty.icon = this.form.handler.icon;
                            }
                            this.form.handler = this.pendingProperty;
                            this.pendingProperty = null;
                        }
                        if (this.form.kind.equals("grid") && this.item != null) {
                            this.form.addChild(this.item);
                        }
                        this.document.addListener(this.form);
                        flushFormItems();
                        this.item = null;
                        this.form = null;
                        return;
                    case (byte) 41:
                        if (this.form == null || this.form.renderer == null) {
                            if (this.secondaryTarget) {
                                UJC.margins.applyProperty(this.pendingProperty, (byte) 1);
                            } else {
                                UJC.bounds.applyProperty(this.pendingProperty, (byte) 1);
                            }
                        } else {
                            this.form.renderer.applyProperty(this.pendingProperty, (byte) 1);
                        }
                        this.pendingProperty = null;
                        return;
                    case (byte) 51:
                        if (this.form != null && this.form.renderer != null) {
                            this.form.renderer.applyProperty(this.pendingProperty, (byte) 0);
                        } else if (this.secondaryTarget) {
                            UJC.margins.applyProperty(this.pendingProperty, (byte) 0);
                        } else {
                            UJC.bounds.applyProperty(this.pendingProperty, (byte) 0);
                        }
                        this.pendingProperty = null;
                        return;
                    case (byte) 62:
                        if (this.property != null) {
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
                    case (byte) 63:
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
            case (byte) 1:
                switch (this.currentTag.kind) {
                    case (byte) 19:
                        if (this.variable != null) {
                            if (this.document.items == null) {
                                this.document.items = new Vector();
                            }
                            this.document.items.addElement(this.variable);
                            this.variable = null;
                        }
                        if (this.pendingProperty != null) {
                            if (this.form != null) {
                                this.form.renderer.applyProperty(this.pendingProperty, (byte) 18);
                            } else if (this.secondaryTarget) {
                                UJC.margins.applyProperty(this.pendingProperty, (byte) 18);
                            } else {
                                UJC.bounds.applyProperty(this.pendingProperty, (byte) 18);
                            }
                            this.pendingProperty = null;
                            return;
                        }
                        return;
                    case (byte) 24:
                        if (this.pendingProperty != null) {
                            switch (this.currentTag.kind) {
                                case (byte) 24:
                                    if (this.templateMode) {
                                        Widget widget = null;
                                        for (int i2 = 0; this.document.listeners != null && i2 < this.document.listeners.size(); i2++) {
                                            widget = (Widget) this.document.listeners.elementAt(i2);
                                            if (widget.renderer != null) {
                                                widget.renderer.applyProperty(this.pendingProperty, (byte) 15);
                                            }
                                        }
                                        if (UJC.margins != null) {
                                            UJC.margins.applyProperty(this.pendingProperty, (byte) 15);
                                        } else if (UJC.bounds != null) {
                                            UJC.bounds.applyProperty(this.pendingProperty, (byte) 15);
                                        }
                                    } else if (this.form == null || this.form.renderer == null) {
                                        if (this.secondaryTarget) {
                                            UJC.margins.applyProperty(this.pendingProperty, (byte) 15);
                                        } else {
                                            UJC.bounds.applyProperty(this.pendingProperty, (byte) 17);
                                        }
                                    } else {
                                        this.form.renderer.applyProperty(this.pendingProperty, (byte) 15);
                                    }
                                    this.pendingProperty = null;
                                    break;
                                default:
                                    return;
                            }
                        }
                        return;
                    case (byte) 25:
                        if (this.variable != null) {
                            if (this.document.items == null) {
                                this.document.items = new Vector();
                            }
                            this.document.items.addElement(this.variable);
                            this.variable = null;
                            return;
                        }
                        return;
                    case (byte) 26:
                        if (this.form == null || this.form.renderer == null) {
                            if (this.secondaryTarget) {
                                UJC.margins.applyProperty(this.pendingProperty, (byte) 19);
                            } else {
                                UJC.bounds.applyProperty(this.pendingProperty, (byte) 19);
                            }
                        } else {
                            this.form.renderer.applyProperty(this.pendingProperty, (byte) 19);
                        }
                        this.pendingProperty = null;
                        return;
                    case (byte) 28:
                        this.secondaryTarget = false;
                        return;
                    case (byte) 31:
                        this.item.action = this.pendingProperty;
                        this.pendingProperty = null;
                        if (this.items.size() > 0) {
                            FormField element = (FormField) this.items.elementAt(this.items.size() - 1);
                            this.items.removeElementAt(this.items.size() - 1);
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
                    case (byte) 33:
                        if (this.property != null) {
                            if (this.property.params == null) {
                                this.property.params = new Hashtable();
                            }
                            this.property.params.put(this.currentKey, this.currentValue);
                        } else if (this.item != null) {
                            if (this.item.link != null) {
                                if (this.item.link.params == null) {
                                    this.item.link.params = new Hashtable();
                                }
                                this.item.link.params.put(this.currentKey, this.currentValue);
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
                    case (byte) 37:
                        if (this.pendingProperty != null) {
                            UJC.bounds.applyProperty(this.pendingProperty, (byte) 22);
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

    private void setVariableValue(int index, String value) {
        String str = resolveUrl(value);
        if (this.variable == null) {
            this.variable = new McapRequest();
        }
        this.variable.name = Integer.toString(index);
        this.variable.text = str;
        this.variable.resolved = true;
    }

    private void linkVariables() {
        if (this.document.items != null && this.document.listeners != null) {
            int i;
            Widget widget;
            int components = this.document.listeners.size();
            Vector attributes = this.document.items;
            int count = attributes.size();
            for (i = 0; i < components; i++) {
                widget = (Widget) this.document.listeners.elementAt(i);
                int j;
                if (!(widget.model == null || widget.model.path == null || widget.model.path.startsWith("#"))) {
                    McapRequest fallback = null;
                    McapRequest candidate = null;
                    for (j = 0; j < count; j++) {
                        candidate = (McapRequest) attributes.elementAt(j);
                        if (widget.model.path.equals(candidate.name)) {
                            widget.model.route = candidate;
                            widget.model.path = null;
                            break;
                        } else if ("*".equals(candidate.name)) {
                            fallback = candidate;
                        }
                    }
                    if (widget.model.route == null && fallback != null) {
                        widget.model.route = copyVariable(fallback, widget.model.path);
                        widget.model.path = null;
                    }
                }
                int keyCount = widget.actions == null ? 0 : widget.actions.size();
                for (j = 0; j < keyCount; j++) {
                    ElementInfo action = (ElementInfo) widget.actions.elementAt(j);
                    if (action.value != null) {
                        linkProperty(action, null);
                    }
                }
                int listeners = widget.children.size();
                for (j = 0; j < listeners; j++) {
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
                        if (info.value == null && info.name != null) {
                            for (int k = 0; k < keyCount; k++) {
                                ElementInfo source = (ElementInfo) widget.actions.elementAt(k);
                                if (source.name != null && source.name.equals(info.name)) {
                                    info.type = source.type;
                                    info.secure = source.secure;
                                    info.data = source.data;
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
                this.pendingItems.removeAllElements();
            }
            if (this.templateMode && UJC.imageScaler.elements != null) {
                int size = UJC.imageScaler.elements.size();
                for (i = 0; i < size; i++) {
                    ElementInfo info = (ElementInfo) UJC.imageScaler.elements.elementAt(i);
                    if (info.value != null) {
                        linkProperty(info, null);
                    }
                }
            }
            for (i = 0; i < attributes.size(); i++) {
                McapRequest req = (McapRequest) attributes.elementAt(i);
                if (req != null && !req.resolved) {
                    attributes.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    private void collectItems(FormField container) {
        Object obj = null;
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

    private void linkProperty(ElementInfo action, String[] values) {
        Vector attributes = this.document.items;
        int size = attributes.size();
        boolean match = false;
        for (int i = 0; i < size; i++) {
            McapRequest candidate = (McapRequest) attributes.elementAt(i);
            if (action.value != null && action.value.equals(candidate.name)) {
                action.value = candidate;
                match = true;
                break;
            }
        }
        // unmatched names fall back to a copy of the "*" entry
        if (!match && action.value != null) {
            for (int i = 0; i < size; i++) {
                McapRequest candidate = (McapRequest) attributes.elementAt(i);
                if (candidate.name.equals("*")) {
                    action.value = copyVariable(candidate, (String) action.value);
                    return;
                }
            }
        }
    }

    private McapRequest copyVariable(McapRequest source, String name) {
        McapRequest copy = new McapRequest();
        copy.name = name;
        copy.type = source.type;
        copy.active = source.active;
        copy.group = source.group == null ? this.document.group : source.group;
        copy.scope = source.scope;
        copy.options = source.options;
        if (source.parts != null) {
            int size = source.parts.size();
            for (int i = 0; i < size; i++) {
                copy.addPart((Attributes) source.parts.elementAt(i));
            }
        }
        return copy;
    }

    private void flushFormItems() {
        if (this.form != null && this.form.children != null && this.form.commands != null) {
            if (this.form.commands.size() > 0) {
                for (int i = 0; i < this.form.commands.size(); i++) {
                    FormField command = (FormField) this.form.commands.elementAt(i);
                    if (command.hint != null) {
                        for (int k = 0; k < this.form.children.size(); k++) {
                            FormField item = (FormField) this.form.children.elementAt(k);
                            FormField add = UJC.controller.resolveElement(item, command.hint);
                            if (command.hint.equals(add.hint)) {
                                add.choices = command.choices;
                                add.tooltip = command.tooltip;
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

    public static String resolveUrl(String URL) {
        if (UJC.imageUrl != null && UJC.imageUrl.trim().length() > 0 && !URL.startsWith("http://")) {
            URL = new StringBuffer().append(UJC.imageUrl).append(URL).toString();
        }
        return URL;
    }

    // Maps a numeric code to 8 (1..10), 0 (0 and 11..20 except 16), 16 (16 and above 20) or -1 (negative)
    private static int toAlignment(int value) {
        if (value >= 0) {
            if (value != 16 && value <= 20) {
                if (value != 0 && value <= 10) {
                    return 8;
                }
                return 0;
            }
            return 16;
        }
        return -1;
    }
}
