package unnamed;

/**
 * Static lookup tables that map tag bytes to names and values.
 */
public class TagTable{
    public static final FieldSpec defTag = new FieldSpec((byte)0x00, "DefTag", (byte)0x01);

    /**
     * The arguments are code byte, name and code page. A code is unique only within a code page:
     * 0x27 appears with code page 0 and code page 1.
     */
    public static final FieldSpec[] tokenTags = {
        new FieldSpec((byte)0x07, "Request", (byte)0x00),
        new FieldSpec((byte)0x08, "MCAP_Message", (byte)0x00),
        new FieldSpec((byte)0x0D, "Menu", (byte)0x00),
        new FieldSpec((byte)0x0E, "MenuList", (byte)0x00),
        new FieldSpec((byte)0x0F, "SessionId", (byte)0x00),
        new FieldSpec((byte)0x1D, "Language", (byte)0x00),
        new FieldSpec((byte)0x1E, "DeviceModel", (byte)0x00),
        new FieldSpec((byte)0x20, "Disclaimer", (byte)0x00),
        new FieldSpec((byte)0x21, "SaveAcrossSessions", (byte)0x00),
        new FieldSpec((byte)0x27, "Decrypt", (byte)0x00),
        new FieldSpec((byte)0x28, "Heap", (byte)0x00),
        new FieldSpec((byte)0x2A, "JSR", (byte)0x00),

        new FieldSpec((byte)0x1B, "Unique_ID", (byte)0x01),
        new FieldSpec((byte)0x23, "touch", (byte)0x01),
        new FieldSpec((byte)0x27, "INI_Version", (byte)0x01)
    };

    /**
     * Each entry carries either a name or a value string. Lookup matches on code alone, so codes
     * must stay distinct in this table.
     */
    public static final FieldSpec[] attributeTags = {
        new FieldSpec("version",null, (byte)0x06),
        new FieldSpec(null,"grid", (byte)0x09),
        new FieldSpec(null,"list", (byte)0x0A),
        new FieldSpec(null,"HN", (byte)0x0b),
        new FieldSpec("name",null, (byte)0x0E),
        new FieldSpec(null,"Base64", (byte)0x10),
        new FieldSpec(null,"false", (byte)0x12),	
        new FieldSpec("id",null, (byte)0x15),
        new FieldSpec(null,"true", (byte)0x1A),
        new FieldSpec("width", null,(byte)0x26),
        new FieldSpec("height", null,(byte)0x27),
        new FieldSpec(null, "false",(byte)0x29),
        new FieldSpec(null, "false",(byte)0x37),
        new FieldSpec(null, "true",(byte)0x3E),
        new FieldSpec(null, "true",(byte)0x45)
    };

    /**
     * Codes above 0x7F become negative bytes, (byte)0x85 == -123, which is why findCommandTag
     * masks with 0xFF.
     */
    public static final FieldSpec[] commandTags = {
        new FieldSpec("MenuList", (byte)0x85), 
            new FieldSpec("ok",(byte)0x86),
            new FieldSpec("exit", (byte)0x87),
            new FieldSpec("url",(byte)0x88),
            new FieldSpec("textfield", (byte)0x89),
            new FieldSpec("choicegroup", (byte)0x8a),
            new FieldSpec("info",(byte)0x8c),
            new FieldSpec("date",(byte)0x8f),
            new FieldSpec("image",(byte)0x90),
            new FieldSpec("error",(byte)0x91),
            new FieldSpec("confirm",(byte)0x92),
            new FieldSpec("call",(byte)0x93)
    };

    /**
     * Returns a fresh FieldSpec, so callers may modify it. A null or unknown name gives a new spec
     * with the same values as defTag.
     */
    public static FieldSpec findTokenByName(String name)
    {
        for(int i = 0; i < tokenTags.length; i++)
        {
            if(tokenTags[i].name == null)
            {
                continue;
            }
            else if(tokenTags[i].name.equals(name))
            {
                return new FieldSpec(tokenTags[i].code, tokenTags[i].name, tokenTags[i].codePage);
            }
        }
        return new FieldSpec((byte)0x00, "DefTag", (byte)0x01);
    }

    /**
     * The argument order is (codePage, code), but FieldSpec receives (code, null, codePage). Both
     * values are cut to a byte.
     */
    public static FieldSpec makeTag(int codePage , int code)
    {
        return new FieldSpec((byte)code, null, (byte)codePage);
    }
    
    /**
     * codePage is not used. An unknown code returns a spec with null strings and that code.
     */
    public static final FieldSpec findAttributeTag(int codePage, int code)
    {
        for(int i = 0; i < attributeTags.length; i++)
        {
            if(attributeTags[i].code == code)
            {
                return new FieldSpec(attributeTags[i].name, attributeTags[i].value, attributeTags[i].code);
            }
        }
        return new FieldSpec(null, null, (byte)code);
    }

    /**
     * Returns the shared table entry itself, not a copy; callers must not change it. Returns null
     * when nothing matches both code page and code.
     */
    public static final FieldSpec findCommandTag(int codePage, int code)
    {
        for(int i = 0; i < commandTags.length; i++)
        {
            if(commandTags[i].codePage == codePage && ((commandTags[i].code & 0xFF) == code))
            {
                return commandTags[i];
            }
        }
        return null;
    }
}
