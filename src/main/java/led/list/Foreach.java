/*
 * Maps every item of the Source data through an ordered chain of Via steps and hands the collected
 * results to an Aggregator. The factory merges defaults: PassParams and OriginalVar are "Yes", and
 * Source and Aggregator come from the input. It keeps a second set, RemoveEmpty "False", which is
 * passed along when the node collects its Via children. For each item the node may declare the
 * Original variable, then runs the Vias in order with the current data as their parameter. An item
 * is dropped if a Via marked RemoveEmpty yields empty data, and finally the Aggregator runs over
 * the kept list.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList.ObjectList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class Foreach extends InstanceFactory
{

	private LedData defaults;
	/**
	 * Not merged into the setup; it is handed to the lookup of Via children instead.
	 */
	private LedData removeEmptyDefaults;

	public Foreach()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults PassParams=\"Yes\" OriginalVar=\"Yes\"><Source t=\"crux.AsInput\"/><Aggregator t=\"crux.AsInput\"/></Defaults>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
		try
		{
			removeEmptyDefaults = LedData.LedDataParser.parseXml("<Defaults RemoveEmpty=\"False\"/>");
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
		ScopedElement instance = new ForeachNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class ForeachNode extends GenerateStep implements LedDataSupplier
	{

		private LedDataSupplier source;
		private ObjectList<LedDataSupplier> via;
		private LedDataSupplier aggregator;
		private Object originalVar;
		private Object passParams;
		
		public ForeachNode(InstanceFactory owner, LedData final_, Instance parent)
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
		
		public ObjectList<LedDataSupplier> getVia()
		{
			if (via == null)
			{
				// The nested class can read the owner's private field. The cast assumes the owner
				// is the Foreach factory that created this node.
				ArrayList via = FileUtil.cast(getChildInstances("Via", ((Foreach) getOwner()).removeEmptyDefaults, true));
				this.via = new ObjectList<LedDataSupplier>(via);
			}
			return via;
		}
		
		public LedDataSupplier getAggregator()
		{
			if (aggregator == null)
				aggregator = getStackDefinition("Aggregator");
			return aggregator;
		}
		
		public LedData getOriginalVar(ValueResolver valueResolver)
		{
			if (originalVar == null)
				originalVar = getParam("OriginalVar");
			return resolveData(originalVar, valueResolver);
		}

		public boolean isOriginalVar()
		{
			return resolveBoolean(getOriginalVar(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "OriginalVar");
		}

		public LedData getPassParams(ValueResolver valueResolver)
		{
			if (passParams == null)
				passParams = getParam("PassParams");
			return resolveData(passParams, valueResolver);
		}

		public boolean isPassParams()
		{
			return resolveBoolean(getPassParams(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "PassParams");
		}

		@Override
		public Match getMatchFor(String identifier)
		{
			Match result;
			
			if ("Source".equals(identifier))
				result = new SimpleMatch(getSource(), false);
			else if ("Via".equals(identifier))
			{
				ArrayList<Instance> via = new ArrayList<Instance>();
				for (Instance via0 : getVia())
					via.add(via0);
				result = new SimpleMatch(via, true);
			}
			else if ("Aggregator".equals(identifier))
				result = new SimpleMatch(getAggregator(), false);
			else
				result = SimpleMatch.empty();
			
			return result;
		}

		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			if (getSource() != null)
				result.add(getSource());
			for (Instance via : getVia())
				result.add(via);
			if (getAggregator() != null)
				result.add(getAggregator());
			return result;
		}
		
		@Override
		protected LedData doGenerate()
		{
			LedData sourceData = getSourceData();
			
			ArrayList<LedData> result = new ArrayList<LedData>(sourceData.size());
			
			// Both flags are resolved once per generation, not once per item.
			boolean originalVar = isOriginalVar();
			boolean passParams = isPassParams();
			
			for (int i = 0; i < sourceData.size(); i++)
			{
				LedData data = sourceData.getChild(i);
				
				// Declared before the Vias run, so while they run the variable Original holds the
				// item as it was before any Via replaced data.
				if (originalVar)
					getRuntime().getContextStack().declareVariable("Original", data);
				try
				{
					boolean keep = true;
					
					// an item is dropped when a Via with RemoveEmpty yields empty data
					for (LedDataSupplier via : getVia())
					{
						if (passParams)
							data = data.appendChild(getRuntime().getContextStack().peekParam());
						// The output of one Via becomes the input of the next, so with Vias A then
						// B the item x becomes B(A(x)).
						data = getRuntime().getContextStack().runWithParam(via, data);
						// RemoveEmpty is read from the Via's own data after that Via has run.
						boolean removeEmpty = getRuntime().getContextStack().getResolver().parseBoolean(via.getData().getFirstNode("RemoveEmpty"), (Boolean) null);
						if (removeEmpty && data.isEmpty())
						{
							keep = false;
							break;
						}
					}
					if (keep)
						result.add(data);
				}
				finally
				{
					// Removing the variable in finally keeps it from carrying over to the next
					// item or past an exception.
					if (originalVar)
						getRuntime().getContextStack().removeVariable("Original", false);
				}
			}
			
			// The Aggregator receives the list of kept results as its parameter, and its output is
			// the result of the whole step.
			return getRuntime().getContextStack().runWithParam(getAggregator(), LedData.fromObject((Object) result));
		}
	}

}
