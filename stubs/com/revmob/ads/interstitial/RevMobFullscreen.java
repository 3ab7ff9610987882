// Stand-in for the RevMob ad SDK's fullscreen ad, which no registry serves: it has no ad to show.
package com.revmob.ads.interstitial;

public class RevMobFullscreen {

    public void show() {
    }
}
