package led.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import led.LedPrograms;
import led.app2.AppLogger;
import led.core.LedData;

/**
 * Log lines go to the log file while a LED program has logging on, and its upload stores the
 * file and its entry through the Firebase storage and database stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("firebase.storage.localRoot", storage.getRoot().getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LogManager is made once per process and keeps its file; each test is a new device
        Field instance = LogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.localRoot");
    }

    static String log(String operation, String attributes) {
        return "<Action t=\"debug.LogOperation\" Operation=\"" + operation + "\" " + attributes + "/>";
    }

    static String text(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** What the Firebase database stand-in holds, by path. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> database() throws Exception {
        Field values = com.google.firebase.database.e.class.getDeclaredField("values");
        values.setAccessible(true);
        return (Map<String, Object>) values.get(com.google.firebase.database.e.a());
    }

    @Test
    public void programLogsToTheFileAndUploadsIt() throws Exception {
        String ids = "LocationId=\"L1\" UserKey=\"U7\"";
        LedPrograms.act("<Log t=\"crux.Actions\">"
                + log("EnableUserLogs", "EnableUserLogs=\"Y\" " + ids)
                + log("UploadLogFile", ids)
                + log("EnableUserLogs", "EnableUserLogs=\"N\" " + ids)
                + "</Log>", LedData.empty());
        assertNull(LedPrograms.lastError);

        // the upload took the lines logged so far
        File[] uploaded = storage.getRoot().listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().matches("L1_U7_\\d{8}_\\d{6}_\\d{3}\\.log"));
        String lines = text(uploaded[0]);
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ";
        assertTrue(lines, lines.matches(time + "\\[INF\\] LogOperation LogOperation doAct operation: UploadLogFile computeUserKeyU7\n"
                + time + "\\[WRN\\] LogManager LogManager - putLogFileInStorage\n"));
        // and recorded it in the database under the location and user
        Map<String, Object> values = database();
        String key = null;
        for (String path : values.keySet()) {
            if (path.startsWith("logs/L1/U7/")) key = path;
        }
        LogEntry entry = (LogEntry) values.get(key);
        assertEquals(android.net.Uri.fromFile(uploaded[0]).toString(), entry.message);
        assertEquals("Android", entry.platform);

        // the uploaded lines were removed; lines up to switching logging off went to a new file
        String local = text(LogManager.getInstance().getLogFile());
        assertFalse(local, local.contains("doAct operation: UploadLogFile"));
        assertTrue(local, local.contains("[INF] LogOperation LogOperation EnableUserLogs computeEnableUserLogs false"));
        AppLogger.getInstance().debug("LoggingTest", "after logging was switched off");
        assertFalse(text(LogManager.getInstance().getLogFile()).contains("switched off"));
    }

    @Test
    public void aFailedLoadLogsTheNextLoadsAndThenUploadsThem() throws Exception {
        String[] loads = {"Y", "N", "Y", "Y"};
        for (String successful : loads) {
            LedPrograms.act(log("EnableLastLoadSuccessfulLogs", "LastLoadSuccessful=\"" + successful
                    + "\" LocationId=\"L2\" UserKey=\"U8\""), LedData.empty());
        }
        // the first load only sets logging up; the failed one starts the count, which each load advances
        assertEquals(3, LogManager.getInstance().getFailedLoadCount());
        assertEquals(0, storage.getRoot().listFiles().length);
        assertTrue(text(LogManager.getInstance().getLogFile()).contains("computeLastLoadSuccessful true"));

        LedPrograms.act(log("EnableLastLoadSuccessfulLogs", "LastLoadSuccessful=\"Y\" LocationId=\"L2\" UserKey=\"U8\""),
                LedData.empty());
        File[] uploaded = storage.getRoot().listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().startsWith("L2_U8_"));
        assertTrue(text(uploaded[0]).contains("computeLastLoadSuccessful true"));
        assertEquals(0, LogManager.getInstance().getFailedLoadCount());
    }
}
