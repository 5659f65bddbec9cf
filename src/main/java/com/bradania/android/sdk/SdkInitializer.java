/*
 * Boots the SDK: initSdk sets the log user id, brings up Firebase, fetches FCM tokens, enqueues
 * WorkManager jobs for config, passive collection, backup and WifiCare, starts the UPnP engine and
 * schedules alarms. Most steps first ask PermissionChecker and return early with a numbered log
 * line when a permission is missing. Registration state lives in the SettingsStore singleton.
 * Scheduling the config or passive worker sets a flag, the matching unregister method clears it,
 * and the matching run-once method refuses to enqueue while that flag is false. The remaining
 * methods are thin wrappers for settings flags, FCM message routing, WifiCare transfers and
 * connection-issue reports.
 */
package com.bradania.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Helpers.ConnectionIssueReporter;
import com.bradania.android.sdk.Helpers.GeofenceManager;
import com.bradania.android.sdk.Helpers.UpnpInternetStats;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Services.ProbeFirebaseMessagingService;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.AlarmWifiCareReceiver;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.Workers.PassiveWorker;
import com.bradania.android.sdk.Workers.WifiCareConfigWorker;
import com.bradania.android.sdk.Workers.WifiCareWorker;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.core.requests.SpeedTestRunner;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.DebugLogger;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members and creates no instances; the shared state it touches is the static
 * connectivityReceiver and SpeedTestRunner.upnpService.
 */
public final class SdkInitializer {

    /**
     * Built once at class load by NetworkUtils.decodeBinaryString. It is used as the GCM sender id
     * in FirebaseOptions, as the token scope in registerFcmToken, and as the only sender
     * handleFcmMessage accepts.
     */
    private static final String senderId = NetworkUtils.decodeBinaryString("100111 110011 101011 001011 011011 001011 100011 111011 010011 110011 001011 000111");

    /**
     * Application id put into FirebaseOptions for both the default app and the SDK's named app.
     */
    private static final String applicationId = NetworkUtils.decodeBinaryString("000011 111011 101011 1000011 0100011 000111 000111 100011 1000011 101011 000011 0100011 110011 0100011 010011 1100011 010111 0010011 1001011 1111011 0100111 0010011 0111011 1000011 010111 100111 110011 101011 001011 011011 001011 100011 111011 010011 110011 001011 000111 010111 100011");

    /**
     * Name of the SDK's own FirebaseApp, separate from "[DEFAULT]", so token requests in
     * registerFcmToken use the SDK's options even when the host has its own default app.
     */
    private static final String appName = NetworkUtils.decodeBinaryString("1001101 0100101 1000001 0100101 0100001 1001001 0011001 1111101 1010001 0100001 1111001 0100101 0000101");

    /**
     * Restarts the UPnP engine when connectivity changes and the check passes.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Non-Wi-Fi connectivity changes are ignored. On Wi-Fi, startUpnpAndConnectivity
            // itself decides whether a new engine is actually needed.
            if (NetworkUtils.isWifiConnected(context)) {
                startUpnpAndConnectivity(context);
            }
        }
    };

    /**
     * Returns the default app, created here when it does not exist yet, or null, rather than
     * throwing, when it neither exists nor can be created. The application context is used so
     * Firebase does not hold on to an Activity.
     */
    public static FirebaseApp getDefaultFirebaseApp(Context appContext) {
        try {
            // FirebaseApp.initializeApp throws when an app with this name already exists.
            // initFirebaseApp turns that into null, which falls through to getInstance, so the
            // first call and later calls both yield the default app.
            FirebaseApp app = SdkInitializer.initFirebaseApp(appContext.getApplicationContext(), "[DEFAULT]");
            return app != null ? app : FirebaseApp.getInstance();
        } catch (Exception e) {
            // Reached when getInstance finds no default app, for example after creation failed, so
            // callers must handle a null result.
            return null;
        }
    }

    /**
     * Builds a named FirebaseApp from the SDK's ids. It returns null instead of throwing, and it
     * also returns null when an app of that name already exists, so null means "not created here",
     * not "absent".
     */
    private static FirebaseApp initFirebaseApp(Context appContext, String name) {

        try {
            return FirebaseApp.initializeApp(appContext,
                    new FirebaseOptions.Builder()
                            .setApplicationId(SdkInitializer.applicationId)
                            .setGcmSenderId(SdkInitializer.senderId)
                            .build(),
                    name);
        } catch (Exception e) {
            return null;
        }
    }

