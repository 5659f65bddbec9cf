package com.bradania.android.sdk.core.requests;

/**
 * Outcome of a SpeedRequestManager request.
 */
public interface ResultCallback {

    void onSuccess(Object result);

    void onError(String errorMessage);
}
