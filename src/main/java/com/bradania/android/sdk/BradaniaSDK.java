package com.bradania.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Helpers.EuRegionChecker;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.speedtest.SpeedTestCallbacks;
import com.bradania.android.sdk.speedtest.WifiSpeedTestRunner;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.HashMap;

public final class BradaniaSDK {

    /**
     * Despite the name this does not query anything: it stores whether location may be used,
     * forwarding the flag unchanged.
     */
    public final static void isGDPR(Context context, boolean enable){
        EuRegionChecker.setLocationAllowed(context, enable);
    }

    /**
     * Returns silently on a null context, so a failed init shows up only later when other calls
     * run against an uninitialized SDK.
     */
    public final static void init(Context context){
        if(context == null)
            return;

        // The application context is passed on instead of the caller's, so an activity handed in
        // here is not held by the SDK after it is destroyed.
        context = context.getApplicationContext();
        SdkInitializer.initSdk(context);
    }

    /**
     * Does nothing for a null activity. Only asks; whether the user grants anything is reported
     * later to the activity, not returned here.
     */
    public static final void askPermissions(final Activity a) {
        if(a==null) return;

        // From Android Q on, background location is its own permission, so it is checked together
        // with coarse and fine; older versions grant background access with the foreground ones.
        // Android Q requests the three together. From Android R on, a request naming background
        // location with the foreground ones is ignored, so coarse and fine are requested first and
        // background location alone once both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                boolean foregroundGranted = ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // The request is only sent when at least one of the three is missing; the result
                // arrives in the activity's onRequestPermissionsResult with request code 9876,
                // which the caller must match.
                ActivityCompat.requestPermissions(
                        a,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.R ?
                        new String[]{
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        } : foregroundGranted ?
                        new String[]{
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        } :
                        new String[]{
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                        }, 9876);
            }
        } else {
            // Below Q only coarse and fine location exist, so asking for the background permission
            // here would name a permission the platform does not know.
            if (ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(a, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        a,
                        new String[]{
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                        }, 9876);
            }
        }
    }

    /**
     * Method enables or disables geolocation for passive and speed tests.
     *
     * @param enable - whether location may be shared
     */
    public static void setShareLocation(Context context, boolean enable) {
        if(context == null)
            return;

        // Stored through the shared settings store obtained with the application context, so the
        // choice is kept for passive and speed tests alike.
        context = context.getApplicationContext();
        SettingsStore.getInstance(context).setShareLocation(enable);
    }

    /**
     * With this method, the user can create a complaint about problems with the network.
     *
     * @param context      - Activity context.
     * @param err_type     - User problem issue.
     * @param err_msg      - Description of the user problem you selected.
     * @param callback     - The callback that handle the response.
     */
    public static void reportConnectionIssue(Context context, int err_type, String err_msg,
                                             String report_id, IReportConnectionIssue callback) {
        // Same as the overload below with no extra params; null is passed for the map. The context
        // is forwarded as given, with no null check or conversion to the application context.
        SdkInitializer.reportConnectionIssue(context, err_type, err_msg, report_id, null, callback);
    }

    public static void reportConnectionIssue(Context context, int err_type, String err_msg,
                                             String report_id, HashMap<String, Object> params, IReportConnectionIssue callback) {
        SdkInitializer.reportConnectionIssue(context, err_type, err_msg, report_id, params, callback);
    }

    /**
     * Shares its effect with the deprecated Probe.setBackgroundNetworkTesting; both write the same
     * setting, so either call overrides the other.
     */
    public static void setBackgroundNetworkTesting(Context context, boolean enable) {
        if(context == null)
            return;

        context = context.getApplicationContext();
        SettingsStore.getInstance(context).setBackgroundNetworkTesting(enable);
    }

    /**
     * Passive testing controls. The start and once-only calls guard against a null context, but
     * the register, unregister and query calls forward the context unchecked and unconverted.
     */
    public final static class Probe {

        /**
         * The method starts the passive tests configuration process in the background.
         *
         * @param context - Activity context
         */
        public static void startConfigTest(Context context) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SdkInitializer.startConfigWorkerOnce(context);
        }

        /**
         * A single startup of passive tests that run in background.
         *
         * @param context - Activity context
         */
        public static void startPassiveWorkerOnce(Context context) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SdkInitializer.startPassiveWorkerOnce(context);
        }

        /**
         * This method stops the work of passive tests that work constantly.
         *
         * @param context - Activity context.
         */
        public static void unregisterPassiveWorker(Context context) {
            // No null check here, unlike the start methods; whatever SdkInitializer does with a
            // null context applies.
            SdkInitializer.unregisterPassiveWorker(context);
        }

        /**
         * Stopping the process of working with configs
         *
         * @param context - Activity context.
         */
        public static void unregisterConfigWorker(Context context) {
            SdkInitializer.unregisterConfigWorker(context);
        }

        /**
         * This method registers the passive tests that work constantly
         * until the process of testing is stopped.
         *
         * @param context - Activity context
         */
        public static void registerPassiveWorker(Context context) {
            SdkInitializer.schedulePassiveWorker(context);
        }

        /**
         * Registering the check configuration process that works in the background.
         *
         * @param context - Activity context.
         */
        public static void registerConfigWorker(Context context) {
            SdkInitializer.scheduleConfigWorker(context);
        }

        /**
         * The method checks that the process of performing passive tests is running.
         * Returns 'true' if the work is running, otherwise 'false'.
         *
         * @param context - Activity context.
         */
        public static boolean isRegisteredPassiveWorker(Context context) {
            // Reflects the registration state held by SdkInitializer, not whether a test is
            // executing at this moment.
            return SdkInitializer.isPassiveRegistered(context);
        }

        /**
         * The method checks that the process of checking the config is running.
         * Returns 'true' if the work is running, otherwise 'false'
         *
         * @param context - Activity context.
         */
        public static boolean isRegisteredConfigWorker(Context context) {
            return SdkInitializer.isConfigRegistered(context);
        }

        /**
         * Gets the unique ID of your device, generated by the SDK.
         *
         * @param context - Activity context
         *
         * @return - Unique ID of your device.
         */
        public static String getUniqueID(Context context) {
            return SdkInitializer.getStoredId(context);
        }

        /**
         * Returns the sender-id that you need to register on the Firebase Console.
         */
        public static String getSenderID() {
            // Takes no context, so it can be called before init.
            return SdkInitializer.getSenderId();
        }

        /**
         * One-time backup test of passive tests.
         *
         * @param context - Activity context.
         */
        public static void startBackupWorkerOnce(Context context) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SdkInitializer.startBackupWorkerOnce(context);
        }

        /**
         * @deprecated
         *
         * Deprecated. Use setBackgroundNetworkTesting in BradaniaSDK.
         */
        @Deprecated
        public static void setBackgroundNetworkTesting(Context context, boolean enable) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SettingsStore.getInstance(context).setBackgroundNetworkTesting(enable);
        }

        /**
         * Method performing sending of FCM message. Call it from onMessageReceived callback.
         * */
        public static void sendMessage(Context context, RemoteMessage remoteMessage) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SdkInitializer.handleFcmMessage(context, remoteMessage);
        }
    }

    /**
     * WiFi speed test gives an estimated throughput for your connection to the Internet.
     *
     * The tests will access the Internet and may incur charges from your data provider.
     * The tests can be halted by calling `BradaniaSDK.WifiSpeedTest.interruptTest()`.
     * Use `BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener` for a callback
     * when test completes or is halted.
     * */
    public final static class WifiSpeedTest {

        /**
         * Start the test. Return value via OnWifiSpeedTestListener.
         *
         * @param context - Context.
         */
        public static void startTest(Context context) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            // Null timeout and null packet loss let the runner apply its own defaults.
            WifiSpeedTestRunner.startTest(context, null, null);
        }

        /**
         * Start the test. Return value via OnWifiSpeedTestListener.
         *
         * @param context - Context.
         * @param timeout - The length of time that the test is allowed to run in seconds.
         */
        public static void startTest(Context context, int timeout) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            // The int timeout is boxed and passed with a null packet loss, so only the loss
            // threshold falls back to the runner's default.
            WifiSpeedTestRunner.startTest(context, timeout, null);
        }

        /**
         * Start the test. Return value via OnWifiSpeedTestListener.
         *
         * @param context - Context.
         * @param packet_loss - Packet loss percentage threshold beyond which the measurement is
         * considered to have failed.
         */
        public static void startTest(Context context, double packet_loss) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            // When only the loss threshold is given, the timeout is fixed at 60 seconds; for
            // example startTest(ctx, 5.0) runs as startTest(ctx, 60, 5.0).
            WifiSpeedTestRunner.startTest(context, 60, packet_loss);
        }

        /**
         * Start the test. Return value via OnWifiSpeedTestListener.
         *
         * @param context - Context.
         * @param timeout - The length of time that the test is allowed to run in seconds.
         * @param packet_loss - Packet loss percentage threshold beyond which the measurement is
         * considered to have failed.
         */
        public static void startTest(Context context, int timeout, double packet_loss) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            WifiSpeedTestRunner.startTest(context, timeout, packet_loss);
        }

        /**
         * Interrupts the test.
         */
        public static void interruptTest() {
            WifiSpeedTestRunner.interruptTest();
        }

        /**
         * Set a callback listener for the operations.
         *
         * @param listener - OnWifiSpeedTestListener that listens for the operation results
         */
        public static void setOnWifiSpeedTestListener(WifiSpeedTestListener listener) {
            // The listener is set on the runner as a whole, so one listener serves every test
            // started through this class; setting a new one replaces the old.
            WifiSpeedTestRunner.setListener(listener);
        }
    }

    /**
     * Active speed tests.
     *
     * The tests will access the Internet and may incur charges from your data provider.
     * The tests can be halted by calling `BradaniaSDK.SpeedTest.interruptTest()`.
     * Use `BradaniaSDK.SpeedTest.setOnSpeedTestListener` for a callback
     * when test completes or is halted.
     */
    public final static class SpeedTest {

        /**
         * Start Speed Test with manually chosen server and no options.
         *
         * @param context - Activity context
         * @param server - Manually chosen server.
         */
        public static void startTest(Context context, Server server) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SpeedTestCallbacks.startTest(context, server, null);
        }

        /**
         * Start Speed Test with manually chosen server and options.
         *
         * @param context - Activity context
         * @param server - Manually chosen server.
         * @param options - Additional options
         */
        public static void startTest(Context context, Server server, SpeedTestOptions options) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SpeedTestCallbacks.startTest(context, server, options);
        }

        /**
         * Start Speed Test with automatically selected server and default options.
         *
         * @param context - Activity context
         */
        public static void startTest(Context context) {
            // Null server means the server is chosen automatically; fresh default options are
            // created here rather than passing null.
            startTest(context, null, new SpeedTestOptions());
        }

        /**
         * Start Speed Test with automatically selected server and the given options.
         *
         * @param context - Activity context
         * @param options - Additional options
         */
        public static void startTest(Context context, SpeedTestOptions options) {
            // Unlike the overload above, options may be null here and are passed on as given.
            startTest(context, null, options);
        }

        /**
         * Start Speed Test with manually chosen server and no options.
         *
         * @param context - Activity context
         * @param ip - The IP or URL of the server
         */
        public static void startTest(Context context, String ip, String file) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            // Server given by address and file on that server, without options.
            SpeedTestCallbacks.startTest(context, ip, file, null);
        }

        /**
         * Start Speed Test with manually chosen server and options.
         *
         * @param context - Activity context
         * @param ip - The IP or URL of the server
         * @param file - File on the server side.
         * @param options - Additional options
         */
        public static void startTest(Context context, String ip, String file, SpeedTestOptions options) {
            if(context == null)
                return;

            context = context.getApplicationContext();
            SpeedTestCallbacks.startTest(context, ip, file, options);
        }

        /**
         * Sends the best server to the callback.
         *
         * @param context_activity - Activity context
         * @param callback - Callback that receives the result
         */
        public static void getBestServer(Context context_activity, SpeedTestListener.GetBestServer callback) {
            // Both the context and the callback are required; with either null nothing happens and
            // the callback is never called. The context is not converted to the application
            // context here.
            if(context_activity == null || callback == null)
                return;

            SpeedTestCallbacks.getBestServer(context_activity, callback);
        }

        /**
         * Sets the listener for user information after a test
         *
         * @param callback
         */
        public static void setAfterTestUserInfoListener(final SpeedTestListener.AfterTestUserInfo callback) {
            SpeedTestCallbacks.setAfterTestUserInfoListener(callback);
        }

        /**
         * Stop current speed test.
         */
        public static void interruptTest() {
            SpeedTestCallbacks.interruptTest();
        }

        /**
         * Set a callback listener for the operations.
         *
         * @param listener - OnSpeedTestListener that listens for the operation results
         */
        public static void setOnSpeedTestListener(SpeedTestListener listener) {
            // A single listener is stored; a later call replaces the earlier one for all speed
            // tests.
            SpeedTestCallbacks.setListener(listener);
        }
    }

    public static final class WifiCare {

        /** Upload user settings - use this method to start upload */
        public static void uploadSettingsToTheServer(Context context, Settings settings, IWifiCareUploadUserSettings callback) {
            // Returns without calling the callback when context is null, so a caller waiting on it
            // would not be notified. The settings object is passed through without checks.
            if(context == null) return;
            SdkInitializer.runWifiCareUpload(context, settings, callback);
        }

        /** Download user settings - use this method to start download */
        public static void downloadSettingsFromTheServer(Context context, IWifiCareDownloadUserSettings callback) {
            // As with upload, a null context means the callback is never called.
            if(context == null) return;
            SdkInitializer.runWifiCareDownload(context, callback);
        }

        /**
         * This method starts the testing process manually.
         *
         * @param context - Activity context.
         */
        public static void startTestManually(Context context) {
            // Starts a test directly, independent of any scheduled background work.
            if(context == null) return;
            SdkInitializer.runWifiCareOnce(context);
        }
    }
}
