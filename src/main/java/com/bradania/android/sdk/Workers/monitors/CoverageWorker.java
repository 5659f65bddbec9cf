/*
 * Tracks cellular service-state coverage by sampling the shared signal snapshot on a private
 * HandlerThread. Each recordSample call stores the location and posts a task. Under the worker's
 * lock, that task increments one counter per sample for in-service, out-of-service, emergency-only
 * or power-off, and counts each entry into out-of-service. appendTo and getData read these
 * counters under the same lock in JSON or map form, and reset zeroes them.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;

public class CoverageWorker implements Worker {
    private Context context;
    private Location lastLocation = null;
    private volatile long startTime = -1L;
    private volatile long reportTime = -1L;
    private HandlerThread coverageThread;

    private int currentCoverage;
    /**
     * Holds the state of the last processed sample; it starts as 0 and reset does not clear it, so
     * a transition into out-of-service is detected against whatever state came before, across
     * resets.
     */
    private int previousCoverage;
    /**
     * The "time" counters count processed samples in each state, not milliseconds; outOfServiceNum
     * counts entries into out-of-service.
     */
    private int outOfServiceNum,
            outOfServiceTime,
            inServiceTime,
            emergencyOnlyTime,
            powerOffTime;


    public CoverageWorker(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public synchronized void appendTo(JSONObject object, boolean includeLocation) {
        // Nothing is written until some counter is non-zero and a location has been recorded.
        if (!hasData()) {
            return;
        }

        reportTime = System.currentTimeMillis();
        try {
            if (includeLocation){
                object.put("Location", LocationHelper.toJson(lastLocation));
            }
            if (outOfServiceNum != 0) {
                object.put("out_of_serv_state_num", outOfServiceNum);
            }
            if (outOfServiceTime != 0) {
                object.put("out_of_serv_state_tim", outOfServiceTime);
            }
            if (inServiceTime != 0) {
                object.put("in_serv_state_tim", inServiceTime);
            }
            if (emergencyOnlyTime != 0) {
                object.put("emerg_only_state_tim", emergencyOnlyTime);
            }
            if (powerOffTime != 0) {
                object.put("power_off_state_tim", powerOffTime);
            }
        } catch (Exception e) { /* not used */ }

        // Counters are kept after reporting; only reset zeroes them.
        startTime = -1;
        reportTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        return (outOfServiceNum + outOfServiceTime + inServiceTime + emergencyOnlyTime + powerOffTime) > 0
                && lastLocation != null;
    }

    @Override
    public void recordSample(Location loc) {
        // The location is copied before the thread check, so it updates even though the state
        // sample is processed later on the worker thread.
        lastLocation = new Location(loc);
        // A new thread is started when none exists or the previous one has finished, e.g. after
        // stop() quit it.
        if (this.coverageThread == null || this.coverageThread.getState() == Thread.State.TERMINATED) {
            this.coverageThread = new HandlerThread("Coverage");
            this.coverageThread.start();
        }

        Handler h = new Handler(this.coverageThread.getLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The same monitor as appendTo, getData and reset, so readers never see a
                // half-updated sample.
                synchronized (CoverageWorker.this) {
                    try {
                        currentCoverage = PassiveMeasurementThread.previousSignal.serviceState;
                        // Integer.MAX_VALUE means the snapshot has no service state; the sample is
                        // skipped fully, leaving startTime and previousCoverage unchanged.
                        if (currentCoverage == Integer.MAX_VALUE) {
                            return;
                        }

                        if (startTime == -1) {
                            startTime = System.currentTimeMillis();
                        }

                        // Example: states in, out, out, in, out give outOfServiceNum 2,
                        // outOfServiceTime 3 and inServiceTime 2.
                        if (previousCoverage != currentCoverage && currentCoverage == ServiceState.STATE_OUT_OF_SERVICE) {
                            outOfServiceNum++;
                        }

                        // A state outside these four bumps no counter but still becomes
                        // previousCoverage.
                        switch (currentCoverage) {
                            case ServiceState.STATE_IN_SERVICE:
                                inServiceTime++;
                                break;
                            case ServiceState.STATE_OUT_OF_SERVICE:
                                outOfServiceTime++;
                                break;
                            case ServiceState.STATE_EMERGENCY_ONLY:
                                emergencyOnlyTime++;
                                break;
                            case ServiceState.STATE_POWER_OFF:
                                powerOffTime++;
                                break;
                        }

                        previousCoverage = currentCoverage;
                    } catch (Exception e) {
                        //Not used
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Quitting ends the looper, so queued samples may be dropped; the next recordSample starts
        // a new thread.
        if (this.coverageThread != null) {
            this.coverageThread.quit();
        }
        release();
    }

    @Override
    public void release() {/* No resources to release */}

    @Override
    public synchronized void reset() {
        // previousCoverage is not reset, so transition detection carries on from the last state
        // seen.
        currentCoverage = -1;
        startTime = -1;
        reportTime = -1;
        outOfServiceNum = 0;
        outOfServiceTime = 0;
        inServiceTime = 0;
        emergencyOnlyTime = 0;
        powerOffTime = 0;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public synchronized Object getData(int type) {
        // Mode 0 returns a JSON string of non-zero counters, 1 a map of non-zero counters as
        // strings, 2 a JSON string of all five; any other mode returns null.
        switch (type) {
            case 0:
                return buildNonZeroJson();
            case 1:
                return buildMap();
            case 2:
                return buildJson();
        }
        return null;
    }

    /**
     * Writes all five keys, including zeros.
     */
    private String buildJson() {
        JSONObject coverageJson = new JSONObject();
        try {
            coverageJson.put("out_of_serv_state_num", outOfServiceNum);
            coverageJson.put("out_of_serv_state_tim", outOfServiceTime);
            coverageJson.put("in_serv_state_tim", inServiceTime);
            coverageJson.put("emerg_only_state_tim", emergencyOnlyTime);
            coverageJson.put("power_off_state_tim", powerOffTime);
        } catch (Exception e) {
            coverageJson = null;
        }

        return coverageJson != null ? coverageJson.toString() : null;
    }

    private HashMap<String, Object> buildMap() {
        HashMap<String, Object> stats = new HashMap<>();

        try {
            if (outOfServiceNum != 0) {
                // This map stores values as strings, while both JSON builders store ints.
                stats.put("out_of_serv_state_num", String.valueOf(outOfServiceNum));
            }
            if (outOfServiceTime != 0) {
                stats.put("out_of_serv_state_tim", String.valueOf(outOfServiceTime));
            }
            if (inServiceTime != 0) {
                stats.put("in_serv_state_tim", String.valueOf(inServiceTime));
            }
            if (emergencyOnlyTime != 0) {
                stats.put("emerg_only_state_tim", String.valueOf(emergencyOnlyTime));
            }
            if (powerOffTime != 0) {
                stats.put("power_off_state_tim", String.valueOf(powerOffTime));
            }
        } catch (Exception e) { /* not used */ }

        return stats;
    }

    private String buildNonZeroJson() {
        JSONObject coverageJson = new JSONObject();
        try {
            if (outOfServiceNum != 0) {
                coverageJson.put("out_of_serv_state_num", outOfServiceNum);
            }
            if (outOfServiceTime != 0) {
                coverageJson.put("out_of_serv_state_tim", outOfServiceTime);
            }
            if (inServiceTime != 0) {
                coverageJson.put("in_serv_state_tim", inServiceTime);
            }
            if (emergencyOnlyTime != 0) {
                coverageJson.put("emerg_only_state_tim", emergencyOnlyTime);
            }
            if (powerOffTime != 0) {
                coverageJson.put("power_off_state_tim", powerOffTime);
            }
        } catch (Exception e) {
            // On failure the method returns null rather than partial JSON.
            coverageJson = null;
        }

        return coverageJson != null ? coverageJson.toString() : null;
    }

    @Override
    public String getName() {
        return "Coverage";
    }
}
