/*
 * Lists the .mp4 files in the shared Movies directory once, on creation, and shows each one as a
 * square grid cell with a frame thumbnail and its file name. Tapping a cell opens VideoPlayer with
 * that file's URI and then shows the banner-style interstitial if it has loaded. The adapter and
 * the click listener both index the same allvideos array, so a grid position maps straight to a
 * file. A RevMob session is started alongside, and its start callback requests a fullscreen ad
 * whose arrival flips the flag that showFullscreen checks.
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

public class VideosGridActivity extends AppCompatActivity {

    GridView gv;
    /**
     * Null when the Movies directory is missing or unreadable, since File.listFiles returns null
     * then; the adapter counts that as zero cells.
     */
    File[] allvideos;
    private RevMob revmob;
    private RevMobFullscreen fullscreen;
    /**
     * Set true only by the fullscreen's received callback and never reset here, so it stays true
     * after the ad is dismissed.
     */
    private boolean fullscreenIsLoaded;
    InterstitialAd interstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_grid);
        fullscreenIsLoaded  =false;
        // The fullscreen ad is requested only from the session-started callback, and
        // loadFullscreen relies on the revmob field this call returns.
        revmob = RevMob.startWithListener(this, new RevMobAdsListener() {
            @Override
            public void onRevMobSessionStarted() {
                Log.i("","RevMobSession");
                loadFullscreen();

            }
        }, "YOUR_REVMOB_APP_ID");
        gv= (GridView) findViewById(R.id.gridView1);
        ImageButton back  = (ImageButton) findViewById(R.id.back_btn);

        interstitial = new InterstitialAd(this);
        Utility.initAd(this, "videos_list",interstitial);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Utility.setFont(this, ((ViewGroup) findViewById(R.id.app_title_tv).getRootView()));
        AdView mAdView2 = (AdView) findViewById(R.id.adViewMin2);
        Utility.initAd(this, "videos_list_banner",mAdView2);


        // The suffix match is case-sensitive: "clip.mp4" is listed, "clip.MP4" is not.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".mp4");
            }
        };
        // Read once here, so files added later appear only when the activity is created again;
        // File.listFiles gives no guaranteed order.
        allvideos=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles(filter);
        gv.setAdapter(new VideosAdapter(this, allvideos));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getApplicationContext(),allvideos[position].getName(),Toast.LENGTH_SHORT).show();

                try{

                Intent intent=new Intent(VideosGridActivity.this,VideoPlayer.class);

                intent.putExtra("uri", Uri.fromFile(allvideos[position]).toString());
                intent.putExtra("type","share_view");
                startActivity(intent);
                    // Runs after startActivity, so if starting the player throws, no interstitial
                    // is shown; it shows only when already loaded.
                    displayInterstitial();
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(VideosGridActivity.this, getResources().getString(R.string.can_not_open_file), Toast.LENGTH_LONG).show();
            }

            }
        });

    }


    /**
     * Inner class because it reads gv's column width and loads images through the enclosing
     * activity.
     */
    class VideosAdapter extends BaseAdapter {

        private Context context;
        private final File[] videos;

        public VideosAdapter(Context context, File[] videos) {
            this.context = context;
            this.videos = videos;
        }


        @Override
        public int getCount() {
            // A null array gives zero cells, so getView is never asked for a position in it.
            return videos!=null ? videos.length:0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View gridView;

            // A new cell is made square from the current column width, e.g. a 240 px column gives
            // a 240 x 240 cell; recycled cells keep the size set when they were first inflated.
            if (convertView == null) {

                gridView = inflater.inflate(R.layout.video_elm, null);
                int size  = gv.getColumnWidth();

                gridView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                ImageView img  = (ImageView) gridView.findViewById(R.id.video_elm_thumb);
                TextView tv  = (TextView) gridView.findViewById(R.id.video_elm_title);

                tv.setText(videos[position].getName());
                // Glide decodes a frame from the local file path and shows the placeholder until
                // it is ready.
                Glide.with(VideosGridActivity.this).load(videos[position].getAbsolutePath()).placeholder(R.drawable.video_placeholder)
                        .crossFade().into(img);
                Log.i("v",videos[position].getName());

            } else {
                gridView = convertView;

                ImageView img  = (ImageView) gridView.findViewById(R.id.video_elm_thumb);
                TextView tv  = (TextView) gridView.findViewById(R.id.video_elm_title);
                tv.setText(videos[position].getName());

                // Loading into a recycled ImageView replaces its earlier Glide request, so the
                // cell doesn't keep the previous video's frame.
                Glide.with(VideosGridActivity.this).load(videos[position].getAbsolutePath()).placeholder(R.drawable.video_placeholder)
                        .crossFade().into(img);

            }

            return gridView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the file at videoPath and returns the frame getFrameAtTime picks with no time given;
     * the result may be null if no frame can be decoded.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable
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
            // Any failure is rethrown as a Throwable whose message has the original message
            // appended, after the stack trace is printed.
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)"+ e.getMessage());

        }
        finally
        {
            if (mediaMetadataRetriever != null)
            {
                // Released on success and failure alike, so the retriever's native resources are
                // freed before returning or throwing.
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    public void displayInterstitial() {
        // Does nothing if the interstitial hasn't finished loading.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    public void loadFullscreen(){
        // Each call replaces the fullscreen field with a new ad object, while fullscreenIsLoaded
        // may still be true from an earlier load.
        fullscreen = revmob.createFullscreen(this, new RevMobAdsListener() {
            @Override
            public void onRevMobAdReceived() {
                Log.i("RevMob", "Fullscreen loaded.");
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
    public void showFullscreen(){
        // Guards against showing before the received callback has fired; fullscreen is null until
        // loadFullscreen runs.
        if(fullscreenIsLoaded){
            fullscreen.show();
        }else{
            Log.i("RevMob","Ad not loaded yet.");
        }
    }

}
