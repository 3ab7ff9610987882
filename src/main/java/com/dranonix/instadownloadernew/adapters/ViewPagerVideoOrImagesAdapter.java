/*
 * Shows one pager page per ad unit, as either a Glide-loaded image or an autoplaying video. The
 * page type depends on whether the unit's media name ends in ".mp4". instantiateItem builds each
 * page and records it in the public views list, and destroyItem removes it and clears that slot,
 * so the list tracks which pages are live. A non-empty url makes the page and its go button open
 * that link; an empty url hides go and leaves clicks doing nothing. Skip is shown only when the
 * host is a ViewVideoOrImageActivity whose canSkip() is true, and it leaves for MainActivity.
 */
package com.dranonix.instadownloadernew.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranonix.instadownloadernew.App;
import com.dranonix.instadownloadernew.MainActivity;
import com.dranonix.instadownloadernew.R;
import com.dranonix.instadownloadernew.ViewVideoOrImageActivity;
import com.dranonix.instadownloadernew.model.AdUnit;
import com.dranonix.instadownloadernew.model.ViewV;
import com.dranonix.instadownloadernew.utils.Utility;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.util.ArrayList;

public class ViewPagerVideoOrImagesAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<AdUnit> units;
    private String url;
    /**
     * The page at each position, null while that page is not instantiated.
     */
    public ArrayList<ViewV> views = new ArrayList<>();

    /**
     * units and url must be non-null, since size() and isEmpty() are called on them directly.
     */
    public ViewPagerVideoOrImagesAdapter(Context context, ArrayList<AdUnit> units, String url) {
        this.context = context;
        Log.d("units", units.size() + "");
        this.units = units;
        this.url = url;
        // Pre-fills one null per unit so that views.set(position, ...) later stays in range; for
        // example, 3 units give [null, null, null].
        for (int i = 0; i < units.size(); i++) {
            views.add(null);
        }
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page key is the View that instantiateItem returns, so matching is by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.custom_video_image_layout, null);
        Utility.setFont(context, (ViewGroup) view);
        final AdUnit element = units.get(position);
        final ImageView imageView = view.findViewById(R.id.cat_elm_iv);
        TextView skip = view.findViewById(R.id.skip);
        TextView go = view.findViewById(R.id.go);
        // Any other kind of context, or canSkip() being false, hides skip entirely.
        if (context instanceof ViewVideoOrImageActivity && ((ViewVideoOrImageActivity) context).canSkip()) {
            skip.setVisibility(View.VISIBLE);
        } else {
            skip.setVisibility(View.GONE);
        }
        Log.d("url", url.isEmpty() + "");
        if (url.isEmpty()) {
            go.setVisibility(View.GONE);
        } else {
            go.setVisibility(View.VISIBLE);
        }
        FrameLayout video_layout = view.findViewById(R.id.video_layout);
        UniversalVideoView mVideoView = view.findViewById(R.id.videoView);
        UniversalMediaController mMediaController = view.findViewById(R.id.media_controller);
        mVideoView.setMediaController(mMediaController);
        // The check is case-sensitive, so "clip.mp4" takes the video branch while "clip.MP4" or
        // "pic.jpg" are loaded as images.
        if (!element.getMedia().endsWith(".mp4")) {
            video_layout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(App.getInstance()).load(getMediaFullUrl(element.getMedia()))
                    .placeholder(R.drawable.image_placeholder).into(imageView);
            // Tag "1" marks an image page, as opposed to "0" for video pages below.
            views.set(position, new ViewV(view, "1"));
        } else {
            imageView.setVisibility(View.GONE);
            video_layout.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(Uri.parse(getMediaFullUrl(element.getMedia())));
            mVideoView.requestFocus();

            // Playback starts by itself as soon as the video is prepared, with no user action.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();

                }
            });
            views.set(position, new ViewV(view, "0"));
        }

        ViewPager viewPager = (ViewPager) container;
        // The page must be attached to the container before it is returned, as PagerAdapter
        // expects.
        viewPager.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!url.isEmpty()) {
                    // Clicks cast context to Activity, so the adapter must be built with an
                    // Activity context.
                    Utility.openLink((Activity) context, url);
                }
            }
        });
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!url.isEmpty()) {
                    Utility.openLink((Activity) context, url);
                }
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts MainActivity and then finishes this activity, so back does not return to
                // the ad.
                context.startActivity(new Intent(context, MainActivity.class));
                ((Activity) context).finish();
            }
        });
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
        // Resets the slot so views only holds pages that are currently instantiated.
        views.set(position, null);
    }

    private String[] getImagesUrls(ArrayList<String> imageNames) {
        String[] images = new String[imageNames.size()];
        int m = 0;
        for (String s : imageNames) {
            images[m] = "http://media-host.example/uploads/media/" + s;
            m++;
        }
        return images;
    }

    private String getMediaFullUrl(String media) {
        // Appends the media name unencoded to a fixed base path, so "a.mp4" becomes the base
        // followed by "a.mp4".
        return "http://media-host.example/uploads/media/" + media;
    }
}
