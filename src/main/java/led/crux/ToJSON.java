package led.crux;

import java.util.ArrayList;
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
 * Serialize data into JSON.
 */
public class ToJSON extends InstanceFactory {
	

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
	public ToJSON() {
		try {
			// ExportString defaults to "Y", which is read through resolveBooleanValue. DataTypes
			// defaults to a types.EmptyData element.
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults ExportString=\"Y\"><DataTypes t=\"types.EmptyData\"/></Defaults>"
			);
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		LedData fullData = data.appendChild(defaults);
		ScopedElement instance = new ToJSONInstance(this, fullData, parent);
		instance.initialize();
		return instance;
	}
	
	/**********
	 * STEPS  *
	 **********/
	
	/**
	 * The ToJSON step implementation.
	 */
	public static class ToJSONInstance extends GenerateStep implements LedDataSupplier {

		private LedDataSupplier source;
		private Object exportString;
		/**
		 * Source and DataTypes are cached child suppliers, while ExportString is a parameter
		 * resolved on each read.
		 */
		private LedDataSupplier dataTypes;
		
		/**
		 * @param factory ToJSON instance factory.
		 * @param data ToJSON data
		 * @param parent Parent instance
		 */
		public ToJSONInstance(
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
				// A missing Source throws, so serialization never runs on absent input.
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			}
			return src.getData3();
		}

		/**
		 * Raw data accessors
		 * @return Raw data of the corresponding parameter.
		 */
		public LedData getExportStringData(ValueResolver resolver) {
			if (exportString == null) exportString = getParam("ExportString");
			return resolveData(exportString, resolver);
		}

		/**
		 * A boolean accessor
		 * @return Value of a corresponding parameter.
		 */
		public boolean isExportString() {
			return resolveBoolean(
					this.getExportStringData(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "ExportString");
		}

		/**
		 * Get data types.
		 * @return Data types.
		 */
		public LedDataSupplier getDataTypes(){
			if(dataTypes==null) dataTypes = getStackDefinition("DataTypes");
			return dataTypes;
		}

		/**
		 * Generate data types from associated value.
		 * @return Data types.
		 * @throws RuntimeException If data types are null.
		 */
		public LedData getDataTypesData(){
			LedDataSupplier creator = this.getDataTypes();
			if(creator==null) {
				// A missing DataTypes child throws before serialization.
				throw new RuntimeException("Failed to generate \"DataTypes\" since it is null");
			}
			return creator.getData3();
		}
		
		/*********************
		 * ABSTRACT GETTERS  *
		 *********************/

		@Override
		public PathResolver.Match getMatchFor(String path) {
			PathResolver.Match match;
			
			// Source and DataTypes each resolve as single matches. Other paths match nothing.
			if("Source".equals(path)) {
				match = new PathResolver.SimpleMatch(this.getSource() ,false);
			}else if("DataTypes".equals(path)) {
				match = new PathResolver.SimpleMatch(this.getDataTypes(), false);
			}else {
				match = PathResolver.SimpleMatch.empty();
			}
			return match;
		}
		
		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			if(this.getSource()!=null) list.add(this.getSource());
			// Children are ordered Source, then DataTypes, each only when present.
			if(this.getDataTypes()!=null) list.add(this.getDataTypes());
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
			//Get source data
			LedData src = this.getSourceData();
			// Java evaluates the arguments left to right, so Source is generated before DataTypes
			// and the ExportString flag. The serialized string is wrapped as new data.
			return LedData.fromObject(
					//Serialize source to JSON
					LedData.LedDataSerializer.toJsonString(
							src,
							//Get datatypes
							this.getDataTypesData(),
							this.isExportString()
					)
			);
		}
		
		
	}

}
