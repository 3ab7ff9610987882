/*
 * Serializable so it can travel in a Bundle to the image dialog. MainActivity sets image_url to
 * the item's src, title to the shortcode and description to the caption; unlike the video model it
 * carries no extension.
 */
package com.dranonix.instadownloadernew.model;

import java.io.Serializable;

/**
 * An image post, carried to InstagramImgDialog in its arguments.
 */
public class InstagramImage implements Serializable {
    private String image_url;
    private String title;
    private String description;

    public InstagramImage() {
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
}
