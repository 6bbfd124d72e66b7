package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Reads the data elements of an advertisement's manufacturer data. From the offset on, the elements
 * follow each other as [length = 1 + payload length][type][payload]. Type 1 is a ServerTimeMessage,
 * 2 an IntFieldReader, 3 an ExtendedFieldReader. Other types, and elements whose payload length is
 * not the element's own, are skipped.
 */
final class DataElementParser {

    private DataElementParser() {
    }

    static ArrayList<DataElement> parse(byte[] data, int offset) {
        ArrayList<DataElement> elements = new ArrayList<>();
        int index = offset;
        while (index + 1 < data.length) {
            int length = data[index] & 0xFF;
            if (length == 0 || index + 1 + length > data.length) {
                break;
            }
            DataElement element = create(data[index + 1] & 0xFF);
            if (element != null && element.data.length == length - 1) {
                element.read(data, index + 2);
                elements.add(element);
            }
            index += 1 + length;
        }
        return elements;
    }

    private static DataElement create(int type) {
        switch (type) {
            case 1:
                return new ServerTimeMessage();
            case 2:
                return new IntFieldReader();
            case 3:
                return new ExtendedFieldReader();
            default:
                return null;
        }
    }
}
