/*
 * Record holding a log message and a platform name, which the two-argument constructor always sets
 * to "Android".
 */
package led.debug;

import com.google.firebase.database.f;

@f
public class LogEntry {
    public String message;
    public String platform;

    public LogEntry(){
    }

    public LogEntry(String message, String messageId) {
        this.message = message;
        this.platform = "Android";
    }
}
