/*
 * Describes a point from its X and Y attributes, each resolved as a double on request. The factory
 * appends defaults that set both to 0, so an omitted coordinate reads as 0.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 * Example usage:
 *
 <pre>
 <Point2D X="" Y="" />
 </pre>
 */
public class Point2D extends InstanceFactory
{
	private LedData defaults;

	public Point2D()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults Y=\"0\" X=\"0\"/>"
			);
		}
		catch (LedXmlException ex)
		{
			LedReporter.getReporter().reportException(ex);
		}
	}

	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		data = data.appendChild(defaults);

		ScopedElement instance = new Point2DInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class Point2DInstance extends ScopedElement
	{
		/**
		 * Raw parameters cached on first read and resolved again on each getX or getY call against
		 * the context stack's current resolver.
		 */
		private Object xData;
		private Object yData;

		public Point2DInstance(InstanceFactory factory, LedData data, Instance parent)
		{
			super(factory, data, parent);
		}

		public LedData getXData(ValueResolver resolver)
		{
			if (xData == null)
			{
				xData = getParam("X");
			}
			return resolveData(xData, resolver);
		}

		public double getX()
		{
			return resolveDouble(getXData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "X");
		}

		public LedData getYData(ValueResolver resolver)
		{
			if (yData == null)
			{
				yData = getParam("Y");
			}
			return resolveData(yData, resolver);
		}

		public double getY()
		{
			return resolveDouble(getYData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Y");
		}

		/**
		 * A point exposes no fields by path and has no children.
		 */
		@Override
		public Match getMatchFor(String fieldName)
		{
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			return new ArrayList<Object>();
		}
	}
}
