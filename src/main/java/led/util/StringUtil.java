/*
 * String helpers for splitting, counting, unquoting, UTF-8 reading, hex and SHA-1 hashing, and
 * escaping with a fixed entity table. escapeXml and unescapeXml share two parallel arrays, where
 * the character at each index maps to the entity at the same index. Escaping can be limited to the
 * last three characters, while unescaping always recognizes all seven entities.
 */
package led.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class StringUtil {

    /**
     * Must stay index-aligned with escapeEntities. The first four entries are XML characters;
     * escapeXml's source-code mode begins at index 4.
     */
    private static final char[] escapeChars = {
        '<', '>', '&', '"', '%', '@', '\\'};

    private static final String[] escapeEntities = {
        "&lt;", "&gt;", "&amp;", "&quot;", "&per;", "&at;", "&bs;"};

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }

    public static String fileSeparator() {
        return System.getProperty("file.separator");
    }

    /**
     * Keeps empty pieces. Example: "a,,b" split on ',' gives ["a", "", "b"], "a," gives ["a", ""],
     * and "" gives [""].
     */
    public static String[] splitOn(String s, char ch) {

        int chFound = -1, chStart = 0;
        ArrayList<String> ra = new ArrayList<String>();

        while ((chFound = s.indexOf(ch, chStart)) >= 0) {
            ra.add(s.substring(chStart, chFound));
            chStart = chFound + 1;
        }

        ra.add(s.substring(chStart, s.length()));

        return ra.toArray(new String[ra.size()]);
    }

    public static int countChar(String s, char ch) {

        int r = 0;
        int chFound;
        int chStart = 0;

        while ((chFound = s.indexOf(ch, chStart)) >= 0) {
            ++r;
            chStart = chFound + 1;
        }

        return r;
    }

    /**
     * Example: "\"abc\"" gives abc and "abc\"" gives abc. A lone "\"" gives an empty string,
     * because the end quote is only checked when characters remain after the start.
     */
    public static String unquote(String arg) {

        boolean q0 = false, q1 = false;
        int start = 0, end = arg.length();

        if (arg.startsWith("\"")) {
            start = 1;
            q0 = true;
        }

        if (arg.length() > start && arg.endsWith("\"")) {
            end--;
            q1 = true;
        }

        // A quote on either side is stripped
        return q0 || q1 ? arg.substring(start, end) : arg;
    }

    public static String readStream(InputStream in) throws IOException {

        byte[] arr = FileUtil.readAllBytes(in);
        return new String(arr, "UTF-8");
    }


    public static String readFileUtf8(String path) throws IOException {

        byte[] arr = FileUtil.readFile(path);
        return new String(arr, "UTF-8");
    }

    /**
     * Only space, newline, tab and carriage return are removed; other whitespace is kept.
     */
    public static String removeWhitespace(String original) {
        return original.replaceAll("[ \n\t\r]", "");
    }

    /**
     * Convert bytes to hex
     * 
     * @param bytes byte array to print
     * @return hex representation
     */
    public static String toHex(byte[] bytes) {

        // Letters are lower case, with two characters per byte. Example: byte 0xAF (-81) gives
        // "af", because the sign-extended shift is masked to its low four bits.
        StringBuilder sb = new StringBuilder();
        int zero = (int) '0';
        int alphaStart = 'a' - 10;

        for (byte b : bytes) {
            int i = (b >>> 4) & 0x0f;
            // High nibble first, then low nibble
            for (int digit = 0; digit < 2; ++digit) {
                if (i >= 0 && i <= 9) {
                    sb.append((char) (zero + i));
                } else {
                    sb.append((char) (alphaStart + i));
                }
                i = b & 0x0f;
            }
        }
        return sb.toString();
    }


    /**
     * Hex SHA1 of the string.
     * 
     * @param content the text to hash
     * @return a hex string
     * @throws UnsupportedEncodingException UTF-8 is not supported
     * @throws NoSuchAlgorithmException SHA-1 is not available
     */
    public static String sha1Hex(String content)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {

        // SHA-1 yields 20 bytes, so the result is always 40 hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] bytes = content.getBytes("UTF-8");
        md.update(bytes, 0, bytes.length);
        byte[] d = md.digest();
        return toHex(d);
    }

    public static String escapeXml(String s, boolean sourceCodeOnly) {

        if (s == null)
            return null;

        // With sourceCodeOnly set, only %, @ and backslash are escaped, and the '&' branch below
        // is never reached.
        int lb = sourceCodeOnly ? 4 : 0;

        // The longest entity length is the size of the window checked for an existing entity after
        // an '&'.
        int maxEntityLength = 0;
        
        for(int i=lb; i<escapeEntities.length; ++i) {
            maxEntityLength = Math.max(maxEntityLength, escapeEntities[i].length());
        }
        
        StringBuilder sb = new StringBuilder(s.length());
        
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            boolean replaced = false;
            // Each character matches at most one table entry; if none matches, it is copied
            // unchanged.
            for (int j = lb; j < escapeChars.length; ++j) {
                char e = escapeChars[j];
                if (c == e) {
                    if (e != '&') {
                        sb.append(escapeEntities[j]);
                        replaced = true;
                    } else {
                        // An '&' that already starts a listed entity is kept, so escaping twice is
                        // stable: "&lt;" stays "&lt;", while "&x" becomes "&amp;x".
                        String potentialEntity = s.substring(i, Math.min(i + maxEntityLength,
                                s.length()));
                        boolean alreadyEscaped = false;
                        for (String ent : escapeEntities) {
                            alreadyEscaped |= potentialEntity.startsWith(ent);
                        }
                        if (!alreadyEscaped) {
                            sb.append(escapeEntities[j]);
                            replaced = true;
                        }
                    }
                }
            }

            if (!replaced)
                sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Scans from one '&' to the next, replacing the first table entity found at each position and
     * copying anything else verbatim. Example: "a&lt;b&x" becomes "a<b&x".
     */
    public static String unescapeXml(String s) {

        if (s == null)
            return null;

        int maxEntityLength = 0;

        for (String ent : escapeEntities) {
            maxEntityLength = Math.max(maxEntityLength, ent.length());
        }

        StringBuilder sb = new StringBuilder(s.length());
        int start = 0;
        int and = s.indexOf('&');

        while (and >= 0) {

            sb.append(s.subSequence(start, and));

            // The window is clipped at the string's end so a trailing '&' is safe.
            String potentialEntity = s.substring(and, Math.min(and + maxEntityLength, s.length()));
            boolean replaced = false;

            for (int i = 0; i < escapeEntities.length; ++i) {
                if (potentialEntity.startsWith(escapeEntities[i]) && !replaced) {
                    replaced = true;
                    sb.append(escapeChars[i]);
                    // Moves to the entity's last character, so the start offset below skips the
                    // whole entity.
                    and += (escapeEntities[i].length() - 1);
                }
            }

            if (!replaced)
                sb.append('&');

            start = and + 1;
            and = s.indexOf('&', start);
        }


        // Copies the text after the last '&', or the whole string when it has none.
        sb.append(s.substring(start));

        return sb.toString();
    }
}
