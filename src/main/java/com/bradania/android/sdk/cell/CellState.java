/*
 * Holds one snapshot of the device's cellular state: radio measurements for each access technology
 * plus phone, operator and serving-cell details, where Integer.MAX_VALUE or null means a value is
 * unavailable. loadState queries TelephonyManager, CellRecord and NetworkUtils to fill the phone
 * and network fields and to derive networkType, fiveGMode and activeConnType. reset clears only
 * the per-technology measurements and validSignal, so the two groups can be refreshed
 * independently of each other. copyFrom duplicates another instance field by field, toJson writes
 * the available identity and network fields as JSON keys, and toString dumps most fields for
 * logging.
 */
package com.bradania.android.sdk.cell;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Fields are public and mutable, and no synchronization is done here, so an instance shared
 * between threads needs outside coordination.
 */
public class CellState {
    // Active Connection
    public String activeConnType;
    /**
     * Set by loadState from the registered cell snapshot; it stays Integer.MAX_VALUE when no
     * snapshot is found or the telephony service is unavailable.
     */
    public int cellId;
    /**
     * This field and the next four are not written by loadState or reset; here only the
     * constructor and copyFrom assign them, apart from callState, which loadState reads from
     * TelephonyManager.
     */
    public int callStateL;
    public int dataConnection;
    public int serviceState;
    public String signalStrengthStr;
    public String serviceStateStr;
    /**
     * The measurements from here through wcdmaRscpRaw are all cleared to Integer.MAX_VALUE by
     * reset, and neither loadState nor toJson touches them.
     */
    public int tdscdmaRsrp;
    public int tdscdmaLevel;
    public int gsmRssi;
    public int gsmBer;
    public int gsmLevel;
    public int gsmTimingAdvance;
    public int cdmaDbm;
    public int cdmaEcio;
    public int evdoSnr;
    public int cdmaLevel;
    public int lteRsrp;
    public int lteRsrq;
    public int lteRssnr;
    public int lteCqi;
    public int lteRssi;
    public int lteLevel;
    public int lteTimingAdvance;
    public int wcdmaRscp;
    public int nrSsSinr;
    public int nrSsRsrq;
    public int nrSsRsrp;
    public int nrCsiSinr;
    public int nrCsiRsrq;
    public int nrCsiRsrp;
    public int nrLevel;
    public int lteRsrpRaw;
    public int lteRsrqRaw;
    public int gsmBerRaw;
    public int gsmRssiRaw;
    public int wcdmaRscpRaw;
    /**
     * Set by loadState only when NR is detected, through NetworkUtils.getNrMode; loadState nulls
     * it first so a stale mode does not outlive a non-NR reading.
     */
    public String fiveGMode;
    // Phone State
    public String phoneTypeStr;
    public String networkOperator;
    public String simOperator;
    public String networkCountryIso;
    public String simCountryIso;
    /**
     * Filled by loadState from CellRecord.getAllCellInfo; it is null before loadState runs and
     * after loadState returns early.
     */
    public List<CellInfo> cellInfoList;
    public boolean isDataEnabled;
    public int dataState;
    /**
     * Holds a TelephonyManager NETWORK_TYPE_* value derived in loadState, or Integer.MAX_VALUE
     * when no type could be resolved.
     */
    public int networkType;
    public int callState;
    public int channelNumber;
    public int phoneCount;
    public String duplexMode;
    public int lChannelNumber;
    /**
     * Only copyFrom assigns this array here; toJson writes it as a single string when it is
     * non-empty.
     */
    public int[] cellBandwidths;
    /**
     * Serving-cell record picked by CellRecord.fromRegisteredCellInfo; it supplies the cell ID and
     * channel number, and MCC, MNC, LAC and TAC for toJson.
     */
    public CellRecord cellSnapshot;
    /**
     * Not set in the constructor, so it starts as Java's default false; reset clears it and
     * copyFrom copies it.
     */
    public boolean validSignal;

