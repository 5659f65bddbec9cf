// Stand-in for Google Play services' ActivityRecognitionClient. The Play services app that recognises the
// user's activity from the sensors is missing on these machines, so this client keeps each transitions
// request with its PendingIntent (per application), and deliverTransitions(events) hands recognised
// transitions on: each PendingIntent gets, in one Intent, the events its request asked for, which
// ActivityTransitionResult.extractResult reads back.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class ActivityRecognitionClient {
    private static final Map<Context, Map<PendingIntent, ActivityTransitionRequest>> REQUESTS = new WeakHashMap<>();

    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private Map<PendingIntent, ActivityTransitionRequest> requests() {
        Map<PendingIntent, ActivityTransitionRequest> map = REQUESTS.get(context);
        if (map == null) {
            map = new LinkedHashMap<>();
            REQUESTS.put(context, map);
        }
        return map;
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        Objects.requireNonNull(pendingIntent);
        synchronized (REQUESTS) {
            requests().put(pendingIntent, request);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        Objects.requireNonNull(pendingIntent);
        synchronized (REQUESTS) {
            requests().remove(pendingIntent);
        }
        return Task.forResult(null);
    }

    /** Hands recognised transitions to the registered PendingIntents; returns the number of Intents sent. */
    public int deliverTransitions(List<ActivityTransitionEvent> events) {
        Map<PendingIntent, ActivityTransitionRequest> current;
        synchronized (REQUESTS) {
            current = new LinkedHashMap<>(requests());
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, ActivityTransitionRequest> e : current.entrySet()) {
            ArrayList<ActivityTransitionEvent> wanted = new ArrayList<>();
            for (ActivityTransitionEvent event : events) {
                if (e.getValue().wants(event)) {
                    wanted.add(event);
                }
            }
            if (wanted.isEmpty()) {
                continue;
            }
            try {
                e.getKey().send(context, 0, new Intent().putExtra(ActivityTransitionResult.EXTRA_EVENTS, wanted));
                sent++;
            } catch (PendingIntent.CanceledException canceled) {
                removeActivityTransitionUpdates(e.getKey());
            }
        }
        return sent;
    }
}
