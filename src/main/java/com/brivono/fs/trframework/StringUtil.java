package com.brivono.fs.trframework;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Text helpers. Text and bytes convert as UTF-8; encodeBytes and decodeBytes convert bytes to
 * Base64 text and back (decoding skips characters outside the Base64 alphabet, such as a GUID's
 * dashes).
 */
final class StringUtil {

    private StringUtil() {
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static byte[] toBytes(String s) {
        return s != null ? s.getBytes(StandardCharsets.UTF_8) : null;
    }

    static String toText(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    static String bytesToString(byte[] bytes) {
        return toText(bytes, 0, bytes.length);
    }

    /**
     * A fixed-width text field: the text ends at the first zero byte.
     */
    static String decode(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) {
            end++;
        }
        return toText(bytes, offset, end - offset);
    }

    static String encodeBytes(byte[] bytes) {
        return bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null;
    }

    /**
     * @return the decoded bytes, or null for null or text that is not Base64.
     */
    static byte[] decodeBytes(String s) {
        try {
            return s != null ? Base64.decode(s, Base64.DEFAULT) : null;
        } catch (IllegalArgumentException e) {
            Logger.log(StringUtil.class, "decodeBytes", e);
            return null;
        }
    }

    /**
     * Upper-case hex of the bytes, or null for null.
     */
    static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The low 16 bits in binary, for logs.
     */
    static String toBinary(int value) {
        return padLeft(Integer.toBinaryString(value & 0xFFFF), '0', 16);
    }

    static String zeroPad(int value, int width) {
        return padLeft(String.valueOf(value), '0', width);
    }

    static String padLeft(String s, char c, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    /**
     * Cuts the text to at most length characters.
     */
    static String ensureLength(String s, int length) {
        return s.length() > length ? s.substring(0, length) : s;
    }

    static String join(String[] parts, String separator) {
        return parts != null ? String.join(separator, parts) : "";
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }
}
