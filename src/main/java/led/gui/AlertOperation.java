/*
 * Performs one operation on an alert when run as a step. setCancelButtonText changes the shared
 * cancel label, while dismiss, show and updateProgress act on an Alert runner found by the
 * AlertName parameter. Operation names are compared case-insensitively, unknown ones are reported
 * as errors, and the step always returns empty data. The factory appends a default Value of 0.0 to
 * the base data before building each runner.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.app2.AppLogger;
import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedData.LedDataParser;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class AlertOperation extends InstanceFactory
{

	public static class AlertOperationRunner extends ActStep implements LedDataSource
	{
	
		public AlertOperationRunner(InstanceFactory factory, LedData baseData, Instance parentScope)
		{
			super(factory, baseData, parentScope);
		}
		
		/**
		 * Each parameter object is fetched once and resolved again on every read with the current
		 * resolver.
		 */
		private Object alertNameData;
		public LedData getAlertNameData(ValueResolver resolver)
		{
			if (alertNameData == null)alertNameData = getParam("AlertName");
			return resolveData(alertNameData, resolver);
		}
		
		public String getAlertName()
		{
			return resolveStringValue(getAlertNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AlertName");
		}
		
		private Object operationData;
		public LedData getOperationData(ValueResolver resolver)
		{
			if (operationData == null)operationData = getParam("Operation");
			return resolveData(operationData, resolver);
		}
		
		public String getOperation()
		{
			return resolveStringValue(getOperationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}
		
		
		private Object valueData;
		public LedData getValueData(ValueResolver resolver)
		{
			if (valueData == null)valueData = getParam("Value");
			return resolveData(valueData, resolver);
		}
		
		public double getValue()
		{
			return resolveDouble(getValueData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Value");
		}
		

		private Object cancelBtnTextData;
		public LedData getCancelBtnTextData(ValueResolver resolver)
		{
			if (cancelBtnTextData == null)cancelBtnTextData = getParam("CancelBtnText");
			return resolveData(cancelBtnTextData, resolver);
		}
		
		public String getCancelBtnText()
		{
			return resolveStringValue(getCancelBtnTextData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "CancelBtnText");
		}
		
		/**
		 * No path resolves to a child, and the child list is always empty.
		 */
		@Override
		public Match getMatchFor(String path)
		{
			
			return SimpleMatch.empty();
		}

		
		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> children = new ArrayList<Object>();
			return children;
		}
		
		

		@Override
		public LedData doAct()
		{
			String oper = getOperation();
			// Setting the cancel text needs no alert, so this branch does no name lookup and
			// writes no log line.
			if (oper.equalsIgnoreCase("setCancelButtonText"))
			{
				String txt = getCancelBtnText();
				Alert.setCancelButtonText(txt);
			}
			else 
			{
				String alertName = getAlertName();
				// The source found under AlertName is cast to an Alert runner, so the name has to
				// refer to an Alert instance.
				Alert.AlertDialogRunner alert = (Alert.AlertDialogRunner) findSource(alertName);
				AppLogger.getInstance().info("Alert", "AlertOp:   --"+oper+"-- on --"+alertName);
				if (oper.equalsIgnoreCase("dismiss"))
				{
					alert.dismiss();
				}
				else if (oper.equalsIgnoreCase("show"))
				{
					alert.show();
				}
				else 			if (oper.equalsIgnoreCase("updateProgress"))
				{
					// Value is a double from the parameters that defaults to 0.0; updateProgress
					// truncates it to an int.
					double percentage= getValue();
					alert.updateProgress(percentage);
				}
				else
					getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", oper));
				
			}
			return LedData.empty();
		}
	}
	
	
	

	private LedData defaults;
	public AlertOperation()
	{
		try
		{
			// If parsing fails, the exception is reported and defaults stays null.
			defaults = LedDataParser.parseXml("<Defaults Value=\"0.0\"/>");
		}
		catch (LedXmlException e)
		{
			LedReporter.getReporter().reportException(e);
		}
	}
	@Override
	public Instance instantiate(LedData baseData, Instance parentScope)
	{
		// The defaults are appended as a child of the base data before the runner is built and
		// initialized.
		LedData data = baseData.appendChild(defaults);
		AlertOperationRunner instance = new AlertOperationRunner(this, data, parentScope);
		instance.initialize();
		return instance;
	}
	

}
