// Stand-in for Google Mobile Ads' banner AdView: an empty view, usable in layouts, that never has an ad.
// A ViewGroup like the real one, so that with no ad and wrap_content it takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
