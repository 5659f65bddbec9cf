/*
 * Turns periodic telephony snapshots into voice-call counters grouped by 2G, 3G and LTE.
 * recordSample copies the location and posts one evaluation to a background looper. That
 * evaluation reads the shared PassiveMeasurementThread.previousSignal, tracks call-state
 * transitions and signal thresholds, and bumps call, duration, drop and bad-quality counters while
 * holding the instance lock. appendTo, getData and hasData read those counters under the same
 * lock, and reset zeroes them. The call-state history lives in static fields, so all instances
 * share one view of the call sequence, and the drop timers are not cleared by reset.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.cell.CellRecord;
import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Counts voice-call activity per network generation from periodic samples of
 * PassiveMeasurementThread.previousSignal; each recordSample queues one evaluation on a private handler
 * thread, and appendTo drains the totals into a report.
 */
public class VoiceQualityCounter implements Worker {

    private Context context;
    /**
     * Time of the first sample with a known network type and call state since the last report or
     * reset; -1 means none yet.
     */
    private volatile long startTime = -1;
    /**
     * Set when a report is written and set back to -1 before appendTo returns, so it reads -1
     * outside that call.
     */
    private volatile long lastReportTime = -1;

    /**
     * Last network type other than NETWORK_TYPE_UNKNOWN. Out-of-service samples may report an
     * unknown type, and this value still lets them be assigned to the generation the call was on.
     */
    private int lastNetworkType;
    private int previousNetworkType;
    /**
     * Start of the current out-of-service off-hook stretch, or Integer.MAX_VALUE when no stretch
     * is open.
     */
    private long validSince;
    /**
     * Time the last placed or answered call returned to idle, or Integer.MAX_VALUE once it has
     * been used by the 10 s idle-out-of-service rule.
     */
    private long pendingEndTime;

    /**
     * Created lazily in recordSample and created again once it has terminated.
     */
    private HandlerThread handlerThread;

    /**
     * Non-idle call states in the order they were entered during the current call. It is static
     * and private, so all instances share it, and only the posted evaluation touches it.
     */
    private static Stack<Integer> stateStack = new Stack<>();
    private static boolean incomingCall = false;
    /**
     * Call state of the previous valid sample, -1 before the first one; each new state is compared
     * with it to detect transitions.
     */
    private static int lastState = -1;

    @Override
    public synchronized void appendTo(JSONObject obj, boolean includeLocation) {

        // Nothing is written unless some counter is non-zero and a location has been recorded.
        if (!hasData()) return;

        lastReportTime = System.currentTimeMillis();
        try {
            // hasData has already ensured lastLocation is not null here.
            if (includeLocation) obj.put("Location", LocationHelper.toJson(lastLocation));
            // Only non-zero counters become keys, so a reader must treat a missing key as zero.
            if (mtcNum != 0) obj.put("MTC_Num", mtcNum);
            if (mocNum != 0) obj.put("MOC_Num", mocNum);
            if (mtcDur != 0) obj.put("MTC_Dur", mtcDur);
            if (mocDur != 0) obj.put("MOC_Dur", mocDur);
            if (volteAvailable != 0) obj.put("Volte_ava", volteAvailable);
            if (campedLteTotal != 0) obj.put("Camped_lte_tot", campedLteTotal);
            if (cdrNumGsm != 0) obj.put("CDr_Num_gsm", cdrNumGsm);
            if (cdrNum3g != 0) obj.put("CDr_Num_3g", cdrNum3g);
            if (cdrNumLte != 0) obj.put("CDr_Num_lte", cdrNumLte);
            if (badMosGsm != 0) obj.put("BadMos_Num_gsm", badMosGsm);
            if (badMos3g != 0) obj.put("BadMos_Num_3g", badMos3g);
            if (badMosLte != 0) obj.put("BadMos_Num_Lte", badMosLte);
            if (offhookCounter != 0) obj.put("OffhookCounter", offhookCounter);
        } catch (Exception e) {}

        // Only the timing fields are cleared here; the counters keep their values until reset is
        // called.
        startTime = -1;
        lastReportTime = -1;

    }

    @Override
    public synchronized boolean hasData() {
        // The counters are summed, so a single non-zero counter makes the report eligible, as long
        // as a location exists.
        return (mtcNum + mocNum + mtcDur + mocDur + volteAvailable +
                cdrNumGsm + campedLteTotal + cdrNum3g + cdrNumLte +
                badMosGsm + badMos3g + badMosLte + offhookCounter) > 0 && lastLocation != null;
    }

