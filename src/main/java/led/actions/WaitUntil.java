package led.actions;

import java.util.ArrayList;
import java.util.List;

import led.core.InstanceFactory;
import led.core.Instance;
import led.core.ActStep;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class WaitUntil extends InstanceFactory
{
	private LedData defaults;

	public WaitUntil()
	{
		try
		{
			// Fallback interval of 1000 ms, used by every step this factory creates unless the
			// step's own data gives another.
			defaults = LedData.LedDataParser.parseXml("<Defaults TestIntervalMS=\"1000\"/>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public Instance instantiate(LedData data, Instance binding)
	{
		// The defaults are merged in before construction, so the step's property lookups can find
		// TestIntervalMS.
		data = data.mergedWith(defaults);
		ConditionWaiter instance = new ConditionWaiter(this, data, binding);
		instance.initialize();
		return instance;
	}

	public static class ConditionWaiter extends ActStep implements LedDataSource
	{
		private Object conditionCache;
		private Object intervalCache;

		public ConditionWaiter(InstanceFactory factory, LedData data, Instance binding)
		{
			super(factory, data, binding);
		}

		// Condition Cache
		public LedData getCondition(ValueResolver resolver)
		{
			// Only the property lookup is cached. It is still resolved against the given resolver
			// on every call, so its value can change between calls.
			if (this.conditionCache == null)
			{
				this.conditionCache = this.findProperty("Condition");
			}

			return this.resolveProperty(this.conditionCache, resolver);
		}

		public boolean isConditionMet()
		{
			LedData data = this.getCondition(this.getApp().getEnvironment().getResolver());
			return this.resolveBoolean(data, this.getApp().getEnvironment().getResolver(), "Condition");
		}

		// Test interval Cache
		public LedData getIntervalData(ValueResolver resolver)
		{
			if (this.intervalCache == null)
			{
				this.intervalCache = this.findProperty("TestIntervalMS");
			}

			return this.resolveProperty(this.intervalCache, resolver);
		}

		public int getTestIntervalMS()
		{
			LedData data = this.getIntervalData(this.getApp().getEnvironment().getResolver());
			return resolveInt(data, this.getApp().getEnvironment().getResolver(), "TestIntervalMS");
		}

		@Override
		public PathResolver.Match resolvePath(String pathString)
		{
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			return new ArrayList<Object>();
		}

		// Main Methods
		@Override
		protected LedData doAct()
		{
			// The interval is read once, so a change to it while waiting has no effect. The
			// condition is re-evaluated on every pass.
			int interval = getTestIntervalMS();

			while (!isConditionMet())
			{
				try
				{
					Thread.sleep(interval);
				}
				catch (InterruptedException e)
				{
					LedReporter.getReporter().reportException(e);
					// An interrupt ends the wait early, so doAct can return while the condition is
					// still unmet.
					break;
				}

			}

			return LedData.fromObject(null);
		}

	}
}
