package com.bradania.android.sdk.speedtest;

/**
 * Encodes a result for upload: gzip, then Base64.
 */
public class ResultEncoder {

    public static String encode(String json) {
        return NetworkUtils.compressString(json);
    }
}
