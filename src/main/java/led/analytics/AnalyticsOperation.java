package led.analytics;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ValueResolver;
import led.util.PathResolver;

public class AnalyticsOperation extends InstanceFactory
{
	@Override
	public Instance instantiate(LedData data, Instance binding)
	{
		AnalyticsOperationRunner manager = new AnalyticsOperationRunner(this, data, binding);
		manager.initialize();
		return manager;
	}

	/**
	 * Runs one named operation ("sendhit" or "init") against the AnalyticsTracking instance named
	 * by AnalyticsManagerName.
	 */
	public static class AnalyticsOperationRunner extends ActStep implements LedDataSource
	{
		private Object managerNameData;
		private Object operationData;
		private Object paramsData;

		public AnalyticsOperationRunner(InstanceFactory factory, LedData data, Instance binding)
		{
			super(factory, data, binding);
		}

		// AnalyticsManagerName Cache
		public LedData getManagerNameData(ValueResolver resolver)
		{
			if (this.managerNameData == null)
			{
				this.managerNameData = this.findProperty("AnalyticsManagerName");
			}

			return this.resolveProperty(this.managerNameData, resolver);
		}

		public String getManagerName()
		{
			LedData data = this.getManagerNameData(this.getApp().getEnvironment().getResolver());
			return this.resolveString(data, this.getApp().getEnvironment().getResolver(), "AnalyticsManagerName");
		}

		// Operation Cache
		public LedData getOperationData(ValueResolver resolver)
		{
			if (this.operationData == null)
			{
				this.operationData = this.findProperty("Operation");
			}

			return this.resolveProperty(this.operationData, resolver);
		}

		public String getOperation()
		{
			LedData data = this.getOperationData(this.getApp().getEnvironment().getResolver());
			return this.resolveString(data, this.getApp().getEnvironment().getResolver(), "Operation");
		}

		// Params Cache
		public LedData getParams()
		{
			return getParamsData(this.getApp().getEnvironment().getResolver());
		}

		public LedData getParamsData(ValueResolver resolver)
		{
			if (this.paramsData == null)
			{
				this.paramsData = this.findProperty("Params");
			}

			return this.resolveProperty(this.paramsData, resolver);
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
		public LedData doAct()
		{

			// The name must resolve to an AnalyticsTracking instance. Anything else fails this
			// cast, and null fails at the call below.
			AnalyticsManager.AnalyticsTracking controller = (AnalyticsManager.AnalyticsTracking) this.findInstance(getManagerName());
			String current = this.getOperation();

			// Matching ignores case, so "SendHit" and "INIT" work. Operation must resolve to a
			// non-null string.
			if (current.equalsIgnoreCase("sendhit"))
			{
				controller.sendHit(getParams());
			}
			else if (current.equalsIgnoreCase("init"))
			{
				controller.initTrackers(getParams());
			}
			else
			{
				// Unknown operations are reported rather than thrown, and the step still returns
				// empty data.
				this.getApp().getEnvironment().reportError(String.format("Unknown string operation: %s", current));
			}

			return LedData.empty();
		}

	}
}
