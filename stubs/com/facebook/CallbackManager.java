// Stand-in for the Facebook SDK's com.facebook.CallbackManager (sign-in service): hands activity results to the callbacks registered for their request code.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
