/*
 * Maps a credential cookie between a tr_cookie row (toContentValues and readFromCursor), a JSON
 * object streamed from the server (readFromJson), and schema upgrade SQL. The column list is
 * assembled from four step arrays, the base layout and then three later additions. That one list
 * serves the current table, the add-column statements of each step and the table rebuilds. Meta
 * data is not stored in this table: setMetaData fills the map from tr_cookie_meta_data rows, and
 * readFromJson fills it from the stream.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One credential cookie of tr_cookie, as the server sends it. Types 0 and 1 are the phone's
 * identity and configuration, 48, 49 and 51 authenticate with a lock, and 52 is the permission
 * for one device, with its names, access window and meta data (tr_cookie_meta_data, by number).
 * Dates are epoch milliseconds.
 */
final class CookieEntry implements TrDatabaseEntityBase {

    /**
     * Step 0 is the eleven columns of the first layout. Each entry is a name and SQL type pair,
     * and this order is the column order of every table built from it.
     */
    private static final String[][] BASE_COLUMNS = {{"number", "INTEGER(8)"}, {"type", "INTEGER(4)"}, {"data", "BLOB"},
            {"serial_number", "INTEGER(8)"}, {"system_code", "INTEGER(8)"}, {"start_date", "INTEGER(8)"}, {"end_date", "INTEGER(8)"},
            {"permission_id", "INTEGER(8)"}, {"device_name", "TEXT"}, {"access_start_date", "INTEGER(8)"}, {"access_end_date", "INTEGER(8)"}};
    /**
     * Step 1 adds six text columns of names and descriptions.
     */
    private static final String[][] COLUMNS_V1 = {{"owner_name", "TEXT"}, {"permission_name", "TEXT"}, {"permission_description", "TEXT"},
            {"device_description", "TEXT"}, {"access_category", "TEXT"}, {"access_category_description", "TEXT"}};
    private static final String[][] COLUMNS_V2 = {{"card_category_name", "TEXT"}, {"card_category_description", "TEXT"}, {"set_id", "TEXT"}};
    /**
     * Step 3 adds the coordinates as REAL, read back into the boxed Double fields.
     */
    private static final String[][] COLUMNS_V3 = {{"latitude", "REAL"}, {"longitude", "REAL"}};
    /**
     * Indexed by step number. Inserting an array anywhere but the end would shift the indices that
     * getAddColumnsV1 to V3 and getMigrationV1 to V3 pass in.
     */
    private static final String[][][] STEPS = {BASE_COLUMNS, COLUMNS_V1, COLUMNS_V2, COLUMNS_V3};

    /**
     * The cookie's identity: the where clause matches on it, and meta data rows refer to it.
     */
    private long number;
    private int type;
    private byte[] data;
    private long serialNumber;
    private long systemCode;
    /**
     * Dates and the permission fields are boxed, so an absent value stays null instead of 0.
     */
    private Long startDate;
    private Long endDate;
    private Long permissionId;
    private String deviceName;
    private Long accessStartDate;
    private Long accessEndDate;
    private String ownerName;
    private String permissionName;
    private String permissionDescription;
    private String deviceDescription;
    private String accessCategory;
    private String accessCategoryDescription;
    private String cardCategoryName;
    private String cardCategoryDescription;
    private String setId;
    private Double latitude;
    private Double longitude;
    /**
     * Final and reused: setMetaData and readCookie clear it rather than replace it. getMetaData
     * hands out this same map, so a caller holding it sees later changes.
     */
    private final HashMap<String, String> metaData = new HashMap<>();

