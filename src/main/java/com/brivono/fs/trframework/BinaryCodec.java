package com.brivono.fs.trframework;

/**
 * BinaryCodec reads/write various data types to/from binary arrays. A byte order of 0 selects little-endian, any
 * other value big-endian.
 * 
 * 
 */
final class BinaryCodec {

    /**
     * readByte reads the byte value at the specified index of the byte array. FYI: this may be sign-extended.
     * 
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     * @return The byte value.
     */
    public final static byte readByte(final byte[] buffer, final int start) {

        // Signed result: 0xFF comes back as -1. Use readUnsignedByte for 0..255.
        return buffer[start];
    }

    /**
     * readUnsignedByte reads an unsigned byte.
     * 
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     * @return The unsigned byte.
     */
    public final static int readUnsignedByte(final byte[] buffer, final int start) {

        int result = 0;

        // The 0xFF mask drops sign extension, so 0xFF reads as 255.
        result |= (buffer[start + 0] & 0xFF) << 0;

        return result;
    }

    /**
     * readShort reads an unsigned 2 byte value.
     * 
     * @param byteOrder
     *            The byte order to use.
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     * @return The value.
     */
    public final static int readShort(final int byteOrder, final byte[] buffer, final int start) {

        // Result is always 0..65535, never negative, despite the name.
        int result = 0;

        // Byte order 0 is little-endian. Bytes {0x34, 0x12} read as 0x1234 (4660); any other order
        // reads 0x3412.
        if (byteOrder == 0) {
            result |= (buffer[start + 0] & 0xFF) << 0;
            result |= (buffer[start + 1] & 0xFF) << 8;
        } else {
            result |= (buffer[start + 1] & 0xFF) << 0;
            result |= (buffer[start + 0] & 0xFF) << 8;
        }

        return result;
    }

    /**
     * readUnsignedInt reads an unsigned int value. FYI: this converts the unsigned int to a signed long.
     * 
     * @param byteOrder
     *            The byte order to use.
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     * @return The value.
     */
    public final static long readUnsignedInt(final int byteOrder, final byte[] buffer, final int start) {

        long result = 0;

        if (byteOrder == 0) {
            // Masking with 0xFFL keeps the math in long, so the shift by 24 cannot turn negative.
            // {0xFF, 0xFF, 0xFF, 0xFF} reads 4294967295.
            result |= (buffer[start + 0] & 0xFFL) << 0;
            result |= (buffer[start + 1] & 0xFFL) << 8;
            result |= (buffer[start + 2] & 0xFFL) << 16;
            result |= (buffer[start + 3] & 0xFFL) << 24;
        } else {
            result |= (buffer[start + 3] & 0xFFL) << 0;
            result |= (buffer[start + 2] & 0xFFL) << 8;
            result |= (buffer[start + 1] & 0xFFL) << 16;
            result |= (buffer[start + 0] & 0xFFL) << 24;
        }

        // keep only the low 32 bits so the unsigned value
        // fits in a positive long.
        result &= 0xFFFFFFFFL;

        return result;
    }

    /**
     * readBcd2 reads a 1-byte (2 digit) BCD-encoded value.
     * 
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     * @return The BCD value.
     */
    public final static int readBcd2(final byte[] buffer, final int start) {

        int result = 0;

        final int FACTOR1 = 10;
        final int FACTOR0 = 1;
        final int MASK0 = 0x0F; // 00001111
        final int SHIFT0 = 0;
        final int MASK1 = 0xF0; // 11110000
        final int SHIFT1 = 4;

        // Each nibble is one decimal digit: 0x42 gives 42. Nibbles above 9 are not checked, so
        // 0x1F gives 1*10 + 15 = 25.
        result += ((buffer[start] & MASK1) >> SHIFT1) * FACTOR1;
        result += ((buffer[start] & MASK0) >> SHIFT0) * FACTOR0;

        return result;
    }

    /**
     * readBcd4 reads a 2-byte BCD-encoded value.
     * 
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     * @return The BCD value.
     */
    public final static int readBcd4(final byte[] buffer, final int start) {

        int result = 0;

        final int MASK0 = 0x0F;
        final int SHIFT0 = 0;
        final int MASK1 = 0xF0;
        final int SHIFT1 = 4;

        int index = 0;

        // Digits always run high nibble of the first byte first, with no byte order: {0x12, 0x34}
        // gives 1234.
        result += ((buffer[start + index] & MASK1) >> SHIFT1) * 1000;
        result += ((buffer[start + index] & MASK0) >> SHIFT0) * 100;
        index++;
        result += ((buffer[start + index] & MASK1) >> SHIFT1) * 10;
        result += ((buffer[start + index] & MASK0) >> SHIFT0) * 1;

        return result;
    }

