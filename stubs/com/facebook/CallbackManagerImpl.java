// Stand-in for the Facebook SDK's com.facebook.internal.CallbackManagerImpl (kept beside CallbackManager): callbacks by request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        // Unknown codes give false here; the Facebook SDK first tries its static callbacks.
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
