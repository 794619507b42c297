/*
 * Single shared helper that formats dates in UTC as "dd.MM.yyyy HH:mm:ss", formats with any
 * pattern and zone, and parses date-only or date-time strings in a chosen zone. Every method
 * reconfigures the shared formatter and calendar fields before using them. A result depends only
 * on the call's own arguments as long as calls do not overlap.
 */
package led.core;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LedDateFormatter implements Serializable {

	private static final long serialVersionUID = 1L;
	private static volatile LedDateFormatter instance = null;
	private TimeZone utcZone;
	private GregorianCalendar utcCalendar;
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat patternFormat;
	private GregorianCalendar localCalendar;
	private static final Object lock = new Object();

	public static LedDateFormatter getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new LedDateFormatter();
				}
			}
		}

		return instance;
	}

	/**
	 * Both fixed formats use the default locale; patternFormat starts without a pattern, which
	 * formatWithPattern applies on each call.
	 */
	protected LedDateFormatter() {
		utcZone = TimeZone.getTimeZone("UTC");
		utcCalendar = new GregorianCalendar(utcZone);
		dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		patternFormat = new SimpleDateFormat();
		localCalendar = new GregorianCalendar();
	}

	public String format(Date date) {
		utcCalendar.setTime(date);
		// Attaching the UTC calendar makes the fixed format render the date in UTC.
		dateTimeFormat.setCalendar(utcCalendar);
		return dateTimeFormat.format(date);

	}

	public String formatWithPattern(Date date, String pattern, String timeZone) {
		utcCalendar.setTime(date);
		// A null or empty zone means the device default zone here, whereas parseInZone and
		// getField fall back to UTC.
		if (timeZone != null && !timeZone.isEmpty()) {
			patternFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		} else {
			patternFormat.setTimeZone(TimeZone.getDefault());
		}

		patternFormat.applyPattern(pattern);
		return patternFormat.format(date);
	}

	public Date parseWithCalendar(String date, Calendar calendar) {
		Date d = null;
		try {
			// Slashes become dots, so "01/02/2020" parses like "01.02.2020".
			date = date.replace('/', '.');
			// Up to ten characters is taken as date-only ("01.02.2020" is exactly ten); anything
			// longer uses the date-time format.
			if (date.length() <= 10) {
				dateFormat.setCalendar(calendar);
				d = dateFormat.parse(date);
			} else {
				dateTimeFormat.setCalendar(calendar);
				d = dateTimeFormat.parse(date);
			}
		} catch (ParseException e) {

		}
		// Unparsable input is swallowed and yields null.
		return d;
	}

	public Date parse(String date) {
		// Interprets the text in UTC.
		return parseWithCalendar(date, utcCalendar);
	}

	public Date parseInZone(String date, String timeZone) {
		if (timeZone == null || timeZone.isEmpty()) {
			localCalendar.setTimeZone(utcZone);
		} else {
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			localCalendar.setTimeZone(tz);
		}
		return parseWithCalendar(date, localCalendar);

	}

	/**
	 * The field is a Calendar constant such as Calendar.YEAR, read in the given zone, or in UTC
	 * when none is given.
	 */
	public int getField(int field, Date date, String timeZone) {
		if (timeZone == null || timeZone.isEmpty()) {
			localCalendar.setTimeZone(utcZone);
		} else {
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			localCalendar.setTimeZone(tz);
		}
		localCalendar.setTime(date);
		return localCalendar.get(field);
	}
}
