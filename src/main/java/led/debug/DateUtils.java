package led.debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for the log: the time of a log line, a time stamp that can stand in a file name, and
 * any time in a given pattern.
 */
public class DateUtils {

	public static String format(long timeMillis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
	}

	public static String now() {
		return format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static String fileTimestamp() {
		return format(System.currentTimeMillis(), "yyyyMMdd_HHmmss_SSS");
	}
}
