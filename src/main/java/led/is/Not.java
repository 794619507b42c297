/*
 * Builds a step that yields the logical negation of a Condition parameter. The factory merges
 * defaults into the setup, so Condition is taken from the input when not set, then builds and
 * initializes a NotNode. The node reads Condition as a parameter, resolves it to a boolean on
 * generation and returns its inverse. It reports no children and matches no identifiers.
 */
package led.is;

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
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class Not extends InstanceFactory
{

	private LedData defaults;

	public Not()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults><Condition t=\"crux.AsInput\"/></Defaults>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData setup, Instance parent)
	{
		LedData final_ = setup.appendChild(defaults);
		ScopedElement instance = new NotNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class NotNode extends GenerateStep implements LedDataSupplier
	{

		/**
		 * Caches the raw Condition parameter. Resolution runs on every call, so the result follows
		 * the current context.
		 */
		private Object condition;
		
		public NotNode(InstanceFactory owner, LedData final_, Instance parent)
		{
			super(owner, final_, parent);
		}

		public LedData getCondition(ValueResolver valueResolver)
		{
			if (condition == null)
				condition = getParam("Condition");
			return resolveData(condition, valueResolver);
		}

		public boolean isConditionTrue()
		{
			return resolveBoolean(getCondition(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Condition");
		}

		@Override
		public Match getMatchFor(String identifier)
		{
				return SimpleMatch.empty(); 
		}

		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			return result;
		}
		
		@Override
		public LedData doGenerate()
		{
			// A Condition resolving to true yields false, and one resolving to false yields true.
			return LedData.fromObject(!isConditionTrue());
		}

	}

}
