// Stand-in for Play Services' GoogleApiClient (obfuscated as d): connecting reports success to the
// connection callbacks at once, since the APIs it carries run on Android's own services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls every connection callback at once inside connect, and fails only when there is no context.
 * Play services instead binds to its service and reports later. Added APIs are collected but never
 * used.
 */
public class d {
    /** ConnectionCallbacks */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {
        void a(com.google.android.gms.common.ConnectionResult result);
    }

    /** Builder */
    public static class a_2 {
        private final Context context;
        private final List<a> apis = new ArrayList<>();
        private final List<b> callbacks = new ArrayList<>();
        private final List<c> failureListeners = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /** addApi */
        public a_2 a(a api) {
            apis.add(api);
            return this;
        }

        /** addConnectionCallbacks */
        public a_2 a(b callback) {
            callbacks.add(callback);
            return this;
        }

        /** addOnConnectionFailedListener */
        public a_2 a(c listener) {
            failureListeners.add(listener);
            return this;
        }

        /** build */
        public d b() {
            return new d(this);
        }
    }

    private final Context context;
    private final List<b> callbacks;
    private final List<c> failureListeners;
    private boolean connected;

    private d(a_2 builder) {
        this.context = builder.context != null ? builder.context.getApplicationContext() : null;
        this.callbacks = new ArrayList<>(builder.callbacks);
        this.failureListeners = new ArrayList<>(builder.failureListeners);
    }

    public Context getContext() {
        return context;
    }

    /** connect */
    public void b() {
        if (connected) return;
        if (context == null) {
            com.google.android.gms.common.ConnectionResult result =
                    new com.google.android.gms.common.ConnectionResult(com.google.android.gms.common.ConnectionResult.SERVICE_MISSING);
            for (c listener : failureListeners) listener.a(result);
            return;
        }
        connected = true;
        for (b callback : callbacks) callback.a((Bundle) null);
    }

    /** disconnect */
    public void c() {
        connected = false;
    }

    /** isConnected */
    public boolean d() {
        return connected;
    }
}
