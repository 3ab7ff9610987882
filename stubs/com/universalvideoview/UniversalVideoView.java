// Stand-in for UniversalVideoView, which no registry serves: the platform's VideoView.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class UniversalVideoView extends VideoView {

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
