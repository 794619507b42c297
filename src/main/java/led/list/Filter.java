/*
 * Selects the items of the Source data for which a Condition holds. The factory merges defaults
 * before building a FilterNode: Condition, OnlyFirst and ReturnWithIndex are all "False", and
 * Source is taken from the input. Generation pushes each item as the current parameter, evaluates
 * Condition with that item on top of the stack, then pops it again. Matches are collected into a
 * list, or the first one is returned directly.
 */
package led.list;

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

public class Filter extends InstanceFactory
{

	private LedData defaults;

	public Filter()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults Condition=\"False\" OnlyFirst=\"False\" ReturnWithIndex=\"False\"><Source t=\"crux.AsInput\"/></Defaults>");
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
		ScopedElement instance = new FilterNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class FilterNode extends GenerateStep implements LedDataSupplier
	{

		private LedDataSupplier source;
		private Object onlyFirst;
		private Object returnWithIndex;
		/**
		 * Only the raw Condition parameter is cached. It is resolved on every call, so each item
		 * can give a different answer.
		 */
		private Object condition;
		
		public FilterNode(InstanceFactory owner, LedData final_, Instance parent)
		{
			super(owner, final_, parent);
		}

		public LedDataSupplier getSource()
		{
			if (source == null)
				source = getStackDefinition("Source");
			return source;
		}
		
		public LedData getSourceData()
		{
			LedDataSupplier source = getSource();
			if (source == null)
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			return source.getData3();
		}
		
		public LedData getOnlyFirst(ValueResolver valueResolver)
		{
			if (onlyFirst == null)
				onlyFirst = getParam("OnlyFirst");
			return resolveData(onlyFirst, valueResolver);
		}

		public boolean isOnlyFirst()
		{
			return resolveBoolean(getOnlyFirst(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "OnlyFirst");
		}

		public LedData getReturnWithIndex(ValueResolver valueResolver)
		{
			if (returnWithIndex == null)
				returnWithIndex = getParam("ReturnWithIndex");
			return resolveData(returnWithIndex, valueResolver);
		}

		public boolean isReturnWithIndex()
		{
			return resolveBoolean(getReturnWithIndex(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ReturnWithIndex");
		}

		public LedData getCondition(ValueResolver valueResolver)
		{
			if (condition == null)
				condition = getParam("Condition");
			return resolveData(condition, valueResolver);
		}

		public boolean isCondition()
		{
			return resolveBoolean(getCondition(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Condition");
		}
		
		@Override
		public Match getMatchFor(String identifier)
		{
			if ("Source".equals(identifier))
			{
				return new SimpleMatch(getSource(), false);
			}
			else
				return SimpleMatch.empty(); 
		}

		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getSource() != null)
				result.add(getSource());
			return result;
		}
		
		@Override
		protected LedData doGenerate()
		{
			// Stays null when OnlyFirst is set, because that mode returns the first match directly
			// instead of collecting.
			ArrayList<LedData> result = null;

			// Both flags are read once before the loop, unlike Condition, which is read for each
			// item.
			boolean isOnlyFirst = isOnlyFirst();
			boolean isReturnWithIndex = isReturnWithIndex();
			
			if (!isOnlyFirst)
				result = new ArrayList<LedData>();
			
			LedData inputs = getSourceData();
		
			for (int i = 0; i < inputs.size(); i++)
			{
				LedData item = inputs.getChild(i);
				// The item must be on the parameter stack while Condition is resolved. The finally
				// block pops it even on an early return or an exception, keeping the stack
				// balanced.
				getRuntime().getContextStack().pushParam(item);
				try
				{
					// evaluate the condition for each item
					if (isCondition())
					{
						LedData value;
						// With ReturnWithIndex, the match is a two-element list of index and item,
						// so the item at index 2 becomes [2, item].
						if (isReturnWithIndex)
						{
							ArrayList<LedData> pairedResult = new ArrayList<LedData>();
							pairedResult.add(LedData.fromObject(i));
							pairedResult.add(inputs.getChild(i));
							value = LedData.fromObject((Object) pairedResult);
						}
						else
							value = inputs.getChild(i);
						if (isOnlyFirst)
							return value;
						else
							result.add(value);
					}
				}
				finally 
				{
					getRuntime().getContextStack().popParam();
				}
			}
			
			// With OnlyFirst set, this is reached only when no item matched, and null is then
			// passed to fromObject.
			return LedData.fromObject((Object) result);
		}

	}

}
