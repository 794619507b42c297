package led.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import led.LedPrograms;
import led.core.LedData;

/** io.ToFile, FromFile, FileQuery and FileOperation on paths under the app's root. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Test
    public void writesReadsListsAndDeletesUnderTheAppRoot() throws Exception {
        LedPrograms.act("<Root t=\"crux.Actions\">"
                + "<Action t=\"crux.ToIAction\"><Source t=\"io.ToFile\" Path=\"APP_DATA/notes/a.xml\">"
                + "<Source t=\"crux.AsData\"><Data><To>ann</To></Data></Source></Source></Action>"
                + "<Action t=\"crux.ToIAction\"><Source t=\"io.ToFile\" Path=\"APP_DATA/notes/b.json\" DataFormat=\"JSON\">"
                + "<Source t=\"crux.AsData\" Inline=\"N\" SourceType=\"JSON\" Source='{\"to\":\"bob\"}'/></Source></Action>"
                + "<Action t=\"crux.ToIAction\"><Source t=\"io.ToFile\" Path=\"APP_DATA/notes/c.txt\">"
                + "<Source t=\"crux.AsString\" Value=\"hello\"/></Source></Action>"
                + "</Root>", LedData.empty());
        File notes = new File(System.getProperty("AndroidRootPath") + "led/temp/data/notes");
        assertEquals("hello", new String(Files.readAllBytes(new File(notes, "c.txt").toPath()), StandardCharsets.UTF_8));

        assertEquals("ann", LedPrograms.generate("<Root t=\"io.FromFile\" Path=\"APP_DATA/notes/a.xml\"/>").getString("To"));
        assertEquals("bob", LedPrograms.generate("<Root t=\"io.FromFile\" Path=\"APP_DATA/notes/b.json\" DataFormat=\"JSON\"/>").getString("to"));
        assertEquals("hello", LedPrograms.generate("<Root t=\"io.FromFile\" Path=\"APP_DATA/notes/c.txt\" AsString=\"Y\"/>").getText());
        assertEquals("[a.xml]", LedPrograms.generate("<Root t=\"io.FileQuery\" Operation=\"List\" Path=\"APP_DATA/notes\" Ext=\".xml\"/>").toList().toString());
        assertEquals("true", LedPrograms.generate("<Root t=\"io.FileQuery\" Operation=\"Exists\" Path=\"APP_DATA/notes/a.xml\"/>").getText());

        LedPrograms.act("<Root t=\"io.FileOperation\" Operation=\"Delete\" Path=\"APP_DATA/notes/a.xml\"/>", LedData.empty());
        assertFalse(new File(notes, "a.xml").exists());
        assertEquals("false", LedPrograms.generate("<Root t=\"io.FileQuery\" Operation=\"Exists\" Path=\"APP_DATA/notes/a.xml\"/>").getText());
        LedPrograms.generate("<Root t=\"io.FromFile\" Path=\"APP_DATA/notes/a.xml\"/>");
        assertEquals("File " + notes + "/a.xml is missing", LedPrograms.lastError.message);

        // Delete is the only file operation
        LedPrograms.act("<Root t=\"io.FileOperation\" Operation=\"Copy\" Path=\"APP_DATA/notes/c.txt\"/>", LedData.empty());
        assertEquals("Unknown file operation: Copy", LedPrograms.lastError.message);
        // deleting a folder empties it
        LedPrograms.act("<Root t=\"io.FileOperation\" Operation=\"Delete\" Path=\"APP_DATA/notes\"/>", LedData.empty());
        assertEquals("[]", LedPrograms.generate("<Root t=\"io.FileQuery\" Operation=\"List\" Path=\"APP_DATA/notes\"/>").toList().toString());
        assertTrue(notes.isDirectory());
    }
}
