/*
 * Interface for executable tree nodes: each exposes a debug location, named children, source
 * lookup, variables and its own data.
 */
package led.core;

import led.debug.DebugInfo;
import led.util.PathResolver;

public interface Instance extends PathResolver.Node{
    
    DebugInfo.SourceLocation getDebugInfo();

    public Instance getChild(String childName, boolean autoCreate);
    
    public Instance findSource(String key);
    
    public LedData lookupVariable(String name);

    public LedData getData();

}
