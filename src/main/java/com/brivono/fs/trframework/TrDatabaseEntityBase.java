package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * A row of one of the framework's tables. TRDatabaseBase creates, reads and writes the rows of
 * every entity through these methods; the entity needs a no-argument constructor.
 */
interface TrDatabaseEntityBase extends Column {

    String getTableName();

    ContentValues toContentValues();

    void readFromCursor(Cursor cursor);

    String getWhereClause();

    String[] getWhereArgs();

    JSONObject toJson();

    /**
     * Columns of a UNIQUE constraint, e.g. "owner_id, name", or null.
     */
    default String getUniqueColumns() {
        return null;
    }

    default void readFromJson(Context context, JSONObject jsonObject) {
    }

    default String getOrderBy() {
        return null;
    }

    default void appendDiagnostics(Context context, JSONObject diagnostics) {
    }
}
