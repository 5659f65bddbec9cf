/*
 * Collects radio measurements once per location sample and turns them into per-value occurrence
 * counts plus timestamped text logs that can be serialized to JSON. recordSample() stores a copy
 * of the location and posts a task to a background HandlerThread. Under this object's lock, that
 * task copies the latest readings from the static PassiveMeasurementThread.previousSignal snapshot
 * into fields and increments one count map per reading. appendTo(), hasData(), reset() and
 * getData() take the same lock, so they never see a map halfway through an update.
 * Integer.MAX_VALUE marks a reading that is absent, and every counting step skips it. The
 * constructor calls reset() before anything else, which makes every map non-null.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Most methods here are synchronized on the instance, and the background task locks the same
 * monitor. A new method that touches the maps has to hold this lock, or it can run while the
 * HandlerThread is iterating or inserting and hit a ConcurrentModificationException or see a count
 * that is only partly updated.
 */
public class SignalStrengthWorker implements Worker {

    /**
     * Raw signal-strength strings keyed by the System.currentTimeMillis() value at the moment the
     * background task stored them. Two samples stored in the same millisecond share a key, and the
     * later string replaces the earlier one.
     */
    private HashMap<Long, String> signalStrengthLog;

    /**
     * Service-state strings keyed the same way as signalStrengthLog. Entries are added only when
     * the snapshot's string is non-null, so this map can stay empty while the numeric counts grow.
     */
    private HashMap<Long, String> serviceStateLog;
    /**
     * Number of samples seen per network type name. A "WIFI" entry is incremented on top of the
     * cellular type when Wi-Fi is connected, so the counts in this map can add up to more than the
     * number of samples.
     */
    private HashMap<String, Integer> networkTypeCounts;
    /**
     * Like every Integer-to-Integer map below, this one maps an observed reading value to the
     * number of samples that produced it. For example, three samples reading -95 and one reading
     * -101 give {-95=3, -101=1}, which is emitted as {"-95":3,"-101":1}.
     */
    private HashMap<Integer, Integer> gsmRssiCounts;
    private HashMap<Integer, Integer> gsmBerCounts;
    private HashMap<Integer, Integer> cdmaDbmCounts;
    private HashMap<Integer, Integer> cdmaEcioCounts;
    private HashMap<Integer, Integer> lteRsrpCounts;
    private HashMap<Integer, Integer> lteRsrqCounts;
    private HashMap<Integer, Integer> lteRssnrCounts;
    private HashMap<Integer, Integer> lteCqiCounts;
    private HashMap<Integer, Integer> nrSsSinrCounts;
    private HashMap<Integer, Integer> nrSsRsrqCounts;
    private HashMap<Integer, Integer> nrSsRsrpCounts;
    private HashMap<Integer, Integer> nrCsiSinrCounts;
    private HashMap<Integer, Integer> nrCsiRsrqCounts;
    private HashMap<Integer, Integer> nrCsiRsrpCounts;
    private HashMap<Integer, Integer> tdscdmaRsrpCounts;
    private HashMap<Integer, Integer> tdscdmaLevelCounts;
    /**
     * These maps follow the same value-to-count scheme as the ones above. They are serialized
     * under keys without the "List" suffix.
     */
    private HashMap<Integer, Integer> gsmLevelCounts;
    private HashMap<Integer, Integer> gsmTimingAdvanceCounts;
    private HashMap<Integer, Integer> evdoSnrCounts;
    private HashMap<Integer, Integer> cdmaLevelCounts;
    private HashMap<Integer, Integer> lteRssiCounts;
    private HashMap<Integer, Integer> lteLevelCounts;
    private HashMap<Integer, Integer> lteTimingAdvanceCounts;
    private HashMap<Integer, Integer> wcdmaRscpCounts;
    private HashMap<Integer, Integer> nrLevelCounts;

    /**
     * Latest reading of each metric, copied from the shared snapshot by the background task before
     * counting. reset() sets every one to Integer.MAX_VALUE, which the counting code treats as "no
     * reading". They are written only inside the synchronized block, and volatile also makes the
     * latest values visible to threads that read them without the lock.
     */
    private volatile int gsmRssi;
    private volatile int gsmBer;
    private volatile int gsmLevel;
    private volatile int gsmTimingAdvance;
    private volatile int cdmaDbm;
    private volatile int cdmaEcio;
    private volatile int cdmaLevel;
    private volatile int evdoSnr;
    private volatile int wcdmaRscp;
    private volatile int lteRsrp;
    private volatile int lteRsrq;
    private volatile int lteRssnr;
    private volatile int lteCqi;
    private volatile int lteRssi;
    private volatile int lteLevel;
    private volatile int lteTimingAdvance;
    private volatile int nrSsSinr;
    private volatile int nrSsRsrq;
    private volatile int nrSsRsrp;
    private volatile int nrCsiSinr;
    private volatile int nrCsiRsrq;
    private volatile int nrCsiRsrp;
    private volatile int nrLevel;
    private volatile int tdscdmaRsrp;
    private volatile int tdscdmaLevel;

    /**
     * Copy of the most recent location passed to recordSample(). hasData() returns false while
     * this is null, so nothing is emitted before the first sample. It is assigned outside the
     * lock, before the background task is posted.
     */
    private Location lastLocation = null;
    /**
     * Time of the first sample counted since the last reset() or appendTo(), or -1 when no sample
     * has been counted yet. The background task sets it only when it is -1.
     */
    private volatile long firstSampleTime = -1;
    /**
     * -1 except while appendTo() runs. appendTo() sets it to the current time at its start and
     * clears it again at its end.
     */
    private volatile long lastUpdateTime = -1;
    /**
     * Only used by the Wi-Fi check in the background task. getApplicationContext() is stored
     * rather than the context that was passed in.
     */
    private Context appContext;
    /**
     * Created lazily by recordSample(). It is replaced by a new thread after it has terminated,
     * for example once stop() has called quit() and the looper has exited.
     */
    private HandlerThread signalThread;

    /**
     * The caller must pass a non-null context, because getApplicationContext() is called on it
     * directly.
     */
    public SignalStrengthWorker(Context context) {
        appContext = context.getApplicationContext();
        // reset() allocates every map. Without this call the first recordSample() task would throw
        // on a null map, and that exception would be swallowed, so no data would ever be
        // collected.
        reset();
    }

