/*
 * Lists the .jpg files in the public Pictures directory as a grid of square thumbnails that Glide
 * loads. Tapping a cell opens ImageViewer with that file's URI as the "uri" extra, then tries to
 * show the interstitial. The imgs array is shared by the adapter and the click listener, so a grid
 * position indexes the same file in both. Ad setup follows the same pattern as ImageViewer: a
 * RevMob session whose start callback loads a fullscreen ad, plus an AdMob interstitial and a
 * banner. A static helper also pulls a single frame from a video file.
 */
package com.dranonix.instadownloadernew;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.interstitial.RevMobFullscreen;
import com.dranonix.instadownloadernew.utils.Utility;

import java.io.File;
import java.io.FilenameFilter;

public class ImagesGridActivity extends AppCompatActivity {
    GridView gv;
    /**
     * Filled once in onCreate from listFiles, which returns null if the directory is missing or
     * cannot be read; the adapter's getCount treats null as zero items.
     */
    File[] imgs;
    private RevMob revmob;
    private RevMobFullscreen fullscreen;
    private boolean fullscreenIsLoaded;

    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_grid);

        // Initialize fullscreen variable
        fullscreenIsLoaded = false;
        // Create and start RevMob session
        revmob = RevMob.startWithListener(this, new RevMobAdsListener() {
            @Override
            public void onRevMobSessionStarted() {
                Log.i("", "RevMobSession");
                // load full screen ad.
                loadFullscreen();
            }
        }, "YOUR_REVMOB_APP_ID");

        // Prepare the Interstitial Ad
        interstitial = new InterstitialAd(this);
        // Uses the "image_list" key, unlike the viewer screen, and is passed the application
        // instance.
        Utility.initAd(App.getInstance(),"image_list",interstitial);


        gv = (GridView) findViewById(R.id.gridView1);
        // Passes the root view that holds the title, not just the title view.
        Utility.setFont(ImagesGridActivity.this, (ViewGroup) findViewById(R.id.app_title_tv).getRootView());
        ImageButton back = (ImageButton) findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button behaves exactly like the system back key.
                onBackPressed();
            }
        });

        AdView mAdView2 = (AdView) findViewById(R.id.adViewMin2);
        Utility.initAd(App.getInstance(), "image_list_banner",mAdView2);


        FilenameFilter imageFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                // The match is case-sensitive and exact: "a.jpg" passes, while "a.JPG" and
                // "a.jpeg" are skipped.
                if (!name.endsWith(".jpg")) {
                    return false;
                } else {
                    return true;
                }
            }
        };

        // Only files directly inside Pictures are listed; subfolders are not searched.
        imgs = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles(imageFilter);

        gv.setAdapter(new ImagesAdapter(this, imgs));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The toast names the file before the viewer opens.
                Toast.makeText(getApplicationContext(),
                        imgs[position].getName(),
                        Toast.LENGTH_SHORT).show();

                try {

                    Intent intent = new Intent(ImagesGridActivity.this, ImageViewer.class);
                    intent.putExtra("uri", Uri.fromFile(imgs[position]).toString());
                    startActivity(intent);
                    // The interstitial is only shown if it has already loaded, so the first taps
                    // may open the viewer with no ad.
                    displayInterstitial();

                } catch (ActivityNotFoundException e) {
                    // startActivity throws this when no activity can take the intent; the user
                    // sees a message and the grid stays open.
                    Toast.makeText(ImagesGridActivity.this, getResources().getString(R.string.can_not_open_file), Toast.LENGTH_LONG).show();
                }

            }

        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * getItem returns null and getItemId returns 0, so callers must index the files by position,
     * as the click listener does with imgs.
     */
    class ImagesAdapter extends BaseAdapter {
        private Context context;
        private final File[] images;


        public ImagesAdapter(Context context, File[] images) {


            this.context = context;
            this.images = images;

        }


        /**
         * getColumnWidth, used below, exists only from Jelly Bean (API 16).
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int position, View convertView, ViewGroup parent) {
            View gridView;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new cell is inflated only when no recycled view is given; both branches bind the
            // name and image again, so a reused cell shows the file at the current position.
            if (convertView == null) {

                // Inflating with a null parent drops the layout's root parameters, so square
                // parameters are set explicitly just below.
                gridView = inflater.inflate(R.layout.img_elm, null);

                // Each cell is as tall as it is wide: a 360 px column gives a 360x360 cell.
                // Recycled cells keep the size set here.
                int size = gv.getColumnWidth();

                gridView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                ImageView img = (ImageView) gridView.findViewById(R.id.video_elm_thumb);
                TextView tv = (TextView) gridView.findViewById(R.id.video_elm_title);
                tv.setText(images[position].getName());


                // Glide loads from the file path, shows the placeholder until decoding finishes,
                // then fades the image in.
                Glide.with(ImagesGridActivity.this)
                        .load(images[position].getAbsolutePath())
                        .placeholder(R.drawable.img_placeholder)
                        .crossFade()
                        .into(img);
                Log.i("v", images[position].getName());


            } else {
                gridView = convertView;
                ImageView img = (ImageView) gridView.findViewById(R.id.video_elm_thumb);
                TextView tv = (TextView) gridView.findViewById(R.id.video_elm_title);
                tv.setText(images[position].getName());


                Glide.with(ImagesGridActivity.this)
                        .load(images[position].getAbsolutePath())
                        .placeholder(R.drawable.img_placeholder)
                        .crossFade()
                        .into(img);
                Log.i("v", images[position].getName());

            }

            return gridView;
        }

        public int getCount() {
            // A null array, from a missing Pictures directory, gives an empty grid instead of an
            // exception.
            return images != null ? images.length : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }


    }


    /**
     * Returns the frame that getFrameAtTime picks when given no time, or null if it returns none.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath)

            throws Throwable

    {

        Bitmap bitmap = null;

        MediaMetadataRetriever mediaMetadataRetriever = null;

        try

        {

            mediaMetadataRetriever = new MediaMetadataRetriever();

            mediaMetadataRetriever.setDataSource(videoPath);

            bitmap = mediaMetadataRetriever.getFrameAtTime();

        }

        catch (Exception e)

        {

            e.printStackTrace();

            // Any failure is rethrown as a Throwable whose message is the fixed text followed
            // directly by the cause's message, with no separator.
            throw new

                    Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)"

                    + e.getMessage());

        }

        finally

        {

            // The retriever is released on success and on failure alike; the null check covers a
            // failing constructor.
            if (mediaMetadataRetriever != null)

            {

                mediaMetadataRetriever.release();

            }

        }

        return bitmap;

    }


    // Invoke displayInterstitial() when you are ready to display an interstitial.
    public void displayInterstitial() {
        // Does nothing until the interstitial has loaded.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    public void loadFullscreen() {

        // Create the fullscreen
        fullscreen = revmob.createFullscreen(this, new RevMobAdsListener() {
            @Override
            public void onRevMobAdReceived() {
                Log.i("RevMob", "Fullscreen loaded.");
                // set variable to true when ad is loaded.
                fullscreenIsLoaded = true;
            }
            @Override
            public void onRevMobAdNotReceived(String message) {
                Log.i("RevMob", "Fullscreen not received.");
            }
            @Override
            public void onRevMobAdDismissed() {
                Log.i("RevMob", "Fullscreen dismissed.");
            }
            @Override
            public void onRevMobAdClicked() {
                Log.i("RevMob", "Fullscreen clicked.");
            }
            @Override
            public void onRevMobAdDisplayed() {
                Log.i("RevMob", "Fullscreen displayed.");
            }

        });
    }

    public void showFullscreen() {
        // Before the ad arrives this only logs and nothing is shown.
        if (fullscreenIsLoaded) {
// show ad on ready
            fullscreen.show();
        } else {
            Log.i("RevMob", "Ad not loaded yet.");
        }
    }

}
