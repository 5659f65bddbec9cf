package com.bradania.android.sdk.network;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Named events with one value, sent to Firebase Analytics with the context given to init. */
public class EventLogger {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void logEvent(String name, String value) {
        if (context == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
        } catch (Exception ignored) {
        }
    }
}
