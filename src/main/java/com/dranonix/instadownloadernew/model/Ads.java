package com.dranonix.instadownloadernew.model;

import java.util.ArrayList;

/**
 * One splash ad, read by Gson from the "splashAds" array of the stored "conf" JSON; the field
 * names are its keys.
 */
public class Ads {
    private String type;
    private String url;
    private ArrayList<AdUnit> units = new ArrayList<>();

    public Ads() {
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<AdUnit> getUnits() {
        return units;
    }
}
