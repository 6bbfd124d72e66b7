package com.brivono.fs.trframework;

/**
 * Text for logs, and string checks.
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

    static boolean isNotEmpty(String s) {
        return !StringUtil.isEmpty(s);
    }
}
