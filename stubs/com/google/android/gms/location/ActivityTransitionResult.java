// Stand-in for Google Play services' ActivityTransitionResult (the Play services app is missing on these
// machines): reads back the events ActivityRecognitionClient.deliverTransitions put in the Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public class ActivityTransitionResult {
    static final String EXTRA_EVENTS = "com.google.android.gms.location.stub.activity_transition_events";

    private final List<ActivityTransitionEvent> events;

    private ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_EVENTS);
    }

    @SuppressWarnings("unchecked")
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityTransitionResult((List<ActivityTransitionEvent>) intent.getSerializableExtra(EXTRA_EVENTS));
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