    /**
     * Starts every numeric field at the unavailable marker and every string and array at null, so
     * toJson omits them until they are filled.
     */
    public CellState() {
        // Integer.MAX_VALUE marks a value as unavailable
        this.callStateL = Integer.MAX_VALUE;
        this.dataConnection = Integer.MAX_VALUE;
        this.serviceState = Integer.MAX_VALUE;
        this.serviceStateStr = null;
        this.signalStrengthStr = null;
        this.tdscdmaRsrp = Integer.MAX_VALUE;
        this.tdscdmaLevel = Integer.MAX_VALUE;
        this.gsmRssi = Integer.MAX_VALUE;
        this.gsmBer = Integer.MAX_VALUE;
        this.gsmLevel = Integer.MAX_VALUE;
        this.gsmTimingAdvance = Integer.MAX_VALUE;
        this.cdmaDbm = Integer.MAX_VALUE;
        this.cdmaEcio = Integer.MAX_VALUE;
        this.evdoSnr = Integer.MAX_VALUE;
        this.cdmaLevel = Integer.MAX_VALUE;
        this.lteRsrp = Integer.MAX_VALUE;
        this.lteRsrq = Integer.MAX_VALUE;
        this.lteRssnr = Integer.MAX_VALUE;
        this.lteCqi = Integer.MAX_VALUE;
        this.lteRssi = Integer.MAX_VALUE;
        this.lteLevel = Integer.MAX_VALUE;
        this.lteTimingAdvance = Integer.MAX_VALUE;
        this.wcdmaRscp = Integer.MAX_VALUE;
        this.nrSsSinr = Integer.MAX_VALUE;
        this.nrSsRsrq = Integer.MAX_VALUE;
        this.nrSsRsrp = Integer.MAX_VALUE;
        this.nrCsiSinr = Integer.MAX_VALUE;
        this.nrCsiRsrq = Integer.MAX_VALUE;
        this.nrCsiRsrp = Integer.MAX_VALUE;
        this.nrLevel = Integer.MAX_VALUE;
        this.lteRsrpRaw = Integer.MAX_VALUE;
        this.lteRsrqRaw = Integer.MAX_VALUE;
        this.gsmBerRaw = Integer.MAX_VALUE;
        this.gsmRssiRaw = Integer.MAX_VALUE;
        this.wcdmaRscpRaw = Integer.MAX_VALUE;
        this.fiveGMode = null;
        this.activeConnType = null;
        this.phoneTypeStr = null;
        this.networkOperator = null;
        this.simOperator = null;
        this.networkCountryIso = null;
        this.simCountryIso = null;
        this.isDataEnabled = false;
        this.dataState = Integer.MAX_VALUE;
        this.networkType = Integer.MAX_VALUE;
        this.callState = Integer.MAX_VALUE;
        this.cellId = Integer.MAX_VALUE;
        this.channelNumber = Integer.MAX_VALUE;
        this.phoneCount = Integer.MAX_VALUE;
        this.duplexMode = null;
        this.lChannelNumber = Integer.MAX_VALUE;
        this.cellBandwidths = null;
        this.cellSnapshot = null;
    }

