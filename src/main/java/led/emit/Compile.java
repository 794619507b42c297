package led.emit;

import java.util.ArrayList;
import java.util.List;

import led.core.LedData;
import led.core.LedMacrosManager;
import led.core.LedReporter;
import led.core.LedDataSupplier;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.GenerateStep;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;
import led.xml.Element;
import led.xml.XmlNode;

/**
 * Expands the macros given by "Macros" in the data given by "Source"
 * and unfolds the ScopeName attributes of the result.
 **/
public class Compile extends InstanceFactory {
	/**
	 * Built once per factory and appended to the data of every instance it creates. It stays null
	 * when the fixed XML fails to parse, after the error is reported.
	 */
	private LedData defaults;
	
	public Compile(){
		try{
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults><Source t=\"crux.AsInput\"/></Defaults>");
		}catch(LedXmlException ex){ 
			LedReporter.getReporter().reportException(ex);
		}
	}
	
	/**
	 * Parameters: Source, Macros.
	 */
	public static class CompileInstance extends GenerateStep implements LedDataSupplier{
    	
    	/* stack definitions, looked up on first use */
    	private LedDataSupplier source, macros;
	
		public CompileInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}
		
		public LedDataSupplier getSource() {
			if(source==null){
				source = getStackDefinition("Source");
			}
			return source;
		}

		/**
		 * @brief return resolved Source
		 */
		public LedData getSourceData() {
			LedDataSupplier supplier = getSource();
			if(supplier==null)throw new RuntimeException("Failed to generate \"Source\" since it is null");
			return supplier.getData3();
		}
		
		public LedDataSupplier getMacros() {
			if(macros==null){
				macros = getStackDefinition("Macros");
			}
			return macros;
		}

		/**
		 * @brief return resolved Macros
		 */
		public LedData getMacrosData() {
			LedDataSupplier supplier = getMacros();
			if(supplier==null)throw new RuntimeException("Failed to generate \"Macros\" since it is null");
			return supplier.getData3();
		}
		
		@Override
		public Match getMatchFor(String str) {
			// Only "Source" and "Macros" are matched; any other name gives an empty match.
			if("Source".equals(str)){
				return new SimpleMatch(getSource(), false);
			}else if("Macros".equals(str)){
				return new SimpleMatch(getMacros(), false);
			} else {
				return SimpleMatch.empty();
			}
		}

		@Override
		public List<Object> getChildren() {
			List<Object> instances = new ArrayList<Object>();
			if(getSource()!=null)
				instances.add(getSource());
			if(getMacros()!=null)
				instances.add(getMacros());
			return instances;
		}
		
		/* Turn LedData into an XmlNode */
		private XmlNode parseXml(final LedData source) throws LedXmlException{
			Element doc = LedData.LedDataSerializer.toXmlElement(source, true);
			return doc.toXmlNode();
		}
		
		/**
		 * Unfolds the first element below root that has a ScopeName attribute:
		 * a copy of it named "ScopeItem" is appended to its parent and the element
		 * is replaced by an empty one carrying the scope name in attribute "n".
		 * @return false when nothing could be done.
		 */
		private boolean expandScopeItems(Element root){
			// Returning right after the first unfold is required because addChild and replaceChild
			// change the child list being scanned, so the caller restarts the scan. Example: <Line
			// ScopeName="x"><a/></Line> becomes <Line n="x"/>, and <ScopeItem
			// ScopeName="x"><a/></ScopeItem> is appended at the end of the same parent.
			boolean changed = false;
			for(int i=0;i<root.getChildCount();i++){
				Element child = root.getChildAt(i);
				// ScopeItem copies still carry ScopeName, so they are skipped here to keep them
				// from being unfolded again; their descendants are still visited below.
				if(!child.getName().equals("ScopeItem")){
					String lookup = child.getAttributeValue("ScopeName");
					if(lookup!=null){
						Element scopeItem = child.deepCopy();
						scopeItem.setName("ScopeItem");
						root.addChild(scopeItem);
						Element replaceLine = new Element(child.getName());
						replaceLine.setAttribute("n", lookup);
						root.replaceChild(child, replaceLine);
						return true;
					}
				}
				while(expandScopeItems(child));
			}
			return changed;
		}

		/**
		 * Terminates because each pass removes one non-ScopeItem element that carries ScopeName.
		 */
		private void expandAllScopes(Element root){
			while(expandScopeItems(root));
		}
		
		@Override
		public LedData doGenerate() {
			LedData source;
			
			try{
				// Every macro is registered before the Source is expanded.
				LedMacrosManager manager = new LedMacrosManager();
				for(Object macro : getMacrosData())
					manager.addMacro(parseXml(LedData.fromObject(macro)));
				LedData sourceData = this.getSourceData();
				XmlNode src = parseXml(sourceData);
				Element result = manager.expand(src);

				expandAllScopes(result);
				
				Element docModel = result;
				// The expanded root takes the name of the Source data.
				docModel.setName(sourceData.getName());
				String rawModel = docModel.toString();
				
				// re-parse the expanded document
				source = LedData.LedDataParser.parseXml(rawModel);
			}catch(Exception e){
				// Any failure, including a null Source or Macros, is reported to the context and
				// yields empty data instead of propagating.
				String text = "Failed to expand macros: " + e.getMessage();
				getRuntime().getContextStack().reportError(text);
				source = LedData.empty();
			}
			return source;
		}
		
	}
	
	@Override
	public Instance instantiate(final LedData src, Instance parent) {
		final LedData data = src.appendChild(defaults);
		final Instance inst = new CompileInstance(this, data, parent);
        ((CompileInstance)inst).initialize();
        return inst;
	}
}
