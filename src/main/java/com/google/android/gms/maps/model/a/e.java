/*
 * Turns an IBinder into a d handle for the marker delegate interface. A null binder gives null, a
 * local d implementation is returned as is, and any other binder is wrapped in an f proxy.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.awt;

public abstract class e extends awt implements d {
    public static d a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        return queryLocalInterface instanceof d ? (d) queryLocalInterface : new f(iBinder);
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Incoming transactions are not served here, so every call throws NoSuchMethodError.
        throw new NoSuchMethodError();
    }
}
