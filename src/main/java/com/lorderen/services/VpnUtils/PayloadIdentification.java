package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;

/**
 * Identification payload (type 5): ID type, three bytes of DOI data (protocol and port), then the
 * identification data.
 */
public class PayloadIdentification extends PayloadBase {

    public static final int TYPE = 5;

    public int type;
    public byte[] doiData = new byte[3];
    public byte[] data;

    PayloadIdentification(int nextPayload, int payloadLength, ByteBuffer buf) {
        super(nextPayload, payloadLength, buf);
        ByteBuffer content = ByteBuffer.wrap(body);
        type = content.get() & 0xff;
        content.get(doiData);
        data = new byte[content.remaining()];
        content.get(data);
    }
}
