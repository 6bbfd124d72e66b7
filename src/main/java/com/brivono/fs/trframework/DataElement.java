package com.brivono.fs.trframework;

/**
 * A fixed-length element of binary data (an advertisement's manufacturer data, a lock reply);
 * the subclass parses it.
 */
abstract class DataElement {

    /** The element's raw bytes. */
    final byte[] data;
    /** Whether the bytes were read and parsed. */
    boolean valid;

    DataElement(int length) {
        data = new byte[length];
    }

    /**
     * Copies the element's bytes from the buffer at offset and parses them; valid stays false if
     * the buffer is too short.
     */
    boolean read(byte[] buffer, int offset) {
        valid = false;
        if (buffer != null && offset >= 0 && buffer.length - offset >= data.length) {
            BinaryCodec.copyBytes(buffer, offset, data, 0, data.length);
            valid = parse();
        }
        return valid;
    }

    protected abstract boolean parse();
}
