/*
 * Builds layout elements from LedData and manages them as nodes in a tree of Android views. The
 * factory layers a Hidden="FromParent" default under the element's data and returns an initialized
 * GUILayoutInstance. On its first attach, the instance creates its own ViewGroup, adds it to the
 * parent group and attaches its "View" children into it; refresh, clearPage and setHidden walk the
 * same children. attachTo, refresh and clearPage push this element's parameters and stack
 * variables onto the runtime context stack, do their work and pop both in a finally block, and
 * they skip everything once the stack holds an error.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import led.android.GuiGlobals;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.TypeRegistry;
import led.core.ValueResolver;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

//------------------------------------------------------------------------------
public class BaseGUILayout extends InstanceFactory
{
    /**
     * Parsed once per factory and added to every defaults list this factory builds, ahead of any
     * entries the superclass contributes.
     */
    private LedData defaults;

    //--------------------------------------------------------------------------
    public BaseGUILayout()
    {
        try
        {
            defaults = LedData.LedDataParser.parseXml("<Defaults Hidden=\"FromParent\"/>");
        }
        catch (LedXmlException e)
        {
            LedReporter.getReporter().reportException(e);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void addDefaults(List<LedData> defaultArray)
    {
        defaultArray.add(defaults);
        super.addDefaults(defaultArray);
    }

    //--------------------------------------------------------------------------
    @Override
    public Instance instantiate(LedData data, Instance environment)
    {
        LedData runtimeData;

        // Here d always ends up holding at least this factory's own defaults entry, so the wrapped
        // branch is taken; the empty check only matters for subclasses whose addDefaults adds
        // nothing.
        List<LedData> d = new ArrayList<LedData>();
        addDefaults(d);

        if (d.size() != 0)
            runtimeData = data.wrapList(d);
        else
            runtimeData = data;

        // The instance is initialized before it is returned, which resets its attach flag so the
        // first attachTo performs the full setup.
        GUILayoutInstance ret = new GUILayoutInstance(this, runtimeData, environment);
        ret.initialize();
        return ret;
    }

    //--------------------------------------------------------------------------
    public static class GUILayoutInstance extends ScopedElement implements PageHost
    {
        /**
         * The group this layout's view was added to; set on the first attach and cleared on
         * release.
         */
        protected ViewGroup parentView;
        /**
         * The ViewGroup built by createView, into which the children attach; null before the first
         * attach and after release.
         */
        protected ViewGroup view;
        /**
         * True from the first attach until release; it guards attach against running twice and is
         * also what isVisible reports.
         */
        private boolean initialized;
        /**
         * Filled by addEventListener, which addListener reaches only while this host has no
         * parentHost.
         */
        Set<IGUIEventListener> eventListeners;

        /**
         * Set from the parent passed to attach; while it is null, listener registration stays on
         * this instance.
         */
        private PageHost parentHost;
        private LedList.ObjectList<PageHost> children;
        /**
         * The raw "Hidden" parameter from getParam, cached unresolved so it is evaluated again
         * against the current resolver on each read.
         */
        private Object hiddenData;
        private ViewSize.ViewSizeInstance sizeSpec;

        private Object cache;
        /**
         * The parameter frame that was on top of the context stack during the last updateAndSave;
         * refreshWithSavedData pushes it again.
         */
        private LedData savedData;

        //----------------------------------------------------------------------
        public GUILayoutInstance(InstanceFactory blueprint, LedData data, Instance environment)
        {
            super(blueprint, data, environment);
        }

        //----------------------------------------------------------------------
        public LedList.ObjectList<PageHost> getChildViews()
        {
            // Built once from the "View" child instances and cached until release clears it. The
            // cast relies on getChildInstances returning an ArrayList whose elements are PageHost
            // instances.
            if (children == null)
            {
                @SuppressWarnings("unchecked")
                ArrayList<PageHost> arr = (ArrayList<PageHost>)FileUtil.<ArrayList<?>>cast(getChildInstances("View", false));
                children = new LedList.ObjectList<PageHost>(arr);
            }
            return children;
        }

        //----------------------------------------------------------------------
        public LedData getHiddenData(ValueResolver vr)
        {
            // Only the raw parameter is cached; resolveData runs on every call, so a Hidden value
            // bound to context data is read afresh each time.
            if (hiddenData == null)
                hiddenData = getParam("Hidden");
            return resolveData(hiddenData, vr);
        }

        public String getHidden()
        {
            // Resolves through the resolver of the current context stack, so the result depends on
            // which frames attachTo or refresh have pushed.
            return resolveStringValue(getHiddenData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Hidden");
        }

        //----------------------------------------------------------------------
        public ViewSize.ViewSizeInstance getSize()
        {
            if (sizeSpec == null)
            {
                // A missing Size node is not cached: the method returns null and looks for the
                // node again on the next call.
                LedData data = getData().getFirstNode("Size");
                if (data.isEmpty())
                    return null;
                // The optional "t" attribute names the concrete type relative to "led.":
                // t="gui.ViewSize" gives "led.gui.ViewSize", and without it the plain
                // "led.gui.ViewSize" is used.
                String type = data.getString("t");
                if (type == null)
                    type = "led.gui.ViewSize";
                else
                    type = "led.".concat(type);

                sizeSpec = (ViewSize.ViewSizeInstance)TypeRegistry.getInstance().createInstance(type, data, this);
            }
            return sizeSpec;
        }

        //----------------------------------------------------------------------
        protected ViewGroup createView()
        {
            // Subclasses return their own ViewGroup here. attach calls it once per attach cycle,
            // before onInit runs and before the children are attached into the result.
            return null;
        }

        //----------------------------------------------------------------------
        @Override
        public void release()
        {
            // We should release all our children
            for (PageHost ih : getChildViews())
                if (ih != null)
                    ih.release();
            // Children are released first, and only then are this group's Android child views
            // removed.
            if (view != null)
                view.removeAllViews();

            parentHost = null;

            // Release anything held by this since it has been removed
            parentView = null;
            view = null;
            initialized = false;
            savedData = null;

            // Clearing the cached children, hidden value and size makes the next attach rebuild
            // them from the data, and resetting initialized lets attach run its setup again.
            children = null;
            hiddenData = null;
            sizeSpec = null;

            cache = null;
        }

        /**
         * Hook that runs on the first attach, after the view exists and has been added to its
         * parent but before any child is attached.
         */
        protected void onInit()
        {

        }

        //----------------------------------------------------------------------
        private void attachChildren()
        {
            // Each child attaches into this layout's own view with this layout as its parent host,
            // so view must already have been created by attach.
            for (PageHost ih : getChildViews())
                ih.attachTo(this, view);
        }

        /**
         * Hook that runs after all children are attached on the first attach, and again at the end
         * of every applyVisibility.
         */
        protected void onAttached()
        {

        }

        //----------------------------------------------------------------------
        @Override
        public View getPageView()
        {
            return view;
        }

        //----------------------------------------------------------------------
        @Override
        public void initialize()
        {
            super.initialize();
            // Resets the attach guard after the superclass setup, so a newly instantiated layout
            // runs its full attach on the first attachTo.
            initialized = false;
        }

        //----------------------------------------------------------------------
        @Override
        public void attachTo(PageHost parent, ViewGroup group)
        {
            // Once any element has reported an error on the context stack, attaching is skipped
            // entirely, so nothing is pushed and nothing needs popping.
            if (getRuntime().getContextStack().hasError())
                return;

            // executeParams reports whether it pushed a parameter frame, and popParam runs in
            // finally only in that case. pushStackVars always pushes a frame for this element, and
            // the finally block expects popFrame to return it.
            boolean popThis = executeParams();
            pushStackVars(getData());

            try
            {
                attach(parent, group);
            }
            catch (Exception e)
            {
                // The failure is written to the context stack, which makes later hasError checks
                // skip their work, and it is passed to the reporter; the exception does not
                // propagate.
                getRuntime().getContextStack().reportError("BaseGUILayout.updateContent failed: " + FileUtil.stackTraceToString(e));
                LedReporter.getReporter().reportException(e);
            }
            finally
            {
                // If the popped frame is not this one, something inside attach left the context
                // unbalanced. This is reported, not corrected.
                if (getRuntime().getContextStack().popFrame() != this)
                    getRuntime().getContextStack().reportError("BaseGUILayout.updateContent popped a different instance");

                if (popThis)
                    getRuntime().getContextStack().popParam();
            }
        }

        //----------------------------------------------------------------------
        void attach(PageHost parent, ViewGroup parentView)
        {
            // A second attach without a release in between only logs, and only when logging is
            // enabled; the new parent and group are ignored.
            if (!initialized)
            {
                initialized = true;

                parentHost = parent;
                this.parentView = parentView;

                // The view is created and added to the parent before onInit runs, and the children
                // can only be attached after that, since they are added into view.
                view = createView();
                if (parentView != null)
                    parentView.addView(view);

                onInit();
                attachChildren();
                onAttached();
            }
            else
            {
                LogSink log = AppLogger.getInstance();
                if (log.isEnabled())
                    log.error("BaseGUILayout", "doInitWithParentIGUI Error: Trying to initialize the same IGUI twice. Might not be a big deal... Ignoring.");
            }
        }

        //----------------------------------------------------------------------
        @Override
        public boolean isVisible()
        {
            // Reports whether the layout is attached, not its Hidden setting: true from the first
            // attach until release.
            return initialized;
        }

        //----------------------------------------------------------------------
        void applyStyle()
        {
            // Styling a layout means asking each child to run its own clearPage, which wraps that
            // child's style pass in the child's own context frames.
            for (PageHost ih : getChildViews())
                ih.clearPage();
        }

        //----------------------------------------------------------------------
        @Override
        public void setHidden(boolean hidden)
        {
            // The layout keeps no hidden state of its own; the flag is passed on to each child.
            for (PageHost ih : getChildViews())
                ih.setHidden(hidden);
        }

        //----------------------------------------------------------------------
        void applyVisibility()
        {
            String hidden = getHidden();
            // The comparison ignores case. With "FromParent", the default, this layout sets
            // nothing itself, nor with a value that does not parse as a boolean.
            if (!hidden.equalsIgnoreCase("FromParent"))
            {
                Boolean value = ValueResolver.parseBoolean(hidden, (Boolean)null);
                if (value != null)
                    setHidden(value);
            }

            // After any visibility change, every child refreshes under this layout's frames, and
            // then onAttached runs again.
            for (PageHost ih : getChildViews())
                ih.refresh();

            onAttached();
        }

        //----------------------------------------------------------------------
        public void updateAndSave()
        {
            applyVisibility();
            // The frame current during this update is kept, so refreshWithSavedData can replay
            // the refresh under the same parameters.
            savedData = getRuntime().getContextStack().peekParam();
        }

        //----------------------------------------------------------------------
        @Override
        public void refresh()
        {
            // Follows the same frame handling as attachTo: skip on error, push params and stack
            // vars, run updateAndSave, then pop both even if it threw.
            if (getRuntime().getContextStack().hasError())
                return;

            boolean popThis = executeParams();
            pushStackVars(getData());

            try
            {
                updateAndSave();
            }
            catch (Exception e)
            {
                getRuntime().getContextStack().reportError("BaseGUILayout.updateContent failed: " + FileUtil.stackTraceToString(e));
                LedReporter.getReporter().reportException(e);
            }
            finally
            {
                if (getRuntime().getContextStack().popFrame() != this)
                    getRuntime().getContextStack().reportError("BaseGUILayout.updateContent popped a different instance");

                if (popThis)
                    getRuntime().getContextStack().popParam();
            }
        }

        //----------------------------------------------------------------------
        @Override
        public void refreshWithSavedData()
        {
            // The saved frame is pushed before refresh, so refresh and its resolvers see it as the
            // top parameter frame. With no saved frame, refresh runs against whatever the stack
            // currently holds.
            boolean popThis = false;

            if (savedData != null)
            {
                getRuntime().getContextStack().pushParam(savedData);
                popThis = true;
            }

            refresh();

            if (popThis)
                getRuntime().getContextStack().popParam();
        }

        //----------------------------------------------------------------------
        @Override
        public void clearPage()
        {
            // Runs applyStyle inside this element's frames; a failure is reported without stack
            // trace text and does not propagate.
            if (getRuntime().getContextStack().hasError())
                return;

            // Push self
            boolean popThis = executeParams();
            pushStackVars(getData());

            try
            {
                applyStyle();
            }
            catch (Exception e)
            {
                getRuntime().getContextStack().reportError("BaseGUILayout.setViewStyle failed");
                LedReporter.getReporter().reportException(e);
            }
            finally
            {
                // Pop this
                if (getRuntime().getContextStack().popFrame() != this)
                    getRuntime().getContextStack().reportError("BaseGUILayout.setViewStyle did not pop self");
                if (popThis)
                    getRuntime().getContextStack().popParam();
            }
        }

        //----------------------------------------------------------------------
        @Override
        public Match getMatchFor(String subtreeName)
        {
            // For "View", returns a new list of the cached children with the flag set to true.
            // "Size" yields the single size instance, or null, with false. Any other name gives an
            // empty match.
            if ("View".equals(subtreeName))
            {
                ArrayList<Object> al = new ArrayList<Object>();
                for (PageHost b : getChildViews())
                    al.add(b);
                return new SimpleMatch(al, true);
            }
            else if ("Size".equals(subtreeName))
                return new SimpleMatch(getSize(), false);
            else
                return SimpleMatch.empty();
        }

        //----------------------------------------------------------------------
        @Override
        public List<Object> getChildren()
        {
            // Children come first, in their cached order, followed by the size instance when a
            // Size node exists.
            List<Object> al = new ArrayList<Object>();
            for (PageHost b : getChildViews())
                al.add(b);
            if (getSize() != null)
                al.add(getSize());
            return al;
        }

        //----------------------------------------------------------------------
        @Override
        public int[] getLocation()
        {
            // A layout always reports its location as the zero padding value from GuiGlobals.
            return GuiGlobals.zeroPadding();
        }

        //----------------------------------------------------------------------
        @Override
        public int getPageWidth()
        {
            // Returns -1 when there is no Size node; otherwise the width is truncated to an int,
            // so 120.7 becomes 120.
            return getSize() != null ? (int)(getSize().getWidth()) : -1;
        }

        //----------------------------------------------------------------------
        @Override
        public int getPageHeight()
        {
            return getSize() != null ? (int)(getSize().getHeight()) : -1;
        }

        //----------------------------------------------------------------------
        public boolean addEventListener(IGUIEventListener listener) 
        {
            // The set is a HashSet, so adding the same listener twice keeps a single entry. Both
            // this method and removeEventListener return true whatever happened.
            if (eventListeners == null)
                eventListeners = new HashSet<IGUIEventListener>();
            eventListeners.add(listener);
            return true;
        }

        //----------------------------------------------------------------------
        public boolean removeEventListener(IGUIEventListener listener) 
        {
            if (eventListeners != null)
                eventListeners.remove(listener);
            return true;
        }

        //----------------------------------------------------------------------
        @Override
        public void onGuiEvent(IGUIEventListener.IGUIEvenType eventType, Object data) 
        {
            // Every listener receives this layout as the event data; the data argument passed in
            // is not forwarded.
            if (eventListeners != null) {
                for (IGUIEventListener listener : eventListeners)
                    listener.onEvent(eventType, this);
            }
        }

        //----------------------------------------------------------------------
        @Override
        public boolean addListener(IGUIEventListener listener)
        {
            // Registration walks up the parent hosts until it reaches one with no parent, so
            // listeners end up on the topmost attached host. Before attach or after release, this
            // instance keeps them itself.
            return parentHost == null ? addEventListener(listener) : parentHost.addListener(listener);
        }

        //----------------------------------------------------------------------
        @Override
        public boolean removeListener(IGUIEventListener listener)
        {
            return parentHost == null ? removeEventListener(listener) : parentHost.removeListener(listener);
        }

        //----------------------------------------------------------------------
        @Override
        public void onEvent(IGUIEventListener.IGUIEvenType event, Object msg) 
        {

        }
    }
}
