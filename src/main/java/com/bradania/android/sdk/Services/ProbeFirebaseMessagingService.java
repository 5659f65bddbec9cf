package com.bradania.android.sdk.Services;

import android.content.Context;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.SettingsStore;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;

/**
 * Receives the SDK's FCM messages (directly as a service, or handed on by the host app through
 * BradaniaSDK.Probe.sendMessage) and runs the command a message carries; reports the FCM token to
 * the SDK's server.
 */
public class ProbeFirebaseMessagingService extends FirebaseMessagingService {

    private Context context;

    public ProbeFirebaseMessagingService() {
    }

    public ProbeFirebaseMessagingService(Context context) {
        this.context = context.getApplicationContext();
    }

    private Context context() {
        return context != null ? context : getApplicationContext();
    }

    /** The data key "command" names what to run: config, passive, backup or wifiCare. */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context ctx = context();
        DebugLogManager.getInstance().logEvent(ctx, DebugLogManager.DebugEvent.FCM_CMD_RECEIVED);
        Map<String, String> data = message.getData();
        String command = data == null ? null : data.get("command");
        if (command == null) {
            return;
        }
        switch (command) {
            case "config":
                BradaniaSDK.Probe.startConfigTest(ctx);
                break;
            case "passive":
                BradaniaSDK.Probe.startPassiveWorkerOnce(ctx);
                break;
            case "backup":
                BradaniaSDK.Probe.startBackupWorkerOnce(ctx);
                break;
            case "wifiCare":
                BradaniaSDK.WifiCare.startTestManually(ctx);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNewToken(String token) {
        SettingsStore.getInstance(context()).saveFcmToken(token);
        reportToken(context(), true, SettingsStore.getInstance(context()).getUniqueId(), token);
    }

    /**
     * Posts this device's id and FCM token to the server's /token when they changed, so that it can
     * send commands to it. Runs on its own thread (the config may have to be fetched first).
     */
    public static void reportToken(final Context context, boolean changed, final String id, final String token) {
        if (changed) {
            new Thread(() -> postToken(context, id, token)).start();
        }
    }

    private static void postToken(Context context, String id, String token) {
        try {
            String base = ProbeHelper.getSendingResultsUrl(context);
            if (base == null) {
                base = PermissionChecker.getInstance(context).getServerUrl();
            }
            JSONObject json = new JSONObject();
            json.put("UniqueID", SettingsStore.getInstance(context).getUniqueId());
            json.put("Id", id);
            json.put("Token", token);
            json.put("PackageName", context.getPackageName());
            HttpHelper.postAsync(base + "/token", json.toString(), null);
        } catch (Exception ignored) {
        }
    }
}
