/*
 * Proxies the marker delegate interface over a binder: each method starts a parcel from w_(), adds
 * any arguments, and sends it under transaction code 1, 16 or 17.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.aws;
import com.google.android.gms.internal.awu;

public final class f extends aws implements d {
    f(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final void a() {
        b(1, w_());
    }

    @Override
    public final boolean a(d markerDelegate) {
        Parcel parcel = w_();
        awu.a(parcel, markerDelegate);
        // Code 16 carries the other marker and returns a reply whose boolean is read before the
        // parcel is recycled.
        parcel = a(16, parcel);
        boolean result = awu.a(parcel);
        parcel.recycle();
        return result;
    }

    @Override
    public final int b() {
        // Code 17 sends no arguments and reads a single int from the reply.
        Parcel parcel = a(17, w_());
        int readInt = parcel.readInt();
        parcel.recycle();
        return readInt;
    }
}
