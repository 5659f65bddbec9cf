// Stand-in for Firebase Analytics, a cloud service these machines can't reach: it logs and keeps, per
// application, the events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {
    private static final Map<Context, FirebaseAnalytics> INSTANCES = new WeakHashMap<>();

    private final List<Event> events = new ArrayList<>();

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static FirebaseAnalytics getInstance(Context context) {
        synchronized (INSTANCES) {
            Context appContext = context.getApplicationContext();
            FirebaseAnalytics instance = INSTANCES.get(appContext);
            if (instance == null) {
                instance = new FirebaseAnalytics();
                INSTANCES.put(appContext, instance);
            }
            return instance;
        }
    }

    /**
     * Events are only printed and kept in memory, with none of the name checks or upload Firebase
     * performs.
     */
    public synchronized void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    /**
     * Firebase's class has no such method.
     */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
