package led.util;

/**
 * Adds source positions to LED XML text.
 */
public class ExpressionEvaluator {

    /**
     * Adds XML_FILE_ID, XML_LINE and XML_COL attributes to every start tag of the XML text. Lines
     * and columns count from 1 and give the position of the tag's '&lt;'. Comments, CDATA,
     * processing instructions and end tags are left as they are.
     *
     * @param xml    The XML text.
     * @param fileId The file identifier to record.
     * @return The XML text with the debug attributes.
     */
    public static String expand(String xml, String fileId) {
        StringBuilder out = new StringBuilder(xml.length() * 2);
        int line = 1, col = 1;
        int i = 0;
        while (i < xml.length()) {
            char c = xml.charAt(i);
            if (c == '<' && xml.startsWith("<!--", i)) {
                int end = xml.indexOf("-->", i);
                end = end < 0 ? xml.length() : end + 3;
                for (; i < end; i++) {
                    out.append(xml.charAt(i));
                    if (xml.charAt(i) == '\n') { line++; col = 1; } else { col++; }
                }
                continue;
            }
            if (c == '<' && xml.startsWith("<![CDATA[", i)) {
                int end = xml.indexOf("]]>", i);
                end = end < 0 ? xml.length() : end + 3;
                for (; i < end; i++) {
                    out.append(xml.charAt(i));
                    if (xml.charAt(i) == '\n') { line++; col = 1; } else { col++; }
                }
                continue;
            }
            out.append(c);
            if (c == '<' && i + 1 < xml.length() && xml.charAt(i + 1) != '/'
                    && xml.charAt(i + 1) != '?' && xml.charAt(i + 1) != '!') {
                int tagLine = line, tagCol = col;
                int j = i + 1;
                while (j < xml.length() && !Character.isWhitespace(xml.charAt(j))
                        && xml.charAt(j) != '>' && xml.charAt(j) != '/') {
                    j++;
                }
                out.append(xml, i + 1, j);
                out.append(" XML_FILE_ID=\"").append(fileId)
                        .append("\" XML_LINE=\"").append(tagLine)
                        .append("\" XML_COL=\"").append(tagCol).append('"');
                col += j - i;
                i = j;
                continue;
            }
            if (c == '\n') { line++; col = 1; } else { col++; }
            i++;
        }
        return out.toString();
    }
}
