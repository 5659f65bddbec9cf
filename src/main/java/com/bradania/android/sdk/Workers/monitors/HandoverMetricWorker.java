/*
 * Counts mobile handovers by comparing each cell reading with the one before it, and reports the
 * counts as JSON or a map. updateCounters copies the location on the caller's thread. It then
 * posts the comparison to a background HandlerThread that is started when first needed. That task
 * reads call state, data state, radio type, cell id and channel, raises every counter whose rule
 * matches, and stores the current values as the previous ones. The task, appendTo, hasData,
 * getData and reset all lock the worker, so a count never runs in the middle of a read or a reset.
 * Counters only grow until reset() zeroes them; appendTo clears only the timestamps.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.cell.CellState;
import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Reported under the name "MobilityAndHOs", which also names the background thread that does the
 * counting.
 */
public class HandoverMetricWorker implements Worker {

    private Context context;
    /**
     * Copy of the newest non-null location given to updateCounters. It stays null until the first
     * one arrives, and while it is null hasData is false whatever the counters hold.
     */
    private Location lastLocation = null;

    /**
     * Values of the sample being compared. They are written only inside the posted task, under the
     * worker's lock.
     */
    private int dataState;
    private int callState;
    private int cellId;
    private int radioTech;
    private int channelNumber;

    /**
     * Voice counters need a call state other than CALL_STATE_IDLE and a data state other than
     * DATA_CONNECTED. Data counters need CALL_STATE_IDLE and DATA_CONNECTED. A sample with an idle
     * call and no data connection raises nothing, and neither does one with an active call while
     * data is connected.
     */
    private int voiceIntraFreqGsm, voiceIntraFreq3g, voiceIntraFreqLte;
    private int dataIntraFreqGsm, dataIntraFreq3g, dataIntraFreqLte;
    private int voiceInterFreq3g, voiceInterFreqLte;
    private int dataInterFreq3g, dataInterFreqLte;
    /**
     * SRVCC counters are the voice moves from the 4G group down to 2G or 3G. No counter exists for
     * a voice move up into 4G.
     */
    private int voiceInterRat2g3g, voiceInterRat3g2g, srvcc4g2g, srvcc4g3g;
    private int dataInterRat2g3g, dataInterRat2g4g, dataInterRat3g2g, dataInterRat3g4g, dataInterRat4g2g, dataInterRat4g3g;

    /**
     * Last known cell id, radio type and channel. Each new sample is compared against these, so at
     * least two usable samples are needed before any counter can rise.
     */
    private int prevCellId, prevRadioTech, prevChannelNumber;

    /**
     * startTime is set by the first usable sample after a reset or a report. appendTo sets
     * lastUpdateTime and then clears both timestamps back to -1 before it returns.
     */
    private volatile long startTime = -1;
    private volatile long lastUpdateTime = -1;

    /**
     * The previous cell id, channel and radio technology start as unknown (-1 and Integer.MAX_VALUE),
     * so the first sample can only set a baseline. reset() leaves these previous values as they
     * are.
     */
    public HandoverMetricWorker(Context context) {
        // The application context is tied to the process rather than to the caller's component, so
        // keeping it does not hold that component alive.
        this.context = context.getApplicationContext();
        prevChannelNumber = Integer.MAX_VALUE;
        prevCellId = -1;
        prevRadioTech = -1;

        // Zeroes all counters and both timestamps.
        reset();
    }

