package unnamed;

/**
 * Encodes request values flagged Decrypt before they are sent: the UTF-8 bytes of the value as
 * Base64 text (the encoding the tag table names). CLDC has no Base64 class, so it is done here.
 */
public class TextCodec {

    private static final String alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * null stays null. Three bytes become four characters; a last group of one or two bytes is
     * padded with '=', e.g. "ab" becomes "YWI=".
     */
    public static String encode(String value) {
        if (value == null)
            return null;

        byte data[] = null;
        try {
            data = value.getBytes("UTF-8");
        } catch (Exception e) {
            data = value.getBytes();
        }

        StringBuffer out = new StringBuffer(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = (i + 1 < data.length) ? data[i + 1] & 0xff : 0;
            int b2 = (i + 2 < data.length) ? data[i + 2] & 0xff : 0;
            out.append(alphabet.charAt(b0 >> 2));
            out.append(alphabet.charAt(((b0 & 0x03) << 4) | (b1 >> 4)));
            out.append(i + 1 < data.length ? alphabet.charAt(((b1 & 0x0f) << 2) | (b2 >> 6)) : '=');
            out.append(i + 2 < data.length ? alphabet.charAt(b2 & 0x3f) : '=');
        }
        return out.toString();
    }
}
