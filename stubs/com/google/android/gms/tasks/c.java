// Stand-in for Play Services' OnSuccessListener (obfuscated as c).
package com.google.android.gms.tasks;

public interface c<T> {
    void a(T result);
}
