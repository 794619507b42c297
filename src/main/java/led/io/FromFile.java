/*
 * Reads a file into LedData as a generating step. The factory appends a Defaults element to each
 * configuration element and builds an initialized FromFileTask, whose doGenerate resolves its
 * parameters through the context stack's resolver when it runs. The file is returned as binary if
 * AsBinary is set, otherwise as a string if AsString is set, otherwise parsed by DataFormat as XML
 * or JSON, with InnerList optionally flattening the XML result. A missing file or any exception
 * yields LedData wrapping null.
 */
package led.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.core.AppPaths;
import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.Reporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class FromFile extends InstanceFactory
{

	private LedData			defaults;


	public FromFile()
	{
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults EncryptionKey=\"\" Compressed=\"N\" UseImport=\"No\" InnerList=\"False\" AsBinary=\"False\" AsString=\"False\" Silent=\"No\" Compiled=\"No\" DataFormat=\"xml\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}


	@Override
	public Instance instantiate(LedData element, Instance parent)
	{
		element = element.appendChild(defaults);
		FromFileTask fr = new FromFileTask(this, element, parent);
		fr.initialize();
		return fr;
	}


	public static class FromFileTask extends GenerateStep implements LedDataSupplier
	{
		/**
		 * Each cache holds the raw parameter from getParam once fetched; every getter still
		 * resolves it against the current resolver, so values bound to the context can differ
		 * between runs.
		 */
		private Object	pathCache;
		private Object	asStringCache;
		private Object	asBinaryCache;
		private Object	innerListCache;
		private Object	silentCache;
		private Object	useImportCache;
		private Object	compiledCache;
		private Object	dataFormatCache;


		public FromFileTask(InstanceFactory prodi, LedData element, Instance parent)
		{
			super(prodi, element, parent);
		}


		public LedData pathData(ValueResolver runtime)
		{
			if (pathCache == null) {
				pathCache = getParam("Path");
			}
			return resolveData(pathCache, runtime);
		}

		public String getPath()
		{
			return resolveStringValue(pathData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Path");
		}

		public LedData asStringData(ValueResolver runtime)
		{
			if (asStringCache == null) {
				asStringCache = getParam("AsString");
			}
			return resolveData(asStringCache, runtime);
		}

		public boolean getAsString()
		{
			return resolveBoolean(asStringData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AsString");
		}

		public LedData asBinaryData(ValueResolver runtime)
		{
			if (asBinaryCache == null) {
				asBinaryCache = getParam("AsBinary");
			}
			return resolveData(asBinaryCache, runtime);
		}

		public boolean getAsBinary()
		{
			return resolveBoolean(asBinaryData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AsBinary");
		}

		public LedData innerListData(ValueResolver runtime)
		{
			if (innerListCache == null) {
				innerListCache = getParam("InnerList");
			}
			return resolveData(innerListCache, runtime);
		}

		public boolean getInnerList()
		{
			return resolveBoolean(innerListData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "InnerList");
		}

		public LedData silentData(ValueResolver runtime)
		{
			if (silentCache == null) {
				silentCache = getParam("Silent");
			}
			return resolveData(silentCache, runtime);
		}

		public boolean getSilent()
		{
			return resolveBoolean(silentData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Silent");
		}

		public LedData useImportData(ValueResolver runtime)
		{
			if (useImportCache == null) {
				useImportCache = getParam("UseImport");
			}
			return resolveData(useImportCache, runtime);
		}

		public boolean getUseImport()
		{
			return resolveBoolean(useImportData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "UseImport");
		}

		public LedData compiledData(ValueResolver runtime)
		{
			if (compiledCache == null) {
				compiledCache = getParam("Compiled");
			}
			return resolveData(compiledCache, runtime);
		}

		public boolean getCompiled()
		{
			return resolveBoolean(compiledData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Compiled");
		}

		public LedData dataFormatData(ValueResolver runtime)
		{
			if (dataFormatCache == null) {
				dataFormatCache = getParam("DataFormat");
			}
			return resolveData(dataFormatCache, runtime);
		}
	
		public String getDataFormat()
		{
			return resolveStringValue(dataFormatData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "DataFormat");
		}

		@Override
		public PathResolver.Match getMatchFor(String restPath)
		{
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			return new ArrayList<Object>();
		}

		@Override
		protected LedData doGenerate()
		{
			String fileName = "";

			Reporter rep = LedReporter.getReporter();
			
			try {
				// Compiled is passed into path building alongside the resolved Path.
				fileName = AppPaths.getInstance().buildPath(getPath(), getCompiled());

				rep.info("opening file: " + fileName);

				// Silent only suppresses the error report; a missing file returns wrapped null
				// whether or not it is set, and no format flag is read.
				if (!new File(fileName).exists()) {
					if (!getSilent()) {
						getRuntime().getContextStack().reportError("File " + fileName + " is missing");
					}
					return LedData.fromObject((Object)null);
				} else {
					// AsBinary is checked first, so when both AsBinary and AsString are true the
					// raw contents from FileUtil.readFile win.
					if (getAsBinary()) {
						return LedData.fromObject(FileUtil.readFile(fileName));
					}

					if (getAsString()) {
						String s = StringUtil.readFileUtf8(fileName);
						// With UseImport the text goes through StringUtil.escapeXml with false
						// before being wrapped as a string value; this path never parses the
						// contents.
						if (getUseImport()) {
							s = StringUtil.escapeXml(s, false);
						}
						LedData ds = new LedData.LedDataStringBase(s);
						return ds;
					}
					// Uppercased and then compared case-insensitively, so xml, Xml and XML all
					// select the XML branch.
					String dataformat=getDataFormat().toUpperCase(Locale.ENGLISH);
					LedData rv = null;
					if("XML".equalsIgnoreCase(dataformat))
                                        {					
                        					// The stream is closed in finally, so an exception
                        					// from parseXmlStream still releases the file handle
                        					// before it reaches the outer catch.
                        					java.io.FileInputStream fis = new java.io.FileInputStream(fileName);
                        					try {
                        						rv = LedData.LedDataParser.parseXmlStream(fis);
                        					} finally {
                        						fis.close();
                        					}

                        					// stream parsing failed: parse the file contents as text
                        					if (rv == null) {
                        						if (rep.isEnabled())
                        							rep.info("new open xml failed.");
                        						// The fallback reads the whole file as text and,
                        						// with UseImport, escapes it with escapeXml(s, true)
                        						// rather than the false used for AsString, then
                        						// parses it with parseXml(s, true).
                        						String s = StringUtil.readFileUtf8(fileName);
                        						if (getUseImport()) {
                        							s = StringUtil.escapeXml(s, true);
                        						}

                        						rv = LedData.LedDataParser.parseXml(s, true);
                        					}

                        					// flatten nested lists by one level
                        					if (getInnerList()) {
                        						ArrayList<Object> dsl = new ArrayList<Object>();
                        						// Only direct children that are LedDataList are
                        						// expanded, so deeper lists stay nested. Example:
                        						// children [List(a, b), c, List(d)] become [a, b, c,
                        						// d], returned as a fresh list in place of rv.
                        						for (Object o : rv.getChildren()) {
                        							if (o instanceof LedData.LedDataList) {
                        								dsl.addAll(((LedData) o).getChildren());
                        							} else
                        							{
                        								dsl.add(o);
									}
                        						}
                        						return LedData.fromObject((Object)dsl);
                        					}
                                        }
                                        else if("JSON".equalsIgnoreCase(dataformat))
                                        {
                        					// JSON is read straight from the stream with no text
                        					// fallback, and InnerList and UseImport have no effect
                        					// on this branch.
                        					java.io.FileInputStream fis = new java.io.FileInputStream(fileName);
                        					try {
                        						rv = LedData.LedDataParser.readJson(fis);
                        					} finally {
                        						fis.close();
                        					}
                        					
                                        }
					
					if (rep.isEnabled())
						rep.info("done opening file: " + fileName);

					// For a DataFormat that is neither XML nor JSON, no branch runs and rv is
					// still null here.
					return rv;
				}

			} catch (Exception ex) {
				// Any I/O or parse exception is reported through the reporter, and the step yields
				// wrapped null.
				rep.reportException(ex);
				return LedData.fromObject((Object)null);
			}
		}
	}
}
