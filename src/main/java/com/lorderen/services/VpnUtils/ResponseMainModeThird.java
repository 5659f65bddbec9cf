/*
 * Parses a decrypted main mode reply with exchange type 2 by following its payload chain. An
 * identification payload sets hashGenerated from its body, and a hash payload stores hashData and
 * compares at once, so the identification payload must come before the hash payload. isValid needs
 * a header, at least two payloads and a matched hash.
 */
package com.lorderen.services.VpnUtils;

import com.lorderen.Utils.Utils;

import java.nio.ByteBuffer;

public class ResponseMainModeThird extends  ResponseDecryptBase {

	public ResponseMainModeThird(ByteBuffer buf) {
		super(buf);
	}

	boolean isDataValid() {
		return super.isDataValid() && isakmpHeader.exchangeType ==  2;
	}

	void parseData(ByteBuffer buf) {
		// Stops when the next payload type is zero or parsePayload returns null.
		while (next > 0 ) {
			PayloadBase payload = parsePayload(next,buf);
			if ( payload == null )
				break;
			payloadList.add(payload);
			next = payload.nextPayload;
			if ( payload instanceof PayloadIdentification )
				generateHash( (PayloadIdentification) payload );
			if ( payload instanceof PayloadHash ) {
				hashData = ((PayloadHash) payload).hashData;
				hashCompare();
			}
		}
	}

	void generateHash(PayloadIdentification payload) {
		// identification payload body without the generic header: type, DOI data, then the data
		int len = 4 + payload.data.length;
		byte[] dataForHash = new byte[len];
		System.arraycopy(Utils.toBytes(payload.type, 1),0,dataForHash,0,1);
		System.arraycopy(payload.doiData,0,dataForHash,1,3);
		// For 8 bytes of data the buffer is 12 bytes, with the data at offsets 4 to 11.
		System.arraycopy(payload.data,0,dataForHash,4,payload.data.length);

		hashGenerated = PayloadHelper.getInstance().generateHashDataForMainModeMessage( dataForHash );
	}

	boolean prepareIV()			{
		return true;
	}

	public boolean isValid() {
		return isakmpHeader!=null && payloadList.size() >= 2 && hashMatched;
	}
}
