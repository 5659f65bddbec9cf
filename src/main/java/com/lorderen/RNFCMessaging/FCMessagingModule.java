package com.lorderen.RNFCMessaging;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorderen.Utils.Utils;

/**
 * Exposes the Firebase registration token to JavaScript.
 */
public class FCMessagingModule extends ReactContextBaseJavaModule {

    private static final String TAG = FCMessagingModule.class.getCanonicalName();

    public FCMessagingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FCMessagingModule";
    }

    /**
     * Always resolves and never rejects. A failed lookup, or an exception while starting it,
     * resolves to null, so callers must handle a null token.
     */
    @ReactMethod
    public void getFCMToken(final Promise promise) {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    try{
                        // getResult throws if the task failed, which leads to the null resolution
                        // below.
                        String token = task.getResult().getToken();
                        Utils.d(TAG, "Firebase registration token received");
                        promise.resolve(token);
                    } catch (Exception e){
                        e.printStackTrace();
                        promise.resolve(null);
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            promise.resolve(null);
        }
    }

}
