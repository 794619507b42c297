/*
 * Runs an action step: when no error is pending it prepares params and stack variables, then calls
 * the subclass's doAct. Afterwards it pops the context frame and any param that executeParams
 * reported pushing, and turns exceptions into a reported error with an empty result.
 */
package led.core;

import led.util.FileUtil;

public abstract class ActStep extends ScopedElement implements LedDataSource {
    
    public ActStep(InstanceFactory factory, LedData opts, Instance parent){
        super(factory, opts, parent);
    }

    public LedData getData2(){

        Context2 context = getRuntime().getContextStack();
        
        if (context.hasError()){
            return LedData.empty();
        }
        
        boolean replaceParam = this.executeParams();

        pushStackVars(getData());

        try {
            return doAct();
        }
        catch (Exception ex) {
            context.reportError("act failed: " + FileUtil.stackTraceToString(ex));
            LedReporter.getReporter().reportException(ex);
            return LedData.empty();
        }
        finally {
            // The frame on top is expected to be this step; a mismatch is recorded as an error
            // rather than thrown.
            Instance popped = context.popFrame();
            if (popped != this){
                context.reportError("act popped a different instance");
            }
            if (replaceParam){
                context.popParam();
            }
        }
    }

    
    protected abstract LedData doAct();

}