    /**
     * Writes the collected data into the caller's JSON object, one nested object per non-empty log
     * or count map, plus a "Location" entry when requested. The maps themselves are not cleared
     * here, so a second call without reset() in between emits the same entries again, along with
     * anything added since.
     */
    @Override
    public synchronized void appendTo(JSONObject json, boolean includeLocation) {
        // Returns without touching json when no map has entries or no location is known. Past this
        // check lastLocation is non-null, which the Location entry below relies on.
        if (!hasData()) return;
        // Each map gets its own JSONObject so that the map can be left out entirely when it is
        // empty.
        JSONObject jsonSignal = new JSONObject();
        JSONObject jsonService = new JSONObject();
        JSONObject jsonNetwork = new JSONObject();
        JSONObject jsonGSM_RSSI = new JSONObject();
        JSONObject jsonGSM_BER = new JSONObject();
        JSONObject jsonCDMA_DBM = new JSONObject();
        JSONObject jsonCDMA_ECIO = new JSONObject();
        JSONObject jsonLTE_RSRP = new JSONObject();
        JSONObject jsonLTE_RSRQ = new JSONObject();
        JSONObject jsonLTE_RSSNR = new JSONObject();
        JSONObject jsonLTE_CQI = new JSONObject();
        JSONObject jsonNR_SS_SINR = new JSONObject();
        JSONObject jsonNR_SS_RSRQ = new JSONObject();
        JSONObject jsonNR_SS_RSRP = new JSONObject();
        JSONObject jsonNR_CSI_SINR = new JSONObject();
        JSONObject jsonNR_CSI_RSRQ = new JSONObject();
        JSONObject jsonNR_CSI_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_LEVEL = new JSONObject();

        JSONObject gsm_level = new JSONObject();
        JSONObject gsm_timing_advance = new JSONObject();
        JSONObject evdo_snr = new JSONObject();
        JSONObject cdma_level = new JSONObject();
        JSONObject lte_rssi = new JSONObject();
        JSONObject lte_level = new JSONObject();
        JSONObject lte_timing_advance = new JSONObject();
        JSONObject wcdma_rscp = new JSONObject();
        JSONObject nr_level = new JSONObject();

        // Marks the start of serialization. The value is reset to -1 at the end of this method.
        lastUpdateTime = System.currentTimeMillis();

        // A single handler covers every put. If any put throws, the remaining maps are skipped,
        // keys already added to json stay there, and the timestamps are still reset below.
        try {

            // JSON names must be strings, so the Long timestamps become decimal text, e.g.
            // 1700000000000 becomes "1700000000000". HashMap iteration order is unspecified, so
            // entries are not in time order.
            for (Long timestamp : signalStrengthLog.keySet()) {
                jsonSignal.put(String.valueOf(timestamp), signalStrengthLog.get(timestamp));
            }
            for (Long timestamp : serviceStateLog.keySet()) {
                jsonService.put(String.valueOf(timestamp), serviceStateLog.get(timestamp));
            }
            // String.valueOf on a String key returns the key unchanged. It would only change a
            // null key, which becomes the text "null".
            for (String type : networkTypeCounts.keySet()) {
                jsonNetwork.put(String.valueOf(type), networkTypeCounts.get(type));
            }
            // The Integer keys are unboxed into int, and get(key) boxes them again for the lookup.
            // Negative readings keep their sign in the name, e.g. -12 becomes "-12".
            for (int key : gsmRssiCounts.keySet()) {
                jsonGSM_RSSI.put(String.valueOf(key), gsmRssiCounts.get(key));
            }
            for (int key : gsmBerCounts.keySet()) {
                jsonGSM_BER.put(String.valueOf(key), gsmBerCounts.get(key));
            }
            for (int key : cdmaDbmCounts.keySet()) {
                jsonCDMA_DBM.put(String.valueOf(key), cdmaDbmCounts.get(key));
            }
            for (int key : cdmaEcioCounts.keySet()) {
                jsonCDMA_ECIO.put(String.valueOf(key), cdmaEcioCounts.get(key));
            }
            for (int key : lteRsrpCounts.keySet()) {
                jsonLTE_RSRP.put(String.valueOf(key), lteRsrpCounts.get(key));
            }
            for (int key : lteRsrqCounts.keySet()) {
                jsonLTE_RSRQ.put(String.valueOf(key), lteRsrqCounts.get(key));
            }
            for (int key : lteRssnrCounts.keySet()) {
                jsonLTE_RSSNR.put(String.valueOf(key), lteRssnrCounts.get(key));
            }
            for (int key : lteCqiCounts.keySet()) {
                jsonLTE_CQI.put(String.valueOf(key), lteCqiCounts.get(key));
            }
            for (int key : nrSsSinrCounts.keySet()) {
                jsonNR_SS_SINR.put(String.valueOf(key), nrSsSinrCounts.get(key));
            }
            for (int key : nrSsRsrqCounts.keySet()) {
                jsonNR_SS_RSRQ.put(String.valueOf(key), nrSsRsrqCounts.get(key));
            }
            for (int key : nrSsRsrpCounts.keySet()) {
                jsonNR_SS_RSRP.put(String.valueOf(key), nrSsRsrpCounts.get(key));
            }
            for (int key : nrCsiSinrCounts.keySet()) {
                jsonNR_CSI_SINR.put(String.valueOf(key), nrCsiSinrCounts.get(key));
            }
            for (int key : nrCsiRsrqCounts.keySet()) {
                jsonNR_CSI_RSRQ.put(String.valueOf(key), nrCsiRsrqCounts.get(key));
            }
            for (int key : nrCsiRsrpCounts.keySet()) {
                jsonNR_CSI_RSRP.put(String.valueOf(key), nrCsiRsrpCounts.get(key));
            }
            for (int key : tdscdmaRsrpCounts.keySet()) {
                jsonTDSCDMA_RSRP.put(String.valueOf(key), tdscdmaRsrpCounts.get(key));
            }
            for (int key : tdscdmaLevelCounts.keySet()) {
                jsonTDSCDMA_LEVEL.put(String.valueOf(key), tdscdmaLevelCounts.get(key));
            }

            // These tables fill the objects whose output keys have no "List" suffix.
            for (int key : gsmLevelCounts.keySet()) {
                gsm_level.put(String.valueOf(key), gsmLevelCounts.get(key));
            }
            for (int key : gsmTimingAdvanceCounts.keySet()) {
                gsm_timing_advance.put(String.valueOf(key), gsmTimingAdvanceCounts.get(key));
            }
            for (int key : evdoSnrCounts.keySet()) {
                evdo_snr.put(String.valueOf(key), evdoSnrCounts.get(key));
            }
            for (int key : cdmaLevelCounts.keySet()) {
                cdma_level.put(String.valueOf(key), cdmaLevelCounts.get(key));
            }
            for (int key : lteRssiCounts.keySet()) {
                lte_rssi.put(String.valueOf(key), lteRssiCounts.get(key));
            }
            for (int key : lteLevelCounts.keySet()) {
                lte_level.put(String.valueOf(key), lteLevelCounts.get(key));
            }
            for (int key : lteTimingAdvanceCounts.keySet()) {
                lte_timing_advance.put(String.valueOf(key), lteTimingAdvanceCounts.get(key));
            }
            for (int key : wcdmaRscpCounts.keySet()) {
                wcdma_rscp.put(String.valueOf(key), wcdmaRscpCounts.get(key));
            }
            for (int key : nrLevelCounts.keySet()) {
                nr_level.put(String.valueOf(key), nrLevelCounts.get(key));
            }

            // LocationHelper.toJson receives the stored copy, which the hasData() check guarantees
            // is non-null. The location is only included when the caller asks for it.
            if (includeLocation) json.put("Location", LocationHelper.toJson(lastLocation));
            // Empty objects are skipped, so a metric that never had a valid reading produces no
            // key at all rather than {}.
            if (jsonSignal.length() > 0)
                json.put("SignalStrengthList", jsonSignal);
            if (jsonService.length() > 0)
                json.put("ServiceStateList", jsonService);
            if (jsonNetwork.length() > 0)
                json.put("NetworkList", jsonNetwork);

            // The first group of metric tables is written under names ending in "List" (one with a
            // lowercase "dBm"). A reader of the output has to match these exact strings.
            if (jsonGSM_RSSI.length() > 0)
                json.put("GSM_RSSIList", jsonGSM_RSSI);
            if (jsonGSM_BER.length() > 0)
                json.put("GSM_BERList", jsonGSM_BER);
            if (jsonCDMA_DBM.length() > 0)
                json.put("CDMA_dBmList", jsonCDMA_DBM);
            if (jsonCDMA_ECIO.length() > 0)
                json.put("CDMA_ECIOList", jsonCDMA_ECIO);
            if (jsonLTE_RSRP.length() > 0)
                json.put("LTE_RSRPList", jsonLTE_RSRP);
            if (jsonLTE_RSRQ.length() > 0)
                json.put("LTE_RSRQList", jsonLTE_RSRQ);
            if (jsonLTE_RSSNR.length() > 0)
                json.put("LTE_RSSNRList", jsonLTE_RSSNR);
            if (jsonLTE_CQI.length() > 0)
                json.put("LTE_CQIList", jsonLTE_CQI);
            // From here on the key names carry no "List" suffix.
            if (jsonNR_SS_SINR.length() > 0)
                json.put("NR_SS_SINR", jsonNR_SS_SINR);
            if (jsonNR_SS_RSRQ.length() > 0)
                json.put("NR_SS_RSRQ", jsonNR_SS_RSRQ);
            if (jsonNR_SS_RSRP.length() > 0)
                json.put("NR_SS_RSRP", jsonNR_SS_RSRP);
            if (jsonNR_CSI_SINR.length() > 0)
                json.put("NR_CSI_SINR", jsonNR_CSI_SINR);
            if (jsonNR_CSI_RSRQ.length() > 0)
                json.put("NR_CSI_RSRQ", jsonNR_CSI_RSRQ);
            if (jsonNR_CSI_RSRP.length() > 0)
                json.put("NR_CSI_RSRP", jsonNR_CSI_RSRP);
            if (jsonTDSCDMA_RSRP.length() > 0)
                json.put("TDSCDMA_RSRP", jsonTDSCDMA_RSRP);
            if (jsonTDSCDMA_LEVEL.length() > 0)
                json.put("TDSCDMA_LEVEL", jsonTDSCDMA_LEVEL);

            // The second group uses upper-case names without a suffix, such as "GSM_LEVEL" and
            // "LTE_TIMING_ADVANCE".
            if (gsm_level.length() > 0)
                json.put("GSM_LEVEL", gsm_level);
            if (gsm_timing_advance.length() > 0)
                json.put("GSM_TIMING_ADVANCE", gsm_timing_advance);
            if (evdo_snr.length() > 0)
                json.put("EVDO_SNR", evdo_snr);
            if (cdma_level.length() > 0)
                json.put("CDMA_LEVEL", cdma_level);
            if (lte_rssi.length() > 0)
                json.put("LTE_RSSI", lte_rssi);
            if (lte_level.length() > 0)
                json.put("LTE_LEVEL", lte_level);
            if (lte_timing_advance.length() > 0)
                json.put("LTE_TIMING_ADVANCE", lte_timing_advance);
            if (wcdma_rscp.length() > 0)
                json.put("WCDMA_RSCP", wcdma_rscp);
            if (nr_level.length() > 0)
                json.put("NR_LEVEL", nr_level);

            } catch (Exception ignore) {

            }

        // Both timestamps go back to -1 even if serialization failed. The next counted sample
        // therefore sets firstSampleTime again, which starts a new window even though the maps
        // still hold the earlier counts.
        firstSampleTime = -1;
        lastUpdateTime = -1;
    }

