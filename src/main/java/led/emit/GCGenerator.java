/*
 * Builds source code text from a template and a profile description, keeping the hand-written
 * regions of the previous output. doGenerate parses the Template text, scans the OriginalSource
 * text for AddImport and AddImplementsInterfaces lines, and has buildTemplateNode turn the profile
 * into a TEMP element of attributes, Field children and import children. XmlTemplate then renders
 * that element, and applySpecificCode copies the specific-code regions of the original source into
 * the rendered text. Each parameter definition is looked up once and cached in a field, but it is
 * resolved again on every call. The Language parameter decides every Java or ObjC branch.
 */
package led.emit;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import led.core.LedData;
import led.core.LedReporter;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.GenerateStep;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;
import led.xml.Element;
import led.xml.XmlDocument;
import led.xml.XmlNode;
import led.xml.XmlTemplate;

/**
 * Generates source code (Java or ObjC) from a template and a profile description,
 * keeping the specific code regions of the original source.
 */
public class GCGenerator extends InstanceFactory {
	
	/**
	 * Parameters: Template, ProfileType, OriginalSource, Language.
	 */
	public static class GCGeneratorInstance extends GenerateStep implements LedDataSupplier{
    	
    	/* parameter definitions, looked up on first use */
    	private Object template, originalSource, profileType, language;
	
		public GCGeneratorInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}
		
		public LedData getTemplateData() {
	        return getTemplate(getRuntime().getContextStack().getResolver());
		}
		
		public LedData getTemplate(ValueResolver context) {
			// Only the lookup is cached; resolution against the given context runs on every call,
			// so the value follows the context that is current at the time.
			if(template==null){
				template = getParam("Template");
			}
			return resolveData(template, context);
		}
		
		public LedData getProfileTypeData() {
			return getProfileType(getRuntime().getContextStack().getResolver());
		}
		
		public LedData getProfileType(ValueResolver context) {
			if(profileType==null){
				profileType = getParam("ProfileType");
			}
			return resolveData(profileType, context);
		}
		
		public LedData getOriginalSource(ValueResolver context) {
			if(originalSource==null){
				originalSource = getParam("OriginalSource");
			}
			return resolveData(originalSource, context);
		}
		
		public LedData getLanguage(ValueResolver context) {
			if(language==null){
				language = getParam("Language");
			}
			return resolveData(language, context);
		}
		
