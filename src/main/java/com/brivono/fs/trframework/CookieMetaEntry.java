/*
 * Maps one meta data pair of a cookie to and from a tr_cookie_meta_data row.
 * CookieEntry.setMetaData folds a list of these into its key/value map.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * One meta data pair of a cookie, in tr_cookie_meta_data, linked by the cookie's number.
 */
final class CookieMetaEntry implements TrDatabaseEntityBase {

    /**
     * The owning cookie's number, so one cookie can own many rows, one per key.
     */
    private long cookieNumber;
    private String key;
    private String value;

    void setCookieNumber(long cookieNumber) { this.cookieNumber = cookieNumber; }
    String getKey() { return key; }
    void setKey(String key) { this.key = key; }
    String getValue() { return value; }
    void setValue(String value) { this.value = value; }

    @Override
    public String getTableName() {
        return "tr_cookie_meta_data";
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"cookie_number", "meta_key", "meta_value"};
    }

    @Override
    public String[] getColumnTypes() {
        return new String[]{"INTEGER(8)", "TEXT", "TEXT"};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("cookie_number", cookieNumber);
        cv.put("meta_key", key);
        cv.put("meta_value", value);
        return cv;
    }

    @Override
    public void readFromCursor(Cursor c) {
        cookieNumber = CursorHelper.getLongOrDefault(c, "cookie_number", 0L);
        key = CursorHelper.getString(c, "meta_key");
        value = CursorHelper.getString(c, "meta_value");
    }

    @Override
    public String getWhereClause() {
        // A row is found by cookie and key together. getWhereArgs keeps the placeholder order, so
        // cookie 42 yields {"42", key}.
        return "cookie_number = ? AND meta_key = ?";
    }

    @Override
    public String[] getWhereArgs() {
        return new String[]{String.valueOf(cookieNumber), key};
    }

    @Override
    public JSONObject toJson() {
        // No JSON form is built for this entry; callers get null.
        return null;
    }
}