    /**
     * other must be non-null, because its fields are read directly; scalar and string fields are
     * assigned as they are, while the list, array and snapshot get their own copies.
     */
    public void copyFrom(CellState other) {
        this.callStateL = other.callStateL;
        this.dataConnection = other.dataConnection;
        this.serviceState = other.serviceState;
        this.signalStrengthStr = other.signalStrengthStr;
        this.serviceStateStr = other.serviceStateStr;
        this.tdscdmaLevel = other.tdscdmaLevel;
        this.tdscdmaRsrp = other.tdscdmaRsrp;
        this.lteLevel = other.lteLevel;
        this.lteTimingAdvance = other.lteTimingAdvance;
        this.gsmRssi = other.gsmRssi;
        this.gsmBer = other.gsmBer;
        this.gsmLevel = other.gsmLevel;
        this.gsmTimingAdvance = other.gsmTimingAdvance;
        this.cdmaDbm = other.cdmaDbm;
        this.cdmaEcio = other.cdmaEcio;
        this.evdoSnr = other.evdoSnr;
        this.cdmaLevel = other.cdmaLevel;
        this.lteRsrp = other.lteRsrp;
        this.lteRsrq = other.lteRsrq;
        this.lteRssnr = other.lteRssnr;
        this.lteCqi = other.lteCqi;
        this.lteRssi = other.lteRssi;
        this.wcdmaRscp = other.wcdmaRscp;
        this.nrSsSinr = other.nrSsSinr;
        this.nrSsRsrq = other.nrSsRsrq;
        this.nrSsRsrp = other.nrSsRsrp;
        this.nrCsiSinr = other.nrCsiSinr;
        this.nrCsiRsrq = other.nrCsiRsrq;
        this.nrCsiRsrp = other.nrCsiRsrp;
        this.nrLevel = other.nrLevel;
        this.lteRsrpRaw = other.lteRsrpRaw;
        this.lteRsrqRaw = other.lteRsrqRaw;
        this.gsmBerRaw = other.gsmBerRaw;
        this.gsmRssiRaw = other.gsmRssiRaw;
        this.wcdmaRscpRaw = other.wcdmaRscpRaw;
        this.fiveGMode = other.fiveGMode;
        this.activeConnType = other.activeConnType;
        this.phoneTypeStr = other.phoneTypeStr;
        this.networkOperator = other.networkOperator;
        this.simOperator = other.simOperator;
        this.networkCountryIso = other.networkCountryIso;
        this.simCountryIso = other.simCountryIso;
        // new ArrayList throws NullPointerException when other.cellInfoList is null, and the empty
        // catch then leaves this list null; otherwise the new list holds the same CellInfo objects
        // as the source.
        this.cellInfoList = null;
        try {
            this.cellInfoList = new ArrayList<>(other.cellInfoList);
        } catch (Exception e) {
        }
        this.isDataEnabled = other.isDataEnabled;
        this.dataState = other.dataState;
        this.networkType = other.networkType;
        this.callState = other.callState;
        this.cellId = other.cellId;
        this.channelNumber = other.channelNumber;
        this.phoneCount = other.phoneCount;
        this.duplexMode = other.duplexMode;
        this.lChannelNumber = other.lChannelNumber;
        this.validSignal = other.validSignal;
        // Arrays.copyOf gives this instance its own array, so later edits to one array do not show
        // up in the other.
        if (other.cellBandwidths != null) {
            this.cellBandwidths = Arrays.copyOf(other.cellBandwidths, other.cellBandwidths.length);
        }
        this.cellSnapshot = CellRecord.copy(other.cellSnapshot);
    }

