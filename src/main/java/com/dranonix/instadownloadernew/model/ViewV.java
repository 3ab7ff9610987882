package com.dranonix.instadownloadernew.model;

import android.view.View;

/**
 * A splash pager page and its type ("0" video, "1" image).
 */
public class ViewV {
    private View view;
    private String type;

    public ViewV(View view, String type) {
        this.view = view;
        this.type = type;
    }

    public View getView() {
        return view;
    }

    public String getType() {
        return type;
    }
}
