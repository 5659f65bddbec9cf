package com.lorderen.services.VpnUtils;

import java.math.BigInteger;

/**
 * Holds what the IKE exchange has agreed on so far: the phase 1 values the responder's hash covers,
 * SKEYID and SKEYID_a, the IKE SA's encryption key, the ESP SA's inbound key and the nonces.
 */
public class KeyExchangeUtil {

    private static final KeyExchangeUtil instance = new KeyExchangeUtil();

    private byte[] skeyId;
    private byte[] skeyIdA;
    private byte[] encryptionKey;
    private byte[] inboundEncryptionKey;
    private byte[] initiatorCookie;
    private byte[] responderCookie;
    private byte[] initiatorPublicKey;
    private byte[] responderPublicKey;
    private byte[] saBody;
    private final BigInteger[] nonces = new BigInteger[4];

    public static KeyExchangeUtil getInstance() {
        return instance;
    }

    /**
     * SKEYID, SKEYID_a and the IKE SA's encryption key.
     */
    public void setKeys(byte[] skeyId, byte[] skeyIdA, byte[] encryptionKey) {
        this.skeyId = skeyId;
        this.skeyIdA = skeyIdA;
        this.encryptionKey = encryptionKey;
    }

    /**
     * The values HASH_R covers besides the responder's ID: cookies, both Diffie-Hellman public
     * values and the initiator's SA payload body.
     */
    public void setPhase1Data(byte[] initiatorCookie, byte[] responderCookie, byte[] initiatorPublicKey,
                              byte[] responderPublicKey, byte[] saBody) {
        this.initiatorCookie = initiatorCookie;
        this.responderCookie = responderCookie;
        this.initiatorPublicKey = initiatorPublicKey;
        this.responderPublicKey = responderPublicKey;
        this.saBody = saBody;
    }

    public void setInboundEncryptionKey(byte[] inboundEncryptionKey) {
        this.inboundEncryptionKey = inboundEncryptionKey;
    }

    /**
     * Nonces by exchange step: 0 and 1 the main mode initiator's and responder's, 2 and 3 the quick
     * mode initiator's and responder's.
     */
    public void setNonce(int index, BigInteger nonce) {
        nonces[index] = nonce;
    }

    public BigInteger getNonce(int index) {
        return nonces[index];
    }

    public byte[] getSkeyId() {
        return skeyId;
    }

    public byte[] getSkeyIdA() {
        return skeyIdA;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public byte[] getInboundEncryptionKey() {
        return inboundEncryptionKey;
    }

    public byte[] getInitiatorCookie() {
        return initiatorCookie;
    }

    public byte[] getResponderCookie() {
        return responderCookie;
    }

    public byte[] getInitiatorPublicKey() {
        return initiatorPublicKey;
    }

    public byte[] getResponderPublicKey() {
        return responderPublicKey;
    }

    public byte[] getSaBody() {
        return saBody;
    }
}
