/*
 * A start command reads the URL, destination path, title and extension from its intent extras and
 * passes them to downloadTry. downloadTry posts a "started" notice and queues one request on the
 * shared DownloadManager. From then on the request's listener drives the work: onProgress stores
 * the percentage and schedules throttled notices through handler, while onFailure and onSuccess
 * drop pending updates, leave the foreground and post the final notice. The foreground notice and
 * every status notice use id 1020, so each one replaces the one shown before it. percent,
 * noUpdatePending and handler belong to the service instance, not to one download, so overlapping
 * requests write to the same progress value.
 */
package com.dranonix.instadownloadernew.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.coolerfall.download.DownloadListener;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.dranonix.instadownloadernew.MainActivity;
import com.dranonix.instadownloadernew.R;

import java.io.File;

/**
 * Downloads one URL to a caller-given path and reports start, progress, failure and completion
 * under notification id 1020. On success it scans the file into the media store. When the latest
 * download ends, in success or failure, it stops itself.
 * Clients in the same process can bind through MyLocalBinder.
 */
public class DownloadService2 extends Service {

    /**
     * One manager for the service's lifetime: every start command queues into it, and onDestroy
     * cancels whatever it still holds.
     */
    DownloadManager manager = new DownloadManager();

    DownloadListener listener;

    Runnable runnable;
    static double current_Precent;
    /**
     * Set in onCreate and cleared in onDestroy, so other classes can ask through isRunning()
     * whether a service instance currently exists.
     */
    protected static boolean isRunning = false;
    NotificationCompat.Builder builder;
    /**
     * True while no progress notice is scheduled; onProgress clears it when it schedules one, and
     * the scheduled runnable sets it again.
     */
    private boolean noUpdatePending = true;
    /**
     * Latest progress in percent, from 0 to 100, written by onProgress and read only when a
     * scheduled notice actually runs.
     */
    private double percent = 0;
    /**
     * Created while the service is constructed on the main thread, so everything posted to it runs
     * on the main looper.
     */
    Handler handler = new Handler();

    public static double getCurrent_Precent() {
        return current_Precent;
    }

    public static void setCurrent_Precent(double current_Precent) {
        DownloadService2.current_Precent = current_Precent;
    }

    private final IBinder myBinder = new MyLocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        // Used only by startForeground(); it is built once here, and its fields are overwritten on
        // every start command.
        builder = new NotificationCompat.Builder(this);
        if (!isRunning) {
            isRunning = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Runs before the null check, so even the restart path below enters the foreground before
        // it stops.
        startForeground();
        if (intent == null) {
            // A sticky restart after the process died brings no intent and so no download.
            stopSelf(startId);
            return START_STICKY;
        }
        final String url = intent.getStringExtra("url");
        // This extra carries the full destination file path.
        String fulldestPath = intent.getStringExtra(MainActivity.filename_pref_name);
        final String title = intent.getStringExtra("title");
        final String ext = intent.getStringExtra("ext");

        // startId goes along so the listener's stopSelf(startId) can tell whether a later start
        // command is still outstanding.
        downloadTry(url, fulldestPath, title, ext, startId);

        // START_STICKY asks the system to recreate the service after its process is killed, which
        // is what produces the null intent handled above.
        return START_STICKY;
    }

