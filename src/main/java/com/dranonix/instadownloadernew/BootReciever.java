/*
 * Starts the Clipboard service when a broadcast arrives, but only if the app may draw over other
 * apps; otherwise it only logs that the check failed. The overlay right is accepted either as a
 * granted permission or, on Android M and later, through the overlay setting.
 */
package com.dranonix.instadownloadernew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dranonix.instadownloadernew.services.Clipboard;

import permissions.dispatcher.PermissionUtils;

public class BootReciever extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("startuptest", "StartUpBootReceiver " + intent.getAction());

        // The SDK check comes before canDrawOverlays so that call is only reached on M or later,
        // where it exists.
        if (PermissionUtils.hasSelfPermissions(context,
                "android.permission.SYSTEM_ALERT_WINDOW") || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Settings.canDrawOverlays(context))) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and newer require a foreground service when started from the background
                context.startForegroundService(new Intent(context, Clipboard.class));
            } else {
                context.startService(new Intent(context, Clipboard.class));
            }

        } else {

            Log.d("hasSelfPermissions",
                    "false");


        }


    }
}
