package led.core;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Represents the runtime environment of a thread.
 */
public class LedRuntime {

	/**
	 * Mapping of thread ids to contexts.
	 */
	private static HashMap<Long,LedRuntime> runtimes = null;
	
	/**
	 * The current Stack context.
	 */
	private Context2 currentContext = null;
	
	/**
	 * The error report from the last run.
	 */
	private Context2.ErrorReport lastError = null;

	/**
	 * A stack of contexts that have been pushed
	 */
	private Stack<Context2> contextStack = new Stack<Context2>();

	/**
	 * Mapping of global object names to instances.
	 */
	private Map<String,Instance> globals = new HashMap<String,Instance>();
	
	private static class PendingCall {
		LedDataSource source;
		LedData data;
		
		public PendingCall(LedDataSource source, LedData data) {
			this.source = source;
			this.data = data;
		}
	}
	
	/**
	 * A list of LedDataSources that are pending processing.
	 */
	private LinkedList<PendingCall> pendingCalls = new LinkedList<PendingCall>();
	
	/**
	 * Used to allow retrieval of the context for the current thread.
	 * 
	 * @param threadId	The id of the thread to retrieve.
	 * 
	 * @return The LedRuntime for the given thread.
	 */
	public synchronized static LedRuntime forThread(long threadId) {
		// The map is created lazily, including after reset. Because the method is synchronized on
		// the class, concurrent first lookups for a thread create only one runtime.
		if (runtimes == null) {
			runtimes = new HashMap<Long,LedRuntime>();
		}
		LedRuntime node = runtimes.get(threadId);
		if (node == null) {
			node = new LedRuntime();
			runtimes.put(threadId, node);
		}
		
		return node;
	}
	
	/**
	 * Resets user defined data in the runtime (variables, instances, etc).
	 * After reset, the runtimes will lose all user defined data.
	 */
	public synchronized static void reset() {
		// Dropping the map discards all runtimes with their contexts, globals and pending calls.
		// Each thread gets a fresh runtime on its next lookup.
		runtimes = null;
	}
	
	public static LedRuntime current() {
		// Runtimes are keyed by thread id, so a runtime stays in the map after its thread ends,
		// until reset.
		return forThread(Thread.currentThread().getId());
	}
	
	/**
	 * Loads the instance tree from the given stream.
	 * 
	 * @param str	The stream to read from.
	 * @param parent	The parent instance.
	 * 
	 * @return	The instance tree for the LED data in the stream.
	 */
	public Instance loadStream(InputStream str, Instance parent) {
		return TypeRegistry.getInstance().loadFromStream(str, parent);
	}
	
	/**
	 * Returns the stack context at the top of the context stack.
	 * 
	 * @return The current stack context.
	 */
	public Context2 getContextStack() {
		// Null when no stack call is active on this runtime.
		return currentContext;
	}
	
	/**
	 * Starts a new call to the given root node.
	 * 
	 * @param node		The root node to start the stack call at.
	 * @param draining	If true, a context that is already active is reported.
	 * 
	 * @return The new context.
	 */
	public Context2 beginStackCall(LedData node, boolean draining) {
		
		// draining only controls reporting; a live context is saved and nested either way.
		if (currentContext != null && draining)
		{
			LedReporter.getReporter().report("context is not nil, and starting new root stack call.\nStack:\n" + currentContext.toString());
		}
		if (currentContext != null) {
			contextStack.push(currentContext);
		}
		currentContext = new Context2(this, true);
		// The new context starts with node as its parameter, which endStackCall pops.
		currentContext.pushParam(node);
		
		return currentContext;
	}
	
	/**
	 * Completes a stack call and leaves the stack context at the top of the stack.
	 * 
	 * @param context	The context to end.
	 * 
	 * @return The result of finishing the context. If true, its error report
	 * is kept as the last error.
	 */
	public boolean endStackCall(Context2 context) {
		// A mismatch is only reported; the current context is ended regardless of which context
		// was passed.
		if (context != currentContext) {
			LedReporter.getReporter().report("mismatching contexted when ending stack call.\nStack:\n" + currentContext.toString());
		}
		currentContext.popParam();
		boolean error = currentContext.finishContext();
		if (error) {
			this.lastError = currentContext.getError();
		}
		// Restores the context that was current before the matching beginStackCall, or null at the
		// outermost level.
		if (!contextStack.isEmpty()) {
			currentContext = contextStack.pop();
		}
		else {
			currentContext = null;
		}
		
		return error;
	}
	
	/**
	 * Queues the given source to be evaluated later by runPending.
	 * 
	 * @param source	The source to run.
	 * @param param		The param to pass to the source when evaluating.
	 */
	public void schedule(LedDataSource source, LedData param) {
		synchronized(pendingCalls) {
			pendingCalls.add(new PendingCall(source, param));
		}
	}

	/**
	 * If there are any asynchronous calls pending on this thread,
	 * runs the oldest pending call.
	 * 
	 * @return True if there are more pending calls, false if not.
	 */
	public boolean runPending() {
		PendingCall pending;
		synchronized(pendingCalls) {
			if (pendingCalls.isEmpty()) {
				return false;
			}
			else {
				// The call is removed under the lock but run outside it, so other threads can
				// schedule while it runs.
				pending = pendingCalls.removeFirst();
			}
		}
		// Each pending call runs in its own root context, with its data as the parameter.
		Context2 ctx = beginStackCall(pending.data, true);

		try 
		{
			pending.source.getData2();
		}
		finally {
			// Always end context
			endStackCall(ctx);
		}
		
		synchronized(pendingCalls) {
			return !pendingCalls.isEmpty();
		}
	}

	/**
	 * Registers the given instance as the global instance of the given type
	 * overriding any previous global of the same type.
	 * 
	 * @param type		The type to register the global under.
	 * @param instance	The instance to register.
	 * @param override	If true, replacing an existing global is not reported.
	 */
	public void registerGlobal(String type, Instance instance, boolean override) {
		// The new instance always replaces the old one; override only suppresses the report.
		Object prev = globals.put(type, instance);
		if (prev != null && !override) {
			LedReporter.getReporter().report("Global \"" + type + "\" already registered");
		}
	}
	
	/**
	 * Returns the instance associated with the specified type.
	 * 
	 * @param type	The type of the instance to retrieve.
	 * 
	 * @return	The instance.
	 */
	public Instance findGlobal(String type) {
		// Returns null when nothing is registered under type.
		return globals.get(type);
	}
	
}