    /**
     * Writes nothing when hasData is false. Otherwise it puts the location under "Location" if
     * withLocation is set, then each non-zero counter under the same keys that getData uses. For
     * example, if only srvcc4g3g is 2, res gains "SRVCC_4g3g": 2. An exception from put stops the
     * writing and leaves res partly filled, but the timestamps are still cleared.
     */
    @Override
    public synchronized void appendTo(JSONObject res, boolean withLocation) {
        if (!hasData()) {
            return;
        }
        lastUpdateTime = System.currentTimeMillis();
        try {
            if (withLocation) {
                res.put("Location", LocationHelper.toJson(lastLocation));
            }
            if (voiceIntraFreqGsm != 0) res.put("voiceIntraFreqHO_gsm", voiceIntraFreqGsm);
            if (voiceIntraFreq3g != 0) res.put("voiceIntraFreqHO_3g", voiceIntraFreq3g);
            if (voiceIntraFreqLte != 0) res.put("voiceIntraFreqHO_lte", voiceIntraFreqLte);
            if (dataIntraFreqGsm != 0) res.put("dataIntraFreqHO_gsm", dataIntraFreqGsm);
            if (dataIntraFreq3g != 0) res.put("dataIntraFreqHO_3g", dataIntraFreq3g);
            if (dataIntraFreqLte != 0) res.put("dataIntraFreqHO_lte", dataIntraFreqLte);
            if (voiceInterFreq3g != 0) res.put("voiceInterFreqHO_3g", voiceInterFreq3g);
            if (voiceInterFreqLte != 0) res.put("voiceInterFreqHO_lte", voiceInterFreqLte);
            if (dataInterFreq3g != 0) res.put("dataInterFreqHO_3g", dataInterFreq3g);
            if (dataInterFreqLte != 0) res.put("dataInterFreqHO_lte", dataInterFreqLte);
            if (voiceInterRat2g3g != 0) res.put("voiceInterRATHO_2g3g", voiceInterRat2g3g);
            if (voiceInterRat3g2g != 0) res.put("voiceInterRATHO_3g2g", voiceInterRat3g2g);
            if (srvcc4g2g != 0) res.put("SRVCC_4g2g", srvcc4g2g);
            if (srvcc4g3g != 0) res.put("SRVCC_4g3g", srvcc4g3g);
            if (dataInterRat2g3g != 0) res.put("dataInterRATHO_2g3g", dataInterRat2g3g);
            if (dataInterRat2g4g != 0) res.put("dataInterRATHO_2g4g", dataInterRat2g4g);
            if (dataInterRat3g2g != 0) res.put("dataInterRATHO_3g2g", dataInterRat3g2g);
            if (dataInterRat3g4g != 0) res.put("dataInterRATHO_3g4g", dataInterRat3g4g);
            if (dataInterRat4g2g != 0) res.put("dataInterRATHO_4g2g", dataInterRat4g2g);
            if (dataInterRat4g3g != 0) res.put("dataInterRATHO_4g3g", dataInterRat4g3g);
        } catch (Exception ignore) {
        }
        // The counters are not zeroed here, so a later report repeats these totals plus anything
        // counted since; only reset() starts them from zero.
        startTime = -1;
        lastUpdateTime = -1;
    }

    @Override
    public String getName() {
        return "MobilityAndHOs";
    }

    /**
     * Adds all twenty counters and also needs a recorded location. The counters start at zero and
     * only ever increase, so a positive sum means at least one key would be written by appendTo.
     */
    @Override
    public synchronized boolean hasData() {
        return (
            (voiceIntraFreqGsm + voiceIntraFreq3g + voiceIntraFreqLte +
                dataIntraFreqGsm + dataIntraFreq3g + dataIntraFreqLte +
                voiceInterFreq3g + voiceInterFreqLte + dataInterFreq3g + dataInterFreqLte +
                voiceInterRat2g3g + voiceInterRat3g2g + srvcc4g2g + srvcc4g3g +
                dataInterRat2g3g + dataInterRat2g4g + dataInterRat3g2g + dataInterRat3g4g + dataInterRat4g2g + dataInterRat4g3g
            ) > 0 && lastLocation != null
        );
    }


