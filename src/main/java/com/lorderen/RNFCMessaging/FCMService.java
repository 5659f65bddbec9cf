package com.lorderen.RNFCMessaging;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lorderen.MainApplication;
import com.lorderen.Utils.Utils;

import java.util.Map;

/**
 * Forwards push messages and token refreshes to JavaScript as device events.
 */
public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";
    /**
     * Milliseconds slept between checks for the React context in onNewToken and onMessageReceived.
     */
    private static final int RETRY_INTERVAL = 500;
    /**
     * Upper bound, in milliseconds, on how long onNewToken and onMessageReceived wait for a React
     * context.
     */
    private static final long TIMEOUT = 60000;

    /**
     * Event names must match the listeners registered on the JavaScript side.
     */
    private static final String MESSAGE_EVENT = "com.lorderen.RNFCMessaging:messageReceived";
    private static final String TOKEN_EVENT = "com.lorderen.RNFCMessaging:tokenRefreshed";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        try {
            Utils.d(TAG, "From: " + remoteMessage.getFrom());

            WritableNativeMap params = new WritableNativeMap();

            if (remoteMessage.getData().size() > 0) {
                Utils.d(TAG, "Message data payload: " + remoteMessage.getData()
                        + ", type: " + remoteMessage.getMessageType()
                        + ", priority: " + remoteMessage.getPriority()
                        + ", originalPriority: " + remoteMessage.getOriginalPriority()
                        + ", size: " + remoteMessage.getData().size());
                // A "default" entry carries a JSON object whose values are themselves objects.
                // Their inner pairs are flattened into params; otherwise the data pairs are copied
                // as they are.
                String json = remoteMessage.getData().get("default");
                if (json == null || json.isEmpty()) {
                    Map<String, String> map = remoteMessage.getData();
                    if (map != null && map.size() > 0) {
                        for(Map.Entry<String, String> entry:map.entrySet()){
                            Utils.d(TAG, "Key: " + entry.getKey() + ", value: " + entry.getValue());
                            params.putString(entry.getKey(), entry.getValue());
                        }
                    }
                } else {
                    // Gson parses into a map whose nested objects are maps. Each value that is an
                    // object has its string pairs merged, so a repeated inner key keeps the last
                    // value seen.
                    Map<String, Object> mapObject = new Gson().fromJson(json, Map.class);
                    if (mapObject != null && mapObject.size() > 0) {
                        for(Map.Entry<String, Object> entry: mapObject.entrySet()){
                            if (entry.getValue() instanceof Map) {
                                for (Map.Entry<String, Object> entryChild: ((Map<String, Object>) entry.getValue()).entrySet()) {
                                    Utils.d(TAG, "Key: " + entryChild.getKey() + ", value: " + entryChild.getValue());
                                    if (entryChild.getValue() instanceof String) {
                                        params.putString(entryChild.getKey(), (String) entryChild.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null
                    && remoteMessage.getNotification().getTitle() != null
                    && remoteMessage.getNotification().getBody() != null) {
                Utils.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody()
                        + ", title: " + remoteMessage.getNotification().getTitle()
                        + ", type: " + remoteMessage.getMessageType()
                        + ", priority: " + remoteMessage.getPriority()
                        + ", originalPriority: " + remoteMessage.getOriginalPriority());
                // These are written after the data pairs, so they replace any title or body taken
                // from the data.
                params.putString("title", remoteMessage.getNotification().getTitle());
                params.putString("body", remoteMessage.getNotification().getBody());
            }

            // A "Wakeup" message only sets the wake lock. It skips the title and body check and is
            // still emitted.
            if (params.hasKey("type") && params.getString("type").equalsIgnoreCase("Wakeup")){
                MainApplication.getInstance().getWakeLockPackage().wakeLockModule.setWakeLock();
            } else {
                // Any other message needs a non-empty title and body, or it is dropped without an
                // event.
                if (params.getString("title") == null || params.getString("title").isEmpty()
                    || params.getString("body") == null || params.getString("body").isEmpty()){
                    Utils.d(TAG, "Message Without title or body: " + remoteMessage.getData()
                            + ", type: " + remoteMessage.getMessageType()
                            + ", priority: " + remoteMessage.getPriority()
                            + ", originalPriority: " + remoteMessage.getOriginalPriority()
                            + ", size: " + remoteMessage.getData().size());
                    return;
                }
            }

            // Written last, so it replaces any "from" key taken from the data.
            params.putString("from", remoteMessage.getFrom());

            ReactApplication application = (ReactApplication) getApplication();
            final ReactInstanceManager reactInstanceManager = application.getReactNativeHost().getReactInstanceManager();
            if (reactInstanceManager.getCurrentReactContext() == null) {
                // The message woke the app: React is started on the main thread, as it needs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
                            reactInstanceManager.createReactContextInBackground();
                        }
                    }
                });
            }
            ReactContext reactContext = waitForReactContext(reactInstanceManager);

            // This needs a running React context. Any exception here or earlier is caught and only
            // logged, so a message with no React context after TIMEOUT is lost.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(MESSAGE_EVENT, params);
        } catch (Exception e) {
            Utils.e(TAG, "Error occured on receiving the notification message. " + e.getMessage());
        }
    }

    /**
     * Waits for React to start before emitting the new token, because the service can run before
     * the JS side is up.
     */
    @Override
    public void onNewToken(final String token) {
        Utils.d(TAG, "Refreshed token received");

        try {
            WritableNativeMap params = new WritableNativeMap();
            params.putString("token", token);

            ReactApplication application = (ReactApplication) getApplication();
            ReactInstanceManager reactInstanceManager = application.getReactNativeHost().getReactInstanceManager();
            ReactContext reactContext = waitForReactContext(reactInstanceManager);
            // If the context never appears, the token is not emitted.
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(TOKEN_EVENT, token);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Waits for the React context to become available, up to TIMEOUT; null when it does not.
     */
    private ReactContext waitForReactContext(ReactInstanceManager reactInstanceManager) {
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        while (reactContext == null && (currentTime - startTime) <= TIMEOUT) {
            try {
                // The time is read before the sleep, so the final check may run up to one
                // interval past TIMEOUT.
                currentTime = System.currentTimeMillis();
                Utils.w(TAG, "React context is not ready yet");

                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                // continue
            }
            reactContext = reactInstanceManager.getCurrentReactContext();
        }
        return reactContext;
    }
}
