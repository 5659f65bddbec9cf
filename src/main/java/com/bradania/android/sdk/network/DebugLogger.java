/*
 * Static helpers around Firebase Crashlytics and stack traces. setUserId and setSdkUserId pass
 * identifiers to one lazily fetched Crashlytics instance, log accepts a tag and a message but does
 * nothing, and stackTraceToString turns a throwable into text.
 */
package com.bradania.android.sdk.network;

import android.os.Build;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DebugLogger {

    private static File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "LOG_SDK_4.2.115-t-3_" + Build.MODEL + "_"+ new SimpleDateFormat("dd-MM-yyyy",
                    Locale.US).format(new Date(System.currentTimeMillis())) + ".txt");

    public static LogListener logListener = null;
    private static StringBuilder logBuffer = new StringBuilder();

    public interface LogListener {
    }

    private static FirebaseCrashlytics crashlytics = null;

    /**
     * Fetched on first use and cached in the static field.
     */
    private static FirebaseCrashlytics getCrashlytics() {
        if(crashlytics == null)
            crashlytics = FirebaseCrashlytics.getInstance();

        return crashlytics;
    }

    public static void setUserId(String userId) {
        getCrashlytics().setUserId(userId);
    }

    public static void setSdkUserId(String userId) {
        // Stored under the custom key "SDKUserID", separate from the Crashlytics user id.
        getCrashlytics().setCustomKey("SDKUserID", userId);
    }

    public static synchronized void log(String logTag, String logMessage) {
        // no-op
    }

    /**
     * Renders the full trace, causes included, exactly as printStackTrace writes it. The writer
     * starts with room for 256 chars and grows as needed.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
