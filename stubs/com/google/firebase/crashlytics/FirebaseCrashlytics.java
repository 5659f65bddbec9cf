// Stand-in for Firebase Crashlytics, a cloud service these machines can't reach: it logs and keeps the user
// id and custom keys it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;
    private final Map<String, String> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String id) {
        Log.d("FirebaseCrashlytics", "user id " + id);
        userId = id;
    }

    public synchronized void setCustomKey(String key, String value) {
        Log.d("FirebaseCrashlytics", key + "=" + value);
        customKeys.put(key, value);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new HashMap<>(customKeys);
    }
}
