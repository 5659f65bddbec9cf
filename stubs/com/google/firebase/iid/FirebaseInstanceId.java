// Stand-in for Firebase's FirebaseInstanceId. Firebase's servers, which issue the registration tokens, can't
// be reached from these machines, so each token is made here: a random one per app, sender and scope,
// kept in the application's preferences so that it stays the same until the app's data is cleared.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("FirebaseApp is null");
        }
        return new FirebaseInstanceId(app);
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(new InstanceIdResult(getToken(app.getOptions().getGcmSenderId(), "FCM")));
    }

    public String getToken(String senderId, String scope) {
        SharedPreferences prefs = app.getApplicationContext()
                .getSharedPreferences("com.google.firebase.iid.stub", Context.MODE_PRIVATE);
        String key = app.getName() + "|" + senderId + "|" + scope;
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
