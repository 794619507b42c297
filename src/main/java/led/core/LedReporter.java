package led.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import led.util.FileUtil;

/**
 * Default Reporter that prints to stderr and stdout, and also the global holder of the active
 * Reporter. The active reporter is created lazily on first getReporter, as LogReporter in
 * production or as this class otherwise, unless setReporter installed another. The static enabled
 * flag is shared by all instances and is overwritten by setReporter.
 */
public class LedReporter implements Serializable, Reporter {
	private static final long serialVersionUID = 1L;
	private static volatile Reporter reporter = null;
	private static final Object lock = new Object();
	private boolean exitOnError=false;
	private static boolean enabled = true;

	
	protected LedReporter() {
		
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public static void setReporter(Reporter reporter) {
		LedReporter.reporter = reporter;
		// Whatever the installed reporter reports as enabled becomes the shared flag used by every
		// LedReporter.
		enabled = reporter.isEnabled();
	}
	
	/**
	 * The method gets an instance of reporter.
	 * The instance is a singleton.
	 * @return reporter
	 */
	public static Reporter getReporter() {
		if (reporter==null) {
			synchronized (lock) {
				if (reporter == null) {
					// Double-checked locking on a volatile field, so only one default reporter is
					// created.
					reporter = (FileUtil.isProduction()) ? new LogReporter() : new LedReporter();
				}
			}
		}
		return reporter;
	}
	
	@Override
	public void reportException(Exception e) {
		 if(enabled) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Autoflush on the writer makes the stack trace reach the buffer before it is read.
			e.printStackTrace(new PrintWriter(baos, true));
			report(baos.toString());
		 }	 
	}
	
	@Override
	public void report(String msg) {
		if (msg!=null) {
			if(enabled) System.err.println(msg);
		}
		// The exit check runs even for a null message or when reporting is disabled.
		if (exitOnError) System.exit(1);
	}

	@Override
	public void info(String msg) {
		if (msg!=null && enabled) System.out.println(msg);
	}

}
