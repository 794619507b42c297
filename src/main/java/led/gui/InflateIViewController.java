/*
 * Builds an element that acts as a fragment host and forwards its fragment-host calls to an inner
 * controller. The inner controller is created lazily from the resolved "Profile" parameter and
 * cached until clearController drops it. attachChild and show wrap their forwarded calls in the
 * same context-stack bracket. If an error is already pending they return at once. Otherwise they
 * execute params and push this element's frame, then pop both in a finally block. Exceptions are
 * reported rather than rethrown. Child lookups that this element cannot answer fall through to the
 * controller.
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

/**
 * Factory for the host element; instantiate runs initialize on the new instance before handing it
 * to the caller.
 */
public class InflateIViewController extends InstanceFactory {
    @Override
    public Instance instantiate(LedData data, Instance parent) {
        ScopedElement e = new InflateIViewControllerInstance(this, data, parent);
        e.initialize();
        return e;
    }

    public static class InflateIViewControllerInstance extends ScopedElement implements FragmentHost
    {
        /**
         * Holds the raw "Profile" parameter, read once by getProfileData; it is resolved again
         * against the resolver on every call.
         */
        private Object profile;
        /**
         * Cached inner host built by getController on first use and reset to null by
         * clearController.
         */
        FragmentHost controller;

        public InflateIViewControllerInstance(InstanceFactory factory, LedData ledData, Instance pathParent) {
            super(factory, ledData, pathParent);
        }

        public LedData getProfileData()
        {
            // Resolves the profile against the resolver of the current context stack.
            return getProfileData(getRuntime().getContextStack().getResolver());
        }

        public LedData getProfileData(ValueResolver resolver)
        {
            if (profile == null) {
                profile = this.getParam("Profile");
            }
            return resolveData(profile, resolver);
        }

        @Override
        public void attachChild(FragmentHost owner, FrameLayout framelayout) {
            // A pending error makes the call a no-op, so nothing is pushed here and nothing is
            // popped in the finally block.
            if (getRuntime().getContextStack().hasError()) {
                return;
            }
            // executed records whether executeParams pushed parameters, so the finally block pops
            // a param only in that case and the stack stays balanced.
            boolean executed = executeParams();
            pushStackVars(getData());
            try {
                attachChildView(owner, framelayout);
            } catch (Exception e) {
                getRuntime().getContextStack().reportError("InflateIViewController.init failed: " + FileUtil.stackTraceToString(e));
                LedReporter.getReporter().reportException(e);
            } finally {
                // The frame is popped whether or not the body threw; a frame other than this one
                // means something in between left the stack unbalanced, which is reported as an
                // error.
                if (getRuntime().getContextStack().popFrame() != this) {
                    getRuntime().getContextStack().reportError("InflateIViewController.init popped a different instance");
                }
                if (executed) getRuntime().getContextStack().popParam();
            }
        }

        @Override
        public void show() {
            if (getRuntime().getContextStack().hasError()) {
                return;
            }
            // Same bracket as attachChild: skip on error, push params and frame, run
            // updateController, then pop in order.
            boolean executed = executeParams();
            pushStackVars(getData());
            try {
                updateController();
            } catch (Exception e) {
                getRuntime().getContextStack().reportError("InflateIViewController.updateViewController failed: " + FileUtil.stackTraceToString(e));
                LedReporter.getReporter().reportException(e);
            } finally {
                if (getRuntime().getContextStack().popFrame() != this) {
                    getRuntime().getContextStack().reportError("InflateIViewController.updateViewController popped a different instance");
                }
                if (executed) getRuntime().getContextStack().popParam();
            }
        }

        @Override
        public PathResolver.Match getMatchFor(String s) {
            // No path segment resolves to anything under this element, and getChildren is likewise
            // empty.
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public Instance getChild(String name, boolean create)
        {
            // This element's own children take priority.
            Instance child = super.getChild(name, create);
            if (child != null) return child;
            // Only when none is found is the lookup passed to the controller, always with create
            // set to true regardless of the caller's flag, which may also build the controller
            // here.
            return getController().getChild(name, true);
        }

        FragmentHost getController() {
            // Built from the profile data resolved with the current resolver and cast to
            // FragmentHost; an instance of another type makes the cast throw ClassCastException.
            if (controller == null) {
                controller = (FragmentHost)createInstance(getProfileData());
            }
            return controller;
        }

        public void clearController() {
            // Dropping the reference makes the next delegating call rebuild the controller from
            // the current profile data; the Refresh operation relies on this.
            controller = null;
        }

        public void attachChildView(FragmentHost host, FrameLayout framelayout) {
            getController().attachChild(host, framelayout);
        }

        @Override
        public void addTo(FragmentTransaction t) {
            getController().addTo(t);
        }

        @Override
        public void removeFrom(FragmentTransaction t) {
            getController().removeFrom(t);
        }

        @Override
        public void setChild(FragmentHost child) {
            getController().setChild(child);
        }

        @Override
        public FragmentHost getParent2() {
            return getController().getParent2();
        }

        public void updateController() {
            getController().show();
        }

        @Override
        public FragmentTransaction getTransaction() {
            return getController().getTransaction();
        }

        @Override
        public void notifyAppeared() {
            getController().notifyAppeared();
        }

        @Override
        public void dispose() {
            getController().dispose();
        }
    }
}
