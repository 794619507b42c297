// Stand-in for Play Services' OnCompleteListener (obfuscated as a_2).
package com.google.android.gms.tasks;

public interface a_2<T> {
    void a(d<T> task);
}
