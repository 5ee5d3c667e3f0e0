// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging), which the registry
// does not serve: a plain Service that is never bound; no messages ever arrive here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
