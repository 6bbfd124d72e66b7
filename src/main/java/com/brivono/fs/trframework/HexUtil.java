package com.brivono.fs.trframework;

/**
 * Text for logs.
 */
final class HexUtil {

    private HexUtil() {
    }

    /**
     * Null-safe text of any value for a log; byte arrays as hex.
     */
    static String describe(Object value) {
        if (value instanceof byte[]) {
            return StringUtil.toHex((byte[]) value);
        }
        return String.valueOf(value);
    }
}