		/**
		 *  Language
		 */
		public String getLanguageName() {
			return resolveStringValue(getLanguage(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Language");
		}

		/* - Implement methods --------------- */
		
		@Override
		public Match getMatchFor(String str) {
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> instances = new ArrayList<Object>();
			return instances;
		}
		
		/**
		 *  Renders the template with the profile data and restores the specific code regions of the original source.
		 */
		@Override
		protected LedData doGenerate() {
			// rootNode stays null when rendering fails or the rendered root has no inner text, so
			// the step then returns data made from null.
			String rootNode = null;
			LedData template;
			XmlNode templateInstance;
			template = this.getTemplateData();
				
			try {
				// A template that fails to parse is reported and ends the step with data made from
				// null instead of an exception.
				templateInstance = (new XmlDocument(template.getText())).getRoot();
			} catch (LedXmlException e1) {
				LedReporter.getReporter().reportException(e1);
				return LedData.fromObject((Object) null);
			}
				
			// The same original text is used twice: it is scanned for import and interface lines
			// here, and its specific-code regions are restored after rendering.
			String RawLanguageXml = getOriginalSource(getRuntime().getContextStack().getResolver()).getText();
			ArrayList<String> dependencies = new ArrayList<String>();
			// addImports must run before buildTemplateNode, because buildTemplateNode appends to
			// this same list and turns all of it into import elements.
			addImports(RawLanguageXml, dependencies);
			String allModels = collectInterfaces(RawLanguageXml);
			LedData profile = getProfileTypeData();
			Element templXml = buildTemplateNode(profile, dependencies, allModels);
				
			// * Template rendering
			final XmlTemplate factory = new XmlTemplate(templateInstance);
			XmlDocument doc;
			try {
				LedData ls = LedData.fromObject(templXml.toXmlNode());
				doc = factory.render(ls);
			} catch (LedXmlException e) {
				LedReporter.getReporter().reportException(e);
				doc = null;
			}
			if(doc!=null){
				// Only the inner text of the rendered root is kept; the root element's own markup
				// is dropped.
				final String out = doc.getRoot().getInnerText();
				if(out!=null){
					// undo the escaping of toFlatString; quotes stay escaped
					rootNode = applySpecificCode(
							out.replace("&gt;", ">").replace("&lt;", "<").replace("&eql;", "=").replace("&quot;", "\\\""),
							RawLanguageXml);
				}
			}
	  	 	return LedData.fromObject(rootNode);
		}
		
		/**
		 * Add imports as expressed with AddImport lines in the given text
		 * @param defs
		 * @param dependencies
		 */
		private void addImports(String defs, ArrayList<String> dependencies) {
			// Collects the trimmed text after each "AddImport:" up to the next line break or the
			// end. Example: "AddImport: a.b.C" adds "a.b.C". A null text adds nothing.
			if(defs!=null){
				int i = -1; 
				int marker = 0;
				i = defs.indexOf("AddImport:");
				while(i>=0) {
					marker = defs.indexOf('\n',i);
					if(marker<0){
						marker = defs.length();
					}
					dependencies.add(defs.substring(i+"AddImport:".length(), marker).trim());
					// The next search starts one character after the current marker, so two
					// markers on one line give two entries. For example "AddImport: a AddImport:
					// b" yields "a AddImport: b" and "b".
					i = defs.indexOf("AddImport:",i+1);
				}
			}
		}
		
		/**
		 * Collect interfaces as expressed with AddImplementsInterfaces lines in the given text
		 * @param defs
		 * @return the comma separated interfaces, or null if there are none
		 */
		private String collectInterfaces(String defs) {
			// Scans like addImports, then joins the entries with ", ". For example, lines
			// "AddImplementsInterfaces: X" and "AddImplementsInterfaces: Y" give "X, Y".
			String allModels = null;
			if(defs!=null){
				int i = -1; 
				int marker = 0;
				ArrayList<String> dependencies = new ArrayList<String>();
				i = defs.indexOf("AddImplementsInterfaces:");
				while(i>=0) {
					marker = defs.indexOf('\n',i);
					if(marker<0){
						marker = defs.length();
					}
					dependencies.add(defs.substring(i+"AddImplementsInterfaces:".length(), marker).trim());
					i = defs.indexOf("AddImplementsInterfaces:",i+1);
				}
				
				if(dependencies.size()!=0){
					allModels="";
					Iterator<String> i2 = dependencies.iterator();
					while(i2.hasNext()) {
						allModels+=(String)(i2.next());
						if(i2.hasNext())
							allModels+=", ";
					}
				}
			}
			return allModels;
		}
		
		/**
		 * @brief Restore the specific code regions of the previous file into the generated text.
		 * @param genText
		 * @param previousImageOfGeneratedResult
		 * @return
		 */
		private String applySpecificCode(String genText, String previousImageOfGeneratedResult) {
			String retText = genText.trim();
			if(previousImageOfGeneratedResult!=null &&
   		 		   !previousImageOfGeneratedResult.equals("")){
				int b2;
				// b2 is set inside the body before this update runs, so each search resumes at the
				// end marker of the region just handled.
				for (int start = previousImageOfGeneratedResult.indexOf("/* Start specific code "); start >= 0;
						start = previousImageOfGeneratedResult.indexOf("/* Start specific code ", b2)) {
					final int b0=previousImageOfGeneratedResult.indexOf("*/", start);
					String subModel = previousImageOfGeneratedResult.substring(start
							+"/* Start specific code ".length(), b0);
					if(!"".equals(subModel)){
						subModel=subModel.trim() + " ";
					}
					b2=previousImageOfGeneratedResult.indexOf("/* End specific code */", start);
					if(b2<0){
						// no end marker left, so no further region can be restored
						break;
					}

					// matching region in the generated text
					int targetStart = retText.indexOf("/* Start specific code "+subModel+"*/");
					// If targetStart is -1, this search starts at the beginning of the text, which
					// is why the check below needs both indices.
					int b1= retText.indexOf("/* End specific code */", targetStart);
					
					if(targetStart>=0 && b1>=0){
				            // A splice that throws leaves retText as it was for this region and
				            // the loop moves on.
				            try {
								retText = 
										retText.substring(0, targetStart)
										+previousImageOfGeneratedResult.substring(start, b2)
										+retText.substring(b1);
							} catch (Exception e) {
								String mess2report = subModel + e.getMessage();
							}
					}
				}
				// Both branches leave previousImageOfGeneratedResult equal to retText, so the
				// method returns the trimmed, merged generated text.
				if(! retText.equals(previousImageOfGeneratedResult)){
					previousImageOfGeneratedResult=retText;
				}
			}else{
				// With no previous text there is nothing to restore, and the trimmed generated
				// text is returned.
				previousImageOfGeneratedResult=retText;
			}
			return previousImageOfGeneratedResult;
		}
		
		private boolean isJava(){
			// Upper-casing with the English locale makes "java" and "Java" match without depending
			// on the default locale's case rules.
			return "JAVA".equals(getLanguageName().toUpperCase(Locale.ENGLISH));
		}
		
		private boolean isObjc(){
			return "OBJC".equals(getLanguageName().toUpperCase(Locale.ENGLISH));
		}
		
		/**
		 * ObjC entries carry an "H:" or "M:" prefix that buildTemplateNode later uses to sort them
		 * into header or implementation imports; Java entries are qualified names. isPt marks a
		 * field given by PT rather than type, and isParent marks the profile's own type.
		 * Duplicates are allowed here and removed later. Example: ObjC, PT "led.x.Foo" adds
		 * "H:Foo.h", "M:LedInflator.h" and "M:LedConsts.h".
		 */
		private void addDependencies(ArrayList<String> dependencies, String nodeType, boolean isArray, boolean isPt, boolean isParent) {
			if (isObjc()) {
				if ("LedData".equals(nodeType)) 
					dependencies.add("H:LedData.h");
				else if ("ISource".equals(nodeType)) {
					dependencies.add("H:ISource.h");
					dependencies.add("H:LedISourceInstanceBase.h");
				} else if ("IAction".equals(nodeType)) {
					dependencies.add("H:IAction.h");
					if (isParent)
						dependencies.add("H:LedIActionInstanceBase.h");
				} else if ("IGUI".equals(nodeType)) {
					dependencies.add("H:IGUI.h");
				} else if ("IViewController".equals(nodeType)) {
					dependencies.add("H:IViewController.h");
				}
				if (isArray || "LedData".equals(nodeType))
					dependencies.add("H:LedReadOnlyList.h");
				if (isPt) {
					dependencies.add("H:" + nodeType.substring(nodeType.lastIndexOf('.') + 1) + ".h");
					dependencies.add("M:LedInflator.h");
					dependencies.add("M:LedConsts.h");
				}
			}
			if (isJava()) {
				if (isArray)
					dependencies.add("java.util.ArrayList");
				if (isPt)
					dependencies.add(nodeType);
				
				if ("LedData".equals(nodeType) || "String".equals(nodeType) || "IGUI".equals(nodeType)) 
					if(isArray)
					dependencies.add("led.core.LedReadOnlyList");

				if ("ISource".equals(nodeType)) {
					dependencies.add("led.utils.LedUtils");
				} else if ("IAction".equals(nodeType)) {
					dependencies.add("led.utils.LedUtils");
				}
				if ("IGUI".equals(nodeType)) {
					dependencies.add("led.utils.LedUtils");
				} 
				if ("IViewController".equals(nodeType)) {
					dependencies.add("led.utils.LedUtils");
				} 
				if (isPt && isArray)
					dependencies.add("led.utils.LedUtils");
			}
		}
		
		private String qualifyType(String nodeType, boolean isAPackage){
			if(isObjc()){
				if(nodeType.contains("gui.IGUI"))
					nodeType=nodeType.replace("gui.IGUI", "IGUI");
				if(nodeType.contains("gui.IViewController"))
					nodeType=nodeType.replace("gui.IViewController", "IViewController");
			}
			// For Java with isAPackage, "x.Foo" becomes "led.x.Foo". The ObjC branch only drops
			// the "gui." prefix of the two GUI types.
			return isJava() && isAPackage ? ("led."+nodeType): nodeType;
		}
		
		/**
		 * Produces a single-line string with escaped markup, so that the data can be passed as an attribute value.
		 * @param m_reader2
		 * @return
		 */
		private String toFlatString(LedData m_reader2) {
			
			// Example: <A x="1"/> becomes &lt;A x&eql;&quot;1&quot;/&gt;, which doGenerate turns
			// back with the quotes left as \".
			String str = LedData.LedDataSerializer.toXmlString(m_reader2);
			String[] arr3;
			String serializedModel1; 
			// Lines are trimmed and joined with no separator, so indentation and line breaks
			// disappear.
			if(str.indexOf('\n')>=0){
				arr3 = 
						str.split("\\n");
				StringBuilder  b1 = new StringBuilder();
				for (String line : arr3) {
					b1.append(line.trim());
				}
				serializedModel1 = b1.toString();
			}else{
				serializedModel1 = str.trim();
			}
			serializedModel1 = serializedModel1.replace("\n", "");
			serializedModel1 = serializedModel1.replace("\r", "");
			serializedModel1 = serializedModel1.replace("<", "&lt;");
			serializedModel1 = serializedModel1.replace(">", "&gt;");
			serializedModel1 = serializedModel1.replace("\"", "&quot;");
			serializedModel1 = serializedModel1.replace("=", "&eql;");
			return serializedModel1;
		}

		/**
		 * Builds the data node the template is rendered with, collecting the needed imports on the way.
		 * @return
		 */
		private Element buildTemplateNode(LedData profile, ArrayList<String> dependencies, String allModels) {
			if (isJava())
				dependencies.add("java.util.List");
			Element templXml = new Element("TEMP");
			// The "led." prefix matters later: Java imports whose package equals this value get no
			// import element.
			templXml.setAttribute("PackageName",
					"led."+profile.getString("PackageName")
					);

			templXml.setAttribute("ClassName",
					profile.getString("ClassName"));
			
			final String basePT = 
					profile.getString("BasePT");
			if (basePT != null) {
				if (isJava())
					dependencies.add("led."+basePT);
				if (isObjc()) 
					dependencies.add("H:" + basePT.substring(basePT.lastIndexOf('.') + 1) + ".h");
				// Only the last dotted segment goes into the attribute. For example, "x.Base"
				// gives "Base", with "led.x.Base" as the Java import and "H:Base.h" for ObjC.
				templXml.setAttribute("BasePT", basePT.substring(basePT.lastIndexOf('.') + 1));
			}
			String type = 
					profile.getString("type");			
			String models = null;
			if (type != null) {
				models = qualifyType(type, false);
				templXml.setAttribute("type", models);
				// For example, type "IAction" with collected interfaces "X, Y" gives
				// ImplementsInterfaces "IAction,X, Y", while the type attribute keeps "IAction".
				if (allModels != null)
					models = models + "," + allModels;
				if (type.indexOf(',')>=0) {
					String[] arr2 = type.split(",");
					for (String depType : arr2) {
						addDependencies(dependencies, depType.trim(), false, false, true);
					}
				} else {
					addDependencies(dependencies, type.trim(), false, false, true);
				}
			} else {
				models = allModels;
			}
			if (models != null)
				templXml.setAttribute("ImplementsInterfaces", models);
			
			LedData productchildren = profile.getFirstNode("Defaults");
			if(!productchildren.isEmpty()) {
				// The flattened Defaults markup is wrapped in double quotes so the template can
				// place it as one string value.
				templXml.setAttribute("Defaults", "\""+toFlatString(productchildren)+"\"");
				if(isJava()){
					dependencies.add("led.xml.LedXmlException");
				}else if (isObjc()){
					dependencies.add("M:LedXml.h");
				}
			}
			for(LedData fi : profile.getNodes("Field")){
				Element fieldXml = new Element("Field");
				fieldXml.setAttribute("ClassName", profile.getString("ClassName"));
				String ptXml0_ = 
						fi.getString("type");
				
				String typeName = null;
				if (ptXml0_ != null) {
					typeName = 
							qualifyType(ptXml0_,false);
					fieldXml.setAttribute("type", typeName);
				} else {
					String ptXml1_ = fi.getString("PT");
					ptXml1_ = qualifyType(ptXml1_,true);
					String instanceComponent = null;
					// For Java, "led.x.Foo" gives "Foo" + ".Foo" + "Instance", that is
					// "Foo.FooInstance"; ObjC gives "FooInstance".
					if(isJava()){
						instanceComponent = ptXml1_.substring(ptXml1_.lastIndexOf('.') + 1) 
													 + ptXml1_.substring(ptXml1_.lastIndexOf('.'))
													 + "Instance";
						fieldXml.setAttribute("PT", ptXml1_);
					}
					if(isObjc()){
						instanceComponent = ptXml1_.substring(ptXml1_.lastIndexOf('.') + 1) + "Instance";
						fieldXml.setAttribute("PT", ptXml1_);
					}
					// When the language is neither Java nor ObjC, PT is never set and PTInstance
					// gets a null value.
					fieldXml.setAttribute("PTInstance", instanceComponent);
					typeName = ptXml1_;
				}
				LedData DefaultsNode = fi.getFirstNode("Defaults");
				if(!DefaultsNode.isEmpty()) {
					fieldXml.setAttribute("Defaults", "\""+toFlatString(DefaultsNode)+"\"");
					if(isJava()){
						dependencies.add("led.xml.LedXmlException");
					}else if (isObjc()){
						dependencies.add("M:LedXml.h");
					}
				}
				fieldXml.setAttribute("Name", fi.getString("Name"));
				boolean isArray = 
						ValueResolver.parseBoolean(fi.getString("IsArray"), Boolean.FALSE);
				fieldXml.setAttribute("IsArray", isArray ? "Y" : "N");
				// The explicit type is passed when present; otherwise the qualified PT is passed
				// with isPt set, so the PT's own import is added.
				addDependencies(dependencies, ptXml0_ == null ? typeName : ptXml0_, isArray, ptXml0_ == null, false);
				
				templXml.addChild(fieldXml);
			}
			// The date uses Date.toString, so its format and time zone come from the running JVM.
			templXml.setAttribute("AutoGenDateStr", 
					(new Date()).toString());
			
			final ArrayList<String> dependieLocations = new ArrayList<String>();
			if(isJava()){
				dependencies.add("led.core.*");
			}else if (isObjc()){
				dependencies.add("H:LedGenericClass.h");
				dependencies.add("H:LedInstanceBase.h");
			}
			
			if(isJava()){
				// one wildcard import per package outside the generated class' own package
				for (String aimport : dependencies) {
					int ltb = aimport.lastIndexOf('.');
					String pkgName = aimport.substring(0, ltb);
					if (!pkgName
						.equals(templXml
								.getAttributeValue("PackageName"))) {
						String pkgWildEntry = pkgName + ".*";
						if (!dependieLocations
								.contains(pkgWildEntry)) {
							dependieLocations.add(pkgWildEntry);
						}
					}
				}
			}else if (isObjc()){
				// an M: import is dropped when the same file is already a header import
				for (String aimport : dependencies) {
					// Each header import is kept once. An "M:" entry is skipped only when the same
					// file was already added as "H:" earlier in the list; an "M:" added before its
					// "H:" stays.
					if(aimport.startsWith("H:") && !dependieLocations.contains(aimport)){
						dependieLocations.add(aimport);
					}else if(aimport.startsWith("M:") && !dependieLocations.contains("H"+aimport.substring(1)) && !dependieLocations.contains(aimport)){
						dependieLocations.add(aimport);
					}
				}
			}
			if(isJava()){
				for (String aimport : dependieLocations) {
					Element importXml = new Element("Import");	
					importXml.setAttribute("FullName", aimport);
					templXml.addChild(importXml);	
				}
			}else if (isObjc()){
				// Both containers are added for ObjC even when they stay empty, and each import
				// loses its two-character prefix.
				Element childl = new Element("HImport");
				Element childs1 = new Element("MImport");
				templXml.addChild(childl);
				templXml.addChild(childs1);
				for (String aimport : dependieLocations) {
					Element add = new Element("Import");	
					add.setAttribute("FullName", aimport.substring(2));
					if(aimport.startsWith("H:"))
						childl.addChild(add);
					if(aimport.startsWith("M:"))
						childs1.addChild(add);
				}
			}
			return templXml;
		}
	}

	@Override
	public Instance instantiate(final LedData data2, final Instance parent1) {
		// The instance is initialized before it is returned, so callers get it ready to use.
		final Instance inst = new GCGeneratorInstance(this, data2, parent1);
        ((GCGeneratorInstance)inst).initialize();
        return inst;
	}
}
