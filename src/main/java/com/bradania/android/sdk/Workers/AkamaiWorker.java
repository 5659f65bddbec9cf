package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.network.ProbeSession;
import com.bradania.android.sdk.network.EventLogger;

/**
 * This class runs a probe session with the parameters passed in the worker input data.
 * <p> This class extends the <code>Worker</code> class from the WorkManager library.
 *
 * @see Worker
 */
public class AkamaiWorker extends Worker {

    private volatile boolean finished = false;
    private volatile boolean succeeded = false;

    /**
     * Create an instance of the worker class.
     *
     * @param context      The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     * @see Worker
     * @see WorkerParameters
     * @see ListenableWorker.Result
     */
    public AkamaiWorker(@NonNull final Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        Bundle bundle = buildBundle(inputData);
        EventLogger.init(getApplicationContext());
        ProbeSession probeSession = new ProbeSession(new ProbeSession.Callback() {
            @Override
            public void onFinished(boolean success) {
                succeeded = success;
                finished = true;
            }
        });
        probeSession.start(getApplicationContext(), bundle);
        // Busy-waits on this worker thread for at most 600000 ms (10 minutes).
        long start = System.currentTimeMillis();
        // wait up to 10 minutes for the session callback
        while (System.currentTimeMillis() - start < 600000L && !finished && !succeeded) {
        }
        // Reaching the time limit with neither flag set also returns failure.
        if (succeeded)
            return Result.success();
        return Result.failure();

    }

    /**
     * Copies only the keys present in the input data. Integers use -1 as the absent marker, so an
     * explicit -1 is dropped the same as a missing key.
     */
    private Bundle buildBundle(final Data inputData) {
        Bundle bundle = new Bundle();

        if (inputData.getString("protocol") != null)
            bundle.putString("protocol", inputData.getString("protocol"));

        if (inputData.getString("host") != null)
            bundle.putString("host", inputData.getString("host"));

        if (inputData.getInt("sleep", -1) != -1)
            bundle.putInt("sleep", inputData.getInt("sleep", -1));

        if (inputData.getInt("testDuration", -1) != -1)
            bundle.putInt("testDuration", inputData.getInt("testDuration", -1));

        if (inputData.getInt("port", -1) != -1)
            bundle.putInt("port", inputData.getInt("port", -1));

        // tcpNoDelay and routerPing are always written, defaulting to true when absent from the
        // input data.
        bundle.putBoolean("tcpNoDelay", inputData.getBoolean("tcpNoDelay", true));

        if (inputData.getString("city") != null)
            bundle.putString("city", inputData.getString("city"));

        bundle.putBoolean("routerPing", inputData.getBoolean("routerPing", true));

        if (inputData.getInt("pingCount", -1) != -1)
            bundle.putInt("pingCount", inputData.getInt("pingCount", -1));

        if (inputData.getInt("pingTimeout", -1) != -1)
            bundle.putInt("pingTimeout", inputData.getInt("pingTimeout", -1));

        if (inputData.getInt("pingDeadline", -1) != -1)
            bundle.putInt("pingDeadline", inputData.getInt("pingDeadline", -1));

        if (inputData.getInt("pingSleep", -1) != -1)
            bundle.putInt("pingSleep", inputData.getInt("pingSleep", -1));

        return bundle;
    }
}
