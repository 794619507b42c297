/*
 * Deletes the file or directory named by the Path parameter as an action step. The factory appends
 * a parsed Defaults element (Silent=False) to each configuration element, then builds and
 * initializes a FileOperationTask from it. When doAct runs, the task resolves Operation, Path and
 * Silent through the runtime context stack's resolver, and every outcome yields LedData wrapping
 * null.
 */
package led.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.AppPaths;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class FileOperation extends InstanceFactory
{

	/**
	 * Parsed in the constructor; on a parse error the exception is reported and this stays null.
	 */
	private LedData			defaults;


	public FileOperation()
	{
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults Silent=\"False\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}


	@Override
	public Instance instantiate(LedData element, Instance parent)
	{
		element = element.appendChild(defaults);
		FileOperationTask fr = new FileOperationTask(this, element, parent);
		fr.initialize();
		return fr;
	}


	public static class FileOperationTask extends ActStep implements LedDataSource
	{
		/**
		 * Each cache keeps the raw parameter from getParam after first use, but resolveData runs
		 * on every call, so the resolved value follows the current resolver.
		 */
		private Object	operationCache;
		private Object	pathCache;
		private Object	silentCache;


		public FileOperationTask(InstanceFactory prodi, LedData element, Instance parent)
		{
			super(prodi, element, parent);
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
		protected LedData doAct()
		{
			String fileName = "";
			File fileObj;
			try {
				fileName = AppPaths.getInstance().buildPath(getPath(), "");

				fileObj = new File(fileName);

				// Existence is checked before Operation is resolved, so a missing path returns
				// early either way; Silent only suppresses the error report.
				if (!fileObj.exists()) {
					if (!getSilent()) {
						getRuntime().getContextStack().reportError("File " + fileName + " is missing");
					}
					return LedData.fromObject((Object)null);
				}

				String op = getOperation();

				// Case-insensitive match; a plain file is removed directly, a directory
				// recursively through FileUtil, and a path that is neither is left as is.
				if ("DELETE".equalsIgnoreCase(op)) {
					if (fileObj.isFile()) {
						fileObj.delete();
					} else {
						if (fileObj.isDirectory()) {
							FileUtil.deleteRecursive(fileObj);
						}
					}
					return LedData.fromObject((Object)null);
				}

				getRuntime().getContextStack().reportError("Unknown file operation: " + op);
			} catch (Exception ex) {
				LedReporter.getReporter().reportException(ex);
			}

			return LedData.fromObject((Object)null);
		}
	}
}
