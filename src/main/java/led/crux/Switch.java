package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * Switch with Case children and a Default action.
 * 
 * <pre>
 * 	
 * 	<Switch>
 * 		<Case Value="0">
 * 			<!-- Action -->
 * 		</Case>
 * 		<Case Value="1">
 * 			<!-- Action -->
 * 		</Case>
 * 		<Default>
 * 			<!-- Action -->
 * 		</Default>
 * 	</Switch>
 * 	
 * </pre>
 */
public class Switch extends InstanceFactory {
	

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
	public Switch() {
		try {
			// Default falls back to an actions.NOP element, so a Switch written without its own
			// Default still has a Default instance to resolve.
			defaults = LedData.LedDataParser.parseXml(
					//Default empty action
					"<Defaults><Default t=\"actions.NOP\"/></Defaults>"
			);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new SwitchInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The Switch step implementation.
	 */
	public static class SwitchInstance extends ActStep implements LedDataSource {

		private LedList.ValueList<Case.CaseInstance> cases;
		private LedDataSource defaultCase;
		
		/**
		 * @param factory Switch instance factory.
		 * @param data Switch data
		 * @param parent Parent instance
		 */
		public SwitchInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}

		public LedList.ValueList<Case.CaseInstance> getCases() {
			// Children of type led.crux.Case named Case are collected once, cast unchecked through
			// FileUtil.cast, and wrapped. Later calls return the cached list.
			if(cases == null) {
				@SuppressWarnings("unchecked")
				ArrayList<Case.CaseInstance> list = (ArrayList<Case.CaseInstance>)FileUtil.cast(this.resolveInstances("led.crux.Case", "Case"));
				cases = new LedList.ValueList<Case.CaseInstance>(list);
			}
			return cases;
		}
		
		public LedDataSource getDefault(){
			// The Default instance is cast to LedDataSource on first access and then cached.
			if(this.defaultCase==null) defaultCase = (LedDataSource)getInstance("Default");
			return defaultCase;
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			PathResolver.Match match;
			
			// "Case" gives a list match over all cases, while "Default" gives a single match.
			if("Case".equals(path)) {
				ArrayList<Object> list = new ArrayList<Object>();
				for(Case.CaseInstance step: this.getCases()) list.add(step);
				match = new PathResolver.SimpleMatch(list, true);
			}else if("Default".equals(path)) {
				match = new PathResolver.SimpleMatch(this.getDefault() ,false);
			}else {
				match = PathResolver.SimpleMatch.empty();
			}
			return match;
		}
		
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			for(Case.CaseInstance step: this.getCases()) list.add(step);
			// Children are ordered with the cases first, in list order, then Default.
			if(this.getDefault()!=null) list.add(this.getDefault());
			return list;
		}
		
		/*******************
		 * CONTENT METHODS *
		 *******************/
		
		/**
		 * @see led.core.ActStep#doAct()
		 */
		@Override
		public LedData doAct() {
			// The input is matched against each Case's Value; the first match runs, else Default.
			String value = getRuntime().getContextStack().peekParam().getText();
			for(Case.CaseInstance step: this.getCases()) {
				if(step.getValue().equals(value)) return step.getData2();
			}
			return this.getDefault().getData2();
		}
		
		
	}

}