    /**
     * Each "map != null && !map.isEmpty()" pair is one operand of the || chain, because && binds
     * tighter than ||. The outer parentheses make the final lastLocation check apply to the whole
     * chain. For example, networkTypeCounts holding one entry while lastLocation is null gives
     * false, and the same map with a location set gives true.
     */
    @Override
    public synchronized boolean hasData() {
        // Data counts only when at least one collection is filled and a location is known.
        return (signalStrengthLog != null && !signalStrengthLog.isEmpty() ||
                serviceStateLog != null && !serviceStateLog.isEmpty() ||
                networkTypeCounts != null && !networkTypeCounts.isEmpty() ||

                gsmRssiCounts != null && !gsmRssiCounts.isEmpty() ||
                gsmBerCounts != null && !gsmBerCounts.isEmpty() ||
                cdmaDbmCounts != null && !cdmaDbmCounts.isEmpty() ||
                cdmaEcioCounts != null && !cdmaEcioCounts.isEmpty() ||
                lteRsrpCounts != null && !lteRsrpCounts.isEmpty() ||
                lteRsrqCounts != null && !lteRsrqCounts.isEmpty() ||
                lteRssnrCounts != null && !lteRssnrCounts.isEmpty() ||
                lteCqiCounts != null && !lteCqiCounts.isEmpty() ||
                nrSsSinrCounts != null && !nrSsSinrCounts.isEmpty() ||
                nrSsRsrqCounts != null && !nrSsRsrqCounts.isEmpty() ||
                nrSsRsrpCounts != null && !nrSsRsrpCounts.isEmpty() ||
                nrCsiSinrCounts != null && !nrCsiSinrCounts.isEmpty() ||
                nrCsiRsrqCounts != null && !nrCsiRsrqCounts.isEmpty() ||
                nrCsiRsrpCounts != null && !nrCsiRsrpCounts.isEmpty() ||
                tdscdmaRsrpCounts != null && !tdscdmaRsrpCounts.isEmpty() ||
                tdscdmaLevelCounts != null && !tdscdmaLevelCounts.isEmpty() ||

                gsmLevelCounts != null && !gsmLevelCounts.isEmpty() ||
                gsmTimingAdvanceCounts != null && !gsmTimingAdvanceCounts.isEmpty() ||
                evdoSnrCounts != null && !evdoSnrCounts.isEmpty() ||
                cdmaLevelCounts != null && !cdmaLevelCounts.isEmpty() ||
                lteRssiCounts != null && !lteRssiCounts.isEmpty() ||
                lteLevelCounts != null && !lteLevelCounts.isEmpty() ||
                lteTimingAdvanceCounts != null && !lteTimingAdvanceCounts.isEmpty() ||
                wcdmaRscpCounts != null && !wcdmaRscpCounts.isEmpty() ||
                nrLevelCounts != null && !nrLevelCounts.isEmpty()) &&

                lastLocation != null;


    }

