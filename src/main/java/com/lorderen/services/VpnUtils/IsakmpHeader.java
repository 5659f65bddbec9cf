package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;

/**
 * The fixed ISAKMP header (RFC 2408, 3.1) that starts every IKE message: initiator and responder
 * cookies, next payload, version, exchange type, flags, message ID and the length of the whole
 * message.
 */
public class IsakmpHeader {

    public static final int LENGTH = 28;

    public int nextPayload;
    public int exchangeType;
    public int flags;
    public long messageId;
    public int length;

    /**
     * Reads the header at the buffer's position; null when fewer than 28 bytes are left.
     */
    public static IsakmpHeader parse(ByteBuffer buf) {
        if (buf.remaining() < LENGTH) {
            return null;
        }
        IsakmpHeader header = new IsakmpHeader();
        // skip the two 8-byte cookies
        buf.position(buf.position() + 16);
        header.nextPayload = buf.get() & 0xff;
        buf.get(); // version
        header.exchangeType = buf.get() & 0xff;
        header.flags = buf.get() & 0xff;
        header.messageId = buf.getInt() & 0xffffffffL;
        header.length = buf.getInt();
        return header;
    }
}
