/*
 * Joins the string values of one or more Source children into one string, with a separator between
 * them. The factory merges defaults before building a ConcatNode: Separator ",", InternalConcat
 * "Yes", and Source taken from the input. On generation each source is either expanded into all
 * its children or reduced to its first child. Each value is resolved to a string and followed by
 * the separator, and the final separator is cut off.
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

public class Concat extends InstanceFactory
{

	private LedData defaults;

	public Concat()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults InternalConcat=\"Yes\" Separator=\",\"><Source t=\"crux.AsInput\"/></Defaults>");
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
		ScopedElement instance = new ConcatNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class ConcatNode extends GenerateStep implements LedDataSupplier
	{

		/**
		 * Cached after the first lookup, so the list of Source children is fixed from then on.
		 */
		private ObjectList<LedDataSupplier> sources;
		private Object separator;
		private Object internalConcat;
		
		public ConcatNode(InstanceFactory owner, LedData final_, Instance parent)
		{
			super(owner, final_, parent);
		}

		public ObjectList<LedDataSupplier> getSources()
		{
			if (sources == null)
				sources = new ObjectList<LedDataSupplier>(FileUtil.cast(getChildInstances("Source", true)));
			return sources;
		}
		
		public LedData getSeparator(ValueResolver valueResolver)
		{
			if (separator == null)
				separator = getParam("Separator");
			return resolveData(separator, valueResolver);
		}

		public String getSeparatorString()
		{
			return resolveStringValue(getSeparator(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Separator");
		}
		
		public LedData getInternalConcat(ValueResolver valueResolver)
		{
			if (internalConcat == null)
				internalConcat = getParam("InternalConcat");
			return resolveData(internalConcat, valueResolver);
		}

		public boolean isInternalConcat()
		{
			return resolveBoolean(getInternalConcat(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "InternalConcat");
		}
		
		@Override
		public Match getMatchFor(String identifier)
		{
			Match result;
			
			if ("Source".equals(identifier))
			{
				ArrayList<Instance> children = new ArrayList<Instance>();
				for (LedDataSupplier src : getSources())
					children.add(src);
				result = new SimpleMatch(children, true);
			}
			else
				result = SimpleMatch.empty();
			
			return result;
		}

		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> result = new ArrayList<Object>();
			for (LedDataSupplier src : getSources())
				result.add(src);
			return result;
		}
		
		@Override
		protected LedData doGenerate()
		{
			StringBuilder sb = new StringBuilder();
			// Fetched once before the loop, so every value gets the same separator. With values a
			// and b and separator ",", the builder holds "a,b," and the trim removes one separator
			// length, giving "a,b".
			String sep = getSeparatorString();
			for (LedDataSupplier src : getSources())
			{
				// Read again for every source. With it on, each child of the source data
				// contributes a value; otherwise only the first child does.
				if (isInternalConcat())
				{
					LedData data = src.getData3();
					for (int i = 0; i < data.size(); i++)
					{
						LedData value = data.getChild(i);
						// The empty string is passed as the fallback. Even an empty value is still
						// followed by a separator, leaving an empty slot between separators.
						sb.append(getRuntime().getContextStack().getResolver().resolveString(value, ""));
						sb.append(sep);
					}
				}
				else
				{
					LedData value = src.getData3().getFirstChild();
					sb.append(getRuntime().getContextStack().getResolver().resolveString(value, ""));
					sb.append(sep);					
				}
			}
			// drop the trailing separator
			if (sb.length() > 0)
				sb.delete(sb.length() - sep.length(), sb.length());
			// With no values the builder stays empty, the trim is skipped and the result is the
			// empty string.
			return LedData.fromObject(sb.toString());
		}
	}

}
