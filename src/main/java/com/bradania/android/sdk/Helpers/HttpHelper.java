/*
 * Sends JSON POST and plain GET requests through one shared OkHttpClient, either synchronously or
 * by enqueueing with a callback. Each public method calls ensureClient first, appends any params
 * to the URL as query parameters, passes the URL through route, and only then builds the Request.
 * postSync rethrows I/O failures unchecked, while getSync returns null on any failure. The async
 * variants substitute a callback that only closes the response when the caller passes none.
 */
package com.bradania.android.sdk.Helpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpHelper {

    /**
     * Null until the first request; ensureClient builds it once, and every later call reuses the
     * same instance.
     */
    private static OkHttpClient client = null;
    /**
     * Content type of every POST body; both post methods send jsonContent as-is with UTF-8.
     */
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    public static void postAsync(String url, HashMap<String, String> params, String jsonContent, Callback callback) {
        ensureClient();

        try {
            if (params != null && !params.isEmpty()) {
                // HttpUrl.parse returns null for a URL it cannot parse; the resulting exception
                // lands in the empty catch, so the request still goes out with the original URL
                // and without the params.
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder(url);

                // Each entry is appended after any query already in the URL, and OkHttp
                // percent-encodes names and values.
                for (String name : params.keySet())
                    urlBuilder.addQueryParameter(name, params.get(name));

                url = urlBuilder.build().toString();
            }
        } catch (Exception ignored) {

        }

        RequestBody body = RequestBody.create(jsonMediaType, jsonContent);
        Request request = new Request.Builder()
                .url(route(url))
                .post(body)
                .build();

        if (callback == null) {
            // OkHttp requires a callback for enqueue, so one that only closes the response is used
            // when the caller passes none.
            callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            };
        }

        // Returns at once; OkHttp runs the callback on its own dispatcher thread, not the
        // caller's.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Same as the four-argument form with no query parameters.
     */
    public static void postAsync(String url, String jsonContent, Callback callback) {
        postAsync(url, null, jsonContent, callback);
    }

    public static Response postSync(String url, String jsonContent) {
        return postSync(url, null, jsonContent);
    }

    /**
     * Blocks the calling thread until the response headers arrive or the timeouts in ensureClient
     * expire; the caller owns the returned Response and must close it.
     */
    public static Response postSync(String url, HashMap<String, String> params, String jsonContent) {
        ensureClient();

        try {
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder(url);

                for (String name : params.keySet())
                    urlBuilder.addQueryParameter(name, params.get(name));

                url = urlBuilder.build().toString();
            }
        } catch (Exception ignored) {

        }

        RequestBody body = RequestBody.create(jsonMediaType, jsonContent);
        Request request = new Request.Builder()
                .url(route(url))
                .post(body)
                .build();

        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
            // IOException propagates although no throws clause declares it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike postSync, any failure here, including timeouts, returns null, so callers must
     * null-check before reading the response.
     */
    public static Response getSync(String url, HashMap<String, String> params) {
        ensureClient();

        try {
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder(url);

                for (String name : params.keySet())
                    urlBuilder.addQueryParameter(name, params.get(name));

                url = urlBuilder.build().toString();
            }
        } catch (Exception ignored) {

        }

        Request request = new Request.Builder()
                .url(route(url))
                .build();

        try {
            return client.newCall(request).execute();
        } catch (Exception e) {
            return null;
        }
    }

    public static void getAsync(String url, HashMap<String, String> params, Callback callback) {
        ensureClient();

        try {
            if (params != null && !params.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder(url);

                for (String name : params.keySet())
                    urlBuilder.addQueryParameter(name, params.get(name));

                url = urlBuilder.build().toString();
            }
        } catch (Exception ignored) {

        }

        Request request = new Request.Builder()
                .url(route(url))
                .build();

        // Same substitution as in postAsync: enqueue needs a callback, and this one only closes
        // the response.
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            };
        }

        client.newCall(request).enqueue(callback);
    }

    /**
     * Limits: 10 s to connect, 10 s per write, 30 s between reads, and 120 s for the whole call.
     */
    private static void ensureClient() {
        if (client != null)
            return;

        client = new OkHttpClient.Builder()
                .callTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased at runtime,
        // so the original checked exception is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * With the system property "bradania.server" set (e.g. "http://127.0.0.1:8080"), the scheme,
     * host and port of the URL are replaced by it, so the SDK talks to the loopback replacement in
     * stubs/; unset (the default), the URL stays as it is.
     */
    public static String route(String url) {
        String server = System.getProperty("bradania.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        // The regex matches the scheme plus the authority up to the first '/', '?' or '#'; a URL
        // without a scheme does not match and is returned unchanged.
        return url.replaceFirst("^[a-zA-Z]+://[^/?#]*", server);
    }
}
