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
        timestamp = BinaryCodec.readUnsignedInt(1, data, 0);
        count = BinaryCodec.readBcd2(data, 4);
        index = BinaryCodec.readUnsignedByte(data, 5);
        return true;
    }
}
