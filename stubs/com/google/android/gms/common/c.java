// Stand-in for Play Services' availability check (GooglePlayServicesUtil, obfuscated as c): the
// location stand-ins run on Android's own LocationManager, so the services count as present.
package com.google.android.gms.common;

import android.content.Context;

public final class c {
    private c() {
    }

    /** isGooglePlayServicesAvailable */
    public static int a(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
