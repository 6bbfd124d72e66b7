package com.brivono.fs.trframework;

class ServerTimeMessage extends DataElement {

    long timestamp;
    int count;
    int index;

    ServerTimeMessage() {
        super(6);
    }

    @Override
    protected boolean parse() {
        timestamp = BinaryCodec.readUnsignedInt(1, payload, 0);
        count = BinaryCodec.readBcd2(payload, 4);
        index = BinaryCodec.readUnsignedByte(payload, 5);
        return true;
    }
}
