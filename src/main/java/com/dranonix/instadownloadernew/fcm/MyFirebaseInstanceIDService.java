package com.dranonix.instadownloadernew.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Declared as a service so InstanceID token refreshes are delivered here.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is generated or updated; nothing is done with it here.
     */
    @Override
    public void onTokenRefresh() {
    }
}
