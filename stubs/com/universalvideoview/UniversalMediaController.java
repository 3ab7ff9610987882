// Stand-in for UniversalVideoView's controller, which no registry serves: the platform's MediaController.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class UniversalMediaController extends MediaController {

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