    private void downloadTry(final String url, final String fulldestPath, final String title, final String ext, final int startId) {
        runnable = new Runnable() {
            @Override
            public void run() {
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                String ticker = getResources().getString(R.string.is_downloading);
                String title_notify = getResources().getString(R.string.is_downloading);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.float_icon).setContentTitle(title_notify).setContentText(title).setWhen(System.currentTimeMillis()).setAutoCancel(true);

                mBuilder.setTicker(ticker).setProgress(100, (int) percent, false);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(1020, mBuilder.build());
                noUpdatePending = true;
            }
        };
        // The listener below captures title, ext, fulldestPath and startId from this call, so
        // every request reports with its own title and path.
        DownloadRequest request = new DownloadRequest().setDownloadId(0).setUrl(url).setDestFilePath(fulldestPath).setDownloadListener(new DownloadListener() {
            @Override
            public void onStart(int downloadId, long totalBytes) {

            }

            @Override
            public void onRetry(int downloadId) {

            }

            @Override
            public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                // Example: 2,500,000 of 10,000,000 bytes gives 25.0; the (int) cast when the
                // notice is built truncates, so 25.9 shows as 25.
                percent = ((double) bytesWritten / (double) totalBytes) * 100;

                // Throttle progress notifications to one update per 500 ms
                if (noUpdatePending) {
                    noUpdatePending = false;

                    // The runnable reads percent when it runs, not when it is posted, so it shows
                    // the newest value after the 500 ms delay; callbacks that arrive meanwhile
                    // only update percent.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                            String ticker = getResources().getString(R.string.is_downloading);
                            String title_notify = getResources().getString(R.string.is_downloading);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.float_icon).setContentTitle(title_notify).setContentText(title).setWhen(System.currentTimeMillis()).setAutoCancel(true);

                            mBuilder.setTicker(ticker).setProgress(100, (int) percent, false);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);
                            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.notify(1020, mBuilder.build());
                            noUpdatePending = true;
                        }
                    };

                    handler.postDelayed(runnable, 500);
                }
            }

            @Override
            public void onFailure(int downloadId, int statusCode, String errMsg) {
                // As on success: no pending progress update may overwrite the failure notice, and
                // the service leaves the foreground.
                handler.removeCallbacksAndMessages(null);
                stopForeground(true);
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                String ticker = getResources().getString(R.string.failed_to_download_video);
                String title_notify = getResources().getString(R.string.download_failed);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.float_icon).setContentTitle(title_notify).setContentText(title).setWhen(System.currentTimeMillis()).setAutoCancel(true);

                mBuilder.setTicker(title_notify).setProgress(0, 0, false);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // stopForeground(true) has to run before this, because it removes notification
                // 1020; posting this notice first would get it removed at once.
                mNotificationManager.notify(1020, mBuilder.build());
                // Stops the service only if startId belongs to the latest start request; otherwise
                // later downloads keep it alive.
                stopSelf(startId);
            }

            @Override
            public void onSuccess(int downloadId, String filePath) {
                // Same order as in onFailure: drop scheduled progress notices and leave the
                // foreground before the completion notice reuses id 1020.
                handler.removeCallbacksAndMessages(null);
                stopForeground(true);
                // Built from fulldestPath, the requested path, not from the filePath the listener
                // reports.
                File file = new File(fulldestPath);
                Log.i("scaned", file.getAbsolutePath());
                // The scan runs asynchronously; its callback only logs, and the notice below is
                // posted without waiting for it.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("scaned", "file scanned");
                    }
                });

                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                String ticker;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The extension picks the MIME type: "jpg" in any letter case gives image/jpeg,
                // and anything else becomes "video/" plus the extension, so "mp4" gives video/mp4.
                if ("jpg".equalsIgnoreCase(ext)) {
                    intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
                    ticker = getResources().getString(R.string.image_downloaded);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "video/" + ext);
                    ticker = getResources().getString(R.string.video_downloaded);
                }

                String title_notify = getResources().getString(R.string.download_completed);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.float_icon).setContentTitle(title_notify).setContentText(title);

                mBuilder.setTicker(title_notify);

                mBuilder.setOngoing(false);

                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Tapping the completion notice opens a viewer on the downloaded file through the
                // ACTION_VIEW intent instead of opening MainActivity.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(1020, mBuilder.build());
                // Stops the service only when no start request came after this download's, so
                // onDestroy cancels no download still queued in manager.
                stopSelf(startId);
            }
        });
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

        String ticker = getResources().getString(R.string.download_started);
        String title_notify = getResources().getString(R.string.download_started);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.float_icon).setContentTitle(title_notify).setContentText(title).setWhen(System.currentTimeMillis()).setAutoCancel(true);
        // A maximum and progress of zero with indeterminate false show no progress bar on the
        // started notice.
        mBuilder.setTicker(title).setProgress(0, 0, false);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted under 1020 before the request is queued, so it replaces the foreground notice
        // built by startForeground().
        mNotificationManager.notify(1020, mBuilder.build());
        manager.add(request);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Cancels every request still queued or running, which is why the listeners stop the
        // service with stopSelf(startId) rather than stopSelf().
        manager.cancelAll();
    }

    private void startForeground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the foreground notice opens MainActivity; flags 0 return any existing matching
        // PendingIntent unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        builder.setContentTitle(getResources().getString(R.string.app_name)).setTicker(getResources().getString(R.string.download_started)).setContentText(getResources().getString(R.string.is_downloading)).setSmallIcon(R.drawable.float_icon).setOngoing(true).setContentIntent(pendingIntent).build();
        // Shares id 1020 with the status notices, so the next notify with that id replaces this
        // text while the service stays in the foreground.
        startForeground(1020, builder.build());
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public class MyLocalBinder extends Binder {
        /**
         * Gives a bound client the service instance itself, so the client calls its public methods
         * directly.
         */
        public DownloadService2 getService() {
            return DownloadService2.this;
        }
    }
}
