/*
 * Runs one analytics command from a script step. doAct looks up an AnalyticsTracking source by the
 * AnalyticsManagerName parameter and reads the Operation parameter. It then passes the Params data
 * to either sendHit or initTrackers, and reports any other operation as an error. Each parameter
 * is fetched once and resolved again on every use.
 */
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
			// The raw parameter is cached on first use, but it is still resolved against the
			// supplied resolver on every call.
			if (this.managerNameData == null)
			{
				this.managerNameData = this.getParam("AnalyticsManagerName");
			}

			return this.resolveData(this.managerNameData, resolver);
		}

		public String getManagerName()
		{
			LedData data = this.getManagerNameData(this.getRuntime().getContextStack().getResolver());
			return this.resolveStringValue(data, this.getRuntime().getContextStack().getResolver(), "AnalyticsManagerName");
		}

		// Operation Cache
		public LedData getOperationData(ValueResolver resolver)
		{
			if (this.operationData == null)
			{
				this.operationData = this.getParam("Operation");
			}

			return this.resolveData(this.operationData, resolver);
		}

		public String getOperation()
		{
			LedData data = this.getOperationData(this.getRuntime().getContextStack().getResolver());
			return this.resolveStringValue(data, this.getRuntime().getContextStack().getResolver(), "Operation");
		}

		// Params Cache
		public LedData getParams()
		{
			// Resolves against the runtime's current context resolver, the same one used for the
			// manager name and the operation.
			return getParamsData(this.getRuntime().getContextStack().getResolver());
		}

		public LedData getParamsData(ValueResolver resolver)
		{
			if (this.paramsData == null)
			{
				this.paramsData = this.getParam("Params");
			}

			return this.resolveData(this.paramsData, resolver);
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
		public LedData doAct()
		{

			// The found source is cast without a check, so the named source must be an
			// AnalyticsTracking instance.
			AnalyticsManager.AnalyticsTracking controller = (AnalyticsManager.AnalyticsTracking) this.findSource(getManagerName());
			String current = this.getOperation();

			// The comparison ignores case, so "SendHit" and "INIT" also match.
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
				this.getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", current));
			}

			// Returns empty data in every branch, including the error case.
			return LedData.empty();
		}

	}
}
