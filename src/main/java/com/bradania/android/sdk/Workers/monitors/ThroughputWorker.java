package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Helpers.BandwidthMonitor;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * <h1>ThroughputWorker</h1>
 * This class samples Rx/Tx speed and counts how often each speed value
 * occurs, grouped by key.
 */
public class ThroughputWorker implements Worker {

    private Location location = null;

    private Config config = null;

    private HashMap<Integer, Integer> currentDlCounts;
    private HashMap<Integer, Integer> currentUlCounts;

    private HashMap<String, HashMap<Integer, Integer>> dlCountsByKey;
    private HashMap<String, HashMap<Integer, Integer>> ulCountsByKey;

    private HashMap<Integer, Integer> currentDlDetails;
    private HashMap<Integer, Integer> currentUlDetails;

    private HashMap<String, HashMap<Integer, Integer>> dlDetailsByKey;
    private HashMap<String, HashMap<Integer, Integer>> ulDetailsByKey;

    private BandwidthMonitor speedSampler;
    private HandlerThread samplingThread;
    private boolean sendDetailedSamples = true;

    private Context appContext;

    private volatile long startTime = -1; // Starting time of the data collection, used to store the timestamp of the first measurement
    private volatile long lastSendTime = -1; // Last time we have dumped the collected data into the measurement JSON

    /**
     * ThroughputWorker constructor.
     *
     * @param context App ApplicationContext.
     */
    public ThroughputWorker(Context context) {
        appContext = context.getApplicationContext();
        reset();
    }

    /**
     * Append data collected by this worker to a provided JSON object.
     *
     * @param measurement  JSON object to receive data.
     * @param appendGpsLoc Include GPS location to data collection.
     */
    @Override
    public synchronized void appendTo(JSONObject measurement, boolean appendGpsLoc) {

        // Nothing is written and collection keeps running unless there are counts and a location;
        // the early return also leaves startTime and lastSendTime untouched.
        if (!hasData()) {
            return;
        }

        lastSendTime = System.currentTimeMillis();

        try {
            if (appendGpsLoc) {
                measurement.put("Location", LocationHelper.toJson(location));// add collected location to measurement
            }

            // Writing DL counts
            for (String key : dlCountsByKey.keySet()) {
                currentDlCounts = dlCountsByKey.get(key);

                // Keys whose map is empty are skipped, so a "DL_" or "UL_" entry appears only with
                // at least one count.
                if (!currentDlCounts.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentDlCounts.keySet()) {
                        obj.put(String.valueOf(k), currentDlCounts.get(k));
                    }

                    // Keys are "DL_" or "UL_" plus the group key, each mapping speed strings to
                    // counts, e.g. "DL_A": {"12": 3}.
                    measurement.put("DL_" + key, new JSONObject(obj.toString()));
                }
            }

            // Writing UL counts
            for (String key : ulCountsByKey.keySet()) {
                currentUlCounts = ulCountsByKey.get(key);

                if (!currentUlCounts.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentUlCounts.keySet()) {
                        obj.put(String.valueOf(k), currentUlCounts.get(k));
                    }

                    measurement.put("UL_" + key, new JSONObject(obj.toString()));
                }

            }

            // Write detailed DL/UL samples
            JSONObject details = new JSONObject();

            // Write detailed DL samples
            for (String key : dlDetailsByKey.keySet()) {
                currentDlDetails = dlDetailsByKey.get(key);

                if (!currentDlDetails.isEmpty()){

                    JSONObject obj = new JSONObject();
                    for (Integer k : currentDlDetails.keySet()) {
                        obj.put(String.valueOf(k), currentDlDetails.get(k));
                    }
                    details.put("DL_" + key, new JSONObject(obj.toString()));
                }
            }