    long getNumber() { return number; }
    int getType() { return type; }
    /** The cookie bytes; for a permission, the access cookie sent to the lock. */
    byte[] getData() { return data; }
    void setData(byte[] data) { this.data = data; }
    long getSerialNumber() { return serialNumber; }
    Long getStartDate() { return startDate; }
    Long getEndDate() { return endDate; }
    Long getPermissionId() { return permissionId; }
    String getDeviceName() { return deviceName; }
    Long getAccessStartDate() { return accessStartDate; }
    Long getAccessEndDate() { return accessEndDate; }
    String getOwnerName() { return ownerName; }
    String getPermissionName() { return permissionName; }
    String getPermissionDescription() { return permissionDescription; }
    String getDeviceDescription() { return deviceDescription; }
    String getAccessCategory() { return accessCategory; }
    String getAccessCategoryDescription() { return accessCategoryDescription; }
    String getCardCategoryName() { return cardCategoryName; }
    String getCardCategoryDescription() { return cardCategoryDescription; }
    String getSetId() { return setId; }
    Double getLatitude() { return latitude; }
    Double getLongitude() { return longitude; }
    HashMap<String, String> getMetaData() { return metaData; }

    /**
     * Replaces the map's contents with the given rows. An empty list leaves it empty, and a key
     * given twice keeps the later row's value.
     */
    void setMetaData(ArrayList<CookieMetaEntry> entries) {
        metaData.clear();
        for (CookieMetaEntry entry : entries) {
            metaData.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Merges steps 0 through the given step, in order, into a LinkedHashMap, so keys come out in
     * column order. For example, 3 yields 11 + 6 + 3 + 2 = 22 columns and 0 yields the 11 base
     * columns. A name repeated in a later step would keep its first position but take the later
     * type.
     */
    private static Map<String, String> getColumnTypes(int steps) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i <= steps; i++) {
            for (String[] column : STEPS[i]) {
                map.put(column[0], column[1]);
            }
        }
        return map;
    }

    @Override
    public String[] getColumnNames() {
        // Names and types come from two separate builds of the same map. Its order is fixed by
        // STEPS, so index i of both arrays describes the same column.
        return getColumnTypes(3).keySet().toArray(new String[0]);
    }

    @Override
    public String[] getColumnTypes() {
        return getColumnTypes(3).values().toArray(new String[0]);
    }

    /**
     * Covers only the columns the given step introduces, one statement per column: step 1 yields
     * six statements, step 2 three and step 3 two.
     */
    private static ArrayList<String> addColumns(int step) {
        ArrayList<String> statements = new ArrayList<>();
        for (String[] column : STEPS[step]) {
            statements.add(SqlBuilder.addColumnSql("tr_cookie", column[0], column[1]));
        }
        return statements;
    }

    /**
     * Rebuilds tr_cookie with the columns of the steps up to the given one, keeping their values.
     */
    private static ArrayList<String> rebuild(int steps) {
        // The old table's name carries the step plus one, so rebuild(0) renames to
        // tr_cookie_old_v1 and rebuild(2) to tr_cookie_old_v3.
        String oldTable = "tr_cookie_old_v" + (steps + 1);
        Map<String, String> columns = getColumnTypes(steps);
        ArrayList<String> statements = new ArrayList<>();
        // The order is required: the rename frees the name tr_cookie for the new table, and the
        // copy must run before the old table is dropped. Only columns up to the given step are
        // listed and copied; rebuild(1), for example, carries 17 columns.
        statements.add(SqlBuilder.renameTable("tr_cookie", oldTable));
        statements.add(SqlBuilder.createTableFromColumns("tr_cookie", columns, null));
        statements.add(SqlBuilder.copyColumns(oldTable, "tr_cookie", columns.keySet().toArray(new String[0])));
        statements.add(SqlBuilder.dropTableSql(oldTable));
        return statements;
    }

    /**
     * Each returns only its own step's columns, so an upgrade across several versions needs each
     * getAddColumnsVn in turn.
     */
    static ArrayList<String> getAddColumnsV1() { return addColumns(1); }
    static ArrayList<String> getAddColumnsV2() { return addColumns(2); }
    static ArrayList<String> getAddColumnsV3() { return addColumns(3); }
    /**
     * Each migration rebuilds the table with the columns up to the step before its version: V1
     * keeps the base columns, V2 adds step 1 and V3 adds step 2.
     */
    static ArrayList<String> getMigrationV1() { return rebuild(0); }
    static ArrayList<String> getMigrationV2() { return rebuild(1); }
    static ArrayList<String> getMigrationV3() { return rebuild(2); }

