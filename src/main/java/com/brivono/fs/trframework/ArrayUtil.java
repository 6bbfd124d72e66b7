/*
 * Copies a list of strings into a new String array with the same order, for callers that need an
 * array.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Array helpers.
 */
final class ArrayUtil {

    private ArrayUtil() {
    }

    static String[] toStringArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }
}
