// Stand-in for Maps' IBitmapDescriptorFactoryDelegate binder interface, obfuscated as com.google.android.gms.maps.model.a.a_2 (not served); callers only name it.
package com.google.android.gms.maps.model.a;

import android.os.IInterface;

public interface a_2 extends IInterface {
}
