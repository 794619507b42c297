/*
 * Stands in for another page host found elsewhere in the element tree, forwarding every PageHost
 * call to a target looked up again on each call. The target is found by the XPath attribute
 * through the path resolver or, when XPath is empty, by Name. The factory appends defaults that
 * set both attributes to empty strings, so a missing XPath reads as empty and Name is used.
 * attachTo and refresh wrap the forwarded call in this element's scope, pushing parameters and
 * stack variables and popping them in reverse order in a finally block; the other forwarders
 * resolve without pushing. When no target resolves, forwarders do nothing or return null, false, 0
 * or the zero padding location.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.util.FileUtil;
import led.util.PathResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 * Example usage:
 *
 <pre>
 <Box>
 <NamedIGUI Name="some name" XPath="" />
 </Box>
 </pre>
 */
public class NamedIGUI extends InstanceFactory
{
	/**
	 * Parsed once; a parse failure is reported and leaves this null.
	 */
	private LedData defaults;

	public NamedIGUI()
	{
		try
		{
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults Name=\"\" XPath=\"\"/>"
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

		ScopedElement instance = new NamedIGUIInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class NamedIGUIInstance extends ScopedElement implements PageHost
	{
		/**
		 * Cached raw parameters for Name and XPath; release resets them so the next read fetches
		 * them again.
		 */
		private Object name;
		private Object xPath;

		/**
		 * Holds the last target resolveTarget found; each successful lookup overwrites it and
		 * release clears it.
		 */
		private PageHost delegate = null;

		public NamedIGUIInstance(InstanceFactory factory, LedData data, Instance parent)
		{
			super(factory, data, parent);
		}

		public LedData getNameData(ValueResolver resolver)
		{
			if (name == null)
			{
				name = getParam("Name");
			}
			return resolveData(name, resolver);
		}

		public String getTargetName()
		{
			return resolveStringValue(getNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Name");
		}

		public LedData getXPathData(ValueResolver resolver)
		{
			if (xPath == null)
			{
				xPath = getParam("XPath");
			}
			return resolveData(xPath, resolver);
		}

		public String getXPath()
		{
			return resolveStringValue(getXPathData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "XPath");
		}

		/**
		 * Does nothing once the context holds an error. This element's data is pushed as stack
		 * variables so that Name and XPath resolve in its own scope.
		 */
		@Override
		public void attachTo(PageHost parent, ViewGroup containerView) {
			if (!getRuntime().getContextStack().hasError())
			{
				// executeParams reports whether it pushed a top-level parameter frame; the flag
				// decides below whether one must be popped.
				boolean topLevelPushed = executeParams();
				pushStackVars(getData());
				try
				{
					updateDelegate(parent, containerView);
				}
				catch (Exception ex)
				{
					// Failures from the target are reported on the context stack with their stack
					// trace and passed to the reporter, and are not rethrown to the caller.
					getRuntime().getContextStack().reportError("NamedIGUI.updateContent failed: " + FileUtil.stackTraceToString(ex));
					LedReporter.getReporter().reportException(ex);
				}
				finally
				{
					// The popped frame must be this element's own; a different one is reported,
					// not corrected.
					if (getRuntime().getContextStack().popFrame() != this)
					{
						getRuntime().getContextStack().reportError("NamedIGUI.updateContent popped a different instance");
					}
					// Popping the parameter frame after the stack frame undoes the two pushes in
					// reverse order.
					if (topLevelPushed)
					{
						getRuntime().getContextStack().popParam();
					}
				}
			}
		}

		@Override
		public void refresh() {
			// Same scope handling as attachTo, wrapped around a refresh of the target.
			if (!getRuntime().getContextStack().hasError())
			{
				boolean topLevelPushed = executeParams();
				pushStackVars(getData());
				try
				{
					refreshDelegate();
				}
				catch (Exception ex)
				{
					getRuntime().getContextStack().reportError("NamedIGUI.updateContent failed: " + FileUtil.stackTraceToString(ex));
					LedReporter.getReporter().reportException(ex);
				}
				finally
				{
					if (getRuntime().getContextStack().popFrame() != this)
					{
						getRuntime().getContextStack().reportError("NamedIGUI.updateContent popped a different instance");
					}
					if (topLevelPushed)
					{
						getRuntime().getContextStack().popParam();
					}
				}
			}
		}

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

		/**
		 * Drops the target reference and the cached parameters; the target itself is not released
		 * here.
		 */
		@Override
		public void release()
		{
			delegate = null;
			name = xPath = null;
		}

		/* resolves the target by XPath, or by Name when no XPath is given */
		private PageHost resolveTarget()
		{
			String path = getXPath();
			Object result;

			// An empty XPath, the default, selects lookup by Name in the element scope; findSource
			// may give null, which the type check below reports.
			if(path.isEmpty())
			{
				path = getTargetName();
				result = findSource(path);
			}
			else
			{
				// The path is resolved starting from this element; a list match takes its first
				// entry, so a path matching three hosts forwards to the first.
				Match match = PathResolver.resolvePath(null, this, path);
				if (match.isEmpty())
				{
					getRuntime().getContextStack().reportError("No IGUI found at: " + path);
					return null;
				}

				if (match.isList())
				{
					result = match.getList().get(0);
				}
				else
				{
					result = match.getValue();
				}
			}

			// A result that is not a PageHost is reported and logged, and null is returned.
			if (!(result instanceof PageHost))
			{
				getRuntime().getContextStack().reportError("Not an IGUI at: " + path);
				LogSink logger = AppLogger.getInstance();

				// The log line tells a missing target apart from one of the wrong type.
				if (result == null)
				{
					logger.error("NamedIGUI", "gui is null");
				}
				else
				{
					logger.error("NamedIGUI", "hmpf...");
				}
				return null;
			}

			delegate = (PageHost)result;
			return delegate;
		}

		public void updateDelegate(PageHost parent, ViewGroup containerView) {
			// Resolves afresh on every call, so a replaced target is picked up; a failed lookup is
			// reported by resolveTarget and the call is skipped.
			PageHost target = resolveTarget();
			if (target != null) target.attachTo(parent, containerView);
		}

		@Override
		public void setHidden(boolean hidden) {
			PageHost target = resolveTarget();
			if (target != null) target.setHidden(hidden);
		}

		@Override
		public View getPageView() {
			PageHost target = resolveTarget();
			return target != null ? target.getPageView() : null;
		}

		public void refreshDelegate() {
			PageHost target = resolveTarget();
			if (target != null) target.refresh();
		}

		@Override
		public void refreshWithSavedData() {
			PageHost target = resolveTarget();
			if (target != null) target.refreshWithSavedData();
		}

		@Override
		public boolean isVisible() {
			PageHost target = resolveTarget();
			// A missing target counts as not visible.
			return target != null && target.isVisible();
		}

		@Override
		public void clearPage() {
			PageHost target = resolveTarget();
			if (target != null) target.clearPage();
		}

		@Override
		public int[] getLocation() {
			PageHost target = resolveTarget();
			// A missing target reports GuiGlobals' zero padding as its location, and 0 for width
			// and height below.
			return target != null ? target.getLocation() : GuiGlobals.zeroPadding();
		}

		@Override
		public int getPageWidth() {
			PageHost target = resolveTarget();
			return target != null ? target.getPageWidth() : 0;
		}

		@Override
		public int getPageHeight() {
			PageHost target = resolveTarget();
			return target != null ? target.getPageHeight() : 0;
		}

		@Override
		public boolean addListener(IGUIEventListener listener) {
			PageHost target = resolveTarget();
			return target != null && target.addListener(listener);
		}

		@Override
		public boolean removeListener(IGUIEventListener listener) {
			PageHost target = resolveTarget();
			return target != null && target.removeListener(listener);
		}

		@Override
		public void onEvent(IGUIEventListener.IGUIEvenType event, Object context) {
			PageHost target = resolveTarget();
			if (target != null) target.onEvent(event, context);
		}

		@Override
		public void onGuiEvent(IGUIEventListener.IGUIEvenType event, Object context) {
			PageHost target = resolveTarget();
			if (target != null) target.onGuiEvent(event, context);
		}
	}
}
