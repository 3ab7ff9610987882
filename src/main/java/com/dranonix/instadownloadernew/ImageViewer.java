/*
 * Shows one image, named by the "uri" intent extra, in a zoomable view with a share button and
 * ads. The activity starts a RevMob session whose start callback loads a fullscreen ad, and it
 * prepares an AdMob interstitial through Utility.initAd. On first creation it copies the URI into
 * the arguments of a PlaceholderFragment. That fragment decodes the image at a size taken from the
 * screen and shares the same URI when the button is pressed.
 */
package com.dranonix.instadownloadernew;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.interstitial.RevMobFullscreen;
import com.dranonix.instadownloadernew.utils.DecodeUtils;
import com.dranonix.instadownloadernew.utils.Utility;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageViewer extends AppCompatActivity {

    private RevMob revmob;
    private RevMobFullscreen fullscreen;
    /**
     * Set to true only by the fullscreen ad's received callback; showFullscreen reads it to decide
     * whether to show the ad or just log.
     */
    private boolean fullscreenIsLoaded;

    /**
     * Set up under the "image_viewer" key; displayInterstitial shows it only once it has loaded.
     */
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_main);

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
        Utility.initAd(this,"image_viewer",interstitial);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would put a second copy in the container.
        if (savedInstanceState == null) {

            PlaceholderFragment fr = new PlaceholderFragment();

            Bundle bundle = new Bundle();
            // The fragment reads the URI back from these arguments, which are kept when the
            // fragment is restored.
            bundle.putString("uri", getIntent().getStringExtra("uri"));

            fr.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fr)
                    .commit();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }




    // Invoke displayInterstitial() when you are ready to display an interstitial.
    public void displayInterstitial() {
        // Does nothing if the ad has not finished loading, so calling it early is harmless.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    /**
     * Runs from the session-start callback above, so the fullscreen ad is requested only after the
     * RevMob session is up. Every callback except the received one only logs.
     */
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
        // While the flag is false nothing is shown and only a log line is written.
        if (fullscreenIsLoaded) {
// show ad on ready
            fullscreen.show();
        } else {
            Log.i("RevMob", "Ad not loaded yet.");
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {


        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_img_main, container, false);

            Button shareBtn = (Button) rootView.findViewById(R.id.share_btn);


            ImageViewTouch viewer = (ImageViewTouch) rootView.findViewById(R.id.image_viewer);
            viewer.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);

            // screen size ~
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The smaller of width and height is the short side in either orientation, so
            // 1080x1920 and 1920x1080 both give 1080.
            int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            // desired image height ~
            int desireImageHeight = (int) (screenWidth / 0.55);

            Uri uri = Uri.parse(getArguments().getString("uri"));

            // The same value is passed for both bounds.
            Bitmap bmp = DecodeUtils.decode(getActivity(), uri, desireImageHeight, desireImageHeight);
            viewer.setImageBitmap(bmp, null, -1, -1);


            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    // Read again from the arguments inside the click handler; it is the same value
                    // used for decoding.
                    Uri uri = Uri.parse(getArguments().getString("uri"));

                    // The MIME type is fixed to JPEG; the image grid only lists files ending in
                    // ".jpg".
                    sharingIntent.setType("image/jpeg");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,uri);


                    startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share_with)));

                }
            });

            AdView mAdView2 = (AdView) rootView.findViewById(R.id.adViewMin2);
            // The banner is set up with the application instance rather than the hosting activity.
            Utility.initAd(App.getInstance(), "image_viewer_banner",mAdView2);
            Log.i("uri",getArguments().getString("uri"));


            return rootView;
        }

    }
}
