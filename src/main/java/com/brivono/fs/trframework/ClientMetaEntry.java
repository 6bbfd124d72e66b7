/*
 * Maps one key/value row of tr_client_meta_data to and from the database. toContentValues writes
 * the two fields under the columns key and val, readFromCursor fills them back, and the where
 * clause with its argument selects the row by key alone.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * One key/value pair the client app stores in tr_client_meta_data; the key is unique.
 */
final class ClientMetaEntry implements TrDatabaseEntityBase {

    private String key;
    /**
     * Stored in the column val, not value.
     */
    private String value;

    String getKey() { return key; }
    void setKey(String key) { this.key = key; }
    String getValue() { return value; }
    void setValue(String value) { this.value = value; }

    @Override
    public String getTableName() {
        return "tr_client_meta_data";
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"key", "val"};
    }

    @Override
    public String[] getColumnTypes() {
        return new String[]{"TEXT", "TEXT"};
    }

    @Override
    public String getUniqueColumns() {
        return "key";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("val", value);
        return cv;
    }

    @Override
    public void readFromCursor(Cursor c) {
        key = CursorHelper.getString(c, "key");
        value = CursorHelper.getString(c, "val");
    }

    @Override
    public String getWhereClause() {
        // The row is matched on key only, the unique column; getWhereArgs supplies the key for
        // this single placeholder.
        return "key = ?";
    }

    @Override
    public String[] getWhereArgs() {
        return new String[]{key};
    }

    @Override
    public JSONObject toJson() {
        // No JSON form is built for this entry; callers get null.
        return null;
    }
}
