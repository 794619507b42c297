// Stand-in for Play Services' binder stub base, obfuscated as com.google.android.gms.internal.awt (not served): a Binder that is its own interface.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class awt extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
