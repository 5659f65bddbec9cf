// Stand-in for Firebase's FirebaseApp. Firebase is a cloud service that these machines can't reach; the
// stand-in keeps named apps with their options and context, as the Firebase clients in stubs/ need them.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context;
        this.name = name;
        this.options = options;
    }

    /** The default app from the options in the app's resources; null when the resources hold none. */
    public static FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (APPS) {
            FirebaseApp existing = APPS.get(DEFAULT_APP_NAME);
            if (existing != null && existing.context == appContext) {
                return existing;
            }
        }
        int id = appContext.getResources().getIdentifier("google_app_id", "string", appContext.getPackageName());
        if (id == 0) {
            return null;
        }
        int sender = appContext.getResources().getIdentifier("gcm_defaultSenderId", "string", appContext.getPackageName());
        return initializeApp(appContext, new FirebaseOptions.Builder()
                .setApplicationId(appContext.getString(id))
                .setGcmSenderId(sender == 0 ? null : appContext.getString(sender))
                .build(), DEFAULT_APP_NAME);
    }

    /** Throws IllegalStateException when an app of this name exists in this application already. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Context appContext = context.getApplicationContext();
        synchronized (APPS) {
            FirebaseApp existing = APPS.get(name);
            if (existing != null && existing.context == appContext) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists");
            }
            FirebaseApp app = new FirebaseApp(appContext, name, options);
            APPS.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist");
            }
            return app;
        }
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
