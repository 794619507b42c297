/*
 * Runs small LED programs through LedPrograms and checks the text they generate or the errors they
 * report. The programs cover led.test types, scope references, expanded variables, a program file
 * under the app data folder, profiles with defaults, and inheritance types. The last test opens a
 * stack call by hand and loads two programs into it, which shows that an error in one step leaves
 * the context failed for what follows.
 */
package led.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import led.LedPrograms;

/** LED programs run through LedRuntime and TypeRegistry as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class LedRuntimeTest {

    @Test
    public void runsTypesReferencesVariablesAndExpansion() {
        // t picks led.test types; n refers to a scope item; params come as attributes and as
        // child elements; a StackVar and a Var are expanded with %$name%.
        String xml = "<Root t=\"test.InternalPTTest\" s=\"pnr\" smsg=\"traced\">"
                + "<StackVar VarName=\"vx\">5</StackVar>"
                + "<Var VarName=\"vy\">6</Var>"
                + "<ScopeItem ScopeName=\"shared\" t=\"test.Point\" X=\"3\" Y=\"4\"/>"
                + "<P><X>1</X><Y>2</Y></P>"
                + "<Point n=\"shared\"/>"
                + "<Point X=\"%$vx%\" Y=\"%$vy%\"/>"
                + "</Root>";
        // Children run in document order: the inline P gives (1,2), the Point that refers to
        // "shared" gives (3,4), and the Point with expanded vx and vy gives (5,6).
        assertEquals("(1,2);(3,4);(5,6)", LedPrograms.generate(xml).getText());
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void loadsProgramFromFileUnderTheAppData() throws Exception {
        // APP_DATA is the app's data folder under its root
        File file = new File(System.getProperty("AndroidRootPath") + "led/temp/data/prog.led");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<Prog t=\"test.InternalPTTest\"><P X=\"7\" Y=\"8\"/></Prog>"
                .getBytes(StandardCharsets.UTF_8));
        // APP_DATA/prog.led resolves to the file written above, under AndroidRootPath plus
        // led/temp/data, so its single P gives (7,8).
        assertEquals("(7,8)", LedPrograms.generate("<Root file=\"APP_DATA/prog.led\"/>").getText());
    }

    @Test
    public void profilesFillFieldsAndDefaults() throws Exception {
        LedPrograms.loadProfiles("pair.ptbe.led", "<Profiles><Profile FullName=\"Pair\">"
                + "<Field Name=\"First\"/><Field Name=\"Second\" AllowNull=\"True\"/>"
                + "<Defaults Second=\"9\"/>"
                + "<Example t=\"test.InternalPTTest\"><P><X field=\"First\"/><Y field=\"Second\"/></P></Example>"
                + "</Profile></Profiles>");
        // Second is allowed to be null and is absent in the first call, so its Defaults value 9
        // fills it; in the second call the given 5 takes its place.
        assertEquals("(4,9)", LedPrograms.generate("<Root t=\"Pair\" First=\"4\"/>").getText());
        assertEquals("(4,5)", LedPrograms.generate("<Root t=\"Pair\" First=\"4\" Second=\"5\"/>").getText());
    }

    @Test
    public void inheritanceTypesRunAsSteps() {
        // The base type puts Houston in place of the missing One; the subtype adds a third value,
        // false, and an explicit One such as Apollo replaces Houston.
        assertEquals("Houston,2", LedPrograms.generate("<Root t=\"test.InheritanceTestBase\" Two=\"2\"/>").getText());
        assertEquals("Apollo,3,false", LedPrograms.generate("<Root t=\"test.InheritanceTestSub\" One=\"Apollo\" Two=\"3\"/>").getText());
        assertEquals("Houston,3,false", LedPrograms.generate("<Root t=\"test.InheritanceTestSub\" Two=\"3\"/>").getText());
    }

    @Test
    public void unknownTypeIsReported() {
        LedPrograms.reports.clear();
        LedPrograms.load("<Root t=\"nosuch.Type\"/>");
        // The type is looked up under the led. prefix, so the report names led.nosuch.Type.
        assertTrue(LedPrograms.reports.contains("Could not find type: led.nosuch.Type"));
    }

    @Test
    public void throwingStepLeavesContextInErrorAndSkipsLaterSteps() {
        LedRuntime rt = LedRuntime.current();
        Context2 ctx = rt.beginStackCall(LedData.empty(), true);
        try {
            // X is no number, so reading it throws inside the step.
            LedDataSupplier bad = (LedDataSupplier) LedPrograms.load(
                    "<Root t=\"test.InternalPTTest\"><P X=\"x\" Y=\"1\"/></Root>");
            // Reading X as a number throws inside the step, so the program yields no data and the
            // context is marked as failed.
            assertTrue(bad.getData3().isEmpty());
            assertTrue(ctx.hasError());
            LedDataSupplier good = (LedDataSupplier) LedPrograms.load(
                    "<Root t=\"test.InternalPTTest\"><P X=\"1\" Y=\"1\"/></Root>");
            // A well-formed program loaded into the same context also yields nothing, because the
            // context still holds the error and later steps are skipped.
            assertTrue(good.getData3().isEmpty());
        } finally {
            // Closing the call in finally balances beginStackCall even when an assertion above
            // fails; here the call returns true.
            assertTrue(rt.endStackCall(ctx));
        }
    }
}
