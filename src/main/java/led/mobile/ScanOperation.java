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
        private Object scanManagerName, path, content;

        public ScanOperationRunner(InstanceFactory instanceFactory, LedData inbox, Instance parent) {
            super(instanceFactory, inbox, parent);
        }

        public LedData resolveContent(ValueResolver ctx) {
            if (content == null) content = getParam("Content");
            return resolveParam(content, ctx);
        }

        public String getContent() {
            return asString(resolveContent(getRuntime().currentContext().getResolver()), getRuntime().currentContext().getResolver(), "Content");
        }

        public LedData resolveOperation(ValueResolver ctx) {
            if (operation == null) operation = getParam("Operation");
            return resolveParam(operation, ctx);
        }

        public String getOperation() {
            return asString(resolveOperation(getRuntime().currentContext().getResolver()), getRuntime().currentContext().getResolver(), "Operation");
        }

        public LedData resolvePath(ValueResolver ctx) {
            if (path == null) path = getParam("Path");
            return resolveParam(path, ctx);
        }

        public String getPath() {
            return asString(resolvePath(getRuntime().currentContext().getResolver()), getRuntime().currentContext().getResolver(), "Path");
        }


        public LedData resolveScanManagerName(ValueResolver ctx) {
            if (scanManagerName == null) scanManagerName = getParam("ScanManagerName");
            return resolveParam(scanManagerName, ctx);
        }

        public String getScanManagerName() {
            return asString(resolveScanManagerName(getRuntime().currentContext().getResolver()), getRuntime().currentContext().getResolver(), "ScanManagerName");
        }


        @Override
        public PathResolver.Match getMatchFor(String attr) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }

        @Override
        public LedData doAct() {
            ScanManager.Instance scanManager = (ScanManager.Instance)findSource(getScanManagerName());
            String operation = getOperation();
            if (operation.equalsIgnoreCase("encode")) {
                String toEncode = getContent();
                String path = getPath();
                scanManager.onScanResult(toEncode, path);
            } else if (operation.equalsIgnoreCase("decode")) {
                scanManager.startScan("QR_CODE_MODE");
            } else {
                getRuntime().currentContext().reportError(String.format("Unknown string operation: %s", operation));
            }
            return LedData.empty();
        }
    }

}
