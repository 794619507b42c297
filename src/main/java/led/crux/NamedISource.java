package led.crux;

import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * Return named (or XPath specified) ISource value.
 */
public class NamedISource extends InstanceFactory {
	
	/*************
	 * CONTENTS  *
	 *************/

	private LedData defaults;
	
	/****************
	 * CONSTRUCTORS *
	 ****************/
	
	/**
	 * Default constructor.
	 */
	public NamedISource() {
		try {
			// Defaults give XPath an empty value, so a step that sets only Name uses the named
			// lookup in doGenerate.
			defaults = LedData.LedDataParser.parseXml("<Defaults XPath=\"\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new NamedISourceInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The NamedISource step implementation.
	 */
	public static class NamedISourceInstance extends GenerateStep implements LedDataSupplier {

		/**
		 * Handles are cached after the first getParam and resolved again on every read.
		 */
		private Object name;
		private Object xPath;
		
		
		/**
		 * @param factory NamedISource instance factory.
		 * @param data NamedISource data
		 * @param parent Parent instance
		 */
		public NamedISourceInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}

		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getNameData(ValueResolver resolver) {
			if (name == null) name = getParam("Name");
			return resolveData(name, resolver);
		}
		
		/**
		 * String value accessors
		 * @return Value of parameter.
		 */
		public String getNameValue() {
			return resolveStringValue(
					this.getNameData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "Name");
		}
		
		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getXPathData(ValueResolver resolver) {
			if (xPath == null) xPath = getParam("XPath");
			return resolveData(xPath, resolver);
		}

		/**
		 * String value accessors
		 * @return Value of parameter.
		 */
		public String getXPath() {
			return resolveStringValue(
					this.getXPathData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "XPath");
		}

		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			return PathResolver.SimpleMatch.empty();
		}
			
		@Override
		public List<Object> getChildren() {
			return new java.util.ArrayList<Object>();
		}
		
		/*******************
		 * CONTENT METHODS *
		 *******************/
		
		/**
		 * @see led.core.GenerateStep#doGenerate()
		 */
		@Override
		public LedData doGenerate() {
			Object source;
			String xPath = getXPath();
			
			//Named shortcut
			if(xPath.isEmpty()) {
				// An empty XPath selects lookup by Name. xPath is overwritten with the name so the
				// error text names what was searched.
				xPath = getNameValue();
				source = findSource(xPath);
			}else {			
				//XPath specified
				PathResolver.Match matches = PathResolver.resolvePath(null, this, xPath);
				
				// Resolution starts from this step. No match yields empty data and no supplier is
				// run.
				if(matches.isEmpty()) {
					// No match;
					return LedData.empty();
				}else if(matches.isList()){
					List<Object> list = matches.getList();
					if(list.size()==1) {
						//Single match in a list - common case
						source = list.get(0);
					}else {
						// When the path matches several objects, only the first is used.
						source = list.get(0);
						// TODO: Report or handle multiple matches
					}
				}else {
					//Simple match
					source = matches.getValue();
				}
			}
			
			// A match that is not a data supplier is reported with the path or name. The step's
			// result is the matched supplier's freshly generated data.
			if(!(source instanceof LedDataSupplier)) {
				getRuntime().getContextStack().reportError("Not an ISource at: "+ xPath);
				return LedData.empty();
			}
			
			// Get ISource data
			return ((LedDataSupplier)source).getData3();
		}
		
	}

}
