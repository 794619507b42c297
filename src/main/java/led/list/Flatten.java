/*
 * Unwraps a Source whose data is a chain of single-element lists. The factory merges defaults so
 * Source is taken from the input, then builds and initializes a FlattenNode. The node finds Source
 * once through the stack definitions. On generation it keeps replacing the data by its only child
 * while the data is a list node with exactly one child.
 */
package led.list;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataList;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class Flatten extends InstanceFactory
{

	private LedData defaults;

	public Flatten()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults><Source t=\"crux.AsInput\"/></Defaults>");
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
		ScopedElement instance = new FlattenNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class FlattenNode extends GenerateStep implements LedDataSupplier
	{

		private LedDataSupplier source;
		
		public FlattenNode(InstanceFactory owner, LedData final_, Instance parent)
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
		public LedData doGenerate()
		{
			LedData result = getSourceData();
			
			// A list holding one list that holds one value x becomes x. A list with zero or two
			// children, or a single-child node that is not a list, stops the loop and is returned
			// as is.
			while ((result.size() == 1) && (LedDataList.isListNode(result)))
				result = result.getChild(0);
			
			return result;
		}

	}

}
