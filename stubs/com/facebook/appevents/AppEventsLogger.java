// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (app events analytics): activation is only noted; nothing is sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private static String activatedAppId;

    public static void activateApp(Context context) {
        activateApp(context, null);
    }

    public static synchronized void activateApp(Context context, String applicationId) {
        activatedAppId = applicationId;
    }
}
