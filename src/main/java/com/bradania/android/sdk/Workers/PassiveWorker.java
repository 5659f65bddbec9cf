/*
 * Keeps a passive measurement service bound and alive for one session. It runs after permission,
 * registration and fifteen-minute throttle checks; IS_FORCE_KEY bypasses the throttle. doWork
 * loads the session lengths from config, resolves the services that answer the passive start
 * action and picks the one with the highest "version" metadata, else the first. It binds that
 * service and sends a start message once connected. Every ten seconds it recomputes the session
 * end from the charging state and sends a keep-alive, until the end passes or running drops. A
 * PM_CLT state broadcast resets both intervals and forwards the new length to the service.
 * uploadPassiveLog is a separate static upload of log data.
 */
package com.bradania.android.sdk.Workers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.data.DebugCounters;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;

public class PassiveWorker extends Worker {

    /**
     * Registered at the start of doWork. Unregistered in doWork's finally block and again in
     * onStopped; the second call's exception is swallowed.
     */
    BroadcastReceiver stateReceiver = null;
    /**
     * Set in onServiceConnected and cleared on disconnect. A send while it is null throws, and
     * each caller swallows the exception.
     */
    Messenger serviceMessenger = null;
    /**
     * Gates the start and keep-alive messages. Set true only by onServiceConnected; cleared on
     * disconnect and in onStopped.
     */
    boolean bound;

    private ServiceConnection serviceConnection;
    /**
     * Sent as replyTo on every outgoing message, so the service's replies reach ReplyHandler.
     */
    private Messenger replyMessenger = null;

    /**
     * Both are static, so values from config or a PM_CLT broadcast carry over to later instances
     * in the same process. The default of 540 seconds is nine minutes.
     */
    private static int defaultIntervalSeconds = 9 * 60;
    private static int chargingIntervalSeconds = 9 * 60;

    /**
     * The loop condition in doWork. It is cleared when a keep-alive cannot be sent and set again
     * by a reply with code 4.
     */
    private volatile boolean running = false;

