/*
 * Parses a quick mode reply with exchange type 32. The base parse runs first, then the hash is
 * generated and compared. The hash takes the message ID and the initiator nonce.
 */
package com.lorderen.services.VpnUtils;

import com.lorderen.Utils.Utils;

import java.nio.ByteBuffer;

public class ResponseQuickModeFirst extends ResponseDecryptBase {
	public ResponseQuickModeFirst(ByteBuffer buf) {
		super(buf);
	}

	boolean isDataValid() {
		return super.isDataValid() && isakmpHeader.exchangeType ==  32;
	}

	void parseData(ByteBuffer buf) {
		super.parseData(buf);
		generateHash();
		hashCompare();
	}

	void generateHash() {
		byte[] initiatorNonce = KeyExchangeUtil.getInstance().getNonce(2).toByteArray();
		// The hash input is the quick mode initiator's nonce followed by totalLength bytes of
		// decrypted payload data.
		byte[] dataForHash = new byte[initiatorNonce.length+totalLength];
		System.arraycopy(initiatorNonce,0,dataForHash,0,initiatorNonce.length);
		// The first 36 decrypted bytes are skipped, so a 16-byte nonce and a totalLength of 40
		// give a 56-byte input.
		System.arraycopy(decryptedData,36,dataForHash,initiatorNonce.length,totalLength);
		hashGenerated = PayloadHelper.getInstance().generateHashDataForPayload(Utils.toBytes(isakmpHeader.messageId,4),dataForHash);
	}

	boolean prepareIV()			{
		return true;
	}

	public boolean isValid() {
		return super.isValid();
	}
}
