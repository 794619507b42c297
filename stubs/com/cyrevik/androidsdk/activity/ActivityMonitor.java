// Stand-in for the beacon SDK's ActivityMonitor: follows the app's activities (how often one was
// resumed, which one last, how long the app was in the foreground).
package com.cyrevik.androidsdk.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    public static class Snapshot {
        public int resumeCount;
        public String lastActivity;
        public long lastResumedAt;
        public long foregroundMillis;
    }

    private final Context context;
    private final Snapshot snapshot = new Snapshot();
    private long resumedSince = -1;
    private boolean started;

    public ActivityMonitor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void start() {
        if (started || !(context instanceof Application)) return;
        started = true;
        ((Application) context).registerActivityLifecycleCallbacks(this);
    }

    /** A copy of the counts so far, the current foreground time included. */
    public synchronized Snapshot getSnapshot() {
        Snapshot copy = new Snapshot();
        copy.resumeCount = snapshot.resumeCount;
        copy.lastActivity = snapshot.lastActivity;
        copy.lastResumedAt = snapshot.lastResumedAt;
        copy.foregroundMillis = snapshot.foregroundMillis
                + (resumedSince >= 0 ? SystemClock.elapsedRealtime() - resumedSince : 0);
        return copy;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        snapshot.resumeCount++;
        snapshot.lastActivity = activity.getClass().getName();
        snapshot.lastResumedAt = System.currentTimeMillis();
        resumedSince = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if (resumedSince >= 0) {
            snapshot.foregroundMillis += SystemClock.elapsedRealtime() - resumedSince;
            resumedSince = -1;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