    @Override
    public void recordSample(Location location) {
        // A quit thread reaches TERMINATED, so the first sample after stop starts a new thread
        // with the same name.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("VoiceTrafficAndQuality");
            handlerThread.start();
        }
        // The location is copied, so later changes the caller makes to its Location object do not
        // alter the stored fix.
        lastLocation = new Location(location);
        // Every handler posts to the same looper, so evaluations run one at a time in posting
        // order.
        Handler h = new Handler(handlerThread.getLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The instance lock keeps counter updates from interleaving with appendTo,
                // hasData, getData and reset, which all synchronize on this object.
                synchronized (VoiceQualityCounter.this) {
                    try {
                        // Integer.MAX_VALUE marks a reading as unknown, and every threshold test
                        // below skips a value equal to it.
                        gsmSignal = gsmBer = umtsSignal = lteSignal = lteQuality = Integer.MAX_VALUE;
                        // This flag drives the drop and bad-quality counts below.
                        outOfService = PassiveMeasurementThread.previousSignal.serviceState == ServiceState.STATE_OUT_OF_SERVICE;

                        // When the probe API test app is detected, an out-of-service sample is
                        // also announced with the state PM_OOS.
                        if (outOfService && NetworkUtils.isProbeApiTestApp(context)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "PM_OOS");
                            NetworkUtils.sendStateBroadcast(context, bundle);
                        }

                        // A cell snapshot takes precedence over the scalar readings on
                        // previousSignal.
                        if (PassiveMeasurementThread.previousSignal.cellSnapshot != null) {

                            CellRecord record = PassiveMeasurementThread.previousSignal.cellSnapshot;

                            // For each measure, the first key of its count collection is used, and
                            // only when the collection has entries; an empty collection leaves
                            // that reading unknown.
                            if (record.getGsmRssiCounts().size() > 0) {
                                gsmSignal = record.getGsmRssiCounts().keyAt(0);
                            }

                            if (record.getGsmBerCounts().size() > 0) {
                                gsmBer = record.getGsmBerCounts().keyAt(0);
                            }

                            if (record.getWcdmaRscpCounts().size() > 0) {
                                umtsSignal = record.getWcdmaRscpCounts().keyAt(0);
                            }

                            if (record.getLteRsrpCounts().size() > 0) {
                                lteSignal = record.getLteRsrpCounts().keyAt(0);
                            }

                            if (record.getLteRsrqCounts().size() > 0) {
                                lteQuality = record.getLteRsrqCounts().keyAt(0);
                            }

                        } else {
                            // Without a snapshot the scalar readings are taken as they are; only
                            // the GSM bit error rate has a value translated to unknown.
                            gsmSignal = PassiveMeasurementThread.previousSignal.gsmRssi;
                            gsmBer = PassiveMeasurementThread.previousSignal.gsmBer;
                            umtsSignal = PassiveMeasurementThread.previousSignal.wcdmaRscp;
                            lteSignal = PassiveMeasurementThread.previousSignal.lteRsrp;
                            lteQuality = PassiveMeasurementThread.previousSignal.lteRsrq;
                            // 99 means the bit error rate is unknown
                            if (gsmBer == 99)
                                gsmBer = Integer.MAX_VALUE;
                        }

                        int state = PassiveMeasurementThread.previousSignal.callState;
                        int netType = PassiveMeasurementThread.previousSignal.networkType;
                        // A sample whose network type or call state is Integer.MAX_VALUE updates
                        // only the signal fields above. It changes no counter and no transition
                        // state.
                        if (netType != Integer.MAX_VALUE && state != Integer.MAX_VALUE) {

                            if (netType != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                                lastNetworkType = netType;

                            // The first usable sample after a report or reset marks the start of
                            // the measurement period.
                            if (startTime == -1) startTime = System.currentTimeMillis();

                            // One increment per off-hook sample, across all generations.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK)
                                offhookCounter++;

                            // a new call within 30 s of a call that ended on bad signal counts as a dropped call
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                                // A pending stamp exists only after an idle sample that fell
                                // within 5 s of a drop time. Setting it back to Integer.MAX_VALUE
                                // makes the current time minus the stamp far larger than 30000, so
                                // each pending drop is counted at most once.
                                if (System.currentTimeMillis() - gsmDropPending < 30000) {
                                    cdrNumGsm++;
                                    gsmDropPending = Integer.MAX_VALUE;
                                }

                                if (System.currentTimeMillis() - umtsDropPending < 30000) {
                                    cdrNum3g++;
                                    umtsDropPending = Integer.MAX_VALUE;
                                }

                                if (System.currentTimeMillis() - lteDropPending < 30000) {
                                    cdrNumLte++;
                                    lteDropPending = Integer.MAX_VALUE;
                                }
                            }

                            // GSM is bad below -95 or with a bit error rate above 4; unknown
                            // values never count as bad.
                            boolean gsmBad = (gsmSignal != Integer.MAX_VALUE && gsmSignal < -95) || (gsmBer != Integer.MAX_VALUE && gsmBer > 4);
                            if (gsmBad && NetworkUtils.isNetworkType2G(netType) && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                // The field holds the previous sample's verdict, so a drop time is
                                // stamped only on the second bad off-hook 2G sample in a row.
                                // Example: bad at t and bad again at t+1000 stamps gsmDropTime at
                                // t+1000. An idle sample within 5 s then opens a 30 s pending
                                // window.
                                if (VoiceQualityCounter.this.gsmBad)
                                    gsmDropTime = System.currentTimeMillis();
                                VoiceQualityCounter.this.gsmBad = true;
                            } else VoiceQualityCounter.this.gsmBad = false;


                            // Losing service during a call stamps a drop time at once.
                            // lastNetworkType assigns it to the right generation when the current
                            // type no longer matches.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && outOfService && (NetworkUtils.isNetworkType2G(netType) || NetworkUtils.isNetworkType2G(lastNetworkType)))
                                gsmDropTime = System.currentTimeMillis();

                            // 3G is bad when RSCP is below -99; there is no quality term.
                            boolean umtsBad = umtsSignal != Integer.MAX_VALUE && umtsSignal < -99;
                            if (umtsBad && NetworkUtils.isNetworkType3G(netType) && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                if (VoiceQualityCounter.this.umtsBad)
                                    umtsDropTime = System.currentTimeMillis();
                                VoiceQualityCounter.this.umtsBad = true;
                            } else VoiceQualityCounter.this.umtsBad = false;

                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && outOfService && (NetworkUtils.isNetworkType3G(netType) || NetworkUtils.isNetworkType3G(lastNetworkType)))
                                umtsDropTime = System.currentTimeMillis();

                            // LTE is bad when RSRP is below -113 or RSRQ is below -18.
                            boolean lteBad = (lteSignal != Integer.MAX_VALUE && lteSignal < -113) || (lteQuality != Integer.MAX_VALUE && lteQuality < -18);
                            if (lteBad && NetworkUtils.isNetworkType4G(netType) && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                if (VoiceQualityCounter.this.lteBad)
                                    lteDropTime = System.currentTimeMillis();
                                VoiceQualityCounter.this.lteBad = true;
                            } else VoiceQualityCounter.this.lteBad = false;

                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && outOfService && (NetworkUtils.isNetworkType4G(netType) || NetworkUtils.isNetworkType4G(lastNetworkType)))
                                lteDropTime = System.currentTimeMillis();

                            // An off-hook sample that has been out of service for 4 s or more
                            // counts one dropped call, assigned to the first of 2G, 3G and LTE
                            // that matches the current or last known type. Example: the first such
                            // sample at 10000 opens the stretch, and one at 14000 counts and
                            // closes it. The next such sample opens a new stretch, so a longer
                            // outage counts again only 4 s after that.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && outOfService) {

                                if (validSince == Integer.MAX_VALUE)
                                    validSince = System.currentTimeMillis();

                                if (System.currentTimeMillis() - validSince >= 4000) {
                                    if (NetworkUtils.isNetworkType2G(netType) || NetworkUtils.isNetworkType2G(lastNetworkType))
                                        cdrNumGsm++;
                                    else if (NetworkUtils.isNetworkType3G(netType) || NetworkUtils.isNetworkType3G(lastNetworkType))
                                        cdrNum3g++;
                                    else if (NetworkUtils.isNetworkType4G(netType) || NetworkUtils.isNetworkType4G(lastNetworkType))
                                        cdrNumLte++;
                                    validSince = Integer.MAX_VALUE;
                                }

                            } else validSince = Integer.MAX_VALUE;

