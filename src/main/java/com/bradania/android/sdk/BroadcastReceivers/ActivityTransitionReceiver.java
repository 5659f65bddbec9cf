package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Handles Activity Recognition's activity transitions.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result =
                        ActivityTransitionResult.extractResult(intent);
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {

                    Bundle b = new Bundle();
                    b.putString("state", "ARE");
                    b.putInt("at", event.getActivityType());
                    b.putInt("tt", event.getTransitionType());
                    b.putLong("ertn", event.getElapsedRealTimeNanos());

                    NetworkUtils.sendStateBroadcast(context.getApplicationContext(), b);
                }
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }
}
