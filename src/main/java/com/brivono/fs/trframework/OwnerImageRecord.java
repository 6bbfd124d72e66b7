/*
 * Maps one named image of an owner to a row in tr_owner_photo, keyed by the owner_id and name
 * pair, and to the JSON image objects the server sends. The image bytes are held in data only in
 * memory: no column carries them, and OwnerRecord writes them to the binary file cache under
 * getImageKey. readFromJson leaves ownerId unset, and the owning OwnerRecord fills it in after
 * parsing.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

class OwnerImageRecord implements TrDatabaseEntityBase, Column {

    Long ownerId;
    String name;
    byte[] data;
    long lastUpdate;

    /**
     * Builds the cache key from the owner and the name; for example, ownerId 7 and name "front"
     * give "OwnerImage_7_front". A null ownerId prints as "null".
     */
    String getImageKey() {
        return String.format(Locale.US, "OwnerImage_%d_%s", ownerId, name);
    }

    @Override
    public String toString() {
        try {
            return String.format(Locale.US, "ownerId: %d, name: %s, lastUpdate: %s",
                    ownerId, name, DateTimeUtil.formatUtcIso(lastUpdate));
        } catch (Exception ex) {
            return super.toString();
        }
    }

    @Override
    public String[] getColumnNames() {
        return getColumnNames(1);
    }

    /**
     * Only version 1 is defined, and any other version yields an empty array. The names here and
     * in getColumnTypeList must stay in the same order, because position pairs each name with its
     * type.
     */
    private String[] getColumnNames(int version) {
        ArrayList<String> columns = new ArrayList<>();
        if (version == 1) {
            columns.addAll(getColumnNameList());
        }
        return ArrayUtil.toStringArray(columns);
    }

    private static ArrayList<String> getColumnNameList() {
        return new ArrayList<>(Arrays.asList(
                "owner_id",
                "name",
                "last_update"
        ));
    }

    @Override
    public String[] getColumnTypes() {
        return getColumnTypes(1);
    }

    private String[] getColumnTypes(int version) {
        ArrayList<String> columnTypes = new ArrayList<>();
        if (version == 1) {
            columnTypes.addAll(getColumnTypeList());
        }
        return ArrayUtil.toStringArray(columnTypes);
    }

    private static ArrayList<String> getColumnTypeList() {
        return new ArrayList<>(Arrays.asList(
                "INTEGER(8)",
                "TEXT",
                "INTEGER(8)"
        ));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.putIfPresent(cv, "owner_id", ownerId);
        ContentValuesHelper.putIfPresent(cv, "name", name);
        ContentValuesHelper.putIfPresent(cv, "last_update", lastUpdate);
        return cv;
    }

    @Override
    public void readFromCursor(Cursor cur) {
        ownerId = cur.getLong(cur.getColumnIndex("owner_id"));
        name = cur.getString(cur.getColumnIndex("name"));
        lastUpdate = cur.getLong(cur.getColumnIndex("last_update"));
    }

    @Override
    public final String getWhereClause() {
        // Matches the single row that shares this record's owner and name, the same pair that
        // getUniqueColumns names.
        return String.format("%s = ? AND %s = ?", "owner_id", "name");
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[]{String.valueOf(ownerId), name};
    }

    @Override
    public final String getTableName() {
        return "tr_owner_photo";
    }

    @Override
    public final String getUniqueColumns() {
        return "owner_id, name";
    }

    @Override
    public final void readFromJson(Context context, JSONObject jsonObject) {
        this.name = JsonUtil.getString(jsonObject, "Name");
        this.data = JsonUtil.getBytes(jsonObject, "BinaryData");
        this.lastUpdate = JsonUtil.getTimestamp(jsonObject, "BinaryUpdateDate");
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }
}
