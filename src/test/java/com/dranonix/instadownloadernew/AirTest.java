/*
 * Checks the clipboard-driven bubble under Robolectric. With the "auto" preference on and overlay
 * permission granted, a running Clipboard service reacts to a copied post link by starting
 * FloatViewSrevice with the screen centre as "x" and "y" extras. FloatViewSrevice is expected to
 * add one overlay window however many start commands arrive, and to take its position from the
 * latest one. A tap on the window opens MainActivity with the clipboard text and removes the
 * window. Further tests cover the tap intent of Clipboard's foreground notification and
 * BootReciever, which starts Clipboard only when overlays may be drawn.
 */
package com.dranonix.instadownloadernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.dranonix.instadownloadernew.floatview.FloatViewSrevice;
import com.dranonix.instadownloadernew.services.Clipboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirTest {
    /**
     * A post link in the form the app reacts to; the second test swaps only the host to get a link
     * the app must ignore.
     */
    private static final String LINK = "https://www.instagram.com/p/B1x2y3/";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets up the state every trigger needs: "auto" true, committed synchronously so it is
     * readable at once, overlay permission granted, and a Clipboard service created and given one
     * start command. The second test starts from here and turns one condition off at a time.
     */
    private void airOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(Clipboard.class).create().startCommand(0, 1);
    }

    /**
     * Idling the main looper runs whatever the copy posted there before the next started service
     * is read. That read consumes the intent, and null means nothing was started.
     */
    private Intent copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("l", text));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void copiedInstagramLinkStartsBubbleAtScreenCentre() {
        airOn();
        Intent started = copy(LINK);
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        assertEquals(FloatViewSrevice.class.getName(), started.getComponent().getClassName());
        // x is expected as the integer half of the width, so a width of 481 gives 240.0. y is
        // expected as the exact float half, so a height of 801 gives 400.5.
        assertEquals(size.x / 2, started.getFloatExtra("x", -1), 0);
        assertEquals(size.y / 2f, started.getFloatExtra("y", -1), 0);
    }

    @Test
    public void copiedLinkStartsNothingWhenAutoOffNotInstagramNoOverlayOrOffline() {
        airOn();
        // Each block turns one condition off and restores it before the next, so each null comes
        // from that condition alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", false).commit();
        assertNull(copy(LINK));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
        assertNull(copy("https://www.example.com/p/B1x2y3/"));
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(copy(LINK));
        ShadowSettings.setCanDrawOverlays(true);
        // Setting no active network makes the device offline; the app must then start nothing and
        // show the no_internet toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(copy(LINK));
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bubbleShowsOnceAndTapOpensMainWithCopiedLink() {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("l", LINK));
        // The start intent carries only coordinates, so the "url" that MainActivity receives later
        // can only come from the clipboard, which already holds LINK.
        ServiceController<FloatViewSrevice> bubble = Robolectric.buildService(FloatViewSrevice.class,
                new Intent().putExtra("x", 10f).putExtra("y", 20f)).create().startCommand(0, 1);
        assertEquals(1, views().size());
        // A second start command with new coordinates must move the existing window rather than
        // add another: there is still one view, and x comes from the latest intent (30).
        bubble.withIntent(new Intent().putExtra("x", 30f).putExtra("y", 40f)).startCommand(0, 2);
        assertEquals(1, views().size());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) views().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, at.type);
        assertEquals(30, at.x);
        // The click must open MainActivity with the copied link as "url" and remove the bubble
        // window.
        views().get(0).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LINK, main.getStringExtra("url"));
        assertEquals(0, views().size());
    }

    @Test
    public void notificationTapStartsBubble() throws Exception {
        // create() alone must have posted the foreground notification; sending its contentIntent
        // is expected to start the bubble service.
        Clipboard service = Robolectric.buildService(Clipboard.class).create().get();
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        tap.send();
        assertEquals(FloatViewSrevice.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsClipboardWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        new BootReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Clipboard.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWithoutOverlayPermissionStartsNothing() {
        // Overlay permission is not granted in this test, so BootReciever must start no service.
        new BootReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
