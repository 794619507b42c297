/*
 * Turns a parsed element into a step that, when acted, finds a named tile view and either sets its
 * pressed look or shows one of its content pages with a transition. The factory parses a default
 * TransitionStyle of Current once and appends it to each element's data before building and
 * initializing a TileViewRunner. The runner caches each parameter expression on first use and
 * resolves it against the context stack's current resolver whenever its getter is called. doAct
 * picks the action from the Operation string.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class TileViewOperation extends InstanceFactory {
	/**
	 * Shared by every instance this factory creates; null if parsing threw, as the exception is
	 * only reported.
	 */
	private LedData defaults; 
	
	public TileViewOperation() {
		try {
			defaults = LedData.LedDataParser.parseXml(
				"<Defaults TransitionStyle=\"Current\"/>");
		} catch (LedXmlException e1) {
			LedReporter.getReporter().reportException(e1);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// Merge data with defaults for this element.
		LedData mergedData = data.appendChild(defaults);
		ScopedElement element = new TileViewRunner(this, mergedData, parent);
		// The runner is initialized before it is returned.
		element.initialize();
		return element;
	}
	
	public static class TileViewRunner extends ActStep implements LedDataSource {
		private Object operationExpr;
		private Object tileViewNameExpr;
		private Object pressedExpr;
		private Object contentIndexExpr;
		private Object transitionStyleExpr;
		
		public TileViewRunner(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}
		
		/**
		 * Each eval method stores the getParam result in its field the first time, so later calls
		 * skip the lookup but still resolve the expression afresh with the given resolver.
		 */
		public LedData evalOperation(ValueResolver resolver) {
			if (operationExpr == null) { operationExpr = getParam("Operation"); }
			return resolveData(operationExpr, resolver);
		}
		
		public String getOperation() {
			return resolveStringValue(
				evalOperation(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "Operation");
		}
		
		public LedData evalTileViewName(ValueResolver resolver) {
			if (tileViewNameExpr == null) { tileViewNameExpr = getParam("TileViewName"); }
			return resolveData(tileViewNameExpr, resolver);
		}
		
		public String getTileViewName() {
			return resolveStringValue(
				evalTileViewName(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "TileViewName");
		}
		
		public LedData evalPressed(ValueResolver resolver) {
			if (pressedExpr == null) { pressedExpr = getParam("Pressed"); }
			return resolveData(pressedExpr, resolver);
		}
		
		/**
		 * Converted with resolveBoolean; in doAct the result becomes the gradient inversion flag
		 * on the tile view.
		 */
		public boolean isPressed() {
			return resolveBoolean(
					evalPressed(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "Pressed");
		}
		
		public LedData evalContentIndex(ValueResolver resolver) {
			if (contentIndexExpr == null) { contentIndexExpr = getParam("ContentIndex"); }
			return resolveData(contentIndexExpr, resolver);
		}
		
		public int getContentIndex() {
			return resolveInteger(
					evalContentIndex(getRuntime().getContextStack().getResolver()), 
					getRuntime().getContextStack().getResolver(), "ContentIndex");
		}
		
		public LedData evalTransitionStyle(ValueResolver resolver) {
			if (transitionStyleExpr == null) { transitionStyleExpr = getParam("TransitionStyle"); }
			return resolveData(transitionStyleExpr, resolver);
		}
		
		public String getTransitionStyle() {
			return resolveStringValue(
				evalTransitionStyle(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "TransitionStyle");
		}
		
		/**
		 * Matching is not supported.
		 */
		@Override
		public Match getMatchFor(String recordName) { return SimpleMatch.empty(); }
		
		@Override
		public List<Object> getChildren() { return new ArrayList<Object>(); }
		
		@Override
		public LedData doAct() {
			// The source found under TileViewName is cast to TileViewInstance, so the name must
			// refer to a tile view.
			TileView.TileViewInstance tileView = (TileView.TileViewInstance)findSource(getTileViewName());
			String op = getOperation();
			// Operation names compare case-insensitively, e.g. "setpressed" matches "SetPressed".
			if (op.equalsIgnoreCase("SetPressed")) {
				tileView.setGradientInverted(isPressed());
			} else if (op.equalsIgnoreCase("SetContentIndex")) {
				// ContentIndex and TransitionStyle are resolved only here, so other operations
				// never evaluate them.
				tileView.showPageWithStyle(getContentIndex(), getTransitionStyle());
			} else {
				getRuntime().getContextStack().reportError(String.format(
						"Unknown TileView operation: %s", op));
			}
			// The step always yields an empty result; an unknown operation is reported, not
			// thrown.
			return LedData.empty();
		}
	}
}
