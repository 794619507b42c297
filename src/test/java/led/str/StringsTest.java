/*
 * Evaluates small LED XML programs for the string nodes and checks their text, item count and
 * lastError. Each program is parsed as XML first, so &amp; in an attribute reaches the node as a
 * single &. Operation names are matched without regard to case.
 */
package led.str;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;

/** Strings, str.Operate, StrQuery, RandomUID and list.Concat. */
public class StringsTest {

    /**
     * op and source go into the attribute unescaped, so the caller must write & as &amp; and must
     * not use double quotes.
     */
    private static String operate(String op, String source) {
        return LedPrograms.generate("<Root t=\"str.Operate\" Operation=\"" + op + "\" Source=\"" + source + "\"/>").getText();
    }

    @Test
    public void concatJoinsOperatedAndQueriedStrings() {
        // The name is "  Ada Lovelace " with two leading spaces. Replace and UpperCase give
        // "__ADA_LOVELACE_". IndexOf of "Love" is 6, and Split's three tokens each join as
        // separate items.
        String out = LedPrograms.generate("<Root t=\"list.Concat\" Separator=\"|\">"
                + "<StackVar VarName=\"name\">  Ada Lovelace </StackVar>"
                + "<Source t=\"str.Operate\" Operation=\"Trim\" Source=\"%$name%\"/>"
                + "<Source t=\"str.Operate\" Operation=\"UpperCase\">"
                + "<Source t=\"str.Operate\" Operation=\"Replace\" From=\" \" To=\"_\" Source=\"%$name%\"/></Source>"
                + "<Source t=\"str.StrQuery\" Operation=\"IndexOf\" Source=\"%$name%\" Substr=\"Love\"/>"
                + "<Source t=\"str.Operate\" Operation=\"Split\" By=\" +\" Source=\"%$name%\"/>"
                + "<Source t=\"str.StrQuery\" Operation=\"Length\"><Source t=\"str.RandomUID\"/></Source>"
                + "<Source t=\"str.Operate\" Operation=\"Reverse\" Source=\"%$name%\"/>"
                + "</Root>").getText();
        // Split's first token is empty; the unknown operation is reported and adds nothing.
        assertEquals("Ada Lovelace|__ADA_LOVELACE_|6||Ada|Lovelace|36", out);
        // The unknown name is reported in upper case, as written in the error.
        assertEquals("Unknown string operation: REVERSE", LedPrograms.lastError.message);
    }

    @Test
    public void operateRunsEachNamedOperation() {
        // The XML parser leaves "ab&lt;", and UpperCase does not unescape the &lt; it sees.
        assertEquals("AB&LT;", operate("uppercase", "ab&amp;lt;"));
        assertEquals("ab", operate("LowerCase", "AB"));
        assertEquals("x y", operate("Trim", " x y "));
        assertEquals("a-c", LedPrograms.generate("<Root t=\"str.Operate\" Operation=\"Replace\" From=\"b\" To=\"-\" Source=\"abc\"/>").getText());
        // ExportString unescapes the entities left after XML parsing, giving "<a>&". ImportString
        // below escapes them back.
        assertEquals("<a>&", operate("ExportString", "&amp;lt;a&amp;gt;&amp;amp;"));
        assertEquals("&lt;a&gt;&amp;", operate("ImportString", "&lt;a&gt;&amp;"));
        assertEquals("&lt;a", operate("Escape", "&amp;lt;a"));
        assertEquals("&lt;a", operate("Unescape", "&amp;lt;a"));
        // The result is the SHA-1 digest of "abc" as 40 lowercase hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", operate("SHA1", "abc"));
        // With no FromIndex or Length, SubString returns the first character.
        assertEquals("a", operate("SubString", "abc"));
        // FromIndex 1 with Length 2 takes the characters at indexes 1 and 2 of "abc".
        assertEquals("bc", LedPrograms.generate("<Root t=\"str.Operate\" Operation=\"SubString\" FromIndex=\"1\" Length=\"2\" Source=\"abc\"/>").getText());
        // Encode is URL encoding in the Hebrew code page cp1255.
        assertEquals("a+b%26%F9", operate("Encode", "a b&amp;\u05e9"));
        // Unlike Encode, UrlEscape writes a space as %20 and leaves ? as it is.
        assertEquals("a%20b?c", operate("UrlEscape", "a b?c"));
        // The pieces are split on commas, and the two empty pieces at the end are not counted,
        // which leaves three items.
        assertEquals(3, LedPrograms.generate("<Root t=\"str.Operate\" Operation=\"Split\" Source=\"a,b,c,,\"/>").size());
        // A lone percent sign and an unknown &-key are kept as written.
        assertEquals("100% SURE", operate("UpperCase", "100% sure"));
        assertEquals("a %&x% b", operate("Trim", "a %&amp;x% b"));
        assertNull(LedPrograms.lastError);
        // FromIndex 2 plus Length 5 ends at 7, past the 3 characters of "abc". The node returns
        // null text and reports the range [2,7].
        assertNull(LedPrograms.generate("<Root t=\"str.Operate\" Operation=\"SubString\" FromIndex=\"2\" Length=\"5\" Source=\"abc\"/>").getText());
        assertEquals("Failed compute substring [2,7] for string: abc", LedPrograms.lastError.message);
    }

    @Test
    public void strQueryAnswersAndRandomUidDiffers() {
        // %s takes the operation name, so one template serves each query on "banana" with "na".
        String q = "<Root t=\"str.StrQuery\" Operation=\"%s\" Source=\"banana\" Substr=\"na\"/>";
        assertEquals("true", LedPrograms.generate(String.format(q, "Contains")).getText());
        assertEquals("6", LedPrograms.generate(String.format(q, "length")).getText());
        // "na" first occurs in "banana" at index 2.
        assertEquals("2", LedPrograms.generate(String.format(q, "INDEXOF")).getText());
        LedPrograms.generate(String.format(q, "Count"));
        assertEquals("Unknown string query operation: COUNT", LedPrograms.lastError.message);
        String uid = LedPrograms.generate("<Root t=\"str.RandomUID\"/>").getText();
        // Each RandomUID is 36 characters long, and two calls give different values.
        assertEquals(36, uid.length());
        assertNotEquals(uid, LedPrograms.generate("<Root t=\"str.RandomUID\"/>").getText());
    }

    @Test
    public void concatWithoutInternalConcatTakesFirstItem() {
        // With InternalConcat="N", the JSON list adds only its first item "a", and the plain
        // Source adds "x".
        assertEquals("a;x", LedPrograms.generate("<Root t=\"list.Concat\" Separator=\";\" InternalConcat=\"N\">"
                + "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='[\"a\",\"b\"]'/>"
                + "<Source>x</Source></Root>").getText());
    }
}
