/*
 * Serializable so it can travel in a Bundle to the video dialog. MainActivity fills url with the
 * item's video_url, image_url with its display_url thumbnail, title with the shortcode,
 * description with the caption, and ext with "mp4".
 */
package com.dranonix.instadownloadernew.model;

import java.io.Serializable;

/**
 * A video post, carried to InstagramVidDialog in its arguments.
 */
public class InstagramVideo implements Serializable {
    /**
     * The playable source; image_url only holds the preview picture.
     */
    private String url;
    private String image_url;
    private String title;
    private String description;
    private String ext;

    public InstagramVideo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
