package com.bradania.android.sdk.Public.Model;

/** How a connection-issue report ended: sent to the server, or queued for the backup worker. */
public enum ReportCompletionResult {
    REPORT_SENT,
    REPORT_QUEUED
}
