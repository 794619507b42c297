/*
 * Defines a script step that drives a named scan manager: instantiate builds and initializes a
 * ScanOperationRunner, and the runner's doAct reads its parameters and acts. An Operation of
 * encode passes the Content and Path values to the manager's onScanResult, decode starts a scan in
 * QR code mode, and any other value is reported as an error on the context stack. Each parameter
 * is fetched from the step's definition on first use and resolved against the current context on
 * every read. The step always returns empty data and exposes no children or attribute matches.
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

public class ScanOperation extends InstanceFactory
{
    @Override
    public Instance instantiate(LedData value, Instance parent)
    {
        ScopedElement scopedElement = new ScanOperationRunner(this, value, parent);
        scopedElement.initialize();
        return scopedElement;
    }


    public static class ScanOperationRunner extends ActStep implements LedDataSource {
        private Object operation;
        /**
         * Raw parameter definitions, cached after the first getParam call and resolved again on
         * each read.
         */
        private Object scanManagerName, path, content;

        public ScanOperationRunner(InstanceFactory instanceFactory, LedData inbox, Instance parent) {
            super(instanceFactory, inbox, parent);
        }

        public LedData resolveContent(ValueResolver ctx) {
            if (content == null) content = getParam("Content");
            return resolveData(content, ctx);
        }

        public String getContent() {
            // Resolves against the resolver on top of the runtime's context stack, so the value
            // reflects the context active when doAct runs.
            return resolveStringValue(resolveContent(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Content");
        }

        public LedData resolveOperation(ValueResolver ctx) {
            if (operation == null) operation = getParam("Operation");
            return resolveData(operation, ctx);
        }

        public String getOperation() {
            return resolveStringValue(resolveOperation(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
        }

        public LedData resolvePath(ValueResolver ctx) {
            if (path == null) path = getParam("Path");
            return resolveData(path, ctx);
        }

        public String getPath() {
            return resolveStringValue(resolvePath(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Path");
        }


        public LedData resolveScanManagerName(ValueResolver ctx) {
            if (scanManagerName == null) scanManagerName = getParam("ScanManagerName");
            return resolveData(scanManagerName, ctx);
        }

        public String getScanManagerName() {
            return resolveStringValue(resolveScanManagerName(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ScanManagerName");
        }


        @Override
        public PathResolver.Match getMatchFor(String attr) {
            // No attribute path resolves through this step.
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doAct() {
            // The manager is looked up by name on each run; the cast requires the name to refer to
            // a ScanManager.Instance.
            ScanManager.Instance scanManager = (ScanManager.Instance)findSource(getScanManagerName());
            String operation = getOperation();
            // The comparison ignores case, so ENCODE or Decode select the same branches.
            if (operation.equalsIgnoreCase("encode")) {
                String toEncode = getContent();
                String path = getPath();
                scanManager.onScanResult(toEncode, path);
            } else if (operation.equalsIgnoreCase("decode")) {
                // decode only starts the scan; this step returns before any code is read and does
                // not carry the result.
                scanManager.startScan("QR_CODE_MODE");
            } else {
                getRuntime().getContextStack().reportError(String.format("Unknown string operation: %s", operation));
            }
            return LedData.empty();
        }
    }

}