                            // An idle out-of-service sample within 10 s of a counted call end also
                            // counts as a drop. Example: a call returns to idle at 50000, and an
                            // idle out-of-service sample at 58000 counts and clears
                            // pendingEndTime. pendingEndTime is stamped later in this evaluation,
                            // so the sample that ends the call cannot trigger this itself.
                            if (state == TelephonyManager.CALL_STATE_IDLE && outOfService) {
                                if (pendingEndTime != Integer.MAX_VALUE && System.currentTimeMillis() - pendingEndTime <= 10000) {
                                    if (NetworkUtils.isNetworkType2G(netType) || NetworkUtils.isNetworkType2G(lastNetworkType))
                                        cdrNumGsm++;
                                    else if (NetworkUtils.isNetworkType3G(netType) || NetworkUtils.isNetworkType3G(lastNetworkType))
                                        cdrNum3g++;
                                    else if (NetworkUtils.isNetworkType4G(netType) || NetworkUtils.isNetworkType4G(lastNetworkType))
                                        cdrNumLte++;
                                    pendingEndTime = Integer.MAX_VALUE;
                                }
                            }

                            // On an idle sample, a drop time from the last 5 s becomes a pending
                            // drop that the next call within 30 s will count. The drop time is set
                            // to -1 so it converts only once.
                            if (state == TelephonyManager.CALL_STATE_IDLE) {
                                if (System.currentTimeMillis() - gsmDropTime <= 5000) {
                                    gsmDropPending = System.currentTimeMillis();
                                    gsmDropTime = -1;
                                }

                                if (System.currentTimeMillis() - umtsDropTime <= 5000) {
                                    umtsDropPending = System.currentTimeMillis();
                                    umtsDropTime = -1;
                                }

                                if (System.currentTimeMillis() - lteDropTime <= 5000) {
                                    lteDropPending = System.currentTimeMillis();
                                    lteDropTime = -1;
                                }
                            }

