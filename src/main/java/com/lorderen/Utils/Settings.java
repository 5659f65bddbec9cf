package com.lorderen.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorderen.MainApplication;

/**
 * The app's own settings, kept in one SharedPreferences file.
 */
public class Settings {

    public static final String PREFS_NAME = "LorderenSettings";
    public static final String KEY_REFERRER_CODE = "ReferrerCode";
    public static final String KEY_REFERRER_UNSUPPORTED = "InstallReferrerUnsupported";
    public static final String KEY_CLOSE_REASON = "CloseReason";
    public static final String KEY_CLOSE_TIME = "CloseTime";

    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveReceivedReferrerCode(String referrerCode) {
        mPreferences.edit().putString(KEY_REFERRER_CODE, referrerCode).apply();
    }

    /**
     * Marks the install referrer as unsupported or unavailable, so it is not asked for again.
     */
    public void saveInstallReferrerUnsupported() {
        mPreferences.edit().putBoolean(KEY_REFERRER_UNSUPPORTED, true).apply();
    }

    /**
     * Closes out the current connection's usage and Wi-Fi record, then stores why and when the app
     * closed.
     */
    public void saveDataBeforeClose(String reason) {
        MainApplication.getInstance().shuttingDown();
        mPreferences.edit()
                .putString(KEY_CLOSE_REASON, reason)
                .putLong(KEY_CLOSE_TIME, System.currentTimeMillis())
                .apply();
    }
}
