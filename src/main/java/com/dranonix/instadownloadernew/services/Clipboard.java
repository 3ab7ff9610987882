/*
 * Runs as a foreground service that watches the system clipboard and reacts to copied text when
 * the user has turned on the "auto" preference. The text must be a valid URL containing
 * "instagram". For such a copy it checks for a network connection, then for permission to draw
 * over other apps, and starts FloatViewSrevice with the centre of the screen as the float extras
 * "x" and "y". onCreate posts the ongoing notification first. The first onStartCommand registers
 * the clip listener, which reuses the ClipboardManager held in mCM.
 */
package com.dranonix.instadownloadernew.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.floatview.FloatViewSrevice;
import com.dranonix.instadownloadernew.utils.Utility;

import permissions.dispatcher.PermissionUtils;

public class Clipboard extends Service {
    /**
     * Never assigned in this class, so every onStartCommand returns its default of 0.
     */
    int mStartMode;
    IBinder mBinder;
    /**
     * Null until the first onStartCommand; once set, it also marks that the clip listener is
     * already registered.
     */
    private ClipboardManager mCM;

    public Clipboard() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered: a null binder means clients can only start this service, not
        // bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground with the notification built below as soon as the service is
        // created, before any start command arrives.
        startForeground(1546546, createNotification());
    }

    private Notification createNotification() {
        NotificationCompat.Builder b;

        // From Android O a notification must name an existing channel, so the channel is created
        // first, and its id string must match the one passed to the builder; older versions use
        // the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

            b = new NotificationCompat.Builder(this, "com.dranonix.instadownloadernew");
        } else {
            b = new NotificationCompat.Builder(this);
        }
        b.setWhen(System.currentTimeMillis());
        b.setSmallIcon(R.drawable.float_icon);
        b.setContentTitle(getResources().getString(R.string.air));
        b.setContentText(getResources().getString(R.string.air_running));
        b.setOngoing(true);
        // Minimum priority only matters before Android O; from O the channel's IMPORTANCE_NONE
        // decides how the notice is shown.
        b.setPriority(Notification.PRIORITY_MIN);
        b.setCategory(Notification.CATEGORY_SERVICE);

        Intent notifyIntent = new Intent(this, FloatViewSrevice.class);
        // Tapping the notification starts FloatViewSrevice; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent instead of keeping the old ones.
        PendingIntent notifyPendingIntent = PendingIntent.getService(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(notifyPendingIntent);

        return b.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "com.dranonix.instadownloadernew";
        String channelName = getString(R.string.app_name);

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with the same id does not add a second channel, so this can run
        // on every onCreate.
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("service", "onStartCommand");
        if (mCM != null) {
            // The clip listener is added on the first start command only.
            return mStartMode;
        }
        mCM = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mCM.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                // The preference is read on every clip change, so turning "auto" on or off takes
                // effect without restarting the service.
                boolean auto = Utility.getBooleanFromPref(Clipboard.this, "auto", false);
                if (auto) {
                    String input_url = "";
                    if (mCM.hasPrimaryClip()) {
                        ClipData clipData = mCM.getPrimaryClip();
                        if (clipData.getItemCount() > 0) {
                            // Only the first clip item is processed
                            ClipData.Item item = clipData.getItemAt(0);
                            if (item.getText() != null && !item.getText().toString().isEmpty()) {
                                input_url = item.getText().toString();
                            }
                        }
                    }
                    Log.i("url", input_url);
                    if (URLUtil.isValidUrl(input_url) && input_url.contains("instagram")) {
                        if (!Utility.isConnectingToInternet(getApplicationContext())) {
                            // Without a connection the user only sees a toast, and nothing else
                            // happens for this copy.
                            Toast.makeText(getApplication(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        } else {
                            Log.d("hasSelfPermissions", PermissionUtils.hasSelfPermissions(Clipboard.this, Manifest.permission.SYSTEM_ALERT_WINDOW) + "");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Log.d("hasSelfPermissions", Settings.canDrawOverlays(Clipboard.this) + "");
                            }
                            // Overlay access counts as granted if either the permission check or,
                            // on Android M and later, Settings.canDrawOverlays says so; if both
                            // fail, the copy is only logged and no floating view starts.
                            if (PermissionUtils.hasSelfPermissions(Clipboard.this, Manifest.permission.SYSTEM_ALERT_WINDOW) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(Clipboard.this))) {
                                Log.d("hasSelfPermissions", "true");
                                WindowManager wm = (WindowManager) Clipboard.this.getSystemService(Context.WINDOW_SERVICE);
                                Display display = wm.getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                // y uses float division but x divides two ints first, so on a 1081
                                // by 1921 screen x becomes 540.0 while y becomes 960.5.
                                float y = size.y / 2.0F;
                                float x = size.x / 2;
                                Intent intent1 = new Intent(Clipboard.this, FloatViewSrevice.class);
                                intent1.putExtra("y", y);
                                intent1.putExtra("x", x);
                                // Each matching copy sends a new start command to FloatViewSrevice
                                // with these coordinates.
                                startService(intent1);
                            } else {
                                Log.d("hasSelfPermissions", "false");
                            }
                        }
                    }
                }
            }
        });

        return mStartMode;
    }
}
