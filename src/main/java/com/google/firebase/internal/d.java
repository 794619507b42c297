/*
 * Wraps one nullable string as a value object. equals passes both strings to ae.a, hashCode hashes
 * the same single field, and toString labels the value "token".
 */
package com.google.firebase.internal;

import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.ae;

import java.util.Arrays;

public final class d {
    private String a;

    public d(@Nullable String str) {
        this.a = str;
    }

    @Nullable
    public final String a() {
        return this.a;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof d)) {
            return false;
        }
        d tokenWrapper = (d) obj;
        return ae.a(this.a, tokenWrapper.a);
    }

    @Override
    public final int hashCode() {
        // The hash is built from the same field that equals compares, so equal wrappers land in
        // the same hash bucket.
        return Arrays.hashCode(new Object[]{this.a});
    }

    @Override
    public final String toString() {
        return ae.a(this).a("token", this.a).toString();
    }
}