    /**
     * Stores the location and, on a background thread, takes the latest signal values
     * and counts how often each value was seen.
     */
    @Override
    public void recordSample(Location location) {
        // Checking for TERMINATED as well as null lets sampling resume after stop(), because a
        // HandlerThread cannot be restarted once its looper has quit.
        if (signalThread == null || signalThread.getState() == Thread.State.TERMINATED) {
            signalThread = new HandlerThread("SignalStrength");
            // The thread has to be started before getLooper() is called below, since getLooper()
            // waits for the started thread to create its looper.
            signalThread.start();
        }

        // The Location copy constructor keeps a snapshot, so later changes to the caller's object
        // don't alter the stored location.
        lastLocation = new Location(location);
        // A new Handler is made on each call, but every one is bound to the same looper. Posted
        // tasks therefore run one at a time, in the order they were posted.
        Handler signalHandler = new Handler(signalThread.getLooper());

        // post() returns at once and the readings are taken when the task runs. The stored
        // location and the counted values can therefore come from slightly different moments.
        signalHandler.post(new Runnable() {
            @Override
            public void run() {
                // Locks the outer instance, not the Runnable, so this block excludes appendTo(),
                // reset(), hasData() and getData() while it copies and counts.
                synchronized (SignalStrengthWorker.this) {
                    // If reading the snapshot throws partway through, the fields already copied
                    // hold the new values and the rest keep the previous sample's values. The
                    // counting block below still runs with that mix.
                    try {

                        // Both logs are keyed by the time of storing, not by when the snapshot was
                        // taken. A null string adds no entry.
                        if (PassiveMeasurementThread.previousSignal.signalStrengthStr != null)
                            signalStrengthLog.put(System.currentTimeMillis(), PassiveMeasurementThread.previousSignal.signalStrengthStr);
                        if (PassiveMeasurementThread.previousSignal.serviceStateStr != null)
                            serviceStateLog.put(System.currentTimeMillis(), PassiveMeasurementThread.previousSignal.serviceStateStr);
                        // Each reading is copied into its field first so that the counting below
                        // works on one consistent set of values, even if the shared snapshot
                        // changes meanwhile.
                        gsmRssi = PassiveMeasurementThread.previousSignal.gsmRssi;
                        gsmBer = PassiveMeasurementThread.previousSignal.gsmBer;
                        gsmLevel = PassiveMeasurementThread.previousSignal.gsmLevel;
                        gsmTimingAdvance = PassiveMeasurementThread.previousSignal.gsmTimingAdvance;

                        cdmaDbm = PassiveMeasurementThread.previousSignal.cdmaDbm;
                        cdmaEcio = PassiveMeasurementThread.previousSignal.cdmaEcio;
                        evdoSnr = PassiveMeasurementThread.previousSignal.evdoSnr;
                        cdmaLevel = PassiveMeasurementThread.previousSignal.cdmaLevel;

                        tdscdmaRsrp = PassiveMeasurementThread.previousSignal.tdscdmaRsrp;
                        tdscdmaLevel = PassiveMeasurementThread.previousSignal.tdscdmaLevel;

                        wcdmaRscp = PassiveMeasurementThread.previousSignal.wcdmaRscp;

                        lteRsrp = PassiveMeasurementThread.previousSignal.lteRsrp;
                        lteRsrq = PassiveMeasurementThread.previousSignal.lteRsrq;
                        lteRssnr = PassiveMeasurementThread.previousSignal.lteRssnr;
                        lteCqi = PassiveMeasurementThread.previousSignal.lteCqi;
                        lteRssi = PassiveMeasurementThread.previousSignal.lteRssi;
                        lteLevel = PassiveMeasurementThread.previousSignal.lteLevel;
                        lteTimingAdvance = PassiveMeasurementThread.previousSignal.lteTimingAdvance;

                        nrSsSinr = PassiveMeasurementThread.previousSignal.nrSsSinr;
                        nrSsRsrq = PassiveMeasurementThread.previousSignal.nrSsRsrq;
                        nrSsRsrp = PassiveMeasurementThread.previousSignal.nrSsRsrp;
                        nrCsiSinr = PassiveMeasurementThread.previousSignal.nrCsiSinr;
                        nrCsiRsrq = PassiveMeasurementThread.previousSignal.nrCsiRsrq;
                        nrCsiRsrp = PassiveMeasurementThread.previousSignal.nrCsiRsrp;
                        nrLevel = PassiveMeasurementThread.previousSignal.nrLevel;

                    } catch (Exception ignore) {

                    }

                    // A separate try ensures the counts are still updated when the copy step
                    // failed. An exception here stops counting at the point where it occurred, and
                    // the counts updated before it are kept.
                    try {
                        // Only the first counted sample of a window sets this. appendTo() and
                        // reset() put it back to -1.
                        if (firstSampleTime == -1) {
                            firstSampleTime = System.currentTimeMillis();
                        }

                        // The snapshot's numeric network type is turned into a display name
                        // through NetworkUtils, and that name is the counting key.
                        String type = NetworkUtils.getNetworkTypeName(PassiveMeasurementThread.previousSignal.networkType);
                        // Read-increment-write pattern used for every count: an existing count is
                        // unboxed, increased by one and stored back, and a key seen for the first
                        // time starts at 1. For example, a type name counted twice so far goes to
                        // 3.
                        if (networkTypeCounts.containsKey(type)) {
                            int value = networkTypeCounts.get(type);
                            networkTypeCounts.put(type, ++value);
                        } else {
                            networkTypeCounts.put(type, 1);
                        }

                        // Adds a "WIFI" count on top of the cellular type. A sample taken while
                        // Wi-Fi is connected therefore raises two entries, e.g. {cellular type
                        // name=1, WIFI=1} after the first sample.
                        if (NetworkUtils.isWifiConnected(appContext)) {
                            type = "WIFI";
                            if (networkTypeCounts.containsKey(type)) {
                                int value = networkTypeCounts.get(type);
                                networkTypeCounts.put(type, ++value);
                            } else {
                                networkTypeCounts.put(type, 1);
                            }
                        }

                        // Integer.MAX_VALUE means the reading is missing, whether because of the
                        // reset() default or because of the snapshot's value. It is never counted.
                        // Any other value, including 0 or a negative dBm, is counted.
                        if (gsmRssi != Integer.MAX_VALUE) {
                            if (gsmRssiCounts.containsKey(gsmRssi)) {
                                int value = gsmRssiCounts.get(gsmRssi);
                                gsmRssiCounts.put(gsmRssi, ++value);
                            } else {
                                gsmRssiCounts.put(gsmRssi, 1);
                            }
                        }
                        // Same rule for the remaining readings: each one is checked against
                        // Integer.MAX_VALUE on its own, so one missing metric does not stop the
                        // others from being counted.
                        if (gsmBer != Integer.MAX_VALUE) {
                            if (gsmBerCounts.containsKey(gsmBer)) {
                                int value = gsmBerCounts.get(gsmBer);
                                gsmBerCounts.put(gsmBer, ++value);
                            } else {
                                gsmBerCounts.put(gsmBer, 1);
                            }
                        }
                        if (cdmaDbm != Integer.MAX_VALUE) {
                            if (cdmaDbmCounts.containsKey(cdmaDbm)) {
                                int value = cdmaDbmCounts.get(cdmaDbm);
                                cdmaDbmCounts.put(cdmaDbm, ++value);
                            } else {
                                cdmaDbmCounts.put(cdmaDbm, 1);
                            }
                        }
                        if (cdmaEcio != Integer.MAX_VALUE) {
                            if (cdmaEcioCounts.containsKey(cdmaEcio)) {
                                int value = cdmaEcioCounts.get(cdmaEcio);
                                cdmaEcioCounts.put(cdmaEcio, ++value);
                            } else {
                                cdmaEcioCounts.put(cdmaEcio, 1);
                            }
                        }
                        // Example: lteRsrp reads -95 on three samples and is missing on a fourth.
                        // lteRsrpCounts ends as {-95=3} and appendTo() writes "LTE_RSRPList":
                        // {"-95":3}.
                        if (lteRsrp != Integer.MAX_VALUE) {
                            if (lteRsrpCounts.containsKey(lteRsrp)) {
                                int value = lteRsrpCounts.get(lteRsrp);
                                lteRsrpCounts.put(lteRsrp, ++value);
                            } else {
                                lteRsrpCounts.put(lteRsrp, 1);
                            }
                        }
                        if (lteRsrq != Integer.MAX_VALUE) {
                            if (lteRsrqCounts.containsKey(lteRsrq)) {
                                int value = lteRsrqCounts.get(lteRsrq);
                                lteRsrqCounts.put(lteRsrq, ++value);
                            } else {
                                lteRsrqCounts.put(lteRsrq, 1);
                            }
                        }
                        if (lteRssnr != Integer.MAX_VALUE) {
                            if (lteRssnrCounts.containsKey(lteRssnr)) {
                                int value = lteRssnrCounts.get(lteRssnr);
                                lteRssnrCounts.put(lteRssnr, ++value);
                            } else {
                                lteRssnrCounts.put(lteRssnr, 1);
                            }
                        }
                        if (lteCqi != Integer.MAX_VALUE) {
                            if (lteCqiCounts.containsKey(lteCqi)) {
                                int value = lteCqiCounts.get(lteCqi);
                                lteCqiCounts.put(lteCqi, ++value);
                            } else {
                                lteCqiCounts.put(lteCqi, 1);
                            }
                        }
                        if (nrSsSinr != Integer.MAX_VALUE) {
                            if (nrSsSinrCounts.containsKey(nrSsSinr)) {
                                int value = nrSsSinrCounts.get(nrSsSinr);
                                nrSsSinrCounts.put(nrSsSinr, ++value);
                            } else {
                                nrSsSinrCounts.put(nrSsSinr, 1);
                            }
                        }
                        if (nrSsRsrq != Integer.MAX_VALUE) {
                            if (nrSsRsrqCounts.containsKey(nrSsRsrq)) {
                                int value = nrSsRsrqCounts.get(nrSsRsrq);
                                nrSsRsrqCounts.put(nrSsRsrq, ++value);
                            } else {
                                nrSsRsrqCounts.put(nrSsRsrq, 1);
                            }
                        }
                        if (nrSsRsrp != Integer.MAX_VALUE) {
                            if (nrSsRsrpCounts.containsKey(nrSsRsrp)) {
                                int value = nrSsRsrpCounts.get(nrSsRsrp);
                                nrSsRsrpCounts.put(nrSsRsrp, ++value);
                            } else {
                                nrSsRsrpCounts.put(nrSsRsrp, 1);
                            }
                        }
                        if (nrCsiSinr != Integer.MAX_VALUE) {
                            if (nrCsiSinrCounts.containsKey(nrCsiSinr)) {
                                int value = nrCsiSinrCounts.get(nrCsiSinr);
                                nrCsiSinrCounts.put(nrCsiSinr, ++value);
                            } else {
                                nrCsiSinrCounts.put(nrCsiSinr, 1);
                            }
                        }
                        if (nrCsiRsrq != Integer.MAX_VALUE) {
                            if (nrCsiRsrqCounts.containsKey(nrCsiRsrq)) {
                                int value = nrCsiRsrqCounts.get(nrCsiRsrq);
                                nrCsiRsrqCounts.put(nrCsiRsrq, ++value);
                            } else {
                                nrCsiRsrqCounts.put(nrCsiRsrq, 1);
                            }
                        }
                        if (nrCsiRsrp != Integer.MAX_VALUE) {
                            if (nrCsiRsrpCounts.containsKey(nrCsiRsrp)) {
                                int value = nrCsiRsrpCounts.get(nrCsiRsrp);
                                nrCsiRsrpCounts.put(nrCsiRsrp, ++value);
                            } else {
                                nrCsiRsrpCounts.put(nrCsiRsrp, 1);
                            }
                        }

                        // Level readings are counted the same way as the raw measurements, so each
                        // level value gets its own bucket.
                        if (gsmLevel != Integer.MAX_VALUE) {
                            if (gsmLevelCounts.containsKey(gsmLevel)) {
                                int value = gsmLevelCounts.get(gsmLevel);
                                gsmLevelCounts.put(gsmLevel, ++value);
                            } else {
                                gsmLevelCounts.put(gsmLevel, 1);
                            }
                        }
                        // Timing advance values are bucketed per exact value like the others, so a
                        // map can grow by one entry for every distinct value seen.
                        if (gsmTimingAdvance != Integer.MAX_VALUE) {
                            if (gsmTimingAdvanceCounts.containsKey(gsmTimingAdvance)) {
                                int value = gsmTimingAdvanceCounts.get(gsmTimingAdvance);
                                gsmTimingAdvanceCounts.put(gsmTimingAdvance, ++value);
                            } else {
                                gsmTimingAdvanceCounts.put(gsmTimingAdvance, 1);
                            }
                        }
                        if (cdmaLevel != Integer.MAX_VALUE) {
                            if (cdmaLevelCounts.containsKey(cdmaLevel)) {
                                int value = cdmaLevelCounts.get(cdmaLevel);
                                cdmaLevelCounts.put(cdmaLevel, ++value);
                            } else {
                                cdmaLevelCounts.put(cdmaLevel, 1);
                            }
                        }
                        if (evdoSnr != Integer.MAX_VALUE) {
                            if (evdoSnrCounts.containsKey(evdoSnr)) {
                                int value = evdoSnrCounts.get(evdoSnr);
                                evdoSnrCounts.put(evdoSnr, ++value);
                            } else {
                                evdoSnrCounts.put(evdoSnr, 1);
                            }
                        }

                        // From here on come readings that reset() initializes to the sentinel but
                        // that are counted in a different order from their declaration. The order
                        // has no effect on the result, because each map is updated independently.
                        if (tdscdmaRsrp != Integer.MAX_VALUE) {
                            if (tdscdmaRsrpCounts.containsKey(tdscdmaRsrp)) {
                                int value = tdscdmaRsrpCounts.get(tdscdmaRsrp);
                                tdscdmaRsrpCounts.put(tdscdmaRsrp, ++value);
                            } else {
                                tdscdmaRsrpCounts.put(tdscdmaRsrp, 1);
                            }
                        }
                        if (tdscdmaLevel != Integer.MAX_VALUE) {
                            if (tdscdmaLevelCounts.containsKey(tdscdmaLevel)) {
                                int value = tdscdmaLevelCounts.get(tdscdmaLevel);
                                tdscdmaLevelCounts.put(tdscdmaLevel, ++value);
                            } else {
                                tdscdmaLevelCounts.put(tdscdmaLevel, 1);
                            }
                        }


                        if (wcdmaRscp != Integer.MAX_VALUE) {
                            if (wcdmaRscpCounts.containsKey(wcdmaRscp)) {
                                int value = wcdmaRscpCounts.get(wcdmaRscp);
                                wcdmaRscpCounts.put(wcdmaRscp, ++value);
                            } else {
                                wcdmaRscpCounts.put(wcdmaRscp, 1);
                            }
                        }

                        if (lteRssi != Integer.MAX_VALUE) {
                            if (lteRssiCounts.containsKey(lteRssi)) {
                                int value = lteRssiCounts.get(lteRssi);
                                lteRssiCounts.put(lteRssi, ++value);
                            } else {
                                lteRssiCounts.put(lteRssi, 1);
                            }
                        }

                        if (lteLevel != Integer.MAX_VALUE) {
                            if (lteLevelCounts.containsKey(lteLevel)) {
                                int value = lteLevelCounts.get(lteLevel);
                                lteLevelCounts.put(lteLevel, ++value);
                            } else {
                                lteLevelCounts.put(lteLevel, 1);
                            }
                        }

                        if (lteTimingAdvance != Integer.MAX_VALUE) {
                            if (lteTimingAdvanceCounts.containsKey(lteTimingAdvance)) {
                                int value = lteTimingAdvanceCounts.get(lteTimingAdvance);
                                lteTimingAdvanceCounts.put(lteTimingAdvance, ++value);
                            } else {
                                lteTimingAdvanceCounts.put(lteTimingAdvance, 1);
                            }
                        }

                        // Last count of the sample. Whatever exception the earlier steps might
                        // raise, the whole block has either finished or stopped by this point
                        // before the lock is released.
                        if (nrLevel != Integer.MAX_VALUE) {
                            if (nrLevelCounts.containsKey(nrLevel)) {
                                int value = nrLevelCounts.get(nrLevel);
                                nrLevelCounts.put(nrLevel, ++value);
                            } else {
                                nrLevelCounts.put(nrLevel, 1);
                            }
                        }


                    } catch (Exception ignore) {

                    }
                }
            }
        });


    }