    /**
     * copyBytes copies the array to a new array without changing the bits.
     * 
     * @param input
     *            The input array.
     * @param startIndex
     *            The index within the input array to start reading.
     * @param output
     *            The output array.
     * @param outputIndex
     *            Destination index within the output array to start writing.
     * @param length
     *            The length of data to copy.
     */
    public final static int copyBytes(final byte[] input, final int startIndex, final byte[] output,
            final int outputIndex, final int length) {

        // Returns the length so callers can add it to a running offset.
        System.arraycopy(input, startIndex, output, outputIndex, length);

        return length;
    }

    /**
     * readUnsignedInt24 reads an unsigned 3 byte int.
     * 
     * @param byteOrder
     *            The byte order to use.
     * @param buffer
     *            The input array.
     * @param start
     *            The starting index within the array.
     */
    public final static int readUnsignedInt24(final int byteOrder, final byte[] buffer, final int start) {

        // Copying exactly 3 bytes satisfies readUnsignedInt24Array's length check. A start too
        // close to the end throws from arraycopy instead of returning 0.
        byte[] three = new byte[3];
        copyBytes(buffer, start, three, 0, three.length);
        return readUnsignedInt24Array(byteOrder, three);
    }

    /**
     * writeByte writes a byte value.
     * 
     * @param buffer
     *            The output array.
     * @param start
     *            The index in the output array to start writing.
     * @param value
     *            The value to write.
     * @return Number of written bytes.
     */
    public final static int writeByte(final byte[] buffer, final int start, final byte value) {

        buffer[start] = value;

        return 1;
    }

