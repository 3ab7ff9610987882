/*
 * Shows the splash ads stored in the cached config as pages in a ViewPager, with one indicator dot
 * per page and a skip button. The config JSON is read from the "conf" preference, its
 * app.splashAds array is parsed with Gson, and one ad is picked: the first type "3" ad with units,
 * which sets banned, or else a random ad. The chosen ad's units feed the pager adapter and its url
 * is shared with the skip button, which opens that url when banned and MainActivity otherwise. On
 * each page change every instantiated video is paused, the selected page's video starts if its
 * type is "0", and the active dot moves.
 */
package com.dranonix.instadownloadernew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranonix.instadownloadernew.Dialogs.ProgressDialog;
import com.dranonix.instadownloadernew.adapters.ViewPagerVideoOrImagesAdapter;
import com.dranonix.instadownloadernew.model.AdUnit;
import com.dranonix.instadownloadernew.model.Ads;
import com.dranonix.instadownloadernew.utils.Utility;
import com.universalvideoview.UniversalVideoView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewVideoOrImageActivity extends AppCompatActivity {
    ViewPager viewPager;
    ViewPagerVideoOrImagesAdapter viewPagerVideoOrImagesAdapter;
    LinearLayout sliderDotspanel;
    /**
     * Starts empty so the size checks below hold when no ad is chosen or parsing fails.
     */
    ArrayList<AdUnit> units = new ArrayList<>();
    private ImageView[] dots;
    UniversalVideoView mVideoView;
    /**
     * True only when a type "3" ad with units was found; it switches skip from opening
     * MainActivity to opening url.
     */
    boolean banned = false;
    ProgressDialog progressDialog;
    TextView skip;
    String url= "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video_or_image);
        Utility.setFont(ViewVideoOrImageActivity.this, ((ViewGroup) findViewById(R.id.skip).getRootView()));
        skip = (TextView) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches finish this activity, so the splash is never returned to with
                // Back.
                if (!banned) {
                    startActivity(new Intent(ViewVideoOrImageActivity.this, MainActivity.class));

                }else {
                    Utility.openLink(ViewVideoOrImageActivity.this,url);
                }
                finish();

            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        sliderDotspanel = (LinearLayout) findViewById(R.id.SliderDots);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {



                // dots, units and the adapter's views share indices, so index i is the same page
                // in all three.
                for (int i = 0; i < units.size(); i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(ViewVideoOrImageActivity.this, R.drawable.non_active_dot));
                    // A page that is not instantiated now has no video to pause.
                    if (viewPagerVideoOrImagesAdapter.views.get(i) == null) {
                        continue;
                    }
                    UniversalVideoView videoView=
                            (UniversalVideoView) viewPagerVideoOrImagesAdapter.views.get(i).getView().findViewById(R.id.videoView);
                    videoView.pause();

                }
                // Only pages of type "0" are started; other types are just marked active.
                if (viewPagerVideoOrImagesAdapter.views.get(position).getType().equals("0")){
                    UniversalVideoView videoView=
                            (UniversalVideoView) viewPagerVideoOrImagesAdapter.views.get(position).getView().findViewById(R.id.videoView);
                    videoView.start();

                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(ViewVideoOrImageActivity.this, R.drawable.active_dot));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        try {
            // With the default "{}" there is no "app" key, so getJSONObject throws, the catch
            // below runs, and the pager gets no adapter.
            JSONObject obj = new JSONObject(Utility.getGenericStringFromPref(ViewVideoOrImageActivity.this, "conf", "{}"));
            // The TypeToken keeps the element type, so Gson builds Ads objects rather than maps.
            ArrayList<Ads> ads = (new Gson()).fromJson(obj.getJSONObject("app").getJSONArray("splashAds").toString(), new TypeToken<ArrayList<Ads>>() {
            }.getType());
            for (Ads ad:ads) {
                // The break makes the first qualifying ad win; the type is compared as a string,
                // ignoring case.
                if (!ad.getUnits().isEmpty() && ad.getType().equalsIgnoreCase("3")) {
                    banned = true;
                    url = ad.getUrl();
                    units = ad.getUnits();
                    break;
                }
            }
            Log.d("units", "units : " + units.size());
            Log.d("units", "ads random  : " + Utility.getRandomNumberInRange(0, units.size() - 1));
            // Without such an ad, one ad is chosen at random from the whole list (index 0 to size
            // - 1) and its units are shown, whatever its type. An empty list leaves no units.
            if (!banned && !ads.isEmpty()) {
                Log.d("units", "ads : " + ads.size());
                Log.d("units", "ads random  : " + Utility.getRandomNumberInRange(0, ads.size() - 1));
                // Drawn separately from the number logged above, so the log may show a different
                // index than the one chosen.
                int j = Utility.getRandomNumberInRange(0, ads.size() - 1);
                Ads ad = ads.get(j);
                url = ad.getUrl();
                units = ad.getUnits();
            }

            // The adapter and dots are built only when there is at least one unit, so
            // onPageSelected never runs with dots still null.
            if(units.size() > 0) {


                viewPagerVideoOrImagesAdapter = new ViewPagerVideoOrImagesAdapter(ViewVideoOrImageActivity.this, units, url);

                viewPager.setAdapter(viewPagerVideoOrImagesAdapter);
                // One dot per unit, at the same index as its page.
                dots = new ImageView[units.size()];

                for (int i = 0; i < units.size(); i++) {

                    dots[i] = new ImageView(ViewVideoOrImageActivity.this);


                    dots[i].setImageResource(R.drawable.non_active_dot);


                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Margins are raw pixels: 8 on the left and right of each dot.
                    params.setMargins(8, 0, 8, 0);

                    sliderDotspanel.addView(dots[i], params);

                }


                // The pager opens on page 0, so that dot is marked active here.
                dots[0].setImageDrawable(ContextCompat.getDrawable(ViewVideoOrImageActivity.this, R.drawable.active_dot));

            }


        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * The same flag the skip button checks: true unless a type "3" ad was chosen.
     */
    public boolean canSkip() {

        return !banned;
    }

}
