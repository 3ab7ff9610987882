/*
 * A serializable post built by FetchTask: thumb comes from display_url, caption from the first
 * caption edge or "", and media holds one item per carousel child, or the post itself, in post
 * order.
 */
package com.dranonix.instadownloadernew.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A post with several items, carried to InstagramPostDialog in its arguments.
 */
public class InstaPost implements Serializable {
    /**
     * The order matters, because MainActivity names each download by its index plus one.
     */
    private ArrayList<Media> media;
    private String thumb;
    private String caption;

    public InstaPost() {
    }

    public ArrayList<Media> getMedia() {
        return media;
    }

    public void setMedia(ArrayList<Media> media) {
        this.media = media;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
