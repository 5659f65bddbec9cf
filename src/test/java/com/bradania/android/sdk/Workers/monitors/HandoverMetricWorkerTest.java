/*
 * Feeds HandoverMetricWorker a sequence of cell snapshots through updateCounters and checks which
 * handover counters it produces. The snapshots come from state(), where one in-call flag sets both
 * the call state and the data state, so each transition counts as voice or data. The counters are
 * read back with appendTo into a fresh JSON object, which is polled until the key for the last
 * transition appears. The worker is then stopped, and the keys are sorted for a single string
 * comparison.
 */
package com.bradania.android.sdk.Workers.monitors;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.cell.CellState;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandoverMetricWorkerTest {

    /**
     * The in-call flag decides both fields: true gives CALL_STATE_OFFHOOK with DATA_DISCONNECTED,
     * and false gives CALL_STATE_IDLE with DATA_CONNECTED. This is how the expected keys split
     * into voice, data and SRVCC.
     */
    private static CellState state(int radioTech, int cellId, int channel, boolean inCall) {
        CellState s = new CellState();
        s.networkType = radioTech;
        s.cellId = cellId;
        s.channelNumber = channel;
        s.callState = inCall ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        s.dataState = inCall ? TelephonyManager.DATA_DISCONNECTED : TelephonyManager.DATA_CONNECTED;
        return s;
    }

    @Test
    public void cellAndChannelChangesAreClassifiedAndAnUnknownCellIsNoHandover() throws Exception {
        HandoverMetricWorker worker = new HandoverMetricWorker(RuntimeEnvironment.getApplication());
        Location loc = new Location("gps");
        // GPRS serves as the 2G type and LTE as the 4G type, matching the 2g and 4g parts of the
        // expected key names.
        int gsm = TelephonyManager.NETWORK_TYPE_GPRS, lte = TelephonyManager.NETWORK_TYPE_LTE;
        CellState[] states = {
                state(gsm, 10, 50, true),
                state(gsm, Integer.MAX_VALUE, Integer.MAX_VALUE, true), // cell unknown for a moment
                state(gsm, 10, 50, true),
                state(gsm, 11, 50, true),                                 // voice intra-frequency, GSM
                state(lte, 20, 1300, false),                              // data inter-RAT 2G -> 4G
                state(lte, 21, 1300, false),                              // data intra-frequency, LTE
                state(lte, 21, 6300, false),                              // data inter-frequency, LTE
                state(TelephonyManager.NETWORK_TYPE_UMTS, 30, 10700, true), // SRVCC 4G -> 3G
        };
        // Trace: cell 10 to the unknown cell and back to 10 on channel 50 adds nothing. 10 to 11
        // on channel 50 in a call gives voiceIntraFreqHO_gsm, and GPRS to LTE while idle gives
        // dataInterRATHO_2g4g. 20 to 21 on 1300 gives dataIntraFreqHO_lte, and channel 1300 to
        // 6300 on cell 21 gives dataInterFreqHO_lte. LTE to UMTS in a call gives SRVCC_4g3g.
        for (CellState s : states) {
            worker.updateCounters(loc, s);
        }

        JSONObject out = new JSONObject();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds, checking every 20 ms, for SRVCC_4g3g, the key from the last
        // snapshot. Each pass reads into a new object, so an earlier read leaves no keys behind.
        while (!out.has("SRVCC_4g3g") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            out = new JSONObject();
            worker.appendTo(out, false);
        }
        worker.stop();

        // JSONObject key order is not fixed, so the counts are copied into a TreeMap to get a
        // sorted toString.
        Map<String, Object> counted = new TreeMap<>();
        for (Iterator<String> it = out.keys(); it.hasNext(); ) {
            String key = it.next();
            counted.put(key, out.get(key));
        }
        assertEquals("{SRVCC_4g3g=1, dataInterFreqHO_lte=1, dataInterRATHO_2g4g=1, dataIntraFreqHO_lte=1,"
                + " voiceIntraFreqHO_gsm=1}", counted.toString());
    }
}
