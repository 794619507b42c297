/*
 * Factory for a generating node that combines a Path and a CompiledPath parameter through
 * AppPaths.buildPath and returns the result as LedData. instantiate appends a Defaults element
 * declaring both attributes to the incoming data, builds the node and then initializes it. Each
 * raw parameter is fetched from the node's data once and cached. On every generate it is resolved
 * again against the resolver of the current context stack.
 */
package led.platform;

import java.util.ArrayList;
import java.util.List;

import led.core.AppPaths;
import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver;
import led.xml.LedXmlException;

public class GetFilePath extends InstanceFactory{

    /**
     * Parsed once per factory. If parsing throws, the exception is reported and this stays null.
     */
    private LedData defaults;

    public static class PathNode extends GenerateStep implements LedDataSupplier{

        /**
         * Raw parameters from getParam, cached after the first lookup and resolved again on each
         * call.
         */
        private Object path;
        private Object compiledPath;

        public PathNode(InstanceFactory factory, LedData ledData, Instance parent) {
            super(factory, ledData, parent);
        }

        public LedData getPath(ValueResolver resolver){
            // A null result from getParam is not cached, so it is looked up again on the next
            // call.
            if (path == null){
                path = getParam("Path");
            }
            return resolveData(path, resolver);
        }

        public String resolvePath() {
            // The same context-stack resolver is used both to resolve the parameter and to convert
            // it to a string. "Path" is passed as the parameter's name.
            return resolveStringValue(getPath( getRuntime().getContextStack().getResolver()) , getRuntime().getContextStack().getResolver() , "Path");
        }

        public LedData getCompiledPath(ValueResolver resolver){
            if (compiledPath == null){
                compiledPath = getParam("CompiledPath");
            }
            return resolveData(compiledPath, resolver);
        }

        public String resolveCompiledPath() {
            return resolveStringValue(getCompiledPath( getRuntime().getContextStack().getResolver()) , getRuntime().getContextStack().getResolver() , "CompiledPath");
        }

        @Override
        public PathResolver.Match getMatchFor(String tag) {
            // The node has no sub-elements, so no tag ever matches and the child list is empty.
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<>();
        }

        @Override
        public LedData doGenerate() {
            // Both values are resolved at generation time, so they follow the current context and
            // not the values present at instantiation.
            String path = resolvePath();
            String compiledPath = resolveCompiledPath();
            return LedData.fromObject( AppPaths.getInstance().buildPath(path,compiledPath));
        }


    }

    public GetFilePath(){
        try {
            defaults = LedData.LedDataParser.parseXml("<Defaults CompiledPath=\"\" Path=\"\"/>");
        }catch(LedXmlException e){
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData arg, Instance parent) {
        // The Defaults element is appended on each instantiation before the node is built from the
        // resulting data.
        LedData data = arg.appendChild(defaults);
        ScopedElement ret = new GetFilePath.PathNode(this, data, parent);
        ret.initialize();
        return ret;
    }
}
