/*
 * Runs passive cellular measurement on its own looper thread and stores one JSON sample per
 * measurement period in the Room database. Callers post start, reset and finish messages. The
 * handler starts a one-second loop thread that reloads the shared currentSignal, compares it with
 * previousSignal and feeds every worker module. A PhoneStateListener fills currentSignal from
 * telephony callbacks, and a watchdog thread clears it after 30 seconds without signal updates. A
 * change of cell, network generation, channel or active connection type makes the loop flush a
 * sample at once. finishMeasurement merges the module data with device fields and hands the JSON
 * to saveSample.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Helpers.BandwidthMonitor;
import com.bradania.android.sdk.Helpers.EuRegionChecker;
import com.bradania.android.sdk.Helpers.IndoorDetector;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.cell.CellState;
import com.bradania.android.sdk.data.DebugCounters;
import com.bradania.android.sdk.data.NetworkGeneration;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.DebugLogManager.DebugEvent;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.RangeChecks.CdmaRanges;
import com.bradania.android.sdk.network.RangeChecks.CellRanges;
import com.bradania.android.sdk.network.RangeChecks.GsmRanges;
import com.bradania.android.sdk.network.RangeChecks.GsmSignalRanges;
import com.bradania.android.sdk.network.RangeChecks.LteRanges;
import com.bradania.android.sdk.network.RangeChecks.UmtsRanges;
import com.bradania.android.sdk.network.SettingsStore;
import com.bradania.android.sdk.speedtest.CommandRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler thread. Call setContext before start(), because onLooperPrepared reads
 * appContext, and wait for isReady() before calling any send method.
 */
public class PassiveMeasurementThread extends HandlerThread {

    /**
     * Shared across threads. The listener callbacks write currentSignal, the loop reads it and
     * copies it into previousSignal each second, and the watchdog resets it.
     */
    public static CellState previousSignal;
    public static CellState currentSignal;
    private static PassiveMeasurementThread instance;
    /**
     * Message codes that handleMessage dispatches. They are only used between this class's send
     * methods and its handler.
     */
    private final int MSG_START_CYCLE = 0;
    private final int MSG_RESET = 1;
    private final int MSG_FINISH = 2;
    private final int MSG_REFRESH = 3;
    private AppDatabase database;
    private Context appContext;
    private TelephonyManager telephonyManager;
    /**
     * Stays null until onLooperPrepared runs. Every send method dereferences it, so sending before
     * isReady() returns true throws.
     */
    private Handler messageHandler = null;
    private Location lastLocation = null;
    private String uniqueId = null;

    /**
     * The first entry also supplies the Location that finishMeasurement and logDebugSample write
     * into a sample.
     */
    private List<Worker> modules;
    /**
     * Also held in modules, so it gets recordSample, appendTo and reset like the rest, and in
     * addition updateCounters on each cell change.
     */
    private HandoverMetricWorker handoverWorker;

    private Thread measureThread = null;
    private Thread watchdogThread = null;
    private PhoneStateListener phoneStateListener = null;
    /**
     * Set by finishMeasurement while a sample is assembled, so the loop idles in 50 ms steps
     * instead of feeding modules that are being reset.
     */
    private volatile boolean paused = false;
    private long sessionStartTime;
    /**
     * Written by the listener and read by the watchdog. It starts at 0, so the watchdog's first
     * check always sees a gap of at least 30 s and resets once.
     */
    private volatile long lastSignalTime;

    private PassiveMeasurementThread() {
        super("MainHandlerThread");
    }

    /**
     * A Java thread can only be started once, so a TERMINATED instance is replaced after its
     * modules are released. The new instance has no context or uniqueId, and the caller must set
     * them again before start().
     */
    public static PassiveMeasurementThread getInstance() {

        if (instance == null) {
            instance = new PassiveMeasurementThread();
        } else if (instance.getState() == State.TERMINATED) {
            if (instance.modules != null && !instance.modules.isEmpty()) {
                for (Worker module : instance.modules) {
                    module.release();
                }
                instance.modules.clear();
            }
            instance = new PassiveMeasurementThread();
        }

        return instance;
    }

    public void setContext(Context ctx) {
        appContext = ctx;
    }

    public void setUniqueId(String uid) {
        uniqueId = uid;
    }

