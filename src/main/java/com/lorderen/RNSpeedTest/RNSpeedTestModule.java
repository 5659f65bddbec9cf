/*
 * Bridges a third-party speed test SDK to JavaScript through promises. startTesting registers a
 * listener, sets short test durations and starts the test on a background executor. The listener
 * then settles the promise from one of its terminal callbacks. Success resolves a JSON string that
 * pairs the stored guid with the Gson form of the result. Failures reject with the JSON built by
 * createErrorMessage, which carries the same guid, and getGuid reads that guid off the main thread
 * in the same way.
 */
package com.lorderen.RNSpeedTest;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.network.SettingsStore;
import com.lorderen.MainActivity;

import org.json.JSONObject;

/**
 * Runs a Bradania SDK test and returns results or errors to JavaScript through promises as
 * JSON strings carrying the guid.
 */
public class RNSpeedTestModule extends ReactContextBaseJavaModule {

    private static final String DOWNLOAD_TEST_EVENT = "com.lorderen.RNSpeedTest:DownloadTestEvent";
    private static final String PING_TEST_EVENT = "com.lorderen.RNSpeedTest:PingTestEvent";

    private static final int DOWNLOAD_TEST_COMPLETE = 1;
    private static final int DOWNLOAD_TEST_ERROR = 2;
    private static final int DOWNLOAD_TEST_EPOCH = 3;
    private static final int PING_TEST_COMPLETE = 4;

    /**
     * Kept for its application context, which SettingsStore needs each time the guid is read.
     */
    private ReactContext reactContext;

    public RNSpeedTestModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNSpeedTest";
    }

    @ReactMethod
    public void testDownloadSpeed(String url, int fileSizeInBits, int timeoutInMillis) {
    }

    @ReactMethod
    public void testUploadSpeed(String url, int fileSizeInBits, int timeoutInMillis) {
    }

    @ReactMethod
    public void getGuid(final Promise promise) {
        // The stored id is read on AsyncTask's background executor, and the promise is settled
        // from there.
        Runnable guidRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SettingsStore settingsStore = SettingsStore.getInstance(reactContext.getApplicationContext());
                    String guid = settingsStore.getUniqueId();
                    promise.resolve(guid);
                } catch (Exception ex) {
                    // A failure still resolves rather than rejects, with the exception's message
                    // as the value, so JavaScript cannot tell an id from an error by the promise
                    // state alone.
                    promise.resolve(ex.getMessage());
                }
            }
        };
        AsyncTask.execute(guidRunnable);
    }


    @ReactMethod
    public void startTesting(final Promise promise) {
        // The whole setup runs on AsyncTask's background executor; one of the listener callbacks
        // below settles the promise later, or the final catch does if starting fails.
        Runnable speedTestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Only onFetchServerFailed, onTestFinished, onTestFatalError and
                    // onTestInterrupted settle the promise; the other callbacks are progress
                    // notices that do nothing here.
                    SpeedTestListener speedTestListener = new SpeedTestListener() {
                        @Override
                        public void onTestStarted() {
                        }

                        @Override
                        public void onFetchServerFailed() {
                            // An exception thrown by the rejection is dropped here so it does not
                            // escape into the SDK's callback; the two later reject-only callbacks
                            // do the same.
                            try {
                                promise.reject(createErrorMessage("onFetchServerFailed"));
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onFindingBestServerStarted() {
                        }

                        @Override
                        public void onPingStarted() {
                        }

                        @Override
                        public void onPingFinished(int pingMs) {
                        }

                        @Override
                        public void onDownloadTestStarted() {
                        }

                        @Override
                        public void onDownloadTestProgress(int percent, double instantSpeedMbps, double transferredMb) {
                        }

                        @Override
                        public void onDownloadTestFinished(double downloadSpeed) {
                        }

                        @Override
                        public void onUploadTestStarted() {
                        }

                        @Override
                        public void onUploadTestProgress(int percent, double instantSpeedMbps, double transferredMb) {
                        }

                        @Override
                        public void onUploadTestFinished(double uploadSpeed) {
                        }

                        @Override
                        public void onTestFinished(SpeedTestResult result) {
                            try {
                                // The inner catch turns a failure while reading the guid or
                                // converting the result into a rejection; the outer catch covers
                                // an exception thrown by that rejection and tries to reject once
                                // more.
                                try {
                                    Log.d("Bradania", "onTestFinished");

                                    JSONObject json = new JSONObject();
                                    SettingsStore settingsStore = SettingsStore.getInstance(reactContext.getApplicationContext());
                                    String guid = settingsStore.getUniqueId();

                                    json.put("guid", guid);
                                    // The SpeedTestResult goes in as the JSON object Gson makes of it.
                                    json.put("testResult", new JSONObject(new Gson().toJson(result)));

                                    // Resolves a string, not a map, such as
                                    // {"guid":"...","testResult":{...}}, which JavaScript has to
                                    // parse.
                                    promise.resolve(json.toString());
                                } catch (Exception inner) {
                                    promise.reject(createErrorMessage(inner.getMessage()));
                                }
                            } catch (Exception ex) {
                                promise.reject(createErrorMessage(ex.getMessage()));
                            }
                        }

                        @Override
                        public void onTestFatalError(String reason) {
                            try {
                                promise.reject(createErrorMessage(reason));
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onTestWarning(String warningMessage) {
                        }

                        @Override
                        public void onTestInterrupted(String reason) {
                            try {
                                promise.reject(createErrorMessage(reason));
                            } catch (Exception ex) {
                            }
                        }
                    };

                    // The download and upload phases are each limited to 2500 ms, and samples from
                    // the first 500 ms are skipped.
                    SpeedTestOptions speedTestOptions = new SpeedTestOptions();
                    speedTestOptions.setDownloadTimeMs(2500);
                    speedTestOptions.setUploadTimeMs(2500);
                    speedTestOptions.setSkipFirstSamplesTimeMs(500);

                    // The listener is registered before startTest so that callbacks from this run
                    // reach it.
                    BradaniaSDK.SpeedTest.setOnSpeedTestListener(speedTestListener);
                    BradaniaSDK.SpeedTest.startTest(MainActivity.instance, speedTestOptions);
                    Log.d("Bradania", "SpeedTest.startTest");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    promise.reject(createErrorMessage(ex.getMessage()));
                }
            }
        };
        AsyncTask.execute(speedTestRunnable);
    }

    /**
     * Builds the error JSON: an err of "timeout" gives {"guid":"...","errMsg":"timeout"}. org.json
     * removes a key whose value is null, so a null message leaves errMsg out. If the guid cannot
     * be read or the JSON cannot be built, this returns null and callers pass that null to reject.
     */
    private String createErrorMessage(String err) {
        try {
            JSONObject json = new JSONObject();
            SettingsStore settingsStore = SettingsStore.getInstance(reactContext.getApplicationContext());
            String guid = settingsStore.getUniqueId();

            json.put("guid", guid);
            json.put("errMsg", err);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
