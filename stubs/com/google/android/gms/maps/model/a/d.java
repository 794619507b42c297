// Stand-in for Maps' IMarkerDelegate binder interface, obfuscated as com.google.android.gms.maps.model.a.d (not served):
// a() removes the marker, a(other) compares two markers, b() is the marker's hash code.
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface d extends IInterface {
    void a() throws RemoteException;

    boolean a(d other) throws RemoteException;

    int b() throws RemoteException;
}
