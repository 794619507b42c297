// Stand-in for Play Services' parcel helper, obfuscated as com.google.android.gms.internal.awu (not served).
package com.google.android.gms.internal;

import android.os.IInterface;
import android.os.Parcel;

public final class awu {
    private awu() {
    }

    /** Writes the interface's binder, or null. */
    public static void a(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    /** Reads a boolean written as an int. */
    public static boolean a(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
