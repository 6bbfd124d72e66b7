/*
 * Turns one setting to and from a tr_config row through the entity interface: table layout,
 * ContentValues for writing, reading from a cursor, and a where clause on the id. Typed
 * constructors all feed one private constructor. The numeric getters convert whatever Number is
 * stored, so an int written as Integer reads back as Long after a round trip and getIntValue still
 * gives the same number.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * One setting of tr_config: its name (id) and one value of any type. SQLite keeps each value in
 * its own storage class (integer, real, text or blob); booleans are stored as 1 or 0 and floats
 * as doubles.
 */
final class TRConfig implements TrDatabaseEntityBase {

    private String id;
    /**
     * Integer, Long, Double, String or byte[] when set here; after a read it is Long, Double,
     * String, byte[] or null.
     */
    private Object value;

    TRConfig() {
    }

    TRConfig(String id, int value) {
        this(id, (Object) value);
    }

    TRConfig(String id, long value) {
        this(id, (Object) value);
    }

    TRConfig(String id, String value) {
        this(id, (Object) value);
    }

    TRConfig(String id, byte[] value) {
        this(id, (Object) value);
    }

    TRConfig(String id, double value) {
        this(id, (Object) value);
    }

    TRConfig(String id, boolean value) {
        // Stored as Integer 1 or 0, so it round-trips through the integer column and reads back
        // with getIntValue.
        this(id, (Object) (value ? 1 : 0));
    }

    private TRConfig(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    int getIntValue() {
        // Null or a non-number gives 0. A long is narrowed by intValue, so 4294967297L gives 1.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    long getLongValue() {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    float getFloatValue() {
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    boolean getBooleanValue() {
        return getIntValue() != 0;
    }

    String getStringValue() {
        // Any stored type comes back as its toString text, so a Long 5 gives "5".
        return value != null ? value.toString() : null;
    }

    byte[] getBytesValue() {
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @Override
    public String getTableName() {
        return "tr_config";
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"id", "value"};
    }

    @Override
    public String[] getColumnTypes() {
        // No type, so no affinity: every value keeps the type it was written with.
        return new String[]{"TEXT PRIMARY KEY", ""};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        // A value is put with its own Java type so SQLite keeps the matching storage class; a null
        // or String value falls to the last branch.
        if (value instanceof Integer) {
            cv.put("value", (Integer) value);
        } else if (value instanceof Long) {
            cv.put("value", (Long) value);
        } else if (value instanceof Double) {
            cv.put("value", (Double) value);
        } else if (value instanceof byte[]) {
            cv.put("value", (byte[]) value);
        } else {
            cv.put("value", (String) value);
        }
        return cv;
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"));
        int index = cursor.getColumnIndex("value");
        // The getter follows the stored class: any integer becomes Long (even one written as
        // Integer), a real becomes Double, and NULL becomes null.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                value = cursor.getLong(index);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                value = cursor.getBlob(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
                value = cursor.getString(index);
                break;
            default:
                value = null;
        }
    }

    @Override
    public String getWhereClause() {
        // Rows are matched by id alone, since id is the primary key.
        return "id = ?";
    }

    @Override
    public String[] getWhereArgs() {
        return new String[]{id};
    }

    @Override
    public JSONObject toJson() {
        return null;
    }
}
