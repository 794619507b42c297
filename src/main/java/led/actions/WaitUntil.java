/*
 * Blocks a scripted step until a condition evaluates true, checking it at a fixed interval. The
 * factory appends a default TestIntervalMS of 1000 to each step's data before it builds a
 * ConditionWaiter. That waiter's doAct reads the interval once, then resolves the condition again
 * on every pass and sleeps between checks.
 */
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
			// Parsed once per factory; if parsing fails, the error is reported and defaults stays
			// null.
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
		// appendChild returns the combined data, so this reassignment is what puts the default
		// interval node into the step's data.
		data = data.appendChild(defaults);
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
			// Only the raw parameter is cached. resolveData runs on each call against the current
			// resolver, so each poll sees the condition's current value.
			if (this.conditionCache == null)
			{
				this.conditionCache = this.getParam("Condition");
			}

			return this.resolveData(this.conditionCache, resolver);
		}

		public boolean isConditionMet()
		{
			LedData data = this.getCondition(this.getRuntime().getContextStack().getResolver());
			return this.resolveBoolean(data, this.getRuntime().getContextStack().getResolver(), "Condition");
		}

		// Test interval Cache
		public LedData getIntervalData(ValueResolver resolver)
		{
			if (this.intervalCache == null)
			{
				this.intervalCache = this.getParam("TestIntervalMS");
			}

			return this.resolveData(this.intervalCache, resolver);
		}

		public int getTestIntervalMS()
		{
			LedData data = this.getIntervalData(this.getRuntime().getContextStack().getResolver());
			return resolveInteger(data, this.getRuntime().getContextStack().getResolver(), "TestIntervalMS");
		}

		@Override
		public PathResolver.Match getMatchFor(String pathString)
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
			int interval = getTestIntervalMS();

			// The condition is tested before the first sleep, so a condition that is already true
			// returns at once.
			while (!isConditionMet())
			{
				try
				{
					Thread.sleep(interval);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early, and the step returns the same null data as
					// when the condition is met.
					LedReporter.getReporter().reportException(e);
					break;
				}

			}

			return LedData.fromObject(null);
		}

	}
}
