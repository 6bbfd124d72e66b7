package com.brivono.fs.trframework;

import android.content.ContentValues;

/**
 * ContentValuesHelper helps deal with the quirky ContentValues class.
 * 
 * 
 */
final class ContentValuesHelper {

    /**
     * putIfPresent puts the value into the ContentValues object if the conditions are met.
     * 
     * @param cv
     *            ContentValues instance. Must not be null.
     * @param key
     *            The key. Must not be null.
     * @param value
     *            The value.
     */
    public static void putIfPresent(final ContentValues cv, final String key, final String value) {

        // Although the docs say "Must not be null", a null cv, key or value is tolerated: the call
        // does nothing. The column is then left out of cv rather than written as SQL NULL. To
        // store NULL, call putNull directly.
        if ((cv == null) || (key == null) || (value == null)) {
            return;
        }

        cv.put(key, value);
    }

    /**
     * putIfPresent puts the value into the ContentValues object if the conditions are met.
     * 
     * @param cv
     *            ContentValues instance. Must not be null.
     * @param key
     *            The key. Must not be null.
     * @param value
     *            The value.
     */
    public static void putIfPresent(final ContentValues cv, final String key, final Long value) {

        // Same null rule as the String overload.
        if ((cv == null) || (key == null) || (value == null)) {
            return;
        }

        cv.put(key, value);
    }

    /**
     * putIfPresent puts the value into the ContentValues object if the conditions are met.
     * 
     * @param cv
     *            ContentValues instance. Must not be null.
     * @param key
     *            The key. Must not be null.
     * @param value
     *            The value.
     */
    public static void putIfPresent(final ContentValues cv, final String key, final Integer value) {

        // Same null rule as the String overload.
        if ((cv == null) || (key == null) || (value == null)) {
            return;
        }

        cv.put(key, value);
    }

    /**
     * putIfPresent puts the value into the ContentValues object if the conditions are met.
     * 
     * @param cv
     *            ContentValues instance. Must not be null.
     * @param key
     *            The key. Must not be null.
     * @param value
     *            The value.
     */
    public static void putIfPresent(final ContentValues cv, final String key, final byte[] value) {

        // Only a null array is skipped. An empty array is still put.
        if ((cv == null) || (key == null) || (value == null)) {
            return;
        }

        cv.put(key, value);
    }

    /**
     * putIfPresent puts the value into the ContentValues object if the conditions are met.
     * 
     * @param cv
     *            ContentValues instance. Must not be null.
     * @param key
     *            The key. Must not be null.
     * @param value
     *            The value.
     */
    public static void putIfPresent(final ContentValues cv, final String key, final Double value) {

        // Same null rule as the String overload.
        if ((cv == null) || (key == null) || (value == null)) {
            return;
        }

        cv.put(key, value);
    }

}