    public PassiveWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Does nothing until the connection exists. Otherwise it sends code 1 with a Bundle holding
     * the unique ID, the force flag and the raw location JSON.
     */
    private void sendStartMessage(String uniqueID, boolean isForceStart, String locationDataStringFromInput) {
        if (!bound) return;
        int MSG_START = 1;
        Bundle bundle = new Bundle();
        bundle.putString("uniqueID", uniqueID);
        bundle.putBoolean("isForceStart", isForceStart);
        bundle.putString("locationStr", locationDataStringFromInput);

        Message msg = Message.obtain(null, MSG_START, bundle);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException ignore) {}
    }

    /**
     * If the service has not connected by the first ten-second tick, this clears running and the
     * session ends. A send failure has the same effect.
     */
    private void sendKeepAlive() {
        if (!bound) {
            running = false;
            return;
        }

        try {

            int MSG_KEEP_ALIVE = 4;

            Message msg = Message.obtain(null, MSG_KEEP_ALIVE);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch(Exception ignore) {
            running = false;
        }
    }

    /**
     * Sends code 2 regardless of bound. With no messenger the send throws, and the empty catch
     * swallows it.
     */
    private void sendStopMessage() {
        int MSG_STOP = 2;

        Message msg = Message.obtain(null, MSG_STOP, 0, 0);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (Exception ignore) {}
    }

    /**
     * After cleanup, bound is false, so the next keep-alive in a still-running doWork loop clears
     * running and lets doWork return.
     */
    @Override
    public void onStopped() {
        try {
            getApplicationContext().unregisterReceiver(stateReceiver);
        } catch (Exception ignore) {}
        sendStopMessage();
        try {
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception ignore) {}
        bound = false;
        super.onStopped();
    }

    @Override
    public Result doWork() {
        try {
            // Registered before the checks; the finally block below unregisters it on every
            // return, including the early ones.
            registerStateReceiver();
            Context context = getApplicationContext();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            // Missing permissions or registration end as a success, so WorkManager does not retry
            // the work.
            if(!PermissionChecker.getInstance(context).hasPassivePermissions()) {
                NetworkUtils.logFirebaseEvent(context, "PW_do_work_disabled_feature");
                return Result.success();
            }

            if(!LocationHelper.hasLocationPermission(context)) {
                return Result.success();
            }

            boolean isForceStart = getInputData().getBoolean("IS_FORCE_KEY", false);

            if(!SettingsStore.getInstance(getApplicationContext()).isPassiveRegistered()) {
                Log.e("PROBE_SDK_LOG", "PassiveWorker:: UNREGISTERED!");
                return Result.success();
            }

            long lastRun = SettingsStore.getInstance(context).getLastPassiveRun();
            // Fifteen minutes is 900000 ms. An unforced run ten minutes after the last one returns
            // at once.
            if (!isForceStart && System.currentTimeMillis() - lastRun < 15 * 60 * 1000) return Result.success();

            DebugLogManager.getInstance().logEvent(getApplicationContext(), DebugLogManager.DebugEvent.PASSIVE_WORKER_START);

            NetworkUtils.logFirebaseEvent(context, "PW_do_work");

            // Written here and again after the session, so the throttle counts from whichever
            // write came last.
            SettingsStore.getInstance(context).setLastPassiveRun(System.currentTimeMillis());

            // Service
            long startTime = System.currentTimeMillis();

            try {
                // Loads config without a location. A missing section or an exception leaves the
                // static intervals as they were.
                Config config = ProbeHelper.loadConfig(context, null);
                if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {

                    defaultIntervalSeconds = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(context);
                    chargingIntervalSeconds = config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(context);

                }
            } catch (Exception ignore) {
            }

            // Initial end from the default interval: with 540 seconds, start plus 540000 ms.
            long endTime = startTime + (defaultIntervalSeconds *1000);
            String uniqueID = SettingsStore.getInstance(context).getUniqueId();
            String locationDataStringFromInput = getInputData().getString("LOCATION_KEY");

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder iservice) {
                    // This is called when the connection with the service has been
                    // established; the service is reached through a Messenger
                    // wrapping the raw binder.
                    replyMessenger = new Messenger(new ReplyHandler());
                    serviceMessenger = new Messenger(iservice);
                    bound = true;

                    sendStartMessage(uniqueID, isForceStart, locationDataStringFromInput);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // This is called when the connection with the service has been
                    // unexpectedly disconnected -- that is, its process crashed.
                    serviceMessenger = null;
                    bound = false;
                }
            };

            // Discovering the current passive service
            Intent passiveIntent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(passiveIntent, PackageManager.GET_META_DATA);
            ResolveInfo latestService = null;

            if(!resolveInfoList.isEmpty()) {
                // latest starts at 0, so only positive versions qualify. On a tie the first
                // service found is kept.
                int latest = 0;
                // Detecting max version
                for(ResolveInfo resolveInfo : resolveInfoList) {
                    if(resolveInfo.serviceInfo.metaData != null && resolveInfo.serviceInfo.metaData.containsKey("version")) {
                        int version = resolveInfo.serviceInfo.metaData.getInt("version");
                        if(version > latest) {
                            latest = version;
                            latestService = resolveInfo;
                        }
                    }
                }
            }

            // Fall back to the first resolved service
            if(latestService == null) {
                if(!resolveInfoList.isEmpty()) {
                    latestService = resolveInfoList.get(0);
                }
            }

            // Target the chosen service explicitly
            if(latestService != null) {
                ComponentName componentName = new ComponentName(latestService.serviceInfo.packageName, latestService.serviceInfo.name);
                // Copies the action intent and targets the chosen package and class explicitly.
                // With no match the implicit intent is bound as is.
                passiveIntent = new Intent(passiveIntent);
                passiveIntent.setComponent(componentName);
            }

            // BIND_AUTO_CREATE creates the service if needed. The start message goes out later
            // from onServiceConnected, not from here.
            context.bindService(passiveIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // Hold a wake lock for up to 5 minutes
            NetworkUtils.acquireWakeLock(getApplicationContext(), 5 * 60 * 1000);

            running = true;

            // Each pass sleeps ten seconds, then recomputes the end from the original start time.
            // A null charging state counts as not charging. With default 540 and charging 900,
            // plugging in at minute eight moves the end from nine to fifteen minutes.
            while(System.currentTimeMillis() <= endTime && running) {
                NetworkUtils.sleep(10000);

                int intervalSeconds = chargingIntervalSeconds;
                Boolean isCharging = NetworkUtils.isCharging(context);
                if(isCharging == null || !isCharging) {
                    intervalSeconds = defaultIntervalSeconds;
                }

                endTime = startTime + (intervalSeconds*1000);
                sendKeepAlive();
            }

            // Broadcast only when the loop exits normally; an exception skips it.
            Bundle b = new Bundle();
            b.putString("state", "PW_FINISHED");
            NetworkUtils.sendStateBroadcast(getApplicationContext(), b);

        } catch (Exception ignore) {
        } finally {
            try {
                getApplicationContext().unregisterReceiver(stateReceiver);
            } catch (Exception ignore) {}
        }

        try {
            // If no bind happened, unbindService throws, and the empty catch swallows it.
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception ignore) {}

        SettingsStore.getInstance(getApplicationContext()).setLastPassiveRun(System.currentTimeMillis());

        // Every path returns success, so WorkManager never retries this work.
        return Result.success();
    }

    /**
     * Reacts only to the state PM_CLT with a positive "lt" in milliseconds. It sets both intervals
     * to lt/1000 seconds, so 60000 gives 60 seconds. The running loop's next endTime then falls at
     * start plus 60 s, which may end the session at once. The value is then forwarded to the
     * service as code 6.
     */
    private void registerStateReceiver() {
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if(intent != null && intent.getExtras() != null) {
                        if (intent.getExtras().getString("state", null) != null) {
                            if (intent.getExtras().getString("state", "").contentEquals("PM_CLT")) {
                                long lt = intent.getExtras().getLong("lt", 0L);
                                if(lt > 0) {
                                    defaultIntervalSeconds = chargingIntervalSeconds = ((int)lt / 1000);
                                    Bundle b = new Bundle();
                                    b.putLong("serviceLivingTime", lt);
                                    int MSG_CONFIG_UPDATE = 6;
                                    Message msg = Message.obtain(null, MSG_CONFIG_UPDATE, b);
                                    serviceMessenger.send(msg);
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {}

            }
        };

        getApplicationContext().registerReceiver(stateReceiver, new IntentFilter("com.bradania.android.sdk.STATE"));

    }

    /**
     * POSTs the log to the results address plus /logPM, with a built-in base address when none is
     * configured. Before compression, each literal sequence of two backslashes and u becomes one
     * backslash and u. On HTTP 200 the sent-log counter grows by the number of elements in the
     * JSON array, and a parse failure skips only that counter. Returns true only for 200; any
     * exception returns false. The connection is closed in every case.
     */
    public static boolean uploadPassiveLog(Context context, String logDataString) {
        HttpURLConnection conn = null;
        try {
            String baseAddress = ProbeHelper.getSendingResultsUrl(context);
            if(baseAddress == null) {
                baseAddress = "https://probeapilogger.sdk-vendor-api.example";
            }
            URL url = new URL(HttpHelper.route(baseAddress + "/logPM"));
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setChunkedStreamingMode(0);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setConnectTimeout(1000 * 60);
            conn.setReadTimeout(1000 * 60);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // writeBytes writes only the low byte of each char in the compressed string.
            out.writeBytes(com.bradania.android.sdk.speedtest.NetworkUtils.compressString(logDataString.replace("\\\\u", "\\u")));
            out.flush();
            out.close();

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.LOG_PM_SENT_RESULT_FROM_DB);
                try {
                    JSONArray jsonArray = new JSONArray(logDataString);
                    DebugLogManager.getInstance().updateCounter(context, DebugCounters.CounterType.SENT_LOG_PM, jsonArray.length());
                } catch (Exception e) {}
            }

            NetworkUtils.logFirebaseEvent(context, "BW_SendToLogPM_" + response);

            return response == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            NetworkUtils.logFirebaseEvent(context, "BW_SendToLogPM_error");
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Created in onServiceConnected, so the no-argument Handler uses that callback's thread, the
     * main thread. Code 4 marks the service as alive; code 3 is ignored.
     */
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    //Not implemented
                    break;
                case 4:
                    running = true;
                    break;
            }
        }
    }
}
