package unnamed;

/**
 * Static lookup tables that map tag bytes to names and values.
 */
public class TagTable{
    public static final FieldSpec defTag = new FieldSpec((byte)0x00, "DefTag", (byte)0x01);

    /**
     * The arguments are kind byte, name and mode. A kind is unique only within a mode: 0x27
     * appears with mode 0 and mode 1.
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
     * Each entry carries either a name or a value string. Lookup matches on kind alone, so kinds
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
            if(tokenTags[i].first == null)
            {
                continue;
            }
            else if(tokenTags[i].first.equals(name))
            {
                return new FieldSpec(tokenTags[i].kind, tokenTags[i].first, tokenTags[i].mode);
            }
        }
        return new FieldSpec((byte)0x00, "DefTag", (byte)0x01);
    }

    /**
     * The argument order is (level, s_num), but FieldSpec receives (s_num, null, level). Both
     * values are cut to a byte.
     */
    public static FieldSpec makeTag(int level , int s_num)
    {
        return new FieldSpec((byte)s_num, null, (byte)level);
    }
    
    /**
     * mode is not used. An unknown kind returns a spec with null strings and that kind.
     */
    public static final FieldSpec findAttributeTag(int mode, int s_num)
    {
        for(int i = 0; i < attributeTags.length; i++)
        {
            if(attributeTags[i].kind == s_num)
            {
                return new FieldSpec(attributeTags[i].first, attributeTags[i].second, attributeTags[i].kind);
            }
        }
        return new FieldSpec(null, null, (byte)s_num);
    }

    /**
     * Returns the shared table entry itself, not a copy; callers must not change it. Returns null
     * when nothing matches both mode and code.
     */
    public static final FieldSpec findCommandTag(int mode, int s_num)
    {
        for(int i = 0; i < commandTags.length; i++)
        {
            if(commandTags[i].mode == mode && ((commandTags[i].kind & 0xFF) == s_num))
            {
                return commandTags[i];
            }
        }
        return null;
    }
}
