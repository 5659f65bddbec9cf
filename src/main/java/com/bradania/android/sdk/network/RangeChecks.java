package com.bradania.android.sdk.network;

/**
 * Range validation for network signal metrics.
 * Each check returns the value when it lies inside the range, otherwise null.
 */
public class RangeChecks {

    public static class LteRanges {
        // Range: -140 to -44
        public static Integer validateRsrp(int rsrp) {
            // Both ends are inclusive, so -140 and -44 pass, while -141 and -43 give null.
            return rsrp >= -140 && rsrp <= -44 ? rsrp : null;
        }

        // Range: -20 to -3
        public static Integer validateRsrq(int rsrq) {
            return rsrq >= -20 && rsrq <= -3 ? rsrq : null;
        }

        // Range: -23 to 23
        public static Integer validateSnr(int snr) {
            return snr >= -23 && snr <= 23 ? snr : null;
        }

        // Range: -140 to -44
        public static Integer validateRssi(int rssi) {
            return rssi >= -140 && rssi <= -44 ? rssi : null;
        }

        // Range: -20 to -3
        public static Integer validateShortRsrq(int shortRsrq) {
            return shortRsrq >= -20 && shortRsrq <= -3 ? shortRsrq : null;
        }

        // Range: -23 to 40
        public static Integer validateExtendedSnr(int snir) {
            // The upper bound here is 40, wider than the 23 used by validateSnr(int).
            return snir >= -23 && snir <= 40 ? snir : null;
        }

        // Range: 0 to 97
        public static Integer validateIndex(int index) {
            return index >= 0 && index <= 97 ? index : null;
        }

        // Range: 0 to 4
        public static Integer validateBandIndex(int bandIndex) {
            return bandIndex >= 0 && bandIndex <= 4 ? bandIndex : null;
        }
        
        // Decode index to level
        public static Integer decodeLevel(int index) {
            if (validateIndex(index) == null) return null;
            // lower and upper are 3 apart, and their mean is index - 141.5, rounded toward zero by
            // integer division.
            int lower = (index - 140) - 3;
            int upper = (index - 140) - 0;
            // Worked example: index 0 gives (-143 + -140) / 2 = -141, and index 97 gives (-46 +
            // -43) / 2 = -44. The output therefore spans -141 to -44.
            return (lower + upper) / 2;  // Average
        }
    }

    public static class UmtsRanges {
        // Range: 0 to 8
        public static Integer validateIndexEight(int asuLevel) {
            return asuLevel >= 0 && asuLevel <= 8 ? asuLevel : null;
        }

        // Range: -120 to -24
        public static Integer validateRssi(int rscp) {
            return rscp >= -120 && rscp <= -24 ? rscp : null;
        }

        // Range: -20 to -3
        public static Integer validateRsrq(int ecno) {
            return ecno >= -20 && ecno <= -3 ? ecno : null;
        }

        // Range: 0 to 4
        public static Integer validateBandIndex(int freqBand) {
            return freqBand >= 0 && freqBand <= 4 ? freqBand : null;
        }
    }

    public static class CdmaRanges {
        // Range: -120 to -24
        public static Integer validateRssi(int cdmaRssi) {
            return cdmaRssi >= -120 && cdmaRssi <= -24 ? cdmaRssi : null;
        }

        // Range: 0 to 96
        public static Integer validateIndex(int evdoRssi) {
            return evdoRssi >= 0 && evdoRssi <= 96 ? evdoRssi : null;
        }

        // Range: 0 to 4
        public static Integer validateBandIndex(int cdmaIndex) {
            return cdmaIndex >= 0 && cdmaIndex <= 4 ? cdmaIndex : null;
        }
        
        // Decode index to level
        public static Integer decodeLevel(int index) {
            if (validateIndex(index) == null) return null;
            // This is a fixed offset, so 0 maps to -115 and 96 maps to -19.
            return index - 115;
        }
    }

    public static class GsmRanges {
        // Range: -120 to -24
        public static Integer validateRssi(int gsmRssi) {
            return gsmRssi >= -120 && gsmRssi <= -24 ? gsmRssi : null;
        }

        // Range: 0 to 4
        public static Integer validateBandIndex(int bandIndex) {
            return bandIndex >= 0 && bandIndex <= 4 ? bandIndex : null;
        }
    }

    public static class GsmSignalRanges {
        // Range: -113 to -51
        public static Integer validateRssi(int rssi) {
            return rssi >= -113 && rssi <= -51 ? rssi : null;
        }

        // Range: 0 to 7
        public static Integer validateSmallIndex(int ber) {
            return ber >= 0 && ber <= 7 ? ber : null;
        }

        // Range: 0 to 219
        public static Integer validateLargeIndex(int arfcn) {
            return arfcn >= 0 && arfcn <= 219 ? arfcn : null;
        }

        // Range: 0 to 4
        public static Integer validateBandIndex(int bandIndex) {
            return bandIndex >= 0 && bandIndex <= 4 ? bandIndex : null;
        }
        
        // Convert ASU to dBm (-113 + 2*ASU)
        public static Integer decodeSignalStrength(int asu) {
            if (validateAsu(asu) == null) return null;
            // Example: ASU 10 gives -93. The full range 0 to 31 maps to -113 to -51, the same
            // bounds validateRssi(int) accepts.
            return -113 + (2 * asu);
        }
        
        // Range: 0 to 31
        public static Integer validateAsu(int asu) {
            return asu >= 0 && asu <= 31 ? asu : null;
        }
    }

    public static class CellRanges {
        // Range: -140 to -44
        public static Integer validateRsrp(int nrRsrp) {
            return nrRsrp >= -140 && nrRsrp <= -44 ? nrRsrp : null;
        }

        // Range: -20 to -3
        public static Integer validateRsrq(int nrRsrq) {
            return nrRsrq >= -20 && nrRsrq <= -3 ? nrRsrq : null;
        }

        // Range: -10 to 40
        public static Integer validateSnr(int nrSnr) {
            return nrSnr >= -10 && nrSnr <= 40 ? nrSnr : null;
        }

        // Range: -113 to -51
        public static Integer validateRssi(int nrRssi) {
            return nrRssi >= -113 && nrRssi <= -51 ? nrRssi : null;
        }

        // Range: 0 to 15
        public static Integer validateCqi(int nrCqi) {
            return nrCqi >= 0 && nrCqi <= 15 ? nrCqi : null;
        }

        // Range: 0 to 4
        public static Integer validateBandIndex(int freq) {
            return freq >= 0 && freq <= 4 ? freq : null;
        }

        // Range: 0 to 1282
        public static Integer validateChannelNumber(int channel) {
            return channel >= 0 && channel <= 1282 ? channel : null;
        }
        
        // Decode index to level
        public static Integer decodeLevel(int index) {
            if (validateIndex(index) == null) return null;
            int lower = (index - 140) - 3;
            int upper = (index - 140) - 0;
            return (lower + upper) / 2;
        }
        
        // Range: 0 to 97
        public static Integer validateIndex(int index) {
            return index >= 0 && index <= 97 ? index : null;
        }
    }
}
