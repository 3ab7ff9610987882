package com.dranonix.instadownloadernew.model;

import java.io.Serializable;

/**
 * One item of an InstaPost: type is "video" or "image"; checked is set by the post dialog's rows.
 */
public class Media implements Serializable {
    private String type;
    private String src;
    private String thumb;
    private boolean checked;

    public Media() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
