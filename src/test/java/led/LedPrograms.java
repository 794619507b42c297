package led;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import led.core.Context2;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.LedRuntime;
import led.core.Reporter;
import led.core.TypeRegistry;

/**
 * Runs LED programs given as XML the way the app does: inside a stack call, loaded through
 * LedRuntime.loadStream. Reports are collected so tests can read them.
 */
public class LedPrograms {

    public static final List<String> reports = new ArrayList<String>();

    /** The error report of the last stack call, or null. */
    public static Context2.ErrorReport lastError;

    /** Collects reports; set again on each load, since the app's logger sets itself as reporter. */
    private static final Reporter COLLECTOR = new Reporter() {
        public void reportException(Exception e) { reports.add(String.valueOf(e)); }
        public void report(String msg) { reports.add(msg); }
        public void info(String msg) { reports.add(msg); }
        public boolean isEnabled() { return true; }
    };

    public static Instance load(String xml) {
        LedReporter.setReporter(COLLECTOR);
        return LedRuntime.current().loadStream(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** Loads and generates the program's root, a generator, with the given input. */
    public static LedData generate(String xml, LedData input) {
        LedRuntime rt = LedRuntime.current();
        Context2 ctx = rt.beginStackCall(input, true);
        try {
            return ((LedDataSupplier) load(xml)).getData3();
        } finally {
            lastError = ctx.getError();
            rt.endStackCall(ctx);
        }
    }

    public static LedData generate(String xml) {
        return generate(xml, LedData.empty());
    }

    /** Loads and runs the program's root, an action, with the given input. */
    public static LedData act(String xml, LedData input) {
        LedRuntime rt = LedRuntime.current();
        Context2 ctx = rt.beginStackCall(input, true);
        try {
            return ((LedDataSource) load(xml)).getData2();
        } finally {
            lastError = ctx.getError();
            rt.endStackCall(ctx);
        }
    }

    public static void loadProfiles(String name, String ptbe) throws Exception {
        TypeRegistry.getInstance().loadStream(name, true,
                new ByteArrayInputStream(ptbe.getBytes(StandardCharsets.UTF_8)));
    }
}
