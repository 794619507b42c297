/*
 * Declares one method that takes a refresh flag and returns a task from the tasks package.
 */
package com.google.firebase.internal;

public interface a_2 {
    com.google.android.gms.tasks.d<com.google.firebase.auth.c> a(boolean refresh);
}
