package com.dranonix.instadownloadernew;

import android.app.Application;

/**
 * The application, named in the manifest. Keeps the running instance for callers without a
 * context of their own (Glide, the ad calls).
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }
}
