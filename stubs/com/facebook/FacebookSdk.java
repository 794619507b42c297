// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (sign-in service): keeps the context and owns the request codes its activity results use.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** First request code of the SDK's activity results; the SDK uses the next 100 codes from here. */
    public static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CALLBACK_REQUEST_CODE_OFFSET && requestCode < CALLBACK_REQUEST_CODE_OFFSET + 100;
    }
}
