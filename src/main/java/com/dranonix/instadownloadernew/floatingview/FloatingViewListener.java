/*
 * Callback for when a floating view has finished and been dismissed.
 */
package com.dranonix.instadownloadernew.floatingview;

public interface FloatingViewListener {

    void onFinishFloatingView();
}
