package com.dranonix.instadownloadernew.model;

/**
 * One page of a splash ad: media is a file name on the media host.
 */
public class AdUnit {
    private String media;

    public AdUnit() {
    }

    public String getMedia() {
        return media;
    }
}
