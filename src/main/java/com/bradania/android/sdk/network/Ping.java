/*
 * Runs the system ping command and parses its text output into a PingResult. ping builds the
 * command from count, interval and deadline, then polls every 10 ms for up to timeoutSeconds for
 * the process to exit. It then reads stdout line by line for reply times, the transmitted/received
 * summary and the min/avg/max/mdev line. pingMinMs and pingDetailed both go through it, and any
 * exception returns a PingResult with every number at -1 and no samples.
 */
package com.bradania.android.sdk.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ping {
    /**
     * A field left at -1 means its line was missing or could not be parsed.
     */
    public static class PingResult {
        public float minRtt = -1;        // -1 means that value couldn't be fetched
        public float avgRtt = -1;        // -1 means that value couldn't be fetched
        public float maxRtt = -1;        // -1 means that value couldn't be fetched
        public float mdevRtt = -1;       // -1 means that value couldn't be fetched

        public int packetsTransmitted = -1;
        public int packetsReceived = -1;

        public List<Float> rttSamples = new ArrayList<>();

        /**
         * Returns the integer percent lost, or -1 when either count is unknown or nothing was
         * sent. For example, 10 sent and 7 received gives 100 - 700/10 = 30. Integer division
         * rounds the received share down, so 3 of 7 gives 100 - 42 = 58.
         */
        public int getPacketLoss() {
            if (packetsReceived == -1 || packetsTransmitted == -1 || packetsTransmitted == 0) {
                return -1;
            }

            return 100 - (packetsReceived * 100) / packetsTransmitted;
        }

        @Override
        public String toString() {
            return "PingResult{" + "min=" + minRtt + ", avg=" + avgRtt + ", max=" + maxRtt + ", mdev=" + mdevRtt + ", packetLoss=" + getPacketLoss() + "%" + ", packetsTransmitted=" + packetsTransmitted + ", packetsReceived=" + packetsReceived + ", array=" + Arrays.toString(rttSamples.toArray()) + "}";
        }
    }

    private static PingResult ping(String url, int count, int timeoutSeconds, double intervalSeconds) {
        Process process = null;
        try {
            // -c sets the echo count, -i the gap between sends and -w the overall deadline in
            // seconds, with url last as the host. For example, count 5, timeout 10 and interval
            // 0.2 give "ping -c 5 -i 0.2 -w 10 host".
            String command = "ping -c " + count + " -i " + intervalSeconds + " -w " + timeoutSeconds + " " + url;

            process = Runtime.getRuntime().exec(command);

            // exitValue throws while the process still runs, so each throw sleeps 10 ms and
            // retries until exit or the deadline. The output is read afterwards either way.
            long maxEndTime = System.currentTimeMillis() + timeoutSeconds * 1000;

            while (System.currentTimeMillis() < maxEndTime) {
                try {
                    process.exitValue();
                    break;
                } catch (Throwable t) {
                    NetworkUtils.sleep(10L);
                }
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Matches four slash-separated numbers, as in "12.1/15.3/20.7/2.4", captured in order
            // as min, avg, max and mdev.
            Pattern timePattern = Pattern.compile("([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)");

            PingResult pingResult = new PingResult();

            String line = null;

            while ((line = in.readLine()) != null) {
                try {
                    // Takes the text between "time=" and the next "ms", so "time=14.2 ms" adds
                    // 14.2 to rttSamples. With no "ms" after it, substring throws and only this
                    // step is skipped for the line.
                    if (line.contains("time=")) {
                        int i = line.indexOf("time=");
                        int j = line.indexOf("ms", i);
                        String rttText = line.substring(i + 5, j).trim();
                        pingResult.rttSamples.add(Float.valueOf(rttText));
                    }
                } catch (Exception e) {
                }

                try {
                    // On a summary such as "5 packets transmitted, 4 received, 20% packet loss",
                    // the text before "packets transmitted" gives 5.
                    if (line.contains("packets transmitted") && line.contains("received")) {
                        int i = line.indexOf("packets transmitted");
                        String transmittedText = line.substring(0, i).trim();
                        pingResult.packetsTransmitted = Integer.parseInt(transmittedText);
                    }
                } catch (Exception e) {
                }

                try {
                    // The text between "packets transmitted," and "received" gives 4 in the same
                    // example.
                    if (line.contains("packets transmitted") && line.contains("received")) {
                        int i = line.indexOf("packets transmitted,");
                        int j = line.indexOf("received", i);
                        String receivedText = line.substring(i + "packets transmitted,".length(), j).trim();
                        pingResult.packetsReceived = Integer.parseInt(receivedText);
                    }
                } catch (Exception e) {
                }

                // This step has no try of its own, so a value such as "1.2.3" that the pattern
                // allows makes parseFloat throw and the whole result becomes a blank PingResult.
                if (line.contains("min/avg/max/mdev")) {
                    Matcher m = timePattern.matcher(line);
                    if (m.find()) {
                        if (m.group(1) != null) {
                            pingResult.minRtt = Float.parseFloat(m.group(1));
                        }
                        if (m.group(2) != null) {
                            pingResult.avgRtt = Float.parseFloat(m.group(2));
                        }
                        if (m.group(3) != null) {
                            pingResult.maxRtt = Float.parseFloat(m.group(3));
                        }
                        if (m.group(4) != null) {
                            pingResult.mdevRtt = Float.parseFloat(m.group(4));
                        }
                    }
                }
            }

            in.close();

            return pingResult;
        } catch (Exception ignored) {
        } finally {
            // Ends the process and closes its streams, on every path.
            if (process != null)
                process.destroy();
        }
        // Reached only after an exception, so every field stays at -1.
        return new PingResult();
    }


    /**
     * Truncates the fractional minimum, so 12.9 becomes 12; the result is -1 when the minimum was
     * not parsed.
     */
    public static int pingMinMs(String url, int count, int timeoutSeconds, double intervalSeconds) {
        PingResult pingResult = ping(url, count, timeoutSeconds, intervalSeconds);

        return (int) pingResult.minRtt;
    }

    public static PingResult pingDetailed(String url, int count, int timeoutSeconds, double intervalSeconds) {
        return ping(url, count, timeoutSeconds, intervalSeconds);
    }
}
