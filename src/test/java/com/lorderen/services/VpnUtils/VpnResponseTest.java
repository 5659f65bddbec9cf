/*
 * Builds encrypted IKE responses from fixed keys and feeds them to ResponseMainModeThird and
 * ResponseQuickModeFirst. Before each test, keys loads the keys, phase-1 data, quick-mode nonce
 * and IV into the KeyExchangeUtil and AlgorithmUtil singletons that the response classes read. The
 * helpers frame payloads, compute the expected HMAC-SHA256 hash, pad, encrypt with AES-CBC and
 * prepend the ISAKMP header. A bad message (a wrong hash or exchange type in Main Mode, a
 * truncated body in Quick Mode) must be refused and leave an empty payload list.
 */
package com.lorderen.services.VpnUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * IKE responses built here with known keys, encrypted with AES-CBC and hashed with HMAC-SHA256 as
 * RFC 2409 says, then parsed and checked by the app's response classes.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnResponseTest {

    /**
     * Each value has its own seed, so its first byte differs from every other field's.
     */
    private static final byte[] SKEYID = bytes(32, 1), SKEYID_A = bytes(32, 2), ENC_KEY = bytes(16, 3), IV = bytes(16, 4);
    private static final byte[] CKY_I = bytes(8, 5), CKY_R = bytes(8, 6), GXI = bytes(64, 7), GXR = bytes(64, 8), SA_I = bytes(40, 9);
    private static final BigInteger NONCE_QM_I = new BigInteger(1, bytes(16, 0x10));

    @Before
    public void keys() {
        KeyExchangeUtil keys = KeyExchangeUtil.getInstance();
        keys.setKeys(SKEYID, SKEYID_A, ENC_KEY);
        keys.setPhase1Data(CKY_I, CKY_R, GXI, GXR, SA_I);
        keys.setNonce(2, NONCE_QM_I);
        AlgorithmUtil.getInstance().setIv(IV);
    }

    @Test
    public void mainModeThirdAcceptsTheResponderHashAndRefusesAWrongOneOrExchange() throws Exception {
        // IDir: type 1 (IPv4 address), protocol 17, port 500, address 192.0.2.1
        byte[] idBody = {1, 17, 0x01, (byte) 0xf4, (byte) 192, 0, 2, 1};
        // Keyed with SKEYID over the responder's and initiator's public values, both cookies, the
        // SA body and the identification body, in that order; the parser must recompute the same
        // bytes.
        byte[] hashR = hmac(SKEYID, GXR, GXI, CKY_R, CKY_I, SA_I, idBody);
        // The identification's next-payload byte chains to the hash, whose 0 ends the chain.
        byte[] payloads = concat(payload(8, idBody), payload(0, hashR));

        ResponseMainModeThird response = new ResponseMainModeThird(message(5, 2, 0, payloads));
        assertTrue(response.isValid());
        PayloadIdentification id = (PayloadIdentification) response.payloadList.get(0);
        assertEquals(1, id.type);
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 1}, id.data);

        // Flipping one bit of the hash must make an otherwise identical message invalid.
        hashR[0] ^= 1;
        assertFalse(new ResponseMainModeThird(message(5, 2, 0, concat(payload(8, idBody), payload(0, hashR)))).isValid());
        // a Quick Mode message (exchange 32) is not the third Main Mode response
        ResponseMainModeThird quick = new ResponseMainModeThird(message(5, 32, 0, payloads));
        assertFalse(quick.isValid());
        assertTrue(quick.payloadList.isEmpty());
    }

    @Test
    public void quickModeFirstChecksHash2AndRefusesATruncatedResponse() throws Exception {
        long messageId = 0x1234abcdL;
        byte[] sa = payload(10, bytes(24, 0x20));
        // The hash below covers SA and Nr as whole payloads with headers, and Ni as
        // BigInteger.toByteArray: its first byte, 16 * 31 = 496, casts to 0xF0, so a zero is
        // prepended, giving 17 bytes.
        byte[] nonceR = payload(0, bytes(16, 0x30));
        // HASH(2) = prf(SKEYID_a, M-ID | Ni_b | SA | Nr)
        byte[] hash2 = hmac(SKEYID_A, ByteBuffer.allocate(4).putInt((int) messageId).array(),
                NONCE_QM_I.toByteArray(), sa, nonceR);
        ByteBuffer message = message(8, 32, messageId, concat(payload(1, hash2), sa, nonceR));

        // duplicate gives the parser its own position and limit, so message.limit() below still
        // gives the full length.
        ResponseQuickModeFirst response = new ResponseQuickModeFirst(message.duplicate());
        assertTrue(response.isValid());
        assertEquals(3, response.payloadList.size());
        // Only payloads after the hash count: SA 28 plus nonce 20 gives 48.
        assertEquals(sa.length + nonceR.length, response.totalLength);

        // Cutting 16 bytes removes one AES block while the header still states the full length.
        ByteBuffer truncated = ByteBuffer.wrap(Arrays.copyOf(message.array(), message.limit() - 16));
        ResponseQuickModeFirst cut = new ResponseQuickModeFirst(truncated);
        assertFalse(cut.isValid());
        assertTrue(cut.payloadList.isEmpty());
    }

    /** ISAKMP header (encryption flag set) followed by the payloads, padded and encrypted. */
    private static ByteBuffer message(int firstPayload, int exchangeType, long messageId, byte[] payloads) throws Exception {
        // NoPadding needs whole 16-byte blocks, so zeros are added: 45 bytes become (45 + 15) / 16
        // * 16 = 48.
        byte[] padded = Arrays.copyOf(payloads, (payloads.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENC_KEY, "AES"), new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(padded);
        // Header: two 8-byte cookies, four single bytes (first payload, version, exchange, flags
        // with 1 for encryption), then 4-byte message ID and 4-byte total length including the
        // header.
        ByteBuffer buf = ByteBuffer.allocate(28 + encrypted.length);
        buf.put(CKY_I).put(CKY_R).put((byte) firstPayload).put((byte) 0x10).put((byte) exchangeType).put((byte) 1)
                .putInt((int) messageId).putInt(28 + encrypted.length).put(encrypted);
        buf.flip();
        return buf;
    }

    private static byte[] payload(int next, byte[] body) {
        // Header: next-payload type, reserved zero, then a 2-byte length including these 4 bytes,
        // so an 8-byte body gives 12.
        return ByteBuffer.allocate(4 + body.length).put((byte) next).put((byte) 0).putShort((short) (4 + body.length)).put(body).array();
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(concat(parts));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Truncated to 8 bits, so seed 5 gives 155 as -101, then 162 as -94.
            bytes[i] = (byte) (seed * 31 + i * 7);
        }
        return bytes;
    }
}