    /**
     * Runs on this thread before its loop begins. The handler is created last, so isReady() turns
     * true only after the database, modules and telephony manager exist.
     */
    @Override
    protected void onLooperPrepared() {

        initDatabase();
        initModules();
        initStates();

        messageHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_START_CYCLE:
                        startCycle();
                        break;

                    case MSG_RESET:
                        resetMeasurement(msg.arg1);
                        break;

                    case MSG_FINISH:
                        finishMeasurement(msg.getData());
                        break;

                    case MSG_REFRESH:
                        refreshModules();
                        break;
                }
            }
        };
    }

    private void initStates() {

        previousSignal = new CellState();
        currentSignal = new CellState();

        // May be null. registerPhoneListener fetches it again and skips registration for that call
        // if it is still missing.
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void initDatabase() {
        database = AppDatabase.getInstance(appContext);
    }

    private void initModules() {

        // Built before the list so the loop can call updateCounters on it directly when a cell
        // change is found.
        handoverWorker = new HandoverMetricWorker(appContext);
        modules = new ArrayList<>();
        modules.add(new CallBlockWorker(appContext));
        modules.add(new SignalStrengthWorker(appContext));
        modules.add(new PoorDominanceWorker(appContext));
        modules.add(new NeighborVisibilityWorker(appContext));
        modules.add(new DominatingNetworksWorker(appContext));
        modules.add(new VoiceQualityCounter(appContext));
        modules.add(new CoverageWorker(appContext));
        modules.add(new PhoneStateWorker(appContext));
        modules.add(new PacketTrafficWorker(appContext));
        modules.add(new ThroughputWorker(appContext));
        modules.add(handoverWorker);
    }

    public boolean isReady() {
        return messageHandler != null;
    }

    /**
     * Posts work to the handler thread, so the cycle starts asynchronously. It needs isReady() to
     * be true.
     */
    public void sendStart() {
        messageHandler.sendEmptyMessage(MSG_START_CYCLE);
    }

    /**
     * mode ends up in resetMeasurement. The value 1 also stops BandwidthMonitor, and any other
     * value leaves it running.
     */
    public void sendReset(int mode) {
        Message msg = new Message();
        msg.what = MSG_RESET;
        msg.arg1 = mode;
        messageHandler.sendMessage(msg);
    }

    /**
     * The bundle may carry a "MODULES" string list that limits which modules contribute. A null
     * bundle flushes every module with data.
     */
    public void sendFinish(Bundle bundle) {
        Message msg = new Message();
        msg.what = MSG_FINISH;
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
    }

    public void finishCycle() {
        sendFinish(null);
    }

    public void setLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Starts bandwidth tracking with the last known location before the listener and loop start.
     */
    private void startCycle() {
        BandwidthMonitor.getInstance().start(appContext, lastLocation);
        startMeasurement();
    }

    private void startMeasurement() {

        // Called before the running check so that a start after resetMeasurement re-registers the
        // listener even though the loop may still be alive.
        registerPhoneListener();

        // At most one loop thread runs. A second start only makes sure the listener is registered.
        if (measureThread != null && measureThread.getState() != State.TERMINATED) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("state", "MHT_IN_PROGRESS");
        NetworkUtils.sendStateBroadcast(appContext, bundle);

        measureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Takes a traffic baseline and sets sessionStartTime, so the first sample's
                    // deltas and StartTimestamp cover this loop's lifetime.
                    BandwidthMonitor.getInstance().snapshotTrafficCounters();
                    sessionStartTime = System.currentTimeMillis();

                    while (!Thread.interrupted()) {

                        if (paused) {
                            Thread.sleep(50);
                            continue;
                        }

                        // The old values are captured before loadState overwrites currentSignal,
                        // because the comparison below needs both.
                        String prevActiveConnectionType = previousSignal.activeConnType;
                        int lastCid = previousSignal.cellId;
                        int lastChannelNumber = previousSignal.channelNumber;
                        NetworkGeneration lastNetworkGeneration = new NetworkGeneration(previousSignal.networkType);

                        currentSignal.loadState(appContext);
                        NetworkGeneration networkGeneration = new NetworkGeneration(currentSignal.networkType);
                        boolean isSame = true;

                        // The checks run in a fixed order, and the first difference decides the
                        // broadcast state. Example: same cellId but a move from LTE to NR gives
                        // MHT_NT_CHANGED even if the channel also changed.
                        if (currentSignal.cellId != lastCid) {
                            isSame = false;
                        } else if (!networkGeneration.isSameType(lastNetworkGeneration)) {
                            isSame = false;
                        } else if (currentSignal.channelNumber != lastChannelNumber) {
                            isSame = false;
                        } else {
                            // A null connection type on either side counts as no change, so a
                            // missing value never triggers a flush.
                            if (currentSignal.activeConnType != null && prevActiveConnectionType != null &&
                                    !currentSignal.activeConnType.contentEquals(prevActiveConnectionType)) {
                                isSame = false;
                            }
                        }

                        if (!isSame) {
                            Bundle bundle = new Bundle();
                            if (currentSignal.cellId != lastCid) {
                                bundle.putString("state", "MHT_CID_CHANGED");
                            } else if (!networkGeneration.isSameType(lastNetworkGeneration)) {
                                bundle.putString("state", "MHT_NT_CHANGED");
                            } else if (currentSignal.channelNumber != lastChannelNumber) {
                                bundle.putString("state", "MHT_CH_NUM_CHANGED");
                            } else if (currentSignal.activeConnType != null && prevActiveConnectionType != null &&
                                    !currentSignal.activeConnType.contentEquals(prevActiveConnectionType)) {
                                bundle.putString("state", "MHT_AC_CHANGED");
                            }
                            NetworkUtils.sendStateBroadcast(appContext, bundle);

                            // The flush happens while previousSignal still holds the old serving
                            // cell, so the stored sample describes the cell just left. The 50 ms
                            // pause comes after the handover counters are updated.
                            handoverWorker.updateCounters(lastLocation, currentSignal);
                            Thread.sleep(50);
                            finishMeasurement(null);
                        }

                        // Copied only after any flush, so the next iteration compares against this
                        // second's state.
                        previousSignal.copyFrom(currentSignal);

                        // Every module takes one sample per loop pass, roughly once a second, with
                        // the location last given to setLocation.
                        for (Worker module : modules) {
                            module.recordSample(lastLocation);
                        }

                        // Debug samples are built and broadcast only inside the two test apps that
                        // NetworkUtils recognises. They are never stored.
                        boolean isDebug = NetworkUtils.isProbeApiTestApp(appContext) || NetworkUtils.isDriveTestsApp(appContext);
                        if (isDebug) {
                            logDebugSample();
                        }

                        // An interrupt during either sleep throws InterruptedException. The outer
                        // catch takes it and the thread ends, which is how resetMeasurement stops
                        // the loop.
                        Thread.sleep(1000);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        measureThread.start();
    }

    /**
     * Builds the same kind of JSON as finishMeasurement, but from getData(1), without resetting
     * modules and without Roaming. It checks the restricted region without a location and only
     * broadcasts the result.
     */
    private void logDebugSample() {
        try {
            JSONObject debugSample = new JSONObject();

            Location location = null;
            if (!modules.isEmpty()) {
                location = modules.get(0).getLocation();
            }
            debugSample.put("Location", LocationHelper.toJson(location));

            if (previousSignal != null) {
                previousSignal.toJson(debugSample);
            }

            for (Worker module : modules) {
                if (!module.hasData()) {
                    continue;
                }

                try {
                    // Only JSONException is caught per module. A ClassCastException or a null map
                    // falls to the outer catch and drops the whole debug sample.
                    HashMap<String, Object> dm = (HashMap<String, Object>) module.getData(1);
                    Set<String> keys = dm.keySet();
                    for (String key : keys) {
                        debugSample.put(key, dm.get(key));
                    }

                } catch (JSONException e) {
                }
            }

            if (debugSample.length() > 0) {
                try {
                    // Index order is total rx, total tx, mobile rx, mobile tx. Zero or negative
                    // deltas are left out instead of written as 0.
                    Long[] trafficDeltas = BandwidthMonitor.getInstance().getTrafficDeltas();
                    if (trafficDeltas[0] > 0) {
                        debugSample.put("TotalRxBytes", trafficDeltas[0]);
                    }
                    if (trafficDeltas[1] > 0) {
                        debugSample.put("TotalTxBytes", trafficDeltas[1]);
                    }
                    if (trafficDeltas[2] > 0) {
                        debugSample.put("MobileTotalRxBytes", trafficDeltas[2]);
                    }
                    if (trafficDeltas[3] > 0) {
                        debugSample.put("MobileTotalTxBytes", trafficDeltas[3]);
                    }
                } catch (Exception ignored) {
                }

                try {
                    Integer indoorProbability = IndoorDetector.getInstance().getIndoorProbability();
                    if (indoorProbability != null) {
                        debugSample.put("IndoorProbability", indoorProbability);
                    }
                } catch (Exception ignored) {
                }

                try {
                    // Read lazily from SettingsStore and cached in the field, so later samples
                    // skip the lookup.
                    if (uniqueId == null) {
                        SettingsStore settingsStore = SettingsStore.getInstance(appContext.getApplicationContext());
                        uniqueId = settingsStore.getUniqueId();
                    }
                } catch (Exception ignored) {
                }

                try {
                    // A null or empty id becomes "ERROR", so the UniqueID key is always present.
                    if (uniqueId == null || uniqueId.isEmpty()) {
                        uniqueId = "ERROR";
                    }
                    // Inside a restricted region the sample carries "NONE" instead of the stored
                    // id.
                    String pseudoId = EuRegionChecker.isInRestrictedLocation(appContext) ? "NONE" : uniqueId;

                    debugSample.put("SDK", "4.2.115-t-3");
                    debugSample.put("App", appContext.getPackageName() + "|" + CommandRunner.getAppVersionName(appContext));
                    debugSample.put("UniqueID", pseudoId);
                    debugSample.put("Brand", Build.BRAND);
                    debugSample.put("Device", Build.DEVICE);
                    debugSample.put("Hardware", Build.HARDWARE);
                    debugSample.put("BuildId", Build.ID);
                    debugSample.put("Manufacturer", Build.MANUFACTURER);
                    debugSample.put("Model", Build.MODEL);
                    debugSample.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
                    String os = Build.VERSION.RELEASE;
                    // Adds the security patch from API 23 on, so "OS" becomes release, then "-",
                    // then the patch. Earlier releases send the bare release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        os += "-" + Build.VERSION.SECURITY_PATCH;
                    }

                    debugSample.put("OS", os);

                } catch (Exception ignored) {
                }

                Bundle bundle = new Bundle();
                bundle.putString("state", "MHT_DEBUG_SAMPLE");
                bundle.putString("sample", debugSample.toString());
                NetworkUtils.sendStateBroadcast(appContext, bundle);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers a single listener that keeps currentSignal up to date between loop passes, then
     * starts the watchdog.
     */
    private void registerPhoneListener() {

        // resetMeasurement sets this back to null, which is what lets the next start register
        // again.
        if (phoneStateListener != null) {
            return;
        }

        // Returns without registering even if the fetch succeeds, so registration waits for the
        // next startMeasurement.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return;
        }

        // The no-argument PhoneStateListener delivers callbacks on the looper of the thread that
        // creates it, which is this handler thread.
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                try {
                    currentSignal.serviceStateStr = serviceState.toString();
                    currentSignal.serviceState = serviceState.getState();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Any mode other than FDD or TDD clears duplexMode.
                        if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_FDD) {
                            currentSignal.duplexMode = "FDD";
                        } else if (serviceState.getDuplexMode() == ServiceState.DUPLEX_MODE_TDD) {
                            currentSignal.duplexMode = "TDD";
                        } else {
                            currentSignal.duplexMode = null;
                        }

                        // Turns -1 from getChannelNumber into Integer.MAX_VALUE, the "no value"
                        // marker used for signal fields in this class.
                        currentSignal.lChannelNumber = serviceState.getChannelNumber() == -1 ? Integer.MAX_VALUE : serviceState.getChannelNumber();
                        currentSignal.cellBandwidths = serviceState.getCellBandwidths();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                try {
                    currentSignal.callStateL = state;
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                try {
                    currentSignal.dataConnection = state;
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                markSignalTime();
                // Clears the earlier values first, so any technology missing from this update
                // stays at the defaults CellState.reset sets.
                currentSignal.reset();
                currentSignal.validSignal = true;

                int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                try {
                    networkType = telephonyManager.getNetworkType();
                } catch (Exception ignored) {
                }

                // Asks NetworkUtils when the telephony manager reports UNKNOWN or throws. A null
                // answer keeps UNKNOWN.
                if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    try {
                        Integer type = NetworkUtils.fetchDataConnectionType(appContext);
                        networkType = type == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : type;
                    } catch (Exception ignored) {
                    }
                }

                try {
                    currentSignal.signalStrengthStr = signalStrength.toString();

                    boolean nrProcessed = false;
                    boolean lteProcessed = false;
                    boolean wcdmaProcessed = false;
                    boolean cdmaProcessed = false;
                    boolean tdscdmaProcessed = false;
                    boolean gsmProcessed = false;

                    // From API 29 on, values come from the per-technology list. The return at the
                    // end of this block skips the legacy path below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                        for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                            // The flags keep only the first entry of each technology, for example
                            // the first of two LTE entries when carrier aggregation reports both.
                            if (cellSignalStrength instanceof CellSignalStrengthNr && !nrProcessed) {
                                nrProcessed = true;

                                CellSignalStrengthNr cssNr = (CellSignalStrengthNr) cellSignalStrength;

                                if (LteRanges.validateExtendedSnr(cssNr.getSsSinr()) != null) {
                                    currentSignal.nrSsSinr = cssNr.getSsSinr();
                                }

                                if (LteRanges.validateShortRsrq(cssNr.getSsRsrq()) != null) {
                                    currentSignal.nrSsRsrq = cssNr.getSsRsrq();
                                }

                                // Uses the generic dBm value when SS-RSRP fails the range check.
                                if (LteRanges.validateRssi(cssNr.getSsRsrp()) != null) {
                                    currentSignal.nrSsRsrp = cssNr.getSsRsrp();
                                } else if (LteRanges.validateRssi(cssNr.getDbm()) != null) {
                                    currentSignal.nrSsRsrp = cssNr.getDbm();
                                }

                                if (LteRanges.validateSnr(cssNr.getCsiSinr()) != null) {
                                    currentSignal.nrCsiSinr = cssNr.getCsiSinr();
                                }

                                if (LteRanges.validateRsrq(cssNr.getCsiRsrq()) != null) {
                                    currentSignal.nrCsiRsrq = cssNr.getCsiRsrq();
                                }

                                if (LteRanges.validateRssi(cssNr.getCsiRsrp()) != null) {
                                    currentSignal.nrCsiRsrp = cssNr.getCsiRsrp();
                                }

                                if (LteRanges.validateBandIndex(cssNr.getLevel()) != null) {
                                    currentSignal.nrLevel = cssNr.getLevel();
                                }
                            } else if (cellSignalStrength instanceof CellSignalStrengthLte && !lteProcessed) {
                                lteProcessed = true;

                                CellSignalStrengthLte cssLte = (CellSignalStrengthLte) cellSignalStrength;

                                // Raw values are stored before validation, so they are kept even
                                // when the checked field is not set.
                                currentSignal.lteRsrpRaw = cssLte.getRsrp();
                                currentSignal.lteRsrqRaw = cssLte.getRsrq();

                                if (CellRanges.validateRsrp(cssLte.getRsrp()) != null) {
                                    currentSignal.lteRsrp = cssLte.getRsrp();
                                } else if (CellRanges.decodeLevel(cssLte.getAsuLevel()) != null) {
                                    Integer lteRsrp = CellRanges.decodeLevel(cssLte.getAsuLevel());
                                    lteRsrp = lteRsrp == null ? null : CellRanges.validateRsrp(lteRsrp);
                                    lteRsrp = lteRsrp == null ? Integer.MAX_VALUE : lteRsrp;

                                    currentSignal.lteRsrp = lteRsrp;
                                }

                                if (CellRanges.validateRsrq(cssLte.getRsrq()) != null) {
                                    currentSignal.lteRsrq = cssLte.getRsrq();
                                }

                                // RSSNR comes in tenths of a dB and is cut to whole dB before the
                                // check. Example: 135 becomes 13, and -15 becomes -1 because of
                                // integer division.
                                if (CellRanges.validateSnr(cssLte.getRssnr() / 10) != null) {
                                    currentSignal.lteRssnr = cssLte.getRssnr() / 10;
                                }

                                if (CellRanges.validateCqi(cssLte.getCqi()) != null) {
                                    currentSignal.lteCqi = cssLte.getCqi();
                                }

                                if (CellRanges.validateRssi(cssLte.getRssi()) != null) {
                                    currentSignal.lteRssi = cssLte.getRssi();
                                }

                                if (CellRanges.validateBandIndex(cssLte.getLevel()) != null) {
                                    currentSignal.lteLevel = cssLte.getLevel();
                                }

                                if (CellRanges.validateChannelNumber(cssLte.getTimingAdvance()) != null) {
                                    currentSignal.lteTimingAdvance = cssLte.getTimingAdvance();
                                }
                            } else if (cellSignalStrength instanceof CellSignalStrengthWcdma && !wcdmaProcessed) {
                                wcdmaProcessed = true;

                                CellSignalStrengthWcdma cssWcdma = (CellSignalStrengthWcdma) cellSignalStrength;

                                currentSignal.wcdmaRscpRaw = cssWcdma.getDbm();

                                // An out-of-range dBm falls back to the ASU conversion. If that
                                // fails too, wcdmaRscp becomes Integer.MAX_VALUE.
                                if (CdmaRanges.validateRssi(cssWcdma.getDbm()) != null) {
                                    currentSignal.wcdmaRscp = cssWcdma.getDbm();
                                } else {
                                    Integer rscp = CdmaRanges.decodeLevel(cssWcdma.getAsuLevel());
                                    rscp = rscp == null ? null : CdmaRanges.validateRssi(rscp);
                                    rscp = rscp == null ? Integer.MAX_VALUE : rscp;

                                    currentSignal.wcdmaRscp = rscp;
                                }
                            } else if (cellSignalStrength instanceof CellSignalStrengthCdma && !cdmaProcessed) {
                                cdmaProcessed = true;

                                CellSignalStrengthCdma cssCdma = (CellSignalStrengthCdma) cellSignalStrength;

                                // Tries CDMA dBm, then EVDO dBm, then the generic dBm, and keeps
                                // the first one that passes.
                                if (UmtsRanges.validateRssi(cssCdma.getCdmaDbm()) != null) {
                                    currentSignal.cdmaDbm = cssCdma.getCdmaDbm();
                                } else if (UmtsRanges.validateRssi(cssCdma.getEvdoDbm()) != null) {
                                    currentSignal.cdmaDbm = cssCdma.getEvdoDbm();
                                } else if (UmtsRanges.validateRssi(cssCdma.getDbm()) != null) {
                                    currentSignal.cdmaDbm = cssCdma.getDbm();
                                }

                                if (UmtsRanges.validateRsrq(cssCdma.getCdmaEcio()) != null) {
                                    currentSignal.cdmaEcio = cssCdma.getCdmaEcio();
                                } else if (UmtsRanges.validateRsrq(cssCdma.getEvdoEcio()) != null) {
                                    currentSignal.cdmaEcio = cssCdma.getEvdoEcio();
                                }

                                if (UmtsRanges.validateIndexEight(cssCdma.getEvdoSnr()) != null) {
                                    currentSignal.evdoSnr = cssCdma.getEvdoSnr();
                                }

                                if (UmtsRanges.validateBandIndex(cssCdma.getLevel()) != null) {
                                    currentSignal.cdmaLevel = cssCdma.getLevel();
                                }
                            } else if (cellSignalStrength instanceof CellSignalStrengthTdscdma && !tdscdmaProcessed) {
                                tdscdmaProcessed = true;

                                CellSignalStrengthTdscdma cssTdscdma = (CellSignalStrengthTdscdma) cellSignalStrength;

                                if (GsmRanges.validateRssi(cssTdscdma.getRscp()) != null) {
                                    currentSignal.tdscdmaRsrp = cssTdscdma.getRscp();
                                } else if (GsmRanges.validateRssi(cssTdscdma.getDbm()) != null) {
                                    currentSignal.tdscdmaRsrp = cssTdscdma.getDbm();
                                }

                                if (GsmRanges.validateBandIndex(cssTdscdma.getLevel()) != null) {
                                    currentSignal.tdscdmaLevel = cssTdscdma.getLevel();
                                }
                            } else if (cellSignalStrength instanceof CellSignalStrengthGsm && !gsmProcessed) {
                                gsmProcessed = true;

                                CellSignalStrengthGsm cssGsm = (CellSignalStrengthGsm) cellSignalStrength;

                                currentSignal.gsmRssiRaw = cssGsm.getDbm();
                                currentSignal.gsmBerRaw = cssGsm.getBitErrorRate();

                                if (GsmSignalRanges.validateRssi(cssGsm.getDbm()) != null) {
                                    currentSignal.gsmRssi = cssGsm.getDbm();
                                } else {
                                    Integer gsmRssi = GsmSignalRanges.decodeSignalStrength(cssGsm.getAsuLevel());
                                    gsmRssi = gsmRssi == null ? null : GsmSignalRanges.validateRssi(gsmRssi);
                                    gsmRssi = gsmRssi == null ? Integer.MAX_VALUE : gsmRssi;

                                    currentSignal.gsmRssi = gsmRssi;
                                }

                                if (GsmSignalRanges.validateSmallIndex(cssGsm.getBitErrorRate()) != null) {
                                    currentSignal.gsmBer = cssGsm.getBitErrorRate();
                                }

                                if (GsmSignalRanges.validateBandIndex(cssGsm.getLevel()) != null) {
                                    currentSignal.gsmLevel = cssGsm.getLevel();
                                }

                                if (GsmSignalRanges.validateLargeIndex(cssGsm.getTimingAdvance()) != null) {
                                    currentSignal.gsmTimingAdvance = cssGsm.getTimingAdvance();
                                }
                            }
                        }

                        // Выходим досрочно!
                        return;
                    }

                    // Legacy path for older API levels. The converted GSM strength is shared by
                    // the 2G and 3G branches, with Integer.MAX_VALUE when conversion fails.
                    Integer gsm = GsmSignalRanges.decodeSignalStrength(signalStrength.getGsmSignalStrength());
                    gsm = gsm == null ? Integer.MAX_VALUE : gsm;

                    // The 2G branch writes Integer.MAX_VALUE explicitly for each invalid field,
                    // while the 3G and 4G branches leave invalid fields untouched.
                    if (NetworkUtils.isNetworkType2G(networkType)) {
                        currentSignal.gsmRssiRaw = gsm;
                        currentSignal.gsmBerRaw = signalStrength.getGsmBitErrorRate();

                        if (GsmSignalRanges.validateRssi(gsm) != null) {
                            currentSignal.gsmRssi = gsm;
                        } else {
                            currentSignal.gsmRssi = Integer.MAX_VALUE;
                        }

                        if (GsmSignalRanges.validateSmallIndex(signalStrength.getGsmBitErrorRate()) != null) {
                            currentSignal.gsmBer = signalStrength.getGsmBitErrorRate();
                        } else {
                            currentSignal.gsmBer = Integer.MAX_VALUE;
                        }

                        if (UmtsRanges.validateRssi(signalStrength.getCdmaDbm()) != null) {
                            currentSignal.cdmaDbm = signalStrength.getCdmaDbm();
                        } else {
                            currentSignal.cdmaDbm = Integer.MAX_VALUE;
                        }

                        if (UmtsRanges.validateRsrq(signalStrength.getCdmaEcio()) != null) {
                            currentSignal.cdmaEcio = signalStrength.getCdmaEcio();
                        } else {
                            currentSignal.cdmaEcio = Integer.MAX_VALUE;
                        }
                    } else if (NetworkUtils.isNetworkType3G(networkType)) {
                        // The 3G branch reuses the converted GSM strength as RSCP.
                        currentSignal.wcdmaRscpRaw = gsm;

                        if (CdmaRanges.validateRssi(gsm) != null) {
                            currentSignal.wcdmaRscp = gsm;
                        }
                    } else if (NetworkUtils.isNetworkType4G(networkType)) {
                        // Older API levels expose LTE values only through hidden getters
                        try {
                            // A getter that is missing, or a null result that fails to unbox, ends
                            // this block. Fields set before the failure keep their values.
                            Class cls = signalStrength.getClass();

                            int lteRsrp = (Integer) cls.getMethod("getLteRsrp").invoke(signalStrength);
                            currentSignal.lteRsrpRaw = lteRsrp;

                            if (CellRanges.validateRsrp(lteRsrp) != null) {
                                currentSignal.lteRsrp = lteRsrp;
                            }

                            int lteRsrq = (Integer) cls.getMethod("getLteRsrq").invoke(signalStrength);
                            currentSignal.lteRsrqRaw = lteRsrq;

                            if (CellRanges.validateRsrq(lteRsrq) != null) {
                                currentSignal.lteRsrq = lteRsrq;
                            }

                            int lteRssnrRaw = (Integer) cls.getMethod("getLteRssnr").invoke(signalStrength);
                            int lteRssnr = lteRssnrRaw / 10;
                            if (CellRanges.validateSnr(lteRssnr) != null) {
                                currentSignal.lteRssnr = lteRssnr;
                            }

                            int lteCqi = (Integer) cls.getMethod("getLteCqi").invoke(signalStrength);
                            if (CellRanges.validateCqi(lteCqi) != null) {
                                currentSignal.lteCqi = lteCqi;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        };

        try {
            // The watchdog starts only if listen() does not throw. A failed registration leaves
            // phoneStateListener set, so no retry happens until a reset clears it.
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE |
                            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                            PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            );

            startWatchdog();
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized together with getLastSignalTime. The listener and the watchdog both write the
     * time.
     */
    private synchronized void markSignalTime() {
        lastSignalTime = System.currentTimeMillis();
    }

    private synchronized long getLastSignalTime() {
        return lastSignalTime;
    }

    private void startWatchdog() {

        // Replaces any earlier watchdog, so a re-registration never leaves two running.
        if (watchdogThread != null) {
            watchdogThread.interrupt();
        }

        // Resets the current signal when no signal update came for 30 seconds
        watchdogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    while (!Thread.interrupted()) {
                        Thread.sleep(1000);

                        // Example: the last update came at t and this check runs at t+30.5 s. The
                        // gap is at least 30000 ms, so the state is cleared and the timer
                        // restarts, giving about one reset every 30 s while updates stay absent.
                        long deltaTime = System.currentTimeMillis() - getLastSignalTime();
                        if (deltaTime >= 30000) {
                            currentSignal.reset();
                            markSignalTime();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        watchdogThread.start();
    }

    // Collects the modules' data into one sample and stores it; synchronized, since both the
    // measurement thread and the handler thread call it
    private synchronized void finishMeasurement(Bundle bundle) {
        // Synchronized because both the loop and the handler thread call it. saveSample is also
        // synchronized and is entered again on the same lock.
        try {
            // Holds the loop idle until the end of the method. The lines after the outer try
            // always run, so paused is cleared even if building the sample throws.
            paused = true;

            JSONObject sample = new JSONObject();

            // No bundle, no list or an empty list means every module contributes.
            HashSet<String> filter = null;
            try {
                if (bundle != null) {
                    ArrayList<String> filterList = bundle.getStringArrayList("MODULES");
                    if (filterList != null) {
                        filter = new HashSet<>(filterList);
                    }
                }
            } catch (Exception ignored) {
            }

            Location location = null;
            if (!modules.isEmpty()) {
                location = modules.get(0).getLocation();
            }

            // StartTimestamp is the time of the last flush or loop start, so consecutive samples
            // cover back-to-back periods.
            sample.put("StartTimestamp", sessionStartTime);
            sample.put("FinishTimestamp", System.currentTimeMillis());
            sample.put("Location", LocationHelper.toJson(location));

            if (previousSignal != null) {
                previousSignal.toJson(sample);
                // Logs an extra analytics event only when the active connection is a real cellular
                // type, not empty, "-", "?", WIFI or UNKNOWN_-prefixed.
                String activeConnectionType = previousSignal.activeConnType;
                if (activeConnectionType != null && !activeConnectionType.isEmpty() &&
                        !activeConnectionType.contentEquals("-") && !activeConnectionType.contentEquals("?") &&
                        !activeConnectionType.contentEquals("WIFI") && !activeConnectionType.startsWith("UNKNOWN_")) {
                    NetworkUtils.logFirebaseEvent(appContext, "PW_valid_sample_CAC");
                }
            }

            for (Worker module : modules) {

                // A module left out by the filter is reset without appending, so its collected
                // data is dropped, not carried into the next sample.
                if (filter != null && !filter.isEmpty() && !filter.contains(module.getName())) {
                    module.reset();
                    continue;
                }

                // A module without data is skipped and not reset.
                if (!module.hasData()) {
                    continue;
                }

                try {
                    module.appendTo(sample, false);
                } catch (Exception ignored) {
                }

                // Reset even when appendTo throws, so a failed module starts the next period
                // empty.
                module.reset();
            }

            if (sample.length() > 0) {

                try {
                    Long[] trafficDeltas = BandwidthMonitor.getInstance().getTrafficDeltas();
                    if (trafficDeltas[0] > 0) {
                        sample.put("TotalRxBytes", trafficDeltas[0]);
                    }
                    if (trafficDeltas[1] > 0) {
                        sample.put("TotalTxBytes", trafficDeltas[1]);
                    }
                    if (trafficDeltas[2] > 0) {
                        sample.put("MobileTotalRxBytes", trafficDeltas[2]);
                    }
                    if (trafficDeltas[3] > 0) {
                        sample.put("MobileTotalTxBytes", trafficDeltas[3]);
                    }
                } catch (Exception ignored) {
                }

                try {
                    Integer indoorProbability = IndoorDetector.getInstance().getIndoorProbability();
                    if (indoorProbability != null) {
                        sample.put("IndoorProbability", indoorProbability);
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (uniqueId == null) {
                        SettingsStore settingsStore = SettingsStore.getInstance(appContext.getApplicationContext());
                        uniqueId = settingsStore.getUniqueId();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (uniqueId == null || uniqueId.isEmpty()) {
                        uniqueId = "ERROR";
                    }
                    // Unlike the debug sample, the restriction check here also gets the sample's
                    // location.
                    String pseudoId = EuRegionChecker.isInRestrictedLocation(appContext, location) ? "NONE" : uniqueId;

                    sample.put("Roaming", NetworkUtils.isRoaming(appContext));
                    sample.put("SDK", "4.2.115-t-3");
                    sample.put("App", appContext.getPackageName() + "|" + CommandRunner.getAppVersionName(appContext));
                    sample.put("UniqueID", pseudoId);
                    sample.put("Brand", Build.BRAND);
                    sample.put("Device", Build.DEVICE);
                    sample.put("Hardware", Build.HARDWARE);
                    sample.put("BuildId", Build.ID);
                    sample.put("Manufacturer", Build.MANUFACTURER);
                    sample.put("Model", Build.MODEL);
                    sample.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
                    String os = Build.VERSION.RELEASE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        os += "-" + Build.VERSION.SECURITY_PATCH;
                    }

                    sample.put("OS", os);

                } catch (Exception ignored) {
                }

                // JSONObject.put with a null value removes the key, so a sample is saved only when
                // LocationHelper.toJson returned a non-null value.
                if (sample.has("Location")) {
                    saveSample(NetworkUtils.escapeJsonStrings(sample).toString());
                }
            }
        } catch (Exception ignored) {
        }

        // Takes a new traffic baseline and start time, so the next sample's deltas and
        // StartTimestamp begin here.
        BandwidthMonitor.getInstance().snapshotTrafficCounters();
        sessionStartTime = System.currentTimeMillis();
        paused = false;
    }

    // Stops the measurement thread and the phone listener, then flushes the current sample
    private void resetMeasurement(int mode) {


        // Stops the loop, unregisters the listener and stops the modules, then flushes what
        // remains as a final sample.
        try {
            if (measureThread != null) {
                measureThread.interrupt();
                // Interrupts again every 50 ms until the thread ends, in case code inside the loop
                // consumes an interrupt without leaving.
                while (measureThread.getState() != State.TERMINATED) {
                    measureThread.interrupt();
                    Thread.sleep(50);
                }

                // Cleared so that startMeasurement creates a fresh loop thread.
                measureThread = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (mode == 1) {
                BandwidthMonitor.getInstance().stop();
            }

            if (phoneStateListener != null) {
                // LISTEN_NONE unregisters the listener. Clearing the field lets
                // registerPhoneListener register again on the next start.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;

                // The watchdog is stopped only when a listener was registered, because
                // startWatchdog runs only after a registration.
                watchdogThread.interrupt();
            }
        } catch (Exception ignored) {
        }

        // Modules are stopped before the flush, and the 100 ms pause follows before
        // finishMeasurement collects their data.
        for (Worker module : modules) {
            module.stop();
        }

        NetworkUtils.sleep(100L);

        // Also takes a new traffic baseline and clears paused, even though the loop is gone.
        finishMeasurement(null);
    }

    /**
     * Releases every module but keeps the list, so the same module objects keep being used.
     */
    private void refreshModules() {
        for (Worker module : modules) {
            module.release();
        }
    }

    private synchronized void saveSample(String sample) {
        // Null or empty input logs an analytics event and stores nothing.
        if (sample == null || sample.isEmpty()) {
            NetworkUtils.logFirebaseEvent(appContext, "PW_empty_sample");
            return;
        }

        try {
            CounterRecord record = new CounterRecord();
            record.timestamp = System.currentTimeMillis();
            // Every stored sample is a CounterRecord with this name and the JSON text as data.
            record.name = "logPassive";
            record.data = sample;

            database.counterDao().insert(new CounterRecord[]{record});

            NetworkUtils.logFirebaseEvent(appContext, "PW_valid_sample");

            try {
                // The same record object is inserted a second time under the debug name, but only
                // inside the probe test app.
                if (NetworkUtils.isProbeApiTestApp(appContext)) {
                    record.name = "logPassiveDebug";
                    database.counterDao().insert(new CounterRecord[]{record});
                }
            } catch (Exception ignored) {
            }

            Bundle bundle = new Bundle();
            bundle.putString("state", "MHT_VALID_SAMPLE");
            // The sample JSON is attached to the broadcast only for the drive-tests app. Other
            // receivers get only the state.
            if (NetworkUtils.isDriveTestsApp(appContext)) {
                bundle.putString("sample", sample);
            }
            NetworkUtils.sendStateBroadcast(appContext, bundle);

            // Updates the debug log and the DB_LOG_PM counter after both inserts have succeeded.
            DebugLogManager.getInstance().logEvent(appContext, DebugEvent.LOG_PM_BACKUP_RESULT);
            DebugLogManager.getInstance().updateCounter(appContext, DebugCounters.CounterType.DB_LOG_PM);
        } catch (Exception ignored) {
        }
    }
}
