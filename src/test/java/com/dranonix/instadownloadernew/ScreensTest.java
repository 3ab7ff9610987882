/*
 * Exercises the gallery, viewer, splash and ad-dialog screens under Robolectric by writing files
 * into the public Movies and Pictures directories, starting the activities and following the
 * intents they start. A grid of saved files opens VideoPlayer or ImageViewer with a file uri on a
 * tap. Their share button must start a chooser that wraps ACTION_SEND of that uri. The splash
 * pages through ad units read from the JSON in the "conf" preference, playing only the selected
 * video, and its skip button opens the ad url or MainActivity. MainActivity's "ad" dialog is
 * checked for how its two buttons set "fb" and what they start.
 */
package com.dranonix.instadownloadernew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending main-thread work, then consumes the next started activity, or gives null if
     * there is none.
     */
    private Intent next() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A .jpg name gets a real 40x30 JPEG so the viewer has something to decode; any other name
     * gets three bytes, enough for files listed by name.
     */
    private static File dir(String type, String... names) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        dir.mkdirs();
        for (String name : names) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            if (name.endsWith(".jpg")) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[]{1, 2, 3});
            }
            out.close();
        }
        return dir;
    }

    /** Taps the grid's second cell; returns the started intent, checked against that cell's file. */
    private Intent tapSecondCell(GridView grid, File dir, Class<?> target) {
        idle();
        // Child 1 is the second cell only while the cells are laid out from the first. The
        // expected name is read from that cell's own title, so the check holds whatever order the
        // grid lists files in.
        View cell = grid.getChildAt(1);
        String name = ((TextView) cell.findViewById(R.id.video_elm_title)).getText().toString();
        // performItemClick with position 1 and id 0 runs the grid's item listener as a tap would.
        grid.performItemClick(cell, 1, 0);
        Intent started = next();
        assertEquals(target.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, name)).toString(), started.getStringExtra("uri"));
        return started;
    }

    private void assertSharesChooser(Activity activity, String uri, String type) {
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file intent travels inside the chooser as EXTRA_INTENT; its stream and MIME type
        // must match the file shown.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(type, send.getType());
    }

    @Test
    public void savedVideoTapPlaysAndSharesThatFile() throws Exception {
        // Only the lower-case .mp4 names count: c.MP4 and d.mkv are written, but the grid must
        // list 2.
        File dir = dir(Environment.DIRECTORY_MOVIES, "a.mp4", "b.mp4", "c.MP4", "d.mkv");
        VideosGridActivity grid = Robolectric.setupActivity(VideosGridActivity.class);
        GridView gv = grid.findViewById(R.id.gridView1);
        assertEquals(2, gv.getAdapter().getCount());

        Intent started = tapSecondCell(gv, dir, VideoPlayer.class);
        // "share_view" marks a saved file; the next test passes "view" and expects the share
        // button to be gone.
        assertEquals("share_view", started.getStringExtra("type"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
        assertSharesChooser(player, started.getStringExtra("uri"), "video/mp4");
    }

    @Test
    public void videoPlayerForPostVideoHasNoShare() {
        Intent intent = new Intent(app, VideoPlayer.class)
                .putExtra("uri", "http://example.com/v.mp4").putExtra("type", "view");
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        assertEquals(View.GONE, player.findViewById(R.id.share_btn).getVisibility());
    }

    @Test
    public void savedImageTapShowsDecodedImageAndSharesIt() throws Exception {
        // Likewise only a.jpg and b.jpg count: c.png and the upper-case d.JPG are left out.
        File dir = dir(Environment.DIRECTORY_PICTURES, "a.jpg", "b.jpg", "c.png", "d.JPG");
        ImagesGridActivity grid = Robolectric.setupActivity(ImagesGridActivity.class);
        GridView gv = grid.findViewById(R.id.gridView1);
        assertEquals(2, gv.getAdapter().getCount());

        Intent started = tapSecondCell(gv, dir, ImageViewer.class);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, started).setup().get();
        idle();
        // The viewer must hold a bitmap drawable of the decoded file at its full 40x30 size.
        Bitmap shown = ((IBitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_viewer))
                .getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        assertSharesChooser(viewer, started.getStringExtra("uri"), "image/jpeg");
    }

    /**
     * The argument is inserted into the JSON raw, so it must itself be valid JSON, here an array.
     */
    private void conf(String splashAds) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("conf", "{\"app\":{\"splashAds\":" + splashAds + "}}").commit();
    }

    /** Selects the page, as a swipe does; returns how many attached pages play their video. */
    private static int selectAndCountPlaying(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        idle();
        int playing = 0;
        // Only attached children are counted; ViewPager keeps the selected page and its neighbours
        // attached, so pages further away are not checked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            VideoView video = pager.getChildAt(i).findViewById(R.id.videoView);
            playing += shadowOf(video).getCurrentVideoState() == ShadowVideoView.START ? 1 : 0;
        }
        return playing;
    }

    @Test
    public void splashShowsAdUnitsPlaysSelectedVideoAndSkipOpensAdUrl() {
        // One ad of type "3" with a url and three units, whose middle one is an image.
        conf("[{\"type\":\"3\",\"url\":\"http://example.com/x\","
                + "\"units\":[{\"media\":\"a.mp4\"},{\"media\":\"b.jpg\"},{\"media\":\"c.mp4\"}]}]");
        ViewVideoOrImageActivity splash = Robolectric.setupActivity(ViewVideoOrImageActivity.class);
        idle();
        ViewPager pager = splash.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // One dot per unit.
        assertEquals(3, ((ViewGroup) splash.findViewById(R.id.SliderDots)).getChildCount());
        // Page 1 is the image, so nothing plays; on page 2 its video plays; back on page 1, page
        // 2's video must have left the started state.
        assertEquals(0, selectAndCountPlaying(pager, 1));
        assertEquals(1, selectAndCountPlaying(pager, 2));
        assertEquals(0, selectAndCountPlaying(pager, 1));
        // Page 0 was destroyed at page 2 and is a new view now.
        assertEquals(1, selectAndCountPlaying(pager, 0));

        // skip is a field of the activity; with an ad present it must open the ad url with
        // ACTION_VIEW and finish.
        splash.skip.performClick();
        Intent opened = next();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.com/x"), opened.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithoutConfOrAdsSkipsToMain() {
        // With no "conf" stored at all, skip must open MainActivity and finish.
        ViewVideoOrImageActivity splash = Robolectric.setupActivity(ViewVideoOrImageActivity.class);
        splash.skip.performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // An empty splashAds list gives no dots and also leads to MainActivity.
        conf("[]");
        splash = Robolectric.setupActivity(ViewVideoOrImageActivity.class);
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.SliderDots)).getChildCount());
        splash.skip.performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Starts MainActivity with storage granted and "fb" unset; the "ad" dialog must be showing
     * after the first idle.
     */
    private Dialog adDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("ad")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * An unset "fb" reads as false.
     */
    private boolean fb() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fb", false);
    }

    @Test
    public void adDialogDownloadSetsFbAndOpensStore() {
        Dialog dialog = adDialog();
        // downloadApp must start a view of a market: uri, set "fb" true and dismiss the dialog.
        dialog.findViewById(R.id.downloadApp).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue(fb());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adDialogWithoutStoreAppShowsToast() {
        Dialog dialog = adDialog();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the store launch fails and only the toast shows; "fb" is still set.
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.downloadApp).performClick();
        idle();
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
        assertTrue(fb());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adDialogCloseOnlyDismisses() {
        Dialog dialog = adDialog();
        // close_iv only dismisses: no intent is started and "fb" stays false.
        dialog.findViewById(R.id.close_iv).performClick();
        assertNull(next());
        assertFalse(fb());
        assertFalse(dialog.isShowing());
    }
}