    /**
     * Refreshes the phone, operator, cell and network-type fields from the system and leaves the
     * signal measurements as they are; the Context must be able to supply the telephony service.
     */
    public void loadState(Context context) {
        // Every field this method fills is cleared first, so an early return or a failed lookup
        // leaves it unavailable instead of holding the previous reading.
        this.networkCountryIso = null;
        this.simCountryIso = null;
        this.simOperator = null;
        this.networkOperator = null;
        this.phoneTypeStr = null;
        this.fiveGMode = null;
        this.activeConnType = null;
        this.dataState = Integer.MAX_VALUE;
        this.channelNumber = Integer.MAX_VALUE;
        this.cellId = Integer.MAX_VALUE;
        this.callState = Integer.MAX_VALUE;
        this.networkType = Integer.MAX_VALUE;
        this.phoneCount = Integer.MAX_VALUE;
        this.cellInfoList = null;
        this.isDataEnabled = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, the fields just cleared stay at null, false or
        // Integer.MAX_VALUE.
        if (telephonyManager == null) {
            return;
        }
        this.dataState = telephonyManager.getDataState();
        this.callState = telephonyManager.getCallState();
        // TelephonyManager.isDataEnabled exists only from API 26, so on older releases
        // isDataEnabled stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.isDataEnabled = telephonyManager.isDataEnabled();
        }
        this.cellInfoList = CellRecord.getAllCellInfo(context);
        // Empty operator and country strings are kept as null, so toJson leaves those keys out.
        if (telephonyManager.getNetworkOperator() != null) {
            if (!telephonyManager.getNetworkOperator().isEmpty()) {
                this.networkOperator = telephonyManager.getNetworkOperator();
            }
        }
        if (telephonyManager.getSimOperator() != null) {
            if (!telephonyManager.getSimOperator().isEmpty()) {
                this.simOperator = telephonyManager.getSimOperator();
            }
        }
        if (telephonyManager.getNetworkCountryIso() != null) {
            if (!telephonyManager.getNetworkCountryIso().isEmpty()) {
                this.networkCountryIso = telephonyManager.getNetworkCountryIso();
            }
        }
        if (telephonyManager.getSimCountryIso() != null) {
            if (!telephonyManager.getSimCountryIso().isEmpty()) {
                this.simCountryIso = telephonyManager.getSimCountryIso();
            }
        }
        // getPhoneCount needs API 23; below that, phoneCount stays Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.phoneCount = telephonyManager.getPhoneCount();
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            this.phoneTypeStr = "NONE";
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            this.phoneTypeStr = "GSM";
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            this.phoneTypeStr = "CDMA";
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_SIP) {
            this.phoneTypeStr = "SIP";
        } else {
            // Unlisted phone types keep their number in the label, so type 4 becomes "UNKNOWN_4".
            this.phoneTypeStr = "UNKNOWN_" + telephonyManager.getPhoneType();
        }
        // This runs after cellInfoList is loaded because the snapshot is picked from that list.
        this.cellSnapshot = CellRecord.fromRegisteredCellInfo(this.cellInfoList);
        if (this.cellSnapshot != null) {
            // The cast narrows the snapshot's cell ID to int before it is stored.
            this.cellId = (int) this.cellSnapshot.getCellId();
            this.channelNumber = this.cellSnapshot.getChannelNumber();
        }
        // Without a typed snapshot, the network type comes from TelephonyManager and NetworkUtils;
        // with one, it is derived from the snapshot's type string instead.
        if (this.cellSnapshot == null || this.cellSnapshot.getType() == null) {
            try {
                this.networkType = telephonyManager.getNetworkType();
                // When NetworkUtils reports an NR state for this type, that state replaces the
                // type TelephonyManager gave.
                if (NetworkUtils.shouldCheckNrState(this.networkType)) {
                    Integer nrState = NetworkUtils.getNrState(context);
                    if (nrState != null) {
                        this.networkType = nrState;
                    }
                }
            } catch (Exception e) {
                // Any exception marks the type unavailable, which sends control into the
                // data-connection fallback below.
                this.networkType = Integer.MAX_VALUE;
            }
            // Fallback for an unknown or unavailable type: ask NetworkUtils for the data
            // connection type.
            if (this.networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN || this.networkType == Integer.MAX_VALUE) {
                Integer dataConnectionType = NetworkUtils.fetchDataConnectionType(context);
                // Values 100 and 101 are handled like NETWORK_TYPE_NR: the raw value first picks
                // fiveGMode through getNrMode and is then collapsed to NETWORK_TYPE_NR. Any other
                // non-null value passes through unchanged, and null becomes NETWORK_TYPE_UNKNOWN.
                if (dataConnectionType != null && (dataConnectionType == 100 || dataConnectionType == 101 || dataConnectionType == TelephonyManager.NETWORK_TYPE_NR)) {
                    this.fiveGMode = NetworkUtils.getNrMode(dataConnectionType);
                    dataConnectionType = TelephonyManager.NETWORK_TYPE_NR;
                }
                this.networkType = dataConnectionType != null ? dataConnectionType : TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
            // A Wi-Fi connection takes precedence over the cellular type name.
            if (NetworkUtils.isWifiConnected(context)) {
                this.activeConnType = "WIFI";
            } else {
                activeConnType = NetworkUtils.getNetworkTypeName(this.networkType);
            }
        } else {
            String cellType = this.cellSnapshot.getType();
            // IWLAN reported for the data connection overrides whatever type the cell snapshot
            // has.
            Integer dataConnectionType = NetworkUtils.fetchDataConnectionType(context);
            if (dataConnectionType != null && dataConnectionType == TelephonyManager.NETWORK_TYPE_IWLAN) {
                this.networkType = TelephonyManager.NETWORK_TYPE_IWLAN;
            } else if (cellType.contentEquals("Gsm")) {
                this.networkType = TelephonyManager.NETWORK_TYPE_GPRS;
            } else if (cellType.contentEquals("Cdma")) {
                this.networkType = TelephonyManager.NETWORK_TYPE_CDMA;
            } else if (cellType.contentEquals("Tdscdma")) {
                this.networkType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
            } else if (cellType.contentEquals("Wcdma")) {
                this.networkType = TelephonyManager.NETWORK_TYPE_UMTS;
            } else if (cellType.contentEquals("Lte")) {
                this.networkType = TelephonyManager.NETWORK_TYPE_LTE;
                // An LTE cell with a non-null NR state from NetworkUtils is recorded as NR,
                // together with a fiveGMode.
                Integer nsaState = NetworkUtils.getNrState(context);
                if (nsaState != null) {
                    this.fiveGMode = NetworkUtils.getNrMode(nsaState);
                    this.networkType = TelephonyManager.NETWORK_TYPE_NR;
                }
            } else if (cellType.contentEquals("Nr")) {
                this.networkType = TelephonyManager.NETWORK_TYPE_NR;
            }
            // Same Wi-Fi precedence as in the branch above.
            if (NetworkUtils.isWifiConnected(context)) {
                this.activeConnType = "WIFI";
            } else {
                activeConnType = NetworkUtils.getNetworkTypeName(this.networkType);
            }
        }
    }

    /**
     * Marks every per-technology measurement unavailable and clears validSignal. It leaves
     * untouched the fields loadState fills, callStateL through serviceStateStr, duplexMode,
     * lChannelNumber and cellBandwidths.
     */
    public void reset() {
        this.wcdmaRscpRaw = Integer.MAX_VALUE;
        this.gsmRssiRaw = Integer.MAX_VALUE;
        this.gsmBerRaw = Integer.MAX_VALUE;
        this.nrCsiRsrp = Integer.MAX_VALUE;
        this.nrCsiRsrq = Integer.MAX_VALUE;
        this.nrCsiSinr = Integer.MAX_VALUE;
        this.nrSsRsrp = Integer.MAX_VALUE;
        this.nrSsRsrq = Integer.MAX_VALUE;
        this.nrSsSinr = Integer.MAX_VALUE;
        this.lteRsrqRaw = Integer.MAX_VALUE;
        this.lteRsrpRaw = Integer.MAX_VALUE;
        this.wcdmaRscp = Integer.MAX_VALUE;
        this.nrLevel = Integer.MAX_VALUE;
        this.cdmaLevel = Integer.MAX_VALUE;
        this.evdoSnr = Integer.MAX_VALUE;
        this.cdmaEcio = Integer.MAX_VALUE;
        this.cdmaDbm = Integer.MAX_VALUE;
        this.lteTimingAdvance = Integer.MAX_VALUE;
        this.lteLevel = Integer.MAX_VALUE;
        this.lteRssi = Integer.MAX_VALUE;
        this.lteCqi = Integer.MAX_VALUE;
        this.lteRssnr = Integer.MAX_VALUE;
        this.lteRsrq = Integer.MAX_VALUE;
        this.lteRsrp = Integer.MAX_VALUE;
        this.gsmLevel = Integer.MAX_VALUE;
        this.gsmTimingAdvance = Integer.MAX_VALUE;
        this.gsmBer = Integer.MAX_VALUE;
        this.gsmRssi = Integer.MAX_VALUE;
        this.tdscdmaLevel = Integer.MAX_VALUE;
        this.tdscdmaRsrp = Integer.MAX_VALUE;
        this.validSignal = false;
    }

    /**
     * Adds this state's available identity and network fields to the given object and returns that
     * same object, or returns null for a null argument. Values at Integer.MAX_VALUE, null or empty
     * are skipped, and signal measurements are not written.
     */
    public JSONObject toJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Any exception, such as a JSONException from put, stops the remaining keys and is
        // swallowed; json is returned with the keys already added.
        try {
            String networkTypeName = NetworkUtils.getNetworkTypeName(this.networkType);
            if (this.cellSnapshot != null) {
                // A numeric MCC wins, and the string form is used only when the number is
                // unavailable; MNC follows the same order.
                if (this.cellSnapshot.getMcc() != Integer.MAX_VALUE) {
                    json.put("MCC", this.cellSnapshot.getMcc());
                } else if (this.cellSnapshot.getMccStr() != null) {
                    json.put("MCC", this.cellSnapshot.getMccStr());
                }
                if (this.cellSnapshot.getMnc() != Integer.MAX_VALUE) {
                    json.put("MNC", this.cellSnapshot.getMnc());
                } else if (this.cellSnapshot.getMncStr() != null) {
                    json.put("MNC", this.cellSnapshot.getMncStr());
                }
                if (this.cellSnapshot.getLac() != Integer.MAX_VALUE) {
                    json.put("LAC", this.cellSnapshot.getLac());
                }
                if (this.cellSnapshot.getTac() != Integer.MAX_VALUE) {
                    json.put("TAC", this.cellSnapshot.getTac());
                }
            }
            if (this.cellId != Integer.MAX_VALUE) {
                json.put("CellID", this.cellId);
            }
            // The name is computed even when networkType is Integer.MAX_VALUE, and the key is
            // written whenever that name is non-empty.
            if (!networkTypeName.isEmpty()) {
                json.put("NetworkType", networkTypeName);
            }
            if (!(this.fiveGMode == null || this.fiveGMode.isEmpty())) {
                json.put("5GMode", this.fiveGMode);
            }
            if (!(this.activeConnType == null || this.activeConnType.isEmpty())) {
                json.put("ActiveConnType", this.activeConnType);
            }
            if (this.channelNumber != Integer.MAX_VALUE) {
                json.put("ChNumber", this.channelNumber);
            }
            // Bandwidths go in as one string, so an array of 20000 and 5000 becomes "[20000,
            // 5000]".
            if (!(this.cellBandwidths == null || this.cellBandwidths.length <= 0)) {
                json.put("CellBandwidths", Arrays.toString(this.cellBandwidths));
            }
            if (!(this.networkOperator == null || this.networkOperator.isEmpty())) {
                json.put("NetworkOperator", this.networkOperator);
            }
            if (!(this.simOperator == null || this.simOperator.isEmpty())) {
                json.put("SimOperator", this.simOperator);
            }
            if (!(this.networkCountryIso == null || this.networkCountryIso.isEmpty())) {
                json.put("NetworkCountryIso", this.networkCountryIso);
            }
            if (!(this.simCountryIso == null || this.simCountryIso.isEmpty())) {
                json.put("SimCountryIso", this.simCountryIso);
            }
            if (this.phoneCount != Integer.MAX_VALUE) {
                json.put("PhoneCount", this.phoneCount);
            }
            if (!(this.phoneTypeStr == null || this.phoneTypeStr.isEmpty())) {
                json.put("PhoneType", this.phoneTypeStr);
            }
        } catch (Exception exception) {
        }
        return json;
    }

    @Override
    public String toString() {
        // Labels differ from the field names and the prefix reads PState; validSignal and
        // cellSnapshot are left out, the list prints with its own toString, and a null bandwidth
        // array prints as "null".
        return "PState{tActiveConnection='" + this.activeConnType + '\'' + ", tCellID=" + this.cellId + ", lCallState=" + this.callStateL + ", lDataConnection=" + this.dataConnection + ", lServiceState=" + this.serviceState + ", lSignalStrengthStr='" + this.signalStrengthStr + '\'' + ", lServiceStateStr='" + this.serviceStateStr + '\'' + ", lTDSCDMA_RSRP=" + this.tdscdmaRsrp + ", lTDSCDMA_LEVEL=" + this.tdscdmaLevel + ", lGSM_LEVEL=" + this.gsmLevel + ", lGSM_TIMING_ADVANCE=" + this.gsmTimingAdvance + ", lGSM_RSSI=" + this.gsmRssi + ", lGSM_BER=" + this.gsmBer + ", lCDMA_dBm=" + this.cdmaDbm + ", lCDMA_ECIO=" + this.cdmaEcio + ", lEVDO_SNR=" + this.evdoSnr + ", lCDMA_LEVEL=" + this.cdmaLevel + ", lLTE_RSRP=" + this.lteRsrp + ", lLTE_RSRQ=" + this.lteRsrq + ", lLTE_RSSNR=" + this.lteRssnr + ", lLTE_CQI=" + this.lteCqi + ", lLTE_RSSI=" + this.lteRssi + ", lLTE_LEVEL=" + this.lteLevel + ", lLTE_TIMING_ADVANCE=" + this.lteTimingAdvance + ", lNR_SS_SINR=" + this.nrSsSinr + ", lNR_SS_RSRQ=" + this.nrSsRsrq + ", lNR_SS_RSRP=" + this.nrSsRsrp + ", lNR_CSI_SINR=" + this.nrCsiSinr + ", lNR_CSI_RSRQ=" + this.nrCsiRsrq + ", lNR_CSI_RSRP=" + this.nrCsiRsrp + ", lNR_LEVEL=" + this.nrLevel + ", lWCDMA_RSCP=" + this.wcdmaRscp + ", lLTE_RSRP_RAW=" + this.lteRsrpRaw + ", lLTE_RSRQ_RAW=" + this.lteRsrqRaw + ", lGSM_BER_RAW=" + this.gsmBerRaw + ", lGSM_RSSI_RAW=" + this.gsmRssiRaw + ", lWCDMA_RSCP_RAW=" + this.wcdmaRscpRaw + ", t5GMode=" + this.fiveGMode + ", tPhoneTypeStr='" + this.phoneTypeStr + '\'' + ", tNetworkOperator='" + this.networkOperator + '\'' + ", tSimOperator='" + this.simOperator + '\'' + ", tNetworkCountryIso='" + this.networkCountryIso + '\'' + ", tSimCountryIso='" + this.simCountryIso + '\'' + ", tCellInfoList=" + this.cellInfoList + ", tIsDataEnabled=" + this.isDataEnabled + ", tDataState=" + this.dataState + ", tNetworkType=" + this.networkType + ", tCallState=" + this.callState + ", tChNumber=" + this.channelNumber + ", tPhoneCount=" + this.phoneCount + ", lDuplexMode=" + this.duplexMode + ", lChNumber=" + this.lChannelNumber + ", lCellBandwidths=" + Arrays.toString(this.cellBandwidths) + '}';
    }
}
