/*
 * Produces a value through the subclass's doGenerate, mirroring ActStep but as a LedDataSupplier.
 * It returns empty when an error is already pending, and on exit it pops the frame and any param
 * that executeParams reported pushing.
 */
package led.core;

import led.util.FileUtil;

public abstract class GenerateStep extends ScopedElement implements LedDataSupplier {

    public GenerateStep(InstanceFactory factory, LedData opts, Instance parent) {
        super(factory, opts, parent);
    }

    public LedData getData3() {
        Context2 context = getRuntime().getContextStack();

        if (context.hasError()) {
            return LedData.empty();
        }

        boolean replaceParam = this.executeParams();

        pushStackVars(getData());

        // Exceptions become a recorded error plus an empty result, so a failure does not unwind
        // the callers.
        try {
            return doGenerate();
        }
        catch (Exception ex) {
            context.reportError("generate failed: " + FileUtil.stackTraceToString(ex));
            LedReporter.getReporter().reportException(ex);
            return LedData.empty();
        }
        finally {
            Instance popped = context.popFrame();
            if (popped != this) {
                context.reportError("generate popped a different instance");
            }
            if (replaceParam) {
                context.popParam();
            }
        }

    }


    protected abstract LedData doGenerate();
}
