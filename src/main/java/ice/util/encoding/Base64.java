package ice.util.encoding;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding, as HTTP Basic authentication sends credentials.
 */
public class Base64 {

    /**
     * @param text the text, taken as ISO-8859-1 bytes
     * @return the Base64 encoding of its bytes
     */
    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
