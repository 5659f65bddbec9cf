/*
 * Reads one type-length-value attribute from the buffer's current position and advances the
 * position past it. A set top type bit means the attribute has a fixed two-byte value and no
 * length field.
 */
package com.lorderen.services.VpnUtils;

import java.nio.ByteBuffer;

public class DataAttribute {

    public int totalLength;
    public short type;
    public int attLength;
    public byte[] value;

    public static final int FLAG = 0x8000;

    public DataAttribute(ByteBuffer packet) {
        this.type = packet.getShort();
        // type and length fields are two bytes each
        if (this.isValue()) {
            this.attLength = 2;
            this.totalLength = 2 + this.attLength;
        } else {
            this.attLength = packet.getShort();
            this.totalLength = 2 + 2 + this.attLength;
        }
        this.value=new byte[attLength];
        packet.get(this.value,0,attLength);
    }

    private boolean isValue() {
        // A type of 0x800E passes this test, giving attLength 2 and totalLength 4.
        return (this.type & FLAG) == FLAG;
    }
}
