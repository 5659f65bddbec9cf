/*
 * Collects what the Android telephony APIs report about one cell: its identifiers, a histogram of
 * counts for each signal metric, and tallies of how often it was seen or served. getAllCellInfo
 * fetches a CellInfo list and on API 29+ may ask the platform for an update first.
 * fromCellInfoList and fromRegisteredCellInfo turn that list into records through
 * fillFromCellInfo, which reads fields by CellInfo subclass and API level and passes range-checked
 * readings to the count methods. Identifier fields use CellInfo.UNAVAILABLE to mean not known, and
 * toJsonCompact leaves those out and derives the per-technology split of cellId from the type
 * current at that moment. getCellKey hashes the identifying fields so isSameCell can match records
 * from different scans.
 */
package com.bradania.android.sdk.cell;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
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
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.RangeChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A record is mutable and filled in place: it starts with UNAVAILABLE markers, then
 * fillFromCellInfo or the setters fill identifiers. The count methods can be called repeatedly, so
 * one record builds up a histogram over many readings.
 */
public class CellRecord {
    /**
     * Each histogram maps a reading, as passed in, to the number of times it was counted. All 25
     * are created in the constructor, and copy replaces them with clones, so none is null on a
     * constructed record.
     */
    private SparseIntArray gsmRssiCounts;
    private SparseIntArray tdscdmaRsrpCounts;
    private SparseIntArray tdscdmaLevelCounts;
    private SparseIntArray gsmBerCounts;
    private SparseIntArray gsmLevelCounts;
    private SparseIntArray gsmTimingAdvanceCounts;
    private SparseIntArray cdmaDbmCounts;
    private SparseIntArray cdmaEcioCounts;
    private SparseIntArray evdoSnrCounts;
    private SparseIntArray cdmaLevelCounts;
    private SparseIntArray lteRsrpCounts;
    private SparseIntArray lteRsrqCounts;
    private SparseIntArray lteRssnrCounts;
    private SparseIntArray lteCqiCounts;
    private SparseIntArray lteRssiCounts;
    private SparseIntArray lteLevelCounts;
    private SparseIntArray lteTimingAdvanceCounts;
    private SparseIntArray wcdmaRscpCounts;
    private SparseIntArray nrSsSinrCounts;
    private SparseIntArray nrSsRsrqCounts;
    private SparseIntArray nrCsiSinrCounts;
    private SparseIntArray nrCsiRsrqCounts;
    private SparseIntArray nrLevelCounts;
    private SparseIntArray nrCsiRsrpCounts;
    private SparseIntArray nrSsRsrpCounts;

    /**
     * Held as a long because the NR cell id from getNci is a long; int ids from other technologies
     * are widened. CellInfo.UNAVAILABLE (Integer.MAX_VALUE) marks it as unknown, and toJsonCompact
     * also treats -1 as unknown.
     */
    private long cellId;
    private int mcc;
    private int mnc;
    private int lac;
    private int tac;
    /**
     * vis, connected and the two serving counters are tallies raised by the increment methods.
     * They start at 0. The full JSON form always writes vis, and the other three are written only
     * when non-zero.
     */
    private int vis;
    private int connected;
    /**
     * fillFromCellInfo fills these string codes only for NR and TD-SCDMA cells, while the int mcc
     * and mnc are filled for GSM, LTE and WCDMA.
     */
    private String mccStr;
    private String mncStr;
    private int nrPci;
    private int primaryServingConn;
    private int secondaryServingConn;
    private int channelNumber;
    /**
     * Holds one of the labels fillFromCellInfo sets (Gsm, Lte, Wcdma, Cdma, Nr, Tdscdma), or null.
     * The constructor and toJsonCompact match it with contains, and isValid uses contentEquals.
     */
    private String type;
    /**
     * These parts are derived from cellId for the matching type and have no setters. toJsonCompact
     * recomputes them, so a change to cellId or type made through the setters only shows up at
     * serialization.
     */
    private int wcdmaRnc;
    private int wcdmaCellId;
    private int nrCellId;
    private int nrEnbId;
    /**
     * Secondary identifiers that can name a cell when cellId is unknown. isValid and getCellKey
     * each rely on some of them together with cellId.
     */
    private int gsmBsic;
    private int ltePci;
    private int cdmaNetworkId;
    private int cdmaSystemId;
    private int lteEnbId;
    private int lteSectorId;
    private int wcdmaPsc;
    private int tdscdmaCpid;

    /**
     * Produces the empty record that fillFromCellInfo fills: no cell id, no type and no channel,
     * so no split parts are derived yet.
     */
    public CellRecord() {
        this(CellInfo.UNAVAILABLE, null, CellInfo.UNAVAILABLE);
    }

    /**
     * Every identifier starts at CellInfo.UNAVAILABLE and every counter at 0, so any field that is
     * never filled is skipped by toJsonCompact. For example, new CellRecord(123456, "Lte", 1300)
     * derives lteEnbId and lteSectorId at once, and the WCDMA and NR parts stay UNAVAILABLE.
     */
    public CellRecord(long cellId, String type, int channelNumber) {
        this.cellId = cellId;
        this.type = type;
        this.vis = 0;
        this.connected = 0;
        this.primaryServingConn = 0;
        this.secondaryServingConn = 0;
        this.tdscdmaCpid = CellInfo.UNAVAILABLE;
        this.wcdmaPsc = CellInfo.UNAVAILABLE;
        this.cdmaSystemId = CellInfo.UNAVAILABLE;
        this.cdmaNetworkId = CellInfo.UNAVAILABLE;
        this.ltePci = CellInfo.UNAVAILABLE;
        this.gsmBsic = CellInfo.UNAVAILABLE;
        this.tac = CellInfo.UNAVAILABLE;
        this.lac = CellInfo.UNAVAILABLE;
        this.mnc = CellInfo.UNAVAILABLE;
        this.mcc = CellInfo.UNAVAILABLE;
        this.nrPci = CellInfo.UNAVAILABLE;
        this.mncStr = null;
        this.mccStr = null;

        this.channelNumber = channelNumber;
        this.gsmRssiCounts = new SparseIntArray();

        // All six split parts must be reset before the branch below, because that branch
        // overwrites at most two of them.
        this.nrCellId = CellInfo.UNAVAILABLE;
        this.nrEnbId = CellInfo.UNAVAILABLE;
        this.lteSectorId = CellInfo.UNAVAILABLE;
        this.lteEnbId = CellInfo.UNAVAILABLE;
        this.wcdmaCellId = CellInfo.UNAVAILABLE;
        this.wcdmaRnc = CellInfo.UNAVAILABLE;

        // split the cell id into its technology-specific parts
        if (type != null && type.contains("Wcdma")) {
            // Only the first matching branch runs. A null type, or a type without one of these
            // substrings such as Gsm, Cdma or Tdscdma, leaves every split part UNAVAILABLE.
            this.wcdmaRnc = NetworkUtils.extractBits16To31(cellId);
            this.wcdmaCellId = NetworkUtils.extractBits0To15(cellId);
        } else if (type != null && type.contains("Lte")) {
            this.lteEnbId = NetworkUtils.extractBits8To31(cellId);
            this.lteSectorId = NetworkUtils.extractBits0To7(cellId);
        } else if (type != null && type.contains("Nr")) {
            this.nrEnbId = NetworkUtils.extractBits14To31(cellId);
            this.nrCellId = NetworkUtils.extractBits0To13(cellId);
        }


        this.nrCsiRsrpCounts = new SparseIntArray();
        this.nrSsRsrpCounts = new SparseIntArray();

        this.tdscdmaRsrpCounts = new SparseIntArray();
        this.tdscdmaLevelCounts = new SparseIntArray();
        this.gsmBerCounts = new SparseIntArray();
        this.gsmLevelCounts = new SparseIntArray();
        this.gsmTimingAdvanceCounts = new SparseIntArray();
        this.cdmaDbmCounts = new SparseIntArray();
        this.cdmaEcioCounts = new SparseIntArray();
        this.evdoSnrCounts = new SparseIntArray();
        this.cdmaLevelCounts = new SparseIntArray();
        this.lteRsrpCounts = new SparseIntArray();
        this.lteRsrqCounts = new SparseIntArray();
        this.lteRssnrCounts = new SparseIntArray();
        this.lteCqiCounts = new SparseIntArray();
        this.lteRssiCounts = new SparseIntArray();
        this.lteLevelCounts = new SparseIntArray();
        this.lteTimingAdvanceCounts = new SparseIntArray();
        this.wcdmaRscpCounts = new SparseIntArray();
        this.nrSsSinrCounts = new SparseIntArray();
        this.nrSsRsrqCounts = new SparseIntArray();
        this.nrCsiSinrCounts = new SparseIntArray();
        this.nrCsiRsrqCounts = new SparseIntArray();
        this.nrLevelCounts = new SparseIntArray();
    }

