/*
 * Contract for reporting errors, exceptions and info messages, plus an enabled check.
 */
package led.core;

public interface Reporter {

	void reportException(Exception e);

	void report(String msg);

	boolean isEnabled();

	void info(String msg);

}
