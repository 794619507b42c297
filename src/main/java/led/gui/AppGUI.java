/*
 * Builds the application's root element. The factory appends a RegisterForPush="N" defaults
 * element to the incoming data, then creates and initializes an AppGUIInstance. That instance
 * looks up each named child on first access and caches it: the file-loaded PTBE suppliers, the
 * root controller, and the lifecycle and push handlers. getMatchFor and getChildren both reach the
 * children through these cached getters. During initialize, every PTBE file named by a supplier is
 * loaded into the TypeRegistry before the superclass initialization runs.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedList.ObjectList;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class AppGUI extends InstanceFactory {

	/**
	 * Parsed once per factory from a fixed literal; if the parser throws, the error goes to the
	 * reporter and this stays null.
	 */
	private LedData defaults;

	public AppGUI() {
		try {
			defaults = LedData.LedDataParser.parseXml("<Defaults RegisterForPush=\"N\"/>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}
	
	@Override
	public Instance instantiate(LedData data, Instance parent) {
		// The defaults element is appended as a child of the element's own data, and the combined
		// data is what the instance reads its parameters from.
		LedData myData = data.appendChild(defaults);
		ScopedElement instance = new AppGUIInstance(this, myData, parent);
		// initialize runs before the instance is returned, so the PTBE files have already been
		// loaded when the caller receives it.
		instance.initialize();
		return instance;
	}

	/**
	 * Root element that exposes the file-loaded PTBE suppliers, the root controller and the
	 * lifecycle and push handlers, each found by its child name. Several overridden getters return
	 * a handler under a page-style name. getPreviousPage gives OnLoad, getNextPage
	 * OnRootControllerLoaded, getTopPage OnDidEnterBackground and getLeftPage OnDidBecomeActive.
	 * getRightPage gives OnPushTokenRefreshed, getBottomPage OnPermissionDenied, getCurrentPage
	 * OnPushRegistered and getBackPage OnPushReceived. isSwipeEnabled gives RegisterForPush,
	 * getForwardPage OnPrePermissionDialog, getPageAt OnPrePermissionDialogWithoutLocation and
	 * getOverlay OnMessage.
	 */
	public static class AppGUIInstance extends ScopedElement implements GuiHost {

		public AppGUIInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		/**
		 * Built once on the first getPtbes call and reused afterwards; later changes to the child
		 * instances are not reflected.
		 */
		private ObjectList<LedDataSupplier> ptbes;

		public ObjectList<LedDataSupplier> getPtbes() {
			if (ptbes == null) {
				// FileUtil.cast turns the returned child instances into a supplier list, which is
				// then wrapped in an ObjectList so callers can iterate it.
				ArrayList<LedDataSupplier> arrayList = FileUtil.cast(getChildInstances("PTBEsFromFile", true));
				ptbes = new ObjectList<LedDataSupplier>(arrayList);
			}
			return ptbes;
		}

		/**
		 * Each handler field below uses the same pattern: it stays null until its getter first
		 * runs, then holds what getInstance returned for its child name. A missing child returns
		 * null and is looked up again on every later call.
		 */
		private FragmentHost rootController;
		@Override
		public FragmentHost getFragmentHost() {
			if (rootController == null) {
				// The cast requires the RootController child to implement FragmentHost; any other
				// type throws ClassCastException on first access.
				rootController = (FragmentHost)getInstance("RootController");
			}
			return rootController;
		}

		private LedDataSource onOpenUrl;
		public LedDataSource getOnOpenUrl() {
			if (onOpenUrl == null) {
				onOpenUrl = (LedDataSource)getInstance("OnOpenUrl");
			}
			return onOpenUrl;
		}

		private LedDataSource onLoad;
		@Override
		public LedDataSource getPreviousPage() {
			if (onLoad == null) {
				onLoad = (LedDataSource)getInstance("OnLoad");
			}
			return onLoad;
		}

		private LedDataSource onRootControllerLoaded;
		@Override
		public LedDataSource getNextPage() {
			if (onRootControllerLoaded == null) {
				onRootControllerLoaded = (LedDataSource)getInstance("OnRootControllerLoaded");
			}
			return onRootControllerLoaded;
		}

		private LedDataSource onWillResignActive;
		public LedDataSource getOnWillResignActive() {
			if (onWillResignActive == null) {
				onWillResignActive = (LedDataSource)getInstance("OnWillResignActive");
			}
			return onWillResignActive;
		}

		private LedDataSource onDidEnterBackground;
		@Override
		public LedDataSource getTopPage() {
			if (onDidEnterBackground == null) {
				onDidEnterBackground = (LedDataSource)getInstance("OnDidEnterBackground");
			}
			return onDidEnterBackground;
		}

		private LedDataSource onWillEnterForeground;
		public LedDataSource getOnWillEnterForeground() {
			if (onWillEnterForeground == null) {
				onWillEnterForeground = (LedDataSource)getInstance("OnWillEnterForeground");
			}
			return onWillEnterForeground;
		}

		private LedDataSource onDidBecomeActive;
		@Override
		public LedDataSource getLeftPage() {
			if (onDidBecomeActive == null) {
				onDidBecomeActive = (LedDataSource)getInstance("OnDidBecomeActive");
			}
			return onDidBecomeActive;
		}


		@Override
		public LedDataSource getRightPage() {
			if (onPushTokenRefreshed == null) {
				onPushTokenRefreshed = (LedDataSource)getInstance("OnPushTokenRefreshed");
			}
			return onPushTokenRefreshed;
		}

		private LedDataSource onPushTokenRefreshed;

		@Override
		public LedDataSource getBottomPage() {
			if (onPermissionDenied == null) {
				onPermissionDenied = (LedDataSource)getInstance("OnPermissionDenied");
			}
			return onPermissionDenied;
		}

		private Object registerForPush;
		private LedDataSource onPermissionDenied;


		/**
		 * The raw parameter is fetched once and cached, but it is resolved against the given
		 * resolver on every call, so the result can differ between contexts.
		 */
		public LedData getRegisterForPushData(ValueResolver resolver_0) {
			if (registerForPush == null) {
				registerForPush = getParam("RegisterForPush");
			}
			return resolveData(registerForPush, resolver_0);
		}

		@Override
		public boolean isSwipeEnabled() {
			// Reads the resolver from the runtime context stack at call time and uses it twice:
			// once to resolve the parameter data and once to read that data as a boolean.
			return resolveBoolean(getRegisterForPushData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "RegisterForPush");
		}

		private LedDataSource onPushRegistered;
		@Override
		public LedDataSource getCurrentPage() {
			if (onPushRegistered == null) {
				onPushRegistered = (LedDataSource)getInstance("OnPushRegistered");
			}
			return onPushRegistered;
		}

		@Override
		public LedDataSource getBackPage() {
			if (onPushReceived == null) {
				onPushReceived = (LedDataSource)getInstance("OnPushReceived");
			}
			return onPushReceived;
		}

		private LedDataSource onPushReceived;


		@Override
		public LedDataSource getForwardPage() {
			if (onPrePermissionDialog == null) {
				onPrePermissionDialog = (LedDataSource)getInstance("OnPrePermissionDialog");
			}
			return onPrePermissionDialog;
		}

		private LedDataSource onPrePermissionDialog;


		@Override
		public LedDataSource getPageAt() {
			if (onPrePermissionDialogWithoutLocation == null) {
				onPrePermissionDialogWithoutLocation = (LedDataSource)getInstance("OnPrePermissionDialogWithoutLocation");
			}
			return onPrePermissionDialogWithoutLocation;
		}

		private LedDataSource onPrePermissionDialogWithoutLocation;


		@Override
		public LedDataSource getOverlay() {
			if (onMessage == null) {
				onMessage = (LedDataSource)getInstance("OnMessage");
			}
			return onMessage;
		}

		private LedDataSource onMessage;


		@Override
		public Match getMatchFor(String key) {
			Match result;
			if ("PTBEsFromFile".equals(key)) {
				// Copies the suppliers into a plain object list so the match carries a list rather
				// than the typed ObjectList.
				ArrayList<Object> list = new ArrayList<Object>();
				for(LedDataSupplier val : this.getPtbes()) {
					list.add(val);
				}
				result = new SimpleMatch(list, true);
			}
			else
			if ("RootController".equals(key)) {
				result = new SimpleMatch(this.getFragmentHost(), false);
			}
			else
			if ("OnOpenUrl".equals(key)) {
				result = new SimpleMatch(this.getOnOpenUrl(), false);
			}
			else
			if ("OnLoad".equals(key)) {
				result = new SimpleMatch(this.getPreviousPage(), false);
			}
			else
			if ("OnRootControllerLoaded".equals(key)) {
				result = new SimpleMatch(this.getNextPage(), false);
			}
			else
			if ("OnWillResignActive".equals(key)) {
				result = new SimpleMatch(this.getOnWillResignActive(), false);
			}
			else
			if ("OnDidEnterBackground".equals(key)) {
				result = new SimpleMatch(this.getTopPage(), false);
			}
			else
			if ("OnWillEnterForeground".equals(key)) {
				result = new SimpleMatch(this.getOnWillEnterForeground(), false);
			}
			else
			if ("OnDidBecomeActive".equals(key)) {
				result = new SimpleMatch(this.getLeftPage(), false);
			}
			else
			if ("OnPushRegistered".equals(key)) {
				result = new SimpleMatch(this.getCurrentPage(), false);
			}
			else
			if ("OnPushReceived".equals(key)) {
				result = new SimpleMatch(this.getBackPage(), false);
			}
			else
			if ("OnPrePermissionDialog".equals(key)) {
				result = new SimpleMatch(this.getForwardPage(), false);
			}
			else
			if ("OnPrePermissionDialogWithoutLocation".equals(key)) {
				result = new SimpleMatch(this.getPageAt(), false);
			}
			else
			if ("OnMessage".equals(key)) {
				result = new SimpleMatch(this.getOverlay(), false);
			}
			else
			if ("OnPushTokenRefreshed".equals(key)) {
				result = new SimpleMatch(this.getRightPage(), false);
			}
			else
			if ("OnPermissionDenied".equals(key)) {
				result = new SimpleMatch(this.getBottomPage(), false);
			}
			else {
				result = SimpleMatch.empty();
			}
			return result;
		}

		@Override
		public List<Object> getChildren() {
			ArrayList<Object> list = new ArrayList<Object>();
			{
				for(LedDataSupplier key : this.getPtbes()) {
					list.add(key);
				}
			}
			if (this.getFragmentHost() != null) {
				list.add(this.getFragmentHost());
			}

			if (this.getOnOpenUrl() != null) {
				list.add(this.getOnOpenUrl());
			}
			if (this.getPreviousPage() != null) {
				list.add(this.getPreviousPage());
			}
			if (this.getNextPage() != null) {
				list.add(this.getNextPage());
			}
			if (this.getOnWillResignActive() != null) {
				list.add(this.getOnWillResignActive());
			}
			if (this.getTopPage() != null) {
				list.add(this.getTopPage());
			}
			if (this.getOnWillEnterForeground() != null) {
				list.add(this.getOnWillEnterForeground());
			}
			if (this.getLeftPage() != null) {
				list.add(this.getLeftPage());
			}
			if (this.getCurrentPage() != null) {
				list.add(this.getCurrentPage());
			}
			if (this.getBackPage() != null) {
				list.add(this.getBackPage());
			}
			if (this.getForwardPage() != null) {
				list.add(this.getForwardPage());
			}
			if (this.getPageAt() != null) {
				list.add(this.getPageAt());
			}
			if (this.getOverlay() != null) {
				list.add(this.getOverlay());
			}
			if (this.getRightPage() != null) {
				list.add(this.getRightPage());
			}
			if (this.getBottomPage() != null) {
				list.add(this.getBottomPage());
			}
			return list;
		}

		@Override
		public void initialize() {
			//PTBEs
			for(LedDataSupplier s : this.getPtbes()) {
				try {
					String ptbeName = s.getData3().getText();
					TypeRegistry.getInstance().loadFile(ptbeName, true);
				}
				catch (Exception e) {
					getRuntime().getContextStack().reportError("Failed loading PTBEs from " + s);
					LedReporter.getReporter().reportException(e);
				}
			}
			super.initialize();
		}

		@Override
		public void clearState() {
			LedDataSource nullHandler = getNullHandler();
			if (nullHandler != null) {
			}
		}
		public LedDataSource getNullHandler() {
			return null;
		}
	}
}
