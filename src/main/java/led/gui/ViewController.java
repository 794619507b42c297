/*
 * Builds the controller for one page. The factory merges its own defaults (AutoUpdateView and
 * ShrinkOnKeyboardShow set to yes) with the base controller's and creates a ViewControllerInstance
 * over the merged data. The instance looks up its content view, title view and seven lifecycle and
 * keyboard handlers by name on first use, caches them, and exposes them to path lookups and child
 * walks. specificInitialization wraps the content view in a full-size FrameLayout inside a
 * LedFragment, and ensureLayoutRequirements records the container id. addTo and removeFrom then
 * show or hide that fragment through transactions from getTransaction, and notifyAppeared runs the
 * OnViewDidAppear handler before sending a show event to the content view.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedFragment;
import led.app2.AppLogger;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.LedRuntime;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class ViewController extends BaseViewController {

    // fields
    private LedData defaults;

    public ViewController() {

        try {
            // Parsed once per factory. If the fixed XML fails to parse, the error is reported and
            // defaults stays null.
            defaults = LedData.LedDataParser
                    .parseXml("<Defaults AutoUpdateView=\"Yes\" ShrinkOnKeyboardShow=\"YES\"/>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public void addDefaults(List<LedData> dataList) {
        // This class's defaults go into the list ahead of the base controller's entries, so that
        // order is what instantiate passes to wrapList.
        dataList.add(defaults);
        super.addDefaults(dataList);
    }

    @Override
    public Instance instantiate(LedData data, Instance parentInstance) {
        // The list is rebuilt on every call. The parsed data is wrapped only when some defaults
        // were collected, and is passed on unchanged when the list is empty.
        List<LedData> defaults = new ArrayList<LedData>();
        addDefaults(defaults);
        if (defaults.size() != 0) {
            data = data.wrapList(defaults);
        }
        ScopedElement instance = new ViewControllerInstance(this, data,
                parentInstance);
        instance.initialize();
        return instance;
    }

    // inner classes
    public static class ViewControllerInstance extends BaseViewController.ViewControllerInstance {
        /**
         * The caches below are filled on first access. A null lookup result is not cached, so a
         * missing child is looked up again on each call.
         */
        private PageHost view;
        private PageHost titleView;
        /**
         * Holds the raw AutoUpdateView parameter, fetched once. It is resolved again against the
         * supplied resolver on every getAutoUpdateData call.
         */
        private Object autoUpdateValue;
        private LedDataSource onViewWillAppear;
        private LedDataSource onViewDidAppear;
        private LedDataSource onViewWillDisappear;
        private LedDataSource onViewDidDisappear;
        private LedDataSource onUpdateContent;
        private LedDataSource onKeyboardWillShow;
        private LedDataSource onKeyboardWillHide;

        /**
         * Full-size host for the content view, created once in specificInitialization. A non-null
         * value marks that setup as done.
         */
        ViewGroup frameLayout;
        /**
         * Fragment wrapping the content view and frameLayout. It is set only in
         * specificInitialization, so that method must run before addTo or removeFrom.
         */
        LedFragment fragment;
        // android-specific
        private int containerId = 0;

        public ViewControllerInstance(InstanceFactory factory, LedData data,
                Instance parentInstance) {
            super(factory, data, parentInstance);
        }

        @Override
        public PageHost getContentView() {
            if (view == null) {
                view = (PageHost) getInstance("View");
            }
            return view;
        }

        public PageHost getTitleView() {
            if (titleView == null) {
                titleView = (PageHost) getInstance("TitleView");
            }
            return titleView;
        }

        public LedData getAutoUpdateData(ValueResolver resolver) {
            if (autoUpdateValue == null) {
                this.autoUpdateValue = this.getParam("AutoUpdateView");
            }
            return resolveData(this.autoUpdateValue, resolver);
        }

        /**
         * Both the data lookup and the boolean conversion use the resolver from the current
         * context stack, so the answer can change with what is on the stack at call time.
         */
        public boolean isAutoUpdateView() {
            LedData autoUpdateData = this.getAutoUpdateData(this
                    .getRuntime().getContextStack().getResolver());
            return this.resolveBoolean(
                    autoUpdateData,
                    this.getRuntime().getContextStack().getResolver(),
                    "AutoUpdateView");
        }

        public LedDataSource getOnViewWillAppear() {
            if (this.onViewWillAppear == null) {
                this.onViewWillAppear = (LedDataSource) this
                        .getInstance("OnViewWillAppear");
            }
            return this.onViewWillAppear;
        }

        public LedDataSource getOnViewDidAppear() {
            if (this.onViewDidAppear == null) {
                this.onViewDidAppear = (LedDataSource) this
                        .getInstance("OnViewDidAppear");
            }
            return this.onViewDidAppear;
        }

        public LedDataSource getOnViewWillDisappear() {
            if (this.onViewWillDisappear == null) {
                this.onViewWillDisappear = (LedDataSource) this
                        .getInstance("OnViewWillDisappear");
            }
            return this.onViewWillDisappear;
        }

        public LedDataSource getOnViewDidDisappear() {
            if (this.onViewDidDisappear == null) {
                this.onViewDidDisappear = (LedDataSource) this
                        .getInstance("OnViewDidDisappear");
            }
            return this.onViewDidDisappear;
        }

        public LedDataSource getOnUpdateContent() {
            if (this.onUpdateContent == null) {
                this.onUpdateContent = (LedDataSource) this
                        .getInstance("OnUpdateContent");
            }
            return this.onUpdateContent;
        }

        public LedDataSource getOnKeyboardWillShow() {
            if (this.onKeyboardWillShow == null) {
                this.onKeyboardWillShow = (LedDataSource) this
                        .getInstance("OnKeyboardWillShow");
            }
            return this.onKeyboardWillShow;
        }

        public LedDataSource getOnKeyboardWillHide() {
            if (this.onKeyboardWillHide == null) {
                this.onKeyboardWillHide = (LedDataSource) this
                        .getInstance("OnKeyboardWillHide");
            }
            return this.onKeyboardWillHide;
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            // Maps each child name to its caching getter; the nine names are the same ones listed
            // by getChildren. Any other name yields an empty match.
            if ("View".equals(name)) {
                return new PathResolver.SimpleMatch(getContentView(), false);
            }
            if ("TitleView".equals(name)) {
                return new PathResolver.SimpleMatch(getTitleView(), false);
            }
            if ("OnViewWillAppear".equals(name)) {
                return new PathResolver.SimpleMatch(getOnViewWillAppear(),
                        false);
            }
            if ("OnViewDidAppear".equals(name)) {
                return new PathResolver.SimpleMatch(getOnViewDidAppear(),
                        false);
            }
            if ("OnViewWillDisappear".equals(name)) {
                return new PathResolver.SimpleMatch(getOnViewWillDisappear(),
                        false);
            }
            if ("OnViewDidDisappear".equals(name)) {
                return new PathResolver.SimpleMatch(getOnViewDidDisappear(),
                        false);
            }
            if ("OnUpdateContent".equals(name)) {
                return new PathResolver.SimpleMatch(getOnUpdateContent(),
                        false);
            }
            if ("OnKeyboardWillShow".equals(name)) {
                return new PathResolver.SimpleMatch(getOnKeyboardWillShow(),
                        false);
            }
            if ("OnKeyboardWillHide".equals(name)) {
                return new PathResolver.SimpleMatch(getOnKeyboardWillHide(),
                        false);
            }
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            // Children are listed in a fixed order: content view first, then title view, then the
            // seven handlers. Absent children are left out rather than added as null.
            ArrayList<Object> result = new ArrayList<Object>();
            if (getContentView() != null)
                result.add(getContentView());
            if (getTitleView() != null)
                result.add(getTitleView());
            if (getOnViewWillAppear() != null)
                result.add(getOnViewWillAppear());
            if (getOnViewDidAppear() != null)
                result.add(getOnViewDidAppear());
            if (getOnViewWillDisappear() != null)
                result.add(getOnViewWillDisappear());
            if (getOnViewDidDisappear() != null)
                result.add(getOnViewDidDisappear());
            if (getOnUpdateContent() != null)
                result.add(getOnUpdateContent());
            if (getOnKeyboardWillShow() != null)
                result.add(getOnKeyboardWillShow());
            if (getOnKeyboardWillHide() != null)
                result.add(getOnKeyboardWillHide());
            return result;
        }

        @Override
        protected void ensureLayoutRequirements(FrameLayout layout) {
            AppLogger.getInstance().debug("ViewControllerInstance", "ensureLayoutRequirements");
            // Only the id is kept; addTo later adds the fragment to the container with this id.
            this.containerId = layout.getId();
        }

        @Override
        public void addTo(FragmentTransaction transaction) {
            // A fragment not yet added goes into the recorded container. One already added is
            // shown again only if hidden, so repeated calls never add it twice.
            if (!fragment.isAdded()) {
                transaction.add(containerId, fragment);
            } else {
                if (fragment.isHidden()) {
                    transaction.show(fragment);
                }
            }
        }

        @Override
        public void removeFrom(FragmentTransaction transaction) {
            // Hides instead of removing, so the fragment stays added and a later addTo only has to
            // show it again.
            if (!fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }

        @Override
        public FragmentTransaction getTransaction() {
            // Begins a new transaction on each call from the message handler's support fragment
            // manager; nothing here commits it.
            return GuiGlobals.getMessageHandler().getSupportFragmentManager().beginTransaction();
        }

        @Override
        protected void specificInitialization(Context context) {

            // Setup runs only once: later calls find frameLayout set and keep the existing layout
            // and fragment.
            if (this.frameLayout == null) {
                this.frameLayout = new FrameLayout(context);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                PageHost contentView = getContentView();
                // The content view is attached with no parent host, directly into the new frame.
                contentView.attachTo((PageHost) null, frameLayout);
                fragment = new LedFragment(contentView, frameLayout);
            }
        }

        @Override
        public void updateViewController() {
            // Refreshes the content view only when AutoUpdateView resolves to true; otherwise the
            // call does nothing.
            if (this.isAutoUpdateView()) {
                this.getContentView().refresh();
            }
        }

        @Override
        public void dispose() {
            // Disposal only notifies the content view that it will disappear.
            this.getContentView().onGuiEvent(IGUIEventListener.IGUIEvenType.WILL_DISAPPEAR, this);
        }

        @Override
        public void notifyAppeared() {
            LedDataSource onDidAppear = this.getOnViewDidAppear();

            if (onDidAppear != null) {
                // The handler runs inside a stack call with empty data. The finally block ends
                // that call even if the handler throws, which keeps the runtime's stack balanced.
                Context2 context = LedRuntime.current().beginStackCall(LedData.empty(), false);
                try {
                    onDidAppear.getData2();
                } finally {
                    LedRuntime.current().endStackCall(context);
                }
            }
            // The show event reaches the content view after the OnViewDidAppear handler has run.
            // It is sent whether or not a handler exists.
            this.getContentView().onGuiEvent(IGUIEventListener.IGUIEvenType.WILL_SHOW, this);
        }

    };
};
