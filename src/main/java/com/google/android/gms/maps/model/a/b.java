/*
 * Turns an IBinder into an a_2 handle for the bitmap descriptor factory delegate interface. A null
 * binder gives null, a local object that already implements a_2 is returned as is, and any other
 * binder is wrapped in a c proxy.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.awt;

public abstract class b extends awt implements a_2 {
    public static a_2 a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        return queryLocalInterface instanceof a_2 ? (a_2) queryLocalInterface : new c(iBinder);
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Incoming transactions are not served here, so every call throws NoSuchMethodError.
        throw new NoSuchMethodError();
    }
}
