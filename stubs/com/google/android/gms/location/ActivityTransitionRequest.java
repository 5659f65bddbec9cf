// Stand-in for Google Play services' ActivityTransitionRequest (the Play services app is missing on these
// machines): only the transitions listed are delivered.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    boolean wants(ActivityTransitionEvent event) {
        for (ActivityTransition t : transitions) {
            if (t.activityType == event.getActivityType() && t.transitionType == event.getTransitionType()) {
                return true;
            }
        }
        return false;
    }
}
