/*
 * Base for factories that build Instances from option data under a parent.
 */
package led.core;

import java.util.List;

public abstract class InstanceFactory {
    
    public void addDefaults(List<LedData> preConsts){
        
    }
    
    public abstract Instance instantiate(LedData opts, Instance parent);
}
