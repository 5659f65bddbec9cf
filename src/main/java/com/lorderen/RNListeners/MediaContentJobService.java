/*
 * Watches the MediaStore image and video collections with a content-triggered JobScheduler job and
 * reports each changed item to JS as a CAMERA_EVENT. scheduleJob registers job 10010 with four
 * trigger URIs. When the job fires, onStartJob reads the changed URIs, examineChangedUris queries
 * each one for its metadata, and sendEvent emits it as a JSON string. The job is then finished and
 * scheduled again so that observation continues. All of this runs only on API levels 24 and 25; on
 * other levels, scheduling, cancelling and starting do nothing.
 */
package com.lorderen.RNListeners;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.lorderen.MainActivity;
import com.lorderen.MainApplication;
import com.lorderen.Utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class MediaContentJobService extends JobService {

    private static final String TAG = "MediaContentJobService";

    /**
     * Handler bound to the thread that creates the service; onStopJob and cancelJob remove mWorker
     * from it.
     */
    private final Handler mHandler = new Handler();
    private Runnable mWorker;

    /**
     * Keys of the map sent to JS; every value is a string read from the cursor.
     */
    public static final String KEY_SIZE = "size";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_NAME = "name";

    private static final String CAMERA_EVENT = "com.lorderen.RNListeners:CameraEvent";
    private static final int CAMERA_BACKGROUND_JOB = 10010;

    @Override
    public boolean onStartJob(final JobParameters params) {

        // Content-trigger jobs need API 24 or higher; outside this range the job does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // A job started without content authorities was not fired by a media change, so only a
            // log line and a reschedule follow.
            if (params.getTriggeredContentAuthorities() != null) {

                final Uri[] changedUris = params.getTriggeredContentUris();

                if (changedUris != null) {

                    // Runs synchronously, then reschedules the job
                    mWorker = new Runnable() {
                        @Override
                        public void run() {

                            examineChangedUris(changedUris);

                            // false tells JobScheduler the job needs no retry, since scheduleJob
                            // below registers a new one anyway.
                            MediaContentJobService.this.jobFinished(params, false);

                            MediaContentJobService.this.scheduleJob();
                        }
                    };
                    mWorker.run();
                    return true;
                }

            } else {
                Utils.d(TAG, "(No content)");
            }
            // Nothing was read: the job is scheduled again to keep observing changes.
            scheduleJob();
        }

        // Only the worker's run returns true (it has called jobFinished); a skipped job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (mWorker != null) {
            mHandler.removeCallbacks(mWorker);
            mWorker = null;
        }
        // Returning true asks JobScheduler to reschedule the job after it is stopped.
        return true;
    }

    public void scheduleJob() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            Context context = MainApplication.getInstance().getApplicationContext();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Because the id is fixed, a new schedule call replaces any pending job with the same
            // id rather than adding a second one.
            JobInfo.Builder builder = new JobInfo.Builder(CAMERA_BACKGROUND_JOB, new ComponentName(context, MediaContentJobService.class.getName()));

            // Observe changes to image and video
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

            // All four triggers use FLAG_NOTIFY_FOR_DESCENDANTS, so a change to a single item
            // under a collection fires the job, and that item's URI arrives in
            // getTriggeredContentUris.
            scheduler.schedule(builder.build());

            Utils.d(TAG, "Scheduled the job");
        }
    }

    public void cancelJob() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            JobScheduler scheduler = (JobScheduler) MainApplication.getInstance().getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Cancelling by the same id that scheduleJob uses stops further triggers until
            // scheduleJob is called again.
            scheduler.cancel(CAMERA_BACKGROUND_JOB);

            if (mWorker != null) {
                mHandler.removeCallbacks(mWorker);
                mWorker = null;
            }

            Utils.d(TAG, "Cancelled the job");
        }

    }

    public void sendEvent(Map<String, String> params) {

        // Relies on MainActivity.instance holding a React context; the payload is the Gson JSON
        // string of the map, not a native map, so JS receives one string such as
        // {"name":"a.mp4","type":"video/mp4",...}.
        ReactContext context = MainActivity.instance.getReactContext();
        Gson gson = new Gson();
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(CAMERA_EVENT, gson.toJson(params));
    }

    /**
     * Reads the metadata of each changed media item and sends it to JS.
     * @param changedUris
     */
    private void examineChangedUris(Uri[] changedUris) {

        Context context = MainApplication.getInstance().getApplicationContext();

        // Each URI is handled in its own try, so a failure on one, such as a null cursor or a null
        // MIME type, is logged and the loop moves on to the next.
        for(Uri uri: changedUris) {

            try {
                ContentResolver cr = context.getContentResolver();
                // Empty strings are the defaults when the query returns no rows; an empty name
                // then suppresses the event below.
                String size = "", height = "", width = "", type = "", duration = "", name = "";

                Cursor cur = cr.query(uri,
                        new String[] {
                                MediaStore.Images.Media.SIZE,
                                MediaStore.Images.Media.HEIGHT,
                                MediaStore.Images.Media.WIDTH,
                                MediaStore.Images.Media.MIME_TYPE,
                                MediaStore.Images.Media.DISPLAY_NAME,
                        }, null, null, null);

                // If several rows come back, each one overwrites the previous values, so the last
                // row wins.
                while (cur.moveToNext()) {
                    size = cur.getString(0);
                    height = cur.getString(1);
                    width = cur.getString(2);
                    type = cur.getString(3);
                    name = cur.getString(4);
                }

                cur.close();

                // If it's a video
                if (type.contains("video/")) {

                    cur = cr.query(uri, new String[] {
                            MediaStore.Video.Media.DURATION
                    }, null, null, null);

                    while (cur.moveToNext()) {
                        duration = cur.getString(0);
                    }

                    cur.close();
                }

                // Example: an image row named "a.jpg" sends name, size, height, width and type; a
                // video also carries duration when that column was non-empty.
                if (name != null && !name.isEmpty()) {

                    Map<String, String> params = new HashMap();
                    params.put(KEY_NAME, name);
                    params.put(KEY_SIZE, size);
                    params.put(KEY_HEIGHT, height);
                    params.put(KEY_WIDTH, width);
                    params.put(KEY_TYPE, type);

                    if (duration != null && !duration.isEmpty()) {
                        params.put(KEY_DURATION, duration);
                    }

                    sendEvent(params);
                }
            } catch (Exception e) {
                Utils.w(TAG, "Ignored as error occurred", e);
            }
        }
    }
}