    /**
     * Started the first time it is needed. It is started again after stop() once the old thread
     * has fully terminated.
     */
    private HandlerThread thread;
    /**
     * A null location is dropped outright: nothing is copied, posted or counted. The CellState may
     * be null, and then the task falls back to PassiveMeasurementThread.previousSignal.
     */
    public void updateCounters(final Location location, final CellState cellState) {
        if (location == null) {
            return;
        }

        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new HandlerThread("MobilityAndHOs");
            thread.start();
        }
        // The copy is made before posting, so hasData can see a location even when the posted task
        // later returns without counting. That happens below API 17 or when a state is unknown.
        lastLocation = new Location(location);
        // Every call makes a new Handler on the same looper. Posted tasks run one at a time in the
        // order they were posted, so samples are compared in the order they were given.
        final Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The same lock as appendTo, hasData, getData and reset, so counters and previous
                // values never change while those run.
                synchronized (HandoverMetricWorker.this) {
                    try {

                        // JELLY_BEAN_MR1 is API level 17. Below it the location is still stored,
                        // but no counter or previous value changes.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            return;
                        }

                        // If both the argument and previousSignal are null, reading signal's
                        // fields throws a NullPointerException. The catch below absorbs it and the
                        // sample is dropped with no state change.
                        CellState signal = cellState;
                        if (cellState == null) {
                            signal = PassiveMeasurementThread.previousSignal;
                        }

                        dataState = signal.dataState;
                        callState = signal.callState;
                        radioTech = signal.networkType;

                        // Integer.MAX_VALUE marks an unknown state. Returning here skips the
                        // update of the previous values, so the next sample is compared against
                        // the last fully known one.
                        if (dataState == Integer.MAX_VALUE || radioTech == Integer.MAX_VALUE || callState == Integer.MAX_VALUE) {
                            return;
                        }

                        if (startTime == -1) {
                            startTime = System.currentTimeMillis();
                        }

                        // CellState marks an unknown cell with Integer.MAX_VALUE; here -1 stands for it.
                        cellId = signal.cellId == Integer.MAX_VALUE ? -1 : signal.cellId;
                        // Integer.MAX_VALUE is kept as the marker for an unknown channel. The
                        // checks below treat it as never matching.
                        channelNumber = signal.channelNumber;



                        // Same radio technology and a changed cell id: intra-frequency handovers.
                        if (prevCellId != -1 && cellId != -1 && cellId != prevCellId && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType2G(radioTech)) {
                            voiceIntraFreqGsm++;
                        }
                        // The 3G and LTE intra-frequency checks also need a known and unchanged channel
                        // on both sides; the GSM check above does not look at the channel.
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber == channelNumber && prevCellId != -1 && cellId != -1 && cellId != prevCellId && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType3G(radioTech)) {
                            voiceIntraFreq3g++;
                        }
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber == channelNumber && prevCellId != -1 && cellId != -1 && cellId != prevCellId && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType4G(radioTech)) {
                            voiceIntraFreqLte++;
                        }

                        // Example: previous cell 100 and current cell 200 on the same 2G network
                        // type, with the call idle and data connected, raise dataIntraFreqGsm by
                        // one. The same change during a call with data not connected raises
                        // voiceIntraFreqGsm instead.
                        if (prevCellId != -1 && cellId != -1 && cellId != prevCellId && prevRadioTech == radioTech && NetworkUtils.isNetworkType2G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataIntraFreqGsm++;
                        }
                        // For 3G and LTE, a cell change on an unchanged channel counts as
                        // intra-frequency. A cell change that comes with a channel change is
                        // counted only by the inter-frequency checks below.
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber == channelNumber && prevCellId != -1 && cellId != -1 && cellId != prevCellId && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType3G(radioTech)) {
                            dataIntraFreq3g++;
                        }
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber == channelNumber && prevCellId != -1 && cellId != -1 && cellId != prevCellId && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType4G(radioTech)) {
                            dataIntraFreqLte++;
                        }

                        // Same radio technology and a changed channel: inter-frequency handovers.
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber != channelNumber && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType3G(radioTech)) {
                            // These checks ignore the cell id, so a channel change counts even
                            // while the cell id is unknown. Example: channel 10 then 20 on the
                            // same 4G type, with a call active and data not connected, raises
                            // voiceInterFreqLte. A 2G channel change has no counter.
                            voiceInterFreq3g++;
                        }
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber != channelNumber && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType4G(radioTech)) {
                            voiceInterFreqLte++;
                        }

                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber != channelNumber && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType3G(radioTech)) {
                            dataInterFreq3g++;
                        }
                        if (prevChannelNumber != Integer.MAX_VALUE && channelNumber != Integer.MAX_VALUE && prevChannelNumber != channelNumber && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED && prevRadioTech == radioTech && NetworkUtils.isNetworkType4G(radioTech)) {
                            dataInterFreqLte++;
                        }


                        // A changed radio technology group: inter-RAT handovers for voice and data, and SRVCC.
                        if (NetworkUtils.isNetworkType2G(prevRadioTech) && NetworkUtils.isNetworkType3G(radioTech) && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            // Inter-RAT checks look only at the previous and current radio type
                            // groups, not at cell or channel. Example: a 4G type followed by a 3G
                            // type raises srvcc4g3g during a call with data not connected. With
                            // the call idle and data connected, the same move raises
                            // dataInterRat4g3g.
                            voiceInterRat2g3g++;
                        }
                        if (NetworkUtils.isNetworkType2G(radioTech) && NetworkUtils.isNetworkType3G(prevRadioTech) && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            voiceInterRat3g2g++;
                        }

                        if (NetworkUtils.isNetworkType4G(prevRadioTech) && NetworkUtils.isNetworkType2G(radioTech) && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            srvcc4g2g++;
                        }
                        if (NetworkUtils.isNetworkType4G(prevRadioTech) && NetworkUtils.isNetworkType3G(radioTech) && callState != TelephonyManager.CALL_STATE_IDLE && dataState != TelephonyManager.DATA_CONNECTED) {
                            srvcc4g3g++;
                        }

                        // Data moves are counted in every direction between the three groups,
                        // giving six counters, while voice has only 2G to 3G, 3G to 2G and the two
                        // SRVCC moves.
                        if (NetworkUtils.isNetworkType2G(prevRadioTech) && NetworkUtils.isNetworkType3G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataInterRat2g3g++;
                        }
                        if (NetworkUtils.isNetworkType2G(prevRadioTech) && NetworkUtils.isNetworkType4G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataInterRat2g4g++;
                        }
                        if (NetworkUtils.isNetworkType3G(prevRadioTech) && NetworkUtils.isNetworkType2G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataInterRat3g2g++;
                        }
                        if (NetworkUtils.isNetworkType3G(prevRadioTech) && NetworkUtils.isNetworkType4G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataInterRat3g4g++;
                        }
                        if (NetworkUtils.isNetworkType4G(prevRadioTech) && NetworkUtils.isNetworkType2G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataInterRat4g2g++;
                        }
                        if (NetworkUtils.isNetworkType4G(prevRadioTech) && NetworkUtils.isNetworkType3G(radioTech) && callState == TelephonyManager.CALL_STATE_IDLE && dataState == TelephonyManager.DATA_CONNECTED) {
                            dataInterRat4g3g++;
                        }

                        prevRadioTech = radioTech;
                        // A sample with no channel (Integer.MAX_VALUE) or no cell id (-1) keeps the last
                        // known value, so a gap in readings does not hide a later change. The radio
                        // technology is always replaced, even when the new value is unknown.
                        if (channelNumber != Integer.MAX_VALUE) {
                            prevChannelNumber = channelNumber;
                        }
                        if (cellId != -1) {
                            prevCellId = cellId;
                        }

                    } catch (Exception ignored) {
                    }
                }
            }
        });


    }

    /**
     * Passes no cell state, so counting relies entirely on PassiveMeasurementThread.previousSignal
     * for this sample.
     */
    @Override
    public void recordSample(Location location) {
        updateCounters(location, null);
    }

    /**
     * HandlerThread.quit ends the looper without running tasks still queued, so samples posted but
     * not yet handled are lost. Counters and previous values are kept.
     */
    @Override
    public void stop() {
        if (thread != null) {
            thread.quit();
        }
        release();
    }

    /**
     * Previous cell, channel, radio type and lastLocation are kept, so the first sample after a
     * reset is still compared with the last reading before it. Because every counter is zero,
     * hasData stays false until something new is counted.
     */
    @Override
    public synchronized void reset() {
        startTime = -1;
        lastUpdateTime = -1;
        voiceIntraFreqGsm = 0;
        voiceIntraFreq3g = 0;
        voiceIntraFreqLte = 0;
        dataIntraFreqGsm = 0;
        dataIntraFreq3g = 0;
        dataIntraFreqLte = 0;
        voiceInterFreq3g = 0;
        voiceInterFreqLte = 0;
        dataInterFreq3g = 0;
        dataInterFreqLte = 0;
        voiceInterRat2g3g = 0;
        voiceInterRat3g2g = 0;
        srvcc4g2g = 0;
        srvcc4g3g = 0;
        dataInterRat2g3g = 0;
        dataInterRat2g4g = 0;
        dataInterRat3g2g = 0;
        dataInterRat3g4g = 0;
        dataInterRat4g2g = 0;
        dataInterRat4g3g = 0;
    }

    /**
     * Has no body here; stop() calls it after ending the thread.
     */
    @Override
    public void release() {
    }

    /**
     * Returns the stored copy itself without taking the lock. It is null until a non-null location
     * has been given.
     */
    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * Type 0 gives a JSON string of the non-zero counters, type 1 a map of the non-zero counters
     * with string values, and type 2 a JSON string of all twenty counters including zeros. Any
     * other type gives null. No type includes the location.
     */
    @Override
    public synchronized Object getData(int type) {
        if (type == 0) {
            return toJsonNonZero();
        } else if (type == 1) {
            return toMap();
        } else if (type == 2) {
            return toJsonAll();
        }
        return null;
    }

    /**
     * Result stays null if any put throws, because the string is built only after all twenty keys
     * are in.
     */
    private String toJsonAll() {
        JSONObject res = new JSONObject();
        String result = null;
        try {
            res.put("voiceIntraFreqHO_gsm", voiceIntraFreqGsm);
            res.put("voiceIntraFreqHO_3g", voiceIntraFreq3g);
            res.put("voiceIntraFreqHO_lte", voiceIntraFreqLte);
            res.put("dataIntraFreqHO_gsm", dataIntraFreqGsm);
            res.put("dataIntraFreqHO_3g", dataIntraFreq3g);
            res.put("dataIntraFreqHO_lte", dataIntraFreqLte);
            res.put("voiceInterFreqHO_3g", voiceInterFreq3g);
            res.put("voiceInterFreqHO_lte", voiceInterFreqLte);
            res.put("dataInterFreqHO_3g", dataInterFreq3g);
            res.put("dataInterFreqHO_lte", dataInterFreqLte);
            res.put("voiceInterRATHO_2g3g", voiceInterRat2g3g);
            res.put("voiceInterRATHO_3g2g", voiceInterRat3g2g);
            res.put("SRVCC_4g2g", srvcc4g2g);
            res.put("SRVCC_4g3g", srvcc4g3g);
            res.put("dataInterRATHO_2g3g", dataInterRat2g3g);
            res.put("dataInterRATHO_2g4g", dataInterRat2g4g);
            res.put("dataInterRATHO_3g2g", dataInterRat3g2g);
            res.put("dataInterRATHO_3g4g", dataInterRat3g4g);
            res.put("dataInterRATHO_4g2g", dataInterRat4g2g);
            res.put("dataInterRATHO_4g3g", dataInterRat4g3g);
            result = res.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Values are decimal strings, so a count of 3 is stored as "3". With all counters at zero the
     * map is empty rather than null.
     */
    private HashMap<String, Object> toMap() {
        HashMap<String, Object> res = new HashMap<>();
        try {
            if (voiceIntraFreqGsm != 0) res.put("voiceIntraFreqHO_gsm", String.valueOf(voiceIntraFreqGsm));
            if (voiceIntraFreq3g != 0) res.put("voiceIntraFreqHO_3g", String.valueOf(voiceIntraFreq3g));
            if (voiceIntraFreqLte != 0) res.put("voiceIntraFreqHO_lte", String.valueOf(voiceIntraFreqLte));
            if (dataIntraFreqGsm != 0) res.put("dataIntraFreqHO_gsm", String.valueOf(dataIntraFreqGsm));
            if (dataIntraFreq3g != 0) res.put("dataIntraFreqHO_3g", String.valueOf(dataIntraFreq3g));
            if (dataIntraFreqLte != 0) res.put("dataIntraFreqHO_lte", String.valueOf(dataIntraFreqLte));
            if (voiceInterFreq3g != 0) res.put("voiceInterFreqHO_3g", String.valueOf(voiceInterFreq3g));
            if (voiceInterFreqLte != 0) res.put("voiceInterFreqHO_lte", String.valueOf(voiceInterFreqLte));
            if (dataInterFreq3g != 0) res.put("dataInterFreqHO_3g", String.valueOf(dataInterFreq3g));
            if (dataInterFreqLte != 0) res.put("dataInterFreqHO_lte", String.valueOf(dataInterFreqLte));
            if (voiceInterRat2g3g != 0) res.put("voiceInterRATHO_2g3g", String.valueOf(voiceInterRat2g3g));
            if (voiceInterRat3g2g != 0) res.put("voiceInterRATHO_3g2g", String.valueOf(voiceInterRat3g2g));
            if (srvcc4g2g != 0) res.put("SRVCC_4g2g", String.valueOf(srvcc4g2g));
            if (srvcc4g3g != 0) res.put("SRVCC_4g3g", String.valueOf(srvcc4g3g));
            if (dataInterRat2g3g != 0) res.put("dataInterRATHO_2g3g", String.valueOf(dataInterRat2g3g));
            if (dataInterRat2g4g != 0) res.put("dataInterRATHO_2g4g", String.valueOf(dataInterRat2g4g));
            if (dataInterRat3g2g != 0) res.put("dataInterRATHO_3g2g", String.valueOf(dataInterRat3g2g));
            if (dataInterRat3g4g != 0) res.put("dataInterRATHO_3g4g", String.valueOf(dataInterRat3g4g));
            if (dataInterRat4g2g != 0) res.put("dataInterRATHO_4g2g", String.valueOf(dataInterRat4g2g));
            if (dataInterRat4g3g != 0) res.put("dataInterRATHO_4g3g", String.valueOf(dataInterRat4g3g));
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * With all counters at zero this returns "{}"; it returns null only if a put throws.
     */
    private String toJsonNonZero() {
        JSONObject res = new JSONObject();
        String result = null;
        try {
            if (voiceIntraFreqGsm != 0) res.put("voiceIntraFreqHO_gsm", voiceIntraFreqGsm);
            if (voiceIntraFreq3g != 0) res.put("voiceIntraFreqHO_3g", voiceIntraFreq3g);
            if (voiceIntraFreqLte != 0) res.put("voiceIntraFreqHO_lte", voiceIntraFreqLte);
            if (dataIntraFreqGsm != 0) res.put("dataIntraFreqHO_gsm", dataIntraFreqGsm);
            if (dataIntraFreq3g != 0) res.put("dataIntraFreqHO_3g", dataIntraFreq3g);
            if (dataIntraFreqLte != 0) res.put("dataIntraFreqHO_lte", dataIntraFreqLte);
            if (voiceInterFreq3g != 0) res.put("voiceInterFreqHO_3g", voiceInterFreq3g);
            if (voiceInterFreqLte != 0) res.put("voiceInterFreqHO_lte", voiceInterFreqLte);
            if (dataInterFreq3g != 0) res.put("dataInterFreqHO_3g", dataInterFreq3g);
            if (dataInterFreqLte != 0) res.put("dataInterFreqHO_lte", dataInterFreqLte);
            if (voiceInterRat2g3g != 0) res.put("voiceInterRATHO_2g3g", voiceInterRat2g3g);
            if (voiceInterRat3g2g != 0) res.put("voiceInterRATHO_3g2g", voiceInterRat3g2g);
            if (srvcc4g2g != 0) res.put("SRVCC_4g2g", srvcc4g2g);
            if (srvcc4g3g != 0) res.put("SRVCC_4g3g", srvcc4g3g);
            if (dataInterRat2g3g != 0) res.put("dataInterRATHO_2g3g", dataInterRat2g3g);
            if (dataInterRat2g4g != 0) res.put("dataInterRATHO_2g4g", dataInterRat2g4g);
            if (dataInterRat3g2g != 0) res.put("dataInterRATHO_3g2g", dataInterRat3g2g);
            if (dataInterRat3g4g != 0) res.put("dataInterRATHO_3g4g", dataInterRat3g4g);
            if (dataInterRat4g2g != 0) res.put("dataInterRATHO_4g2g", dataInterRat4g2g);
            if (dataInterRat4g3g != 0) res.put("dataInterRATHO_4g3g", dataInterRat4g3g);
            result = res.toString();
        } catch (Exception e) {
        }
        return result;
    }
}
