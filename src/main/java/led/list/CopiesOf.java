/*
 * Produces a list holding the Source data repeated Count times. The factory merges defaults before
 * building a CopiesOfNode: Count 1, and Source taken from the input. Generation resolves Count to
 * an integer, obtains the source data once and adds that same object to the list Count times.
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

public class CopiesOf extends InstanceFactory
{

	private LedData defaults;

	public CopiesOf()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults Count=\"1\"><Source t=\"crux.AsInput\"/></Defaults>");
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
		ScopedElement instance = new CopiesOfNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class CopiesOfNode extends GenerateStep implements LedDataSupplier
	{

		private LedDataSupplier source;
		/**
		 * Raw Count parameter, cached; it is resolved to an integer on each generation.
		 */
		private Object count;
		
		public CopiesOfNode(InstanceFactory owner, LedData final_, Instance parent)
		{
			super(owner, final_, parent);
		}

		public LedDataSupplier getSource()
		{
			if (source == null)
				source = getStackDefinition("Source");
			return source;
		}

		public LedData getCount(ValueResolver valueResolver)
		{
			if (count == null)
				count = getParam("Count");
			return resolveData(count, valueResolver);
		}

		public int getCountValue()
		{
			return resolveInteger(getCount(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Count");
		}
		
		@Override
		public Match getMatchFor(String identifier)
		{
			Match result;
			
			if ("Source".equals(identifier))
				result = new SimpleMatch(getSource(), false);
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
			return result;
		}
		
		@Override
		public LedData doGenerate()
		{
			int count = getCountValue();
			
			// A negative count makes the ArrayList constructor throw IllegalArgumentException, and
			// zero gives an empty list.
			ArrayList<LedData> originalChildren = new ArrayList<LedData>(count);
			// Fetched once outside the loop, so every entry is the same object. Count 3 yields a
			// list of three references to one data value.
			LedData origin = getSource().getData3();
			for (int i = 0; i < count; i++)
				originalChildren.add(origin);
			return LedData.fromObject((Object) originalChildren);
		}

	}

}
