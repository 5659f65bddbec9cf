// Stand-in for Google Play services' ActivityRecognition (the Play services app that recognises activities
// is missing on these machines); see ActivityRecognitionClient.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
