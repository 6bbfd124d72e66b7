package com.brivono.fs.trframework;

/**
 * A lock timestamp: 4 bytes, little-endian, seconds since 2000-01-01T00:00Z (the base of
 * BinaryCodec.readDateTime). The value is epoch milliseconds, 0 if it could not be read.
 */
class TimestampReader extends DataElement {

    private static final long BASE = DateTimeUtil.toUtcEpochMillis(2000, 1, 1, 0, 0, 0);

    private long value;

    TimestampReader() {
        super(4);
    }

    @Override
    protected boolean parse() {
        value = BASE + BinaryCodec.readUnsignedInt(0, data, 0) * 1000L;
        return true;
    }

    long getValue() {
        return value;
    }
}
