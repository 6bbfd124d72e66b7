/*
 * Extends the first tr_debug_log layout with one column, upload_state, appending it to the
 * parent's names, types and values. toLogEntry converts the row into a TRLogEntry.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;

/**
 * A row of tr_debug_log: the first layout plus upload_state (schema version 4 on), 1 while the
 * entry waits to be uploaded.
 */
final class DebugLogEntry extends TRDebugLogV1 {

    /**
     * Null until markForUpload sets it to 1; only then is it written to the row.
     */
    private Integer uploadState;

    void markForUpload() {
        uploadState = 1;
    }

    TRLogEntry toLogEntry() {
        // A null level gives a null level name rather than an exception.
        return new TRLogEntry(timestamp, level != null ? level.name() : null, category, message, details, code);
    }

    @Override
    public String[] getColumnNames() {
        // Arrays.copyOf pads the parent's arrays to 13 entries, so the new column lands at index
        // 12, after the parent's twelve.
        String[] names = Arrays.copyOf(super.getColumnNames(), 13);
        names[12] = "upload_state";
        return names;
    }

    @Override
    public String[] getColumnTypes() {
        String[] types = Arrays.copyOf(super.getColumnTypes(), 13);
        types[12] = "INTEGER(4)";
        return types;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        ContentValuesHelper.putIfPresent(cv, "upload_state", uploadState);
        return cv;
    }

    @Override
    public void readFromCursor(Cursor c) {
        super.readFromCursor(c);
        uploadState = CursorHelper.getInteger(c, "upload_state");
    }
}
