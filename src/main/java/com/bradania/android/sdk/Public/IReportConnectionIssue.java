package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.ReportCompletionResult;

/**
 * Receives the outcome of BradaniaSDK.reportConnectionIssue: sent to the server, or queued for a
 * later try when the server refused it or could not be reached.
 */
public interface IReportConnectionIssue {

    void onComplete(ReportCompletionResult result);
}
