/*
 * Stands in for a fragment host found elsewhere in the element tree, forwarding each FragmentHost
 * call to a target looked up afresh by XPath or, when XPath is empty, by Name. The factory appends
 * defaults that set both attributes to empty strings. attachChild and show wrap the forwarded call
 * in this element's scope, pushing parameters and stack variables and popping them in reverse
 * order in a finally block. The other forwarders resolve without that scope and do nothing, or
 * return null, when no target is found.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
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
 <NamedIViewController Name="some name" XPath="" />
 </Box>
 </pre>
 */
public class NamedIViewController extends InstanceFactory
{
	/**
	 * Parsed once; a parse failure is reported and leaves this null.
	 */
	private LedData defaults;

	public NamedIViewController()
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

		ScopedElement instance = new NamedIViewControllerInstance(this, data, parent);
		instance.initialize();
		return instance;
	}

	public static class NamedIViewControllerInstance extends ScopedElement implements FragmentHost
	{
		/**
		 * Raw parameters filled on first read and kept; each is resolved again on every getter
		 * call against the current resolver.
		 */
		private Object name;
		private Object xPath;

		public NamedIViewControllerInstance(InstanceFactory factory, LedData data, Instance parent)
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
		 * Does nothing once the context holds an error. Exceptions from the target are reported
		 * and swallowed.
		 */
		@Override
		public void attachChild(FragmentHost parent, FrameLayout containerView) {
			if (!getRuntime().getContextStack().hasError())
			{
				// The returned flag records whether a top-level parameter frame was pushed and so
				// must be popped in the finally block.
				boolean topLevelPushed = executeParams();
				pushStackVars(getData());
				try
				{
					initDelegate(parent, containerView);
				}
				catch (Exception ex)
				{
					getRuntime().getContextStack().reportError("NamedIViewController.init failed: " + FileUtil.stackTraceToString(ex));
					LedReporter.getReporter().reportException(ex);
				}
				finally
				{
					// A popped frame other than this element's is reported, not corrected; the
					// parameter frame is popped after it, reversing the push order.
					if (getRuntime().getContextStack().popFrame() != this)
					{
						getRuntime().getContextStack().reportError("NamedIViewController.init popped a different instance");
					}
					if (topLevelPushed)
					{
						getRuntime().getContextStack().popParam();
					}
				}
			}
		}

		@Override
		public void show() {
			if (!getRuntime().getContextStack().hasError())
			{
				// Same scope handling as attachChild, wrapped around showing the target.
				boolean topLevelPushed = executeParams();
				pushStackVars(getData());
				try
				{
					refreshViewController();
				}
				catch (Exception ex)
				{
					getRuntime().getContextStack().reportError("NamedIViewController.updateViewController failed: " + FileUtil.stackTraceToString(ex));
					LedReporter.getReporter().reportException(ex);
				}
				finally
				{
					if (getRuntime().getContextStack().popFrame() != this)
					{
						getRuntime().getContextStack().reportError("NamedIViewController.updateViewController popped a different instance");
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

		/* resolves the target by XPath, or by Name when no XPath is given */
		private FragmentHost resolveTarget()
		{
			String path = getXPath();
			Object result;

			// With the default empty XPath, Name is looked up in the element scope.
			if(path.isEmpty())
			{
				path = getTargetName();
				result = findSource(path);
			}
			else
			{
				// Resolved starting from this element; a list match forwards to its first entry.
				Match match = PathResolver.resolvePath(null, this, path);
				if (match.isEmpty())
				{
					getRuntime().getContextStack().reportError("No IViewController found at: " + path);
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

			// A wrong type, null included, is reported and yields null.
			if (!(result instanceof FragmentHost))
			{
				getRuntime().getContextStack().reportError("Not an IViewController at: " + path);
				return null;
			}

			return (FragmentHost)result;
		}

		/**
		 * attachChild calls this inside a try, so any exception thrown here is reported there.
		 */
		public void initDelegate(FragmentHost parent, FrameLayout containerView) {
			resolveTarget().attachChild(parent, containerView);
		}

		@Override
		public void addTo(FragmentTransaction transaction) {
			// Each forwarder resolves the target again; when that fails, resolveTarget reports it
			// and the call is skipped.
			FragmentHost target = resolveTarget();
			if (target != null) target.addTo(transaction);
		}

		@Override
		public void removeFrom(FragmentTransaction transaction) {
			FragmentHost target = resolveTarget();
			if (target != null) target.removeFrom(transaction);
		}

		@Override
		public void setChild(FragmentHost child) {
			FragmentHost target = resolveTarget();
			if (target != null) target.setChild(child);
		}

		@Override
		public FragmentHost getParent2() {
			FragmentHost target = resolveTarget();
			// Returns the target's parent, or null when no target resolves.
			return target != null ? target.getParent2() : null;
		}

		/**
		 * show calls this inside a try, so exceptions from the target's show are reported there.
		 */
		public void refreshViewController() {
			resolveTarget().show();
		}

		@Override
		public FragmentTransaction getTransaction() {
			FragmentHost target = resolveTarget();
			return target != null ? target.getTransaction() : null;
		}

		@Override
		public void notifyAppeared() {
			FragmentHost target = resolveTarget();
			if (target != null) target.notifyAppeared();
		}

		@Override
		public void dispose() {
			FragmentHost target = resolveTarget();
			if (target != null) target.dispose();
		}
	}
}
