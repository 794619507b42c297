// Stand-in for the beacon SDK's ActivityStore: keeps the last activity snapshot in preferences.
package com.cyrevik.androidsdk.activity;

import android.content.Context;

public class ActivityStore {
    private final Context context;

    public ActivityStore(Context context) {
        this.context = context;
    }

    public void save(ActivityMonitor.Snapshot snapshot) {
        if (snapshot == null) return;
        context.getSharedPreferences("beaconservice_activity", Context.MODE_PRIVATE).edit()
                .putInt("resumeCount", snapshot.resumeCount)
                .putString("lastActivity", snapshot.lastActivity)
                .putLong("lastResumedAt", snapshot.lastResumedAt)
                .putLong("foregroundMillis", snapshot.foregroundMillis)
                .apply();
    }
}
