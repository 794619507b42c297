package led.crux;

import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * Return named (or XPath specified) IAction value.
 */
public class NamedIAction extends InstanceFactory {
	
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
	public NamedIAction() {
		try {
			// Defaults give XPath an empty value, so a step that sets only Name takes the named
			// lookup in doAct.
			defaults = LedData.LedDataParser.parseXml("<Defaults XPath=\"\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new NamedIActionInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The NamedIAction step implementation.
	 */
	public static class NamedIActionInstance extends ActStep implements LedDataSource {

		/**
		 * Both handles are cached after the first getParam and resolved again on each access.
		 */
		private Object name;
		private Object xPath;
		
		
		/**
		 * @param factory NamedIAction instance factory.
		 * @param data NamedIAction data
		 * @param parent Parent instance
		 */
		public NamedIActionInstance(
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
		 * @see led.core.ActStep#doAct()
		 */
		@Override
		protected LedData doAct() {
			Object source;
			String xPath = getXPath();
			
			//Named shortcut
			if(xPath.isEmpty()) {
				// An empty XPath means lookup by Name. xPath is reused to hold the name so the
				// error message below shows what was looked up.
				xPath = getNameValue();
				source = findSource(xPath);
			}else {			
				//XPath specified
				PathResolver.Match matches = PathResolver.resolvePath(null, this, xPath);
				
				// The path is resolved starting from this step. No match returns empty data
				// without running any action.
				if(matches.isEmpty()) {
					// No match;
					return LedData.empty();
				}else if(matches.isList()){
					List<Object> list = matches.getList();
					if(list.size()==1) {
						//Single match in a list - common case
						source = list.get(0);
					}else {
						// With several matches only the first one is used; the others are ignored.
						source = list.get(0);
						// TODO: Report or handle multiple matches
					}
				}else {
					//Simple match
					source = matches.getValue();
				}
			}
			
			// A match that is not an action is reported to the runtime context together with the
			// looked-up path or name. The result is whatever the matched object's runAction
			// returns.
			if(!(source instanceof LedDataSource)) {
				getRuntime().getContextStack().reportError("Not an IAction at: "+ xPath);
				return LedData.empty();
			}
			
			// Get IAction data
			return ((LedDataSource)source).getData2();
		}
		
	}

}