    /**
     * writeUnsignedByte writes an unsigned byte.
     * 
     * @param buffer
     *            The output array.
     * @param start
     *            The index in the output array to start writing.
     * @param value
     *            The value to write. Must be 0 - 0xFF.
     * @return Number of written bytes.
     */
    public final static int writeUnsignedByte(final byte[] buffer, final int start, final int value)
            throws IllegalArgumentException {

        // Negative input is rejected, so a byte like 0xFF must be passed as 255, not -1.
        if (value < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0, '<'));
        }
        if (value > 0xFF) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0xFF, '>'));
        }

        buffer[start] = (byte) (value & 0xFF);

        return 1;
    }

    /**
     * writeShort writes an unsigned 2 byte int.
     * 
     * @param byteOrder
     *            The byte order to use.
     * @param buffer
     *            The output array.
     * @param start
     *            The index in the output array to start writing.
     * @param value
     *            The value to write. Must be 0 - 0xFFFF
     * @return Number of written bytes.
     */
    public final static int writeShort(final int byteOrder, final byte[] buffer, final int start, final int value)
            throws IllegalArgumentException {

        if (value < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0, '<'));
        }
        if (value > 0xFFFF) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0xFFFF, '>'));
        }

        // 0x1234 with order 0 writes {0x34, 0x12}; any other order writes {0x12, 0x34}.
        if (byteOrder == 0) {
            buffer[start + 0] = (byte) ((value & 0x00FF) >> 0);
            buffer[start + 1] = (byte) ((value & 0xFF00) >> 8);
        } else {
            buffer[start + 1] = (byte) ((value & 0x00FF) >> 0);
            buffer[start + 0] = (byte) ((value & 0xFF00) >> 8);
        }

        return 2;
    }

    /**
     * writeUnsignedInt writes an unsigned 4 byte int (as a long).
     * 
     * @param byteOrder
     *            The byte order to use.
     * @param buffer
     *            The output array.
     * @param start
     *            The index in the output array to start writing.
     * @param value
     *            The value to write.
     * @return Number of written bytes.
     */
    public final static int writeUnsignedInt(final int byteOrder, final byte[] buffer, final int start, final long value)
            throws IllegalArgumentException {

        if (value < 0) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0, '<'));
        }
        if (value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException(outOfBoundsMessage(value, 0xFFFFFFFFL, '>'));
        }

        // Range checked above, so 0xFFFFFFFF writes four 0xFF bytes with no sign issues.
        if (byteOrder == 0) {
            buffer[start + 0] = (byte) ((value & 0x000000FFL) >> 0);
            buffer[start + 1] = (byte) ((value & 0x0000FF00L) >> 8);
            buffer[start + 2] = (byte) ((value & 0x00FF0000L) >> 16);
            buffer[start + 3] = (byte) ((value & 0xFF000000L) >> 24);
        } else {
            buffer[start + 3] = (byte) ((value & 0x000000FFL) >> 0);
            buffer[start + 2] = (byte) ((value & 0x0000FF00L) >> 8);
            buffer[start + 1] = (byte) ((value & 0x00FF0000L) >> 16);
            buffer[start + 0] = (byte) ((value & 0xFF000000L) >> 24);
        }

        return 4;
    }

    /**
     * writeString writes a string of length into the destination index, NULL filling with the specified length.
     * 
     * @param buffer
     *            The output array.
     * @param start
     *            The index in the output array to start writing.
     * @param source
     *            The source string.
     * @param length
     *            The length to write.
     * @return Number of written bytes.
     */
    public final static int writeString(final byte[] buffer, final int start, final String source, final int length) {

        // clear our buffer first
        clearBytes(buffer, start, length);

        byte[] converted = StringUtil.toBytes(source);

        // A null conversion leaves the whole field zero-filled. A longer source is cut to length,
        // and a shorter one is followed by zeros.
        if (converted != null) {

            int copyLength = converted.length;

            // make sure to not write more than the specified length.
            if (copyLength > length) {
                copyLength = length;
            }

            System.arraycopy(converted, 0, buffer, start, copyLength);
        }

        // Always the field width, not the source length, so fixed-width layouts advance the same
        // for every string.
        return length;
    }

    /**
     * clearBytes clears the specified bytes.
     * 
     * @param buffer
     *            The output array.
     * @param start
     *            The index in the output array to start writing.
     * @param length
     *            The length to write.
     */
    public final static void clearBytes(final byte[] buffer, final int start, final int length) {

        // No bounds check: start + length past the end of the buffer throws.
        int maximum = start + length;

        for (int i = start; i < maximum; i++) {

            buffer[i] = (byte) 0;
        }
    }

    /**
     * readString reads a string of length from the specified index.
     * 
     * @param buffer
     *            The input array.
     * @param start
     *            The index within the buffer to begin looking for the string.
     * @param length
     *            The length of the string to read.
     * @return The string.
     */
    public final static String readString(final byte[] buffer, final int start, final int length) {

        return StringUtil.decode(buffer, start, length);
    }

    /**
     * rotateBits rotates the bits of an array.
     * 
     * @param buffer
     *            The input buffer.
     * @param shiftCount
     *            The number of bits to shift.
     * @return An shifted array.
     */
    public final static byte[] rotateBits(final byte[] buffer, final int shiftCount) {

        byte[] output = new byte[buffer.length];

        // Rotates left by shiftCount bits across the whole array: leading bytes wrap to the end.
        // Requires shiftCount / 8 <= buffer.length, since otherwise the copy lengths go negative.
        if ((shiftCount / 8) > 0) {
            // do the easy byte shift.
            System.arraycopy(buffer, shiftCount / 8, output, 0, buffer.length - (shiftCount / 8));
            // Whole-byte part: {A, B, C} rotated by 8 becomes {B, C, A}.
            System.arraycopy(buffer, 0, output, buffer.length - (shiftCount / 8), shiftCount / 8);

        } else {
            // no byte shifts, so just move the data to our local array.
            System.arraycopy(buffer, 0, output, 0, buffer.length);
        }

        // do we have any remaining bit shifts?
        final int shift = shiftCount % 8;
        // With shift 0, inverse is 8, and a 0..255 value shifted right by 8 is 0, so the bytes
        // pass through unchanged.
        final int inverse = 8 - shift;

        // keep track of the 0th byte before we start shifting the array.
        final byte firstByte = output[0];

        // do our bitwise shift
        for (int i = 0; i < (output.length - 1); i++) {
            // output[0] is overwritten here on the first pass, which is why its old value was
            // saved for the wrap into the last byte. Example: {0x01, 0x80} by 1 gives {0x03,
            // 0x00}.
            output[i] = (byte) (((((short) (output[i] & 0xff)) << shift) | (short) (output[i + 1] & 0xff) >> inverse) & 0xFF);
        }

        // take care of the last byte here, the last two bytes figure into this calculation
        output[output.length - 1] =
                                    (byte) (((((short) firstByte & 0xff) >> inverse) | (short) (output[output.length - 1] & 0xff) << shift) & 0xFF);

        return output;
    }

    /**
     * Builds the message for a value outside its allowed range.
     * 
     * @param i
     *            The offending value.
     * @param c
     *            The bound that was crossed.
     * @param b
     *            The comparison character.
     * @return The message.
     */
    private final static String outOfBoundsMessage(final long i, final long c, final char b) {

        // Example: writing 256 as an unsigned byte yields "Data out of bounds, 256 > 255".
        return "Data out of bounds, " + String.valueOf(i) + " " + b + " " + String.valueOf(c);

    }

    /**
     * readUnsignedInt24Array reads a 3 byte unsigned int.
     * 
     * @param byteOrder
     *            The byte order to use.
     * @param buffer
     *            The input array.
     * @return The value.
     */
    public final static int readUnsignedInt24Array(final int byteOrder, final byte[] buffer) {

        // Null or a length other than 3 returns 0, which cannot be told apart from a stored zero.
        if (buffer == null || buffer.length != 3) {
            return 0;
        }

        int result = 0;

        if (byteOrder == 0) {
            result |= (buffer[0] & 0xFF) << 0;
            result |= (buffer[1] & 0xFF) << 8;
            result |= (buffer[2] & 0xFF) << 16;
        } else {
            result |= (buffer[2] & 0xFF) << 0;
            result |= (buffer[1] & 0xFF) << 8;
            result |= (buffer[0] & 0xFF) << 16;
        }

        // The top byte is always zero, so the result is 0..16777215.
        result &= 0x00FFFFFF;

        return result;
    }

    /**
     * padToBlockSize zero-pads a byte array to a multiple of the block length.
     * 
     * @param input
     *            The source byte array.
     * @param cipher
     *            An array whose length is the block size.
     * @return A zero-padded array.
     */
    public final static byte[]
            padToBlockSize(final byte[] input, final byte[] cipher) {

        final byte[] result;

        // The cipher array must be non-empty; only its length is used. 20 bytes with 16-byte
        // blocks gives 32, 16 gives 16, and an empty input gives an empty array.
        if (input != null) {

            int clearLength = input.length;
            final int cipherLength = cipher.length;

            // how many blocks of data?
            final int blockCount = clearLength / cipherLength;

            if ((clearLength % cipherLength) != 0) {
                // add an additional block for the remainder of data.
                clearLength = (blockCount + 1) * cipherLength;
            } else {
                // just use the blocks as is.
                clearLength = blockCount * cipherLength;
            }

            // allocate our output array.
            result = new byte[clearLength];

            // zero fill the output array.
            BinaryCodec.clearBytes(result, 0, result.length);

            // copy the actual data to our output array.
            BinaryCodec.copyBytes(input, 0, result, 0, input.length);
        } else {

            // Input was null.
            result = null;
        }

        // return our zero padded array.
        return result;
    }

    public static final long readDateTime(final byte[] data, final int start) {

        // time values are represented as 1/16th of a minute.
        long timeTicks = BinaryCodec.readShort(0, data, start);
        // Both words are little-endian. dayTicks counts whole days from the base below, and
        // timeTicks counts 1/16 minute, i.e. 3750 ms each.
        final long dayTicks = BinaryCodec.readShort(0, data, start + 2);

        // January 1, 2000 00:00:00
        long milliseconds = DateTimeUtil.toUtcEpochMillis(2000, 1, 1, 0, 0, 0);
        // add the whole days.
        milliseconds += ((24 /* hours */* dayTicks * 60 /* minutes */* 60 /* seconds */* 1000/* milliseconds */));
        // convert 1/16ths of a minute to milliseconds.
        milliseconds += ((timeTicks / 16.0 * 60 /* seconds */* 1000 /* milliseconds */));

        final String time = DateTimeUtil.formatUtcIso(milliseconds);
        Logger.debug(BinaryCodec.class, "rtcTimeAtIndex", "DayTicks: " + dayTicks + ", TimeTicks: " + timeTicks
                                                        + ", Time: " + time);

        return milliseconds;
    }

    static long readTimestamp(final byte[] packet, final int start) {

        // A new reader per call, so calls share no state.
        final TimestampReader reader = new TimestampReader();
        reader.read(packet, start);
        return reader.getValue();
    }

    public final static boolean hasFlag(final int flags, final int test) {

        // True only when every bit of test is set, and always true for test 0. Flags 0b0110 passes
        // test 0b0010 but fails 0b0011.
        return (flags & test) == test;
    }
}
