// Stand-in for Play Services' availability check (GooglePlayServicesUtil, obfuscated as c): the
// services count as present when the device has the Play services package installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class c {
    static final String PACKAGE = "com.google.android.gms";

    private c() {
    }

    /** isGooglePlayServicesAvailable */
    public static int a(Context context) {
        if (context == null) return ConnectionResult.SERVICE_MISSING;
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