                            // badStreak counts off-hook samples in a row with any bad generation
                            // or no service. The locals used here are the raw threshold results
                            // and do not depend on the current network type.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && (gsmBad || umtsBad || lteBad || outOfService)) {
                                badStreak++;
                            } else badStreak = 0;

                            // An off-hook sample on 2G whose previous known type was 3G also adds
                            // to the 3G bad-quality total.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && NetworkUtils.isNetworkType2G(netType) && NetworkUtils.isNetworkType3G(previousNetworkType))
                                badMos3g++;

                            // Bad quality is counted per sample once three bad samples run in a
                            // row, or at once when out of service. Each generation that is bad, or
                            // that the outage is assigned to, gets one increment, so one sample
                            // can add to several totals.
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK && (badStreak >= 3 || outOfService)) {
                                if (gsmBad || (outOfService && (NetworkUtils.isNetworkType2G(netType) || NetworkUtils.isNetworkType2G(lastNetworkType))))
                                    badMosGsm++;
                                if (umtsBad || (outOfService && (NetworkUtils.isNetworkType3G(netType) || NetworkUtils.isNetworkType3G(lastNetworkType))))
                                    badMos3g++;
                                if (lteBad || (outOfService && (NetworkUtils.isNetworkType4G(netType) || NetworkUtils.isNetworkType4G(lastNetworkType))))
                                    badMosLte++;
                            }

                            // Counts samples on LTE specifically, whether or not a call is active.
                            if (netType == TelephonyManager.NETWORK_TYPE_LTE)
                                campedLteTotal++;

                            // An answered incoming call shows up as a ringing-to-off-hook
                            // transition; the flag stays set until the call returns to idle.
                            if (lastState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK)
                                incomingCall = true;

                            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                if (incomingCall) mtcDur++;
                                else mocDur++;
                            }

                            // a finished call is incoming if it rang before going off-hook, otherwise outgoing
                            if (lastState != state) {
                                // Only state changes reach this point, so repeated samples in one
                                // state add nothing to the stack.
                                lastState = state;
                                if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                                    // Returning to idle classifies the call from the top two
                                    // entries. Example: idle, ringing, off-hook, idle leaves
                                    // [RINGING, OFFHOOK] and counts mtcNum. Idle, off-hook, idle
                                    // leaves [OFFHOOK] and counts mocNum. Idle, ringing, idle pops
                                    // RINGING and counts nothing.
                                    if (!stateStack.isEmpty() && stateStack.pop() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                        if (!stateStack.isEmpty() && stateStack.pop() == TelephonyManager.CALL_STATE_RINGING) {
                                            mtcNum++;
                                        } else {
                                            mocNum++;
                                        }
                                        pendingEndTime = System.currentTimeMillis();
                                    }
                                    incomingCall = false;
                                    // The stack is emptied on every idle transition, whatever it
                                    // held, so the next call starts from nothing.
                                    stateStack.clear();
                                } else {
                                    stateStack.push(lastState);
                                }
                            }

                            // An unknown type keeps the last known one, so the 3G-to-2G check
                            // compares against a real generation on the next sample.
                            previousNetworkType = (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) ? lastNetworkType : netType;

                        }

                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Quitting the looper drops evaluations that have not run yet; the field keeps the thread,
        // and recordSample replaces it once it has terminated.
        if (handlerThread != null)
            handlerThread.quit();
        release();
    }

    @Override
    public synchronized void reset() {

        // Counters and signal readings are cleared. Drop timers, the streak, pending windows and
        // the static call-state history are kept, so a call in progress is still tracked.
        startTime = -1;
        lastReportTime = -1;

        mtcNum = mocNum = mtcDur =
                mocDur = volteAvailable = cdrNumGsm = campedLteTotal = cdrNum3g = cdrNumLte =
                        badMosGsm = badMos3g = badMosLte = 0;

        umtsSignal = lteSignal = gsmBer = lteQuality = gsmSignal = Integer.MAX_VALUE;

        offhookCounter = 0;
    }

    @Override
    public void release() {

    }

    @Override
    public Location getLocation() {
        // The copy stored by the most recent recordSample, or null before any sample.
        return lastLocation;
    }


    public VoiceQualityCounter(Context context) {
        // Only the application context is held.
        this.context = context.getApplicationContext();
        lastLocation = null;
        lastNetworkType = previousNetworkType = 0;

        // The -1 drop times and Integer.MAX_VALUE windows keep the time checks false until an
        // event sets them. The current time minus -1 exceeds 5000, and the current time minus
        // Integer.MAX_VALUE exceeds 30000.
        gsmDropTime = umtsDropTime = lteDropTime = -1;
        gsmBad = umtsBad = lteBad = false;
        gsmDropPending = umtsDropPending = lteDropPending = Integer.MAX_VALUE;
        validSince = pendingEndTime = Integer.MAX_VALUE;

        // reset then zeroes the counters and marks the signal readings unknown.
        reset();
    }

    private int mtcNum;
    private int mocNum;
    private int mtcDur; // off-hook samples during incoming calls
    private int mocDur; // off-hook samples during outgoing calls
    private int volteAvailable;
    private int campedLteTotal;
    private int cdrNumGsm;
    private int cdrNum3g;
    private int cdrNumLte;
    private int badMosGsm;
    private int badMos3g;
    private int badMosLte;
    private int offhookCounter;

    private Location lastLocation;

    /**
     * Readings from the latest evaluation, Integer.MAX_VALUE when unknown; they are written on the
     * handler thread.
     */
    private volatile boolean outOfService = false;
    private volatile int lteSignal = Integer.MAX_VALUE;
    private volatile int lteQuality = Integer.MAX_VALUE;
    private volatile int gsmBer = Integer.MAX_VALUE;
    private volatile int gsmSignal = Integer.MAX_VALUE;
    private volatile int umtsSignal = Integer.MAX_VALUE;

    /**
     * Number of off-hook samples in a row that had any bad generation or no service; any other
     * sample sets it back to zero.
     */
    private int badStreak = 0;
    /**
     * Time a drop was detected during a call, or -1. An idle sample within 5 s turns it into a
     * pending drop.
     */
    private long gsmDropTime;
    private long umtsDropTime;
    private long lteDropTime;
    /**
     * Whether the previous valid sample was a bad off-hook sample on that generation.
     */
    private boolean gsmBad;
    private boolean umtsBad;
    private boolean lteBad;

    /**
     * Time of an idle sample that followed a detected drop, or Integer.MAX_VALUE. A new call
     * within 30 s turns it into a counted drop.
     */
    private long gsmDropPending;
    private long umtsDropPending;
    private long lteDropPending;

    @Override
    public synchronized Object getData(int what) {
        // Code 0 gives the non-zero counters as a JSON string, 1 gives them as a map of string
        // values, and 2 gives every counter as JSON; any other code gives null.
        switch (what) {
            case 0:
                return toJsonNonZero();
            case 1:
                return toMapNonZero();
            case 2:
                return toJsonAll();
            default:
                return null;
        }
    }

    /**
     * Returns null rather than a partial string if any put fails.
     */
    private String toJsonNonZero() {
        JSONObject object = new JSONObject();
        try {
            if (mtcNum != 0) object.put("MTC_Num", mtcNum);
            if (mocNum != 0) object.put("MOC_Num", mocNum);
            if (mtcDur != 0) object.put("MTC_Dur", mtcDur);
            if (mocDur != 0) object.put("MOC_Dur", mocDur);
            if (volteAvailable != 0) object.put("Volte_ava", volteAvailable);
            if (campedLteTotal != 0) object.put("Camped_lte_tot", campedLteTotal);
            if (cdrNumGsm != 0) object.put("CDr_Num_gsm", cdrNumGsm);
            if (cdrNum3g != 0) object.put("CDr_Num_3g", cdrNum3g);
            if (cdrNumLte != 0) object.put("CDr_Num_lte", cdrNumLte);
            if (badMosGsm != 0) object.put("BadMos_Num_gsm", badMosGsm);
            if (badMos3g != 0) object.put("BadMos_Num_3g", badMos3g);
            if (badMosLte != 0) object.put("BadMos_Num_Lte", badMosLte);
            if (offhookCounter != 0) object.put("OffhookCounter", offhookCounter);
        } catch (Exception e) {
            object = null;
        }
        return object == null ? null : object.toString();
    }

    private HashMap<String, Object> toMapNonZero() {
        // Values are stored as strings. An exception keeps the keys added so far, and this method
        // never returns null.
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (mtcNum != 0) map.put("MTC_Num", String.valueOf(mtcNum));
            if (mocNum != 0) map.put("MOC_Num", String.valueOf(mocNum));
            if (mtcDur != 0) map.put("MTC_Dur", String.valueOf(mtcDur));
            if (mocDur != 0) map.put("MOC_Dur", String.valueOf(mocDur));
            if (volteAvailable != 0) map.put("Volte_ava", String.valueOf(volteAvailable));
            if (campedLteTotal != 0) map.put("Camped_lte_tot", String.valueOf(campedLteTotal));
            if (cdrNumGsm != 0) map.put("CDr_Num_gsm", String.valueOf(cdrNumGsm));
            if (cdrNum3g != 0) map.put("CDr_Num_3g", String.valueOf(cdrNum3g));
            if (cdrNumLte != 0) map.put("CDr_Num_lte", String.valueOf(cdrNumLte));
            if (badMosGsm != 0) map.put("BadMos_Num_gsm", String.valueOf(badMosGsm));
            if (badMos3g != 0) map.put("BadMos_Num_3g", String.valueOf(badMos3g));
            if (badMosLte != 0) map.put("BadMos_Num_Lte", String.valueOf(badMosLte));
            if (offhookCounter != 0)
                map.put("OffhookCounter", String.valueOf(offhookCounter));
        } catch (Exception e) {
            // ignore
        }
        return map;
    }

    private String toJsonAll() {
        // Every key is written even when its value is zero, unlike the two non-zero forms.
        JSONObject obj = new JSONObject();
        try {
            obj.put("MTC_Num", mtcNum);
            obj.put("MOC_Num", mocNum);
            obj.put("MTC_Dur", mtcDur);
            obj.put("MOC_Dur", mocDur);
            obj.put("Volte_ava", volteAvailable);
            obj.put("Camped_lte_tot", campedLteTotal);
            obj.put("CDr_Num_gsm", cdrNumGsm);
            obj.put("CDr_Num_3g", cdrNum3g);
            obj.put("CDr_Num_lte", cdrNumLte);
            obj.put("BadMos_Num_gsm", badMosGsm);
            obj.put("BadMos_Num_3g", badMos3g);
            obj.put("BadMos_Num_Lte", badMosLte);
            obj.put("OffhookCounter", offhookCounter);
        } catch (Exception e) {
            obj = null;
        }

        return obj == null ? null : obj.toString();
    }

    @Override
    public String getName() {
        // The same string names the handler thread created in recordSample.
        return "VoiceTrafficAndQuality";
    }
}
