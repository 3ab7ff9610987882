// Stand-in for the RevMob ad SDK's listener, which no registry serves: every callback does nothing.
package com.revmob;

public abstract class RevMobAdsListener {

    public void onRevMobSessionStarted() {
    }

    public void onRevMobAdReceived() {
    }

    public void onRevMobAdNotReceived(String message) {
    }

    public void onRevMobAdDismissed() {
    }

    public void onRevMobAdClicked() {
    }

    public void onRevMobAdDisplayed() {
    }
}
