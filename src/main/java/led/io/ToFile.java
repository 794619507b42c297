/*
 * Writes the data from its Source parameter to a file at Path and passes that same data on as the
 * step's result. The factory appends built-in defaults to each instance's data. The nested
 * FileExecution looks parameters up lazily and resolves them in the current context on each read.
 * Binary data is written as bytes, a leaf as text, and a tree as XML or JSON depending on
 * DataFormat.
 */
package led.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import led.core.AppPaths;
import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.util.FileUtil;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class ToFile extends InstanceFactory {
    private LedData defaults;

    public ToFile() {
        try {
            defaults = LedData.LedDataParser.parseXml(
                    "<Defaults EncryptionKey=\"\" Compressed=\"N\" DataFormat=\"xml\"><Source t=\"crux.AsInput\"/></Defaults>");
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        data = data.appendChild(defaults);
        FileExecution inst = new FileExecution(this, data, parent);
        inst.initialize();
        return inst;
    }

    /**
     * Raw parameters are cached after the first non-null getParam and resolved again on every
     * read. The step has no children and matches no path names.
     */
    public static class FileExecution extends GenerateStep implements LedDataSupplier {
        private Object pathData;
        private Object sourceData;
        private Object dataFormatData;

        public FileExecution(InstanceFactory parent, LedData data, Instance compLoc) {
            super(parent, data, compLoc);
        }

        public LedData getPathData(ValueResolver scope) {
            if (pathData == null)
                pathData = getParam("Path");
            return resolveData(pathData, scope);
        }

        public String getPath() {
            return resolveStringValue(getPathData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Path");
        }

        public LedData getSource() {
            return getSourceData(getRuntime().getContextStack().getResolver());
        }

        public LedData getSourceData(ValueResolver scope) {
            if (sourceData == null)
                sourceData = getParam("Source");
            return resolveData(sourceData, scope);
        }

        public LedData getDataFormatData(ValueResolver scope) {
            if (dataFormatData == null)
                dataFormatData = getParam("DataFormat");
            return resolveData(dataFormatData, scope);
        }

        public String getDataFormat() {
            return resolveStringValue(getDataFormatData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "DataFormat");
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> children = new ArrayList<>();
            return children;
        }

        @Override
        protected LedData doGenerate() {
            LedData output;
            // Source is resolved outside the try block, so an error while resolving it is not
            // caught here.
            LedData input = getSource();
            try {
                String path = getPath();
                // Path is expanded through AppPaths, the same way HttpRequest treats its save
                // path.
                path = AppPaths.getInstance().buildPath(path, false);

                if (LedData.LedDataBinary.isBinary(input)) {
                    byte[] data = LedData.LedDataBinary.asBinary(input);
                    FileUtil.writeFile(path, data);
                } else if (input.isLeaf()) {
                    String text = getRuntime().getContextStack().getResolver().resolveString(input, "");
                    FileUtil.writeText(path, text);
                } else {
                    String dataFormat = getDataFormat().toUpperCase(Locale.ENGLISH);
                    if ("XML".equalsIgnoreCase(dataFormat)) {
                        LedData.LedDataSerializer.writeXmlFile(path, input, true);
                    } else if ("JSON".equalsIgnoreCase(dataFormat)) {
                        LedData.LedDataSerializer.writeJsonFile(path, input);
                    }
                }
                // On success the input is returned unchanged so later steps can keep using it. A
                // write error instead yields null-valued data.
                output = input;
            } catch (Exception ex) {
                LedReporter.getReporter().reportException(ex);
                output = LedData.fromObject(null);
            }
            return output;
        }
    }
}