            // Write detailed UL samples
            for (String key : ulDetailsByKey.keySet()) {
                currentUlDetails = ulDetailsByKey.get(key);

                if (!currentUlDetails.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentUlDetails.keySet()) {
                        obj.put(String.valueOf(k), currentUlDetails.get(k));
                    }

                    details.put("UL_" + key, new JSONObject(obj.toString()));
                }
            }

            // "DetailedSamples" is added only when at least one detail map was written.
            if (details.length() > 0) {
                measurement.put("DetailedSamples", details);
            }
        } catch (Exception ignored) {
        }

        // Stop throughput collection
        BandwidthMonitor.getInstance().stopCollecting();
        // Collected maps are not cleared here; only reset() clears them, so a later appendTo()
        // writes the same counts again plus anything new.
        startTime = -1;
        lastSendTime = -1;
    }

    /**
     * Checks if worker have collected data or not.
     *
     * @return True if has data
     */
    @Override
    public synchronized boolean hasData() {
        // Detail maps alone never make this true, since they are only filled after a count exists.
        return (!dlCountsByKey.isEmpty() || !ulCountsByKey.isEmpty()) && location != null;
    }

    /**
     * Save location and start data collection.
     *
     * @param location Location of the data collection
     */
    @Override
    public void recordSample(Location location) {
        // A quit HandlerThread reaches TERMINATED and its looper is gone, so a fresh thread is
        // created after stop(); otherwise getLooper() below would have nothing to post to.
        if (samplingThread == null || samplingThread.getState() == Thread.State.TERMINATED) {
            samplingThread = new HandlerThread("Throughput");
            samplingThread.start();
        }

        // The caller's Location is copied, so later changes to the passed object do not alter the
        // stored one; hasData() stays false until a sample has set this.
        this.location = new Location(location);

        // A new Handler is made per sample but all share one looper, so samples run one at a time
        // in posting order on the "Throughput" thread, never concurrently with each other.
        Handler handler = new Handler(samplingThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ThroughputWorker.this) {

                    try {
                        // Only the first sample after reset() or appendTo() sets startTime; later
                        // samples keep it until one of those sets it back to -1.
                        if (startTime == -1) startTime = System.currentTimeMillis();

                        speedSampler = BandwidthMonitor.getInstance();
                        // Collection is started on every sample, before the checks below, so the
                        // monitor keeps running even when this sample is skipped.
                        speedSampler.startCollecting();

                        // While a Wi-Fi speed test runs the sample is dropped entirely: no counts are
                        // added and the monitor's sample lists are not drained.
                        if (PassiveMeasurementsService.wifiSpeedTestRunning) return;

                        String key = PassiveMeasurementThread.previousSignal.activeConnType;

                        // Samples taken while no active test runs are kept apart under their own key,
                        // e.g. key "A" becomes "A_NOACTIVE", so the two groups are never merged.
                        if(!PassiveMeasurementsService.activeTestRunning){
                            key = key + "_NOACTIVE";
                        }

                        // Read from the settings whether detailed samples are to be sent
                        try {
                            // The config is fetched once and cached; if it is still null, the next
                            // sample retries. Any failure leaves sendDetailedSamples at its previous
                            // value, which starts as true.
                            if (config == null) {
                                config = SettingsStore.getInstance(appContext).getConfig();
                            }
                            if (config != null && config.getSettings() != null) {
                                if (config.getSettings().getPassiveMeasurement() != null) {
                                    // Only the value 1 turns on the detailed sample collection
                                    // below.
                                    sendDetailedSamples = config.getSettings().getPassiveMeasurement().getSendThroughputDetailResults(appContext) == 1;
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        // The double speed is truncated to int, so 12.9 and 12.1 both count under 12.
                        // Negative values are skipped and add nothing.
                        int dlSpeed = (int) speedSampler.getRxSpeed();

                        if (dlSpeed >= 0) {

                            if (dlCountsByKey.containsKey(key)) currentDlCounts = dlCountsByKey.get(key);
                            else {
                                currentDlCounts = new HashMap<>();
                                dlCountsByKey.put(key, currentDlCounts);
                            }

                            if (!currentDlCounts.containsKey(dlSpeed)) {
                                currentDlCounts.put(dlSpeed, 1);
                            } else {
                                // Each distinct speed is a histogram bucket: three readings of 12
                                // under key "A" give {"A": {12: 3}}.
                                currentDlCounts.put(dlSpeed, currentDlCounts.get(dlSpeed) + 1);
                            }
                        }

                        int ulSpeed = (int) speedSampler.getTxSpeed();
                        if (ulSpeed >= 0) {

                            if (ulCountsByKey.containsKey(key)) {
                                currentUlCounts = ulCountsByKey.get(key);
                            } else {
                                currentUlCounts = new HashMap<>();
                                ulCountsByKey.put(key,currentUlCounts);
                            }

                            if (!currentUlCounts.containsKey(ulSpeed)) {
                                currentUlCounts.put(ulSpeed, 1);
                            } else {
                                currentUlCounts.put(ulSpeed, currentUlCounts.get(ulSpeed) + 1);
                            }
                        }

                        // Detailed samples are gathered only when enabled and only once hasData() holds,
                        // which also needs a location; since location is set before posting, in
                        // practice this hinges on at least one count existing.
                        if (sendDetailedSamples && hasData()) {

                            // Every raw sample returned is added to the histogram for this key, so one
                            // tick may add many counts here while the summary maps above get at most
                            // one.
                            List<Double> localDlList = speedSampler.getRxSamples();
                            for (Double speed : localDlList) {
                                int iSpeed = speed.intValue();

                                if (dlDetailsByKey.containsKey(key)) {
                                    currentDlDetails = dlDetailsByKey.get(key);
                                } else {
                                    currentDlDetails = new HashMap<>();
                                    dlDetailsByKey.put(key, currentDlDetails);
                                }

                                if (!currentDlDetails.containsKey(iSpeed)) {
                                    currentDlDetails.put(iSpeed, 1);
                                } else {
                                    currentDlDetails.put(iSpeed, currentDlDetails.get(iSpeed) + 1);
                                }
                            }

                            List<Double> localUlList = speedSampler.getTxSamples();
                            for (Double speed : localUlList) {
                                int iSpeed = speed.intValue();

                                if (ulDetailsByKey.containsKey(key)) {
                                    currentUlDetails = ulDetailsByKey.get(key);
                                } else {
                                    currentUlDetails = new HashMap<>();
                                    ulDetailsByKey.put(key, currentUlDetails);
                                }

                                if (!currentUlDetails.containsKey(iSpeed)) {
                                    currentUlDetails.put(iSpeed, 1);
                                } else {
                                    currentUlDetails.put(iSpeed, currentUlDetails.get(iSpeed) + 1);
                                }
                            }
                        }
                        else {
                            // Drain the samples from the collector, because we should not collect these samples
                            speedSampler.getRxSamples();
                            speedSampler.getTxSamples();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }


    /**
     * Stop data collection.
     */
    @Override
    public void stop() {
        // quit() drops messages still queued, so a posted sample that has not run yet is lost.
        if (samplingThread != null) samplingThread.quit();

        BandwidthMonitor.getInstance().stopCollecting();
        release();
    }

    /**
     * Reset/clear all collected data.
     */
    @Override
    public synchronized void reset() {
        // Fresh maps are assigned instead of cleared, so code that still holds a reference to an
        // old map keeps its data.
        currentDlCounts = new HashMap<>();
        currentUlCounts = new HashMap<>();
        dlCountsByKey = new HashMap<>();
        ulCountsByKey = new HashMap<>();

        currentDlDetails = new HashMap<>();
        currentUlDetails = new HashMap<>();
        dlDetailsByKey = new HashMap<>();
        ulDetailsByKey = new HashMap<>();
        startTime = -1;
        lastSendTime = -1;
    }

    @Override
    public void release() {
    }

    /**
     * Get all collected data.
     *
     * @param type Data type to return: 0 for a JSON string, 1 for a map, 2 for a JSON string built from test data.
     * @return All collected data in the requested format, or null for an unknown type.
     */
    @Override
    public synchronized Object getData(int type) {
        // Only 0, 1 and 2 are handled; any other type returns null.
        if (type == 0)
            return buildJsonString();
        else if (type == 1)
            return buildDataMap();
        else if (type == 2)
            return buildTestJson();
        else
            return null;
    }

    /**
     * Build a JSON string from fixed test data, using the same test map for every section.
     *
     * @return Test data as a JSON string.
     */
    private String buildTestJson() {
        // The same map is used for every key and section, so all four groups carry identical test
        // counts.
        JSONObject measurement = new JSONObject();

        // Add test data
        HashMap<Integer, Integer> hmTest = new HashMap<>();
        hmTest.put(111, 222);
        hmTest.put(113, 333);

        HashMap<String, HashMap<Integer, Integer>> testSamples = new HashMap<>();
        testSamples.put("srt here", hmTest);
        testSamples.put("srt here2", hmTest);

        try {
            // DL
            for (String key : testSamples.keySet()) {

                HashMap<Integer, Integer> hm = testSamples.get(key);
                JSONObject jsonObj = new JSONObject();

                for (Integer k : hm.keySet()) {
                    jsonObj.put(String.valueOf(k), hm.get(k));
                }

                measurement.put("DL_" + key, new JSONObject(jsonObj.toString()));
            }

            // UL
            for (String key : testSamples.keySet()) {

                HashMap<Integer, Integer> hm = testSamples.get(key);

                JSONObject jsonObj = new JSONObject();
                for (Integer k : hm.keySet()) {
                    jsonObj.put(String.valueOf(k), hm.get(k));
                }

                measurement.put("UL_" + key, new JSONObject(jsonObj.toString()));
            }

            // Write detailed DL/UL samples
            JSONObject details = new JSONObject();


            // Write detailed DL samples
            for (String key : testSamples.keySet()) {

                HashMap<Integer, Integer> hm = testSamples.get(key);

                JSONObject jsonObj = new JSONObject();
                for (Integer k : hm.keySet()) {
                    jsonObj.put(String.valueOf(k), hm.get(k));
                }

                details.put("DL_" + key, new JSONObject(jsonObj.toString()));
            }

            // Write detailed UL samples
            for (String key : testSamples.keySet()) {

                HashMap<Integer, Integer> hm = testSamples.get(key);

                JSONObject jsonObj = new JSONObject();
                for (Integer k : hm.keySet()) {
                    jsonObj.put(String.valueOf(k), hm.get(k));
                }

                details.put("UL_" + key, new JSONObject(jsonObj.toString()));
            }

            if (details.length() > 0) {
                measurement.put("DetailedSamples", details);
            }


        } catch (Exception ignored) {
            // On a JSON error the whole result becomes null rather than a partial string.
            measurement = null;
        }

        return measurement != null ? measurement.toString() : null;
    }

    /**
     * Get all collected data as a HashMap.
     *
     * @return All collected data as a HashMap.
     */
    private HashMap<String, Object> buildDataMap() {

        // Values are JSONObject instances, not strings; the top-level keys match those written by
        // appendTo().
        HashMap<String, Object> dataMap = new HashMap<>();
        JSONObject measurement = new JSONObject();
        JSONObject samples = new JSONObject();

        try {

            // DL
            for (String key : dlCountsByKey.keySet()) {
                currentDlCounts = dlCountsByKey.get(key);

                if (!currentDlCounts.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentDlCounts.keySet()) {
                        obj.put(String.valueOf(k), currentDlCounts.get(k));
                    }

                    dataMap.put("DL_" + key,obj);
                }
            }

            // UL
            for (String key : ulCountsByKey.keySet()) {
                currentUlCounts = ulCountsByKey.get(key);

                if (!currentUlCounts.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentUlCounts.keySet()) {
                        obj.put(String.valueOf(k), currentUlCounts.get(k));
                    }

                    dataMap.put("UL_" + key, obj);
                }

            }

            // Write detailed DL/UL samples
            JSONObject details = new JSONObject();

            // Write detailed DL samples
            for (String key : dlDetailsByKey.keySet()) {
                currentDlDetails = dlDetailsByKey.get(key);

                // Empty detail maps are skipped, the same rule as the non-empty checks in the
                // other sections.
                if (currentDlDetails.isEmpty()) continue;

                JSONObject obj = new JSONObject();

                for (Integer k : currentDlDetails.keySet()) {
                    obj.put(String.valueOf(k), currentDlDetails.get(k));
                }

                details.put("DL_" + key, obj);
            }

            // Write detailed UL samples
            for (String key : ulDetailsByKey.keySet()) {
                currentUlDetails = ulDetailsByKey.get(key);

                if (!currentUlDetails.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentUlDetails.keySet()) {
                        obj.put(String.valueOf(k), currentUlDetails.get(k));
                    }
                    details.put("UL_" + key, obj);
                }
            }

            if (details.length() > 0) {
                dataMap.put("DetailedSamples", details);
            }
        } catch (Exception ignored) {
        }

        return dataMap;
    }


    /**
     * Get all collected data as a JSON string.
     *
     * @return All collected data as a JSON string.
     */
    private String buildJsonString() {

        // Stays null if building fails, so callers receive null instead of a partial JSON string;
        // unlike appendTo(), this leaves collection and timestamps unchanged.
        JSONObject measurement = null;
        JSONObject dlObj = new JSONObject();
        JSONObject ulObj = new JSONObject();

        try {

            measurement = new JSONObject();

            for (String key : dlCountsByKey.keySet()) {
                currentDlCounts = dlCountsByKey.get(key);

                if (!currentDlCounts.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentDlCounts.keySet()) {
                        obj.put(String.valueOf(k), currentDlCounts.get(k));
                    }

                    measurement.put("DL_" + key, new JSONObject(obj.toString()));
                }
            }

            for (String key : ulCountsByKey.keySet()) {
                currentUlCounts = ulCountsByKey.get(key);

                if (!currentUlCounts.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentUlCounts.keySet()) {
                        obj.put(String.valueOf(k), currentUlCounts.get(k));
                    }

                    measurement.put("UL_" + key, new JSONObject(obj.toString()));
                }

            }

            // Write detailed DL/UL samples
            JSONObject details = new JSONObject();

            // Write detailed DL samples
            for (String key : dlDetailsByKey.keySet()) {
                currentDlDetails = dlDetailsByKey.get(key);

                if (currentDlDetails.isEmpty()) continue;

                JSONObject obj = new JSONObject();

                for (Integer k : currentDlDetails.keySet()) {
                    obj.put(String.valueOf(k), currentDlDetails.get(k));
                }

                details.put("DL_" + key, new JSONObject(obj.toString()));
            }

            // Write detailed UL samples
            for (String key : ulDetailsByKey.keySet()) {
                currentUlDetails = ulDetailsByKey.get(key);

                if (!currentUlDetails.isEmpty()) {
                    JSONObject obj = new JSONObject();

                    for (Integer k : currentUlDetails.keySet()) {
                        obj.put(String.valueOf(k), currentUlDetails.get(k));
                    }

                    details.put("UL_" + key, new JSONObject(obj.toString()));
                }
            }

            if (details.length() > 0) {
                measurement.put("DetailedSamples", details);
            }


        } catch (Exception ignored) {
            measurement = null;
        }

        return measurement != null ? measurement.toString() : null;
    }

    /**
     * Get worker name as a string.
     *
     * @return Name of this worker.
     */
    @Override
    public String getName() {
        // This name also labels the sampling thread created in recordSample().
        return "Throughput";
    }

    /**
     * Get collected location.
     *
     * @return Last known location.
     */
    @Override
    public Location getLocation() {
        return location;
    }
}
