/*
 * Runs programs built from crux.Switch, Case, IfElse and Validate, with the input given as a plain
 * value or parsed JSON. Switch actions record the branch they take by setting stack variables, and
 * a Result reads them back as text. The tests check which branch runs for a given input, that only
 * the chosen IfElse branch has to exist, and that Validate reports its message yet still returns
 * the source data.
 */
package led.crux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** crux.IfElse, Switch, Case, SwitchSource and Validate. */
public class ConditionalsTest {

    @Test
    public void switchesOnInputAndValidatesResult() {
        String xml = "<Root t=\"crux.SwitchSource\">"
                + "<StackVar VarName=\"picked\">none</StackVar>"
                + "<StackVar VarName=\"other\">none</StackVar>"
                + "<StackVar VarName=\"ok\">Y</StackVar>"
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Switch\">"
                + "<Case Value=\"a\"><Action t=\"crux.SetVar\" Name=\"picked\"><Value>A</Value></Action></Case>"
                + "<Case Value=\"b\"><Action t=\"crux.SetVar\" Name=\"picked\"><Value>B</Value></Action></Case>"
                + "<Default t=\"crux.SetVar\" Name=\"picked\"><Value>D</Value></Default>"
                + "</Action></Target>"
                // harmless mistake: no Default and no matching Case, so nothing runs
                + "<Target t=\"crux.ToISource\"><Action t=\"crux.Switch\">"
                + "<Case Value=\"z\"><Action t=\"crux.SetVar\" Name=\"other\"><Value>Z</Value></Action></Case>"
                + "</Action></Target>"
                // No is missing too, which only matters when it is chosen
                + "<Result t=\"crux.IfElse\" Condition=\"%$ok%\">"
                + "<Yes t=\"crux.Validate\" Condition=\"True\" Message=\"never\">"
                + "<Source t=\"crux.AsString\" Value=\"%$picked%-%$other%\"/></Yes>"
                + "</Result></Root>";
        // Input b matches the second Case, so picked becomes B. The second Switch finds no Case
        // for b, so other stays none. ok is Y, so Yes runs, and Validate's True condition reports
        // no error.
        assertEquals("B-none", LedPrograms.generate(xml, LedData.fromObject("b")).getText());
        assertNull(LedPrograms.lastError);
        // q matches neither Case, so the Default sets picked to D.
        assertEquals("D-none", LedPrograms.generate(xml, LedData.fromObject("q")).getText());
    }

    @Test
    public void ifElseGeneratesNoBranchAndFailsOnMissingChosenBranch() {
        String xml = "<Root t='crux.IfElse' Condition='%.%'><No t='crux.AsString' Value='no:%.%'/></Root>";
        // Condition %.% expands to the input itself, so N chooses No, whose value gives no:N.
        assertEquals("no:N", LedPrograms.generate(xml, LedData.fromObject("N")).getText());
        assertNull(LedPrograms.lastError);
        assertTrue(LedPrograms.generate(xml, LedData.fromObject("Y")).isEmpty());
        // Y chooses Yes, which is absent, so the output is empty and the error names the missing
        // branch.
        assertTrue(LedPrograms.lastError.message.contains("Failed to generate \"Yes\" since it is null"));
    }

    @Test
    public void validateReportsMessageButPassesDataOn() {
        String xml = "<Root t='crux.Validate' Condition='%ok%' Message='bad %v%'><Source t='crux.AsString' Value='%v%'/></Root>";
        // The condition expands to F, so the expanded Message "bad 7" becomes lastError, yet the
        // Source text 7 is still returned.
        assertEquals("7", LedPrograms.generate(xml, LedData.LedDataParser.parseJson("{\"ok\":\"F\",\"v\":\"7\"}")).getText());
        assertEquals("bad 7", LedPrograms.lastError.message);
    }

    @Test
    public void switchRunsOnlyTheFirstMatchingCase() {
        String xml = "<Root t='crux.SwitchSource'><StackVar VarName='p'>-</StackVar>"
                + "<Target t='crux.ToISource'><Action t='crux.Switch'>"
                + "<Case Value='a'><Action t='crux.SetVar' Name='p'><Value t='crux.AsString' Value='%$p%1'/></Action></Case>"
                + "<Case Value='a'><Action t='crux.SetVar' Name='p'><Value t='crux.AsString' Value='%$p%2'/></Action></Case>"
                + "</Action></Target>"
                + "<Result t='crux.AsString' Value='%$p%'/></Root>";
        // Both Cases match a, but the result -1 shows that only the first one appended; if both
        // had run, the result would be -12.
        assertEquals("-1", LedPrograms.generate(xml, LedData.fromObject("a")).getText());
    }
}
