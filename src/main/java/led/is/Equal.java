/*
 * Compares the data of a Source against the data of a To and yields a boolean. The factory merges
 * fixed defaults into each setup before building an EqualNode: EmptyAsString and IgnoreWhite are
 * off, and Source is taken from the input. Generation fetches both sides, then compareData walks
 * them. Binary data is compared byte by byte, maps key by key recursively, and anything else as
 * resolved short text adjusted by the two flags.
 */
package led.is;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataBinary;
import led.core.LedData.LedDataMap;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class Equal extends InstanceFactory
{

	/**
	 * Parsed once per factory. If parsing fails, the error is reported and this stays null.
	 */
	private LedData defaults;

	public Equal()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml("<Defaults EmptyAsString=\"False\" IgnoreWhite=\"False\"><Source t=\"crux.AsInput\"/></Defaults>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData setup, Instance parent)
	{
		// Appending the defaults lets the node find Source, IgnoreWhite and EmptyAsString even
		// when the setup omits them.
		LedData final_ = setup.appendChild(defaults);
		ScopedElement instance = new EqualNode(this, final_, parent);
		instance.initialize();
		return instance;
	}

	public static class EqualNode extends GenerateStep implements LedDataSupplier
	{

		private LedDataSupplier source;
		private LedDataSupplier to;
		/**
		 * Holds the raw IgnoreWhite parameter once fetched; it is resolved again on each use.
		 */
		private Object ignoreWhite;
		private Object emptyAsString;
		
		public EqualNode(InstanceFactory owner, LedData final_, Instance parent)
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
			// Raising here names the missing Source instead of failing later on a null reference.
			if (source == null)
				throw new RuntimeException("Failed to generate \"Source\" since it is null");
			return source.getData3();
		}
		
		public LedDataSupplier getTo()
		{
			if (to == null)
				to = getStackDefinition("To");
			return to;
		}
		
		public LedData getToData()
		{
			LedDataSupplier to = getTo();
			if (to == null)
				throw new RuntimeException("Failed to generate \"To\" since it is null");
			return to.getData3();
		}

		public LedData getIgnoreWhite(ValueResolver valueResolver)
		{
				if (ignoreWhite == null)
					ignoreWhite = getParam("IgnoreWhite");
				return resolveData(ignoreWhite, valueResolver);
		}

		public boolean isIgnoreWhite()
		{
				return resolveBoolean(getIgnoreWhite(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "IgnoreWhite");
		}
		
		public LedData getEmptyAsString(ValueResolver valueResolver)
		{
				if (emptyAsString == null)
					emptyAsString = getParam("EmptyAsString");
				return resolveData(emptyAsString, valueResolver);
		}

		public boolean isEmptyAsString()
		{
				return resolveBoolean(getEmptyAsString(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "EmptyAsString");
		}

		@Override
		public Match getMatchFor(String identifier)
		{
			if ("Source".equals(identifier))
			{
				return new SimpleMatch(getSource(), false);
			}
			else if ("To".equals(identifier))
			{
				return new SimpleMatch(getTo(), false);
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
			if (getTo() != null)
				result.add(getTo());
			return result;
		}
		
		/**
		 * Recurses through maps, so nested structures are compared at every level.
		 */
		private boolean compareData(LedData data1, LedData data2)
		{
			boolean same = true;
			
			// both are binary compare
			if (LedDataBinary.isBinary(data1) && LedDataBinary.isBinary(data2))
				same = Arrays.equals(LedDataBinary.asBinary(data1), LedDataBinary.asBinary(data2));
			else
			// compare maps
			if (data1 instanceof LedDataMap)
			{
				same = true;
				// Only the keys of data1 are walked. Each key's node lists from both sides are
				// wrapped as data and compared recursively, and the AND keeps any earlier
				// mismatch.
				for (String key : data1.getKeys())
				{
					ArrayList<LedData> nodes1 = data1.getNodes(key);
					ArrayList<LedData> nodes2 = data2.getNodes(key);
					same = same && compareData(LedData.fromObject((Object) nodes1), LedData.fromObject((Object) nodes2)); 
				}
			}
			else
			{
				String text1 = data1.getShortText();
				String text2 = data2.getShortText();
				
				// RESOLVE VALUE!
				text1 = ValueResolver.formatText(text1, getRuntime().getContextStack(), getRuntime().getContextStack().peekParam());
				text2 = ValueResolver.formatText(text2, getRuntime().getContextStack(), getRuntime().getContextStack().peekParam());
				
				if (isIgnoreWhite())
				{
					if (text1 != null) text1 = StringUtil.removeWhitespace(text1);
					if (text2 != null) text2 = StringUtil.removeWhitespace(text2);
				}
				
				// Applied after whitespace removal, so an empty node counts as the empty string
				// whatever its text was.
				if (isEmptyAsString())
				{
					if (data1.isEmpty()) 
						text1 = "";
					if (data2.isEmpty())
						text2 = "";
				}
				
				// Null-aware equality: both null gives true, and exactly one null gives false.
				// With IgnoreWhite on, " a b" and "ab" both become "ab" and compare equal.
				if (text1 == null)
					same = text2 == null ? true : text2.equals(text1);
				else
					same = text1.equals(text2);
			}
			return same;
		}
		
		@Override
		protected LedData doGenerate()
		{
			// A missing To is compared as data built from null rather than raising an error.
			return LedData.fromObject(compareData(getSourceData(), getTo() == null ? LedData.fromObject((Object) null) : getToData()));
		}

	}

}
