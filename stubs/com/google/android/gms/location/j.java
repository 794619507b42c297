// Stand-in for Play Services' LocationListener (obfuscated as j).
package com.google.android.gms.location;

import android.location.Location;

public interface j {
    void a(Location location);
}
