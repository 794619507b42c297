/*
 * Runs small LED programs, written as XML strings, through LedPrograms.generate and checks the
 * text they produce for is.All, is.One, is.Equal, is.Not and crux.Compare. Each ScopeItem's result
 * is named by its ScopeName and spliced into the crux.AsString Value through %{name}%, so one
 * comma-joined string carries several results at once. LedPrograms.lastError is read straight
 * after the generate call it concerns.
 */
package led.is;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import led.LedPrograms;
import led.core.LedData;

/** is.All, One, Not, Equal and crux.Compare (with list.StringComperator). */
public class PredicatesTest {

    /**
     * With input "apple", all is true because Equal matches and Not N holds. one is true through
     * its second Equal, which ignores white space so " a b " meets "ab". cmp compares apple with
     * banana and gives -1. num gives 1 because 10 and 9 are read as integers, whereas as text "10"
     * sorts before "9".
     */
    private static final String PROGRAM = "<Root t=\"crux.AsString\" Value=\"%{all}%,%{one}%,%{cmp}%,%{num}%\">"
            + "<ScopeItem ScopeName=\"all\" t=\"is.All\">"
            + "<Condition t=\"is.Equal\" To=\"apple\"/>"
            + "<Condition t=\"is.Not\" Condition=\"N\"/>"
            + "</ScopeItem>"
            + "<ScopeItem ScopeName=\"one\" t=\"is.One\">"
            // harmless mistake: To is missing, so x is compared with nothing
            + "<Condition t=\"is.Equal\" Source=\"x\"/>"
            + "<Condition t=\"is.Equal\" IgnoreWhite=\"True\"><Source> a b </Source><To>ab</To></Condition>"
            + "</ScopeItem>"
            + "<ScopeItem ScopeName=\"cmp\" t=\"crux.Compare\" To=\"banana\"/>"
            + "<ScopeItem ScopeName=\"num\" t=\"crux.Compare\" Source=\"10\" To=\"9\">"
            + "<Comperator t=\"list.StringComperator\" AsIntegers=\"True\"/></ScopeItem>"
            + "</Root>";

    @Test
    public void combinesConditionsAndCompares() {
        assertEquals("true,true,-1,1", LedPrograms.generate(PROGRAM, LedData.fromObject("apple")).getText());
        assertNull(LedPrograms.lastError);
        // With "banana" only all and cmp change: Equal to apple fails, and banana compared with
        // itself gives 0.
        assertEquals("false,true,0,1", LedPrograms.generate(PROGRAM, LedData.fromObject("banana")).getText());
    }

    @Test
    public void allAndOneStopAtTheDecidingCondition() {
        // the second conditions would report an error if they ran
        String xml = "<Root t='crux.AsString' Value='%{all}%,%{one}%'>"
                + "<ScopeItem ScopeName='all' t='is.All'><Condition>N</Condition>"
                + "<Condition t='crux.Validate' Condition='N' Message='all went on'/></ScopeItem>"
                + "<ScopeItem ScopeName='one' t='is.One'><Condition>Y</Condition>"
                + "<Condition t='crux.Validate' Condition='N' Message='one went on'/></ScopeItem>"
                + "</Root>";
        // All stops at its first false condition (N) and One at its first true one (Y), so neither
        // crux.Validate runs and lastError stays null.
        assertEquals("false,true", LedPrograms.generate(xml).getText());
        assertNull(LedPrograms.lastError);
    }

    @Test
    public void equalComparesMapsBySourceKeysAtEveryLevel() {
        // Equal walks the keys of its Source map only. m1 against m2 holds, because m2's extra key
        // b is never looked at. m2 against m1 fails on b. m1 against m3 fails on the nested c.d, 2
        // against 3.
        String xml = "<Root t='crux.AsString' Value='%{sub}%,%{sup}%,%{deep}%'>"
                + map("m1", "{\"a\":\"1\",\"c\":{\"d\":\"2\"}}")
                + map("m2", "{\"a\":\"1\",\"b\":\"5\",\"c\":{\"d\":\"2\"}}")
                + map("m3", "{\"a\":\"1\",\"c\":{\"d\":\"3\"}}")
                + equal("sub", "m1", "m2") + equal("sup", "m2", "m1") + equal("deep", "m1", "m3")
                + "</Root>";
        assertEquals("true,false,false", LedPrograms.generate(xml).getText());
    }

    private static String map(String name, String json) {
        // Builds a scope item that parses the JSON text into data under the given name; the JSON
        // may hold no single quote, as the attribute is single-quoted.
        return "<ScopeItem ScopeName='" + name + "' t='crux.AsData' SourceType='JSON' Inline='N' Source='" + json + "'/>";
    }

    private static String equal(String name, String source, String to) {
        // Builds an is.Equal whose Source and To are looked up by name among the scope items that
        // map creates.
        return "<ScopeItem ScopeName='" + name + "' t='is.Equal'><Source t='crux.NamedISource' Name='" + source
                + "'/><To t='crux.NamedISource' Name='" + to + "'/></ScopeItem>";
    }
}
