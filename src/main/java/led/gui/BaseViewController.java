/*
 * Builds view controller elements that host fragments inside a FrameLayout. The factory adds
 * defaults for TabBarIconFileName, Title and HidesTabBar and returns an initialized
 * ViewControllerInstance. attachChild pushes the element's parameters and stack variables, runs
 * setupViews and pops the frames in finally; show does the same around updateViewController.
 * setupViews records the parent, checks the layout, runs the subclass setup and then runs the
 * OnCreate action. At this level the fragment placement and setup methods only report errors on
 * the context stack, and those errors stop later work that is guarded by hasError.
 */
package led.gui;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class BaseViewController extends InstanceFactory
{
    private LedData defaults = null;

    //--------------------------------------------------------------------------
    public BaseViewController()
    {
        try
        {
            // Parsed once per factory and placed ahead of the superclass's defaults in every
            // instance's defaults list.
            defaults = LedData.LedDataParser.parseXml("<Defaults TabBarIconFileName=\"\" Title=\"\" HidesTabBar=\"No\"/>");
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

        List<LedData> d = new ArrayList<LedData>();
        addDefaults(d);

        if (d.size() != 0)
            runtimeData = data.wrapList(d);
        else
            runtimeData = data;

        ViewControllerInstance ret = new ViewControllerInstance(this, runtimeData, environment);
        ret.initialize();
        return ret;
    }

    //--------------------------------------------------------------------------
    public static class ViewControllerInstance extends ScopedElement implements FragmentHost
    {
        /**
         * Set by setupViews through setChild and returned by getParent2.
         */
        protected FragmentHost parentHost;

        private LedDataSource onCreateAction;

        //----------------------------------------------------------------------
        public ViewControllerInstance(InstanceFactory blueprint, LedData data, Instance environment)
        {
            super(blueprint, data, environment);
        }

        //----------------------------------------------------------------------
        public LedDataSource getOnCreate()
        {
            // The OnCreate instance is looked up once and cached. When none exists the field stays
            // null, and the lookup is repeated on later calls.
            if (onCreateAction == null)
                onCreateAction = (LedDataSource)getInstance("OnCreate");
            return onCreateAction;
        }

        //----------------------------------------------------------------------
        protected void specificInitialization(Context context)
        {
            // Reporting here puts the context stack into its error state, so later guarded calls
            // such as attachChild and show return early.
            getRuntime().getContextStack().reportError("Subclass must implemented specificInitialization");
        }

        //----------------------------------------------------------------------
        protected void ensureLayoutRequirements(FrameLayout layout)
        {
            getRuntime().getContextStack().reportError("Subclass must implemented ensureLayoutRequirements");
        }

        @Override
        public FragmentTransaction getTransaction()
        {
            // No transaction is supplied at this level, so callers get null.
            return null;
        }

        //----------------------------------------------------------------------
        public void setupViews(FragmentHost parent, FrameLayout layout)
        {
            // The parent is recorded before the layout is checked and set up, so code running in
            // those steps can already reach it through getParent2.
            setChild(parent);

            ensureLayoutRequirements(layout); // Makes sure the requirements are OK

            // The subclass setup receives the Android context of the layout it is placed in.
            specificInitialization(layout.getContext());

            // The OnCreate action runs last, after the subclass setup. getData2 is called only for
            // its effect, and its result is discarded.
            LedDataSource onCreate = getOnCreate();
            if (onCreate != null)
                onCreate.getData2();
        }

        //----------------------------------------------------------------------
        @Override
        public void addTo(FragmentTransaction transaction)
        {
            getRuntime().getContextStack().reportError("Subclass must implemented placeFragments");
        }

        //----------------------------------------------------------------------
        @Override
        public void removeFrom(FragmentTransaction transaction)
        {
            getRuntime().getContextStack().reportError("Subclass must implemented removeFragments");
        }

        //----------------------------------------------------------------------
        @Override
        public void show()
        {
            // Skipped when the context stack already holds an error. Otherwise this element's
            // parameter frame, if executeParams pushed one, and its stack variables surround
            // updateViewController and are popped in finally even when it throws.
            if (getRuntime().getContextStack().hasError())
                return;

            boolean popThis = executeParams();
            pushStackVars(getData());
            try
            {
                updateViewController();
            }
            catch (Exception e)
            {
                getRuntime().getContextStack().reportError("BaseViewController.updateViewController failed: " + FileUtil.stackTraceToString(e));
                LedReporter.getReporter().reportException(e);
            }
            finally
            {
                if (getRuntime().getContextStack().popFrame() != this)
                    getRuntime().getContextStack().reportError("BaseViewController.updateViewController popped a different instance");
                if (popThis)
                    getRuntime().getContextStack().popParam();
            }
        }

        //----------------------------------------------------------------------
        public void updateViewController()
        {

        }

        //----------------------------------------------------------------------
        @Override
        public void setChild(FragmentHost parent)
        {
            parentHost = parent;
        }

        //----------------------------------------------------------------------
        @Override
        public void notifyAppeared()
        {

        }

        //----------------------------------------------------------------------
        @Override
        public FragmentHost getParent2()
        {
            return parentHost;
        }

        //----------------------------------------------------------------------
        public PageHost getContentView()
        {
            return null;
        }

        //----------------------------------------------------------------------
        @Override
        public void dispose()
        {

        }

        //----------------------------------------------------------------------
        @Override
        public void attachChild(FragmentHost fragmentHost, FrameLayout frame)
        {
            // Uses the same frame handling as show, this time around setupViews. A failure is
            // reported with its stack trace and does not reach the caller.
            if (getRuntime().getContextStack().hasError())
                return;

            boolean popThis = executeParams();
            pushStackVars(getData());

            try
            {
                setupViews(fragmentHost, frame);
            }
            catch (Exception e)
            {
                getRuntime().getContextStack().reportError("BaseViewController.init failed: " + FileUtil.stackTraceToString(e));
                LedReporter.getReporter().reportException(e);
            }
            finally
            {
                // Pop this
                if (getRuntime().getContextStack().popFrame() != this)
                    getRuntime().getContextStack().reportError("BaseViewController.init popped a different instance");
                if (popThis)
                    getRuntime().getContextStack().popParam();
            }
        }

        //----------------------------------------------------------------------
        @Override
        public Match getMatchFor(String subtreeName)
        {
            // Only "OnCreate" resolves, to the cached action or null; every other name gives an
            // empty match.
            if ("OnCreate".equals(subtreeName))
                return new SimpleMatch(getOnCreate(), false);
            else
                return SimpleMatch.empty();
        }

        //----------------------------------------------------------------------
        @Override
        public List<Object> getChildren()
        {
            // Holds the OnCreate action when there is one, and is empty otherwise.
            List<Object> list = new ArrayList<Object>();
            if (getOnCreate() != null)
                list.add(getOnCreate());
            return list;
        }
    }
}
