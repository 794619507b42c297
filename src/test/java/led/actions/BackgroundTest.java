/*
 * Runs LED programs through LedPrograms.act that declare a background queue as a ScopeItem named
 * "bg" and registered as the global "bgq", then add actions to it. Each queued action's AfterDone
 * writes "{bg}/<name>" as the original input's n, a colon and the Result. Whether that variable
 * exists, and its text, shows whether and when the action finished. The runtime and the collected
 * reports are static, so both are reset before each test. The tests depend on timing: await polls
 * in 10 ms steps, and each one idles the main looper.
 */
package led.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import led.LedPrograms;
import led.android.MainActivity;
import led.core.Instance;
import led.core.LedData;
import led.core.LedRuntime;

/** actions.BackgroundActions, BackgroundAction, ClearBackground, ShutdownBackground, PendEvent, Sleep, WaitUntil. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** A queue "bg" (global "bgq") and the given actions. */
    private static void run(String queueAttrs, String actions) throws Exception {
        LedPrograms.act("<Root t=\"crux.Actions\"><ScopeItem ScopeName=\"bg\" t=\"actions.BackgroundActions\" global=\"bgq\" "
                + queueAttrs + "/>" + actions + "</Root>", LedData.LedDataParser.parseXml("<I n=\"7\"/>"));
    }

    /**
     * attrs goes into the tag as written, so an empty string adds no attributes. AfterDone writes
     * into the queue's scope through {bg}/, which is where await looks.
     */
    private static String bg(String manager, String attrs, String inBackground, String afterDoneVar) {
        return "<Action t=\"actions.BackgroundAction\" ManagerName=\"" + manager + "\" " + attrs + ">" + inBackground
                + "<AfterDone t=\"crux.SetVar\" Name=\"{bg}/" + afterDoneVar + "\" Value=\"%Original/n%:%Result%\"/></Action>";
    }

    /** Lets the queue's threads and the main looper run until the queue holds var, or millis pass. */
    private static String await(String var, int millis) throws Exception {
        // Polls millis / 10 times, each about 10 ms apart: 2000 allows up to 200 polls, and 10
        // allows exactly one. A negative result is therefore only as strong as the wait it was
        // given.
        for (int i = 0; i < millis / 10; i++) {
            // Runs whatever is posted to the main looper before each check, so results delivered
            // through it can arrive.
            ShadowLooper.idleMainLooper();
            // The null check lets polling go on while "bgq" is not registered.
            Instance queue = LedRuntime.current().findGlobal("bgq");
            LedData value = queue == null ? null : queue.lookupVariable(var);
            if (value != null) {
                return value.getText();
            }
            Thread.sleep(10);
        }
        // Null means the variable never appeared within the given time.
        return null;
    }

    @Before
    public void freshRuntime() {
        // The runtime is static and outlives each test, so each test starts from a new one.
        LedRuntime.reset();
        LedPrograms.reports.clear();
    }

    @Test
    public void queueRunsActionsInBackgroundThenAfterDone() throws Exception {
        run("MaxConcurrent=\"2\"", bg("bg", "", "<InBackground t=\"actions.Sleep\" IntervalMS=\"20\"/>", "a")
                + bg("bg", "Priority=\"1\"", "<InBackground t=\"crux.SetVar\" Name=\"x\" Value=\"1\"/>", "b")
                + bg("bg", "Unsafe=\"True\"", "<InBackground t=\"crux.SetVar\" Name=\"x\" Value=\"1\"/>", "u")
                + bg("bg", "Priority=\"9\"", "<InBackground t=\"crux.SetVar\" Name=\"x\" Value=\"1\"/>", "c"));
        assertNull(LedPrograms.lastError);
        // Original is the input when queued; Sleep gives no Result, so %Result% stays as written.
        assertEquals("7:%Result%", await("a", 2000));
        // The queue is one of those that MainActivity shuts down.
        assertTrue(MainActivity.backgroundQueues.contains(LedRuntime.current().findGlobal("bgq")));
        // The Result of crux.SetVar is expected to read "true".
        assertEquals("7:true", await("b", 2000));
        // An Unsafe action is dropped; priority 9 is out of range and reported.
        assertNull(await("u", 100));
        assertNull(await("c", 10));
        // The report must match this exact text.
        assertTrue(LedPrograms.reports.contains("Accessing priority queue 9 while there are only 5"));
    }

    @Test
    public void categoryWaitsForItsRunningActionAndClearDropsPending() throws Exception {
        // With MaxConcurrent 2, a and d run together, while b shares category "c" with a and must
        // wait. The clear names "C" in upper case, yet b is still expected to be dropped.
        run("MaxConcurrent=\"2\"", bg("bg", "Category=\"c\"", "<InBackground t=\"actions.Sleep\" IntervalMS=\"300\"/>", "a")
                + bg("bg", "Category=\"c\"", "<InBackground t=\"actions.Sleep\" IntervalMS=\"1\"/>", "b")
                + bg("bg", "Category=\"d\"", "<InBackground t=\"actions.Sleep\" IntervalMS=\"1\"/>", "d")
                + "<Action t=\"actions.ClearBackground\" ManagerName=\"bg\" Category=\"C\"/>");
        // d runs beside a; b waited for a's category and was cleared.
        assertEquals("7:%Result%", await("d", 2000));
        // a sleeps for 300 ms, so one 10 ms poll must still find nothing.
        assertNull(await("a", 10));
        assertEquals("7:%Result%", await("a", 2000));
        // b was pending when the clear ran, so it never writes its result.
        assertNull(await("b", 200));
    }

    @Test
    public void aFailingActionFreesItsSlot() throws Exception {
        // the first action has no InBackground, so running it fails
        run("MaxConcurrent=\"1\"", "<Action t=\"actions.BackgroundAction\" ManagerName=\"bg\"/>"
                + bg("bg", "", "<InBackground t=\"actions.Sleep\" IntervalMS=\"1\"/>", "b"));
        // With a single slot, b can only run if the failed action gave its slot back.
        assertEquals("7:%Result%", await("b", 2000));
    }

    @Test
    public void shutdownStopsTheQueue() throws Exception {
        run("MaxConcurrent=\"1\"", bg("bg", "", "<InBackground t=\"actions.Sleep\" IntervalMS=\"1\"/>", "a")
                + "<Action t=\"actions.ShutdownBackground\" ManagerName=\"bg\"/>"
                + bg("bg", "", "<InBackground t=\"actions.Sleep\" IntervalMS=\"1\"/>", "b"));
        assertEquals("7:%Result%", await("a", 2000));
        // b was queued after the shutdown, so it is expected never to run.
        assertNull(await("b", 200));
    }

    @Test
    public void pendEventRunsWhenPendingCallsRun() throws Exception {
        run("", "<Action t=\"actions.PendEvent\"><Action t=\"crux.SetVar\" Name=\"{bg}/p\" Value=\"%n%\"/>"
                + "<Params t=\"crux.AsData\"><Data n=\"5\"/></Params></Action>");
        assertNull(LedRuntime.current().findGlobal("bgq"));
        // Nothing is expected to be left pending, yet p already holds 5, taken from the n of the
        // event's Params.
        assertFalse(LedRuntime.current().runPending());
        assertEquals("5", await("p", 10));
    }

    @Test
    public void afterDoneRunsWhenItsActionIsDoneAlsoBehindAPendedEvent() throws Exception {
        run("MaxConcurrent=\"1\"", "<Action t=\"actions.PendEvent\"><Action t=\"crux.SetVar\" Name=\"{bg}/p\" Value=\"%n%\"/>"
                + "<Params t=\"crux.AsData\"><Data n=\"5\"/></Params></Action>"
                + bg("bg", "", "<InBackground t=\"actions.Sleep\" IntervalMS=\"1\"/>", "a"));
        assertEquals("7:%Result%", await("a", 2000));
        assertEquals("5", await("p", 10));
    }

    @Test
    public void sleepAndWaitUntilBlockTheCaller() throws Exception {
        long start = System.currentTimeMillis();
        // WaitUntil tests its condition every 50 ms; the condition counts its tests and holds at the third.
        LedPrograms.act("<Root t=\"crux.Actions\"><Action t=\"actions.Sleep\" IntervalMS=\"100\"/>"
                + "<Action t=\"actions.WaitUntil\" TestIntervalMS=\"50\"><StackVar VarName=\"i\">0</StackVar>"
                + "<Condition t=\"crux.While\" MaxIterations=\"1\">"
                + "<Do t=\"crux.SetVar\" Name=\"i\"><Value t=\"math.IntegerOperation\" Operator=\"inc\" Operand1=\"%$i%\"/></Do>"
                + "<Result t=\"is.Equal\" Source=\"%$i%\" To=\"3\"/></Condition></Action></Root>", LedData.empty());
        long took = System.currentTimeMillis() - start;
        assertNull(LedPrograms.lastError);
        // Sleep takes 100 ms. WaitUntil's condition holds on its third test (i runs 1, 2, 3), with
        // two 50 ms waits in between, so the total is at least 200 ms. The 2000 ms limit catches a
        // hang.
        assertTrue(took >= 200 && took < 2000);
    }
}
