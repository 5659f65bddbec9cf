package com.bradania.android.sdk.Public.Model;

/** The connection-issue type that the host app passes to BradaniaSDK.reportConnectionIssue. */
public final class ConnectionIssue {

    private ConnectionIssue() {
    }

    /** The value sent as "ConnectionIssue" in the report: the type's code as text. */
    public static String getString(int issue) {
        return String.valueOf(issue);
    }
}
