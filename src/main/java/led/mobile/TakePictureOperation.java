/*
 * Defines a script step that asks a named picture controller to take a photo. instantiate builds
 * and initializes a TakePictureOperationRunner. Its doAct looks up the TakePictureController named
 * by TakePictureManagerName and calls takePicture when Operation equals takeAPicture ignoring
 * case; any other value is reported as an error. Capture and upload happen asynchronously in the
 * controller, so the step itself always returns empty data.
 */
package led.mobile;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;

public class TakePictureOperation extends InstanceFactory {
    @Override
    public Instance instantiate(LedData value, Instance parent) {
        ScopedElement scopedElement = new TakePictureOperationRunner(this, value, parent);
        scopedElement.initialize();
        return scopedElement;
    }

    public static class TakePictureOperationRunner extends ActStep implements LedDataSource {
        private Object operation;
        /**
         * Raw parameter definition, cached after the first getParam call and resolved again on
         * each read.
         */
        private Object takePictureManagerName;

        public TakePictureOperationRunner(InstanceFactory instanceFactory, LedData inbox, Instance parent) {
            super(instanceFactory, inbox, parent);
        }

        public LedData resolveOperation(ValueResolver ctx) {
            if (operation == null) operation = getParam("Operation");
            return resolveData(operation, ctx);
        }

        public String getOperation() {
            return resolveStringValue(resolveOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
        }


        public LedData resolveTakePictureManagerName(ValueResolver ctx) {
            if (takePictureManagerName == null) takePictureManagerName = getParam("TakePictureManagerName");
            return resolveData(takePictureManagerName, ctx);
        }

        public String getTakePictureManagerName() {
            return resolveStringValue(resolveTakePictureManagerName(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "TakePictureManagerName");
        }

        @Override
        public PathResolver.Match getMatchFor(String attr) {
            // This step exposes no attribute paths and no children.
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doAct() {
            // The cast requires the named source to be a TakePictureController, such as one built
            // by TakePictureManager.
            TakePictureManager.TakePictureController takePictureManager = (TakePictureManager.TakePictureController)findSource(getTakePictureManagerName());
            String operation = getOperation();
            // takePicture may only request permissions instead of opening the camera, and this
            // step returns without waiting in either case.
            if (operation.equalsIgnoreCase("takeAPicture")) {
                takePictureManager.takePicture();
            } else {
                getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", operation));
            }
            return LedData.empty();
        }
    }
}
