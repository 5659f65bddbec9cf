package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;

/**
 * Hash payload (type 8): its body is the hash the peer computed.
 */
public class PayloadHash extends PayloadBase {

    public static final int TYPE = 8;

    public byte[] hashData;

    PayloadHash(int nextPayload, int payloadLength, ByteBuffer buf) {
        super(nextPayload, payloadLength, buf);
        hashData = body;
    }
}
