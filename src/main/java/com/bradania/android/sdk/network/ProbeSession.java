/*
 * Runs one TCP probe through TcpSpeedTest, turns what it measured into JSON and posts that to the
 * log server. When the post fails, the JSON is stored as a "logA" counter record instead. The
 * callback hears the outcome only after the post or the store has been tried. toJson reads the
 * test object through the ProbeResult interface.
 */
package com.bradania.android.sdk.network;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.core.requests.SpeedTestRunner;
import com.bradania.android.sdk.network.model.PacketSample;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TreeMap;

/**
 * Runs one TCP probe with the given parameters, posts its result to the log server (keeping it as
 * a "logA" record when that fails) and then tells the callback.
 */
public class ProbeSession {

    /**
     * What a probe measured. Times in ms since the epoch; samples are indexed by sequence number.
     */
    public interface ProbeResult {
        String getHost();

        long getStartTime();

        long getEndTime();

        Integer getCount();

        Integer getInterval();

        Integer getPacketSize();

        Integer getTimeout();

        Integer getSequence();

        Integer getTtl();

        Integer getLossCount();

        Integer getRoundTrips();

        Integer getHopCount();

        PacketSample[] getSamples();

        TreeMap<Integer, String> getPingOutputs();

        String getProtocol();

        String getTestId();
    }

    public interface FinishListener {
        void onFinished(boolean success);
    }

    public interface Callback extends FinishListener {
    }

    /**
     * May be null; start then still runs the probe and posts or stores its log, but tells no one.
     */
    private final Callback callback;

    public ProbeSession(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only the application context is kept, and it serves both the post and the database; params
     * go to TcpSpeedTest as given.
     */
    public void start(Context context, Bundle params) {
        final Context appContext = context.getApplicationContext();
        // The one-slot array lets the listener reach the test it is handed to, which does not
        // exist yet when the listener is built; it is filled before start, so the listener finds
        // it set.
        final TcpSpeedTest[] test = new TcpSpeedTest[1];
        test[0] = new TcpSpeedTest(appContext, params, new FinishListener() {
            @Override
            public void onFinished(boolean success) {
                // The log is built whether or not the probe succeeded, so failed runs are reported
                // too.
                String log = toJson(test[0]).toString();
                if (!postLog(appContext, log)) {
                    try {
                        CounterRecord record = new CounterRecord();
                        record.timestamp = System.currentTimeMillis();
                        record.name = "logA";
                        record.data = log;
                        // Any database failure is ignored and the callback below still runs.
                        AppDatabase.getInstance(appContext).counterDao().insert(new CounterRecord[]{record});
                    } catch (Exception e) {
                    }
                }
                // The callback gets the probe's own success flag, not whether the log was posted.
                if (callback != null)
                    callback.onFinished(success);
            }
        });
        test[0].start();
    }

    /**
     * Posts a probe log to the log server's /logs, as the speed test does; true on HTTP 200.
     */
    public boolean postLog(Context context, String log) {
        return SpeedTestRunner.sendLogFromDb(context, log);
    }

    /**
     * Each sample is "sent time ms|round trip ms (-1 without an echo)|echoed payload length".
     */
    static JSONObject toJson(ProbeResult result) {
        // Values are put as the getters return them, and JSONObject.put with null removes the key,
        // so unset Integer fields simply do not appear.
        JSONObject json = new JSONObject();
        try {
            json.put("TestId", result.getTestId());
            json.put("Protocol", result.getProtocol());
            json.put("Host", result.getHost());
            json.put("StartTime", result.getStartTime());
            json.put("EndTime", result.getEndTime());
            json.put("Count", result.getCount());
            json.put("Interval", result.getInterval());
            json.put("PacketSize", result.getPacketSize());
            json.put("Timeout", result.getTimeout());
            json.put("Sequence", result.getSequence());
            json.put("Ttl", result.getTtl());
            json.put("LossCount", result.getLossCount());
            json.put("RoundTrips", result.getRoundTrips());
            json.put("HopCount", result.getHopCount());
            JSONArray samples = new JSONArray();
            if (result.getSamples() != null) {
                for (PacketSample s : result.getSamples()) {
                    // Null entries are skipped, so the array can be shorter than the sample array.
                    if (s == null)
                        continue;
                    // A receivedNanoTime of 0 marks a packet with no echo and gives -1; otherwise
                    // nanoseconds become ms, e.g. sent at 1,000,000 ns and received at 3,500,000
                    // ns gives 2.5.
                    double rtt = s.receivedNanoTime == 0 ? -1 : (s.receivedNanoTime - s.sentNanoTime) / 1e6;
                    samples.put(s.sentTimeMillis + "|" + rtt + "|" + s.payloadLength);
                }
            }
            json.put("Samples", samples);
            // A TreeMap yields its values in ascending key order, so PingOutputs follows sequence
            // order.
            if (result.getPingOutputs() != null)
                json.put("PingOutputs", new JSONArray(result.getPingOutputs().values()));
        } catch (Exception e) {
        }
        // A JSON failure stops the filling, so the object may hold only the fields put before it.
        return json;
    }
}
