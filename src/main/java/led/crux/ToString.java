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
 * Serialize data into a string.
 */
public class ToString extends InstanceFactory {
	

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
	public ToString() {
		try {
			// OuterXml defaults to "false" and Source to a crux.AsInput element, so a bare step
			// renders its source through the resolver rather than as XML.
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults OuterXml=\"false\"><Source t=\"crux.AsInput\"/></Defaults>"
			);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new ToStringInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The ToString step implementation.
	 */
	public static class ToStringInstance extends GenerateStep implements LedDataSupplier {

		private Object sourceData;
		private Object outerXmlData;
		
		/**
		 * @param factory ToString instance factory.
		 * @param data ToString data
		 * @param parent Parent instance
		 */
		public ToStringInstance(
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
			// Source is a parameter resolved through the context resolver on each call, not a
			// child supplier.
			return getSourceData(getRuntime().getContextStack().getResolver());
		}
		
		
		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getSourceData(ValueResolver resolver) {
			if (sourceData == null) sourceData = getParam("Source");
			return resolveData(sourceData, resolver);
		}
		
		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getOuterXmlData(ValueResolver resolver) {
			if (outerXmlData == null) outerXmlData = getParam("OuterXml");
			return resolveData(outerXmlData, resolver);
		}

		/**
		 * A boolean accessor
		 * @return Value of a corresponding parameter.
		 */
		public boolean isOuterXml() {
			return resolveBoolean(
					this.getOuterXmlData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "OuterXml");
		}

		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			// No child paths resolve here, because Source and OuterXml are parameters rather than
			// child instances.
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
			// When OuterXml is true the source is serialized as XML; otherwise it goes through the
			// context resolver's resolveString. The null is cast so the String overload is chosen.
			LedData src = this.getSource();
			return LedData.fromObject(
								this.isOuterXml() 
								?
								//Serialize as XML
								LedData.LedDataSerializer.toXmlString(src)
								:
								//Resolve to string
								getRuntime().getContextStack().getResolver().resolveString(src, (String) null)
			);
		}
		
		
	}

}
