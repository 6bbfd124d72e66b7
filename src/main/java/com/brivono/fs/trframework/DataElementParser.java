package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Splits a broker advertisement's manufacturer data into typed data elements (such as
 * ServerTimeMessage), each read and parsed.
 * <p>
 * Placeholder: the element framing is written by issue 12, together with the lock stand-in.
 */
final class DataElementParser {

    private DataElementParser() {
    }

    static ArrayList<DataElement> parse(byte[] data, int offset) {
        throw UUPeripheral.notYet();
    }
}
