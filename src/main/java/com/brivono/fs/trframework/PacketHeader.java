/*
 * Decodes the header of a binary packet into public fields, reading from byte 8 onward with a
 * running index whose advance depends on the flags. The low three flag bits give a padding length,
 * and flags 8, 16, 32 and 64 each gate an optional field. Each field that is present shifts the
 * position of the fields after it. parseHeader clears nothing, so values from an earlier parse
 * stay in place when their flag is absent.
 */
package com.brivono.fs.trframework;

/**
 * Parses a packet header.
 */
final class PacketHeader {

    public final byte[] shortBytes = new byte[2];
    public final byte[] intBytes = new byte[4];
    public int messageType;
    public int subType;
    public int flags;
    public byte[] padding;
    public int paddingLength;
    public boolean hasStartOffset;
    public int startOffsetSlots;
    public int endOffsetSlots;
    public long startTime;
    public long endTime;
    public boolean hasShortBytes;
    public boolean hasExtraByte;
    public int extraByte;
    public boolean hasRecordType;
    public char recordType;
    public String textValue;
    public byte[] dataBytes;

    /**
     * Parses a message header.
     */
    protected void parseHeader(byte[] packetBytes) {
        int index;
        long referenceEpoch;

        // Bytes 0 to 7 are not read here.
        index = 8;

        referenceEpoch = DateTimeUtil.toLocalEpochMillis(2000, 1, 1, 0, 0, 0);
        messageType = BinaryCodec.readUnsignedByte(packetBytes, index++);
        subType = BinaryCodec.readByte(packetBytes, index++);
        flags = BinaryCodec.readUnsignedByte(packetBytes, index++);

        // Yields 0 to 7 padding bytes; for example, flags 11 gives 3 padding bytes and also sets
        // flag 8.
        paddingLength = flags & 7;
        if (paddingLength > 0) {
            padding = new byte[paddingLength];
            index += BinaryCodec.copyBytes(packetBytes, index, padding, 0, padding.length);
        }

        // offsets are counted in 15 minute slots since the reference epoch
        hasStartOffset = BinaryCodec.hasFlag(flags, 8);
        if (hasStartOffset) {
            startOffsetSlots = BinaryCodec.readUnsignedInt24(1, packetBytes, index);
            index += 3;
            startTime = referenceEpoch + startOffsetSlots * 15L * 60L * 1000L;
        }

        endOffsetSlots = BinaryCodec.readUnsignedInt24(1, packetBytes, index);
        index += 3;

        // This is read whether or not flag 8 is set. For example, 4 slots give 4 × 900,000 ms,
        // which is one hour after the reference epoch.
        endTime = referenceEpoch + (endOffsetSlots * 15L * 60L * 1000L);

        hasShortBytes = BinaryCodec.hasFlag(flags, 16);
        if (hasShortBytes) {
            index += BinaryCodec.copyBytes(packetBytes, index, shortBytes, 0, shortBytes.length);
        }

        hasExtraByte = BinaryCodec.hasFlag(flags, 32);
        if (hasExtraByte) {
            index += BinaryCodec.copyBytes(packetBytes, index, intBytes, 0, intBytes.length);
            // Four bytes go to intBytes before this single byte is read.
            extraByte = BinaryCodec.readUnsignedByte(packetBytes, index++);
        }

        hasRecordType = BinaryCodec.hasFlag(flags, 64);
        if (hasRecordType) {
            recordType = (char) BinaryCodec.readUnsignedByte(packetBytes, index++);
            switch (recordType) {
                case 'A':
                    // Reads 18 bytes but does not advance index.
                    textValue = BinaryCodec.readString(packetBytes, index, 18);
                    break;
                case 'D':
                    // Takes every byte from the index to the end except the last four.
                    dataBytes = new byte[packetBytes.length - index - 4];
                    BinaryCodec.copyBytes(packetBytes, index, dataBytes, 0, dataBytes.length);
                    break;
            }
        }
    }
}
