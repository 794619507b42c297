/*
 * Wraps a remote binder as an a_2 proxy tagged with the bitmap descriptor factory delegate
 * interface name.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;

import com.google.android.gms.internal.aws;

public final class c extends aws implements a_2 {
    c(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
