package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.net.Uri;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.core.requests.SpeedTestRunner;

/**
 * Public entry of the active speed test: keeps the listeners and drives one core runner at a time.
 */
public class SpeedTestCallbacks {

    private static SpeedTestListener listener;
    private static SpeedTestListener.AfterTestUserInfo afterTestUserInfo;
    private static SpeedTestRunner runner;

    /**
     * A null server lets the runner find the best one; null options mean the defaults.
     */
    public static synchronized void startTest(Context context, Server server, SpeedTestOptions options) {
        runner = server == null ? new SpeedTestRunner() : new SpeedTestRunner(server);
        runner.setListener(listener);
        runner.setOptions(options);
        runner.setAfterTestUserInfo(afterTestUserInfo);
        runner.start(context);
    }

    /**
     * ip is the server's address or the URL of its folder; file is the file downloaded from it,
     * and uploads go to the same URL.
     */
    public static void startTest(Context context, String ip, String file, SpeedTestOptions options) {
        String base = ip.contains("://") ? ip : "http://" + ip;
        if (!base.endsWith("/") && file != null && !file.startsWith("/"))
            base += "/";
        String url = file == null ? base : base + file;
        Server server = new Server();
        server.Id = Server.CUSTOM_SERVER_ID;
        server.Scheme = url.substring(0, url.indexOf("://"));
        server.Domain = Uri.parse(url).getHost();
        server.CustomDownloadURL = url;
        server.CustomUploadURL = url;
        startTest(context, server, options);
    }

    public static void getBestServer(Context context, SpeedTestListener.GetBestServer callback) {
        SpeedTestRunner.findBestServer(context, callback);
    }

    public static synchronized void setAfterTestUserInfoListener(SpeedTestListener.AfterTestUserInfo callback) {
        afterTestUserInfo = callback;
        if (runner != null)
            runner.setAfterTestUserInfo(callback);
    }

    public static synchronized void interruptTest() {
        if (runner != null)
            runner.stop();
    }

    public static synchronized void setListener(SpeedTestListener newListener) {
        listener = newListener;
        if (runner != null)
            runner.setListener(newListener);
    }
}
