package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;

/**
 * An ISAKMP payload with its generic header (RFC 2408, 3.2): next payload type, a reserved byte and
 * the payload's length, header included.
 */
public class PayloadBase {

    public static final int HEADER_LENGTH = 4;

    public int nextPayload;
    public int payloadLength;
    public byte[] body;

    PayloadBase(int nextPayload, int payloadLength, ByteBuffer buf) {
        this.nextPayload = nextPayload;
        this.payloadLength = payloadLength;
        this.body = new byte[payloadLength - HEADER_LENGTH];
        buf.get(body);
    }
}
