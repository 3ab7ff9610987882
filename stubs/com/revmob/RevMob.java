// Stand-in for the RevMob ad SDK, which no registry serves: the session starts, but never has an ad.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.interstitial.RevMobFullscreen;

public class RevMob {

    /**
     * The session starts on a later turn of the main loop, once the caller holds the instance.
     */
    public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener, String appId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRevMobSessionStarted();
            }
        });
        return new RevMob();
    }

    public RevMobFullscreen createFullscreen(Activity activity, RevMobAdsListener listener) {
        listener.onRevMobAdNotReceived("No ad: RevMob is a stand-in");
        return new RevMobFullscreen();
    }
}