    /**
     * Stops the background looper and then calls release(). The collected maps and the stored
     * location stay as they are. A later recordSample() creates a fresh thread.
     */
    @Override
    public void stop() {
        // quit() discards tasks that are still queued, so samples posted shortly before stop() may
        // never be counted.
        if (signalThread != null)
            signalThread.quit();
        release();
    }

    /**
     * Returns the worker to its empty state: timestamps at -1, every reading at the sentinel, and
     * all logs and count maps empty. Because it holds the lock, it cannot interleave with a
     * background counting task.
     */
    @Override
    public synchronized void reset() {
        firstSampleTime = -1;
        lastUpdateTime = -1;

        // A chained assignment evaluates from right to left, so every field listed receives
        // Integer.MAX_VALUE, the value that makes the counting steps skip a reading.
        tdscdmaRsrp = tdscdmaLevel = gsmRssi = gsmBer = gsmLevel = gsmTimingAdvance =
            cdmaDbm = cdmaEcio = cdmaLevel = evdoSnr = wcdmaRscp = lteRsrp = lteRsrq = lteRssnr = lteCqi = lteRssi =
                lteLevel = lteTimingAdvance = nrSsSinr = nrSsRsrq = nrSsRsrp = nrCsiSinr = nrCsiRsrq = nrCsiRsrp = nrLevel = Integer.MAX_VALUE;

        // The null checks matter only for the first call, from the constructor, when no map exists
        // yet. On later calls the old maps are emptied before being replaced.
        if (signalStrengthLog != null)
            signalStrengthLog.clear();
        if (serviceStateLog != null)
            serviceStateLog.clear();
        if (networkTypeCounts != null)
            networkTypeCounts.clear();
        if (gsmRssiCounts != null)
            gsmRssiCounts.clear();

        if (gsmBerCounts != null)
            gsmBerCounts.clear();
        if (cdmaDbmCounts != null)
            cdmaDbmCounts.clear();
        if (cdmaEcioCounts != null)
            cdmaEcioCounts.clear();
        if (lteRsrpCounts != null)
            lteRsrpCounts.clear();
        if (lteRsrqCounts != null)
            lteRsrqCounts.clear();
        if (lteRssnrCounts != null)
            lteRssnrCounts.clear();
        if (lteCqiCounts != null)
            lteCqiCounts.clear();
        if (nrSsSinrCounts != null)
            nrSsSinrCounts.clear();
        if (nrSsRsrqCounts != null)
            nrSsRsrqCounts.clear();
        if (nrSsRsrpCounts != null)
            nrSsRsrpCounts.clear();
        if (nrCsiSinrCounts != null)
            nrCsiSinrCounts.clear();
        if (nrCsiRsrqCounts != null)
            nrCsiRsrqCounts.clear();
        if (nrCsiRsrpCounts != null)
            nrCsiRsrpCounts.clear();
        if (tdscdmaRsrpCounts != null)
            tdscdmaRsrpCounts.clear();
        if (tdscdmaLevelCounts != null)
            tdscdmaLevelCounts.clear();

        if (gsmLevelCounts != null)
            gsmLevelCounts.clear();
        if (gsmTimingAdvanceCounts != null)
            gsmTimingAdvanceCounts.clear();
        if (evdoSnrCounts != null)
            evdoSnrCounts.clear();
        if (cdmaLevelCounts != null)
            cdmaLevelCounts.clear();

        if (lteRssiCounts != null)
            lteRssiCounts.clear();
        if (lteLevelCounts != null)
            lteLevelCounts.clear();
        if (lteTimingAdvanceCounts != null)
            lteTimingAdvanceCounts.clear();
        if (wcdmaRscpCounts != null)
            wcdmaRscpCounts.clear();
        if (nrLevelCounts != null)
            nrLevelCounts.clear();



        // Fresh maps are allocated after clearing, so after reset() every map field is non-null
        // and empty.
        signalStrengthLog = new HashMap<>();
        serviceStateLog = new HashMap<>();
        networkTypeCounts = new HashMap<>();
        gsmRssiCounts = new HashMap<>();

        gsmBerCounts = new HashMap<>();
        cdmaDbmCounts = new HashMap<>();
        cdmaEcioCounts = new HashMap<>();
        lteRsrpCounts = new HashMap<>();
        lteRsrqCounts = new HashMap<>();
        lteRssnrCounts = new HashMap<>();
        lteCqiCounts = new HashMap<>();
        nrSsSinrCounts = new HashMap<>();
        nrSsRsrqCounts = new HashMap<>();
        nrSsRsrpCounts = new HashMap<>();
        nrCsiSinrCounts = new HashMap<>();
        nrCsiRsrqCounts = new HashMap<>();
        nrCsiRsrpCounts = new HashMap<>();
        tdscdmaRsrpCounts = new HashMap<>();
        tdscdmaLevelCounts = new HashMap<>();

        gsmLevelCounts = new HashMap<>();
        gsmTimingAdvanceCounts = new HashMap<>();
        evdoSnrCounts = new HashMap<>();
        cdmaLevelCounts = new HashMap<>();
        lteRssiCounts = new HashMap<>();
        lteLevelCounts = new HashMap<>();
        lteTimingAdvanceCounts = new HashMap<>();
        wcdmaRscpCounts = new HashMap<>();
        nrLevelCounts = new HashMap<>();
    }

    /**
     * Has no body. stop() still calls it after quitting the thread, so any cleanup added here runs
     * on every stop.
     */
    @Override
    public void release() {

    }

    /**
     * Returns the stored copy itself rather than a new one, or null before the first
     * recordSample().
     */
    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * Picks an output form by formatId while holding the lock, so the private builders never read
     * maps that are being updated.
     */
    @Override
    public synchronized Object getData(int formatId) {
        // 0 gives the recorded data as one JSON string, 1 gives a map from output key to
        // JSONObject, and 2 gives the placeholder JSON string.
        switch (formatId) {
            case 0:
                return buildJsonString();
            case 1:
                return buildCountsMap();
            case 2:
                return buildSampleJson();
        }
        // Any other formatId, such as 3 or -1, returns null.
        return null;
    }

