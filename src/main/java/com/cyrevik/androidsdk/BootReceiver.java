/*
 * Forwards system broadcasts to BeaconService. The alarm's SCAN action restarts a scan, boot
 * starts the service with no action, and power connection requests a config UPDATE. On Android
 * 8.0+ with targetSdkVersion 26+, it only logs an error.
 */
package com.cyrevik.androidsdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    public BootReceiver() {
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Both conditions must hold; an app targeting below 26 still forwards broadcasts on 8.0+.
        if(context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.e("ProximitySdk", "Android 8.0 or above are not support when using targetSdkVersion 26 or higher.");

        } else{
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.cyrevik.androidsdk.SCAN")) {
                    Intent i = new Intent(context, BeaconService.class);
                    i.setAction(action);
                    context.startService(i);
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // No action, so onStartCommand queues nothing; scanning resumes through
                    // onCreate's RESTORE_STATE.
                    Intent i = new Intent(context, BeaconService.class);
                    context.startService(i);
                }
                else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    Intent i = new Intent(context, BeaconService.class);
                    // UPDATE clears sightings and queues a config refresh.
                    i.setAction("com.cyrevik.androidsdk.UPDATE");
                    context.startService(i);
                }
                else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                }
            }
        }
    }
}
