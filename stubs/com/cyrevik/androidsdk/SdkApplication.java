// Stand-in for the beacon SDK's SdkApplication: an Application implementing it is attached to the
// beacon service's scan listener.
package com.cyrevik.androidsdk;

public interface SdkApplication {
}
