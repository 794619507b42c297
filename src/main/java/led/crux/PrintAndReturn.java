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
 * Print and return LED object.
 */
public class PrintAndReturn extends InstanceFactory {
	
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
	public PrintAndReturn() {
		try {
			// Short defaults to "True" and Source to a crux.AsInput element, so a step that sets
			// neither prints in short form.
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults Short=\"True\"><Source t=\"crux.AsInput\"/></Defaults>"
			);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new PrintAndReturnInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The PrintAndReturn step implementation.
	 */
	public static class PrintAndReturnInstance extends GenerateStep implements LedDataSupplier {

		private Object source;
		private Object shortFlag;

		/**
		 * @param factory PrintAndReturn instance factory.
		 * @param data PrintAndReturn data
		 * @param parent Parent instance
		 */
		public PrintAndReturnInstance(
				InstanceFactory factory,
				LedData data,
				Instance parent
		) {
			super(factory, data, parent);
		}


		/**
		 * @return Data of the corresponding parameter.
		 */
		public LedData getSource() {
			// Source is a parameter resolved through the context resolver, not a cached child
			// supplier, so it is resolved again on each generate.
			return getSourceData(getRuntime().getContextStack().getResolver());
		}
		
		
		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getSourceData(ValueResolver resolver) {
			if (source == null) source = getParam("Source");
			return resolveData(source, resolver);
		}
		
		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getShortData(ValueResolver resolver) {
			if (shortFlag == null) shortFlag = getParam("Short");
			return resolveData(shortFlag, resolver);
		}

		/**
		 * A boolean accessor
		 * @return Value of a corresponding parameter.
		 */
		public boolean isShort() {
			return resolveBoolean(
					this.getShortData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "Short");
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
		protected LedData doGenerate() {
			LedData src = getSource();
			// The Short flag picks getShortText over the full toString form. Both are written at
			// info level.
			if(this.isShort()) {
				LedReporter.getReporter().info(src.getShortText());
			}else {
				LedReporter.getReporter().info(src.toString());
			}
			// The printed object itself is returned unchanged, so placing this step in a chain
			// does not alter the value passing through.
			return src;
		}
		
	}

}
