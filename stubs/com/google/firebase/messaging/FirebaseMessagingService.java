// Stand-in for Firebase's FirebaseMessagingService. Firebase Cloud Messaging, which would deliver the
// messages, can't be reached from these machines; a RemoteMessage can be handed to onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
