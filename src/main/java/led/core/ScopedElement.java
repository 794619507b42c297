package led.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import led.debug.DebugInfo.SourceLocation;
import led.util.FileUtil;
import led.util.PathResolver;

/**
 * An Instance node that supports scopes.
 */
public abstract class ScopedElement implements Instance {
	
	/**
	 * The instances generated from this element.
	 */
	private Map<String,Instance> instances;
	
	/**
	 * The Items available from this element to be turned into instances when accessed.
	 */
	private Map<String,LedData> lazyItems;
	
	/**
	 * Mapping of variable names to values.
	 */
	private Map<String,LedData> variables;
	
	/**
	 * Optional params to put on stack when calling this item.
	 */
	private Object params;
	
	/**
	 * Stack variables for this node.
	 */
	private ArrayList<LedData> stackVars = null;
	
	/**
	 * Stack variable generators indexed by names.
	 */
	private Map<String,LedDataSupplier> stackVarMap = null;
	
	/**
	 * The name of this element  to other instances.
	 */
	private String selfName = null;
	
	/**
	 * Debugging info for use by tooling.
	 */
	protected SourceLocation debugInfo = null;

	/**
	 * XML tag name for debugging, or null.
	 */
	protected String uiTag = null;
	
	/**
	 * The factory that created this instance.
	 */
	protected InstanceFactory factory;
	
	/**
	 * The source data that generated this instance, if any.
	 */
	private LedData data;
	
	/**
	 * The source that created ze monstrosity.
	 */
	private Instance parent;
	
	/**
	 * An instance tree element.
	 * 
	 * @param factory	The factory that created this element.
	 * @param source	The source instance tree data that created this instance.
	 * @param parent	The source that generated this instance
	 * (either an instance or null for global children of root)
	 */
	public ScopedElement(InstanceFactory factory, LedData source, Instance parent) {
		this.factory = factory;
		this.data = source;
		this.parent = parent;
		
		LedData idNode = data.getFirstNode("XML_FILE_ID");
		LedData lineNode = data.getFirstNode("XML_LINE");
		LedData colNode = data.getFirstNode("XML_COL");
		// Debug info is attached only when file id, line and column are all present, and reading
		// them needs an active stack call on this thread's runtime. A line or column that does not
		// parse becomes -1.
		if (!lineNode.isEmpty() && !colNode.isEmpty() && !idNode.isEmpty()) {
			// We have debug info, so attach it
			ValueResolver resolver = getRuntime().getContextStack().getResolver();
			debugInfo = new SourceLocation(
					idNode.getText(),
					resolver.parseInteger(lineNode, -1),
					resolver.parseInteger(colNode, -1));
		}
	}
	
	/**
	 * Registers the given item.
	 * 
	 * @param name		The name.
	 * @param instance	The instance.
	 */
	protected void registerInstance(String name, Instance instance) {
		// The maps are created on first registration, so an element with no children or variables
		// holds none. The null checks in the lookups below rely on this.
		if (instances == null) {
			instances = new HashMap<String,Instance>();
		}
		instances.put(name,instance);
	}
	
	/**
	 * Registers the given lazy instance item.
	 * 
	 * @param name		The name.
	 * @param item		The instance data.
	 */
	protected void registerLazy(String name, LedData item) {
		if (lazyItems == null) {
			lazyItems = new HashMap<String,LedData>();
		}
		
		lazyItems.put(name, item);
	}
	
	/**
	 * Sets a local variable to a value.
	 * If the variable previously existed, it is lost,
	 * so only use for constant immutable objects.
	 * 
	 * @param name	The name of the variable.
	 * @param value	The value to set it to.
	 */
	public void setVariable(String name, LedData value) {
		if (variables == null) {
			variables = new HashMap<String,LedData>();
		}
		variables.put(name, value);
	}
	
