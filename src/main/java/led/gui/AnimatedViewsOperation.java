/*
 * Runs one operation on an AnimatedViews runner when executed as a step, finding the runner by the
 * AnimatedViewsName parameter. The only operation handled is SetViewNames, which passes the
 * ViewNames text to the runner and so starts its view cycle. Any other operation is reported as an
 * error. The step has no children, resolves no paths and always returns empty data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataParser;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class AnimatedViewsOperation extends InstanceFactory
{

	public static class AnimatedViewsOperationRunner extends ActStep implements LedDataSource
	{

		public AnimatedViewsOperationRunner(InstanceFactory factory, LedData baseData, Instance parentScope)
		{
			super(factory, baseData, parentScope);
		}
		
		/**
		 * Each parameter object is fetched once and resolved with the current resolver on every
		 * read.
		 */
		private Object animatedViewsNameData;
		public LedData getAnimatedViewsNameData(ValueResolver resolver)
		{
			if (animatedViewsNameData == null)animatedViewsNameData = getParam("AnimatedViewsName");
			return resolveData(animatedViewsNameData, resolver);
		}
		
		public String getAnimatedViewsName()
		{
			return resolveStringValue(getAnimatedViewsNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AnimatedViewsName");
		}
		
		private Object operationData;
		public LedData getOperationData(ValueResolver resolver)
		{
			if (operationData == null)operationData = getParam("Operation");
			return resolveData(operationData, resolver);
		}
		
		public String getOperation()
		{
			return resolveStringValue(getOperationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}
		
		
		private Object viewNamesData;
		public LedData getViewNamesData(ValueResolver resolver)
		{
			if (viewNamesData == null)viewNamesData = getParam("ViewNames");
			return resolveData(viewNamesData, resolver);
		}
		
		public String getViewNames()
		{
			return resolveStringValue(getViewNamesData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ViewNames");
		}
		
		@Override
		public Match getMatchFor(String path)
		{
			
			return SimpleMatch.empty();
		}

		
		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> children = new ArrayList<Object>();
			return children;
		}
		

		@Override
		public LedData doAct()
		{
			String animViewsName = getAnimatedViewsName();
			// The lookup and cast run before the operation is checked, so the name must refer to
			// an AnimatedViews runner even when the operation turns out to be unknown.
			AnimatedViews.AnimatedViewsRunner animViews = (AnimatedViews.AnimatedViewsRunner) findSource(animViewsName);

			String oper = getOperation();
			// endsWith is case-sensitive and matches any name that ends in SetViewNames, so a
			// prefixed form also takes this branch.
			if (oper.endsWith("SetViewNames"))
			{
				animViews.setViewNames(getViewNames());
			}
			else
				getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", oper));

			return LedData.empty();
		}
	}
	

	private LedData defaults;
	public AnimatedViewsOperation()
	{
		try
		{
			// If parsing fails, the exception is reported and defaults stays null.
			defaults = LedDataParser.parseXml("<Defaults AnimationType=\"\"/>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}
	@Override
	public Instance instantiate(LedData baseData, Instance parentScope)
	{
		// The defaults are appended as a child of the base data before the runner is built and
		// initialized.
		LedData data = baseData.appendChild(defaults);
		AnimatedViewsOperationRunner instance = new AnimatedViewsOperationRunner(this, data, parentScope);
		instance.initialize();
		return instance;
	}
	

}