    // Builds a JSON string from fixed placeholder values instead of recorded data.
    private String buildSampleJson() {

        // These local maps hold fixed values and none of the recorded fields are read, so the
        // output is the same whatever has been collected.
        HashMap<Long, String> s_SignalStrengthLog = new HashMap<>();
        HashMap<String, Integer> s_NetworkTypeCounts = new HashMap<>();
        HashMap<Integer, Integer> s_SignalCounts = new HashMap<>();

        // Both entries are keyed by the current millisecond. When both calls return the same time,
        // the second put replaces the first and the map holds a single entry.
        s_SignalStrengthLog.put(System.currentTimeMillis(), "str here");
        s_SignalStrengthLog.put(System.currentTimeMillis(), "str here");

        s_NetworkTypeCounts.put("str here1", 111);
        s_NetworkTypeCounts.put("str here2", 111);

        // Every metric table in the result is filled from this one map, so each gets the same
        // {"111":222,"112":333}.
        s_SignalCounts.put(111, 222);
        s_SignalCounts.put(112, 333);

        JSONObject resultObj = new JSONObject();

        JSONObject jsonSignal = new JSONObject();
        JSONObject jsonNetwork = new JSONObject();

        JSONObject jsonGSM_RSSI = new JSONObject();
        JSONObject jsonGSM_BER = new JSONObject();
        JSONObject jsonCDMA_DBM = new JSONObject();
        JSONObject jsonCDMA_ECIO = new JSONObject();
        JSONObject jsonLTE_RSRP = new JSONObject();
        JSONObject jsonLTE_RSRQ = new JSONObject();
        JSONObject jsonLTE_RSSNR = new JSONObject();
        JSONObject jsonLTE_CQI = new JSONObject();
        JSONObject jsonNR_SS_SINR = new JSONObject();
        JSONObject jsonNR_SS_RSRQ = new JSONObject();
        JSONObject jsonNR_SS_RSRP = new JSONObject();
        JSONObject jsonNR_CSI_SINR = new JSONObject();
        JSONObject jsonNR_CSI_RSRQ = new JSONObject();
        JSONObject jsonNR_CSI_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_LEVEL = new JSONObject();

        JSONObject gsm_level = new JSONObject();
        JSONObject gsm_timing_advance = new JSONObject();
        JSONObject evdo_snr = new JSONObject();
        JSONObject cdma_level = new JSONObject();
        JSONObject lte_rssi = new JSONObject();
        JSONObject lte_level = new JSONObject();
        JSONObject lte_timing_advance = new JSONObject();
        JSONObject wcdma_rscp = new JSONObject();
        JSONObject nr_level = new JSONObject();

        // Any exception turns the whole result into null below, rather than returning a partly
        // built object.
        try {

            for (long key : s_SignalStrengthLog.keySet()) {
                jsonSignal.put(String.valueOf(key), s_SignalStrengthLog.get(key));
            }

            for (String key : s_NetworkTypeCounts.keySet()) {
                jsonNetwork.put(String.valueOf(key), s_NetworkTypeCounts.get(key));
            }

            // The same source map is copied once per metric key, giving identical nested objects
            // under different names.
            for (int key : s_SignalCounts.keySet()) {
                jsonGSM_RSSI.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonGSM_BER.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonCDMA_DBM.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonCDMA_ECIO.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonLTE_RSRP.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonLTE_RSRQ.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonLTE_RSSNR.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonLTE_CQI.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonNR_SS_SINR.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonNR_SS_RSRQ.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonNR_SS_RSRP.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonNR_CSI_SINR.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonNR_CSI_RSRQ.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonNR_CSI_RSRP.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonTDSCDMA_RSRP.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                jsonTDSCDMA_LEVEL.put(String.valueOf(key), s_SignalCounts.get(key));
            }

            for (int key : s_SignalCounts.keySet()) {
                gsm_level.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                gsm_timing_advance.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                evdo_snr.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                cdma_level.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                lte_rssi.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                lte_level.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                lte_timing_advance.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                wcdma_rscp.put(String.valueOf(key), s_SignalCounts.get(key));
            }
            for (int key : s_SignalCounts.keySet()) {
                nr_level.put(String.valueOf(key), s_SignalCounts.get(key));
            }

            // Unlike the recorded-data builders, these puts are unconditional, so every metric key
            // appears in the output.
            resultObj.put("GSM_RSSIList", jsonGSM_RSSI);
            resultObj.put("GSM_BERList", jsonGSM_BER);
            resultObj.put("CDMA_dBmList", jsonCDMA_DBM);
            resultObj.put("CDMA_ECIOList", jsonCDMA_ECIO);
            resultObj.put("LTE_RSRPList", jsonLTE_RSRP);
            resultObj.put("LTE_RSRQList", jsonLTE_RSRQ);
            resultObj.put("LTE_RSSNRList", jsonLTE_RSSNR);
            resultObj.put("LTE_CQIList", jsonLTE_CQI);
            resultObj.put("NR_SS_SINR", jsonNR_SS_SINR);
            resultObj.put("NR_SS_RSRQ", jsonNR_SS_RSRQ);
            resultObj.put("NR_SS_RSRP", jsonNR_SS_RSRP);
            resultObj.put("NR_CSI_SINR", jsonNR_CSI_SINR);
            resultObj.put("NR_CSI_RSRQ", jsonNR_CSI_RSRQ);
            resultObj.put("NR_CSI_RSRP", jsonNR_CSI_RSRP);
            resultObj.put("TDSCDMA_RSRP", jsonTDSCDMA_RSRP);
            resultObj.put("TDSCDMA_LEVEL", jsonTDSCDMA_LEVEL);

            resultObj.put("GSM_LEVEL", gsm_level);
            resultObj.put("GSM_TIMING_ADVANCE", gsm_timing_advance);
            resultObj.put("EVDO_SNR", evdo_snr);
            resultObj.put("CDMA_LEVEL", cdma_level);
            resultObj.put("LTE_RSSI", lte_rssi);
            resultObj.put("LTE_LEVEL", lte_level);
            resultObj.put("LTE_TIMING_ADVANCE", lte_timing_advance);
            resultObj.put("WCDMA_RSCP", wcdma_rscp);
            resultObj.put("NR_LEVEL", nr_level);

        } catch (Exception ignore) {
            // Marks failure so that the return statement yields null instead of a string.
            resultObj = null;
        }

        // JSONObject.toString() gives compact JSON text with no line breaks.
        return resultObj != null ? resultObj.toString() : null;
    }

