/*
 * Parses an XML string, or a stream read fully into one, in two passes. The first pass scans for
 * '<'…'>' pairs, skipping comments, CDATA sections and '<?' declarations, and records each
 * remaining tag's content and position as a Tag; text between tags is not tokenized. The second
 * pass hands a cursor over those tags to XmlNode, which builds the tree starting from the first
 * tag. The source string is kept because nodes read their text and outer XML back out of it by
 * position.
 */
package led.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import led.util.Cursor;
import led.util.StringUtil;

public class XmlDocument
{
    /**
     * Full input text, kept so that nodes can slice it by their tag spans.
     */
    private String source = null;
    /**
     * Stays null when the input holds no tags.
     */
    private XmlNode root = null;

    public XmlDocument(InputStream inputStream) throws IOException, LedXmlException {
        load(inputStream);
    }

    public XmlDocument(String string) throws LedXmlException {
        parseTags(string);
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    private void load(InputStream stream) throws IOException, LedXmlException {
        // The stream is closed in every case, even when reading or parsing fails.
        try {
            parseTags(StringUtil.readStream(stream));
        }
        finally {
            stream.close();
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public static XmlNode parse(String source) throws LedXmlException {
        // Returns only the root node, which is null when the text contains no tags.
        return new XmlDocument(source).root;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    /** represents an xml tag declaration: &lt;TagName attr="value" .../&gt; */
    public class Tag
    {
        /**
         * start is the index just after '<', end is the index of '>', and content is the text
         * between them. For <a x="1"/> at index 0 that gives start 1, end 9 and content a x="1"/.
         */
        public Tag(int start, int end, String string) {
            this.start = start;
            this.end = end;
            this.content = string;
        }

        public int start;
        public int end;
        public String content;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    private void parseTags(String xml) throws LedXmlException {
        this.source = xml;
        int p = xml.indexOf('<');
        ArrayList<Tag> list = new ArrayList<Tag>();
        // Each pass of the loop starts with p on a '<' and ends by moving p to the next '<' after
        // the current construct.
        while (p >= 0) {
            // skip comments
            boolean skip = false;
            // Comments are skipped up to '-->' without adding a tag; an unterminated comment is an
            // error.
            if (xml.startsWith("!--", p + 1)) {
                p = p + 3;
                int end = xml.indexOf("-->", p);
                if (end < 0) {
                    throw new LedXmlException("Missing '-->' after '<!--'");
                }
                skip = true;
                p = end;
            } else {
                try {
                    // skip CDATA
                    if ((p + 7) < xml.length() && "![CDATA".equals(xml.substring(p + 1, p + 8))) {
                        // CDATA content is skipped up to ']]>', so a '<' inside it does not start
                        // a tag.
                        int end = xml.indexOf("]]>", p + 7);
                        if (end < 0) {
                            throw new LedXmlException("Missing ']]>' after '<![CDATA'");
                        }
                        skip = true;
                        p = end;
                    }
                } catch (RuntimeException exc) {
                    // IGNORED
                }
            }
            if (!skip) {
                // The tag ends at the first '>' found after the '<'.
                int end = xml.indexOf('>', p);
                if (end < 0)
                    throw new LedXmlException("Missing '>' after '<'");

                // get rid of the <? ?> tag
                if (xml.charAt(p + 1) != '?') {
                    // ++p moves past '<', so content excludes both brackets.
                    list.add( new Tag(p + 1, end, xml.substring( ++p , end )));
                }

                p = end;
            }

            p = xml.indexOf('<', p);
        }

        // parse child nodes recursively
        if (list.size() != 0) {
            Cursor<Tag> cursor = new Cursor<Tag>(list.iterator());
            // advance is called once so the cursor sits on the first tag, as XmlNode's constructor
            // expects. Only the tree rooted at that tag is built, so tags after its closing tag
            // are not read.
            cursor.advance();
            this.root = new XmlNode(this, null, cursor);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return source;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public String getSource() {
        return source;
    }

    // -------------------------------------------------------------------------------------------------------------------------------

    public XmlNode getRoot() {
        return root;
    }
}
