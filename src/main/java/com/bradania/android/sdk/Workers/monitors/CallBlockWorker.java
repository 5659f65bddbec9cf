/*
 * Counts suspected blocked call attempts per radio technology (GSM, 3G, LTE, NR) from periodic
 * samples of the shared signal snapshot. Each recordSample call stores the given location and
 * posts a task to a private HandlerThread. Under the worker's lock, that task records recent
 * out-of-service and idle times and the times of weak-signal samples per technology. It counts a
 * block when an off-hook state follows an idle state within a short window and coverage looked bad
 * just before. appendTo and getData read the counters under the same lock, and reset zeroes them.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.cell.CellRecord;
import com.bradania.android.sdk.network.NetworkUtils;

public class CallBlockWorker implements Worker {
    private Context context;
    private Location lastLocation = null;
    /**
     * Set by the first processed sample and cleared to -1 by appendTo and reset; reportTime only
     * holds a value while appendTo runs.
     */
    private volatile long startTime = -1L;
    private volatile long reportTime = -1L;
    private HandlerThread callBlockThread;

    private int gsmBlockCount,
            wcdmaBlockCount,
            lteBlockCount,
            nrBlockCount;
    /**
     * Times of samples whose serving cell of that technology was below its threshold;
     * hasEnoughSamples reads only the list sizes, so these lists must be pruned to the window
     * before they are checked.
     */
    private List<Long> gsmSampleTimes = new ArrayList<>();
    private List<Long> wcdmaSampleTimes = new ArrayList<>();
    private List<Long> lteSampleTimes = new ArrayList<>();
    private List<Long> nrSampleTimes = new ArrayList<>();
    /**
     * The -1 value works as "never": now minus -1 is far larger than any window, so neither time
     * qualifies until a real sample sets it.
     */
    private long lastOutOfServiceTime = -1;
    private long lastIdleTime = -1;

    // signal thresholds
    private final int gsmThreshold = -101;
    /**
     * Compared with a strict less-than against the first key of the cell's count map, e.g. an LTE
     * RSRP of -115 is weak but -114 is not.
     */
    private final int wcdmaThreshold = -110;
    private final int lteThreshold = -114;
    private final int lteQualityThreshold = -17;
    private final int nrThreshold = -114;
    private final int nrQualityThreshold = -17;
    /**
     * Window in ms for both the out-of-service check and weak-sample pruning; shortWindowMs bounds
     * the idle-to-off-hook gap.
     */
    private final int sampleWindowMs = 6000;
    private final int shortWindowMs = 3000;
    private final int minSampleCount = 2;

    public CallBlockWorker(Context context) {
        this.context = context.getApplicationContext();
        // Only counters and timing fields are reset here; sample lists and the idle and
        // out-of-service times keep their field initial values.
        reset();
    }

    @Override
    public synchronized void appendTo(JSONObject object, boolean includeLocation) {
        // Nothing is written until at least one block was counted and a location has been
        // recorded.
        if (!hasData()) {
            return;
        }

        reportTime = System.currentTimeMillis();
        try {
            if (includeLocation){
                object.put("Location", LocationHelper.toJson(lastLocation));
            }
            if (gsmBlockCount != 0) {
                object.put("CallBlockGSM", gsmBlockCount);
            }
            if (wcdmaBlockCount != 0) {
                object.put("CallBlock3G", wcdmaBlockCount);
            }
            if (lteBlockCount != 0) {
                object.put("CallBlockLTE", lteBlockCount);
            }
            if (nrBlockCount != 0) {
                object.put("CallBlockNR", nrBlockCount);
            }
        } catch (Exception e) { /* not used */ }

        // Only the timing fields are cleared; block counts persist across reports until reset is
        // called.
        startTime = -1;
        reportTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        return (gsmBlockCount + wcdmaBlockCount + lteBlockCount + nrBlockCount) > 0 && lastLocation != null;
    }

    @Override
    public void recordSample(Location loc) {
        // A new thread is started when none exists or the previous one has finished, e.g. after
        // stop() quit it.
        if (this.callBlockThread == null || this.callBlockThread.getState() == Thread.State.TERMINATED) {
            this.callBlockThread = new HandlerThread("CallBlock");
            this.callBlockThread.start();
        }

        // The location is copied on the caller's thread before the task is posted, so it is
        // updated at once while signal processing runs later.
        lastLocation = new Location(loc);

        // Each call makes a new Handler, but all of them share one looper, so the posted tasks run
        // one at a time in posting order.
        Handler h = new Handler(this.callBlockThread.getLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Locks on the worker itself, the same monitor used by appendTo, getData and
                // reset, so counters and lists are never read in the middle of an update.
                synchronized (CallBlockWorker.this) {
                    try {
                        if (startTime == -1) {
                            startTime = System.currentTimeMillis();
                        }
                        // The snapshot is read when the task runs, not when it was posted, so it
                        // reflects the latest signal report at that moment.
                        boolean outOfService = PassiveMeasurementThread.previousSignal.serviceState == ServiceState.STATE_OUT_OF_SERVICE;
                        int gsmSignalStrength = PassiveMeasurementThread.previousSignal.gsmRssi;

                        // check signal parameters in last signal report
                        boolean hasSignal = gsmSignalStrength == 0 || gsmSignalStrength == 3;

                        int networkType = PassiveMeasurementThread.previousSignal.networkType;
                        int callState = PassiveMeasurementThread.previousSignal.callState;
                        CellRecord cell = PassiveMeasurementThread.previousSignal.cellSnapshot;
                        if (outOfService){
                            lastOutOfServiceTime = System.currentTimeMillis();
                        }

                        // At most one technology list gains a sample per task, picked by the
                        // cell's type; pruning runs only when a snapshot cell exists.
                        if (cell != null) {
                            // LTE and NR samples are weak if either the power or the quality value
                            // is below its threshold; GSM and 3G check only one value.
                            if (cell.getType().contentEquals("Gsm") && cell.getGsmRssiCounts().size() > 0 && cell.getGsmRssiCounts().keyAt(0) < gsmThreshold) {
                                gsmSampleTimes.add(System.currentTimeMillis());
                            } else if (cell.getType().contentEquals("Wcdma") && cell.getWcdmaRscpCounts().size() > 0 && cell.getWcdmaRscpCounts().keyAt(0) < wcdmaThreshold) {
                                wcdmaSampleTimes.add(System.currentTimeMillis());
                            } else if (cell.getType().contentEquals("Lte")
                                    && ((cell.getLteRsrpCounts().size() > 0 && cell.getLteRsrpCounts().keyAt(0) < lteThreshold)
                                    || (cell.getLteRsrqCounts().size() > 0 && cell.getLteRsrqCounts().keyAt(0) < lteQualityThreshold))) {

                                lteSampleTimes.add(System.currentTimeMillis());
                            } else if (cell.getType().contentEquals("Nr")
                                    && ((cell.getNrSsRsrpCounts().size() > 0 && cell.getNrSsRsrpCounts().keyAt(0) < nrThreshold)
                                    || (cell.getNrSsRsrqCounts().size() > 0 && cell.getNrSsRsrqCounts().keyAt(0) < nrQualityThreshold))) {

                                nrSampleTimes.add(System.currentTimeMillis());
                            }

                            pruneOldSamples();
                        }

                        if (callState == TelephonyManager.CALL_STATE_IDLE) {
                            lastIdleTime = System.currentTimeMillis();
                        }

                        // Example: idle seen at t=10000 and off-hook at t=12000 gives 2000 <=
                        // 3000; an out-of-service sample at t=7000 gives 12000-7000 = 5000 <=
                        // 6000, so a block is counted for the current network type.
                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK && System.currentTimeMillis() - lastIdleTime <= shortWindowMs) {
                            // state 2 reached shortly after state 0
                            if (NetworkUtils.isNetworkType2G(networkType) &&
                                    ((System.currentTimeMillis() - lastOutOfServiceTime <= sampleWindowMs) ||
                                            hasEnoughSamples("Gsm"))) {

                                gsmBlockCount++;
                            }
                            // Unlike the 2G branch, the 3G, LTE and NR sample paths also require
                            // hasSignal; a recent out-of-service sample alone still qualifies all
                            // four branches.
                            if (NetworkUtils.isNetworkType3G(networkType) &&
                                    ((System.currentTimeMillis() - lastOutOfServiceTime <= sampleWindowMs) ||
                                            (hasEnoughSamples("Wcdma") && hasSignal))) {

                                wcdmaBlockCount++;
                            }
                            if (NetworkUtils.isNetworkType4G(networkType) &&
                                    ((System.currentTimeMillis() - lastOutOfServiceTime <= sampleWindowMs) ||
                                            (hasEnoughSamples("Lte") && hasSignal))) {

                                lteBlockCount++;
                            }
                            if (NetworkUtils.isNetworkType5G(networkType) &&
                                    ((System.currentTimeMillis() - lastOutOfServiceTime <= sampleWindowMs) ||
                                            (hasEnoughSamples("Nr") && hasSignal))) {

                                nrBlockCount++;
                            }
                            // One idle state gives at most one event; later state 2 samples of the
                            // same call are not counted again.
                            lastIdleTime = -1;
                        }
                    }catch (Exception e){
                        // Not used
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Quitting ends the looper, so tasks still queued may not run; the next recordSample
        // starts a fresh thread.
        if (this.callBlockThread != null) {
            this.callBlockThread.quit();
        }
        release();
    }

    @Override
    public void release() {/* No resources to release */}

    @Override
    public synchronized void reset() {
        gsmBlockCount = 0;
        wcdmaBlockCount = 0;
        lteBlockCount = 0;
        nrBlockCount = 0;
        startTime = -1;
        reportTime = -1;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public synchronized Object getData(int type) {
        // Mode 0 returns a JSON string of non-zero counts, 1 a map of non-zero Integer counts, 2 a
        // JSON string of all four counts; any other mode returns null.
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

    private HashMap<String, Object> buildMap() {
        HashMap<String, Object> stats = new HashMap<>();

        try {
            if (gsmBlockCount != 0) {
                stats.put("CallBlockGSM", gsmBlockCount);
            }
            if (wcdmaBlockCount != 0) {
                stats.put("CallBlock3G", wcdmaBlockCount);
            }
            if (lteBlockCount != 0) {
                stats.put("CallBlockLTE", lteBlockCount);
            }
            if (nrBlockCount != 0) {
                stats.put("CallBlockNR", nrBlockCount);
            }
        } catch (Exception e) { /* not used */ }

        return stats;
    }

    /**
     * Writes all four keys even when a count is zero, unlike buildNonZeroJson and buildMap.
     */
    private String buildJson() {
        JSONObject callBlockJson = new JSONObject();
        try {
            callBlockJson.put("CallBlockGSM", gsmBlockCount);
            callBlockJson.put("CallBlock3G", wcdmaBlockCount);
            callBlockJson.put("CallBlockLTE", lteBlockCount);
            callBlockJson.put("CallBlockNR", nrBlockCount);
        } catch (Exception e) {
            // On failure the method returns null rather than partial JSON.
            callBlockJson = null;
        }

        return callBlockJson != null ? callBlockJson.toString() : null;
    }

    private String buildNonZeroJson() {
        JSONObject callBlockJson = new JSONObject();
        try {
            if (gsmBlockCount != 0) {
                callBlockJson.put("CallBlockGSM", gsmBlockCount);
            }
            if (wcdmaBlockCount != 0) {
                callBlockJson.put("CallBlock3G", wcdmaBlockCount);
            }
            if (lteBlockCount != 0) {
                callBlockJson.put("CallBlockLTE", lteBlockCount);
            }
            if (nrBlockCount != 0) {
                callBlockJson.put("CallBlockNR", nrBlockCount);
            }
        } catch (Exception e) {
            callBlockJson = null;
        }

        return callBlockJson != null ? callBlockJson.toString() : null;
    }

    /**
     * Any id other than the four handled ones returns false, so no block can be counted from
     * samples for it.
     */
    private boolean hasEnoughSamples(String techId) {
        if (techId.contentEquals("Gsm")) {
            return gsmSampleTimes.size() >= minSampleCount;
        } else if (techId.contentEquals("Wcdma")) {
            return wcdmaSampleTimes.size() >= minSampleCount;
        } else if (techId.contentEquals("Lte")) {
            return lteSampleTimes.size() >= minSampleCount;
        } else if (techId.contentEquals("Nr")) {
            return nrSampleTimes.size() >= minSampleCount;
        }
        return false;
    }

    /**
     * Rebuilds each list with only entries at most sampleWindowMs old, e.g. a sample at t=1000 is
     * kept at t=7000 and dropped at t=7001; now is re-read per entry.
     */
    private void pruneOldSamples() {
        List<Long> sampleList = new ArrayList<>();
        for (Long sampleTime: gsmSampleTimes) {
            if (System.currentTimeMillis() - sampleTime <= sampleWindowMs) {
                sampleList.add(sampleTime);
            }
        }
        gsmSampleTimes = new ArrayList<>(sampleList);
        sampleList.clear();

        for (Long sampleTime: wcdmaSampleTimes) {
            if (System.currentTimeMillis() - sampleTime <= sampleWindowMs) {
                sampleList.add(sampleTime);
            }
        }
        wcdmaSampleTimes = new ArrayList<>(sampleList);
        sampleList.clear();

        for (Long sampleTime: lteSampleTimes) {
            if (System.currentTimeMillis() - sampleTime <= sampleWindowMs) {
                sampleList.add(sampleTime);
            }
        }
        lteSampleTimes = new ArrayList<>(sampleList);
        sampleList.clear();

        for (Long sampleTime: nrSampleTimes) {
            if (System.currentTimeMillis() - sampleTime <= sampleWindowMs) {
                sampleList.add(sampleTime);
            }
        }
        nrSampleTimes = new ArrayList<>(sampleList);
    }

    @Override
    public String getName() {
        return "CallBlock";
    }

}
