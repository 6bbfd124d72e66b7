/*
 * Decodes a six-byte element into a serial number, a battery level and capability flags.
 */
package com.brivono.fs.trframework;

class ServerTimeMessage extends DataElement {

    long serialNumber;
    int batteryLevel;
    int capabilityFlags;

    ServerTimeMessage() {
        // Six bytes: the serial number starts at offset 0, and offsets 4 and 5 hold the BCD
        // battery level and the flags byte.
        super(6);
    }

    @Override
    protected boolean parse() {
        serialNumber = BinaryCodec.readUnsignedInt(1, data, 0);
        batteryLevel = BinaryCodec.readBcd2(data, 4);
        capabilityFlags = BinaryCodec.readUnsignedByte(data, 5);
        return true;
    }
}
