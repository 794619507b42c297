/*
 * Production LedReporter that sends reports to java.util.logging at SEVERE and INFO under
 * LedReporter's class name. These overrides skip the enabled flag and null checks; the inherited
 * reportException still checks enabled first.
 */
package led.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogReporter extends LedReporter {

	private static final Logger logger = Logger.getLogger(LedReporter.class.getName());
	private static final long serialVersionUID = 1L;


	@Override
	public void report(String msg) {
		logger.log(Level.SEVERE, msg);		
	}

	@Override
	public void info(String msg) {
		logger.log(Level.INFO, msg);		
	}	
}
