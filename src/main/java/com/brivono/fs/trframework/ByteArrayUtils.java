package com.brivono.fs.trframework;

class ByteArrayUtils {

    public static byte[] subArray(final byte[] input, final int offset, final int length) {

        // Any request outside the array returns null instead of throwing. A zero length at a valid
        // offset gives an empty array, e.g. offset 3, length 0 on a 3-byte input.
        if ((input == null) || (offset < 0) || (length < 0) || ((offset + length) > input.length)) {

            return null;
        }

        byte[] result = new byte[length];

        System.arraycopy(input, offset, result, 0, length);

        return result;
    }

    public static byte[] copy(byte[] input) {
        if (input == null) {
            return null;
        }
        // Always a new array; an empty input gives a new empty array.
        return ByteArrayUtils.subArray(input, 0, input.length);
    }

    /**
     * Returns true if bytes is null or empty (length==0)
     * 
     * @param bytes
     *            The byte array.
     * @return True if bytes is empty.
     */
    public static boolean isEmpty(final byte[] bytes) {
        return (bytes == null) || (bytes.length == 0);
    }

    /**
     * Returns true if bytes is not null or empty (length > 0)
     * 
     * @param bytes
     *            The byte array.
     * @return True if bytes has values.
     */
    public static boolean isNotEmpty(final byte[] bytes) {
        return (bytes != null) && (bytes.length > 0);
    }
}
