/*
 * Tests emit steps run through LedPrograms.generate: emit.Compile expands macros and scope names
 * in LED source, and emit.AddDebugAttributes tags elements with their source position.
 * emit.GCGenerator renders a class template from a profile. The first test also runs the compiled
 * program, creating it through TypeRegistry inside a stack call opened on LedRuntime and ended in
 * a finally block.
 */
package led.emit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedRuntime;
import led.core.Context2;
import led.core.TypeRegistry;

/** Compiling LED source and generating class source from a template. */
public class EmitTest {

    /**
     * Defines a macro Pt with two arguments whose body is a Node with X and Y taken from them. A
     * reference written :Pt(1)(2) expands to that Node.
     */
    private static final String MACRO = "<Macros Definition=\"Pt(a)(b)\"><Node X=\"(a)\" Y=\"(b)\"/></Macros>";

    @Test
    public void compileExpandsMacrosAndScopeNamesIntoARunnableProgram() {
        LedData compiled = LedPrograms.generate("<Root t=\"emit.Compile\">" + MACRO
                + "<Source><Prog t=\"test.InternalPTTest\" P=\":Pt(1)(2)\">"
                + "<Point ScopeName=\"shared\" t=\"test.Point\" X=\"3\" Y=\"4\"/></Prog></Source></Root>");
        // Compile gives the named Point an n attribute holding its scope name, and adds a matching
        // ScopeItem to Prog.
        LedData prog = compiled.getFirstNode("Prog");
        assertEquals("shared", prog.getFirstNode("Point").getString("n"));
        assertEquals("shared", prog.getFirstNode("ScopeItem").getString("ScopeName"));

        // Creating and running the program needs an open stack call. endStackCall in the finally
        // block closes it even when an assertion fails.
        Context2 ctx = LedRuntime.current().beginStackCall(LedData.empty(), true);
        try {
            LedDataSupplier run = (LedDataSupplier) TypeRegistry.getInstance().createFromData(prog, null);
            // The program prints the macro point (1,2) and then the named point (3,4), separated
            // by a semicolon.
            assertEquals("(1,2);(3,4)", run.getData3().getText());
        } finally {
            LedRuntime.current().endStackCall(ctx);
        }
    }

    @Test
    public void compileReportsAnUnknownMacro() {
        LedData compiled = LedPrograms.generate("<Root t=\"emit.Compile\">" + MACRO
                + "<Source><Prog P=\":Nope(1)\"/></Source></Root>");
        // An unknown macro name makes Compile return empty data and report that expansion failed.
        assertTrue(compiled.isEmpty());
        assertTrue(LedPrograms.lastError.message.startsWith("Failed to expand macros: Could not find macro"));
    }

    @Test
    public void addDebugAttributesMarksEveryElement() {
        LedData out = LedPrograms.generate("<Root t=\"emit.AddDebugAttributes\" FileIdentifier=\"main\""
                + " XmlString=\"&lt;A&gt;&#10;  &lt;B x=&quot;1&quot;/&gt;&lt;/A&gt;\"/>");
        // Lines and columns count from 1: B sits on the second line after two spaces of indent, so
        // its column is 3. The debug attributes come before the element's own attributes.
        assertEquals("<A XML_FILE_ID=\"main\" XML_LINE=\"1\" XML_COL=\"1\">\n"
                + "  <B XML_FILE_ID=\"main\" XML_LINE=\"2\" XML_COL=\"3\" x=\"1\"/></A>", out.getText());
    }

    @Test
    public void generatorRendersTemplateWithProfile() {
        String template = "&lt;Out&gt;package &lt;%PackageName%/&gt;; class &lt;%ClassName%/&gt; {"
                + "&lt;Foreach path=&quot;Field&quot;&gt; &lt;%Name%/&gt;;&lt;/Foreach&gt;}&lt;/Out&gt;";
        LedData out = LedPrograms.generate("<Root t=\"emit.GCGenerator\" Language=\"Java\" OriginalSource=\"\""
                + " Template=\"" + template + "\"><ProfileType PackageName=\"demo\" ClassName=\"Shape\">"
                + "<Field Name=\"Width\" type=\"String\"/><Field Name=\"Height\" type=\"String\"/>"
                + "</ProfileType></Root>");
        // The package gains a led. prefix, and inside the Foreach each Field renders its Name
        // followed by a semicolon.
        assertEquals("package led.demo; class Shape { Width; Height;}", out.getText());

        // an IfEqual without a No branch renders nothing when its values differ
        String branch = template.replace(";&lt;/Foreach&gt;",
                ";&lt;IfEqual A=&quot;%Name%&quot; B=&quot;Width&quot;&gt;&lt;Yes&gt;!&lt;/Yes&gt;&lt;/IfEqual&gt;&lt;/Foreach&gt;");
        out = LedPrograms.generate("<Root t=\"emit.GCGenerator\" Language=\"Java\" OriginalSource=\"\""
                + " Template=\"" + branch + "\"><ProfileType PackageName=\"demo\" ClassName=\"Shape\">"
                + "<Field Name=\"Width\" type=\"String\"/><Field Name=\"Height\" type=\"String\"/>"
                + "</ProfileType></Root>");
        // Only Width equals the IfEqual value, so only Width gains the Yes text.
        assertEquals("package led.demo; class Shape { Width;! Height;}", out.getText());
    }
}