    /**
     * Returns the count tables as a HashMap from output key name to JSONObject, built without
     * touching the timestamps or the maps themselves. Only getData() calls it, which holds the
     * instance lock.
     */
    private HashMap<String, Object> buildCountsMap() {
        // The map starts empty and receives only the keys whose tables have entries. An empty map
        // means no reading has been counted since the last reset().
        HashMap<String, Object> result = new HashMap<>();

        JSONObject jsonSignal = new JSONObject();
        JSONObject jsonNetwork = new JSONObject();

        JSONObject jsonGSM_RSSI = new JSONObject();
        JSONObject jsonGSM_BER = new JSONObject();
        JSONObject jsonCDMA_DBM = new JSONObject();
        JSONObject jsonCDMA_ECIO = new JSONObject();
        JSONObject jsonLTE_RSRP = new JSONObject();
        JSONObject jsonLTE_RSRQ = new JSONObject();
        JSONObject jsonLTE_RSSNR = new JSONObject();
        JSONObject jsonLTE_CQI = new JSONObject();
        JSONObject jsonNR_SS_SINR = new JSONObject();
        JSONObject jsonNR_SS_RSRQ = new JSONObject();
        JSONObject jsonNR_SS_RSRP = new JSONObject();
        JSONObject jsonNR_CSI_SINR = new JSONObject();
        JSONObject jsonNR_CSI_RSRQ = new JSONObject();
        JSONObject jsonNR_CSI_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_LEVEL = new JSONObject();

        JSONObject gsm_level = new JSONObject();
        JSONObject gsm_timing_advance = new JSONObject();
        JSONObject evdo_snr = new JSONObject();
        JSONObject cdma_level = new JSONObject();
        JSONObject lte_rssi = new JSONObject();
        JSONObject lte_level = new JSONObject();
        JSONObject lte_timing_advance = new JSONObject();
        JSONObject wcdma_rscp = new JSONObject();
        JSONObject nr_level = new JSONObject();

        // On an exception the keys added so far stay in result and the map is returned as it
        // stands, not null.
        try {

            // Copies each value-to-count table into its JSONObject, with the int keys turned into
            // decimal strings, e.g. -95 becomes "-95".
            for (int key : gsmRssiCounts.keySet()) {
                jsonGSM_RSSI.put(String.valueOf(key), gsmRssiCounts.get(key));
            }
            for (int key : gsmBerCounts.keySet()) {
                jsonGSM_BER.put(String.valueOf(key), gsmBerCounts.get(key));
            }
            for (int key : cdmaDbmCounts.keySet()) {
                jsonCDMA_DBM.put(String.valueOf(key), cdmaDbmCounts.get(key));
            }
            for (int key : cdmaEcioCounts.keySet()) {
                jsonCDMA_ECIO.put(String.valueOf(key), cdmaEcioCounts.get(key));
            }
            for (int key : lteRsrpCounts.keySet()) {
                jsonLTE_RSRP.put(String.valueOf(key), lteRsrpCounts.get(key));
            }
            for (int key : lteRsrqCounts.keySet()) {
                jsonLTE_RSRQ.put(String.valueOf(key), lteRsrqCounts.get(key));
            }
            for (int key : lteRssnrCounts.keySet()) {
                jsonLTE_RSSNR.put(String.valueOf(key), lteRssnrCounts.get(key));
            }
            for (int key : lteCqiCounts.keySet()) {
                jsonLTE_CQI.put(String.valueOf(key), lteCqiCounts.get(key));
            }
            for (int key : nrSsSinrCounts.keySet()) {
                jsonNR_SS_SINR.put(String.valueOf(key), nrSsSinrCounts.get(key));
            }
            for (int key : nrSsRsrqCounts.keySet()) {
                jsonNR_SS_RSRQ.put(String.valueOf(key), nrSsRsrqCounts.get(key));
            }
            for (int key : nrSsRsrpCounts.keySet()) {
                jsonNR_SS_RSRP.put(String.valueOf(key), nrSsRsrpCounts.get(key));
            }
            for (int key : nrCsiSinrCounts.keySet()) {
                jsonNR_CSI_SINR.put(String.valueOf(key), nrCsiSinrCounts.get(key));
            }
            for (int key : nrCsiRsrqCounts.keySet()) {
                jsonNR_CSI_RSRQ.put(String.valueOf(key), nrCsiRsrqCounts.get(key));
            }
            for (int key : nrCsiRsrpCounts.keySet()) {
                jsonNR_CSI_RSRP.put(String.valueOf(key), nrCsiRsrpCounts.get(key));
            }
            for (int key : tdscdmaRsrpCounts.keySet()) {
                jsonTDSCDMA_RSRP.put(String.valueOf(key), tdscdmaRsrpCounts.get(key));
            }
            for (int key : tdscdmaLevelCounts.keySet()) {
                jsonTDSCDMA_LEVEL.put(String.valueOf(key), tdscdmaLevelCounts.get(key));
            }

            for (int key : gsmLevelCounts.keySet()) {
                gsm_level.put(String.valueOf(key), gsmLevelCounts.get(key));
            }
            for (int key : gsmTimingAdvanceCounts.keySet()) {
                gsm_timing_advance.put(String.valueOf(key), gsmTimingAdvanceCounts.get(key));
            }
            for (int key : evdoSnrCounts.keySet()) {
                evdo_snr.put(String.valueOf(key), evdoSnrCounts.get(key));
            }
            for (int key : cdmaLevelCounts.keySet()) {
                cdma_level.put(String.valueOf(key), cdmaLevelCounts.get(key));
            }
            for (int key : lteRssiCounts.keySet()) {
                lte_rssi.put(String.valueOf(key), lteRssiCounts.get(key));
            }
            for (int key : lteLevelCounts.keySet()) {
                lte_level.put(String.valueOf(key), lteLevelCounts.get(key));
            }
            for (int key : lteTimingAdvanceCounts.keySet()) {
                lte_timing_advance.put(String.valueOf(key), lteTimingAdvanceCounts.get(key));
            }
            for (int key : wcdmaRscpCounts.keySet()) {
                wcdma_rscp.put(String.valueOf(key), wcdmaRscpCounts.get(key));
            }
            for (int key : nrLevelCounts.keySet()) {
                nr_level.put(String.valueOf(key), nrLevelCounts.get(key));
            }

            if (jsonSignal.length() > 0)
                result.put("SignalStrengthList", jsonSignal);
            if (jsonNetwork.length() > 0)
                result.put("NetworkList", jsonNetwork);

            // The key names match the ones appendTo() writes, so both outputs can be read with the
            // same names.
            if (jsonGSM_RSSI.length() > 0)
                result.put("GSM_RSSIList", jsonGSM_RSSI);
            if (jsonGSM_BER.length() > 0)
                result.put("GSM_BERList", jsonGSM_BER);
            if (jsonCDMA_DBM.length() > 0)
                result.put("CDMA_dBmList", jsonCDMA_DBM);
            if (jsonCDMA_ECIO.length() > 0)
                result.put("CDMA_ECIOList", jsonCDMA_ECIO);
            if (jsonLTE_RSRP.length() > 0)
                result.put("LTE_RSRPList", jsonLTE_RSRP);
            if (jsonLTE_RSRQ.length() > 0)
                result.put("LTE_RSRQList", jsonLTE_RSRQ);
            if (jsonLTE_RSSNR.length() > 0)
                result.put("LTE_RSSNRList", jsonLTE_RSSNR);
            if (jsonLTE_CQI.length() > 0)
                result.put("LTE_CQIList", jsonLTE_CQI);
            if (jsonNR_SS_SINR.length() > 0)
                result.put("NR_SS_SINR", jsonNR_SS_SINR);
            if (jsonNR_SS_RSRQ.length() > 0)
                result.put("NR_SS_RSRQ", jsonNR_SS_RSRQ);
            if (jsonNR_SS_RSRP.length() > 0)
                result.put("NR_SS_RSRP", jsonNR_SS_RSRP);
            if (jsonNR_CSI_SINR.length() > 0)
                result.put("NR_CSI_SINR", jsonNR_CSI_SINR);
            if (jsonNR_CSI_RSRQ.length() > 0)
                result.put("NR_CSI_RSRQ", jsonNR_CSI_RSRQ);
            if (jsonNR_CSI_RSRP.length() > 0)
                result.put("NR_CSI_RSRP", jsonNR_CSI_RSRP);
            if (jsonTDSCDMA_RSRP.length() > 0)
                result.put("TDSCDMA_RSRP", jsonTDSCDMA_RSRP);
            if (jsonTDSCDMA_LEVEL.length() > 0)
                result.put("TDSCDMA_LEVEL", jsonTDSCDMA_LEVEL);

            if (gsm_level.length() > 0)
                result.put("GSM_LEVEL", gsm_level);
            if (gsm_timing_advance.length() > 0)
                result.put("GSM_TIMING_ADVANCE", gsm_timing_advance);
            if (evdo_snr.length() > 0)
                result.put("EVDO_SNR", evdo_snr);
            if (cdma_level.length() > 0)
                result.put("CDMA_LEVEL", cdma_level);
            if (lte_rssi.length() > 0)
                result.put("LTE_RSSI", lte_rssi);
            if (lte_level.length() > 0)
                result.put("LTE_LEVEL", lte_level);
            if (lte_timing_advance.length() > 0)
                result.put("LTE_TIMING_ADVANCE", lte_timing_advance);
            if (wcdma_rscp.length() > 0)
                result.put("WCDMA_RSCP", wcdma_rscp);
            if (nr_level.length() > 0)
                result.put("NR_LEVEL", nr_level);

        } catch (Exception ignore) {

        }

        // Always returns a map, never null, even when the copy step failed.
        return result;
    }

