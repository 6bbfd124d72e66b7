/*
 * Holds an owner's profile and maps it to the tr_owner_data table, to server JSON and to cached
 * binary files. readFromJson parses the profile, writes the logo and any image bytes to the binary
 * file cache, and tags each image with this owner's id. toJson sends back only the id with the
 * logo and image update dates, so the server can tell which files the device already holds. The
 * static helpers supply SQL for schema changes: one rebuilds the table from getColumnTypeMap and
 * another adds web_url.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OwnerRecord implements TrDatabaseEntityBase, Column {

    private Long id;
    private String name;
    private String systemCode;
    private String address;
    private String email;
    private String phone;
    private String webUrl;
    /**
     * Filled by readFromJson from the "Images" array and read by toJson. It is not stored in this
     * table.
     */
    ArrayList<OwnerImageRecord> images;
    private long lastLogoUpdate;

    public Long getId() {
        return id;
    }

    public void setId(Long value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    String getSystemCode() {
        return systemCode;
    }

    void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    String getWebUrl() { return webUrl; }

    void setWebUrl(String webUrl) { this.webUrl = webUrl; }

    String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address;
    }

    String getEmail() {
        return email;
    }

    void setEmail(String email) {
        this.email = email;
    }

    String getPhone() {
        return phone;
    }

    void setPhone(String phone) {
        this.phone = phone;
    }

    long getLastLogoUpdate() {
        return lastLogoUpdate;
    }

    void setLastLogoUpdate(long lastLogoUpdate) {
        this.lastLogoUpdate = lastLogoUpdate;
    }

    @Override
    public String toString() {
        try {
            return String.format(Locale.US, "id: %d, name: %s, systemCode: %s, phone: %s, address: %s, webUrl: %s, lastLogoUpdate: %s",
                    id, name, systemCode, phone, address, webUrl, DateTimeUtil.formatUtcIso(lastLogoUpdate));
        } catch (Exception ex) {
            return super.toString();
        }
    }

    /**
     * Positions here must match getColumnTypes one for one; both arrays list the same nine columns
     * in the same order.
     */
    @Override
    public String[] getColumnNames() {
        return new String[]{
                "id",
                "name",
                "system_code",
                "address",
                "email",
                "phone",
                "last_logo_update",
                "logo_path",
                "web_url",
        };
    }

    @Override
    public String[] getColumnTypes() {
        return new String[]{
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "INTEGER(8)",
                "TEXT",
                "TEXT",
        };
    }

    /**
     * Lists the columns that getMigrationV1 copies across. web_url is left out, and every column
     * listed must exist in both the old table and the rebuilt one.
     */
    private static String[] getBasicColumnNames() {
        return new String[]{
                "id",
                "name",
                "system_code",
                "address",
                "email",
                "phone",
                "last_logo_update",
                "logo_path",
        };
    }

    /**
     * Builds the schema of the rebuilt table without web_url. A HashMap has no defined order, so
     * this map fixes no column order.
     */
    static Map<String, String> getColumnTypeMap() {
        Map<String, String> map = new HashMap<>();
        map.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        map.put("name", "TEXT");
        map.put("system_code", "TEXT");
        map.put("address", "TEXT");
        map.put("email", "TEXT");
        map.put("phone", "TEXT");
        map.put("last_logo_update", "INTEGER(8)");
        map.put("logo_path", "TEXT");
        return map;
    }

    /**
     * Returns the step that adds web_url to tr_owner_data as TEXT, a column the table built by
     * getMigrationV1 lacks.
     */
    static ArrayList<String> getAddColumnsV1() {
        ArrayList<String> sqlArray = new ArrayList<>();
        sqlArray.add(SqlBuilder.addColumnSql("tr_owner_data", "web_url", "TEXT"));
        return sqlArray;
    }

    /**
     * Rebuilds the table in four ordered steps: rename it to tr_owner_data_old_v2, create a fresh
     * tr_owner_data from getColumnTypeMap, copy the basic columns across, then drop the old copy.
     * The copy must come before the drop, or the rows are lost.
     */
    static ArrayList<String> getMigrationV1() {
        ArrayList<String> steps = new ArrayList<>();
        String oldTableName = "tr_owner_data_old_v2";
        steps.add(SqlBuilder.renameTable("tr_owner_data", oldTableName));
        steps.add(SqlBuilder.createTableFromColumns("tr_owner_data", getColumnTypeMap(), null));
        steps.add(SqlBuilder.copyColumns(oldTableName, "tr_owner_data", getBasicColumnNames()));
        steps.add(SqlBuilder.dropTableSql(oldTableName));
        return steps;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.putIfPresent(cv, "id", getId());
        ContentValuesHelper.putIfPresent(cv, "name", getName());
        ContentValuesHelper.putIfPresent(cv, "system_code", getSystemCode());
        ContentValuesHelper.putIfPresent(cv, "address", getAddress());
        ContentValuesHelper.putIfPresent(cv, "web_url", getWebUrl());
        ContentValuesHelper.putIfPresent(cv, "email", getEmail());
        ContentValuesHelper.putIfPresent(cv, "phone", getPhone());
        ContentValuesHelper.putIfPresent(cv, "last_logo_update", getLastLogoUpdate());
        return cv;
    }

    @Override
    public void readFromCursor(Cursor cur) {
        // Each column is looked up by name, so the cursor must contain every column read here,
        // web_url included.
        this.setId(cur.getLong(cur.getColumnIndex("id")));
        this.setName(cur.getString(cur.getColumnIndex("name")));
        this.setSystemCode(cur.getString(cur.getColumnIndex("system_code")));
        this.setAddress(cur.getString(cur.getColumnIndex("address")));
        this.setWebUrl(cur.getString(cur.getColumnIndex("web_url")));
        this.setEmail(cur.getString(cur.getColumnIndex("email")));
        this.setPhone(cur.getString(cur.getColumnIndex("phone")));
        this.setLastLogoUpdate(cur.getLong(cur.getColumnIndex("last_logo_update")));
    }

    @Override
    public final String getWhereClause() {
        return String.format("%s = ?", "id");
    }

    @Override
    public final String[] getWhereArgs() {
        // The id must be set first; String.valueOf turns a null id into the text "null".
        return new String[]{String.valueOf(getId())};
    }

    @Override
    public final String getTableName() {
        return "tr_owner_data";
    }

    @Override
    public final String getUniqueColumns() {
        return null;
    }

    @Override
    public final void readFromJson(Context context, JSONObject jsonObject) {
        // ID is read first because getLogoKey and the image owner ids below depend on it.
        this.setId(JsonUtil.getLong(jsonObject, "ID"));
        this.setName(JsonUtil.getString(jsonObject, "Name"));
        this.setSystemCode(JsonUtil.getString(jsonObject, "SystemCode"));
        this.setAddress(JsonUtil.getString(jsonObject, "Address"));
        this.setWebUrl(JsonUtil.getString(jsonObject, "WebUrl"));
        this.setEmail(JsonUtil.getString(jsonObject, "Email"));
        this.setPhone(JsonUtil.getString(jsonObject, "Phone"));

        JSONObject logoObject = JsonUtil.getJsonObject(jsonObject, "Logo");
        // Without a context, the logo date and file keep their previous values. When a Logo object
        // is present, its date is taken even if it carries no bytes.
        if (logoObject != null && context != null) {
            byte[] binaryData = JsonUtil.getBytes(logoObject, "BinaryData");
            this.setLastLogoUpdate(JsonUtil.getTimestamp(logoObject, "BinaryUpdateDate"));
            // saveBinaryFile does nothing when TRFramework has no file cache. A key that resolves
            // outside the cache folder is logged and skipped.
            if (binaryData != null) {
                BinaryFileCache.saveBinaryFile(getLogoKey(), binaryData);
            }
        }

        images = JsonUtil.parseList(context, OwnerImageRecord.class, JsonUtil.getJsonArray(jsonObject, "Images"));
        if (images != null) {
            for (OwnerImageRecord imageRecord : images) {
                // Images arrive without an owner id, so each is tagged with this owner's id, which
                // then forms part of its cache key.
                imageRecord.ownerId = this.id;
                if (context != null && imageRecord.data != null) {
                    BinaryFileCache.saveBinaryFile(imageRecord.getImageKey(), imageRecord.data);
                }
            }
        }
    }

    /**
     * For example, id 42 gives "OwnerLogo_42".
     */
    String getLogoKey() {
        return String.format(Locale.US, "OwnerLogo_%d", this.id);
    }

    @Override
    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "ID", this.id);

        // a missing cached file reports a zero update date so the server resends it
        long binaryUpdate = BinaryFileCache.doesFileExist(getLogoKey()) ? lastLogoUpdate : 0;
        JSONObject logoObject = new JSONObject();
        JsonUtil.put(logoObject, "BinaryUpdateDate", DateTimeUtil.formatUtcMillis(binaryUpdate));
        JsonUtil.put(jsonObject, "Logo", logoObject);

        JSONArray imagesArray = new JSONArray();
        if (images != null) {
            for (OwnerImageRecord image : images) {
                JSONObject imageJson = new JSONObject();
                JsonUtil.put(imageJson, "Name", image.name);
                // Each image is identified by its name alone, and its date is sent as zero unless
                // its cached file exists.
                long imageBinaryUpdate = BinaryFileCache.doesFileExist(image.getImageKey()) ? image.lastUpdate : 0;
                JsonUtil.put(imageJson, "BinaryUpdateDate", DateTimeUtil.formatUtcMillis(imageBinaryUpdate));
                imagesArray.put(imageJson);
            }
        }
        JsonUtil.put(jsonObject, "Images", imagesArray);

        return jsonObject;
    }
}
