/*
 * Decodes an int value at offset 0 of an element, two bytes by default, or a length that
 * subclasses pass in.
 */
package com.brivono.fs.trframework;

class IntFieldReader extends DataElement {
    int value;

    IntFieldReader() {
        super(2);
    }

    IntFieldReader(int lenght) {
        super(lenght);
    }

    @Override
    protected boolean parse() {

        value = BinaryCodec.readShort(1, this.data, 0);
        return true;
    }
}
