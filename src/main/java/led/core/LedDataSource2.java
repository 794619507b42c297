/*
 * Wraps a fixed LedData as a supplier. Leaf data is treated as a template and re-resolved on every
 * getData3 call against the current runtime, using the top param as self; other data is returned
 * as given. The node and instance methods report no children, source, variables or debug location.
 */
package led.core;

import java.util.ArrayList;
import java.util.List;

import led.debug.DebugInfo;
import led.util.PathResolver;

public class LedDataSource2 implements LedDataSupplier {
    
    private LedData data;
    
    public LedDataSource2(LedData spec){
        data = spec;
    }
    
    public LedData getData3(){
        if (data.isLeaf()){
            Context2 context = LedRuntime.current().getContextStack();
            // Requires a non-empty param stack, since resolveString peeks it.
            return LedData.fromObject(context.getResolver().resolveString(data, null));
        }
        else {
            return data;
        }
    }

    public LedData getData(){
        return data;
    }

    public Instance findSource(String name){
        return null;
    }

    public Instance getChild(String childName, boolean autoCreate){
        return null;
    }

    public List<Object> getChildren(){
        return new ArrayList<Object>();
    }
    

    public PathResolver.Node getParent(){
        return null;
    }

    public PathResolver.Match getMatchFor(String step){
        return PathResolver.SimpleMatch.empty();
    }

    public boolean isTerminal(){
        return false;
    }

    public PathResolver.Match getMatchAt(int idx){
        return PathResolver.SimpleMatch.empty();
    }

    public DebugInfo.SourceLocation getDebugInfo(){
        return null;
    }
    
    public LedData lookupVariable(String name){
        return null;
    }
}
