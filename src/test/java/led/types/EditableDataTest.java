/*
 * Checks edit operations on editable lists and maps, queries on string maps and the building of
 * string data maps, by running generated programs through LedPrograms. The edit helper wraps its
 * actions in a one-pass While loop around a stack variable e, so each action sees the changes of
 * the ones before it, and texts flattens results into space-separated strings. lastError messages
 * confirm that unsupported operations and non-editable maps are reported.
 */
package led.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** types.ListOperation, MapOperation, MapQuery, StringMap, StringDataMap on EditableList/EditableMap. */
public class EditableDataTest {

    /** Runs each action (its attributes, ">", any children) once on a fresh editable "e", then returns e. */
    private static LedData edit(String type, String op, String... actions) {
        StringBuilder sb = new StringBuilder("<Root t=\"crux.While\" MaxIterations=\"1\"><StackVar VarName=\"e\" t=\"types."
                + type + "\"/><Do t=\"crux.Actions\">");
        // Lists go to the operation in a List child and maps in a Map child; any type other than
        // EditableList gets Map.
        String target = type.equals("EditableList") ? "List" : "Map";
        for (String a : actions) {
            // The action string must close the Action's open tag itself, because the target child
            // is appended right after it; for example Operation="DeleteItem" Index="1"> yields
            // <Action t="types.ListOperation" Operation="DeleteItem" Index="1"><List
            // t="crux.GetVar" Name="e"/></Action>.
            sb.append("<Action t=\"types." + op + "\" " + a + "<" + target + " t=\"crux.GetVar\" Name=\"e\"/></Action>");
        }
        return LedPrograms.generate(sb.append("</Do><Result t=\"crux.GetVar\" Name=\"e\"/></Root>").toString());
    }

    /**
     * Joins the items' texts with single spaces; trim drops the trailing space, and an empty list
     * gives an empty string.
     */
    private static String texts(LedData list) {
        StringBuilder sb = new StringBuilder();
        for (LedData item : list) {
            sb.append(item.getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void listOperationsEditTheList() {
        // Traced: GenNumbers To=3 adds 1 2 3, setitem at index 0 gives x 2 3, DeleteItem at index
        // 1 gives x 3, and adding y gives x 3 y.
        LedData list = edit("EditableList", "ListOperation",
                "Operation=\"AddToList\"><Values t=\"list.GenNumbers\" To=\"3\"/>",
                "Operation=\"setitem\" Index=\"0\" Values=\"x\">",
                "Operation=\"DeleteItem\" Index=\"1\">",
                "Operation=\"AddToList\" Values=\"y\">");
        assertEquals("x 3 y", texts(list));
        assertNull(LedPrograms.lastError);
        // Only this run's error is checked: Insert is not a list operation, and the ReplaceList
        // result is not read.
        edit("EditableList", "ListOperation", "Operation=\"ReplaceList\" Values=\"z\">", "Operation=\"Insert\" Values=\"q\">");
        assertEquals("Operation of type: Insert, is not supported by list.", LedPrograms.lastError.message);
    }

    @Test
    public void mapOperationsAddReplaceSetAndRemove() {
        // Traced: a gets 1 and then 3, b's 2 is replaced by 4, c is set to 5 and later removed,
        // and d collects 1 2 from GenNumbers plus 7, three values.
        LedData map = edit("EditableMap", "MapOperation",
                "Operation=\"AddToMap\"><Values t=\"types.StringMap\"><Property Name=\"a\" Value=\"1\"/><Property Name=\"b\" Value=\"2\"/></Values>",
                "Operation=\"AddToMap\"><Values t=\"types.StringMap\"><Property Name=\"a\" Value=\"3\"/></Values>",
                "Operation=\"ReplaceValues\"><Values t=\"types.StringMap\"><Property Name=\"b\" Value=\"4\"/></Values>",
                "Operation=\"SetValue\" Key=\"c\" Values=\"5\">",
                "Operation=\"AddValues\" Key=\"d\"><Values t=\"list.GenNumbers\" To=\"2\"/>",
                "Operation=\"AddValues\" Key=\"d\" Values=\"7\">",
                "Operation=\"RemoveValue\" Key=\"c\">");
        // A repeated key gathers its values in a list.
        assertEquals("1 3", texts(LedData.fromObject(map.getNodes("a"))));
        assertEquals("4", map.getString("b"));
        assertNull(map.getString("c"));
        assertEquals(3, map.getNodes("d").size());
        // ReplaceMap drops every key already present, including c set just before, so only b is
        // left.
        map = edit("EditableMap", "MapOperation",
                "Operation=\"SetValue\" Key=\"c\" Values=\"5\">",
                "Operation=\"ReplaceMap\"><Values t=\"types.StringMap\"><Property Name=\"b\" Value=\"4\"/></Values>");
        assertEquals("[b]", map.getKeys().toString());
        // A map that is not editable is reported.
        LedPrograms.act("<Root t=\"types.MapOperation\" Operation=\"SetValue\" Key=\"c\" Values=\"5\">"
                + "<Map t=\"types.StringMap\"><Property Name=\"a\" Value=\"1\"/></Map></Root>", LedData.empty());
        // The StringMap is not editable, so SetValue is refused and the message is recorded; act
        // runs the program on empty input and its result is not read.
        assertEquals("Map is not LedDataEditable", LedPrograms.lastError.message);
    }

    @Test
    public void mapQueryAnswersOnStringMaps() {
        // Key b's Value formats to %$v% and expands to the stack variable V; %s takes the query
        // name.
        String q = "<Root t=\"types.MapQuery\" Query=\"%s\" Key=\"b\"><Map t=\"types.StringMap\"><StackVar VarName=\"v\">V</StackVar>"
                + "<Property Name=\"a\" Value=\"1\"/><Property Name=\"b\" Value=\"%%$v%%\"/></Map></Root>";
        assertEquals("V", LedPrograms.generate(String.format(q, "GetValue")).getText());
        assertEquals("true", LedPrograms.generate(String.format(q, "contains")).getText());
        assertEquals("a b", texts(LedPrograms.generate(String.format(q, "GetKeys"))));
        assertEquals(2, LedPrograms.generate(String.format(q, "GetAllValues")).size());
        assertNull(LedPrograms.lastError);
        // Size is not a supported query, so only the recorded message is checked.
        LedPrograms.generate(String.format(q, "Size"));
        assertEquals("Query of type: Size, is not supported by map.", LedPrograms.lastError.message);
    }

    @Test
    public void stringDataMapKeepsGeneratedValuesAndSkipsIgnoredEmpty() {
        // Property a keeps the generated list 1 2; e's empty value is left out because of
        // IgnoreEmpty, while f keeps its key with an empty value.
        LedData map = LedPrograms.generate("<Root t=\"types.StringDataMap\">"
                + "<Property Name=\"a\"><Value t=\"list.GenNumbers\" To=\"2\"/></Property>"
                + "<Property Name=\"e\" IgnoreEmpty=\"Y\"><Value t=\"types.EmptyData\"/></Property>"
                + "<Property Name=\"f\"><Value t=\"types.EmptyData\"/></Property></Root>");
        assertEquals("1 2", texts(LedData.fromObject(map.getNodes("a"))));
        // Keys are sorted in a TreeSet first, so the check does not depend on the map's key order.
        assertEquals("[a, f]", new java.util.TreeSet<String>(map.getKeys()).toString());
    }
}
