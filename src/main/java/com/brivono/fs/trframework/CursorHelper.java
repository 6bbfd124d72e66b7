package com.brivono.fs.trframework;

import android.database.Cursor;

/**
 * CursorHelper helps deal with the quirky Cursor class.
 * 
 * 
 */
final class CursorHelper {

    /**
     * getInteger gets the specified integer. NULL if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @return NULL if missing.
     */
    public static Integer getInteger(final Cursor c, final String columnName) {

        // Null covers four cases that callers cannot tell apart: an unknown column, a SQL NULL, a
        // null cursor and a null column name.
        return CursorHelper.getIntegerOrDefault(c, columnName, null);
    }

    /**
     * getIntegerOrDefault gets the specified integer. DefaultValue if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @param defaultValue
     *            Default value.
     * @return DefaultValue if missing.
     */
    public static Integer getIntegerOrDefault(final Cursor c, final String columnName, final Integer defaultValue) {

        // Against the documented precondition, a null cursor or column name returns the default
        // instead of throwing.
        if ((c == null) || (columnName == null)) {
            return defaultValue;
        }

        // getColumnIndex gives -1 for an unknown column. The index check below maps that to the
        // default instead of reading at -1.
        final int index = c.getColumnIndex(columnName);
        // isNull is tested first because reading a NULL through getInt has no defined result.
        // Checking first maps NULL to the default rather than to something like 0.
        if ((index >= 0) && (c.isNull(index) == false)) {
            // Reads from the cursor's current row, so the caller must already have positioned it.
            return c.getInt(index);
        }

        return defaultValue;
    }

    /**
     * getLong gets the specified long. NULL if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @return NULL if missing.
     */
    public static Long getLong(final Cursor c, final String columnName) {

        // Null for an unknown column, a SQL NULL, or null arguments.
        return CursorHelper.getLongOrDefault(c, columnName, null);
    }

    /**
     * getLongOrDefault gets the specified long. DefaultValue if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @param defaultValue
     *            Default value.
     * @return DefaultValue if missing.
     */
    public static Long getLongOrDefault(final Cursor c, final String columnName, final Long defaultValue) {

        if ((c == null) || (columnName == null)) {
            return defaultValue;
        }

        final int index = c.getColumnIndex(columnName);
        // Same unknown-column and NULL handling as getIntegerOrDefault.
        if ((index >= 0) && (c.isNull(index) == false)) {
            return c.getLong(index);
        }

        return defaultValue;
    }

    /**
     * getDouble gets the specified double. NULL if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @return NULL if missing.
     */
    public static Double getDouble(final Cursor c, final String columnName) {

        // Null for an unknown column, a SQL NULL, or null arguments.
        return CursorHelper.getDoubleOrDefault(c, columnName, null);
    }

    /**
     * getDoubleOrDefault gets the specified double. DefaultValue if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @param defaultValue
     *            Default value.
     * @return DefaultValue if missing.
     */
    public static Double getDoubleOrDefault(final Cursor c, final String columnName, final Double defaultValue) {

        if ((c == null) || (columnName == null)) {
            return defaultValue;
        }

        final int index = c.getColumnIndex(columnName);
        // Same unknown-column and NULL handling as getIntegerOrDefault.
        if ((index >= 0) && (c.isNull(index) == false)) {
            return c.getDouble(index);
        }

        return defaultValue;
    }

    /**
     * getBlob gets the specified blob. NULL if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @return NULL if missing.
     */
    public static byte[] getBlob(final Cursor c, final String columnName) {

        // Null for an unknown column, a SQL NULL, or null arguments.
        return CursorHelper.getBlobOrDefault(c, columnName, null);
    }

    /**
     * getBlobOrDefault gets the specified blob. DefaultValue if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @param defaultValue
     *            Default value.
     * @return DefaultValue if missing.
     */
    public static byte[] getBlobOrDefault(final Cursor c, final String columnName, final byte[] defaultValue) {

        if ((c == null) || (columnName == null)) {
            return defaultValue;
        }

        final int index = c.getColumnIndex(columnName);
        // Same unknown-column and NULL handling as getIntegerOrDefault. A stored zero-length blob
        // is returned as a value, not as the default.
        if ((index >= 0) && (c.isNull(index) == false)) {
            return c.getBlob(index);
        }

        return defaultValue;
    }

    /**
     * getString gets the specified string. NULL if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @return NULL if missing.
     */
    public static String getString(final Cursor c, final String columnName) {

        // Null for an unknown column, a SQL NULL, or null arguments.
        return CursorHelper.getStringOrDefault(c, columnName, null);
    }

    /**
     * getStringOrDefault gets the specified string. DefaultValue if not present.
     * 
     * @param c
     *            Database cursor.
     * @param columnName
     *            Name of the column that contains the value. Must not be null.
     * @param defaultValue
     *            Default value.
     * @return DefaultValue if missing.
     */
    public static String getStringOrDefault(final Cursor c, final String columnName, final String defaultValue) {

        if ((c == null) || (columnName == null)) {
            return defaultValue;
        }

        final int index = c.getColumnIndex(columnName);
        // Same unknown-column and NULL handling as getIntegerOrDefault.
        if ((index >= 0) && (c.isNull(index) == false)) {
            return c.getString(index);
        }

        return defaultValue;
    }
}
