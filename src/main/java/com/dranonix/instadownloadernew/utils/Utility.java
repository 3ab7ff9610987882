/*
 * The helpers share two static fields: one Random for every random number, and a Typeface created
 * on the first setFont call and reused after that. The preference helpers all use the app's
 * default SharedPreferences, so keys such as "auto" and "fb" are read and written app-wide, and
 * addToPref writes with apply, which saves in the background. The other methods each work on their
 * own arguments.
 */
package com.dranonix.instadownloadernew.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dranonix.instadownloadernew.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;
import java.util.Random;

/**
 * Static helpers: preferences, network state, font, sizes, ads, links and random numbers.
 */
public class Utility {
    /**
     * One instance serves every call rather than a new Random each time.
     */
    private static final Random random = new Random();
    private static Typeface typeface;

    public static void addToPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanFromPref(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getGenericStringFromPref(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when there is no ConnectivityManager or no active network, and also while a
        // network is connecting but not yet connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sets the app's typeface on every TextView (buttons included) in the tree, nested groups too.
     */
    public static void setFont(Context context, ViewGroup group) {
        // Created once and kept in the static field for every later call.
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Groups are searched recursively, so TextViews nested at any depth are reached;
            // Buttons and EditTexts are TextViews too.
            if (child instanceof ViewGroup) {
                setFont(context, (ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /**
     * A readable size: whole bytes under 1 KB, otherwise KB, MB or GB with one decimal.
     */
    public static String getStringByteSize(int bytes) {
        // Negative values also land here; for example -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        // Each pass divides by 1024 and moves up one unit, stopping at GB. For example 1536 gives
        // "1.5 KB" and 5242880 gives "5.0 MB"; Locale.US keeps the decimal point a dot.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    public static void initAd(Context context, String placement, AdView ad) {
        // The unit id has to be set before loadAd, which sends a default request.
        ad.setAdUnitId(placement);
        ad.loadAd(new AdRequest.Builder().build());
    }

    public static void initAd(Context context, String placement, InterstitialAd ad) {
        ad.setAdUnitId(placement);
        ad.loadAd(new AdRequest.Builder().build());
    }

    public static void openLink(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can open the link.
            Toast.makeText(activity, R.string.can_not_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uniform in [min, max], both ends included; min when max < min.
     */
    public static int getRandomNumberInRange(int min, int max) {
        if (max < min) {
            return min;
        }
        // nextInt(max - min + 1) gives 0 to max - min; for example (3, 5) draws from 0 to 2 and
        // returns 3, 4 or 5.
        return min + random.nextInt(max - min + 1);
    }
}
