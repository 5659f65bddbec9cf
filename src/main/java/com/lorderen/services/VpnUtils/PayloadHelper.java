package com.lorderen.services.VpnUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the hashes IKE (RFC 2409) expects from the peer, with HMAC-SHA256 as the prf and the keys
 * KeyExchangeUtil holds.
 */
public class PayloadHelper {

    private static final PayloadHelper instance = new PayloadHelper();

    public static PayloadHelper getInstance() {
        return instance;
    }

    /**
     * HASH_R = prf(SKEYID, g^xr | g^xi | CKY-R | CKY-I | SAi_b | IDir_b), given IDir_b.
     */
    public byte[] generateHashDataForMainModeMessage(byte[] identificationBody) {
        KeyExchangeUtil keys = KeyExchangeUtil.getInstance();
        return prf(keys.getSkeyId(), keys.getResponderPublicKey(), keys.getInitiatorPublicKey(),
                keys.getResponderCookie(), keys.getInitiatorCookie(), keys.getSaBody(), identificationBody);
    }

    /**
     * Quick mode hash: prf(SKEYID_a, M-ID | data).
     */
    public byte[] generateHashDataForPayload(byte[] messageId, byte[] data) {
        return prf(KeyExchangeUtil.getInstance().getSkeyIdA(), messageId, data);
    }

    private static byte[] prf(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
