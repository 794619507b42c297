/*
 * Sends tagged log messages both to Android logcat and to LogManager's log file, and also serves
 * as the core Reporter. Its constructor registers it with LedReporter, so core-library reports go
 * through the same path under the "CompApp" tag. Logcat output depends on the enabled flag and,
 * for message-based calls, on a non-empty message, while the file write happens on every call. An
 * info report starting with "EnsureZappSaved" records, once, the time elapsed since this logger
 * was created.
 */
package led.app2;

import android.text.TextUtils;
import android.util.Log;

import led.core.LedReporter;
import led.core.Reporter;
import led.debug.LogManager;
import led.util.Timer2;

public class AppLogger implements LogSink, Reporter {
    /**
     * Created lazily with double-checked locking; volatile makes other threads see a fully built
     * instance.
     */
    private static volatile AppLogger instance = null;
    private static final Object lock = new Object();
    private boolean enabled = true;
    private Timer2 timer;

    private AppLogger() {
        // Replaces whatever reporter LedReporter held, and copies this logger's enabled value into
        // LedReporter's shared flag.
        LedReporter.setReporter(this);
        // Timing starts at the first getInstance call; recordLoadTime reads and then discards it.
        timer = Timer2.create();
    }

    public static LogSink getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppLogger();
                }
            }
        }

        return instance;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void debug(String tag, String message) {
        if (isLoggable(message)) {
            Log.d(tag, message);
        }

        // The file write is not gated, so it runs even when logging is disabled or the message is
        // empty.
        LogManager.getInstance().writeLog("[DBG]", tag + " " + message);
    }

    @Override
    public void info(String tag, String message) {
        if (isLoggable(message)) {
            Log.i(tag, message);
        }

        LogManager.getInstance().writeLog("[INF]", tag + " " + message);
    }

    @Override
    public void warn(String tag, String message) {
        if (isLoggable(message)) {
            Log.w(tag, message);
        }

        LogManager.getInstance().writeLog("[WRN]", tag + " " + message);
    }

    @Override
    public void error(String tag, String message) {
        if (isLoggable(message)) {
            Log.e(tag, message);
        }

        LogManager.getInstance().writeLog("[ERR]", tag + " " + message);
    }

    @Override
    public void logThrowable(String tag, Throwable throwable) {
        if (enabled) {
            // Only the enabled flag is checked here, because there is no message text to test.
            Log.e(tag, "", throwable);
        }

        LogManager.getInstance().writeLog("[ERR]", tag + " " + throwable);
    }

    @Override
    public void errorWithCause(String tag, String message, Throwable cause) {
        if (isLoggable(message)) {
            Log.e(tag, message, cause);
        }

        LogManager.getInstance().writeLog("[ERR]", tag + " " + message + " " + cause);
    }

    private boolean isLoggable(String message) {
        return enabled && !TextUtils.isEmpty(message);
    }

    @Override
    public void reportException(Exception e) {
        // The empty message makes isLoggable false, so the exception reaches only the file log, as
        // "CompApp", two spaces and the exception's toString.
        errorWithCause("CompApp", "", e);
    }

    @Override
    public void report(String msg) {
        error("CompApp", msg);
    }

    @Override
    public void info(String msg) {
        info("CompApp", msg);

        recordLoadTime(msg);
    }

    private void recordLoadTime(String msg) {
        try {
            if (!TextUtils.isEmpty(msg)) {
                // The timer is set to null after the first match, so the load time is measured
                // only once.
                if (msg.startsWith("EnsureZappSaved") && timer != null) {
                    long time = timer.logElapsed("TimeMeasurement: appLoadTime");
                    // When logcat logging is disabled, the measured time is still written to
                    // logcat directly.
                    if (!enabled) {
                        Log.i("CompApp", "TimeMeasurement: appLoadTime time: " + time);
                    }

                    timer = null;
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }
}
