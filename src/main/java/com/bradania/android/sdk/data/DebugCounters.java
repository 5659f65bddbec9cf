/*
 * Holds nine long counters in three groups, dbLog, sentLog and dbClearLog, each with PM, C and S
 * variants. Callers read and overwrite them through the getters and setters, and nothing here
 * increments them. The three summary methods each join one group into a short string, and
 * CounterType names each of the nine counters.
 */
package com.bradania.android.sdk.data;

/**
 * Class for store debug counters data
 */

public class DebugCounters {


    /**
     * All counters start at 0 as default long fields and have package access, so code in the same
     * package can change them without going through the setters.
     */
    long dbLogPM;
    long dbLogC;
    long dbLogS;
    long sentLogPM;
    long sentLogC;
    long sentLogS;
    long dbClearLogPM;
    long dbClearLogC;
    long dbClearLogS;

    public long getDbLogPM() {
        return dbLogPM;
    }

    public void setDbLogPM(long dbLogPM) {
        this.dbLogPM = dbLogPM;
    }

    public long getDbLogC() {
        return dbLogC;
    }

    public void setDbLogC(long dbLogC) {
        this.dbLogC = dbLogC;
    }

    public long getDbLogS() {
        return dbLogS;
    }

    public void setDbLogS(long dbLogS) {
        this.dbLogS = dbLogS;
    }

    public long getSentLogPM() {
        return sentLogPM;
    }

    public void setSentLogPM(long sentLogPM) {
        this.sentLogPM = sentLogPM;
    }

    public long getSentLogC() {
        return sentLogC;
    }

    public void setSentLogC(long sentLogC) {
        this.sentLogC = sentLogC;
    }

    public long getSentLogS() {
        return sentLogS;
    }

    public void setSentLogS(long sentLogS) {
        this.sentLogS = sentLogS;
    }

    public long getDbClearLogPM() {
        return dbClearLogPM;
    }

    public void setDbClearLogPM(long dbClearLogPM) {
        this.dbClearLogPM = dbClearLogPM;
    }

    public long getDbClearLogC() {
        return dbClearLogC;
    }

    public void setDbClearLogC(long dbClearLogC) {
        this.dbClearLogC = dbClearLogC;
    }

    public long getDbClearLogS() {
        return dbClearLogS;
    }

    public void setDbClearLogS(long dbClearLogS) {
        this.dbClearLogS = dbClearLogS;
    }

    /**
     * The order is S, C, PM, the reverse of declaration order: sentLogS 3, sentLogC 2 and
     * sentLogPM 1 give "3-2-1".
     */
    public String sentSummary() {
        return sentLogS + "-" + sentLogC + "-" + sentLogPM;
    }

    public String dbLogSummary() {
        return dbLogS + "-" + dbLogC + "-" + dbLogPM;
    }

    public String dbClearSummary() {
        return dbClearLogS + "-" + dbClearLogC + "-" + dbClearLogPM;
    }

    @Override
    public String toString() {
        return "DebugCounters{" +
                "dbLogPM=" + dbLogPM +
                ", dbLogC=" + dbLogC +
                ", dbLogS=" + dbLogS +
                ", sentLogPM=" + sentLogPM +
                ", sentLogC=" + sentLogC +
                ", sentLogS=" + sentLogS +
                ", dbClearLogPM=" + dbClearLogPM +
                ", dbClearLogC=" + dbClearLogC +
                ", dbClearLogS=" + dbClearLogS +
                '}';
    }

    /**
     * There is one constant per counter field, but nothing here maps a constant to its field, so
     * code using the enum must keep that pairing itself.
     */
    public enum CounterType {
        DB_CLEAR_LOG_PM,
        DB_CLEAR_LOG_C,
        DB_CLEAR_LOG_S,
        DB_LOG_PM,
        DB_LOG_C,
        DB_LOG_S,
        SENT_LOG_PM,
        SENT_LOG_C,
        SENT_LOG_S
    }
}
