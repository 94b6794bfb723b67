/*
 * Stand-in for the push service's token service: a plain Service that the host creates and whose
 * onTokenRefresh it calls when the token is (re)made.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
