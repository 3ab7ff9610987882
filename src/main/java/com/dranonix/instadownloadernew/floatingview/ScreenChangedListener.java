/*
 * Callback reporting screen changes, with whether the screen is now landscape.
 */
package com.dranonix.instadownloadernew.floatingview;

interface ScreenChangedListener {

    void onScreenChanged(boolean isLandscape);
}
