// Stand-in for Firebase's FirebaseInstanceIdService, which no served firebase-iid has:
// a plain Service whose token refresh does nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
