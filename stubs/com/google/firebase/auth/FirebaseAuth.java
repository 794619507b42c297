// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (sign-in service): signs in anonymously on this device only.
// Obfuscated members: a(listener) adds and b(listener) removes an auth state listener (a_2), a() is the current user, c() signs in anonymously.
package com.google.firebase.auth;

import com.google.android.gms.tasks.d;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    /** AuthStateListener: a(auth) is called when it is added and whenever the user changes. */
    public interface a_2 {
        void a(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<a_2> listeners = new ArrayList<a_2>();
    private com.google.firebase.auth.a_2 currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public void a(a_2 listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        listener.a(this);
    }

    public synchronized void b(a_2 listener) {
        listeners.remove(listener);
    }

    public synchronized com.google.firebase.auth.a_2 a() {
        return currentUser;
    }

    public d<com.google.firebase.auth.a_2> c() {
        com.google.firebase.auth.a_2 user;
        List<a_2> toTell;
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new com.google.firebase.auth.a_2(UUID.randomUUID().toString().replace("-", ""));
            }
            user = currentUser;
            toTell = new ArrayList<a_2>(listeners);
        }
        for (a_2 listener : toTell) {
            listener.a(this);
        }
        d<com.google.firebase.auth.a_2> task = new d<com.google.firebase.auth.a_2>();
        task.setResult(user);
        return task;
    }
}