    static void initFirebaseIfNeeded(Context context) {
        try {
            // initializeApp(context) reads the host's resources and returns null when they hold no
            // Firebase config. Only then is a default app built from the SDK's ids, so a host that
            // ships its own config keeps it.
            if (FirebaseApp.initializeApp(context) == null) {
                SdkInitializer.initFirebaseApp(context, "[DEFAULT]");
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * The order matters: the log user id is set first so later log lines carry it, and Firebase is
     * set up before the token and analytics steps that use it. Each step from Firebase through
     * WifiCare catches its own exceptions, so a denied permission or a failure in one does not
     * stop the rest.
     */
    static final void initSdk(Context context) {
        // first set user id for logs:
        try {
            // The empty catch keeps a failing settings store from blocking the rest of start-up.
            DebugLogger.setSdkUserId(SettingsStore.getInstance(context).getUserId());
        } catch (Exception e) {
        }
        //Init Firebase:
        SdkInitializer.initFirebaseIfNeeded(context);
        //Let's register FCM token:
        SdkInitializer.registerFcmToken(context);
        //Let's run Config worker:
        SdkInitializer.scheduleConfigWorker(context);
        //Let's register PassiveWorker if permissions granted:
        SdkInitializer.schedulePassiveWorker(context);
        // Let's run BackupWorker
        SdkInitializer.scheduleBackupWorker(context);
        //Run UPnP engine:
        SdkInitializer.startUpnpAndConnectivity(context);
        //Let's schedule WifiCare workers:
        SdkInitializer.scheduleWifiCareWorkers(context);
        // Schedule alarm:
        AlarmReceiver.scheduleAlarm(context);

        // Both start-up events are logged after every scheduling step has been attempted, whether
        // or not those steps succeeded.
        NetworkUtils.logFirebaseEvent(context, "B_SDK_init");
        DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.INIT_SDK);

    }

    /**
     * Creates and starts a new engine only when none exists, or when the current one is finished
     * and no longer valid. A running engine, or one that is finished but still valid, is left
     * alone. It is called from initSdk and from connectivityReceiver on each Wi-Fi connectivity
     * change.
     */
    private static void startUpnpAndConnectivity(final Context context) {
        try {
            // lets initialize upnp:
            if ((SpeedTestRunner.upnpService == null || SpeedTestRunner.upnpService.isFinished()) && (SpeedTestRunner.upnpService == null || !SpeedTestRunner.upnpService.isValid())) {
                // Stored in the static SpeedTestRunner.upnpService, so later calls here and other
                // code see the same instance.
                SpeedTestRunner.upnpService = new UpnpInternetStats(context, new UpnpInternetStats.ResultListener() {
                    @Override
                    public void onResult(int what, Object obj) {
                        // Only result code 300 is logged, as an error; every other code is
                        // ignored.
                        if (what == 300) {
                            DebugLogger.log("BaseProbe:initUPnP:ERROR", "" + obj);
                        }
                    }
                });
                SpeedTestRunner.upnpService.start();
                // lets set our observer to detect changes in Connectivity:
                try {
                    // The receiver is registered each time a new engine starts. Any
                    // IllegalArgumentException from registerReceiver is ignored, so the engine
                    // already started keeps running.
                    context.registerReceiver(SdkInitializer.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Obtains the FCM tokens, stores them and reports changed tokens.
     */
    static void registerFcmToken(final Context con) {
        try {
            final Context appContext = con.getApplicationContext();

            // Without basic permissions no token is requested and nothing is stored.
            if (!PermissionChecker.getInstance(appContext).hasBasicPermissions()) {
                Log.d("BRADANIA_SDK_LOG", "01 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }

            FirebaseApp app = null;
            try {
                // getInstance(name) throws IllegalStateException when no app of that name exists;
                // that case falls through to creating it below.
                app = FirebaseApp.getInstance(SdkInitializer.appName);
            } catch (IllegalStateException ise) {
            }

            if (app == null) {
                app = SdkInitializer.initFirebaseApp(appContext, SdkInitializer.appName);
            }

            // First path: the asynchronous instance-id task. Its token is compared with the last
            // saved one, then saved and reported together with the stored FCM token written by the
            // second path.
            FirebaseInstanceId.getInstance(app).getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    try {
                        // getResult throws when the task failed; the catch below swallows that, so
                        // a failed task neither saves nor reports anything.
                        if (task.getResult() == null) {
                            return;
                        }
                        final String newToken = task.getResult().getToken();
                        final String previousToken = SettingsStore.getInstance(appContext).getLastToken();
                        final String storedToken = SettingsStore.getInstance(appContext).getStoredToken();

                        // For example, a previous token "a" and a new token "b" give true, while
                        // equal values give false. The new token is saved and reported either way.
                        boolean isTokenNew = !newToken.contentEquals(previousToken);

                        //Save to general settings:
                        SettingsStore.getInstance(appContext).saveToken(newToken);
                        ProbeFirebaseMessagingService.reportToken(appContext, isTokenNew, newToken, storedToken);

                    } catch (Exception e) {
                    }
                }
            });

            // Copied into a final local because app is reassigned above and the anonymous Runnable
            // can only capture a final variable.
            final FirebaseApp sdkApp = app;
            // Second path: getToken with the sender id and the scope "FCM" blocks on network I/O,
            // so it runs on its own thread instead of the caller's.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final String newToken = FirebaseInstanceId.getInstance(sdkApp).getToken(SdkInitializer.senderId, "FCM");
                        boolean isTokenNotStored = !newToken.contentEquals(SettingsStore.getInstance(appContext).getStoredToken());
                        boolean isTokenEmpty = newToken.isEmpty();
                        // Reports only a non-empty token that differs from the stored FCM token.
                        // For example, stored "x" and new "x" does nothing, while new "y" saves
                        // "y" and reports it with an empty third argument.
                        boolean isTokenUpdate = !isTokenEmpty && isTokenNotStored;
                        if (isTokenUpdate) {
                            //Save to general settings:
                            SettingsStore.getInstance(appContext).saveFcmToken(newToken);
                            ProbeFirebaseMessagingService.reportToken(appContext, isTokenUpdate, "", newToken);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            thread.start();

            // Logged as soon as both paths are started, before either one has produced a token.
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 01 successfully initialized");

        } catch (Throwable e) {

        }
    }

    static void scheduleConfigWorker(final Context appContext) {
        try {

            // the config worker and the Geofence need one of these permissions:
            if (!PermissionChecker.getInstance(appContext).hasBasicPermissions() && !PermissionChecker.getInstance(appContext).hasBackgroundPermissions()) {
                Log.d("BRADANIA_SDK_LOG", "03 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }
            // now we can try to create a Geofence:
            try {
                // A geofence failure is ignored so that the worker is still scheduled.
                new GeofenceManager(appContext).registerGeofences();
            } catch (Exception ignored) {
            }

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // 15 minutes is the WorkManager minimum period. Retries back off exponentially,
            // starting from the library's minimum backoff.
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(ConfigWorker.class, 15, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, PeriodicWorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag("CONFIG_COMMAND_WORKER")
                    .build();

            // KEEP leaves an already-enqueued CONFIG_COMMAND_WORKER untouched, so calling this on
            // every start does not reset its schedule.
            WorkManager.getInstance(appContext)
                    .enqueueUniquePeriodicWork("CONFIG_COMMAND_WORKER", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
            // Set after enqueueing; startConfigWorkerOnce reads this flag and does nothing while
            // it is false.
            SettingsStore.getInstance(appContext).setConfigRegistered(true);

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 03 successfully initialized");

        } catch (Exception e) {
        }
    }

    /**
     * Has no permission check. It runs every 30 minutes, but only while an unmetered network is
     * available, and KEEP preserves an existing schedule.
     */
    private static void scheduleBackupWorker(Context appContext) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .build();

            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(BackupWorker.class, 30, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag("BackupWorker")
                    .build();
            WorkManager.getInstance(appContext)
                    .enqueueUniquePeriodicWork("BackupWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
        } catch (Exception e) {

        }
    }

    static void startPassiveWorkerOnce(final Context con) {
        try {

            // Recheck permissions before starting:
            if (!PermissionChecker.getInstance(con).hasPassivePermissions()) {
                Log.d("BRADANIA_SDK_LOG", "06 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }

            boolean isRegistered = SettingsStore.getInstance(con.getApplicationContext()).isPassiveRegistered();
            if (!isRegistered) {
                Log.e("BRADANIA_SDK_LOG", "PassiveWorker:: UNREGISTERED!");
                return;
            }

            // let's wrap the request in data:
            Data inputData = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .build();

            OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .setInputData(inputData)
                    .build();

            // Cancelling by tag and then enqueueing under the same unique name with REPLACE leaves
            // at most one pending forced run; a second call replaces a first run that has not
            // finished.
            WorkManager.getInstance(con)
                    .cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");

            WorkManager.getInstance(con)
                    .enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTime);

            NetworkUtils.logFirebaseEvent(con, "BP_start_passive_once");

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 06 successfully initialized");
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the periodic backup, this one-off run has no network constraint and no permission or
     * registration check.
     */
    static void startBackupWorkerOnce(final Context context) {
        try {
            Data inputData = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .build();
            OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .addTag("BackupWorker_ONE_TIME")
                    .setInputData(inputData)
                    .build();
            WorkManager.getInstance(context)
                    .cancelAllWorkByTag("BackupWorker_ONE_TIME");
            WorkManager.getInstance(context)
                    .enqueueUniqueWork("BackupWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTime);
            NetworkUtils.logFirebaseEvent(context, "BP_start_backup_once");

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 07 successfully initialized");

        } catch (Exception e) {
        }
    }


    static void schedulePassiveWorker(final Context context) {
        try {
            if (!PermissionChecker.getInstance(context).hasPassivePermissions()) {
                Log.d("BRADANIA_SDK_LOG", "02 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return;
            }


            // Has no constraints, unlike the config and backup workers. KEEP preserves an existing
            // schedule, and the flag below is set even when the work already existed.
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(PassiveWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("PASSIVE_WORKER")
                    .build();

            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("PASSIVE_WORKER", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
            SettingsStore.getInstance(context).setPassiveRegistered(true);

            NetworkUtils.logFirebaseEvent(context, "PW_registered");

            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 02 successfully initialized");

        } catch (Exception e) {
            // Only the failure event is logged here; the success event is logged in the try block.
            NetworkUtils.logFirebaseEvent(context, "PW_registration_error");
        }
    }

    /**
     * Checks only the flag set by scheduleConfigWorker, with no permission recheck. Unlike the
     * other run-once methods, it logs nothing on success.
     */
    static void startConfigWorkerOnce(final Context con) {

        try {
            boolean isRegistered = SettingsStore.getInstance(con.getApplicationContext()).isConfigRegistered();
            if (!isRegistered) {
                Log.e("BRADANIA_SDK_LOG", "ConfigWorker:: UNREGISTERED!");
                return;
            }

            // let's wrap the request in data:
            Data inputData = new Data.Builder()
                    .putBoolean("IS_FORCE_KEY", true)
                    .build();

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .setInputData(inputData)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .build();

            WorkManager.getInstance(con)
                    .cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");

            WorkManager.getInstance(con)
                    .enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);


        } catch (Exception e) {
        }
    }

    static void handleFcmMessage(Context context, RemoteMessage message) {
        try {
            String sender = message.getFrom();
            if (sender == null) {
                return;
            }
            // filter sender id:
            boolean isProbeMessage = SdkInitializer.senderId.contentEquals(sender);
            if (!isProbeMessage) {
                return;
            }
            // A fresh service object is built for each message with the given context, and the
            // message is handed straight to its onMessageReceived.
            ProbeFirebaseMessagingService fcm = new ProbeFirebaseMessagingService(context);
            fcm.onMessageReceived(message);
        } catch (Exception ignored) {
        }
    }

    static String getSenderId() {
        return senderId;
    }

    /**
     * Has no try/catch, so exceptions from the reporter reach the caller; receiver is passed on to
     * ConnectionIssueReporter unchanged.
     */
    static void reportConnectionIssue(Context context, int errorType, String errorMessage, String reportId, HashMap<String, Object> params, IReportConnectionIssue receiver) {
        DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.REPORT_CONN_ISSUE_START);
        ConnectionIssueReporter reporter = new ConnectionIssueReporter(context);
        reporter.reportConnectionIssue(errorType, errorMessage, reportId, params, receiver);
    }

    static void scheduleWifiCareWorkers(Context context) {
        try {
            if (!PermissionChecker.getInstance(context).hasWifiCarePermissions()) {
                Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");

                return;
            }
            // The alarm is scheduled before the workers. Because one catch covers all three steps,
            // a throw here also skips both enqueues.
            AlarmWifiCareReceiver.scheduleAlarm(context);
            PeriodicWorkRequest wifiCareWorkerRequest = new PeriodicWorkRequest.Builder(WifiCareWorker.class, 30, TimeUnit.MINUTES)
                    .addTag("WifiCareWorker")
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WifiCareWorker", ExistingPeriodicWorkPolicy.KEEP, wifiCareWorkerRequest);

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // The config worker runs every 12 hours and needs a connection, while WifiCareWorker
            // above runs every 30 minutes with no constraint; KEEP applies to both.
            PeriodicWorkRequest wifiCareConfigWorkerRequest = new PeriodicWorkRequest.Builder(WifiCareConfigWorker.class, 12, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .addTag("WifiCareConfigWorker")
                    .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WifiCareConfigWorker", ExistingPeriodicWorkPolicy.KEEP, wifiCareConfigWorkerRequest);
            Log.d("BRADANIA_SDK_LOG", "BradaniaSDK - 08 successfully initialized");

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the caller's thread with no catch. A missing permission returns silently without
     * ever calling receiver.
     */
    static void runWifiCareDownload(Context context, IWifiCareDownloadUserSettings receiver) {
        if (!PermissionChecker.getInstance(context).hasWifiCarePermissions()) {
            Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            return;
        }
        WifiCareWorker.downloadSettings(context, receiver);
    }

    /**
     * Same guard as runWifiCareDownload: without WifiCare permissions, settings are not uploaded
     * and receiver is never called.
     */
    static void runWifiCareUpload(Context context, Settings settings, IWifiCareUploadUserSettings receiver) {
        if (!PermissionChecker.getInstance(context).hasWifiCarePermissions()) {
            Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            return;
        }
        WifiCareWorker.uploadSettings(context, settings, receiver);
    }

    /**
     * Has no permission check. The periodic WifiCareWorker gets no input data, so owner=USER is
     * present only on this one-off run.
     */
    static void runWifiCareOnce(Context context) {
        Data.Builder inputData = new Data.Builder();
        inputData.putString("owner", "USER");
        OneTimeWorkRequest oneTime = new OneTimeWorkRequest.Builder(WifiCareWorker.class)
                .addTag("WifiCareWorker_ONE_TIME")
                .setInputData(inputData.build())
                .build();
        WorkManager.getInstance(context)
                .cancelAllWorkByTag("WifiCareWorker_ONE_TIME");
        WorkManager.getInstance(context)
                .enqueueUniqueWork("WifiCareWorker_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTime);
    }

    public static String getStoredId(Context context) {
        // A null context yields null instead of throwing.
        if (context == null) return null;
        return SettingsStore.getInstance(context.getApplicationContext()).getUserId();
    }

    /**
     * These four setters only flip flags in SettingsStore. They neither cancel nor schedule any
     * work, and a null context is ignored.
     */
    public static void disableCollectionFlag(Context context) {
        if (context == null) return;
        SettingsStore.getInstance(context.getApplicationContext()).setCollectionEnabled(false);
    }

    public static void disableWifiCareFlag(Context context) {
        if (context == null) return;
        SettingsStore.getInstance(context.getApplicationContext()).setWifiCareEnabled(false);
    }

    public static void enableCollectionFlag(Context context) {
        if (context == null) return;
        SettingsStore.getInstance(context.getApplicationContext()).setCollectionEnabled(true);
    }

    public static void enableWifiCareFlag(Context context) {
        if (context == null) return;
        SettingsStore.getInstance(context.getApplicationContext()).setWifiCareEnabled(true);
    }

    public static boolean isPassiveRegistered(Context context) {
        // A null context reports false, the same answer as unregistered.
        if (context == null) return false;
        return SettingsStore.getInstance(context.getApplicationContext()).isPassiveRegistered();
    }

    public static boolean isConfigRegistered(Context context) {
        if (context == null) return false;
        return SettingsStore.getInstance(context.getApplicationContext()).isConfigRegistered();
    }

    /**
     * Cancels the periodic unique work and clears the flag, so startPassiveWorkerOnce refuses
     * forced runs until schedulePassiveWorker runs again.
     */
    static void unregisterPassiveWorker(Context context) {
        if (context == null) return;
        WorkManager.getInstance(context).cancelUniqueWork("PASSIVE_WORKER");
        SettingsStore.getInstance(context.getApplicationContext()).setPassiveRegistered(false);
    }

    /**
     * Cancels only the periodic CONFIG_COMMAND_WORKER; a pending one-off run is left queued, while
     * further startConfigWorkerOnce calls are refused until scheduleConfigWorker succeeds again.
     */
    static void unregisterConfigWorker(Context context) {
        if (context == null) return;
        WorkManager.getInstance(context).cancelUniqueWork("CONFIG_COMMAND_WORKER");
        SettingsStore.getInstance(context.getApplicationContext()).setConfigRegistered(false);
    }

}
