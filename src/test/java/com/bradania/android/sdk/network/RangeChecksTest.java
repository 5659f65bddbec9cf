package com.bradania.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradania.android.sdk.network.RangeChecks.CdmaRanges;
import com.bradania.android.sdk.network.RangeChecks.CellRanges;
import com.bradania.android.sdk.network.RangeChecks.GsmSignalRanges;
import com.bradania.android.sdk.network.RangeChecks.LteRanges;
import com.bradania.android.sdk.network.RangeChecks.UmtsRanges;

import org.junit.Test;

/**
 * The ranges the monitors use to accept a reading (LTE under CellRanges, NR under LteRanges, WCDMA
 * under CdmaRanges, CDMA under UmtsRanges, GSM under GsmSignalRanges): bounds are inclusive, and
 * ASU levels decode to dBm only inside their index range.
 */
public class RangeChecksTest {

    @Test
    public void boundsAreInclusiveAndAsuLevelsDecodeToDbm() {
        // LTE: RSRP -140..-44, SNR -10..40, CQI 0..15, timing advance 0..1282
        assertEquals(Integer.valueOf(-140), CellRanges.validateRsrp(-140));
        assertEquals(Integer.valueOf(-44), CellRanges.validateRsrp(-44));
        assertNull(CellRanges.validateRsrp(-141));
        assertNull(CellRanges.validateRsrp(-43));
        assertEquals(Integer.valueOf(40), CellRanges.validateSnr(40));
        assertNull(CellRanges.validateSnr(-11));
        assertEquals(Integer.valueOf(15), CellRanges.validateCqi(15));
        assertNull(CellRanges.validateCqi(16));
        assertEquals(Integer.valueOf(1282), CellRanges.validateChannelNumber(1282));
        assertNull(CellRanges.validateChannelNumber(1283));
        // NR: SS-SINR reaches 40, CSI-SINR stops at 23
        assertEquals(Integer.valueOf(40), LteRanges.validateExtendedSnr(40));
        assertNull(LteRanges.validateSnr(24));
        // CDMA Ec/Io -20..-3, EV-DO SNR 0..8
        assertNull(UmtsRanges.validateRsrq(-2));
        assertEquals(Integer.valueOf(8), UmtsRanges.validateIndexEight(8));
        // GSM: RSSI -113..-51, BER 0..7, timing advance 0..219
        assertNull(GsmSignalRanges.validateRssi(-114));
        assertNull(GsmSignalRanges.validateSmallIndex(99));
        assertEquals(Integer.valueOf(219), GsmSignalRanges.validateLargeIndex(219));

        // ASU decoders: GSM -113 + 2*ASU over 0..31, LTE averaged over 0..97, WCDMA only over 0..96
        assertEquals(Integer.valueOf(-93), GsmSignalRanges.decodeSignalStrength(10));
        assertNull(GsmSignalRanges.decodeSignalStrength(99));
        assertEquals(Integer.valueOf(-141), CellRanges.decodeLevel(0));
        assertEquals(Integer.valueOf(-44), CellRanges.decodeLevel(97));
        assertNull(CellRanges.decodeLevel(98));
        assertNull(CdmaRanges.decodeLevel(97));
    }
}
