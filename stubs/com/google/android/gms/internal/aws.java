// Stand-in for Play Services' binder proxy base, obfuscated as com.google.android.gms.internal.aws (not served): w_() starts a request
// parcel with the interface token, a(code, data) sends it and returns the reply, b(code, data) sends it and drops the reply;
// a failed transaction ends in IllegalStateException.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class aws implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected aws(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel w_() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final Parcel a(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            reply.recycle();
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    protected final void b(int code, Parcel data) {
        a(code, data).recycle();
    }
}
