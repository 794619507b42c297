// Stand-in for Play Services' OnFailureListener (obfuscated as b).
package com.google.android.gms.tasks;

public interface b {
    void a(Exception exception);
}
