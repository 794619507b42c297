/*
 * Holds a Name and a Value parameter as a scoped element with no behavior of its own. Unlike the
 * file steps, the factory builds the task from the configuration element unchanged, with no
 * defaults appended, so neither parameter gets a default here.
 */
package led.io;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class HttpHeader extends InstanceFactory
{

	@Override
	public Instance instantiate(LedData element, Instance parent)
	{
		HttpHeaderTask ph = new HttpHeaderTask(this, element, parent);
		ph.initialize();
		return ph;
	}


	public static class HttpHeaderTask extends ScopedElement
	{
		/**
		 * These hold the raw Name and Value parameters once fetched; getName12 and getValue
		 * resolve them against the current resolver on every call.
		 */
		private Object	nameCache;
		private Object	valueCache;


		public HttpHeaderTask(InstanceFactory prodi, LedData element, Instance parent)
		{
			super(prodi, element, parent);
		}


		public LedData nameData(ValueResolver runtime)
		{
			if (nameCache == null) {
				nameCache = getParam("Name");
			}
			return resolveData(nameCache, runtime);
		}

		public String getName12()
		{
			return resolveStringValue(nameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Name");
		}

		public LedData valueData(ValueResolver runtime)
		{
			if (valueCache == null) {
				valueCache = getParam("Value");
			}
			return resolveData(valueCache, runtime);
		}

		public String getValue()
		{
			return resolveStringValue(valueData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Value");
		}

		@Override
		public PathResolver.Match getMatchFor(String restPath)
		{
			// No sub-paths and no children: lookups yield an empty match and getChildren a fresh
			// empty list.
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			return new ArrayList<Object>();
		}

	}
}
