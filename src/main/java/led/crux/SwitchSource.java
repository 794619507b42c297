package led.crux;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

/**
 * Switch source value over multiple targets and return 
 * according to specified result parametar.
 */
public class SwitchSource extends InstanceFactory {
	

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
	public SwitchSource() {
		try {
			// Source and Result both default to crux.AsInput elements, so only Target children are
			// needed.
			defaults = LedData.LedDataParser.parseXml(
					//Default pass source as result
					"<Defaults><Source t=\"crux.AsInput\"/><Result t=\"crux.AsInput\"/></Defaults>"
			);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new SwitchSourceInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The SwitchSource step implementation.
	 */
	public static class SwitchSourceInstance extends GenerateStep implements LedDataSupplier {

		private LedDataSupplier source;
		private LedList.ObjectList<LedDataSupplier> targets;
		private LedDataSupplier result;
		
		/**
		 * @param factory SwitchSource instance factory.
		 * @param data SwitchSource data
		 * @param parent Parent instance
		 */
		public SwitchSourceInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}

		/**
		 * Get source.
		 * @return Source.
		 */
		public LedDataSupplier getSource(){
			// The Source and Result suppliers are looked up once and cached.
			if(source==null) source = getStackDefinition("Source");
			return source;
		}

		/**
		 * Generate source data from associated value.
		 * @return Source data.
		 * @throws RuntimeException If source is null.
		 */
		public LedData getSourceData(){
			LedDataSupplier src = this.getSource();
			if(src==null) {
				// A missing Source fails the step with an exception rather than producing empty
				// data.
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			}
			return src.getData3();
		}
		

		/**
		 * Get target.
		 * @return Target.
		 */
		public LedList.ObjectList<LedDataSupplier> getTargets(){
			if(targets==null) {
				@SuppressWarnings("unchecked")
				ArrayList<LedDataSupplier> list = (ArrayList<LedDataSupplier>)FileUtil.cast(this.getChildInstances("Target", true));
				targets = new LedList.ObjectList<LedDataSupplier>(list);
			}
			return targets;
		}

		/**
		 * Get result source.
		 * @return Result source.
		 */
		public LedDataSupplier getResult(){
			if(result==null) result = getStackDefinition("Result");
			return result;
		}
		
		/**
		 * Generate result data from associated value.
		 * @return Result data.
		 * @throws RuntimeException If source is null.
		 */
		public LedData getResultData(){
			LedDataSupplier res = this.getResult();
			if(res==null) {
				throw new RuntimeException("Failed to generate \"Result\" since it is null");
			}
			return res.getData3();
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			PathResolver.Match match;
			
			// Source and Result resolve to single matches; Target resolves to a list match in
			// child order.
			if("Source".equals(path)) {
				match = new PathResolver.SimpleMatch(this.getSource() ,false);
			} else if("Target".equals(path)) {
				ArrayList<Object> list = new ArrayList<Object>();
				for(LedDataSupplier step: this.getTargets()) list.add(step);
				match = new PathResolver.SimpleMatch(list, true);
			}else if("Result".equals(path)) {
				match = new PathResolver.SimpleMatch(this.getResult() ,false);
			}else {
				match = PathResolver.SimpleMatch.empty();
			}
			return match;
		}
		
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			if(this.getSource()!=null) list.add(this.getSource());
			// Children are ordered Source, then each Target, then Result. Absent Source or Result
			// is skipped.
			for(LedDataSupplier step: this.getTargets()) list.add(step);
			if(this.getResult()!=null) list.add(this.getResult());
			return list;
		}
		
		/*******************
		 * CONTENT METHODS *
		 *******************/
		
		/**
		 * @see led.core.GenerateStep#doGenerate()
		 */
		@Override
		public LedData doGenerate() {
			// Source is generated once and the same data is applied to every target in order.
			// Result is generated only after all targets have been applied to the context frame,
			// so it can observe their effects. With no targets, Result is generated straight away.
			LedData src = this.getSourceData();
			
			// TODO: Add type transforms before applied targets

			for(LedDataSupplier tr:this.getTargets()) {				
				//Apply target map to context frame
				getRuntime().getContextStack().runWithParam(tr, src);
			}
			
			// TODO: Add type transforms before result
			
			return this.getResultData();
		}
		
		
	}

}
