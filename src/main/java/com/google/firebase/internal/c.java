/*
 * Keeps one shared instance in an AtomicReference. a(Context) creates it on the first call, and
 * later calls keep that first instance. a() returns the instance, or null before any a(Context)
 * call. The remaining statics return null, do nothing, or return an empty set.
 */
package com.google.firebase.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class c {
    private static final AtomicReference<c> a = new AtomicReference();

    private c(Context context) {
    }

    public static com.google.firebase.b a(@NonNull String str) {
        return null;
    }

    @Nullable
    public static c a() {
        return a.get();
    }

    public static c a(Context context) {
        // compareAndSet stores only while the reference is empty, so a second instance built in a
        // race is discarded and every caller gets the same one.
        a.compareAndSet(null, new c(context));
        return a.get();
    }

    public static void a(@NonNull com.google.firebase.a_2 tokenProvider) {
    }

    public static Set<String> b() {
        return Collections.emptySet();
    }
}