	@Override
	public LedData lookupVariable(String name) {
		// Local variables shadow the parent's. The chain is walked upward until some scope returns
		// a non-null value, so a stored null counts as absent.
		if (variables != null || parent != null) {
			LedData ret = variables == null ? null : variables.get(name);
			if (ret != null) {
				return ret;
			}
			else {
				return parent == null ? null : parent.lookupVariable(name);
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Removes the value of a local variable.
	 * 
	 * @param name		The variable name.
	 */
	public void removeVariable(String name) {
		if (variables != null) {
			variables.remove(name);
		}
	}
	
	/**
	 * Returns the parent instance as a node.
	 * 
	 * @return The parent node.
	 */
	@Override
	public PathResolver.Node getParent() {
		return parent;
	}
	
	/**
	 * Retrieves the instance with the given name from the children of this
	 * instance.
	 * 
	 * @param name	The name of the child instance.
	 * @param siblingsOnly	If true, only search the children of this instance, not self or parent.
	 * 
	 * @return The child instance or null.
	 */
	@Override
	public Instance getChild(String name, boolean siblingsOnly) {
		// A path is split at the first slash. For "a/b/c" the head "a" is found here and "b/c" is
		// resolved inside it with siblingsOnly set, so later segments never climb back to a parent
		// or match a self name.
		int index = name.indexOf("/");
		String firstName;
		if (index >= 0) {
			firstName = name.substring(0, index);
		}
		else {
			firstName = name;
		}
		
		Instance ret = null;
		if (lazyItems != null || selfName != null) {
			// The element's own SelfName matches only when the caller allows searching beyond
			// children.
			if (selfName != null && selfName.equals(firstName) && !siblingsOnly) {
				ret = this;
			}
			
			if (ret == null && lazyItems != null) {
				ret = instances == null ? null : instances.get(firstName);
				if (ret == null) {
					// Lazy items are built on first access, cached as instances and dropped from
					// the lazy map, so each name is created at most once per element.
					LedData item = lazyItems.get(firstName);
					if (item != null) {
						ret = createInstance(item);
						registerInstance(firstName,ret);
						lazyItems.remove(firstName);
					}
				}
			}
			
			if (ret != null) {
				if (index < 0) {
					// We are not returning a new source, so just return the return value
					return ret;
				}
				else {
					// We are supposed to return an instance within our source,
					// so pass the subname to the source returned above
					return ret.getChild(name.substring(index+1), true);
				}
			}
		}

		// With siblingsOnly set, a miss stops here and no error is reported.
		if (siblingsOnly) {
			return null;
		}
		else if (parent == null) {
			// Root-level elements fall back to the runtime's globals. A missing global is reported
			// and null is returned.
			ret = getRuntime().findGlobal(firstName);
			if (ret == null) {
				getRuntime().getContextStack().reportError("Failed to find instance \"" + firstName + "\"");
			}
			else if (index >= 0) {
				ret = ret.getChild(name.substring(index+1), true);
			}
			return ret;
		}
		else {
			// Let parent try to return the value
			return parent.getChild(name, siblingsOnly);
		}
	}

	@Override
	public Instance findSource(String name) {
		return getChild(name, false);
	}
	
	/**
	 * Called to initialize this instance once it has been fully
	 * constructed.
	 */
	public void initialize() {
		selfName = data.getString("SelfName");
		uiTag = data.getString("UITAG");
		
		// Scope items are only registered here, not built; getChild creates them on demand.
		ArrayList<LedData> scopeItems = data.getNodes("ScopeItem");
		for (Object node : scopeItems) {
			LedData item = LedData.fromObject(node);
			String name = item.getString("ScopeName");
			if (name == null) {
				getRuntime().getContextStack().reportError("Scope item with no name. Item: " + item.toString());
			}
			registerLazy(name, item);
		}
		
		ArrayList<LedData> vars = data.getNodes("Var");
		for (Object node : vars) {
			LedData var = LedData.fromObject(node);
			LedDataSupplier varDef = createStackDefinition(var);
			// Each Var is evaluated once, now, with an empty parameter, and stored as a fixed
			// local value. Later changes to its inputs are not reflected.
			LedData value = getRuntime().getContextStack().runWithParam(varDef, LedData.empty());
			setVariable(var.getString("VarName"), value);
		}
		
		// params holds either an Instance or raw LedData from resolveObject. It is resolved to
		// data only when executeParams runs.
		LedData params = data.getFirstNode("params");
		if (params.isEmpty()) {
			this.params = null;
		}
		else {
			this.params = resolveObject(params);
		}
		
		// Process any declared globals
		LedData def = data.getFirstNode("global");
		// globalOverride only needs to be present; its value is not read. The registration
		// replaces any earlier global of that name either way.
		if (!def.isEmpty()) {
			// Look for a global overriding to see if it is ok to override this global
			String globalOverride = data.getString("globalOverride");
			getRuntime().registerGlobal(def.getText(), this, globalOverride != null);
		}
	}
	
	/**
	 * Returns the factory that created this object.
	 * 
	 * @return The instance factory given in the constructor.
	 */
	public InstanceFactory getOwner() {
		return factory;
	}
	
	/**
	 * Returns the runtime for the current thread.
	 * 
	 * @return	The runtime.
	 */
	public LedRuntime getRuntime() {
		// The runtime is looked up on every call from the current thread, so an element used from
		// another thread sees that thread's runtime and context.
		return LedRuntime.current();
	}
	
	/**
	 * Gets the data that defined this instance.
	 * 
	 * @return Return the data object given in the constructor.
	 */
	@Override
	public LedData getData() {
		return data;
	}
	
	/**
	 * Creates an instance of the given node.
	 * 
	 * @param node	The data node to create an instance from.
	 * 
	 * @return	A new instance of the specified node.
	 */
	public Instance createInstance(LedData node) {
		return TypeRegistry.getInstance().createFromData(node, this);
	}

	public Instance getInstance(String name) {
		LedData node = data.getFirstNode(name);
		// Returns null, not an empty instance, when the named node is absent.
		return node.isEmpty() ? null : createInstance(node);
	}
	
	/**
	 * Returns an instance that will return the data specified by the given node,
	 * either by creating an instance from the node or by creating a wrapper around
	 * the raw data.
	 * 
	 * @param	node	The node to generate the source from.
	 * 
	 * @return	A source that will return the computed result of the given node.
	 */
	public LedDataSupplier createStackDefinition(LedData node) {
		// Instances already act as suppliers. Plain data is wrapped so callers can treat both
		// alike.
		Object val = resolveObject(node);
		return val instanceof Instance ? (LedDataSupplier)val :
			new LedDataSource2((LedData)val);
	}
	
	/**
	 * Like createStackDefinition, except it looks for the given name
	 * in the data of the given node.
	 * 
	 * @param name	The name of the node to find data in.
	 * 
	 * @return A source that will create the data for the named node.
	 */
	public LedDataSupplier getStackDefinition(String name) {
		LedData node = data.getFirstNode(name);
		return node.isEmpty() ? null : createStackDefinition(node);
	}
	
	/**
	 * Returns a generic array of instances with the given name, each of which
	 * is an instance of the given type.
	 * 
	 * @param type		The type name of the instances to create.
	 * @param name		The name of the instance data in our data.
	 * 
	 * @return a list of instances.
	 */
	public ArrayList<Object> resolveInstances(String type, String name) {
		ArrayList<LedData> list = data.getNodes(name);
		ArrayList<Object> ret = new ArrayList<Object>(list.size());
		for (Object node : list) {
			ret.add(TypeRegistry.getInstance().createInstance(
					type, LedData.fromObject(node), this));
		}
		return ret;
	}
	
	/**
	 * Returns a generic array of instances or sources with the given name.
	 * 
	 * @param name		The name of the instance data in our data.
	 * @param stackDefSources		If true, return sources instead of instances.
	 * 
	 * @return a list of instance or sources.
	 */
	public ArrayList<Instance> getChildInstances(String name, boolean stackDefSources) {
		return getChildInstances(name, null, stackDefSources);
	}
	
	/**
	 * Returns a generic array of instances or sources with the given name.
	 * The extraData, if specified, is appended as a child of the source data before
	 * creating an instance from it.
	 * 
	 * @param name		The name of the instance data in our data.
	 * @param extraData	The extra data to throw in (typically param info).
	 * @param stackDefSources		If true, return sources instead of instances.
	 * 
	 * @return a list of instance or sources.
	 */
	public ArrayList<Instance> getChildInstances(String name, LedData extraData, boolean stackDefSources)
	{
		ArrayList<LedData> list = data.getNodes(name);
		ArrayList<Instance> ret = new ArrayList<Instance>(list.size());
		for (LedData node : list) {
			// When extraData is given, it is appended to each node before the instance or source
			// is built from that node.
			if (extraData != null) {
				node = node.appendChild(extraData);
			}
			ret.add(stackDefSources ? (Instance)createStackDefinition(node) : createInstance(node));
		}
		return ret;
	}
	
	/**
	 * Resolves the object represented by the given data element.
	 * If the data element contains markup that needs to be parsed by
	 * an instance, the returned object is an instance, otherwise, it
	 * is a LedData node containing the data represented by the node.
	 * 
	 * @param node		The node to extract data for.
	 * 
	 * @return	Either a LedData or Instance object, depending on the node.
	 */
	public Object resolveObject(LedData node) {
		Object val;
		LedData textNodes, tagNode;
		// A node with a "t" or "n" child needs an instance to compute its value. Text content with
		// an XML_LINE marker yields just the text child. Anything else is returned as raw data.
		if (!node.getFirstNode("t").isEmpty() ||
			!node.getFirstNode("n").isEmpty())
		{
			// Need to construct an instance from the node
			val = createInstance(node);
		}
		else if (!(textNodes = (tagNode = node.getFirstNode("special_tag_for_text")))
				.isEmpty() && !node.getFirstNode("XML_LINE").isEmpty())
		{
			// Need to get the value of the LedText leaf nodes as a single value
			val = textNodes;
		}
		else {
			val = node;
		}
		return val;
	}
	
	/**
	 * Returns the parameter with the given name.
	 * 
	 * @param name	The name of the parameter to retrieve.
	 * 
	 * @return The parameter as an object, either an Instance, or LedData.
	 */
	public Object getParam(String name) {
		return resolveObject(data.getFirstNode(name));
	}
	
	/**
	 * Returns the string value of the given object in the given context.
	 * 
	 * @param o				The object to resolve in the given context.
	 * @param resolver	The value resolver to use (may be null).
	 * 
	 * @return the resolved data node.
	 */
	public static LedData resolveData(Object o, ValueResolver resolver) {

		LedData ret;
		if (o instanceof LedData) {
			// Only leaf nodes are resolved as strings. Non-leaf nodes are returned unchanged even
			// when a resolver is given.
			if (((LedData)o).isLeaf()) {
				if (resolver == null) {
					ret = (LedData)o;
				}
				else {
					ret = LedData.fromObject(resolver.resolveString((LedData)o, (String) null));
				}
			}
			else {
				ret = (LedData)o;
			}
		}
		else if (o instanceof LedDataSupplier) {
			// A supplier is evaluated now, and only the first child of its result is kept.
			ret = ((LedDataSupplier)o).getData3().getFirstChild();
		}
		else {
			throw new RuntimeException("Unkown ISource: " + o.toString());
		}
		
		return ret;
	}

	void putStackVar(String name, LedDataSupplier def) {
		// Definitions are cached only once stackVars has been read. The map is sized to the
		// declared variable count.
		if (stackVars != null) {
			if (stackVarMap == null) {
				stackVarMap = new HashMap<String,LedDataSupplier>(stackVars.size());
			}
			stackVarMap.put(name, def);
		}
	}
	
	LedDataSupplier getStackVar(String name) {
		return stackVarMap == null ? null : stackVarMap.get(name);
	}
	
	/**
	 * Pushes a frame for this element and declares each StackVar in it. The StackVar list is taken
	 * from the first varData passed and reused on later calls, whatever varData they give.
	 */
	public void pushStackVars(LedData varData) {
		if (stackVars == null) {
			stackVars = varData.getNodes("StackVar");
		}
		if (stackVars.size() == 0) {
			// Just push the frame
			getRuntime().getContextStack().pushFrame(this);
		}
		else {
			// The frame is sized to one slot per declared variable.
			getRuntime().getContextStack().pushFrame(this, stackVars.size());
			int i = 0;
			for (Object node : stackVars) {
				LedData var = LedData.fromObject(node);
				try {
					// Resolve param in previous context
					String name = var.getString("VarName");
					if (name == null) {
						getRuntime().getContextStack().reportError("Failed to find name in variable. VarData: " + var.toString());
						continue;
					}
					// Definitions are cached under the name plus its position
					String key = name + i++;
					LedDataSupplier def = getStackVar(key);
					if (def == null) {
						// Not processed yet
						def = createStackDefinition(var);
						putStackVar(key, def);
					}
					// The cached definition is evaluated again on every push, so the value
					// reflects the current context.
					LedData value = def.getData3();
					getRuntime().getContextStack().declareVariable(name, value);
				}
				catch (Exception ex) {
					getRuntime().getContextStack().reportError("generate var failed: " + FileUtil.stackTraceToString(ex));
					LedReporter.getReporter().reportException(ex);
					LedData.empty();
				}
			}
		}
	}
	
	/**
	 * Returns the data associated with the parameters of this
	 * function, or null if no parameters were specified.
	 * 
	 * @param resolver The value resolver to use 
	 * 
	 * @return	The data associated with this function's parameter.
	 */
	public LedData getParamData(ValueResolver resolver) {
		return params == null ? null : resolveData(params, resolver);
	}
	
	/**
	 * Pushes this params on the current context and returns true.
	 * If there is no parameters, returns false.
	 * 
	 * @return True if params were pushed.
	 */
	public boolean executeParams() {
		// Call resolver to resolve before pushing param
		LedData params = getParamData(getRuntime().getContextStack().getResolver());
		// Parameters are resolved with the current context's resolver before being pushed.
		if (params != null) {
			getRuntime().getContextStack().pushParam(params);
		}
		return params != null;
	}
	
	/**
	 * Resolves the as the string value of the value specified by the given node.
	 * If there is an error, it is posted to the current context, and the empty string is returned.
	 * 
	 * @param node	The node containing data to evaluate into a string.
	 * @param resolver	The value resolver to use.
	 * @param field	The name of the field contain the string.
	 * 
	 * @return The string value represented by the given node in the current context.
	 */
	protected String resolveStringValue(LedData node, ValueResolver resolver, String field) {
		String ret;
		if (resolver == null) {
			ret = node.getText();
		}
		else {
			ret = resolver.resolveString(node, null);
		}
		// On a missing value the error is reported and a neutral default is returned, so
		// evaluation continues. The default is "" here; the sibling methods use false, 0, 0.0 or
		// the epoch date.
		if (ret == null) {
			getRuntime().getContextStack().reportError("null String value for " + getClass().getName() + "." + field);
			ret = "";	// Use the empty string
		}
		return ret;
	}
	
	/**
	 * Returns the node's value as a boolean, reporting the error and returning false when no value
	 * results.
	 */
	protected boolean resolveBoolean(LedData node, ValueResolver resolver, String name)
	{
		Boolean ret;
		if (resolver == null) {
			/* If resolver is null, get the value of the trimmed text node.
			 * Note that a null result will return null
			 * as the default parameter to indicate failure.
			 */
			ret = ValueResolver.parseBoolean(node.getText(), null);
		}
		else {
			ret = resolver.parseBoolean(node, null);
		}
		if (ret == null) {
			getRuntime().getContextStack().reportError("null Boolean value for " + getClass().getName() + "." + name);
			ret = false;
		}
		
		return ret != null ? ret.booleanValue() : false;
	}
	
	protected int resolveInteger(LedData node, ValueResolver resolver, String name)
	{
		Integer ret;
		if (resolver == null) {
			/* If resolver is null, get the value of the trimmed text node.
			 * Note that a null result will return null
			 * as the default parameter to indicate failure.
			 */
			ret = ValueResolver.parseInteger(node.getText(), null);
		}
		else {
			ret = resolver.parseInteger(node, null);
		}
		if (ret == null) {
			getRuntime().getContextStack().reportError("null Integer value for " + getClass().getName() + "." + name);
			ret = 0;
		}
		
		return ret != null ? ret.intValue() : 0;
	}
	
	protected double resolveDouble(LedData node, ValueResolver resolver, String name) {
		Double ret;
		if (resolver == null) {
			/* If resolver is null, get the value of the trimmed text node.
			 * Note that a null result will return null
			 * as the default parameter to indicate failure.
			 */
			ret = ValueResolver.parseDouble(node.getText(), null);
		}
		else {
			ret = resolver.parseDouble(node, null);
		}
		if (ret == null) {
			getRuntime().getContextStack().reportError("null Double value for " + getClass().getName() + "." + name);
			ret = 0.0;
		}
		
		return ret != null ? ret.doubleValue() : 0;
	}
	
	protected Date resolveDate(LedData node, ValueResolver resolver, String name) {
		Date ret;
		if (resolver == null) {
			/* If resolver is null, get the value of the trimmed text node.
			 * Note that a null result will return null
			 * as the default parameter to indicate failure.
			 */
			ret = ValueResolver.parseDate(node.getText(), LedDateFormatter.getInstance(), null);
		}
		else {
			ret = resolver.parseDate(node, null);
		}
		if (ret == null) {
			getRuntime().getContextStack().reportError("null Date value for " + getClass().getName() + "." + name);
			// Date(0) is the epoch, 1970-01-01T00:00:00Z.
			ret = new Date(0);
		}
		
		return ret;
	}
	
	/**
	 * Returns debugging info for this element, or null
	 * if none was set.
	 * 
	 * @return Debugging info or null.
	 */
	@Override
	public SourceLocation getDebugInfo() {
		return debugInfo;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": " + getData().toString();
	}
	
	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public PathResolver.Match getMatchAt(int index) {
		List<Object> nodes = getChildren();
		if (index < 0) {
			// Negative indices count from the end. With 5 children, -1 becomes 4 (the last) and -5
			// becomes 0.
			index += nodes.size();
		}
		return new PathResolver.SimpleMatch(nodes.get(index), false);
	}
	
}
