/*
 * Turns a parsed element into a step that, when acted, looks up a named tile container and sends
 * its tiles out, brings them in, or switches its tile collection on one layer. The factory parses
 * its defaults once and appends them to each element's data in instantiate, then builds and
 * initializes a TileContainerRunner. The runner reads its parameters lazily through paired eval
 * and get methods. doAct resolves the container name, finds the container among the sources and
 * dispatches on the operation string, reporting errors through the runtime's context stack.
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

/**
 * A basic operation that allows modification of
 * a tile container. 
 */
public class TileContainerOperation extends InstanceFactory {
	/**
	 * Parsed once in the constructor and appended to the data of every instance; stays null if
	 * parsing throws, since the exception is only reported.
	 */
	private LedData defaults; 
	
	public TileContainerOperation() {
		try {
			defaults = LedData.LedDataParser.parseXml(
				"<Defaults AnimationType=\"\" Layer=\"0\"/>");
		} catch (LedXmlException e1) {
			LedReporter.getReporter().reportException(e1);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// Merge data with defaults for this element.
		LedData mergedData = data.appendChild(defaults);
		ScopedElement element = new TileContainerRunner(this, mergedData, parent);
		// The runner is initialized before it is returned, so callers receive it ready to act.
		element.initialize();
		return element;
	}
	
	/**
	 * Executes act operations for the tile container.
	 */
	public static class TileContainerRunner extends ActStep implements LedDataSource {
		/**
		 * Each Expr field caches the raw parameter from getParam on first use; the value itself is
		 * resolved again on every call, so it follows changes in the current context.
		 */
		private Object containerNameExpr; 
		private Object operationExpr; 
		private Object animationTypeExpr;
		private Object tileCollectionNameExpr;
		private Object layerExpr;
		
		public TileContainerRunner(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}
		
		public LedData evalContainerName(ValueResolver resolver) {
			if (containerNameExpr == null) { containerNameExpr = getParam("TileContainerName"); }
			return resolveData(containerNameExpr, resolver);
		}
		
		/**
		 * Takes the current resolver from the context stack for both evaluation and string
		 * conversion; the other getters follow the same pattern, with getLayer converting to an
		 * int.
		 */
		public String getTileContainerName() {
			return resolveStringValue(
				evalContainerName(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "TileContainerName");
		}
		
		public LedData evalLayer(ValueResolver resolver) {
			if (layerExpr == null) { layerExpr = getParam("Layer"); }
			return resolveData(layerExpr, resolver);
		}
		
		public int getLayer() {
			return resolveInteger(
				evalLayer(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "Layer");
		}
		
		public LedData evalOperation(ValueResolver resolver) {
			if (operationExpr == null) { operationExpr = getParam("Operation"); }
			return resolveData(operationExpr, resolver);
		}
		
		public String getOperation() {
			return resolveStringValue(
				evalOperation(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "Operation");
		}
		
		public LedData evalAnimationType(ValueResolver resolver) {
			if (animationTypeExpr == null) { animationTypeExpr = getParam("AnimationType"); }
			return resolveData(animationTypeExpr, resolver);
		}
		
		public String getAnimationType() {
			return resolveStringValue(
				evalAnimationType(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "AnimationType");
		}
		
		public LedData evalTileCollectionName(ValueResolver resolver) {
			if (tileCollectionNameExpr == null) { tileCollectionNameExpr = getParam("TileCollectionName"); }
			return resolveData(tileCollectionNameExpr, resolver);
		}
		
		public String getTileCollectionName() {
			return resolveStringValue(
				evalTileCollectionName(getRuntime().getContextStack().getResolver()), 
				getRuntime().getContextStack().getResolver(), "TileCollectionName");
		}
		
		/**
		 * Matching is not supported.
		 */
		@Override
		public Match getMatchFor(String recordName) { return SimpleMatch.empty(); }
		
		/**
		 * Children are not supported.
		 */
		@Override
		public List<Object> getChildren() { return new ArrayList<Object>(); }
		
		/**
		 * Executes a trigger operation on a tile container. 
		 */
		@Override
		public LedData doAct() {
			String containerId = getTileContainerName();
			// A missing or empty name ends the step with an empty result and no error report.
			if (containerId == null || containerId.isEmpty()) { return LedData.empty(); }
			// resolve containerId
			TileContainer.TileContainerInstance container =
				(TileContainer.TileContainerInstance)findSource(containerId);
			// The found source is cast to TileContainerInstance, so the name must refer to one; a
			// null result is reported by name, e.g. "Could not find tile container: Main".
			if (container == null) {
				getRuntime().getContextStack().reportError(String.format(
					"Could not find tile container: %s", containerId));
				return LedData.empty();
			}
			
			// perform operation
			String op = getOperation();
			// Layer is resolved before dispatch, so it is evaluated even for an unknown operation;
			// AnimationType and TileCollectionName are resolved only in the branches that use
			// them.
			int layer = getLayer();
			// Operation names compare case-insensitively, so "sendtilesin" selects the same branch
			// as "SendTilesIn".
			if (op.equalsIgnoreCase("SendTilesOut")) {
				container.fadeOutAt(getAnimationType(), layer);
			} else if (op.equalsIgnoreCase("SendTilesIn")) {
				container.fadeInAt(getAnimationType(), layer);
			} else if (op.equalsIgnoreCase("SetTileCollectionName")) {
				container.setTileCollectionAt(getTileCollectionName(), layer);
			} else {
				getRuntime().getContextStack().reportError(String.format(
					"Unknown string operation: %s", op));
			}
			// Every path returns an empty result; outcomes show only as effects on the container
			// or as reported errors.
			return LedData.empty();
		}
	}
}
