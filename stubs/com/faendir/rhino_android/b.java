// Stand-in for rhino-android's RhinoAndroidHelper (com.faendir.rhino_android.b): a() enters a Rhino Context, interpreted.
package com.faendir.rhino_android;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class b {
    public b(android.content.Context context) {
    }

    public Context a() {
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
