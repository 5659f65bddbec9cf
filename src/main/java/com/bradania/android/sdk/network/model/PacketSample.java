package com.bradania.android.sdk.network.model;

/**
 * One probe packet of a TCP test: when it was sent, when its echo came back (0 if never) and the
 * echoed payload length.
 */
public class PacketSample {
    public long sentTimeMillis;
    public long sentNanoTime;
    public long receivedNanoTime;
    public short payloadLength;
}