    /**
     * Uses 9999 as the default for get so a missing key can be detected. Example: with no key -3
     * yet, get returns 9999 and the count is set to 1; a second call reads 1 and stores 2. Every
     * count method follows this pattern on its own map.
     */
    public void countNrLevel(int level) {
        int count = nrLevelCounts.get(level, 9999);
        if (count == 9999) {
            nrLevelCounts.put(level, 1);
            return;
        }
        nrLevelCounts.put(level, count + 1);
    }

    public void countNrCsiRsrq(int level) {
        int count = nrCsiRsrqCounts.get(level, 9999);
        if (count == 9999) {
            nrCsiRsrqCounts.put(level, 1);
            return;
        }
        nrCsiRsrqCounts.put(level, count + 1);
    }

    public void countNrCsiSinr(int level) {
        int count = nrCsiSinrCounts.get(level, 9999);
        if (count == 9999) {
            nrCsiSinrCounts.put(level, 1);
            return;
        }
        nrCsiSinrCounts.put(level, count + 1);
    }

    public void countNrSsRsrq(int level) {
        int count = nrSsRsrqCounts.get(level, 9999);
        if (count == 9999) {
            nrSsRsrqCounts.put(level, 1);
            return;
        }
        nrSsRsrqCounts.put(level, count + 1);
    }

    public void countNrSsSinr(int level) {
        int count = nrSsSinrCounts.get(level, 9999);
        if (count == 9999) {
            nrSsSinrCounts.put(level, 1);
            return;
        }
        nrSsSinrCounts.put(level, count + 1);
    }

    /**
     * fillFromCellInfo passes the WCDMA getDbm value here, or a value decoded from the ASU level
     * when getDbm fails its check, so both sources share one histogram.
     */
    public void countWcdmaRscp(int level) {
        int count = wcdmaRscpCounts.get(level, 9999);
        if (count == 9999) {
            wcdmaRscpCounts.put(level, 1);
            return;
        }
        wcdmaRscpCounts.put(level, count + 1);
    }

    public void countLteTimingAdvance(int level) {
        int count = lteTimingAdvanceCounts.get(level, 9999);
        if (count == 9999) {
            lteTimingAdvanceCounts.put(level, 1);
            return;
        }
        lteTimingAdvanceCounts.put(level, count + 1);
    }

    public void countLteLevel(int level) {
        int count = lteLevelCounts.get(level, 9999);
        if (count == 9999) {
            lteLevelCounts.put(level, 1);
            return;
        }
        lteLevelCounts.put(level, count + 1);
    }

    public void countLteRssi(int level) {
        int count = lteRssiCounts.get(level, 9999);
        if (count == 9999) {
            lteRssiCounts.put(level, 1);
            return;
        }
        lteRssiCounts.put(level, count + 1);
    }

    public void countLteCqi(int level) {
        int count = lteCqiCounts.get(level, 9999);
        if (count == 9999) {
            lteCqiCounts.put(level, 1);
            return;
        }
        lteCqiCounts.put(level, count + 1);
    }

    public void countLteRssnr(int level) {
        int count = lteRssnrCounts.get(level, 9999);
        if (count == 9999) {
            lteRssnrCounts.put(level, 1);
            return;
        }
        lteRssnrCounts.put(level, count + 1);
    }

    public void countLteRsrq(int level) {
        int count = lteRsrqCounts.get(level, 9999);
        if (count == 9999) {
            lteRsrqCounts.put(level, 1);
            return;
        }
        lteRsrqCounts.put(level, count + 1);
    }

    public void countLteRsrp(int level) {
        int count = lteRsrpCounts.get(level, 9999);
        if (count == 9999) {
            lteRsrpCounts.put(level, 1);
            return;
        }
        lteRsrpCounts.put(level, count + 1);
    }

    public void countCdmaLevel(int level) {
        int count = cdmaLevelCounts.get(level, 9999);
        if (count == 9999) {
            cdmaLevelCounts.put(level, 1);
            return;
        }
        cdmaLevelCounts.put(level, count + 1);
    }

    public void countEvdoSnr(int level) {
        int count = evdoSnrCounts.get(level, 9999);
        if (count == 9999) {
            evdoSnrCounts.put(level, 1);
            return;
        }
        evdoSnrCounts.put(level, count + 1);
    }

    /**
     * Receives the CDMA Ec/Io reading, or the EV-DO one when the CDMA value fails the range check,
     * so each fill adds at most one entry.
     */
    public void countCdmaEcio(int level) {
        int count = cdmaEcioCounts.get(level, 9999);
        if (count == 9999) {
            cdmaEcioCounts.put(level, 1);
            return;
        }
        cdmaEcioCounts.put(level, count + 1);
    }

    /**
     * Receives the first of the CDMA, EV-DO and generic dBm readings that passes the range check,
     * so each fill adds at most one entry.
     */
    public void countCdmaDbm(int level) {
        int count = cdmaDbmCounts.get(level, 9999);
        if (count == 9999) {
            cdmaDbmCounts.put(level, 1);
            return;
        }
        cdmaDbmCounts.put(level, count + 1);
    }

    public void countGsmTimingAdvance(int level) {
        int count = gsmTimingAdvanceCounts.get(level, 9999);
        if (count == 9999) {
            gsmTimingAdvanceCounts.put(level, 1);
            return;
        }
        gsmTimingAdvanceCounts.put(level, count + 1);
    }

    public void countGsmLevel(int level) {
        int count = gsmLevelCounts.get(level, 9999);
        if (count == 9999) {
            gsmLevelCounts.put(level, 1);
            return;
        }
        gsmLevelCounts.put(level, count + 1);
    }

    public void countGsmBer(int level) {
        int count = gsmBerCounts.get(level, 9999);
        if (count == 9999) {
            gsmBerCounts.put(level, 1);
            return;
        }
        gsmBerCounts.put(level, count + 1);
    }

    public void countTdscdmaLevel(int level) {
        int count = tdscdmaLevelCounts.get(level, 9999);
        if (count == 9999) {
            tdscdmaLevelCounts.put(level, 1);
            return;
        }
        tdscdmaLevelCounts.put(level, count + 1);
    }