    @Override
    public String getTableName() {
        return "tr_cookie";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // number, type, serial_number and system_code are always written, 0 when unset; the others
        // go through putIfPresent.
        cv.put("number", number);
        cv.put("type", type);
        ContentValuesHelper.putIfPresent(cv, "data", data);
        cv.put("serial_number", serialNumber);
        cv.put("system_code", systemCode);
        ContentValuesHelper.putIfPresent(cv, "start_date", startDate);
        ContentValuesHelper.putIfPresent(cv, "end_date", endDate);
        ContentValuesHelper.putIfPresent(cv, "permission_id", permissionId);
        ContentValuesHelper.putIfPresent(cv, "device_name", deviceName);
        ContentValuesHelper.putIfPresent(cv, "access_start_date", accessStartDate);
        ContentValuesHelper.putIfPresent(cv, "access_end_date", accessEndDate);
        ContentValuesHelper.putIfPresent(cv, "owner_name", ownerName);
        ContentValuesHelper.putIfPresent(cv, "permission_name", permissionName);
        ContentValuesHelper.putIfPresent(cv, "permission_description", permissionDescription);
        ContentValuesHelper.putIfPresent(cv, "device_description", deviceDescription);
        ContentValuesHelper.putIfPresent(cv, "access_category", accessCategory);
        ContentValuesHelper.putIfPresent(cv, "access_category_description", accessCategoryDescription);
        ContentValuesHelper.putIfPresent(cv, "card_category_name", cardCategoryName);
        ContentValuesHelper.putIfPresent(cv, "card_category_description", cardCategoryDescription);
        ContentValuesHelper.putIfPresent(cv, "set_id", setId);
        ContentValuesHelper.putIfPresent(cv, "latitude", latitude);
        ContentValuesHelper.putIfPresent(cv, "longitude", longitude);
        return cv;
    }

    @Override
    public void readFromCursor(Cursor c) {
        // The primitive fields are given 0 as their default; the boxed ones take whatever
        // CursorHelper returns, so they may be null.
        number = CursorHelper.getLongOrDefault(c, "number", 0L);
        type = CursorHelper.getIntegerOrDefault(c, "type", 0);
        data = CursorHelper.getBlob(c, "data");
        serialNumber = CursorHelper.getLongOrDefault(c, "serial_number", 0L);
        systemCode = CursorHelper.getLongOrDefault(c, "system_code", 0L);
        startDate = CursorHelper.getLong(c, "start_date");
        endDate = CursorHelper.getLong(c, "end_date");
        permissionId = CursorHelper.getLong(c, "permission_id");
        deviceName = CursorHelper.getString(c, "device_name");
        accessStartDate = CursorHelper.getLong(c, "access_start_date");
        accessEndDate = CursorHelper.getLong(c, "access_end_date");
        ownerName = CursorHelper.getString(c, "owner_name");
        permissionName = CursorHelper.getString(c, "permission_name");
        permissionDescription = CursorHelper.getString(c, "permission_description");
        deviceDescription = CursorHelper.getString(c, "device_description");
        accessCategory = CursorHelper.getString(c, "access_category");
        accessCategoryDescription = CursorHelper.getString(c, "access_category_description");
        cardCategoryName = CursorHelper.getString(c, "card_category_name");
        cardCategoryDescription = CursorHelper.getString(c, "card_category_description");
        setId = CursorHelper.getString(c, "set_id");
        latitude = CursorHelper.getDouble(c, "latitude");
        longitude = CursorHelper.getDouble(c, "longitude");
    }

