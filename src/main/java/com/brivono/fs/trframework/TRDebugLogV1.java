/*
 * Maps one debug log entry to and from a row of tr_debug_log. getColumnNames and getColumnTypes
 * describe the table layout, toContentValues and readFromCursor convert by the same column names,
 * and getWhereClause with getWhereArgs picks out the row by id. toJson gives a separate form with
 * capitalized keys and a formatted timestamp.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * A row of tr_debug_log in its first layout (schema versions 2 and 3); DebugLogEntry adds the
 * upload state.
 */
class TRDebugLogV1 implements TrDatabaseEntityBase {

    /**
     * Stored by name() and read back with valueOf, so renaming a constant makes rows that hold the
     * old name unreadable.
     */
    enum Level {
        Error, Warning, Info, Debug
    }

    /**
     * Null until it is read from a row or assigned.
     */
    Long id;
    Long timestamp;
    Level level;
    String source;
    String category;
    String message;
    String details;
    String logTag;
    String deviceName;
    Long code;
    Long serialNumber;
    Long sessionId;

    /**
     * Needed by TRDatabaseBase.newEntity, which builds entities by reflection.
     */
    TRDebugLogV1() {
    }

    Long getId() { return id; }
    void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    void setLevel(Level level) { this.level = level; }
    void setSource(String source) { this.source = source; }
    void setCategory(String category) { this.category = category; }
    void setMessage(String message) { this.message = message; }
    void setDetails(String details) { this.details = details; }
    void setLogTag(String logTag) { this.logTag = logTag; }
    void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    void setCode(Long code) { this.code = code; }
    void setSerialNumber(Long serialNumber) { this.serialNumber = serialNumber; }
    void setSessionId(Long sessionId) { this.sessionId = sessionId; }

    @Override
    public String getTableName() {
        return "tr_debug_log";
    }

    @Override
    public String[] getColumnNames() {
        // These names appear again as literals in toContentValues and readFromCursor, and must
        // stay in the same order as getColumnTypes.
        return new String[]{"id", "timestamp", "level", "source", "category", "message", "details", "log_tag",
                "device_name", "code", "serial_number", "session_id"};
    }

    @Override
    public String[] getColumnTypes() {
        // SQLite ignores the (8) size and gives these columns integer affinity; AUTOINCREMENT
        // means ids are never reused.
        return new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)"};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.putIfPresent(cv, "id", id);
        ContentValuesHelper.putIfPresent(cv, "timestamp", timestamp);
        // Stored as the constant's name, for example Warning becomes "Warning".
        ContentValuesHelper.putIfPresent(cv, "level", level != null ? level.name() : null);
        ContentValuesHelper.putIfPresent(cv, "source", source);
        ContentValuesHelper.putIfPresent(cv, "category", category);
        ContentValuesHelper.putIfPresent(cv, "message", message);
        ContentValuesHelper.putIfPresent(cv, "details", details);
        ContentValuesHelper.putIfPresent(cv, "log_tag", logTag);
        ContentValuesHelper.putIfPresent(cv, "device_name", deviceName);
        ContentValuesHelper.putIfPresent(cv, "code", code);
        ContentValuesHelper.putIfPresent(cv, "serial_number", serialNumber);
        ContentValuesHelper.putIfPresent(cv, "session_id", sessionId);
        return cv;
    }

    @Override
    public void readFromCursor(Cursor c) {
        id = CursorHelper.getLong(c, "id");
        timestamp = CursorHelper.getLong(c, "timestamp");
        String levelName = CursorHelper.getString(c, "level");
        // valueOf throws on text that matches no constant; inside queryList this stops the read at
        // that row.
        level = levelName != null ? Level.valueOf(levelName) : null;
        source = CursorHelper.getString(c, "source");
        category = CursorHelper.getString(c, "category");
        message = CursorHelper.getString(c, "message");
        details = CursorHelper.getString(c, "details");
        logTag = CursorHelper.getString(c, "log_tag");
        deviceName = CursorHelper.getString(c, "device_name");
        code = CursorHelper.getLong(c, "code");
        serialNumber = CursorHelper.getLong(c, "serial_number");
        sessionId = CursorHelper.getLong(c, "session_id");
    }

    @Override
    public String getWhereClause() {
        return "id = ?";
    }

    @Override
    public String[] getWhereArgs() {
        // A null id becomes the text "null", which matches no row.
        return new String[]{String.valueOf(id)};
    }

    /**
     * The entry as uploaded to the server.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The keys are capitalized and differ from the column names; the timestamp goes through
        // DateTimeUtil.formatUtcMillis first.
        JsonUtil.put(json, "Timestamp", DateTimeUtil.formatUtcMillis(timestamp));
        JsonUtil.put(json, "Level", level != null ? level.name() : null);
        JsonUtil.put(json, "Source", source);
        JsonUtil.put(json, "Category", category);
        JsonUtil.put(json, "Message", message);
        JsonUtil.put(json, "Details", details);
        JsonUtil.put(json, "LogTag", logTag);
        JsonUtil.put(json, "DeviceName", deviceName);
        JsonUtil.put(json, "Code", code);
        JsonUtil.put(json, "SerialNumber", serialNumber);
        JsonUtil.put(json, "SessionId", sessionId);
        return json;
    }
}
