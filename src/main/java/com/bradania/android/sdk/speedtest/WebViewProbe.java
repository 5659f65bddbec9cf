/*
 * Loads a page in an offscreen WebView and reports how it loaded. startProbe reads options from an
 * Intent, then on the main thread builds the WebView, installs a JavaScript bridge and a client,
 * and starts the load. The client collects resource URLs, their hosts, load errors and a trail of
 * started and visited URLs. When a page in that trail finishes, the client injects script that
 * reads Navigation Timing values and passes them to the bridge. The bridge adds total load time,
 * errors, resolved hosts and URLs, and sends everything as a local broadcast. Separately, a
 * traffic monitor samples this app's byte counters so getAverageSpeed can report throughput.
 */
package com.bradania.android.sdk.speedtest;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class WebViewProbe {

    private final String tag = "ProbeWebView";
    public int afterFrameLoadTimeout;
    /**
     * Static, and set to the WebView's own default agent before any override from the Intent is
     * applied, so the broadcast reports the default agent, not the overridden one.
     */
    public static String userAgent = "";
    private WebView webView;
    private Intent intent;
    private Context context;
    /**
     * Starts as the requested URL and gains "<URL>" plus each started or visited URL, forming the
     * trail that onPageFinished searches before injecting script.
     */
    private String url = null;
    /**
     * A set, so each host appears once however many resources it serves.
     */
    private HashSet<String> domains = new HashSet<>();
    private List<String> urls = new ArrayList<>();
    private List<String> errors = new ArrayList<>();
    /**
     * Parallel to intervalMillis: entry i is the number of bytes moved during interval i.
     */
    private List<Long> byteCounts = new ArrayList<>();
    private List<Long> intervalMillis = new ArrayList<>();

    private long loadStartTime = 0;
    private boolean browserErrors = false;
    private boolean collectDomains = false;
    private boolean collectUrls = false;
    private long lastActivityTime = 0;
    /**
     * Static, so one flag serves all instances: stopping any probe's monitor ends every running
     * sampling loop.
     */
    private static boolean trafficMonitoring = false;

    /**
     * Can be called from any thread; the WebView work is posted to the main looper because a
     * WebView must be created and used on the UI thread. The lists are cleared here, before that
     * post, so a reused probe does not report the previous page's data.
     */
    public void startProbe(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;

        url = this.intent.getStringExtra("url");
        String userAgent = this.intent.getStringExtra("userAgent");
        final boolean cache = this.intent.getBooleanExtra("cache", false);
        final boolean ignoreCertificateErrors = this.intent.getBooleanExtra("ignoreCertificateErrors", false);
        browserErrors = this.intent.getBooleanExtra("browserErrors", true);
        collectDomains = this.intent.getBooleanExtra("getDomains", false);
        collectUrls = this.intent.getBooleanExtra("getURLs", false);

        final int width = this.intent.getIntExtra("width", 720);
        final int height = this.intent.getIntExtra("height", 1280);

        afterFrameLoadTimeout = this.intent.getIntExtra("afterFrameLoadTimeout", 0);

        domains.clear();
        urls.clear();
        errors.clear();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressLint({"SetJavaScriptEnabled"})
            @Override
            public void run() {
                // From P on, WebViews in different processes of one app need distinct data
                // directories. The suffix must be set before the first WebView in the process is
                // created; a later call throws IllegalStateException, which is swallowed here. The
                // process name is found by matching this pid, and sp_ is kept if no entry matches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String processName = "sp_";
                    final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                        if (processInfo.pid == android.os.Process.myPid()) {
                            processName = processInfo.processName;
                        }
                    }
                    try {
                        WebView.setDataDirectorySuffix(processName);
                    } catch (Exception ignore) {
                    }
                }

                webView = new WebView(context);
                // clearCache always clears the in-memory cache; the cache extra only decides
                // whether disk files are cleared as well.
                webView.clearCache(cache);
                webView.setDrawingCacheEnabled(true);
                // Measuring and laying out gives the view a size without attaching it to a window.
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.getSettings().setJavaScriptEnabled(true);
                // Page script reaches JsBridge under this name, and the script injected in
                // onPageFinished calls SetResult through it.
                webView.addJavascriptInterface(new JsBridge(), "SPEEDCHECKEROBJECT");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Lets media start without a user gesture, which a view with no user can never
                    // supply.
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }

                WebViewProbe.userAgent = webView.getSettings().getUserAgentString();

                if (userAgent != null) {
                    webView.getSettings().setUserAgentString(userAgent);
                }

                webView.setWebViewClient(new ProbeWebViewClient(ignoreCertificateErrors));

                // Taken just before loadUrl, so fullyLoaded in SetResult counts from the start of
                // the load.
                loadStartTime = System.currentTimeMillis();

                webView.loadUrl(url);
            }
        });
    }

    /**
     * Starts a background loop that runs each intervalMillis. Each pass adds the app's received
     * plus sent bytes over that interval to byteCounts, and the time actually elapsed to
     * intervalMillis. The loop runs until stopTrafficMonitor clears the static flag. The flag is
     * checked only between samples, so the loop can take one more interval to end.
     */
    void startTrafficMonitor(final int intervalMillis) {
        trafficMonitoring = true;

        Thread trafficThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int uid = android.os.Process.myUid();

                    while (trafficMonitoring) {
                        long startBytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        long startTime = System.currentTimeMillis();
                        try {
                            // An interrupted sleep only ends the interval early; the elapsed time
                            // is measured rather than assumed, so that sample's rate still matches
                            // its bytes.
                            Thread.sleep(intervalMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long endBytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);

                        WebViewProbe.this.intervalMillis.add(System.currentTimeMillis() - startTime);
                        byteCounts.add(endBytes - startBytes);
                    }
                } catch (Throwable ignored) {

                }
            }
        });
        trafficThread.start();
    }

    void stopTrafficMonitor() {
        trafficMonitoring = false;
    }

    /**
     * Averages the fastest speedCount samples in Mbit/s. Returns null when no sample moved bytes,
     * when speedCount is zero or less, or on any exception.
     */
    Float getAverageSpeed(int speedCount) {
        try {
            Long totalByteCount = 0L;
            Long totalIntervalMillis = 0L;

            // collect speeds in Mbit/s
            List<Float> speeds = new ArrayList<>();
            for (int i = 0; i < byteCounts.size(); i++) {
                Long intervalBytes = byteCounts.get(i);
                Long intervalTime = intervalMillis.get(i);

                // Idle or zero-length intervals are dropped, so they neither pull the average down
                // nor divide by zero.
                if (intervalBytes == 0 || intervalTime == 0) {
                    continue;
                }

                // Bytes times 8 over milliseconds gives kbit/s, and dividing by 1000 gives Mbit/s:
                // 125000 bytes in 100 ms is 1000000 bits / 100 / 1000 = 10.
                float curSpeed = ((intervalBytes * 8.0f) / intervalTime) / 1000.f;
                speeds.add(curSpeed);
            }

            // Sorting fastest first lets the loop below average only the top speedCount values;
            // with samples 9, 5 and 1 and a speedCount of 2, the result is 7.
            Collections.sort(speeds, Collections.reverseOrder());

            float result = 0;
            int resultSpeedCount = 0;
            for (int i = 0; i < speeds.size() && i < speedCount; i++) {
                result += speeds.get(i);
                resultSpeedCount++;
            }

            if (result == 0 || resultSpeedCount == 0)
                return null;

            return result / resultSpeedCount;
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * Posted to the main thread, like creation; once webView is null, runJavascript posts nothing.
     */
    void destroyWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView = null;
            }
        });
    }

    /**
     * Runs script in the current page through a javascript: URL on the main thread; null or empty
     * script is ignored.
     */
    void runJavascript(final String js) {
        if (js == null || js.isEmpty()) {
            return;
        }
        if (webView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + js);
                }
            });
        }
    }

    /**
     * Called from page script. WebView runs such methods on a background thread of its own, so the
     * blocking DNS lookups in resolveHosts run off the main thread.
     */
    final class JsBridge {
        @JavascriptInterface
        public void SetResult(String result) {
            String error = "";
            String domains = "";
            String urls = "";
            long fullyLoaded = System.currentTimeMillis() - loadStartTime;
            // The page's |key=value timings gain |fullyLoaded, the milliseconds since
            // loadStartTime.
            result += "|fullyLoaded=" + fullyLoaded;

            // Errors are joined with ^ and URLs with the section sign; each error reads
            // url#description or url#status.
            if (browserErrors && errors.size() > 0) {
                error = "|errors=" + TextUtils.join("^", errors);
            }

            if (collectDomains) {
                domains = "|domains=" + resolveHosts(WebViewProbe.this.domains);
            }

            if (collectUrls) {
                urls = "|urls=" + TextUtils.join("\u00a7", WebViewProbe.this.urls);
            }

            // Each call sends its own broadcast, so pages in one trail that call SetResult more
            // than once produce several results.
            sendResultBroadcast(result, error, domains, urls);
        }

        /**
         * Builds host:ip1,ip2 entries joined by #. A host that fails to resolve is added as #host
         * alone, so if the first host fails and the second resolves, the result is #a#b:ip.
         */
        public String resolveHosts(HashSet<String> domains) {
            String result = "";
            try {
                for (String host : domains) {
                    try {
                        String ip = "";
                        InetAddress[] addresses = InetAddress.getAllByName(host);
                        for (int i = 0; i < addresses.length; i++) {
                            ip += addresses[i].getHostAddress();
                            if (i < addresses.length - 1) {
                                ip += ",";
                            }
                        }
                        if (!result.isEmpty()) {
                            result += "#";
                        }
                        result += host + ":" + ip;
                    } catch (Exception e) {
                        result += "#" + host;
                    }
                }
            } catch (Exception ignored) {
            }
            return result;
        }

        public void sendResultBroadcast(String result, String error, String domains, String urls) {
            try {
                Intent pageLoadResult = new Intent("Probe.PAGELOAD");
                pageLoadResult.putExtra("result", result);
                pageLoadResult.putExtra("userAgent", userAgent);
                pageLoadResult.putExtra("errors", error);
                pageLoadResult.putExtra("domains", domains);
                pageLoadResult.putExtra("urls", urls);
                // Sent through LocalBroadcastManager, so only receivers inside this app that are
                // registered for Probe.PAGELOAD get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(pageLoadResult);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every callback first stamps lastActivityTime; the others also add to the probe's shared
     * lists, error list or URL trail.
     */
    private final class ProbeWebViewClient extends WebViewClient {
        private boolean ignoreSslErrors = false;

        public ProbeWebViewClient(boolean ignoreSslErrors) {
            this.ignoreSslErrors = ignoreSslErrors;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onLoadResource(view, url);
            urls.add(url);
            Uri uri = Uri.parse(url);
            // getHost returns null for URLs without a host, such as data: URLs, and the set then
            // holds null.
            domains.add(uri.getHost());
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            lastActivityTime = System.currentTimeMillis();
            WebViewProbe.this.url += "<URL>" + url;
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Only stamps the time; the default implementation returns null, so WebView loads the
            // resource itself.
            lastActivityTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return super.shouldInterceptRequest(view, url);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            lastActivityTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return super.shouldInterceptRequest(view, request);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errors.add(request.getUrl().toString() + "#" + error.getDescription());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On M and above, the newer overload's default implementation forwards main-frame
            // errors here, so this check keeps them from being recorded twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                errors.add(failingUrl + "#" + description);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            lastActivityTime = System.currentTimeMillis();
            // With the flag set, pages with certificate errors still load; otherwise the default
            // handler cancels the load.
            if (ignoreSslErrors) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Recorded as url#status, for example url#404.
                errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            WebViewProbe.this.url += "<URL>" + url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageFinished(view, url);
            // A finished URL that is absent from the trail gets no timing script.
            if (WebViewProbe.this.url.contains(url)) {
                // The script reports each Navigation Timing gap only when its marks are non-zero,
                // with most gaps measured from navigationStart. It calls SetResult only once
                // DOMContentLoaded or load has ended. The trailing void(0) keeps the javascript:
                // URL from replacing the page with the returned string.
                String js =
                        "(function() {" +
                                "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) return '|ERROR:Performance API is not supported';" +
                                "var result = '';" +
                                "var timing = window.performance.timing;" +
                                "if ((timing.domainLookupStart != 0) && (timing.domainLookupEnd != 0)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);" +
                                "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);" +
                                "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);" +
                                "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);" +
                                "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);" +
                                "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);" +
                                "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);" +
                                "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);" +
                                "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);" +
                                "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);" +
                                "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);" +
                                "return result;" +
                                "})();void(0);";

                view.loadUrl("javascript:" + js);
            }
        }
    }
}
