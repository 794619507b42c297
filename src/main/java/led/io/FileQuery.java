/*
 * Answers queries about a path as a generating step: LIST returns the names of a directory's
 * entries that end with an extension, and EXISTS returns whether the path exists. The factory
 * appends a Defaults element (Ext and Compiled=False) to each configuration element and builds an
 * initialized FileQueryTask. Its doGenerate resolves Path, Compiled, Operation and Ext through the
 * context stack's resolver and has no exception handling of its own.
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
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class FileQuery extends InstanceFactory
{

	private LedData			defaults;


	public FileQuery()
	{
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults Ext=\"\" Compiled=\"False\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}


	@Override
	public Instance instantiate(LedData element, Instance parent)
	{
		element = element.appendChild(defaults);
		FileQueryTask fr = new FileQueryTask(this, element, parent);
		fr.initialize();
		return fr;
	}


	public static class FileQueryTask extends GenerateStep implements LedDataSupplier
	{
		private Object	pathCache;
		private Object	operationCache;
		private Object	compiledCache;
		private Object	extCache;


		public FileQueryTask(InstanceFactory prodi, LedData element, Instance parent)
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

		public LedData operationData(ValueResolver runtime)
		{
			if (operationCache == null) {
				operationCache = getParam("Operation");
			}
			return resolveData(operationCache, runtime);
		}

		public String getOperation()
		{
			return resolveStringValue(operationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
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

		public LedData extData(ValueResolver runtime)
		{
			if (extCache == null) {
				extCache = getParam("Ext");
			}
			return resolveData(extCache, runtime);
		}

		public String getExt()
		{
			return resolveStringValue(extData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Ext");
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
		public LedData doGenerate()
		{
			String fileName;
			// Compiled is passed to buildPath together with the resolved Path; the path is built
			// once and shared by both operations.
			fileName = AppPaths.getInstance().buildPath(getPath(), getCompiled());

			File rootDir = new File(fileName);

			// Uppercasing with Locale.ENGLISH lets list or Exists match regardless of the default
			// locale's case rules.
			String op = getOperation().toUpperCase(Locale.ENGLISH);
			List<LedData> rv;

			if ("LIST".equals(op)) {
				// names of the entries in the directory that end with the given extension
				String ext = getExt();
				rv = new ArrayList<LedData>();
				// File.list returns bare names rather than full paths, in no guaranteed order, and
				// returns null when the path is not a directory or an I/O error occurs; that case
				// yields an empty list. Example: Ext .xml with entries a.xml and b.txt gives
				// [a.xml].
				String[] names = rootDir.list();
				if (names != null) {
					for (String f : names) {
						// endsWith is case-sensitive, so a name ending in .XML does not match an
						// Ext of .xml.
						if (f.endsWith(ext)) {
							rv.add(LedData.fromObject(f));
						}
					}
				}
				return LedData.fromObject((Object)rv);
			}

			if ("EXISTS".equals(op)) {
				// Boolean result; true for a plain file as well as a directory.
				return LedData.fromObject(Boolean.valueOf(rootDir.exists()));
			}

			// Any other operation is reported as an error and the step yields wrapped null.
			getRuntime().getContextStack().reportError("Unknown file query operation: " + op);
			return LedData.fromObject((Object)null);
		}
	}
}
