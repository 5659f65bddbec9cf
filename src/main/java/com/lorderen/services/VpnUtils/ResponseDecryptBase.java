package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * An encrypted IKE response: the ISAKMP header, then payloads encrypted with the IKE SA's key and
 * the current IV. The payloads are decrypted and walked, and the peer's hash is compared with the
 * one built here.
 */
public abstract class ResponseDecryptBase {

    IsakmpHeader isakmpHeader;
    /** Type of the next payload to read; 0 ends the chain. */
    int next;
    final List<PayloadBase> payloadList = new ArrayList<>();
    byte[] encryptedData;
    byte[] decryptedData;
    /** Length of the payloads after the hash payload, generic headers included. */
    int totalLength;
    byte[] hashData;
    byte[] hashGenerated;
    boolean hashMatched;

    public ResponseDecryptBase(ByteBuffer buf) {
        isakmpHeader = IsakmpHeader.parse(buf);
        if (isakmpHeader != null) {
            int length = isakmpHeader.length - IsakmpHeader.LENGTH;
            // A message shorter than its header says is left unparsed.
            if (length >= 0 && length <= buf.remaining()) {
                encryptedData = new byte[length];
                buf.get(encryptedData);
            }
        }
        if (!isDataValid() || !prepareIV()) {
            return;
        }
        next = isakmpHeader.nextPayload;
        decryptedData = AlgorithmUtil.getInstance().aesDecryptData(KeyExchangeUtil.getInstance().getEncryptionKey(), encryptedData);
        if (decryptedData != null) {
            parseData(ByteBuffer.wrap(decryptedData));
        }
    }

    boolean isDataValid() {
        return isakmpHeader != null && encryptedData != null;
    }

    /** Sets up the IV the payloads are decrypted with; false stops the parsing. */
    abstract boolean prepareIV();

    /**
     * Reads the payload chain until a zero next-payload type or a payload that cannot be parsed.
     */
    void parseData(ByteBuffer buf) {
        while (next > 0) {
            PayloadBase payload = parsePayload(next, buf);
            if (payload == null)
                break;
            payloadList.add(payload);
            next = payload.nextPayload;
            if (payload instanceof PayloadHash) {
                hashData = ((PayloadHash) payload).hashData;
            } else {
                totalLength += payload.payloadLength;
            }
        }
    }

    /**
     * The payload of the given type at the buffer's position; null when its length does not fit.
     */
    PayloadBase parsePayload(int type, ByteBuffer buf) {
        if (buf.remaining() < PayloadBase.HEADER_LENGTH) {
            return null;
        }
        int nextPayload = buf.get() & 0xff;
        buf.get(); // reserved
        int payloadLength = buf.getShort() & 0xffff;
        if (payloadLength < PayloadBase.HEADER_LENGTH || payloadLength - PayloadBase.HEADER_LENGTH > buf.remaining()) {
            return null;
        }
        switch (type) {
            case PayloadHash.TYPE:
                return new PayloadHash(nextPayload, payloadLength, buf);
            case PayloadIdentification.TYPE:
                if (payloadLength < PayloadBase.HEADER_LENGTH + 4) {
                    return null;
                }
                return new PayloadIdentification(nextPayload, payloadLength, buf);
            default:
                return new PayloadBase(nextPayload, payloadLength, buf);
        }
    }

    void hashCompare() {
        hashMatched = hashData != null && hashGenerated != null && MessageDigest.isEqual(hashData, hashGenerated);
    }

    public boolean isValid() {
        return isakmpHeader != null && hashMatched;
    }
}
