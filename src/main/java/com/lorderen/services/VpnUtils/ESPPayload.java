/*
 * Decrypts an ESP packet and copies out its inner payload. The packet's IV is set on the shared
 * AlgorithmUtil instance before aesDecryptData runs with the KeyExchangeUtil inbound key, so that
 * order matters.
 */
package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;

public class ESPPayload {

    private static final String TAG = ESPPayload.class.getSimpleName();

    public static final int ICV_SIZE=16;
    public byte[] spi;
    public int sequence;
    public byte[] Iv;
    public byte[] encryptedData;
    public byte[] payload;
    public byte[] padLength;
    public byte[] nextHeader;

    public  byte[] ICV;
    public byte[] decryptedData;




    public ESPPayload(ByteBuffer packet){

        int totalLen=packet.limit();

        //get iv, skipping SPI and sequence number

        packet.position(8);
        Iv = new byte[16];
        packet.get(Iv,0,16);
        //initialize Algorithm with Iv.
        AlgorithmUtil algorithmUtil=AlgorithmUtil.getInstance();
        algorithmUtil.setIv(Iv);
        // The encrypted data starts at offset 24, and the final 12 bytes are left unread; for
        // example, a 100-byte packet gives 64 encrypted bytes.
        int encryptedLength = totalLen-36;
        encryptedData=new byte[encryptedLength];
        packet.get(encryptedData,0,encryptedData.length);

        KeyExchangeUtil keyExchangeUtil=KeyExchangeUtil.getInstance();
        decryptedData = algorithmUtil.aesDecryptData(keyExchangeUtil.getInboundEncryptionKey(),encryptedData);
        // Drops the trailing pad-length and next-header bytes plus the padding. For example, 64
        // decrypted bytes with 6 at index 62 leave a 56-byte payload.
        int payloadLen = decryptedData.length-2-decryptedData[decryptedData.length-2];
        payload=new byte[payloadLen];
        System.arraycopy(decryptedData,0,payload,0,payloadLen);
    }

}
