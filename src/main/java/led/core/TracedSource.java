package led.core;

import java.util.List;
import led.debug.DebugInfo.SourceLocation;
import led.util.PathResolver;

/**
 * A traced source support tracing by simply wrapping an existing source.
 */

public class TracedSource implements LedDataSource, LedDataSupplier {

	/**
	 * The source that is wrapped to trace output.
	 */
	private Instance target;
	
	/**
	 * Prefix to print to output, if any.
	 */
	private String tracePrefix;
	
	/**
	 * If true, check for trace var whenever getting data.
	 */
	private boolean check;
	
	/**
	 * A null tracePrefix disables output. check runs checkTrace before each read, which currently
	 * does nothing.
	 */
	public TracedSource(Instance target, String tracePrefix, boolean check) {
		this.target = target;
		this.tracePrefix = tracePrefix;
		this.check = check;
	}
	
	/**
	 * Hook for checking whether we are being traced; currently does nothing.
	 */
	private void checkTrace() {
	}
	
	@Override
	public LedData getData3() {
		if (check) {
			checkTrace();
		}
		// The target must implement LedDataSupplier here, and LedDataSource for getData2; the cast
		// fails otherwise.
		LedData data = ((LedDataSupplier) target).getData3();
		if (tracePrefix != null) {
			// The value is passed through unchanged; null is printed as "(null)".
			String text = data == null ? "(null)" : data.toString();
			LedReporter.getReporter().info(tracePrefix + text + "\n");
		}
		return data;
	}
	
	@Override
	public LedData getData2() {
		if (check) {
			checkTrace();
		}
		LedData data = ((LedDataSource) target).getData2();
		if (tracePrefix != null) {
			String text = data == null ? "(null)" : data.toString();
			LedReporter.getReporter().info(tracePrefix + text + "\n");
		}
		return data;
	}
	
	@Override
	public Instance findSource(String name) {
		// All other calls go straight to the target, so tracing affects only data reads.
		return target.findSource(name);
	}

	@Override
	public Instance getChild(String name, boolean siblingsOnly) {
		return target.getChild(name, siblingsOnly);
	}

	@Override
	public boolean isTerminal() {
		return target.isTerminal();
	}

	@Override
	public PathResolver.Match getMatchFor(String path) {
		return target.getMatchFor(path);
	}

	@Override
	public PathResolver.Match getMatchAt(int index) {
		return target.getMatchAt(index);
	}

	@Override
	public List<Object> getChildren() {
		return target.getChildren();
	}

	@Override
	public PathResolver.Node getParent() {
		return target.getParent();
	}

	@Override
	public LedData getData() {
		return target.getData();
	}

	@Override
	public SourceLocation getDebugInfo() {
		return target.getDebugInfo();
	}

	@Override
	public LedData lookupVariable(String name) {
		return target.lookupVariable(name);
	}
}