    /**
     * This builder holds the same content as appendTo(), returned as one JSON string. It does not
     * reset the timestamps.
     */
    private String buildJsonString() {

        // Reads the same logs and count maps as appendTo(). It adds no "Location" key and leaves
        // the maps and timestamps untouched.
        JSONObject jsonSignal = new JSONObject();
        JSONObject jsonService = new JSONObject();
        JSONObject jsonNetwork = new JSONObject();

        JSONObject jsonGSM_RSSI = new JSONObject();
        JSONObject jsonGSM_BER = new JSONObject();
        JSONObject jsonCDMA_DBM = new JSONObject();
        JSONObject jsonCDMA_ECIO = new JSONObject();
        JSONObject jsonLTE_RSRP = new JSONObject();
        JSONObject jsonLTE_RSRQ = new JSONObject();
        JSONObject jsonLTE_RSSNR = new JSONObject();
        JSONObject jsonLTE_CQI = new JSONObject();
        JSONObject jsonNR_SS_SINR = new JSONObject();
        JSONObject jsonNR_SS_RSRQ = new JSONObject();
        JSONObject jsonNR_SS_RSRP = new JSONObject();
        JSONObject jsonNR_CSI_SINR = new JSONObject();
        JSONObject jsonNR_CSI_RSRQ = new JSONObject();
        JSONObject jsonNR_CSI_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_RSRP = new JSONObject();
        JSONObject jsonTDSCDMA_LEVEL = new JSONObject();

        JSONObject gsm_level = new JSONObject();
        JSONObject gsm_timing_advance = new JSONObject();
        JSONObject evdo_snr = new JSONObject();
        JSONObject cdma_level = new JSONObject();
        JSONObject lte_rssi = new JSONObject();
        JSONObject lte_level = new JSONObject();
        JSONObject lte_timing_advance = new JSONObject();
        JSONObject wcdma_rscp = new JSONObject();
        JSONObject nr_level = new JSONObject();

        // The top-level object that is turned into the returned string. It is replaced with null
        // if any put fails.
        JSONObject resultObj = new JSONObject();

        // Any exception during copying discards the whole result, unlike buildCountsMap(), which
        // keeps what it has.
        try {
            // The service-state log is copied before the signal log here. The JSON content does
            // not depend on this order.
            for (Long timestamp : serviceStateLog.keySet()) {
                jsonService.put(String.valueOf(timestamp), serviceStateLog.get(timestamp));
            }
            for (Long timestamp : signalStrengthLog.keySet()) {
                jsonSignal.put(String.valueOf(timestamp), signalStrengthLog.get(timestamp));
            }

            for (String type : networkTypeCounts.keySet()) {
                jsonNetwork.put(String.valueOf(type), networkTypeCounts.get(type));
            }

            for (int key : gsmRssiCounts.keySet()) {
                jsonGSM_RSSI.put(String.valueOf(key), gsmRssiCounts.get(key));
            }
            for (int key : gsmBerCounts.keySet()) {
                jsonGSM_BER.put(String.valueOf(key), gsmBerCounts.get(key));
            }
            for (int key : cdmaDbmCounts.keySet()) {
                jsonCDMA_DBM.put(String.valueOf(key), cdmaDbmCounts.get(key));
            }
            for (int key : cdmaEcioCounts.keySet()) {
                jsonCDMA_ECIO.put(String.valueOf(key), cdmaEcioCounts.get(key));
            }
            for (int key : lteRsrpCounts.keySet()) {
                jsonLTE_RSRP.put(String.valueOf(key), lteRsrpCounts.get(key));
            }
            for (int key : lteRsrqCounts.keySet()) {
                jsonLTE_RSRQ.put(String.valueOf(key), lteRsrqCounts.get(key));
            }
            for (int key : lteRssnrCounts.keySet()) {
                jsonLTE_RSSNR.put(String.valueOf(key), lteRssnrCounts.get(key));
            }
            for (int key : lteCqiCounts.keySet()) {
                jsonLTE_CQI.put(String.valueOf(key), lteCqiCounts.get(key));
            }
            for (int key : nrSsSinrCounts.keySet()) {
                jsonNR_SS_SINR.put(String.valueOf(key), nrSsSinrCounts.get(key));
            }
            for (int key : nrSsRsrqCounts.keySet()) {
                jsonNR_SS_RSRQ.put(String.valueOf(key), nrSsRsrqCounts.get(key));
            }
            for (int key : nrSsRsrpCounts.keySet()) {
                jsonNR_SS_RSRP.put(String.valueOf(key), nrSsRsrpCounts.get(key));
            }
            for (int key : nrCsiSinrCounts.keySet()) {
                jsonNR_CSI_SINR.put(String.valueOf(key), nrCsiSinrCounts.get(key));
            }
            for (int key : nrCsiRsrqCounts.keySet()) {
                jsonNR_CSI_RSRQ.put(String.valueOf(key), nrCsiRsrqCounts.get(key));
            }
            for (int key : nrCsiRsrpCounts.keySet()) {
                jsonNR_CSI_RSRP.put(String.valueOf(key), nrCsiRsrpCounts.get(key));
            }
            for (int key : tdscdmaRsrpCounts.keySet()) {
                jsonTDSCDMA_RSRP.put(String.valueOf(key), tdscdmaRsrpCounts.get(key));
            }
            for (int key : tdscdmaLevelCounts.keySet()) {
                jsonTDSCDMA_LEVEL.put(String.valueOf(key), tdscdmaLevelCounts.get(key));
            }

            for (int key : gsmLevelCounts.keySet()) {
                gsm_level.put(String.valueOf(key), gsmLevelCounts.get(key));
            }
            for (int key : gsmTimingAdvanceCounts.keySet()) {
                gsm_timing_advance.put(String.valueOf(key), gsmTimingAdvanceCounts.get(key));
            }
            for (int key : evdoSnrCounts.keySet()) {
                evdo_snr.put(String.valueOf(key), evdoSnrCounts.get(key));
            }
            for (int key : cdmaLevelCounts.keySet()) {
                cdma_level.put(String.valueOf(key), cdmaLevelCounts.get(key));
            }
            for (int key : lteRssiCounts.keySet()) {
                lte_rssi.put(String.valueOf(key), lteRssiCounts.get(key));
            }
            for (int key : lteLevelCounts.keySet()) {
                lte_level.put(String.valueOf(key), lteLevelCounts.get(key));
            }
            for (int key : lteTimingAdvanceCounts.keySet()) {
                lte_timing_advance.put(String.valueOf(key), lteTimingAdvanceCounts.get(key));
            }
            for (int key : wcdmaRscpCounts.keySet()) {
                wcdma_rscp.put(String.valueOf(key), wcdmaRscpCounts.get(key));
            }
            for (int key : nrLevelCounts.keySet()) {
                nr_level.put(String.valueOf(key), nrLevelCounts.get(key));
            }

            // Only non-empty tables are added. With no data the result is the string "{}", not
            // null.
            if (jsonSignal.length() > 0)
                resultObj.put("SignalStrengthList", jsonSignal);
            if (jsonService.length() > 0)
                resultObj.put("ServiceStateList", jsonService);
            if (jsonNetwork.length() > 0)
                resultObj.put("NetworkList", jsonNetwork);

            if (jsonGSM_RSSI.length() > 0)
                resultObj.put("GSM_RSSIList", jsonGSM_RSSI);
            if (jsonGSM_BER.length() > 0)
                resultObj.put("GSM_BERList", jsonGSM_BER);
            if (jsonCDMA_DBM.length() > 0)
                resultObj.put("CDMA_dBmList", jsonCDMA_DBM);
            if (jsonCDMA_ECIO.length() > 0)
                resultObj.put("CDMA_ECIOList", jsonCDMA_ECIO);
            if (jsonLTE_RSRP.length() > 0)
                resultObj.put("LTE_RSRPList", jsonLTE_RSRP);
            if (jsonLTE_RSRQ.length() > 0)
                resultObj.put("LTE_RSRQList", jsonLTE_RSRQ);
            if (jsonLTE_RSSNR.length() > 0)
                resultObj.put("LTE_RSSNRList", jsonLTE_RSSNR);
            if (jsonLTE_CQI.length() > 0)
                resultObj.put("LTE_CQIList", jsonLTE_CQI);
            if (jsonNR_SS_SINR.length() > 0)
                resultObj.put("NR_SS_SINR", jsonNR_SS_SINR);
            if (jsonNR_SS_RSRQ.length() > 0)
                resultObj.put("NR_SS_RSRQ", jsonNR_SS_RSRQ);
            if (jsonNR_SS_RSRP.length() > 0)
                resultObj.put("NR_SS_RSRP", jsonNR_SS_RSRP);
            if (jsonNR_CSI_SINR.length() > 0)
                resultObj.put("NR_CSI_SINR", jsonNR_CSI_SINR);
            if (jsonNR_CSI_RSRQ.length() > 0)
                resultObj.put("NR_CSI_RSRQ", jsonNR_CSI_RSRQ);
            if (jsonNR_CSI_RSRP.length() > 0)
                resultObj.put("NR_CSI_RSRP", jsonNR_CSI_RSRP);
            if (jsonTDSCDMA_RSRP.length() > 0)
                resultObj.put("TDSCDMA_RSRP", jsonTDSCDMA_RSRP);
            if (jsonTDSCDMA_LEVEL.length() > 0)
                resultObj.put("TDSCDMA_LEVEL", jsonTDSCDMA_LEVEL);

            if (gsm_level.length() > 0)
                resultObj.put("GSM_LEVEL", gsm_level);
            if (gsm_timing_advance.length() > 0)
                resultObj.put("GSM_TIMING_ADVANCE", gsm_timing_advance);
            if (evdo_snr.length() > 0)
                resultObj.put("EVDO_SNR", evdo_snr);
            if (cdma_level.length() > 0)
                resultObj.put("CDMA_LEVEL", cdma_level);
            if (lte_rssi.length() > 0)
                resultObj.put("LTE_RSSI", lte_rssi);
            if (lte_level.length() > 0)
                resultObj.put("LTE_LEVEL", lte_level);
            if (lte_timing_advance.length() > 0)
                resultObj.put("LTE_TIMING_ADVANCE", lte_timing_advance);
            if (wcdma_rscp.length() > 0)
                resultObj.put("WCDMA_RSCP", wcdma_rscp);
            if (nr_level.length() > 0)
                resultObj.put("NR_LEVEL", nr_level);


        } catch (Exception ignore) {
            // Causes the method to return null. getData(0) then returns null as well.
            resultObj = null;
        }

        // A non-null result is serialized as compact JSON text, e.g.
        // {"NetworkList":{...},"LTE_RSRPList":{"-95":3}}.
        return resultObj != null ? resultObj.toString() : null;
    }

    /**
     * Returns the same text that recordSample() gives the HandlerThread as its name.
     */
    @Override
    public String getName() {
        return "SignalStrength";
    }
}
