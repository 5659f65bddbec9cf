/*
 * Builds a per-cell visibility history from the cell list that
 * PassiveMeasurementThread.previousSignal holds, sampling it once for each location given to
 * recordSample. Each sample runs on a background HandlerThread. Each CellInfo is decoded by radio
 * technology into shared scratch fields, and each raw value is kept only when RangeChecks accepts
 * it. The result is merged into an accumulated CellRecord list, where matching cells found by
 * isSameCell are updated rather than duplicated. appendTo and getData turn that list into a
 * "CellList" object split into "Servers" and "Neighbours". Synchronized methods keep collection,
 * reset and output from interleaving.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.cell.CellRecord;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.RangeChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NeighborVisibilityWorker implements Worker {

    private Context context;
    Gson gson;
    /**
     * Created lazily by recordSample and created again once it has terminated, for example after
     * stop quit it.
     */
    private HandlerThread workerThread;
    /**
     * Accumulates records across samples until reset swaps in a new list; appendTo reads it but
     * does not clear it.
     */
    private volatile List<CellRecord> cellRecords;
    /**
     * A copy of the most recent sampled location; hasData treats null as no data.
     */
    private Location lastLocation = null;
    /**
     * A value of -1 means no update time is recorded; reset and appendTo restore it.
     */
    private volatile long firstUpdateTime = -1;
    private volatile long lastUpdateTime = -1;

    /**
     * Rebuilt on every collection pass and filled only when NetworkUtils.isProbeApiTestApp is
     * true, so it holds just the latest pass.
     */
    JSONObject neighbourJson;


    /**
     * Scratch state for the one cell being decoded. An int field at Integer.MAX_VALUE means "not
     * read", cellId uses -1, and an Integer field uses null; fillCellRecord copies only values
     * that differ from these markers.
     */
    int signalDbm = Integer.MAX_VALUE;
    int arfcn = Integer.MAX_VALUE;
    long cellId = -1;
    int mcc = Integer.MAX_VALUE;
    int mnc = Integer.MAX_VALUE;
    int lac = Integer.MAX_VALUE;
    int tac = Integer.MAX_VALUE;
    Integer ssRsrp = null;
    Integer csiRsrp = null;
    /**
     * NR and TD-SCDMA report MCC and MNC as strings and fill these, while the other branches fill
     * the int forms above.
     */
    String mccString = null;
    String mncString = null;
    String networkType = "";
    Integer rscp = null;
    Integer tdscdmaLevel = null;
    Integer bitErrorRate = null;
    Integer level = null;
    Integer timingAdvance = null;
    Integer cdmaDbm = null;
    Integer cdmaEcio = null;
    Integer evdoSnr = null;
    Integer cdmaLevel = null;
    Integer lteRsrp = null;
    Integer lteRsrq = null;
    Integer lteRssnr = null;
    Integer lteCqi = null;
    Integer lteRssi = null;
    Integer lteLevel = null;
    Integer lteTimingAdvance = null;
    Integer wcdmaDbm = null;
    Integer nrSinr = null;
    Integer nrRsrq = null;
    Integer nrCsiSinr = null;
    Integer nrCsiRsrq = null;
    Integer nrLevel = null;
    Integer nrPci = null;
    /**
     * Connection flags are read only on API 28+ and stay false below that; fillCellRecord turns
     * each true flag into a counter increment.
     */
    boolean primaryConnected = false;
    boolean secondaryConnected = false;
    boolean registered = false;
    Integer bsic = null;
    Integer ltePci = null;
    Integer networkId = null;
    Integer systemId = null;
    Integer wcdmaPsc = null;
    Integer cpid = null;




    /**
     * Keeps the application context rather than the one passed in, and calls reset so cellRecords
     * is non-null before any sample arrives.
     */
    public NeighborVisibilityWorker(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();

        reset();
    }

    /**
     * Restores every scratch field to its "not read" marker before each cell is decoded. Without
     * it a value read for one cell, such as an LTE PCI, would carry into the next cell's record. A
     * field added above must be reset here too.
     */
    private void resetFields() {
        cellId = -1;
        tac = Integer.MAX_VALUE;
        lac = Integer.MAX_VALUE;
        mnc = Integer.MAX_VALUE;
        mcc = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;
        signalDbm = Integer.MAX_VALUE;
        mncString = null;
        mccString = null;
        networkType = "";
        nrPci = null;
        cpid = null;
        wcdmaPsc = null;
        systemId = null;
        networkId = null;
        ltePci = null;
        bsic = null;
        csiRsrp = null;
        ssRsrp = null;
        nrLevel = null;
        nrCsiRsrq = null;
        nrCsiSinr = null;
        nrRsrq = null;
        nrSinr = null;
        wcdmaDbm = null;
        lteTimingAdvance = null;
        lteLevel = null;
        lteRssi = null;
        lteCqi = null;
        lteRssnr = null;
        lteRsrq = null;
        lteRsrp = null;
        cdmaLevel = null;
        evdoSnr = null;
        cdmaEcio = null;
        cdmaDbm = null;
        timingAdvance = null;
        level = null;
        bitErrorRate = null;
        tdscdmaLevel = null;
        rscp = null;
        registered = false;
        secondaryConnected = false;
        primaryConnected = false;
    }

    /**
     * Clears the old list and then replaces it, so later samples start a fresh history, and marks
     * both timestamps as unset.
     */
    @Override
    public synchronized void reset() {
        firstUpdateTime = -1;
        lastUpdateTime = -1;
        if (cellRecords != null)
            cellRecords.clear();
        cellRecords = new ArrayList<>();
    }

    /**
     * Not synchronized; it only prepares the thread and the location copy, and the synchronized
     * collection work runs later on the worker thread.
     */
    @Override
    public void recordSample(Location location) {
        // A quit HandlerThread cannot be restarted, so a terminated one is replaced by a new
        // thread.
        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("NeighborVisibility");
            workerThread.start();
        }
        // Copies the location so later changes to the caller's object do not alter the stored
        // sample.
        lastLocation = new Location(location);
        // Every Handler built here posts to the same looper, so queued samples are collected one
        // at a time in posting order.
        new Handler(workerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Record first update time
                    if (firstUpdateTime == -1) {
                        // Set only by the first sample after reset or appendTo marks the time as
                        // unset.
                        firstUpdateTime = System.currentTimeMillis();
                    }
                    collectCellInfo();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Synchronized so a pass cannot interleave with reset, appendTo or getData while it mutates
     * cellRecords and the scratch fields.
     */
    private synchronized void collectCellInfo() {
        try {
            neighbourJson = new JSONObject();
            // The CellInfo classes exist only from API 17, so older devices collect nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return;
            }
            // Reads the list that the passive measurement code keeps. A null or empty list skips
            // both record updates and the test broadcast.
            List<CellInfo> cellInfoList = PassiveMeasurementThread.previousSignal.cellInfoList;
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                // Counts the entries in neighbourJson, so its keys run "0", "1", … for every
                // decoded cell.
                int i = 0;
                for (CellInfo cellInfo : cellInfoList) {
                    // Must run first in each iteration, because every branch below sets only the
                    // fields its technology reports.
                    resetFields();
                    // Connection status is available from API 28; below that, both flags stay
                    // false for every cell.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        primaryConnected = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING;
                        secondaryConnected = cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING;
                    }
                    registered = cellInfo.isRegistered();
                    if (cellInfo instanceof CellInfoGsm) {
                        CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                        // ARFCN and BSIC are read only from API 24 and keep their markers on older
                        // devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            arfcn = cellIdentityGsm.getArfcn();
                            bsic = cellIdentityGsm.getBsic();
                        }
                        CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                        lac = cellIdentityGsm.getLac();
                        mcc = cellIdentityGsm.getMcc();
                        mnc = cellIdentityGsm.getMnc();
                        networkType = "Gsm";
                        cellId = cellIdentityGsm.getCid();
                        // Prefers the reported dBm when it passes the RSSI check; otherwise it
                        // falls back to a value decoded from the ASU level. If both fail,
                        // signalDbm stays at its marker and no RSSI is counted.
                        if (RangeChecks.GsmSignalRanges.validateRssi(cellSignalStrengthGsm.getDbm()) != null)
                            signalDbm = cellSignalStrengthGsm.getDbm();
                        else if (RangeChecks.GsmSignalRanges.decodeSignalStrength(cellSignalStrengthGsm.getAsuLevel()) != null)
                            signalDbm = RangeChecks.GsmSignalRanges.decodeSignalStrength(cellSignalStrengthGsm.getAsuLevel());
                        // The bit error rate is read only from API 29 and timing advance only from
                        // API 26, each also gated by its range check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                RangeChecks.GsmSignalRanges.validateSmallIndex(cellSignalStrengthGsm.getBitErrorRate()) != null
                        )
                            bitErrorRate = cellSignalStrengthGsm.getBitErrorRate();
                        if (RangeChecks.GsmSignalRanges.validateBandIndex(cellSignalStrengthGsm.getLevel()) != null)
                            level = cellSignalStrengthGsm.getLevel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                RangeChecks.GsmSignalRanges.validateLargeIndex(cellSignalStrengthGsm.getTimingAdvance()) != null
                        )
                            timingAdvance = cellSignalStrengthGsm.getTimingAdvance();

                    } else if (cellInfo instanceof CellInfoLte) {
                        CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                        // EARFCN is read only from API 24 and otherwise keeps its marker.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            arfcn = cellIdentityLte.getEarfcn();
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                        this.tac = cellIdentityLte.getTac();
                        mcc = cellIdentityLte.getMcc();
                        mnc = cellIdentityLte.getMnc();
                        networkType = "Lte";
                        cellId = cellIdentityLte.getCi();
                        ltePci = cellIdentityLte.getPci();
                        // Below API 26 the first condition fails, so RSRP always comes from the
                        // ASU decode. From API 26 the ASU value is used only when the reported
                        // RSRP is rejected.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                RangeChecks.CellRanges.validateRsrp(cellSignalStrengthLte.getRsrp()) != null
                        )
                            lteRsrp = cellSignalStrengthLte.getRsrp();
                        else if (RangeChecks.CellRanges.decodeLevel(cellSignalStrengthLte.getAsuLevel()) != null)
                            lteRsrp = RangeChecks.CellRanges.decodeLevel(cellSignalStrengthLte.getAsuLevel());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                RangeChecks.CellRanges.validateRsrq(cellSignalStrengthLte.getRsrq()) != null
                        )
                            lteRsrq = cellSignalStrengthLte.getRsrq();
                        // Integer division truncates toward zero, so a raw value of 125 is checked
                        // and stored as 12, and -15 becomes -1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                RangeChecks.CellRanges.validateSnr(cellSignalStrengthLte.getRssnr() / 10) != null
                        )
                            lteRssnr = cellSignalStrengthLte.getRssnr() / 10;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                RangeChecks.CellRanges.validateCqi(cellSignalStrengthLte.getCqi()) != null
                        )
                            lteCqi = cellSignalStrengthLte.getCqi();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                RangeChecks.CellRanges.validateRssi(cellSignalStrengthLte.getRssi()) != null
                        )
                            lteRssi = cellSignalStrengthLte.getRssi();

                        if (RangeChecks.CellRanges.validateBandIndex(cellSignalStrengthLte.getLevel()) != null)
                            lteLevel = cellSignalStrengthLte.getLevel();

                        // Timing advance is stored only when this range check accepts it; there is
                        // no version gate here.
                        if (RangeChecks.CellRanges.validateChannelNumber(cellSignalStrengthLte.getTimingAdvance()) != null)
                            lteTimingAdvance = cellSignalStrengthLte.getTimingAdvance();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            cellInfo instanceof CellInfoWcdma) {
                        CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            arfcn = cellIdentityWcdma.getUarfcn();
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                        lac = cellIdentityWcdma.getLac();
                        mcc = cellIdentityWcdma.getMcc();
                        mnc = cellIdentityWcdma.getMnc();
                        networkType = "Wcdma";
                        cellId = cellIdentityWcdma.getCid();
                        wcdmaPsc = cellIdentityWcdma.getPsc();
                        // Uses the reported dBm when it passes the check and otherwise a value
                        // decoded from the ASU level. The result is counted later as WCDMA RSCP.
                        if (RangeChecks.CdmaRanges.validateRssi(cellSignalStrengthWcdma.getDbm()) != null)
                            wcdmaDbm = cellSignalStrengthWcdma.getDbm();
                        else if (RangeChecks.CdmaRanges.decodeLevel(cellSignalStrengthWcdma.getAsuLevel()) != null)
                            wcdmaDbm = RangeChecks.CdmaRanges.decodeLevel(cellSignalStrengthWcdma.getAsuLevel());
                    } else if (cellInfo instanceof CellInfoCdma) {
                        // CDMA identities carry no MCC, MNC or ARFCN. The base station id serves
                        // as cellId, and the network and system ids act as extra identifiers for
                        // the keep check.
                        CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                        networkType = "Cdma";
                        CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                        cellId = cellIdentityCdma.getBasestationId();
                        networkId = cellIdentityCdma.getNetworkId();
                        systemId = cellIdentityCdma.getSystemId();
                        // The first candidate that passes the range check wins, in this order:
                        // CDMA dBm, then EV-DO dBm, then the generic dBm.
                        if (RangeChecks.UmtsRanges.validateRssi(cellSignalStrengthCdma.getCdmaDbm()) != null)
                            cdmaDbm = cellSignalStrengthCdma.getCdmaDbm();
                        else if (RangeChecks.UmtsRanges.validateRssi(cellSignalStrengthCdma.getEvdoDbm()) != null)
                            cdmaDbm = cellSignalStrengthCdma.getEvdoDbm();
                        else if (RangeChecks.UmtsRanges.validateRssi(cellSignalStrengthCdma.getDbm()) != null)
                            cdmaDbm = cellSignalStrengthCdma.getDbm();

                        // Ec/Io follows the same first-valid rule, using the CDMA value first and
                        // the EV-DO value second.
                        if (RangeChecks.UmtsRanges.validateRsrq(cellSignalStrengthCdma.getCdmaEcio()) != null)
                            cdmaEcio = cellSignalStrengthCdma.getCdmaEcio();
                        else if (RangeChecks.UmtsRanges.validateRsrq(cellSignalStrengthCdma.getEvdoEcio()) != null)
                            cdmaEcio = cellSignalStrengthCdma.getEvdoEcio();
                        if (RangeChecks.UmtsRanges.validateIndexEight(cellSignalStrengthCdma.getEvdoSnr()) != null)
                            evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
                        if (RangeChecks.UmtsRanges.validateBandIndex(cellSignalStrengthCdma.getLevel()) != null)
                            cdmaLevel = cellSignalStrengthCdma.getLevel();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {


                        // getCellIdentity returns the general CellIdentity type, so it is
                        // type-checked. If it is not an NR identity, networkType stays empty and
                        // the keep check drops the cell.
                        CellIdentity ci = ((CellInfoNr) cellInfo).getCellIdentity();
                        if (ci instanceof CellIdentityNr) {
                            CellIdentityNr cellIdentityNr = (CellIdentityNr) ci;
                            arfcn = cellIdentityNr.getNrarfcn();
                            tac = cellIdentityNr.getTac();
                            mccString = cellIdentityNr.getMccString();
                            mncString = cellIdentityNr.getMncString();
                            networkType = "Nr";
                            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();
                            // The NR cell identity is a long, which is why cellId is a long field.
                            cellId = cellIdentityNr.getNci();
                            // The long unavailable marker becomes the int one the keep check tests.
                            if (cellId == CellInfo.UNAVAILABLE_LONG) cellId = Integer.MAX_VALUE;
                            nrPci = cellIdentityNr.getPci();
                            if (RangeChecks.LteRanges.validateExtendedSnr(cellSignalStrengthNr.getSsSinr()) != null)
                                nrSinr = cellSignalStrengthNr.getSsSinr();
                            if (RangeChecks.LteRanges.validateShortRsrq(cellSignalStrengthNr.getSsRsrq()) != null)
                                nrRsrq = cellSignalStrengthNr.getSsRsrq();
                            // SS-RSRP is preferred, and the generic dBm is used only when SS-RSRP
                            // fails the range check.
                            if (RangeChecks.LteRanges.validateRssi(cellSignalStrengthNr.getSsRsrp()) != null)
                                ssRsrp = cellSignalStrengthNr.getSsRsrp();
                            else if (RangeChecks.LteRanges.validateRssi(cellSignalStrengthNr.getDbm()) != null)
                                ssRsrp = cellSignalStrengthNr.getDbm();
                            if (RangeChecks.LteRanges.validateSnr(cellSignalStrengthNr.getCsiSinr()) != null)
                                nrCsiSinr = cellSignalStrengthNr.getCsiSinr();
                            if (RangeChecks.LteRanges.validateRsrq(cellSignalStrengthNr.getCsiRsrq()) != null)
                                nrCsiRsrq = cellSignalStrengthNr.getCsiRsrq();
                            if (RangeChecks.LteRanges.validateRssi(cellSignalStrengthNr.getCsiRsrp()) != null)
                                csiRsrp = cellSignalStrengthNr.getCsiRsrp();
                            if (RangeChecks.LteRanges.validateBandIndex(cellSignalStrengthNr.getLevel()) != null)
                                nrLevel = cellSignalStrengthNr.getLevel();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            cellInfo instanceof CellInfoTdscdma) {
                        // TD-SCDMA is handled only from API 29, and a cell is kept when its cell
                        // id or its CPID is valid.
                        CellIdentityTdscdma cellIdentityTdscdma = ((CellInfoTdscdma) cellInfo).getCellIdentity();
                        arfcn = cellIdentityTdscdma.getUarfcn();
                        lac = cellIdentityTdscdma.getLac();
                        mccString = cellIdentityTdscdma.getMccString();
                        mncString = cellIdentityTdscdma.getMncString();
                        networkType = "Tdscdma";
                        CellSignalStrengthTdscdma cellSignalStrengthTdscdma = ((CellInfoTdscdma) cellInfo).getCellSignalStrength();
                        cellId = cellIdentityTdscdma.getCid();
                        cpid = cellIdentityTdscdma.getCpid();
                        // RSCP falls back to the generic dBm when the direct reading is rejected.
                        if (RangeChecks.GsmRanges.validateRssi(cellSignalStrengthTdscdma.getRscp()) != null)
                            rscp = cellSignalStrengthTdscdma.getRscp();
                        else if (RangeChecks.GsmRanges.validateRssi(cellSignalStrengthTdscdma.getDbm()) != null)
                            rscp = cellSignalStrengthTdscdma.getDbm();
                        if (RangeChecks.GsmRanges.validateBandIndex(cellSignalStrengthTdscdma.getLevel()) != null)
                            tdscdmaLevel = cellSignalStrengthTdscdma.getLevel();
                    }
                    // Keep the cell only if at least one of its identifiers is valid
                    if ((cellId != Integer.MAX_VALUE || (cpid != null && cpid != Integer.MAX_VALUE)
                            || (nrPci != null && nrPci != Integer.MAX_VALUE)
                            || (bsic != null && bsic != Integer.MAX_VALUE)
                            || (networkId != null && networkId != Integer.MAX_VALUE)
                            || (systemId != null && systemId != Integer.MAX_VALUE)
                            || (ltePci != null && ltePci != Integer.MAX_VALUE)
                            || (wcdmaPsc != null && wcdmaPsc != Integer.MAX_VALUE))
                            && cellId != -1 && !networkType.isEmpty()) {
                        // The temporary record is filled first so isSameCell can compare the full
                        // identity. On a match it is discarded and the existing record is filled
                        // instead, so each observation counts once.
                        CellRecord cellRecordTmp = new CellRecord(cellId, networkType, arfcn);
                        fillCellRecord(cellRecordTmp);
                        boolean cellsFound = false;
                        // A linear search over every record, so each pass costs about the cell
                        // count times the history size.
                        for (CellRecord cellRecord : cellRecords) {
                            if (cellRecord.isSameCell(cellRecordTmp)) {
                                fillCellRecord(cellRecord);
                                cellsFound = true;
                                break;
                            }
                        }
                        if (!cellsFound)
                            cellRecords.add(cellRecordTmp);
                    }
                    // Built independently of the keep check, so the test payload also lists cells
                    // that were not stored. Because fillCellRecord is called on a new record each
                    // time, this does not change the stored counts.
                    if (NetworkUtils.isProbeApiTestApp(context)) {
                        CellRecord cellRecordTmp = new CellRecord(cellId, networkType, arfcn);
                        fillCellRecord(cellRecordTmp);
                        neighbourJson.put(String.valueOf(i), cellRecordTmp.toJson());
                        i += 1;

                    }
                }

                // The broadcast carries only the cells from this pass, tagged with the state
                // "NVM".
                if (NetworkUtils.isProbeApiTestApp(context)) {
                    Bundle extras = new Bundle();
                    extras.putString("state", "NVM");
                    extras.putString("data", neighbourJson.toString());
                    NetworkUtils.sendStateBroadcast(context.getApplicationContext(), extras);
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Updates one record from the scratch fields of the current cell. The visibility counter rises
     * on every call, and an identifier is written only when it differs from its marker. Because of
     * that, merging into an existing record never erases a value it already holds.
     */
    private void fillCellRecord(final CellRecord cellRecord) {
        if (cellRecord == null) return;
        cellRecord.incrementVis();
        if (this.lac != Integer.MAX_VALUE)
            cellRecord.setLac(this.lac);
        if (this.mcc != Integer.MAX_VALUE)
            cellRecord.setMcc(this.mcc);
        if (this.mnc != Integer.MAX_VALUE)
            cellRecord.setMnc(this.mnc);
        if (this.tac != Integer.MAX_VALUE)
            cellRecord.setTac(this.tac);
        if (this.nrPci != null)
            cellRecord.setNrPci(this.nrPci);
        if (this.mccString != null)
            cellRecord.setMccStr(this.mccString);
        if (this.mncString != null)
            cellRecord.setMncStr(this.mncString);
        // Each flag adds one to its counter on each observation. appendTo later treats any record
        // with a connected count above zero as a server.
        if (this.primaryConnected)
            cellRecord.incrementPrimaryServingConn();
        if (this.secondaryConnected)
            cellRecord.incrementSecondaryServingConn();
        if (this.registered)
            cellRecord.incrementConnected();

        // signalDbm is filled only by the GSM branch, so it is always counted as GSM RSSI.
        if (this.signalDbm != Integer.MAX_VALUE)
            cellRecord.countGsmRssi(this.signalDbm);

        if (this.ssRsrp != null)
            cellRecord.countNrSsRsrp(this.ssRsrp);
        if (this.csiRsrp != null)
            cellRecord.countNrCsiRsrp(this.csiRsrp);
        if (this.rscp != null)
            cellRecord.countTdscdmaRsrp(this.rscp);
        if (this.tdscdmaLevel != null)
            cellRecord.countTdscdmaLevel(this.tdscdmaLevel);
        if (this.bitErrorRate != null)
            cellRecord.countGsmBer(this.bitErrorRate);
        if (this.level != null)
            cellRecord.countGsmLevel(this.level);
        if (this.timingAdvance != null)
            cellRecord.countGsmTimingAdvance(this.timingAdvance);
        if (this.cdmaDbm != null)
            cellRecord.countCdmaDbm(this.cdmaDbm);
        if (this.cdmaEcio != null)
            cellRecord.countCdmaEcio(this.cdmaEcio);
        if (this.evdoSnr != null)
            cellRecord.countEvdoSnr(this.evdoSnr);
        if (this.cdmaLevel != null)
            cellRecord.countCdmaLevel(this.cdmaLevel);
        if (this.lteRsrp != null)
            cellRecord.countLteRsrp(this.lteRsrp);
        if (this.lteRsrq != null)
            cellRecord.countLteRsrq(this.lteRsrq);
        if (this.lteRssnr != null)
            cellRecord.countLteRssnr(this.lteRssnr);
        if (this.lteCqi != null)
            cellRecord.countLteCqi(this.lteCqi);
        if (this.lteRssi != null)
            cellRecord.countLteRssi(this.lteRssi);
        if (this.lteLevel != null)
            cellRecord.countLteLevel(this.lteLevel);
        if (this.lteTimingAdvance != null)
            cellRecord.countLteTimingAdvance(this.lteTimingAdvance);
        // The WCDMA dBm value, whether measured or decoded from ASU, is counted as RSCP.
        if (this.wcdmaDbm != null)
            cellRecord.countWcdmaRscp(this.wcdmaDbm);
        if (this.nrSinr != null)
            cellRecord.countNrSsSinr(this.nrSinr);
        if (this.nrRsrq != null)
            cellRecord.countNrSsRsrq(this.nrRsrq);
        if (this.nrCsiSinr != null)
            cellRecord.countNrCsiSinr(this.nrCsiSinr);
        if (this.nrCsiRsrq != null)
            cellRecord.countNrCsiRsrq(this.nrCsiRsrq);
        if (this.nrLevel != null)
            cellRecord.countNrLevel(this.nrLevel);
        // Unlike the counters above, these identifiers are set again on every observation in which
        // they were read.
        if (this.bsic != null)
            cellRecord.setGsmBsic(this.bsic);
        if (this.ltePci != null)
            cellRecord.setLtePci(this.ltePci);
        if (this.networkId != null)
            cellRecord.setCdmaNetworkId(this.networkId);
        if (this.systemId != null)
            cellRecord.setCdmaSystemId(this.systemId);
        if (this.wcdmaPsc != null)
            cellRecord.setWcdmaPsc(this.wcdmaPsc);
        if (this.cpid != null)
            cellRecord.setTdscdmaCpid(this.cpid);


    }

    @Override
    public synchronized boolean hasData() {
        return !(cellRecords == null || cellRecords.isEmpty() || lastLocation == null);
    }

    @Override
    public synchronized void appendTo(JSONObject target, boolean includeLocation) {
        JSONObject cellListJson = new JSONObject();
        JSONObject connectedCellsJson = new JSONObject();
        JSONObject neighboursCellsJson = new JSONObject();

        if (!hasData()) {
            return;
        }
        // One running index is shared by servers and neighbours
        int i = 0;
        lastUpdateTime = System.currentTimeMillis();

        try {
            for (CellRecord cellRecord : cellRecords) {
                // A record counts as a server if it was registered in any merged observation, not
                // only in the latest one.
                if (cellRecord.getConnected() > 0) {
                    connectedCellsJson.put(String.valueOf(i), cellRecord.toJson());
                    i += 1;
                } else {
                    neighboursCellsJson.put(String.valueOf(i), cellRecord.toJson());
                    i += 1;
                }
            }

            // The location is added only when the caller asks for it and comes from the most
            // recent sample.
            if (includeLocation) {
                JSONObject locationJson = LocationHelper.toJson(lastLocation);
                target.put("Location", locationJson);
            }
            // An empty group is left out rather than written as an empty object.
            if (connectedCellsJson.length() > 0) {
                cellListJson.put("Servers", connectedCellsJson);
            }
            if (neighboursCellsJson.length() > 0) {
                cellListJson.put("Neighbours", neighboursCellsJson);
            }
            target.put("CellList", cellListJson);
        } catch (Exception ignored) {
        }
        // Only the timestamps are reset; cellRecords keeps accumulating until reset is called.
        firstUpdateTime = -1;
        lastUpdateTime = -1;
    }



    @Override
    public void stop() {
        // Quitting the looper drops samples that are still queued. The next recordSample builds a
        // new thread once this one has terminated.
        if (workerThread != null) {
            workerThread.quit();
        }
        release();
    }

    @Override
    public void release() {

    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public synchronized Object getData(final int type) {
        if (type == 0)
            return getCellListJson();
        else if (type == 1)
            return getCellListMap();
        else if (type == 2)
            return buildSampleJson();
        else
            return null;
    }

    /**
     * Produces a fixed example in the same shape as real output. Keys "0" and "1" follow the
     * shared index that appendTo uses.
     */
    private String buildSampleJson() {
        JSONObject res = new JSONObject();

        JSONObject cellListJson = new JSONObject();
        JSONObject connectedCellsJson = new JSONObject();
        JSONObject neighboursCellsJson = new JSONObject();

        try {
            connectedCellsJson.put("0", CellRecord.createSample().toJson());
            neighboursCellsJson.put("1", CellRecord.createSample().toJson());
            cellListJson.put("Servers", connectedCellsJson);
            cellListJson.put("Neighbours", neighboursCellsJson);
            res.put("CellList", cellListJson);
        } catch (Exception ignored) {
        }
        return res.toString();
    }

    /**
     * Returns the same structure as getCellListJson, but the "CellList" value is a JSONObject
     * inside a HashMap rather than a string. Unlike appendTo it does not check hasData, so an
     * empty history yields an empty CellList object.
     */
    private HashMap<String, Object> getCellListMap() {
        HashMap<String, Object> res = new HashMap<>();
        JSONObject cellListJson = new JSONObject();
        JSONObject connectedCellsJson = new JSONObject();
        JSONObject neighborsCellsJson = new JSONObject();

        // Iterates over a copy of the list rather than cellRecords itself.
        List<CellRecord> clonedCellRecords = new ArrayList<>(cellRecords);

        int i = 0;

        try {
            for (CellRecord cellRecord : clonedCellRecords) {
                if (cellRecord.getConnected() > 0) {
                    connectedCellsJson.put(String.valueOf(i), cellRecord.toJson());
                    i += 1;
                } else {
                    neighborsCellsJson.put(String.valueOf(i), cellRecord.toJson());
                    i += 1;
                }
            }
            if (connectedCellsJson.length() > 0) {
                cellListJson.put("Servers", connectedCellsJson);
            }
            if (neighborsCellsJson.length() > 0) {
                cellListJson.put("Neighbours", neighborsCellsJson);
            }
            res.put("CellList", cellListJson);
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Returns the same structure as a string. With no records the result is a "CellList" holding
     * an empty object, since neither group is added.
     */
    private String getCellListJson() {
        JSONObject res = new JSONObject();

        JSONObject cellListJson = new JSONObject();
        JSONObject connectedCellsJson = new JSONObject();
        JSONObject neighborsCellsJson = new JSONObject();

        int i = 0;

        try {
            for (CellRecord cellRecord : cellRecords) {
                if (cellRecord.getConnected() > 0) {
                    connectedCellsJson.put(String.valueOf(i), cellRecord.toJson());
                    i += 1;
                } else {
                    neighborsCellsJson.put(String.valueOf(i), cellRecord.toJson());
                    i += 1;
                }
            }
            if (connectedCellsJson.length() > 0) {
                cellListJson.put("Servers", connectedCellsJson);
            }
            if (neighborsCellsJson.length() > 0) {
                cellListJson.put("Neighbours", neighborsCellsJson);
            }
            res.put("CellList", cellListJson);
        } catch (Exception ignored) {
        }
        return res.toString();
    }

    @Override
    public String getName() {
        // Matches the name given to the worker thread in recordSample.
        return "NeighborVisibility";
    }
}
