/*
 * Reads a 12-byte element as a value decoded at offset 0, followed by ten raw bytes.
 */
package com.brivono.fs.trframework;

class ExtendedFieldReader extends IntFieldReader {
    final byte[] buffer = new byte[10];

    ExtendedFieldReader() {
        super(12);
    }

    @Override
    protected boolean parse() {
        value = BinaryCodec.readShort(1, data, 0);
        // Copies bytes 2 through 11, so 2 + 10 ends exactly at the 12-byte length.
        BinaryCodec.copyBytes(data, 2, buffer, 0, buffer.length);
        return true;
    }
}
