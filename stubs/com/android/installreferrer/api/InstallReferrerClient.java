// Stand-in for the Play Store's install-referrer client. The Play Store, which keeps the referrer an app was
// installed from, is a host program these machines lack, so the connection answers SERVICE_UNAVAILABLE, as
// when the store can't be reached. A test can stand in for the store with setStoreReferrer(context, referrer):
// the connection then answers OK with that referrer;
// setStoreSupportsReferrer(context, false) makes it answer FEATURE_NOT_SUPPORTED, as a store too old for the API.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import java.util.Map;
import java.util.WeakHashMap;

public class InstallReferrerClient {
    private static final Map<Context, String> STORE_REFERRERS = new WeakHashMap<>();
    private static final Map<Context, Boolean> UNSUPPORTED = new WeakHashMap<>();

    private final Context context;
    private boolean connected;

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    private InstallReferrerClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** A store without the referrer service (too old) answers FEATURE_NOT_SUPPORTED. */
    public static void setStoreSupportsReferrer(Context context, boolean supported) {
        synchronized (STORE_REFERRERS) {
            if (supported) {
                UNSUPPORTED.remove(context.getApplicationContext());
            } else {
                UNSUPPORTED.put(context.getApplicationContext(), Boolean.TRUE);
            }
        }
    }

    public static void setStoreReferrer(Context context, String referrer) {
        synchronized (STORE_REFERRERS) {
            STORE_REFERRERS.put(context.getApplicationContext(), referrer);
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        boolean unsupported;
        synchronized (STORE_REFERRERS) {
            unsupported = UNSUPPORTED.containsKey(context);
            connected = !unsupported && STORE_REFERRERS.containsKey(context);
        }
        listener.onInstallReferrerSetupFinished(unsupported ? InstallReferrerResponse.FEATURE_NOT_SUPPORTED
                : connected ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Not connected to the store");
        }
        synchronized (STORE_REFERRERS) {
            return new ReferrerDetails(STORE_REFERRERS.get(context));
        }
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }
}
