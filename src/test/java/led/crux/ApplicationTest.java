/*
 * Runs crux.Application programs that register profiles both inline, as PTBE elements, and from
 * temporary .ptbe.led files. Other programs then use the registered names as types. Registration
 * is a side effect of generate, so each later program depends on the earlier call in the same
 * test. The second test checks that a file which cannot be read sets lastError and that the next
 * file still loads.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** crux.Application registers PTBEs given inline and from files. */
public class ApplicationTest {

    @Test
    public void registersInlineAndFileProfiles() throws Exception {
        // A real temporary file is needed because PTBEsFromFile takes an absolute path.
        File file = File.createTempFile("bye", ".ptbe.led");
        Files.write(file.toPath(), ("<Profiles><Profile FullName=\"AppTestBye\"><Field Name=\"Who\"/>"
                + "<Example t=\"crux.AsString\"><Value field=\"Who\"/></Example>"
                + "</Profile></Profiles>").getBytes(StandardCharsets.UTF_8));
        // harmless mistake: Main is missing and defaults to Placeholder
        String app = "<App t=\"crux.Application\" Name=\"Demo\">"
                + "<PTBE FullName=\"AppTestHi\"><Field Name=\"Who\"/>"
                + "<Example t=\"crux.AsString\"><Value field=\"Who\"/></Example></PTBE>"
                + "<PTBEsFromFile>" + file.getAbsolutePath() + "</PTBEsFromFile>"
                + "</App>";
        // The output is the Name, then a line break, then the result of Main, which is Placeholder
        // when Main is absent.
        assertEquals("Demo" + System.lineSeparator() + "Placeholder", LedPrograms.generate(app).getText());
        assertNull(LedPrograms.lastError);

        String use = "<Root t=\"crux.AsString\" Value=\"%{hi}%/%{bye}%\">"
                + "<ScopeItem ScopeName=\"hi\" t=\"AppTestHi\" Who=\"ann\"/>"
                + "<ScopeItem ScopeName=\"bye\" t=\"AppTestBye\" Who=\"bye bob\"/></Root>";
        // Each ScopeItem builds its registered profile with its own Who value, and %{hi}% and
        // %{bye}% expand to the text of those items.
        assertEquals("ann/bye bob", LedPrograms.generate(use, LedData.empty()).getText());
    }

    @Test
    public void missingPtbeFileIsReportedAndLaterFilesStillLoad() throws Exception {
        File file = File.createTempFile("later", ".ptbe.led");
        Files.write(file.toPath(), ("<Profiles><Profile FullName=\"AppTestLater\">"
                + "<Example t=\"crux.AsString\" Value=\"later\"/></Profile></Profiles>").getBytes(StandardCharsets.UTF_8));
        String app = "<App t='crux.Application'>"
                + "<PTBEsFromFile>" + file.getAbsolutePath() + ".missing</PTBEsFromFile>"
                + "<PTBEsFromFile>" + file.getAbsolutePath() + "</PTBEsFromFile></App>";
        LedPrograms.generate(app);
        // The first path ends in .missing, so loading it fails and lastError holds the failure
        // message.
        assertTrue(LedPrograms.lastError.message.startsWith("Failed loading PTBEs from "));
        // AppTestLater comes only from the second file, which shows that loading continued after
        // the failure.
        assertEquals("later", LedPrograms.generate("<Root t='AppTestLater'/>").getText());
    }
}
