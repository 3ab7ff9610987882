/*
 * Drives MainActivity end to end against a local HTTP server that InstagramStub starts over a
 * temporary folder of posts, which each test writes with post(). A link typed into url_et and
 * confirmed opens a dialog fragment tagged "img", "video" or "post", depending on the files
 * served. Choosing media queues DownloadService2, with the target path in the filename_pref_name
 * extra, or, for the multi-item dialog, queues DownloadManager requests. The tests drive
 * DownloadService2 by hand through ServiceController and read its outcome from notification 1020.
 * Network work finishes off the main thread, so checks poll with await(), which idles the main
 * looper between tries.
 */
package com.dranonix.instadownloadernew;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dranonix.instadownloadernew.Dialogs.InstagramPostDialog;
import com.dranonix.instadownloadernew.model.InstaPost;
import com.dranonix.instadownloadernew.services.DownloadService2;
import com.dranonix.instadownloadernew.utils.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import instagram.InstagramStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by grantPermissions, denyPermissions and the faked permission result.
     */
    private static final String[] WRITE = {WRITE_EXTERNAL_STORAGE};

    /**
     * Each post is a folder named by its code under this root, holding the media files and
     * caption.txt; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder posts = new TemporaryFolder();

    private HttpServer server;
    private String host;
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = InstagramStub.start(posts.getRoot(), 0);
        // Links use the loopback address and the port the server actually bound, read back from
        // it.
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Set before setup(), since ScreensTest shows MainActivity opening an "ad" dialog on start
        // while "fb" is false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fb", true).commit();
        // Storage is granted up front so downloads skip the request flow; the permission test
        // denies it again.
        shadowOf(app).grantPermissions(WRITE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops with no delay so that each test's server is gone before the next test starts its
        // own.
        server.stop(0);
    }

    @Test
    public void imagePostDownloadsServedBytesToPicturesAndServiceStopsAfterLastDownload() throws Exception {
        // post() returns the last file's bytes. IMG serves a.jpg (500 random bytes), and TWO
        // serves a.jpg and b.jpg, so second holds b.jpg's 1000 bytes.
        byte[] bytes = post("IMG", "a.jpg");
        byte[] second = post("TWO", "a.jpg", "b.jpg");
        DialogFragment img = open("IMG", "img");
        assertEquals("a caption", text(img, R.id.instagram_vid_desc_tv));
        // The "img" dialog's downloadButtonPanel must start DownloadService2; started() below
        // checks that it targets Pictures/IMG.jpg.
        img.getDialog().findViewById(R.id.downloadButtonPanel).performClick();
        idle();
        File dest = dest(Environment.DIRECTORY_PICTURES, "IMG.jpg");
        Intent intent = started(dest);
        // The service is created by hand from the captured intent as start id 1, because
        // Robolectric only records started services and does not run them.
        ServiceController<DownloadService2> controller = Robolectric.buildService(DownloadService2.class, intent).create().startCommand(0, 1);
        // Called directly with a media url, code and extension, so the target is Pictures/TWO.jpg;
        // the next line delivers that intent to the same service instance as start id 2.
        activity.downloadFile(host + "/media/TWO/b.jpg", "TWO", "jpg");
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        final ShadowService service = shadowOf(controller.get());
        // The wait ends only when the service calls stopSelf with the latest start id, 2, so it
        // must not stop after the first download alone.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getStopSelfId() == 2;
            }
        });
        assertEquals(app.getString(R.string.download_completed), notice());
        // Each saved file must equal the served bytes exactly, and TWO.jpg must hold b.jpg, the
        // item passed to downloadFile.
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
        assertArrayEquals(second, Files.readAllBytes(dest(Environment.DIRECTORY_PICTURES, "TWO.jpg").toPath()));
    }

    @Test
    public void videoPostShowsSizeAndDownloadsToMovies() throws Exception {
        // VID has a 500-byte v.jpg and a 1000-byte v.mp4, so size is 1000 and the dialog must show
        // getStringByteSize(1000), which is "1000 B" under the rule in UtilityTest.
        final int size = post("VID", "v.jpg", "v.mp4").length;
        final DialogFragment video = open("VID", "video");
        // Polled because the size text may be filled in after the dialog opens.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Utility.getStringByteSize(size).equals(text(video, R.id.size_tv));
            }
        });
        video.getDialog().findViewById(R.id.download_btn).performClick();
        idle();
        // The mp4, not the jpg, goes to Movies as VID.mp4.
        started(dest(Environment.DIRECTORY_MOVIES, "VID.mp4"));
    }

    @Test
    public void twelveItemPostNeedsOneCheckedKeepsChecksWhileScrollingAndQueuesEachChecked() throws Exception {
        // Twelve items whose second is the only video, so positions 1 and 11 map to SIDE_2.mp4 and
        // SIDE_12.jpg, named by the 1-based index after the code.
        post("SIDE", "a.jpg", "b.mp4", "c.jpg", "d.jpg", "e.jpg", "f.jpg", "g.jpg", "h.jpg", "i.jpg", "j.jpg", "k.jpg", "l.jpg");
        InstagramPostDialog dialog = (InstagramPostDialog) open("SIDE", "post");
        final int[] cancels = {0};
        // The replacement listener counts cancels and passes only the three-argument callback on
        // to the activity, so the downloads below must arrive through that callback.
        dialog.setListener(new InstagramPostDialog.OnUrlSelectedListener() {
            @Override
            public void onCancel() {
                cancels[0]++;
            }

            @Override
            public void onUrlSelected(String url) {
            }

            @Override
            public void onUrlSelected(String url, String ext) {
            }

            @Override
            public void onUrlSelected(String url, String ext, InstaPost post) {
                activity.onUrlSelected(url, ext, post);
            }
        });
        RecyclerView list = (RecyclerView) dialog.getDialog().findViewById(R.id.media_list);
        // This click leaves position 0 unchecked, as asserted later, so with nothing checked the
        // download button must only show the must_select toast.
        check(list, 0).performClick();
        dialog.getDialog().findViewById(R.id.download_btn).performClick();
        assertEquals(app.getString(R.string.must_select), ShadowToast.getTextOfLatestToast());
        check(list, 1).performClick();
        // Scrolling step by step to the end and back recycles rows, so the checks after it prove
        // the checked state belongs to the item, not to a reused view.
        scroll(list, 1);
        check(list, 11).performClick();
        scroll(list, -1);
        assertFalse(check(list, 0).isChecked());
        assertTrue(check(list, 1).isChecked());
        scroll(list, 1);
        assertTrue(check(list, 11).isChecked());
        dialog.getDialog().findViewById(R.id.download_btn).performClick();
        idle();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        // Only the two checked items are queued, in list order, each with the per-item name in its
        // media folder.
        assertEquals(2, dm.getRequestCount());
        assertEquals(Uri.fromFile(dest(Environment.DIRECTORY_MOVIES, "SIDE_2.mp4")), shadowOf(dm.getRequest(0)).getDestination());
        assertEquals(Uri.fromFile(dest(Environment.DIRECTORY_PICTURES, "SIDE_12.jpg")), shadowOf(dm.getRequest(1)).getDestination());
        // Downloading must not count as a cancel.
        assertEquals(0, cancels[0]);
    }

    /** Scrolls a little at a time to the end (1) or the start (-1), so that rows are recycled and bound again. */
    private static void scroll(RecyclerView list, int direction) {
        while (list.canScrollVertically(direction)) {
            list.scrollBy(0, direction * 10);
        }
    }

    /**
     * Works only for a row that is laid out at the moment; findViewHolderForAdapterPosition gives
     * null otherwise, which is why position 11 is reached by scrolling first.
     */
    private static CompoundButton check(RecyclerView list, int position) {
        return (CompoundButton) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check);
    }

    @Test
    public void downloadServiceCutMidBodyReportsFailureStopsAndSurvivesNullRestart() throws Exception {
        // A length of 0 in sendResponseHeaders selects chunked transfer, and 1000 zero bytes are
        // flushed so that the client sees the body start before the exchange fails.
        server.createContext("/cut", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(new byte[1000]);
                ex.getResponseBody().flush();
                // The connection closes before the last chunk.
                throw new IOException("cut");
            }
        });
        activity.downloadFile(host + "/cut", "CUT", "jpg");
        Intent intent = shadowOf(app).getNextStartedService();
        DownloadService2 service = Robolectric.buildService(DownloadService2.class, intent).create().startCommand(0, 1).get();
        // Polls until notification 1020 reports failure.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.download_failed).equals(notice());
            }
        });
        // Advancing the clock by a second afterwards shows that no later update replaces the
        // failure notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.download_failed), notice());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The service must leave the foreground, stop itself with its only start id, and leave no
        // partial file at the target path.
        assertEquals(1, shadowOf(service).getStopSelfId());
        assertFalse(new File(intent.getStringExtra(MainActivity.filename_pref_name)).exists());

        // A service restarted after being killed can get a null intent; it must then stop itself
        // rather than throw.
        DownloadService2 restarted = Robolectric.buildService(DownloadService2.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void harmlessMistakesToastAndShowNoDialog() throws Exception {
        // Three bad inputs in turn: empty text, a link on another host, and a link to a code that
        // has no post.
        type("");
        assertEquals(app.getString(R.string.enter_link), ShadowToast.getTextOfLatestToast());
        type("https://example.com/p/ABC/");
        assertEquals(app.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
        // No folder named NONE was written, so the fetch must fail with the fetch_failed toast.
        type(host + "/instagram/p/NONE/");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.fetch_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // None of the dialogs, including the progress one, may remain after any of these inputs.
        for (String tag : new String[]{"progress", "img", "video", "post"}) {
            assertNull(activity.getFragmentManager().findFragmentByTag(tag));
        }
    }

    @Test
    public void storagePermissionDeniedNeverAskAndGrantedRunsPendingDownload() throws Exception {
        post("IMG", "a.jpg");
        DialogFragment img = open("IMG", "img");
        // Permission is revoked after the dialog opened, so the download click must go through the
        // request flow.
        shadowOf(app).denyPermissions(WRITE);
        img.getDialog().findViewById(R.id.downloadButtonPanel).performClick();
        // With the rationale flag true, a denial counts as a plain denial and gives sd_denied.
        rationale(true);
        answer(PERMISSION_DENIED);
        assertEquals(app.getString(R.string.sd_denied), ShadowToast.getTextOfLatestToast());

        String url = host + "/media/IMG/a.jpg";
        // The second attempt is expected to show an alert dialog first; its positive button makes
        // the request.
        activity.onUrlSelected(url, "jpg");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A denial with no rationale to show counts as "never ask again": the sd_never_ask toast,
        // and no service started.
        rationale(false);
        answer(PERMISSION_DENIED);
        assertEquals(app.getString(R.string.sd_never_ask), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // The third attempt is granted through the result path and must run the download it held
        // back, with the same url.
        activity.onUrlSelected(url, "jpg");
        shadowOf(app).grantPermissions(WRITE);
        answer(PERMISSION_GRANTED);
        File dest = dest(Environment.DIRECTORY_PICTURES, "IMG.jpg");
        assertEquals(url, started(dest).getStringExtra("url"));
    }

    private void rationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, show);
    }

    /** Answers the storage request the app just made, through the system's result path. */
    private void answer(int result) {
        // Request code 1 is the one the activity must use for storage. The result returns as the
        // activity result of the request intent, with the names and grant codes under the
        // platform's extra keys.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", WRITE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** Writes POSTS/code with the given files (random bytes, the i-th 500*(i+1) long) and a caption; returns the last file's bytes. */
    private byte[] post(String code, String... names) throws Exception {
        File dir = posts.newFolder(code);
        byte[] data = null;
        for (int i = 0; i < names.length; i++) {
            data = new byte[500 * (i + 1)];
            // Seeding Random with the index gives each file the same bytes on every run.
            new Random(i).nextBytes(data);
            Files.write(new File(dir, names[i]).toPath(), data);
        }
        // Every post gets the caption "a caption", which the img test reads back from the dialog.
        Files.write(new File(dir, "caption.txt").toPath(), "a caption\n".getBytes("UTF-8"));
        return data;
    }

    /**
     * Enters the link, presses download, then runs what the click posted to the main looper.
     */
    private void type(String link) {
        ((EditText) activity.findViewById(R.id.url_et)).setText(link);
        activity.findViewById(R.id.download_btn).performClick();
        idle();
    }

    private DialogFragment open(String code, final String tag) throws Exception {
        // Every opened post also goes through a link with a query string, which must still resolve
        // to the code.
        type(host + "/instagram/p/" + code + "/?utm_source=ig");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Expected target: the public directory for the media type, with the code and the extension as
     * the file name.
     */
    private static File dest(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /**
     * Consumes the next started service, which must be DownloadService2 with the full target path
     * in the filename_pref_name extra.
     */
    private Intent started(File dest) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService2.class.getName(), intent.getComponent().getClassName());
        assertEquals(dest.getAbsolutePath(), intent.getStringExtra(MainActivity.filename_pref_name));
        return intent;
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private String notice() {
        // 1020 is the id under which the download notice is expected; returns its title, or null
        // while none is posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1020);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper before each check so that callbacks
     * posted there from background threads run; after that it fails with "timed out".
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