    /**
     * Receives the TD-SCDMA getRscp value, or getDbm when getRscp fails its check.
     */
    public void countTdscdmaRsrp(int level) {
        int count = tdscdmaRsrpCounts.get(level, 9999);
        if (count == 9999) {
            tdscdmaRsrpCounts.put(level, 1);
            return;
        }
        tdscdmaRsrpCounts.put(level, count + 1);
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it also changes this record's
     * histogram and its JSON output.
     */
    public SparseIntArray getGsmRssiCounts() {
        return gsmRssiCounts;
    }

    public SparseIntArray getLteRsrpCounts() {
        return lteRsrpCounts;
    }

    public SparseIntArray getWcdmaRscpCounts() {
        return wcdmaRscpCounts;
    }

    public SparseIntArray getNrSsRsrpCounts() {
        return nrSsRsrpCounts;
    }

    public SparseIntArray getNrSsRsrqCounts() {
        return nrSsRsrqCounts;
    }

    public SparseIntArray getGsmBerCounts() {
        return gsmBerCounts;
    }

    public SparseIntArray getLteRsrqCounts() {
        return lteRsrqCounts;
    }

    /**
     * Does not recompute the split parts. The values derived in the constructor stay until
     * toJsonCompact rebuilds them from the new cellId.
     */
    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setGsmBsic(int gsmBsic) {
        this.gsmBsic = gsmBsic;
    }

    public void setLtePci(int ltePci) {
        this.ltePci = ltePci;
    }

    public void setCdmaNetworkId(int cdmaNetworkId) {
        this.cdmaNetworkId = cdmaNetworkId;
    }

    public void setCdmaSystemId(int cdmaSystemId) {
        this.cdmaSystemId = cdmaSystemId;
    }

    public void setWcdmaPsc(int wcdmaPsc) {
        this.wcdmaPsc = wcdmaPsc;
    }

    public void setTdscdmaCpid(int tdscdmaCpid) {
        this.tdscdmaCpid = tdscdmaCpid;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public int getLac() {
        return lac;
    }

    public String getMccStr() {
        return mccStr;
    }

    public String getMncStr() {
        return mncStr;
    }

    public int getTac() {
        return tac;
    }

    public int getConnected() {
        return connected;
    }

    /**
     * Nothing here limits how often these run. Each call adds one to its tally, which
     * toJsonCompact then writes under the rules given for the fields.
     */
    public void incrementVis() {
        this.vis++;
    }

    public void incrementConnected() {
        this.connected++;
    }

    public void incrementPrimaryServingConn() {
        this.primaryServingConn++;
    }

    public void incrementSecondaryServingConn() {
        this.secondaryServingConn++;
    }


    /**
     * fillFromCellInfo calls this with either getDbm or a value decoded from the ASU level, so
     * both kinds of reading land in the same histogram.
     */
    public void countGsmRssi(int rssi) {
        int count = gsmRssiCounts.get(rssi, 9999);

        if (count == 9999) {
            gsmRssiCounts.put(rssi, 1);
            return;
        }
        gsmRssiCounts.put(rssi, count + 1);
    }

    /**
     * Fed only from getCsiRsrp. Unlike SS-RSRP, it has no fallback reading.
     */
    public void countNrCsiRsrp(int rsrp) {
        int count = nrCsiRsrpCounts.get(rsrp, 9999);

        if (count == 9999) {
            nrCsiRsrpCounts.put(rsrp, 1);
            return;
        }
        nrCsiRsrpCounts.put(rsrp, count + 1);
    }

    /**
     * Fed from getSsRsrp, or from getDbm when getSsRsrp fails the range check.
     */
    public void countNrSsRsrp(int rsrp) {
        int count = nrSsRsrpCounts.get(rsrp, 9999);

        if (count == 9999) {
            nrSsRsrpCounts.put(rsrp, 1);
            return;
        }
        nrSsRsrpCounts.put(rsrp, count + 1);
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public void setTac(int tac) {
        this.tac = tac;
    }

    public void setMccStr(String mccStr) {
        this.mccStr = mccStr;
    }

    public void setMncStr(String mncStr) {
        this.mncStr = mncStr;
    }

    public void setNrPci(int nrPci) {
        this.nrPci = nrPci;
    }

    /**
     * A known cellId is enough. Otherwise the record's type must have a known secondary
     * identifier: for Gsm any of gsmBsic, cdmaNetworkId or cdmaSystemId; for Wcdma the PSC; for
     * Tdscdma the CPID; for Lte the PCI. Cdma, Nr and any other type give false. Example: an LTE
     * neighbour with cellId UNAVAILABLE and ltePci 77 is valid, while an NR one with only nrPci
     * set is not.
     */
    public boolean isValid() {
        if (cellId != CellInfo.UNAVAILABLE) return true;
        if ((type.contentEquals("Gsm") && (gsmBsic != CellInfo.UNAVAILABLE || cdmaNetworkId != CellInfo.UNAVAILABLE || cdmaSystemId != CellInfo.UNAVAILABLE)) ||
                (type.contentEquals("Wcdma") && wcdmaPsc != CellInfo.UNAVAILABLE) ||
                (type.contentEquals("Tdscdma") && tdscdmaCpid != CellInfo.UNAVAILABLE) ||
                (type.contentEquals("Lte") && ltePci != CellInfo.UNAVAILABLE)) return true;

        return false;
    }

    /**
     * Full form: histograms are written as JSON objects of counts, and vis is included.
     */
    public JSONObject toJson() {
        return toJsonCompact(false);
    }

    /**
     * Rebuilds the split parts first because cellId and type may have changed since construction.
     * Records made by fromCellInfoList start with a null type, so their split parts are first
     * computed here. Every map is converted up front, although compact mode only uses the result
     * to check whether the map is empty.
     */
    public JSONObject toJsonCompact(boolean compact) {

        if (type != null && type.contains("Wcdma")) {
            wcdmaRnc = NetworkUtils.extractBits16To31(cellId);
            wcdmaCellId = NetworkUtils.extractBits0To15(cellId);
        } else if (type != null && type.contains("Lte")) {
            lteEnbId = NetworkUtils.extractBits8To31(cellId);
            lteSectorId = NetworkUtils.extractBits0To7(cellId);
        } else if (type != null && type.contains("Nr")) {
            nrEnbId = NetworkUtils.extractBits14To31(cellId);
            nrCellId = NetworkUtils.extractBits0To13(cellId);
        }

        JSONObject json = new JSONObject();

        JSONObject gsmRssiCountsJson = NetworkUtils.sparseArrayToJson(gsmRssiCounts);
        JSONObject nrCsiRsrpCountsJson = NetworkUtils.sparseArrayToJson(nrCsiRsrpCounts);
        JSONObject nrSsRsrpCountsJson = NetworkUtils.sparseArrayToJson(nrSsRsrpCounts);
        JSONObject tdscdmaRsrpCountsJson = NetworkUtils.sparseArrayToJson(tdscdmaRsrpCounts);
        JSONObject tdscdmaLevelCountsJson = NetworkUtils.sparseArrayToJson(tdscdmaLevelCounts);
        JSONObject gsmBerCountsJson = NetworkUtils.sparseArrayToJson(gsmBerCounts);
        JSONObject gsmLevelCountsJson = NetworkUtils.sparseArrayToJson(gsmLevelCounts);
        JSONObject gsmTimingAdvanceCountsJson = NetworkUtils.sparseArrayToJson(gsmTimingAdvanceCounts);
        JSONObject cdmaDbmCountsJson = NetworkUtils.sparseArrayToJson(cdmaDbmCounts);
        JSONObject cdmaEcioCountsJson = NetworkUtils.sparseArrayToJson(cdmaEcioCounts);
        JSONObject evdoSnrCountsJson = NetworkUtils.sparseArrayToJson(evdoSnrCounts);
        JSONObject cdmaLevelCountsJson = NetworkUtils.sparseArrayToJson(cdmaLevelCounts);
        JSONObject lteRsrpCountsJson = NetworkUtils.sparseArrayToJson(lteRsrpCounts);
        JSONObject lteRsrqCountsJson = NetworkUtils.sparseArrayToJson(lteRsrqCounts);
        JSONObject lteRssnrCountsJson = NetworkUtils.sparseArrayToJson(lteRssnrCounts);
        JSONObject lteCqiCountsJson = NetworkUtils.sparseArrayToJson(lteCqiCounts);
        JSONObject lteRssiCountsJson = NetworkUtils.sparseArrayToJson(lteRssiCounts);
        JSONObject lteLevelCountsJson = NetworkUtils.sparseArrayToJson(lteLevelCounts);
        JSONObject lteTimingAdvanceCountsJson = NetworkUtils.sparseArrayToJson(lteTimingAdvanceCounts);
        JSONObject wcdmaRscpCountsJson = NetworkUtils.sparseArrayToJson(wcdmaRscpCounts);
        JSONObject nrSsSinrCountsJson = NetworkUtils.sparseArrayToJson(nrSsSinrCounts);
        JSONObject nrSsRsrqCountsJson = NetworkUtils.sparseArrayToJson(nrSsRsrqCounts);
        JSONObject nrCsiSinrCountsJson = NetworkUtils.sparseArrayToJson(nrCsiSinrCounts);
        JSONObject nrCsiRsrqCountsJson = NetworkUtils.sparseArrayToJson(nrCsiRsrqCounts);
        JSONObject nrLevelCountsJson = NetworkUtils.sparseArrayToJson(nrLevelCounts);
        try {

            // Both CellInfo.UNAVAILABLE and -1 count as no cell id here, so a record can be
            // written without cellId while secondary identifiers still name the cell.
            if (cellId != CellInfo.UNAVAILABLE && cellId != -1) json.put("cellId", cellId);
            // Compact form drops vis even when it is non-zero.
            if (!compact) json.put("vis", vis);
            json.put("type", type);

            if (wcdmaCellId != CellInfo.UNAVAILABLE) json.put("WcdmaCellId", wcdmaCellId);
            if (wcdmaRnc != CellInfo.UNAVAILABLE) json.put("WcdmaRnc", wcdmaRnc);

            if (lteSectorId != CellInfo.UNAVAILABLE) json.put("LteSectorId", lteSectorId);
            if (lteEnbId != CellInfo.UNAVAILABLE) json.put("LteENBId", lteEnbId);

            if (nrEnbId != CellInfo.UNAVAILABLE) json.put("NrENBId", nrEnbId);
            if (nrCellId != CellInfo.UNAVAILABLE) json.put("NrCellId", nrCellId);


            if (connected != 0) json.put("connected", connected);

            if (gsmBsic != CellInfo.UNAVAILABLE) json.put("GsmBsic", gsmBsic);
            if (ltePci != CellInfo.UNAVAILABLE) json.put("LtePci", ltePci);
            if (cdmaNetworkId != CellInfo.UNAVAILABLE) json.put("CdmaNetworkId", cdmaNetworkId);
            if (cdmaSystemId != CellInfo.UNAVAILABLE) json.put("CdmaSystemId", cdmaSystemId);
            if (wcdmaPsc != CellInfo.UNAVAILABLE) json.put("WcdmaPsc", wcdmaPsc);
            if (tdscdmaCpid != CellInfo.UNAVAILABLE) json.put("TdscdmaCpid", tdscdmaCpid);


            // The int codes and the string codes are written independently, so a record can carry
            // MCC, MCCStr, both or neither, depending on which fillFromCellInfo branch filled it.
            if (channelNumber != CellInfo.UNAVAILABLE) json.put("chNum", channelNumber);
            if (mcc != CellInfo.UNAVAILABLE) json.put("MCC", mcc);
            if (mnc != CellInfo.UNAVAILABLE) json.put("MNC", mnc);
            if (lac != CellInfo.UNAVAILABLE) json.put("LAC", lac);
            if (tac != CellInfo.UNAVAILABLE) json.put("TAC", tac);
            if (mccStr != null) json.put("MCCStr", mccStr);
            if (mncStr != null) json.put("MNCStr", mncStr);
            if (nrPci != CellInfo.UNAVAILABLE) json.put("NrPci", nrPci);
            if (primaryServingConn != 0) json.put("primaryServingConn", primaryServingConn);
            if (secondaryServingConn != 0) json.put("secondaryServingConn", secondaryServingConn);


            // compact form keeps only the first recorded value instead of the value counts
            if (gsmRssiCountsJson.length() > 0) {
                // SparseIntArray keeps its keys in ascending order, so keyAt(0) is the smallest
                // recorded reading, and its count is dropped. Example: counts {-95: 1, -80: 4}
                // give GsmRssi -95 in compact form and the whole object in full form. Each metric
                // below follows the same rule.
                if (compact) json.put("GsmRssi", gsmRssiCounts.keyAt(0));
                else json.put("GsmRssi", gsmRssiCountsJson);
            }
            if (tdscdmaRsrpCountsJson.length() > 0) {
                if (compact) json.put("TdscdmaRsrp", tdscdmaRsrpCounts.keyAt(0));
                else json.put("TdscdmaRsrp", tdscdmaRsrpCountsJson);
            }
            if (tdscdmaLevelCountsJson.length() > 0) {
                if (compact) json.put("TdscdmaLevel", tdscdmaLevelCounts.keyAt(0));
                else json.put("TdscdmaLevel", tdscdmaLevelCountsJson);
            }
            if (gsmBerCountsJson.length() > 0) {
                if (compact) json.put("GsmBer", gsmBerCounts.keyAt(0));
                else json.put("GsmBer", gsmBerCountsJson);
            }
            if (gsmLevelCountsJson.length() > 0) {
                if (compact) json.put("GsmLevel", gsmLevelCounts.keyAt(0));
                else json.put("GsmLevel", gsmLevelCountsJson);
            }
            if (gsmTimingAdvanceCountsJson.length() > 0) {
                if (compact) json.put("GsmTimingAdvance", gsmTimingAdvanceCounts.keyAt(0));
                else json.put("GsmTimingAdvance", gsmTimingAdvanceCountsJson);
            }
            if (cdmaDbmCountsJson.length() > 0) {
                if (compact) json.put("CdmaDbm", cdmaDbmCounts.keyAt(0));
                else json.put("CdmaDbm", cdmaDbmCountsJson);
            }
            if (cdmaEcioCountsJson.length() > 0) {
                if (compact) json.put("CdmaEcio", cdmaEcioCounts.keyAt(0));
                else json.put("CdmaEcio", cdmaEcioCountsJson);
            }
            if (evdoSnrCountsJson.length() > 0) {
                if (compact) json.put("EvdoSnr", evdoSnrCounts.keyAt(0));
                else json.put("EvdoSnr", evdoSnrCountsJson);
            }
            if (cdmaLevelCountsJson.length() > 0) {
                if (compact) json.put("CdmaLevel", cdmaLevelCounts.keyAt(0));
                else json.put("CdmaLevel", cdmaLevelCountsJson);
            }
            // This histogram can mix getRsrp values with values decoded from the ASU level,
            // because fillFromCellInfo falls back from one to the other.
            if (lteRsrpCountsJson.length() > 0) {
                if (compact) json.put("LteRsrp", lteRsrpCounts.keyAt(0));
                else json.put("LteRsrp", lteRsrpCountsJson);
            }
            if (lteRsrqCountsJson.length() > 0) {
                if (compact) json.put("LteRsrq", lteRsrqCounts.keyAt(0));
                else json.put("LteRsrq", lteRsrqCountsJson);
            }
            if (lteRssnrCountsJson.length() > 0) {
                if (compact) json.put("LteRssnr", lteRssnrCounts.keyAt(0));
                else json.put("LteRssnr", lteRssnrCountsJson);
            }
            if (lteCqiCountsJson.length() > 0) {
                if (compact) json.put("LteCqi", lteCqiCounts.keyAt(0));
                else json.put("LteCqi", lteCqiCountsJson);
            }
            if (lteRssiCountsJson.length() > 0) {
                if (compact) json.put("LteRssi", lteRssiCounts.keyAt(0));
                else json.put("LteRssi", lteRssiCountsJson);
            }
            if (lteLevelCountsJson.length() > 0) {
                if (compact) json.put("LteLevel", lteLevelCounts.keyAt(0));
                else json.put("LteLevel", lteLevelCountsJson);
            }
            if (lteTimingAdvanceCountsJson.length() > 0) {
                if (compact) json.put("LteTimingAdvance", lteTimingAdvanceCounts.keyAt(0));
                else json.put("LteTimingAdvance", lteTimingAdvanceCountsJson);
            }
            if (wcdmaRscpCountsJson.length() > 0) {
                if (compact) json.put("WcdmaRscp", wcdmaRscpCounts.keyAt(0));
                else json.put("WcdmaRscp", wcdmaRscpCountsJson);
            }
            if (nrSsSinrCountsJson.length() > 0) {
                if (compact) json.put("NrSsSinr", nrSsSinrCounts.keyAt(0));
                else json.put("NrSsSinr", nrSsSinrCountsJson);
            }
            if (nrSsRsrqCountsJson.length() > 0) {
                if (compact) json.put("NrSsRsrq", nrSsRsrqCounts.keyAt(0));
                else json.put("NrSsRsrq", nrSsRsrqCountsJson);
            }
            if (nrCsiSinrCountsJson.length() > 0) {
                if (compact) json.put("NrCsiSinr", nrCsiSinrCounts.keyAt(0));
                else json.put("NrCsiSinr", nrCsiSinrCountsJson);
            }
            if (nrCsiRsrqCountsJson.length() > 0) {
                if (compact) json.put("NrCsiRsrq", nrCsiRsrqCounts.keyAt(0));
                else json.put("NrCsiRsrq", nrCsiRsrqCountsJson);
            }
            if (nrLevelCountsJson.length() > 0) {
                if (compact) json.put("NrLevel", nrLevelCounts.keyAt(0));
                else json.put("NrLevel", nrLevelCountsJson);
            }
            if (nrCsiRsrpCountsJson.length() > 0) {
                if (compact) json.put("NrCsiRsrp", nrCsiRsrpCounts.keyAt(0));
                else json.put("NrCsiRsrp", nrCsiRsrpCountsJson);
            }
            if (nrSsRsrpCountsJson.length() > 0) {
                if (compact) json.put("NrSsRsrp", nrSsRsrpCounts.keyAt(0));
                else json.put("NrSsRsrp", nrSsRsrpCountsJson);
            }
        } catch (Exception ignored) {
        }
        // Any exception from the puts is swallowed, so the caller gets the fields added before it.
        // The object returned is never null.
        return json;
    }

    public long getCellId() {
        return cellId;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Compares hashes of the identifying fields, not the objects. mcc, mnc, lac, tac, the CDMA ids
     * and all counts are left out, so two records of the same cell from different scans match even
     * when their readings differ.
     */
    public boolean isSameCell(CellRecord cell) {
        return getCellKey().contentEquals(cell.getCellKey());
    }

    /**
     * Returns an independent record: scalar fields are copied and each histogram is cloned, so
     * counting on the copy leaves the original untouched. The constructor derives the LTE and NR
     * split parts from the copied cellId and type, and the WCDMA parts are then taken from the
     * source as they stand. A null input gives null.
     */
    public static CellRecord copy(CellRecord cellRecord) {
        if (cellRecord == null) return null;

        CellRecord copied = new CellRecord(cellRecord.cellId, cellRecord.type, cellRecord.channelNumber);

        copied.vis = cellRecord.vis;
        copied.connected = cellRecord.connected;
        copied.cellId = cellRecord.cellId;
        copied.channelNumber = cellRecord.channelNumber;
        copied.type = cellRecord.type;
        copied.mcc = cellRecord.mcc;
        copied.mnc = cellRecord.mnc;
        copied.lac = cellRecord.lac;
        copied.tac = cellRecord.tac;
        copied.primaryServingConn = cellRecord.primaryServingConn;
        copied.secondaryServingConn = cellRecord.secondaryServingConn;
        copied.mccStr = cellRecord.mccStr;
        copied.mncStr = cellRecord.mncStr;
        copied.nrPci = cellRecord.nrPci;
        copied.gsmBsic = cellRecord.gsmBsic;
        copied.ltePci = cellRecord.ltePci;
        copied.wcdmaPsc = cellRecord.wcdmaPsc;
        copied.tdscdmaCpid = cellRecord.tdscdmaCpid;
        copied.cdmaNetworkId = cellRecord.cdmaNetworkId;
        copied.cdmaSystemId = cellRecord.cdmaSystemId;

        // Cloning matters here: sharing the maps would let counts added to one record also appear
        // in the other.
        copied.gsmRssiCounts = cellRecord.gsmRssiCounts.clone();
        copied.tdscdmaRsrpCounts = cellRecord.tdscdmaRsrpCounts.clone();
        copied.tdscdmaLevelCounts = cellRecord.tdscdmaLevelCounts.clone();
        copied.gsmBerCounts = cellRecord.gsmBerCounts.clone();
        copied.gsmLevelCounts = cellRecord.gsmLevelCounts.clone();
        copied.gsmTimingAdvanceCounts = cellRecord.gsmTimingAdvanceCounts.clone();
        copied.cdmaDbmCounts = cellRecord.cdmaDbmCounts.clone();
        copied.cdmaEcioCounts = cellRecord.cdmaEcioCounts.clone();
        copied.evdoSnrCounts = cellRecord.evdoSnrCounts.clone();
        copied.cdmaLevelCounts = cellRecord.cdmaLevelCounts.clone();
        copied.lteRsrpCounts = cellRecord.lteRsrpCounts.clone();
        copied.lteRsrqCounts = cellRecord.lteRsrqCounts.clone();
        copied.lteRssnrCounts = cellRecord.lteRssnrCounts.clone();
        copied.lteCqiCounts = cellRecord.lteCqiCounts.clone();
        copied.lteRssiCounts = cellRecord.lteRssiCounts.clone();
        copied.lteLevelCounts = cellRecord.lteLevelCounts.clone();
        copied.lteTimingAdvanceCounts = cellRecord.lteTimingAdvanceCounts.clone();
        copied.wcdmaRscpCounts = cellRecord.wcdmaRscpCounts.clone();
        copied.nrSsSinrCounts = cellRecord.nrSsSinrCounts.clone();
        copied.nrSsRsrqCounts = cellRecord.nrSsRsrqCounts.clone();
        copied.nrCsiSinrCounts = cellRecord.nrCsiSinrCounts.clone();
        copied.nrCsiRsrqCounts = cellRecord.nrCsiRsrqCounts.clone();
        copied.nrLevelCounts = cellRecord.nrLevelCounts.clone();
        copied.nrCsiRsrpCounts = cellRecord.nrCsiRsrpCounts.clone();
        copied.nrSsRsrpCounts = cellRecord.nrSsRsrpCounts.clone();
        copied.wcdmaCellId = cellRecord.wcdmaCellId;
        copied.wcdmaRnc = cellRecord.wcdmaRnc;
        return copied;
    }

    /**
     * Shows only a subset of the fields, and prints the GSM RSSI map in the format SparseIntArray
     * gives it.
     */
    @Override
    public String toString() {
        return "PCellInfo{" +
                "vis=" + vis +
                ", cellId=" + cellId +
                ", channelNumber=" + channelNumber +
                ", type='" + type + '\'' +
                ", GsmRssi=" + gsmRssiCounts +
                ", MCC=" + mcc +
                ", MNC=" + mnc +
                ", LAC=" + lac +
                ", TAC=" + tac +
                '}';
    }

    /**
     * The dashes keep adjacent numbers apart before hashing, and unknown fields add the
     * UNAVAILABLE value itself. Example: cellId 123456, channel 1300, type Lte and ltePci 77, with
     * the rest unknown, hash the text
     * 123456-1300-Lte-2147483647-2147483647-2147483647-77-2147483647. A null type becomes the text
     * null.
     */
    public String getCellKey() {
        return NetworkUtils.md5Hex(cellId + "-" + channelNumber + "-" + type + "-" + tdscdmaCpid + "-" + nrPci + "-" + gsmBsic + "-" + ltePci + "-" + wcdmaPsc);
    }

    /**
     * Returns the platform's cell list, or null when none can be had. The one-element arrays let
     * the anonymous callback write a result that this method then reads after it returns.
     */
    public static List<CellInfo> getAllCellInfo(Context context) {

        // getAllCellInfo first appears in API 17, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return null;
        final boolean[] done = {false};
        final List<CellInfo>[] allCellInfo = new List[]{null};
        try {
            final TelephonyManager tel = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

            // A failure here, such as a SecurityException when location permission is missing,
            // leaves the list null and the method carries on.
            try {
                allCellInfo[0] = tel.getAllCellInfo();
            } catch (Exception e) {
            }

            // requestCellInfoUpdate needs API 29, so older versions return whatever the direct
            // call produced.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return allCellInfo[0];
            }

            // only ask for fresh cell info when the cached one is older than 3 seconds
            boolean requestUpdate = true;
            long delta = 0;
            // Only the first cell's timestamp is checked. Example: if it is 1200 ms old, the
            // cached list is returned; at 4500 ms an update is requested. A null or empty list
            // always leads to a request.
            if (allCellInfo[0] != null && allCellInfo[0].size() >= 1) {

                // From API 30 the code uses the millisecond timestamp, which is in milliseconds
                // since boot, so it is compared against elapsedRealtime. Before that it uses
                // getTimeStamp, which is in nanoseconds since boot, so it is compared against
                // elapsedRealtimeNanos.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    delta = SystemClock.elapsedRealtime() - allCellInfo[0].get(0).getTimestampMillis();
                } else {
                    delta = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - allCellInfo[0].get(0).getTimeStamp(), TimeUnit.NANOSECONDS);
                }

                if (delta < 3000) {
                    requestUpdate = false;
                }

            }
            if (!requestUpdate) {
                return allCellInfo[0];
            }

            // The callback runs on the main executor, replaces the list with a copy of the new
            // cells, and sets done so the polling loop below can stop.
            tel.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cell) {
                    allCellInfo[0] = new ArrayList<>(cell);
                    done[0] = true;
                }
            });
        } catch (Exception e) {
            // If the service lookup or the update request throws, the method returns what the
            // direct call produced, possibly null, without waiting.
            return allCellInfo[0];
        }
        // Polls every 5 ms for at most 500 ms. On timeout it returns the older list from
        // getAllCellInfo, or null, because the callback has not replaced it. An interrupt ends the
        // wait early.
        long maxWait = 500;
        long waitEnd = System.currentTimeMillis() + maxWait;
        try {
            while (System.currentTimeMillis() < waitEnd) {
                if (done[0]) break;
                Thread.sleep(5);
            }
        } catch (Exception ignored) {
        }
        // Returns a fresh ArrayList, so the caller owns the list it gets.
        return allCellInfo[0] == null ? null : new ArrayList<>(allCellInfo[0]);
    }

    /**
     * Builds one record for each entry that is not registered. Returns null for a null or empty
     * list or below API 17; otherwise it returns a list, which is empty when every entry is
     * registered. A cell type that fillFromCellInfo does not handle still yields a record with a
     * null type and UNAVAILABLE fields. If an entry throws, the records built so far are returned.
     */
    public static List<CellRecord> fromCellInfoList(List<CellInfo> list) {
        List<CellRecord> cells = new ArrayList<>();

        if (list == null) return null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return null;

            // The loop works on a snapshot, so later changes to the caller's list do not affect
            // it.
            List<CellInfo> cellInfoList = new ArrayList<>(list);
            if (cellInfoList.isEmpty()) return null;
            for (CellInfo cellInfo : cellInfoList) {
                if (!cellInfo.isRegistered()) {
                    CellRecord cell = new CellRecord(CellInfo.UNAVAILABLE, null, CellInfo.UNAVAILABLE);
                    fillFromCellInfo(cellInfo, cell);
                    cells.add(cell);
                }
            }
        } catch (Exception e) {
        }

        return cells;
    }


    /**
     * Fills a single record from the first registered entry and stops there. Returns null for null
     * or empty input, below API 17, on any exception, or when the result has neither a channel
     * number nor a cell id, which also covers a list with no registered entry.
     */
    public static CellRecord fromRegisteredCellInfo(List<CellInfo> list) {
        CellRecord cell = new CellRecord(CellInfo.UNAVAILABLE, null, CellInfo.UNAVAILABLE);

        if (list == null) return null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return null;
            List<CellInfo> cellInfoList = new ArrayList<>(list);
            if (cellInfoList.isEmpty()) return null;
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo.isRegistered()) {
                    fillFromCellInfo(cellInfo, cell);
                    break;
                }
            }
            // Example: a registered CDMA cell sets no channel, so it is kept only when its base
            // station id is known; if that id is also UNAVAILABLE, the method returns null.
            if (cell.getChannelNumber() == CellInfo.UNAVAILABLE && cell.getCellId() == CellInfo.UNAVAILABLE) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }


        return cell;
    }

    /**
     * Writes into the given record by matching the CellInfo subclass. Only the first matching
     * branch runs, and an unmatched subclass leaves the record unchanged. Each reading is counted
     * only when its RangeChecks call returns non-null, and some metrics fall back to a second
     * source. Getters from later API levels are guarded by SDK checks, so on older devices those
     * fields stay UNAVAILABLE or are not counted.
     */
    public static void fillFromCellInfo(CellInfo cellInfo, CellRecord cell) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;

        if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
            CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
            // getArfcn and getBsic exist from API 24, so on older devices the channel and BSIC
            // stay UNAVAILABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.setChannelNumber(cellIdentityGsm.getArfcn());
                cell.setGsmBsic(cellIdentityGsm.getBsic());
            }

            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();


            cell.setLac(cellIdentityGsm.getLac());
            cell.setMcc(cellIdentityGsm.getMcc());
            cell.setMnc(cellIdentityGsm.getMnc());
            cell.setType("Gsm");
            cell.setCellId(cellIdentityGsm.getCid());
            // dBm is preferred. The ASU level is decoded only when dBm fails the GSM RSSI check,
            // and the decode runs twice: once to test it and once to count it.
            if (RangeChecks.GsmSignalRanges.validateRssi(cellSignalStrengthGsm.getDbm()) != null) {
                cell.countGsmRssi(cellSignalStrengthGsm.getDbm());
            } else if (RangeChecks.GsmSignalRanges.decodeSignalStrength(cellSignalStrengthGsm.getAsuLevel()) != null) {
                cell.countGsmRssi(RangeChecks.GsmSignalRanges.decodeSignalStrength(cellSignalStrengthGsm.getAsuLevel()));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (RangeChecks.GsmSignalRanges.validateSmallIndex(cellSignalStrengthGsm.getBitErrorRate()) != null) {
                    cell.countGsmBer(cellSignalStrengthGsm.getBitErrorRate());
                }
            }

            if (RangeChecks.GsmSignalRanges.validateBandIndex(cellSignalStrengthGsm.getLevel()) != null) {
                cell.countGsmLevel(cellSignalStrengthGsm.getLevel());
            }
            // GSM timing advance is read only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (RangeChecks.GsmSignalRanges.validateLargeIndex(cellSignalStrengthGsm.getTimingAdvance()) != null) {
                    cell.countGsmTimingAdvance(cellSignalStrengthGsm.getTimingAdvance());
                }
            }


        } else if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
            CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.setChannelNumber(cellIdentityLte.getEarfcn());
            }

            CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();


            cell.setTac(cellIdentityLte.getTac());
            cell.setMcc(cellIdentityLte.getMcc());
            cell.setMnc(cellIdentityLte.getMnc());
            cell.setType("Lte");
            cell.setCellId(cellIdentityLte.getCi());
            cell.setLtePci(cellIdentityLte.getPci());

            // RSRP comes from getRsrp on API 26+ when it passes the check. Otherwise, and on older
            // versions, a value decoded from the ASU level goes into the same histogram.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && RangeChecks.CellRanges.validateRsrp(cellSignalStrengthLte.getRsrp()) != null) {
                cell.countLteRsrp(cellSignalStrengthLte.getRsrp());
            } else if (RangeChecks.CellRanges.decodeLevel(cellSignalStrengthLte.getAsuLevel()) != null) {
                cell.countLteRsrp(RangeChecks.CellRanges.decodeLevel(cellSignalStrengthLte.getAsuLevel()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (RangeChecks.CellRanges.validateRsrq(cellSignalStrengthLte.getRsrq()) != null) {
                    cell.countLteRsrq(cellSignalStrengthLte.getRsrq());
                }
                // Dividing by 10 truncates toward zero: a getRssnr of 125 gives 12 and -35 gives
                // -3. That scaled value is both the one checked and the one counted.
                if (RangeChecks.CellRanges.validateSnr(cellSignalStrengthLte.getRssnr() / 10) != null) {
                    cell.countLteRssnr(cellSignalStrengthLte.getRssnr() / 10);
                }
                if (RangeChecks.CellRanges.validateCqi(cellSignalStrengthLte.getCqi()) != null) {
                    cell.countLteCqi(cellSignalStrengthLte.getCqi());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (RangeChecks.CellRanges.validateRssi(cellSignalStrengthLte.getRssi()) != null) {
                    cell.countLteRssi(cellSignalStrengthLte.getRssi());
                }
            }

            if (RangeChecks.CellRanges.validateBandIndex(cellSignalStrengthLte.getLevel()) != null) {
                cell.countLteLevel(cellSignalStrengthLte.getLevel());
            }

            if (RangeChecks.CellRanges.validateChannelNumber(cellSignalStrengthLte.getTimingAdvance()) != null) {
                cell.countLteTimingAdvance(cellSignalStrengthLte.getTimingAdvance());
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
            // WCDMA needs API 18, which the branch condition checks. Its getDbm reading is counted
            // as RSCP, with the ASU decode as the fallback.
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
            CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cell.setChannelNumber(cellIdentityWcdma.getUarfcn());
            }
            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();

            cell.setLac(cellIdentityWcdma.getLac());
            cell.setMcc(cellIdentityWcdma.getMcc());
            cell.setMnc(cellIdentityWcdma.getMnc());
            cell.setType("Wcdma");
            cell.setCellId(cellIdentityWcdma.getCid());
            cell.setWcdmaPsc(cellIdentityWcdma.getPsc());
            if (RangeChecks.CdmaRanges.validateRssi(cellSignalStrengthWcdma.getDbm()) != null) {
                cell.countWcdmaRscp(cellSignalStrengthWcdma.getDbm());
            } else if (RangeChecks.CdmaRanges.decodeLevel(cellSignalStrengthWcdma.getAsuLevel()) != null) {
                cell.countWcdmaRscp(RangeChecks.CdmaRanges.decodeLevel(cellSignalStrengthWcdma.getAsuLevel()));
            }
        } else if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
            CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();

            // CDMA sets no channel number, MCC or MNC. The base station id becomes cellId, and the
            // network and system ids are kept as secondary identifiers.
            cell.setType("Cdma");
            CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();

            cell.setCellId(cellIdentityCdma.getBasestationId());
            cell.setCdmaNetworkId(cellIdentityCdma.getNetworkId());
            cell.setCdmaSystemId(cellIdentityCdma.getSystemId());

            // These checks use the UmtsRanges helpers for the dBm, Ec/Io, SNR and level readings
            // of a CDMA cell.
            if (RangeChecks.UmtsRanges.validateRssi(cellSignalStrengthCdma.getCdmaDbm()) != null) {
                cell.countCdmaDbm(cellSignalStrengthCdma.getCdmaDbm());
            } else if (RangeChecks.UmtsRanges.validateRssi(cellSignalStrengthCdma.getEvdoDbm()) != null) {
                cell.countCdmaDbm(cellSignalStrengthCdma.getEvdoDbm());
            } else if (RangeChecks.UmtsRanges.validateRssi(cellSignalStrengthCdma.getDbm()) != null) {
                cell.countCdmaDbm(cellSignalStrengthCdma.getDbm());
            }


            if (RangeChecks.UmtsRanges.validateRsrq(cellSignalStrengthCdma.getCdmaEcio()) != null) {
                cell.countCdmaEcio(cellSignalStrengthCdma.getCdmaEcio());
            } else if (RangeChecks.UmtsRanges.validateRsrq(cellSignalStrengthCdma.getEvdoEcio()) != null) {
                cell.countCdmaEcio(cellSignalStrengthCdma.getEvdoEcio());
            }

            if (RangeChecks.UmtsRanges.validateIndexEight(cellSignalStrengthCdma.getEvdoSnr()) != null) {
                cell.countEvdoSnr(cellSignalStrengthCdma.getEvdoSnr());
            }

            if (RangeChecks.UmtsRanges.validateBandIndex(cellSignalStrengthCdma.getLevel()) != null) {
                cell.countCdmaLevel(cellSignalStrengthCdma.getLevel());
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr){
            CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
            CellIdentity cellIdentityNr = cellInfoNr.getCellIdentity();
            // CellInfoNr returns the base CellIdentity type, so the subclass is checked before
            // casting. If the check fails, nothing is written to the record, not even the type.
            if (!(cellIdentityNr instanceof CellIdentityNr))
                return;
            cell.setChannelNumber(((CellIdentityNr) cellIdentityNr).getNrarfcn());
            cell.setTac(((CellIdentityNr) cellIdentityNr).getTac());
            cell.setMccStr(((CellIdentityNr) cellIdentityNr).getMccString());
            cell.setMncStr(((CellIdentityNr) cellIdentityNr).getMncString());
            cell.setType("Nr");

            // The signal strength is also returned as the base type and is cast here.
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            // The NR cell id is a long and is stored without a cast; its long unavailable marker
            // is stored as UNAVAILABLE. The split into eNB and cell parts happens later from this
            // value.
            long nci = ((CellIdentityNr) cellIdentityNr).getNci();
            cell.setCellId(nci == CellInfo.UNAVAILABLE_LONG ? CellInfo.UNAVAILABLE : nci);
            cell.setNrPci(((CellIdentityNr) cellIdentityNr).getPci());

            if (RangeChecks.LteRanges.validateExtendedSnr(cellSignalStrengthNr.getSsSinr()) != null) {
                cell.countNrSsSinr(cellSignalStrengthNr.getSsSinr());
            }

            if (RangeChecks.LteRanges.validateShortRsrq(cellSignalStrengthNr.getSsRsrq()) != null) {
                cell.countNrSsRsrq(cellSignalStrengthNr.getSsRsrq());
            }

            // SS-RSRP falls back to getDbm; CSI-RSRP further down has no fallback.
            if (RangeChecks.LteRanges.validateRssi(cellSignalStrengthNr.getSsRsrp()) != null) {
                cell.countNrSsRsrp(cellSignalStrengthNr.getSsRsrp());
            } else if (RangeChecks.LteRanges.validateRssi(cellSignalStrengthNr.getDbm()) != null) {
                cell.countNrSsRsrp(cellSignalStrengthNr.getDbm());
            }

            if (RangeChecks.LteRanges.validateSnr(cellSignalStrengthNr.getCsiSinr()) != null) {
                cell.countNrCsiSinr(cellSignalStrengthNr.getCsiSinr());
            }

            if (RangeChecks.LteRanges.validateRsrq(cellSignalStrengthNr.getCsiRsrq()) != null) {
                cell.countNrCsiRsrq(cellSignalStrengthNr.getCsiRsrq());
            }

            if (RangeChecks.LteRanges.validateRssi(cellSignalStrengthNr.getCsiRsrp()) != null) {
                cell.countNrCsiRsrp(cellSignalStrengthNr.getCsiRsrp());
            }

            if (RangeChecks.LteRanges.validateBandIndex(cellSignalStrengthNr.getLevel()) != null) {
                cell.countNrLevel(cellSignalStrengthNr.getLevel());
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
            // TD-SCDMA is read only from API 29. It fills LAC and the string codes, uses the CPID
            // as its secondary identifier, and counts RSCP, or getDbm as a fallback, in the
            // TdscdmaRsrp histogram.
            CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
            CellIdentityTdscdma cellIdentityTdscdma = cellInfoTdscdma.getCellIdentity();
            cell.setChannelNumber(cellIdentityTdscdma.getUarfcn());
            cell.setLac(cellIdentityTdscdma.getLac());
            cell.setMccStr(cellIdentityTdscdma.getMccString());
            cell.setMncStr(cellIdentityTdscdma.getMncString());
            cell.setType("Tdscdma");

            CellSignalStrengthTdscdma cellSignalStrengthTdscdma = cellInfoTdscdma.getCellSignalStrength();
            cell.setCellId(cellIdentityTdscdma.getCid());

            cell.setTdscdmaCpid(cellIdentityTdscdma.getCpid());
            if (RangeChecks.GsmRanges.validateRssi(cellSignalStrengthTdscdma.getRscp()) != null) {
                cell.countTdscdmaRsrp(cellSignalStrengthTdscdma.getRscp());
            } else if (RangeChecks.GsmRanges.validateRssi(cellSignalStrengthTdscdma.getDbm()) != null) {
                cell.countTdscdmaRsrp(cellSignalStrengthTdscdma.getDbm());
            }

            if (RangeChecks.GsmRanges.validateBandIndex(cellSignalStrengthTdscdma.getLevel()) != null) {
                cell.countTdscdmaLevel(cellSignalStrengthTdscdma.getLevel());
            }
        }

    }

    /**
     * Builds a record with fixed values in every field and two entries in each histogram, keys 1
     * and 2 with counts 2 and 3, so every JSON key can be exercised. Because type is Lte and
     * cellId is 111, toJsonCompact recomputes lteEnbId and lteSectorId from 111 and replaces the
     * 12s set here, while the WCDMA and NR parts keep 12.
     */
    public static CellRecord createSample() {
        CellRecord s = new CellRecord();
        s.vis = 2;
        s.connected = 2;
        s.cellId = 111L;
        s.channelNumber = 222;
        s.type = "Lte";
        s.mcc = 12;
        s.mnc = 12;
        s.lac = 12;
        s.primaryServingConn = 22;
        s.secondaryServingConn = 22;
        s.tac = 22;
        s.mccStr = "11";
        s.mncStr = "22";
        s.nrPci = 123;
        s.wcdmaRnc = 12;
        s.wcdmaCellId = 12;
        s.lteEnbId = 12;

        s.lteSectorId = 12;
        s.nrEnbId = 12;
        s.nrCellId = 12;
        s.gsmBsic = 12;
        s.ltePci = 12;
        s.cdmaNetworkId = 12;
        s.cdmaSystemId = 12;
        s.wcdmaPsc = 12;
        s.tdscdmaCpid = 12;

        // Compact JSON for these maps writes the smallest key, 1, and the full form writes both
        // keys with their counts.
        s.gsmRssiCounts.put(1, 2);
        s.gsmRssiCounts.put(2, 3);
        s.tdscdmaRsrpCounts.put(1, 2);
        s.tdscdmaRsrpCounts.put(2, 3);
        s.tdscdmaLevelCounts.put(1, 2);
        s.tdscdmaLevelCounts.put(2, 3);
        s.gsmBerCounts.put(1, 2);
        s.gsmBerCounts.put(2, 3);
        s.gsmLevelCounts.put(1, 2);
        s.gsmLevelCounts.put(2, 3);
        s.gsmTimingAdvanceCounts.put(1, 2);
        s.gsmTimingAdvanceCounts.put(2, 3);
        s.cdmaDbmCounts.put(1, 2);
        s.cdmaDbmCounts.put(2, 3);
        s.cdmaEcioCounts.put(1, 2);
        s.cdmaEcioCounts.put(2, 3);
        s.evdoSnrCounts.put(1, 2);
        s.evdoSnrCounts.put(2, 3);
        s.cdmaLevelCounts.put(1, 2);
        s.cdmaLevelCounts.put(2, 3);
        s.lteRsrpCounts.put(1, 2);
        s.lteRsrpCounts.put(2, 3);
        s.lteRsrqCounts.put(1, 2);
        s.lteRsrqCounts.put(2, 3);
        s.lteRssnrCounts.put(1, 2);
        s.lteRssnrCounts.put(2, 3);
        s.lteCqiCounts.put(1, 2);
        s.lteCqiCounts.put(2, 3);
        s.lteRssiCounts.put(1, 2);
        s.lteRssiCounts.put(2, 3);
        s.lteLevelCounts.put(1, 2);
        s.lteLevelCounts.put(2, 3);
        s.lteTimingAdvanceCounts.put(1, 2);
        s.lteTimingAdvanceCounts.put(2, 3);
        s.wcdmaRscpCounts.put(1, 2);
        s.wcdmaRscpCounts.put(2, 3);
        s.nrSsRsrqCounts.put(1, 2);
        s.nrSsRsrqCounts.put(2, 3);
        s.nrCsiSinrCounts.put(1, 2);
        s.nrCsiSinrCounts.put(2, 3);
        s.nrCsiRsrqCounts.put(1, 2);
        s.nrCsiRsrqCounts.put(2, 3);
        s.nrLevelCounts.put(1, 2);
        s.nrLevelCounts.put(2, 3);
        s.nrCsiRsrpCounts.put(1, 2);
        s.nrCsiRsrpCounts.put(2, 3);
        s.nrSsRsrpCounts.put(1, 2);
        s.nrSsRsrpCounts.put(2, 3);
        s.nrSsSinrCounts.put(1, 2);
        s.nrSsSinrCounts.put(2, 3);
        return s;
    }
}
