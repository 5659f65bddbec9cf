package com.bradania.android.sdk.Public;

/**
 * A warning or the reason a Wi-Fi speed test stopped: a code from the constants below and a text.
 */
public class WifiSpeedTestError {

    public static final int NO_WIFI = 1;
    public static final int NO_SERVER = 2;
    public static final int NO_RESPONSE = 3;
    public static final int PACKET_LOSS = 4;
    public static final int INTERRUPTED = 5;
    public static final int FAILED = 6;

    private final int code;
    private final String message;

    public WifiSpeedTestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