    /**
     * Reads one cookie object of the server's credential stream. Every field is reset first, as
     * one entry is reused for the whole stream. Keys: Number, Type, Data (Base64), SerialNumber,
     * SystemCode, StartDate, EndDate and, for permissions, PermissionID, PermissionName,
     * PermissionDescription, DeviceName, DeviceDescription, AccessCategory,
     * AccessCategoryDescription, OwnerName, AccessStartDate, AccessEndDate, CardCategoryName,
     * CardCategoryDescription, SetID, Latitude, Longitude and MetaData (string to string). Dates
     * are UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; unknown keys are skipped. A stream that cannot be
     * read throws IllegalStateException.
     */
    void readFromJson(Context context, JsonReader reader) {
        // Only IOException is wrapped. An IllegalArgumentException from Base64.decode on malformed
        // Data text passes through unchanged.
        try {
            readCookie(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void readCookie(JsonReader reader) throws IOException {
        number = 0;
        type = 0;
        data = null;
        serialNumber = 0;
        systemCode = 0;
        startDate = endDate = permissionId = accessStartDate = accessEndDate = null;
        deviceName = ownerName = permissionName = permissionDescription = deviceDescription = null;
        accessCategory = accessCategoryDescription = cardCategoryName = cardCategoryDescription = setId = null;
        latitude = longitude = null;
        metaData.clear();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null is consumed and skipped, so the field keeps the default set above and
            // nextLong or nextString never meets a null token.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "Number": number = reader.nextLong(); break;
                case "Type": type = reader.nextInt(); break;
                case "Data": data = Base64.decode(reader.nextString(), Base64.DEFAULT); break;
                case "SerialNumber": serialNumber = reader.nextLong(); break;
                case "SystemCode": systemCode = reader.nextLong(); break;
                // toTimestamp returns null for text it cannot parse, so a malformed date leaves
                // the field null instead of failing the stream.
                case "StartDate": startDate = JsonUtil.toTimestamp(reader.nextString()); break;
                case "EndDate": endDate = JsonUtil.toTimestamp(reader.nextString()); break;
                case "PermissionID": permissionId = reader.nextLong(); break;
                case "PermissionName": permissionName = reader.nextString(); break;
                case "PermissionDescription": permissionDescription = reader.nextString(); break;
                case "DeviceName": deviceName = reader.nextString(); break;
                case "DeviceDescription": deviceDescription = reader.nextString(); break;
                case "AccessCategory": accessCategory = reader.nextString(); break;
                case "AccessCategoryDescription": accessCategoryDescription = reader.nextString(); break;
                case "OwnerName": ownerName = reader.nextString(); break;
                case "AccessStartDate": accessStartDate = JsonUtil.toTimestamp(reader.nextString()); break;
                case "AccessEndDate": accessEndDate = JsonUtil.toTimestamp(reader.nextString()); break;
                case "CardCategoryName": cardCategoryName = reader.nextString(); break;
                case "CardCategoryDescription": cardCategoryDescription = reader.nextString(); break;
                case "SetID": setId = reader.nextString(); break;
                case "Latitude": latitude = reader.nextDouble(); break;
                case "Longitude": longitude = reader.nextDouble(); break;
                // Read as a flat object of strings into the cleared map; a repeated key keeps the
                // later value.
                case "MetaData":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        metaData.put(reader.nextName(), reader.nextString());
                    }
                    reader.endObject();
                    break;
                // skipValue consumes the whole value, including nested objects and arrays, so the
                // reader stays aligned on the next name.
                default: reader.skipValue();
            }
        }
        reader.endObject();
    }

    @Override
    public String getWhereClause() {
        // Rows are matched by number only. getWhereArgs supplies it as decimal text, so 42 becomes
        // "42".
        return "number = ?";
    }

    @Override
    public String[] getWhereArgs() {
        return new String[]{String.valueOf(number)};
    }

    @Override
    public JSONObject toJson() {
        // No JSON form is built for a cookie; callers get null.
        return null;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII under any device locale. permissionId is formatted with
        // %s, so an absent id prints as null.
        return String.format(Locale.US, "number: %d, type: %d, serial: %d, systemCode: %d, permissionId: %s, data: %s",
                number, type, serialNumber, systemCode, permissionId, StringUtil.toHex(data));
    }
}
