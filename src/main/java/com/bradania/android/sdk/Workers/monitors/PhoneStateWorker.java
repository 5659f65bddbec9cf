/*
 * Counts, per sampled location, how often the phone was idle, in a call, in an active data
 * session, or in both. It uses the call and data states last stored in
 * PassiveMeasurementThread.previousSignal. recordSample copies the location and posts a task to a
 * private HandlerThread, where each usable sample raises exactly one of four counters under the
 * instance lock. The synchronized reporting methods read the same counters: appendTo writes the
 * non-zero ones once a location is set, getData renders them in three shapes, and reset zeroes
 * them.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;

public class PhoneStateWorker implements Worker {

    private Context context;
    private HandlerThread handlerThread;

    /**
     * Copy of the latest sample location, set by recordSample outside the lock; null keeps hasData
     * false.
     */
    private Location location = null;

    private volatile long startTime = -1;
    private volatile long lastSendTime = -1;

    /**
     * Four mutually exclusive tallies; their sum is the number of samples that had both a call
     * state and a data state.
     */
    private int idleCount;
    private int callCount;
    private int sessionCount;
    private int callAndSessionCount;

    public PhoneStateWorker(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public String getName() {
        return "PhoneState";
    }

    @Override
    public synchronized Object getData(int type) {
        if(type == 2){
            return toJsonAll();
        }else if(type == 1){
            return toMap();
        }else if(type == 0){
            return toJsonNonZero();
        }
        return null;
    }

    @Override
    public synchronized void appendTo(JSONObject jsonObject, boolean includeLocation) {

        if(!hasData()){
            return;
        }

        lastSendTime = System.currentTimeMillis();

        // A failing put stops the remaining writes silently; counts survive this call and are
        // cleared only by reset().
        try {
            if(includeLocation){
                jsonObject.put("Location", LocationHelper.toJson(location));
            }

            if(idleCount != 0){
                jsonObject.put("state_idle", idleCount);
            }
            if(callCount != 0){
                jsonObject.put("state_call", callCount);
            }
            if(sessionCount != 0){
                jsonObject.put("state_session", sessionCount);
            }
            if(callAndSessionCount != 0){
                jsonObject.put("state_call_and_session", callAndSessionCount);
            }
        } catch (Exception e) {
        }

        startTime = -1;
        lastSendTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        // E.g. one counted idle sample plus a stored location is enough to report.
        return (idleCount + callCount + sessionCount + callAndSessionCount) > 0 && location != null;
    }

    @Override
    public void release() {

    }

    @Override
    public void recordSample(Location location) {
        // Rebuilt once the old thread has terminated after stop(), since a quit looper accepts no
        // more posts.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PhoneState");
            handlerThread.start();
        }

        this.location = new Location(location);

        Handler processorHandler = new Handler(handlerThread.getLooper());
        processorHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PhoneStateWorker.this) {
                    try {
                        // Stamped before the state checks, so even a sample skipped below opens
                        // the period.
                        if(startTime == -1){
                            startTime = System.currentTimeMillis();
                        }

                        int callState = PassiveMeasurementThread.previousSignal.callState;
                        // Integer.MAX_VALUE marks an unset value, and callStateL is tried before
                        // the sample is given up.
                        if(callState == Integer.MAX_VALUE){
                            callState = PassiveMeasurementThread.previousSignal.callStateL;
                        }

                        int sessionState = PassiveMeasurementThread.previousSignal.dataState;
                        // Same fallback for the session state, taken from dataConnection.
                        if(sessionState == Integer.MAX_VALUE){
                            sessionState = PassiveMeasurementThread.previousSignal.dataConnection;
                        }

                        // Without both states the sample cannot be placed in a bucket, so nothing
                        // is counted.
                        if(callState == Integer.MAX_VALUE || sessionState == Integer.MAX_VALUE){
                            return;
                        }

                        // Any call state other than idle, such as ringing or off-hook, counts as a
                        // call.
                        boolean active_call = callState != TelephonyManager.CALL_STATE_IDLE;
                        // Only DATA_CONNECTED counts as a session; e.g. an off-hook call with
                        // DATA_SUSPENDED raises callCount, not callAndSessionCount.
                        boolean active_session = sessionState == TelephonyManager.DATA_CONNECTED;

                        if(!active_call && !active_session){
                            idleCount++;
                        }

                        if(active_call && !active_session){
                            callCount++;
                        }

                        if(!active_call && active_session){
                            sessionCount++;
                        }

                        if(active_call && active_session){
                            callAndSessionCount++;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }

        release();
    }

    @Override
    public synchronized void reset() {
        // Location is kept; only the counts and timestamps are cleared.
        idleCount = 0;
        callCount = 0;
        sessionCount = 0;
        callAndSessionCount = 0;

        startTime = -1;
        lastSendTime = -1;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    private String toJsonAll() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("state_idle", idleCount);
            jsonObject.put("state_call", callCount);
            jsonObject.put("state_session", sessionCount);
            jsonObject.put("state_call_and_session", callAndSessionCount);
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    private HashMap<String, Object> toMap() {
        // Only non-zero counts, stored as strings; an empty map means nothing has been counted.
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (idleCount != 0) {
                map.put("state_idle", String.valueOf(idleCount));
            }
            if (callCount != 0) {
                map.put("state_call", String.valueOf(callCount));
            }
            if (sessionCount != 0) {
                map.put("state_session", String.valueOf(sessionCount));
            }
            if (callAndSessionCount != 0) {
                map.put("state_call_and_session", String.valueOf(callAndSessionCount));
            }
        } catch (Exception e) {
        }
        return map;
    }

    private String toJsonNonZero() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (idleCount != 0) {
                jsonObject.put("state_idle", idleCount);
            }
            if (callCount != 0) {
                jsonObject.put("state_call", callCount);
            }
            if (sessionCount != 0) {
                jsonObject.put("state_session", sessionCount);
            }
            if (callAndSessionCount != 0) {
                jsonObject.put("state_call_and_session", callAndSessionCount);
            }
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
