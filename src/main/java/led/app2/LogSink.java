/*
 * Logging contract with one method per severity, a throwable variant, and an enabled check;
 * AppLogger implements it.
 */
package led.app2;

public interface LogSink {
    void debug(String tag, String message);
    void errorWithCause(String tag, String message, Throwable e);
    void logThrowable(String tag, Throwable throwable);
    boolean isEnabled();
    void info(String tag, String message);
    void warn(String tag, String message);
    void error(String tag, String message);
}
