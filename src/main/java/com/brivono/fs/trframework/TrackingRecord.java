/*
 * Holds one row of the tr_tracking table and moves it between a finished TrSession, the database
 * and upload JSON. A record starts with downloadType 0 and is filled by populateFrom from the
 * session's counters, timers, location and request. toContentValues then writes it, readFromCursor
 * loads the same fields back by column name, and toJson turns them into the upload object with hex
 * codes, UTC dates and a notes block. The fields are the only state and all three paths share
 * them, so a new column needs matching entries in the fields, toContentValues, readFromCursor,
 * getColumnNames, getColumnTypes and the versioned schema lists. Static helpers describe schema
 * levels V1 to V4 and map session operations and exit codes to operation codes and names.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every column has a boxed field, so an unset value stays null rather than zero. getColumnNames
 * and getColumnTypes each list 42 entries, matched by position and in the same order as these
 * fields.
 */
final class TrackingRecord implements TrDatabaseEntityBase, Column {
    /**
     * Primary key, declared INTEGER PRIMARY KEY AUTOINCREMENT. populateFrom never sets it, and
     * getWhereArgs passes its text form to the "id = ?" clause, so selecting a stored row needs it
     * filled first, for example by readFromCursor or setId.
     */
    private Long id;
    /**
     * Copied straight from session.operationCode in populateFrom. getOperationCodeHex unboxes it,
     * so toJson needs it to be non-null.
     */
    private Integer operationCode;
    /**
     * populateFrom does not fill it; it changes only through its setter or readFromCursor and is
     * exported unchanged as KeySerial.
     */
    private Long keySerial;
    /**
     * Taken from session.serialNumber. When that gives zero, populateFrom replaces it with the
     * request device's serial and also swaps in that device's system code.
     */
    private Long deviceSerial;
    private Long deviceSystemCode;
    /**
     * Session activity time, later passed to DateTimeUtil.formatUtcMillis and exported as
     * ActivityDate. When the serial fallback in populateFrom runs, it is overwritten with
     * keyTimestamp.
     */
    private Long activityTimestamp;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the moment populateFrom runs,
     * exported as KeyTime.
     */
    private Long keyTimestamp;
    /**
     * populateFrom does not fill it. getBatteryLevel decodes its leading bytes with
     * BinaryCodec.readBcd2 only when it holds at least two bytes; otherwise the level is reported
     * as 0.
     */
    private byte[] deviceBatteryStatus;
    /**
     * Latitude, longitude, accuracy and location time are set together, and only when the session
     * carries a Location; without one, all four stay null.
     */
    private Double latitude;
    private Double longitude;
    private Double locationAccuracy;
    private Long locationTimestamp;
    /**
     * populateFrom leaves operationReason, optField0 and optField1 alone. toJson exports the
     * optional pair under the keys Opt1 and Opt2.
     */
    private String operationReason;
    private String optField0;
    private String optField1;
    /**
     * populateFrom leaves it alone; it is exported as RemoteProgrammingCommandID.
     */
    private Long remoteProgrammingId;
    /**
     * Elapsed time of session.metrics.actionTimer. toJson reports it as OperationTotalDurationMS.
     */
    private Long actionDuration;
    /**
     * From metrics.getCommDuration, exported as OperationCommDurationMS.
     */
    private Long keyboxCommDuration;
    private String keyholderInfo;
    /**
     * The constructor starts it at 0 and populateFrom does not change it, so a record built from a
     * session carries 0 unless a setter or readFromCursor replaces it.
     */
    private Integer downloadType;
    /**
     * Copied from session.brokerReferenceTime and formatted as HostEventDate.
     */
    private Long brokerReferenceTime;
    /**
     * connectRetries and the rx/tx packet counters come from session.metrics. toJson shows them
     * only inside the notes block, under connRetry, txTot, rxTot, txMiss, rxMiss and txRetry.
     */
    private Long connectRetries;
    /**
     * Raw session.exitCode. It is shown in upper-case hex through toHex, as KeyboxErrorCode in
     * toJson and as kbErrCode in the notes.
     */
    private Long keyboxErrorCode;
    /**
     * Zero when the session ended with exitCode 0; otherwise the intVal of
     * TRError.fromErrorCode(exitCode). It is exported in hex as FrameworkErrorCode and trErrCode.
     */
    private Long trErrorCode;
    /**
     * Copied from session.lastCommand and shown in hex as lastCmd in the notes.
     */
    private Long lastCommandId;
    private Long rxMissedPacketRequestCount;
    private Long rxTotalPackets;
    private Long txMissedPacketRequestCount;
    private Long txRetryPackets;
    private Long txTotalPackets;
    /**
     * session.brokerTimeAdjustment is cast to long before boxing, so any fractional part a
     * floating value might carry is dropped.
     */
    private Long brokerTimeAdjustment;
    /**
     * Copied from session.logTag and written to the notes as logTag.
     */
    private String logTag;
    /**
     * Holds session.operation.code. putNotes and getKbActionName turn it back into a readable name
     * through HostSessionOperation.fromCode.
     */
    private Long kbAction;
    /**
     * Copied from session.hostSessionId and written to the notes as hsId.
     */
    private String hostSessionId;
    /**
     * From metrics.getConnectDuration, exported as OperationConnectDurationMS.
     */
    private Long connectDuration;
    /**
     * Elapsed time of metrics.userIntentTimer, exported as OperationUserIntentDurationMS.
     */
    private Long userIntentDuration;
    /**
     * From metrics.getActiveDuration. toJson reports this value, not actionDuration, as
     * OperationDurationMS.
     */
    private Long activeDuration;
    /**
     * Holds the same array reference as session.beaconMfgData. putNotes writes it as a hex string
     * under bcn.
     */
    private byte[] beaconMfgData;
    /**
     * Copied from session.rssi and written to the notes as rssi.
     */
    private Integer deviceRssiLevel;
    /**
     * The toString of session.request.type, exported as SessionStartReason and in the notes as
     * reason.
     */
    private String sessionIntent;
    /**
     * Name produced by getSessionStateName for the request's initial state, exported as
     * SessionStateOnIntent and in the notes as state.
     */
    private String sessionStateOnIntent;
    /**
     * JSON text built at the end of populateFrom from the request plus platform, OS version,
     * framework version and retry errors. appendAdditionalNotes parses it back and merges its keys
     * into the notes.
     */
    private String additionalNotes;

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final Integer getOperationCode() {
        return this.operationCode;
    }

    public final void setOperationCode(Integer operationCode) {
        this.operationCode = operationCode;
    }

    public final Long getKeySerial() {
        return this.keySerial;
    }

    public final void setKeySerial(Long keySerial) {
        this.keySerial = keySerial;
    }

    public final Long getDeviceSerial() {
        return this.deviceSerial;
    }

    public final void setDeviceSerial(Long deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public final Long getDeviceSystemCode() {
        return this.deviceSystemCode;
    }

    public final void setDeviceSystemCode(Long deviceSystemCode) {
        this.deviceSystemCode = deviceSystemCode;
    }

    public final Long getKeyTimestamp() {
        return this.keyTimestamp;
    }

    public final void setKeyTimestamp(Long keyTimestamp) {
        this.keyTimestamp = keyTimestamp;
    }

    public final Long getActivityTimestamp() {
        return this.activityTimestamp;
    }

    public final void setActivityTimestamp(Long activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }

    public final byte[] getDeviceBatteryStatus() {
        return this.deviceBatteryStatus;
    }

    public final void setDeviceBatteryStatus(byte[] deviceBatteryStatus) {
        this.deviceBatteryStatus = deviceBatteryStatus;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public final Double getLocationAccuracy() {
        return this.locationAccuracy;
    }

    public final void setLocationAccuracy(Double locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public final Long getLocationTimestamp() {
        return this.locationTimestamp;
    }

    public final void setLocationTimestamp(Long locationTimestamp) {
        this.locationTimestamp = locationTimestamp;
    }

    public final String getOperationReason() {
        return this.operationReason;
    }

    public final void setOperationReason(String operationReason) {
        this.operationReason = operationReason;
    }

    public final String getOptField0() {
        return this.optField0;
    }

    public final void setOptField0(String optField0) {
        this.optField0 = optField0;
    }

    public final String getOptField1() {
        return this.optField1;
    }

    public final void setOptField1(String optField1) {
        this.optField1 = optField1;
    }

    public final Long getRemoteProgrammingId() {
        return this.remoteProgrammingId;
    }

    public final void setRemoteProgrammingId(Long remoteProgrammingId) {
        this.remoteProgrammingId = remoteProgrammingId;
    }

    public final Long getActionDuration() {
        return this.actionDuration;
    }

    public final void setActionDuration(Long actionDuration) {
        this.actionDuration = actionDuration;
    }

    public final Long getKeyboxCommDuration() {
        return this.keyboxCommDuration;
    }

    public final void setKeyboxCommDuration(Long keyboxCommDuration) {
        this.keyboxCommDuration = keyboxCommDuration;
    }

    public final String getKeyholderInfo() {
        return this.keyholderInfo;
    }

    public final void setKeyholderInfo(String keyholderInfo) {
        this.keyholderInfo = keyholderInfo;
    }

    public final Integer getDownloadType() {
        return this.downloadType;
    }

    public final void setDownloadType(Integer downloadType) {
        this.downloadType = downloadType;
    }

    public final Long getBrokerReferenceTime() {
        return this.brokerReferenceTime;
    }

    public final void setBrokerReferenceTime(Long brokerReferenceTime) {
        this.brokerReferenceTime = brokerReferenceTime;
    }

    public Long getConnectRetries() {
        return connectRetries;
    }

    public void setConnectRetries(Long connectRetries) {
        this.connectRetries = connectRetries;
    }

    public Long getKeyboxErrorCode() {
        return keyboxErrorCode;
    }

    public void setKeyboxErrorCode(Long keyboxErrorCode) {
        this.keyboxErrorCode = keyboxErrorCode;
    }

    public Long getTrErrorCode() {
        return trErrorCode;
    }

    public void setTrErrorCode(Long trErrorCode) {
        this.trErrorCode = trErrorCode;
    }

    public Long getLastCommandId() {
        return lastCommandId;
    }

    public void setLastCommandId(Long lastCommandId) {
        this.lastCommandId = lastCommandId;
    }

    public Long getRxMissedPacketRequestCount() {
        return rxMissedPacketRequestCount;
    }

    public void setRxMissedPacketRequestCount(Long rxMissedPacketRequestCount) {
        this.rxMissedPacketRequestCount = rxMissedPacketRequestCount;
    }

    public Long getRxTotalPackets() {
        return rxTotalPackets;
    }

    public void setRxTotalPackets(Long rxTotalPackets) {
        this.rxTotalPackets = rxTotalPackets;
    }

    public Long getTxMissedPacketRequestCount() {
        return txMissedPacketRequestCount;
    }

    public void setTxMissedPacketRequestCount(Long txMissedPacketRequestCount) {
        this.txMissedPacketRequestCount = txMissedPacketRequestCount;
    }

    public Long getTxRetryPackets() {
        return txRetryPackets;
    }

    public void setTxRetryPackets(Long txRetryPackets) {
        this.txRetryPackets = txRetryPackets;
    }

    public Long getTxTotalPackets() {
        return txTotalPackets;
    }

    public void setTxTotalPackets(Long txTotalPackets) {
        this.txTotalPackets = txTotalPackets;
    }

    public Long getBrokerTimeAdjustment() {
        return brokerTimeAdjustment;
    }

    public void setBrokerTimeAdjustment(Long brokerTimeAdjustment) {
        this.brokerTimeAdjustment = brokerTimeAdjustment;
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public Long getKbAction() {
        return kbAction;
    }

    public void setKbAction(Long kbAction) {
        this.kbAction = kbAction;
    }

    public String getHostSessionId() {
        return hostSessionId;
    }

    public void setHostSessionId(String hostSessionId) {
        this.hostSessionId = hostSessionId;
    }

    public Long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(Long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public Long getUserIntentDuration() {
        return userIntentDuration;
    }

    public void setUserIntentDuration(Long userIntentDuration) {
        this.userIntentDuration = userIntentDuration;
    }

    public Long getActiveDuration() {
        return activeDuration;
    }

    public void setActiveDuration(Long activeDuration) {
        this.activeDuration = activeDuration;
    }

    public byte[] getBeaconMfgData() {
        return beaconMfgData;
    }

    public void setBeaconMfgData(byte[] beaconMfgData) {
        this.beaconMfgData = beaconMfgData;
    }

    public Integer getDeviceRssiLevel() {
        return deviceRssiLevel;
    }

    public void setDeviceRssiLevel(Integer deviceRssiLevel) {
        this.deviceRssiLevel = deviceRssiLevel;
    }

    public String getSessionIntent() {
        return sessionIntent;
    }

    public void setSessionIntent(String sessionIntent) {
        this.sessionIntent = sessionIntent;
    }

    public String getSessionStateOnIntent() {
        return sessionStateOnIntent;
    }

    public void setSessionStateOnIntent(String sessionStateOnIntent) {
        this.sessionStateOnIntent = sessionStateOnIntent;
    }

    public String getAdditionalNotes() {
        return additionalNotes;
    }

    public void setAdditionalNotes(String additionalNotes) {
        this.additionalNotes = additionalNotes;
    }

    /**
     * Because downloadType starts at 0, the download_type column and the DownloadType key have a
     * value even when nothing else sets them.
     */
    TrackingRecord() {
        this.setDownloadType(Integer.valueOf(0));
    }

    /**
     * Copies one finished session into this record. session.request, session.metrics and
     * session.operation are all dereferenced, so they must be non-null. Plain values come first,
     * then keyTimestamp. keyTimestamp must be set before the serial fallback below, because that
     * fallback copies it into activityTimestamp. The error code, location and notes JSON are
     * derived last.
     */
    void populateFrom(TrSession session) {
        this.setOperationCode(session.operationCode);
        // Long.valueOf never returns null, so after this line deviceSerial is non-null and the
        // fallback below is chosen only when the serial is zero.
        this.setDeviceSerial(Long.valueOf(session.serialNumber));
        this.setDeviceSystemCode(Long.valueOf(session.systemCode));
        this.setActivityTimestamp(Long.valueOf(session.activityTimestamp));
        this.setActionDuration(Long.valueOf(session.metrics.actionTimer.getElapsed()));
        this.setKeyboxCommDuration(Long.valueOf(session.metrics.getCommDuration()));
        this.setActiveDuration(Long.valueOf(session.metrics.getActiveDuration()));
        this.setUserIntentDuration(Long.valueOf(session.metrics.userIntentTimer.getElapsed()));
        this.setConnectDuration(Long.valueOf(session.metrics.getConnectDuration()));
        this.setBrokerReferenceTime(Long.valueOf(session.brokerReferenceTime));
        this.setConnectRetries(Long.valueOf(session.metrics.getConnectRetries()));
        this.setTxMissedPacketRequestCount(Long.valueOf(session.metrics.txMissedPacketRequestCount));
        this.setTxRetryPackets(Long.valueOf(session.metrics.txRetryPackets));
        this.setTxTotalPackets(Long.valueOf(session.metrics.txTotalPackets));
        this.setRxMissedPacketRequestCount(Long.valueOf(session.metrics.rxMissedPacketRequestCount));
        this.setRxTotalPackets(Long.valueOf(session.metrics.rxTotalPackets));
        this.setBrokerTimeAdjustment(Long.valueOf((long) session.brokerTimeAdjustment));
        this.setKeyboxErrorCode(Long.valueOf(session.exitCode));
        this.setLastCommandId(Long.valueOf(session.lastCommand));
        this.setKbAction(Long.valueOf(session.operation.code));
        this.setLogTag(session.logTag);
        // Starts at zero; the branch below replaces it only for a non-zero exit code, so a clean
        // session stores 0 rather than null.
        this.setTrErrorCode(Long.valueOf(0L));
        this.setHostSessionId(session.hostSessionId);
        this.setBeaconMfgData(session.beaconMfgData);
        this.setDeviceRssiLevel(Integer.valueOf(session.rssi));
        this.setSessionIntent(session.request.type.toString());
        this.setSessionStateOnIntent(this.getSessionStateName(session.request.initialState));
        this.setKeyTimestamp(Long.valueOf(System.currentTimeMillis()));
        // Example: exitCode 0 keeps trErrorCode at 0. Any other value is looked up with
        // TRError.fromErrorCode and its intVal is stored, while keyboxErrorCode keeps the raw exit
        // code.
        if (session.exitCode != 0) {
            TRError trError = TRError.fromErrorCode(session.exitCode);
            this.setTrErrorCode(Long.valueOf(trError.intVal()));
        }
        // Without a serial from the session, fall back to the session's device and use the key time as activity time.
        if (this.deviceSerial == null || this.deviceSerial == 0L) {
            this.deviceSerial = session.request.device.getSerialNumberAsLong();
            this.deviceSystemCode = session.request.device.getBrokerSystemCode();
            this.setActivityTimestamp(this.getKeyTimestamp());
        }
        // The Location is read once into a local. When it is null, the four location fields keep
        // whatever they held before.
        Location location = session.location;
        if (location != null) {
            this.setLatitude(location.getLatitude());
            this.setLongitude(location.getLongitude());
            // getAccuracy returns a float, which is widened and boxed as a Double. getTime gives
            // the fix time in milliseconds.
            this.setLocationAccuracy(Double.valueOf(location.getAccuracy()));
            this.setLocationTimestamp(location.getTime());
        }
        // The notes start from the request's own JSON, and the keys plat, osv and fwv are added on
        // top for platform, OS version and framework version.
        JSONObject mapData = session.request.toJson();
        JsonUtil.put(mapData, "plat", DeviceInfo.getPlatform());
        JsonUtil.put(mapData, "osv", DeviceInfo.getOsVersion());
        JsonUtil.put(mapData, "fwv", TRFramework.VERSION_STRING);
        // Retry errors are copied in list order into a JSON array; for example, two recorded
        // errors become a two-element retryErrors array, and an empty list yields an empty array.
        ArrayList<String> errors = session.getRetryErrors();
        JSONArray retryErrorArray = new JSONArray();
        for (String err : errors) {
            retryErrorArray.put(err);
        }
        JsonUtil.put(mapData, "retryErrors", retryErrorArray);
        // Stored as serialised text; appendAdditionalNotes parses it again whenever notes are
        // built.
        this.setAdditionalNotes(mapData.toString());
    }

    /**
     * Maps the request's initial state to the ConnectionState name stored in
     * session_state_on_intent.
     */
    private String getSessionStateName(Integer stateValue) {
        // A null value and one that ConnectionState.fromValue does not know both yield "None".
        if (stateValue != null) {
            ConnectionState state = ConnectionState.fromValue(stateValue);
            if (state != null) {
                return state.toString();
            }
        }
        return "None";
    }

    @Override
    public String toString() {
        // Prints the column-to-value map from toContentValues. If building that map throws, it
        // falls back to Object's default text.
        try {
            ContentValues contentValues = toContentValues();
            return contentValues.toString();
        } catch (Exception ex) {
            return super.toString();
        }
    }

    @Override
    public final String[] getColumnNames() {
        // Current schema: 42 column names, in field order and matched position by position with
        // getColumnTypes. A new column has to go into both arrays at the same index.
        return new String[]{"id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id", "connect_duration", "user_intent_duration", "active_duration", "beacon_mfg_data", "device_rssi_level", "session_intent", "session_state_on_intent", "additional_notes"};
    }

    /**
     * The 21 columns of the base schema. getMigrationV1 uses them to choose which columns survive
     * the copy back.
     */
    private static String[] getBaseColumnNames() {
        return new String[]{"id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time"};
    }

    /**
     * The base columns plus the 12 that getAddColumnsV1 adds, 33 in all. getMigrationV2 copies
     * exactly these.
     */
    private static String[] getColumnNamesV1() {
        return new String[]{"id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action"};
    }

    /**
     * The V1 columns plus host_session_id, 34 in all, used by getMigrationV3.
     */
    private static String[] getColumnNamesV2() {
        return new String[]{"id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id"};
    }

    /**
     * The V2 columns plus the seven from getAddColumnsV3, 41 in all, used by getMigrationV4.
     * Compared with getColumnNames, only additional_notes is missing.
     */
    private static String[] getColumnNamesV3() {
        return new String[]{"id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id", "connect_duration", "user_intent_duration", "active_duration", "beacon_mfg_data", "device_rssi_level", "session_intent", "session_state_on_intent"};
    }

    @Override
    public final String[] getColumnTypes() {
        // Types for getColumnNames, position for position. id is the autoincrement key;
        // operation_code, download_type and device_rssi_level are INTEGER(4); most other numbers
        // are INTEGER(8); coordinates are REAL; byte arrays are BLOB; strings are TEXT.
        return new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "BLOB", "REAL", "REAL", "REAL", "INTEGER(8)", "TEXT", "TEXT", "TEXT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(8)", "TEXT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "BLOB", "INTEGER(4)", "TEXT", "TEXT", "TEXT"};
    }

    /**
     * Returns a new mutable HashMap on every call, so getColumnTypesV1 and the later levels can
     * add their columns without altering any other caller's map.
     */
    static Map<String, String> getBaseColumnTypes() {
        HashMap<String, String> columnTypes = new HashMap<String, String>();
        columnTypes.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        columnTypes.put("operation_code", "INTEGER(4)");
        columnTypes.put("key_serial", "INTEGER(8)");
        columnTypes.put("device_serial", "INTEGER(8)");
        columnTypes.put("device_system_code", "INTEGER(8)");
        columnTypes.put("activity_timestamp", "INTEGER(8)");
        columnTypes.put("key_timestamp", "INTEGER(8)");
        columnTypes.put("device_battery_status", "BLOB");
        columnTypes.put("latitude", "REAL");
        columnTypes.put("longitude", "REAL");
        columnTypes.put("location_accuracy", "REAL");
        columnTypes.put("location_timestamp", "INTEGER(8)");
        columnTypes.put("operation_reason", "TEXT");
        columnTypes.put("opt_field0", "TEXT");
        columnTypes.put("opt_field1", "TEXT");
        columnTypes.put("remote_programming_id", "INTEGER(8)");
        columnTypes.put("action_duration", "INTEGER(8)");
        columnTypes.put("keybox_comm_duration", "INTEGER(8)");
        columnTypes.put("keyholder_info", "TEXT");
        columnTypes.put("download_type", "INTEGER(4)");
        columnTypes.put("broker_reference_time", "INTEGER(8)");
        return columnTypes;
    }

    /**
     * Builds on a fresh base map and adds the same 12 columns, with the same types, that
     * getAddColumnsV1 adds through ALTER statements.
     */
    private static Map<String, String> getColumnTypesV1() {
        Map<String, String> columnTypes = TrackingRecord.getBaseColumnTypes();
        columnTypes.put("connect_retries", "INTEGER(8)");
        columnTypes.put("keybox_error_code", "INTEGER(8)");
        columnTypes.put("tr_error_code", "INTEGER(8)");
        columnTypes.put("last_command_id", "INTEGER(8)");
        columnTypes.put("rx_missed_packet_request_count", "INTEGER(8)");
        columnTypes.put("rx_total_packets", "INTEGER(8)");
        columnTypes.put("tx_missed_packet_request_count", "INTEGER(8)");
        columnTypes.put("tx_retry_packets", "INTEGER(8)");
        columnTypes.put("tx_total_packets", "INTEGER(8)");
        columnTypes.put("broker_time_adjustment", "INTEGER(8)");
        columnTypes.put("log_tag", "TEXT");
        columnTypes.put("kb_action", "INTEGER(8)");
        return columnTypes;
    }

    /**
     * The V1 types plus host_session_id as TEXT; getMigrationV3 creates the table from this map.
     */
    private static Map<String, String> getColumnTypesV2() {
        Map<String, String> columnTypes = TrackingRecord.getColumnTypesV1();
        columnTypes.put("host_session_id", "TEXT");
        return columnTypes;
    }

    /**
     * The V2 types plus the seven level-3 columns; getMigrationV4 passes this map to
     * createTableFromColumns.
     */
    private static Map<String, String> getColumnTypesV3() {
        Map<String, String> columnTypes = TrackingRecord.getColumnTypesV2();
        columnTypes.put("connect_duration", "INTEGER(8)");
        columnTypes.put("user_intent_duration", "INTEGER(8)");
        columnTypes.put("active_duration", "INTEGER(8)");
        columnTypes.put("beacon_mfg_data", "BLOB");
        columnTypes.put("device_rssi_level", "INTEGER(4)");
        columnTypes.put("session_intent", "TEXT");
        columnTypes.put("session_state_on_intent", "TEXT");
        return columnTypes;
    }

    /**
     * One add-column statement for each column new in level 1, all on tr_tracking. Names and types
     * must match getColumnTypesV1, so that a table grown by these statements has the same columns
     * as one created from that map.
     */
    static ArrayList<String> getAddColumnsV1() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "connect_retries", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "keybox_error_code", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "tr_error_code", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "last_command_id", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "rx_missed_packet_request_count", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "rx_total_packets", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "tx_missed_packet_request_count", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "tx_retry_packets", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "tx_total_packets", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "broker_time_adjustment", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "log_tag", "TEXT"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "kb_action", "INTEGER(8)"));
        return statements;
    }

    // Rebuilds the table: rename it, recreate it with the older schema, copy the shared columns, drop the old copy.
    static ArrayList<String> getMigrationV1() {
        ArrayList<String> statements = new ArrayList<String>();
        // Renaming has to come first so the new table can take the name tr_tracking. The copy uses
        // only the base column names, so the 12 level-1 columns and their data stay in the old
        // table, which the last statement drops.
        statements.add(SqlBuilder.renameTable("tr_tracking", "tr_tracking_old"));
        statements.add(SqlBuilder.createTableFromColumns("tr_tracking", TrackingRecord.getBaseColumnTypes(), null));
        statements.add(SqlBuilder.copyColumns("tr_tracking_old", "tr_tracking", TrackingRecord.getBaseColumnNames()));
        statements.add(SqlBuilder.dropTableSql("tr_tracking_old"));
        return statements;
    }


    /**
     * Adds only host_session_id, the single column new in level 2.
     */
    static ArrayList<String> getAddColumnsV2() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "host_session_id", "TEXT"));
        return statements;
    }

    /**
     * The same four-step rebuild, landing on the level-1 schema. host_session_id is not copied,
     * and the temporary table tr_tracking_old_v2 is dropped once the 33 level-1 columns are back
     * in tr_tracking.
     */
    static ArrayList<String> getMigrationV2() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.renameTable("tr_tracking", "tr_tracking_old_v2"));
        statements.add(SqlBuilder.createTableFromColumns("tr_tracking", TrackingRecord.getColumnTypesV1(), null));
        statements.add(SqlBuilder.copyColumns("tr_tracking_old_v2", "tr_tracking", TrackingRecord.getColumnNamesV1()));
        statements.add(SqlBuilder.dropTableSql("tr_tracking_old_v2"));
        return statements;
    }

    /**
     * Seven add-column statements for level 3, with types matching getColumnTypesV3; RSSI is
     * INTEGER(4) and beacon data is BLOB.
     */
    static ArrayList<String> getAddColumnsV3() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "connect_duration", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "user_intent_duration", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "active_duration", "INTEGER(8)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "beacon_mfg_data", "BLOB"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "device_rssi_level", "INTEGER(4)"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "session_intent", "TEXT"));
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "session_state_on_intent", "TEXT"));
        return statements;
    }

    /**
     * Rebuilds tr_tracking at the level-2 schema through tr_tracking_old_v3. The seven level-3
     * columns are not copied and go away with the dropped table.
     */
    static ArrayList<String> getMigrationV3() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.renameTable("tr_tracking", "tr_tracking_old_v3"));
        statements.add(SqlBuilder.createTableFromColumns("tr_tracking", TrackingRecord.getColumnTypesV2(), null));
        statements.add(SqlBuilder.copyColumns("tr_tracking_old_v3", "tr_tracking", TrackingRecord.getColumnNamesV2()));
        statements.add(SqlBuilder.dropTableSql("tr_tracking_old_v3"));
        return statements;
    }

    /**
     * Level 4 adds only additional_notes. Among the schema lists, it appears only in
     * getColumnNames and getColumnTypes, with no per-level types map of its own.
     */
    static ArrayList<String> getAddColumnsV4() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.addColumnSql("tr_tracking", "additional_notes", "TEXT"));
        return statements;
    }

    /**
     * Rebuilds at the level-3 schema through tr_tracking_old_v4, keeping 41 columns and losing
     * additional_notes.
     */
    static ArrayList<String> getMigrationV4() {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(SqlBuilder.renameTable("tr_tracking", "tr_tracking_old_v4"));
        statements.add(SqlBuilder.createTableFromColumns("tr_tracking", TrackingRecord.getColumnTypesV3(), null));
        statements.add(SqlBuilder.copyColumns("tr_tracking_old_v4", "tr_tracking", TrackingRecord.getColumnNamesV3()));
        statements.add(SqlBuilder.dropTableSql("tr_tracking_old_v4"));
        return statements;
    }

    @Override
    public final ContentValues toContentValues() {
        // Writes all 42 columns through ContentValuesHelper.putIfPresent, keyed by the names in
        // getColumnNames. A column added to the schema also needs a line here and in
        // readFromCursor, or its value is never stored or loaded.
        ContentValues values = new ContentValues();
        ContentValuesHelper.putIfPresent(values, "id", this.getId());
        ContentValuesHelper.putIfPresent(values, "operation_code", this.getOperationCode());
        ContentValuesHelper.putIfPresent(values, "key_serial", this.getKeySerial());
        ContentValuesHelper.putIfPresent(values, "device_serial", this.getDeviceSerial());
        ContentValuesHelper.putIfPresent(values, "device_system_code", this.getDeviceSystemCode());
        ContentValuesHelper.putIfPresent(values, "activity_timestamp", this.getActivityTimestamp());
        ContentValuesHelper.putIfPresent(values, "key_timestamp", this.getKeyTimestamp());
        ContentValuesHelper.putIfPresent(values, "device_battery_status", this.getDeviceBatteryStatus());
        ContentValuesHelper.putIfPresent(values, "latitude", this.getLatitude());
        ContentValuesHelper.putIfPresent(values, "longitude", this.getLongitude());
        ContentValuesHelper.putIfPresent(values, "location_accuracy", this.getLocationAccuracy());
        ContentValuesHelper.putIfPresent(values, "location_timestamp", this.getLocationTimestamp());
        ContentValuesHelper.putIfPresent(values, "operation_reason", this.getOperationReason());
        ContentValuesHelper.putIfPresent(values, "opt_field0", this.getOptField0());
        ContentValuesHelper.putIfPresent(values, "opt_field1", this.getOptField1());
        ContentValuesHelper.putIfPresent(values, "remote_programming_id", this.getRemoteProgrammingId());
        ContentValuesHelper.putIfPresent(values, "action_duration", this.getActionDuration());
        ContentValuesHelper.putIfPresent(values, "keybox_comm_duration", this.getKeyboxCommDuration());
        ContentValuesHelper.putIfPresent(values, "keyholder_info", this.getKeyholderInfo());
        ContentValuesHelper.putIfPresent(values, "download_type", this.getDownloadType());
        ContentValuesHelper.putIfPresent(values, "broker_reference_time", this.getBrokerReferenceTime());
        ContentValuesHelper.putIfPresent(values, "connect_retries", this.getConnectRetries());
        ContentValuesHelper.putIfPresent(values, "keybox_error_code", this.getKeyboxErrorCode());
        ContentValuesHelper.putIfPresent(values, "tr_error_code", this.getTrErrorCode());
        ContentValuesHelper.putIfPresent(values, "last_command_id", this.getLastCommandId());
        ContentValuesHelper.putIfPresent(values, "rx_missed_packet_request_count", this.getRxMissedPacketRequestCount());
        ContentValuesHelper.putIfPresent(values, "rx_total_packets", this.getRxTotalPackets());
        ContentValuesHelper.putIfPresent(values, "tx_missed_packet_request_count", this.getTxMissedPacketRequestCount());
        ContentValuesHelper.putIfPresent(values, "tx_retry_packets", this.getTxRetryPackets());
        ContentValuesHelper.putIfPresent(values, "tx_total_packets", this.getTxTotalPackets());
        ContentValuesHelper.putIfPresent(values, "broker_time_adjustment", this.getBrokerTimeAdjustment());
        ContentValuesHelper.putIfPresent(values, "log_tag", this.getLogTag());
        ContentValuesHelper.putIfPresent(values, "kb_action", this.getKbAction());
        ContentValuesHelper.putIfPresent(values, "host_session_id", this.getHostSessionId());
        ContentValuesHelper.putIfPresent(values, "connect_duration", this.getConnectDuration());
        ContentValuesHelper.putIfPresent(values, "user_intent_duration", this.getUserIntentDuration());
        ContentValuesHelper.putIfPresent(values, "active_duration", this.getActiveDuration());
        ContentValuesHelper.putIfPresent(values, "beacon_mfg_data", this.getBeaconMfgData());
        ContentValuesHelper.putIfPresent(values, "device_rssi_level", this.getDeviceRssiLevel());
        ContentValuesHelper.putIfPresent(values, "session_intent", this.getSessionIntent());
        ContentValuesHelper.putIfPresent(values, "session_state_on_intent", this.getSessionStateOnIntent());
        ContentValuesHelper.putIfPresent(values, "additional_notes", this.getAdditionalNotes());
        return values;
    }

    @Override
    public final void readFromCursor(Cursor cursor) {
        // Fetches each column through CursorHelper by name rather than by index, and sets every
        // field, including id.
        this.setId(CursorHelper.getLong(cursor, "id"));
        this.setOperationCode(CursorHelper.getInteger(cursor, "operation_code"));
        this.setKeySerial(CursorHelper.getLong(cursor, "key_serial"));
        this.setDeviceSerial(CursorHelper.getLong(cursor, "device_serial"));
        this.setDeviceSystemCode(CursorHelper.getLong(cursor, "device_system_code"));
        this.setActivityTimestamp(CursorHelper.getLong(cursor, "activity_timestamp"));
        this.setKeyTimestamp(CursorHelper.getLong(cursor, "key_timestamp"));
        this.setDeviceBatteryStatus(CursorHelper.getBlob(cursor, "device_battery_status"));
        this.setLatitude(CursorHelper.getDouble(cursor, "latitude"));
        this.setLongitude(CursorHelper.getDouble(cursor, "longitude"));
        this.setLocationAccuracy(CursorHelper.getDouble(cursor, "location_accuracy"));
        this.setLocationTimestamp(CursorHelper.getLong(cursor, "location_timestamp"));
        this.setOperationReason(CursorHelper.getString(cursor, "operation_reason"));
        this.setOptField0(CursorHelper.getString(cursor, "opt_field0"));
        this.setOptField1(CursorHelper.getString(cursor, "opt_field1"));
        this.setRemoteProgrammingId(CursorHelper.getLong(cursor, "remote_programming_id"));
        this.setActionDuration(CursorHelper.getLong(cursor, "action_duration"));
        this.setKeyboxCommDuration(CursorHelper.getLong(cursor, "keybox_comm_duration"));
        this.setKeyholderInfo(CursorHelper.getString(cursor, "keyholder_info"));
        this.setDownloadType(CursorHelper.getInteger(cursor, "download_type"));
        this.setBrokerReferenceTime(CursorHelper.getLong(cursor, "broker_reference_time"));
        this.setConnectRetries(CursorHelper.getLong(cursor, "connect_retries"));
        this.setKeyboxErrorCode(CursorHelper.getLong(cursor, "keybox_error_code"));
        this.setTrErrorCode(CursorHelper.getLong(cursor, "tr_error_code"));
        this.setLastCommandId(CursorHelper.getLong(cursor, "last_command_id"));
        this.setRxMissedPacketRequestCount(CursorHelper.getLong(cursor, "rx_missed_packet_request_count"));
        this.setRxTotalPackets(CursorHelper.getLong(cursor, "rx_total_packets"));
        this.setTxMissedPacketRequestCount(CursorHelper.getLong(cursor, "tx_missed_packet_request_count"));
        this.setTxRetryPackets(CursorHelper.getLong(cursor, "tx_retry_packets"));
        this.setTxTotalPackets(CursorHelper.getLong(cursor, "tx_total_packets"));
        this.setBrokerTimeAdjustment(CursorHelper.getLong(cursor, "broker_time_adjustment"));
        this.setLogTag(CursorHelper.getString(cursor, "log_tag"));
        this.setKbAction(CursorHelper.getLong(cursor, "kb_action"));
        this.setHostSessionId(CursorHelper.getString(cursor, "host_session_id"));
        this.setConnectDuration(CursorHelper.getLong(cursor, "connect_duration"));
        this.setUserIntentDuration(CursorHelper.getLong(cursor, "user_intent_duration"));
        this.setActiveDuration(CursorHelper.getLong(cursor, "active_duration"));
        this.setBeaconMfgData(CursorHelper.getBlob(cursor, "beacon_mfg_data"));
        this.setDeviceRssiLevel(CursorHelper.getInteger(cursor, "device_rssi_level"));
        this.setSessionIntent(CursorHelper.getString(cursor, "session_intent"));
        this.setSessionStateOnIntent(CursorHelper.getString(cursor, "session_state_on_intent"));
        this.setAdditionalNotes(CursorHelper.getString(cursor, "additional_notes"));
    }

    @Override
    public final String getOrderBy() {
        // No sort order is requested for this table.
        return null;
    }

    @Override
    public final String getWhereClause() {
        // Produces "id = ?"; getWhereArgs fills the single placeholder.
        return String.format("%s = ?", "id");
    }

    @Override
    public final String[] getWhereArgs() {
        // A single argument, the id as text, matching the one placeholder in getWhereClause.
        return new String[]{String.valueOf(this.getId())};
    }

    @Override
    public String getTableName() {
        // The same literal table name appears in every schema statement above, so changing it here
        // means changing all of them.
        return "tr_tracking";
    }

    @Override
    public JSONObject toJson() {
        // The default JSON nests the notes as one string under the key Notes.
        return this.toJson(true);
    }

    /**
     * Adds nothing to the diagnostics object.
     */
    @Override
    public void appendDiagnostics(Context context, JSONObject diagnostics) {
    }

    /**
     * Builds the upload object: identifiers as stored, operation, system and error codes in
     * upper-case hex, times through formatDate, and the battery level decoded from its bytes. With
     * includeNotes, the notes go in as one JSON string under Notes; without it, their keys are
     * written straight into the result beside the fixed keys.
     */
    public JSONObject toJson(boolean includeNotes) {
        JSONObject result = new JSONObject();
        JsonUtil.put(result, "DeviceSerial", this.getDeviceSerial());
        JsonUtil.put(result, "KeySerial", this.getKeySerial());
        JsonUtil.put(result, "ActivityDate", this.formatDate(this.getActivityTimestamp()));
        JsonUtil.put(result, "OperationCode", this.getOperationCodeHex());
        JsonUtil.put(result, "DownloadType", this.getDownloadType());
        JsonUtil.put(result, "DeviceBatteryLevel", this.getBatteryLevel());
        JsonUtil.put(result, "KeyholderInfo", this.getKeyholderInfo());
        JsonUtil.put(result, "SystemCode", this.getSystemCodeHex());
        JsonUtil.put(result, "KeyTime", this.formatDate(this.getKeyTimestamp()));
        JsonUtil.put(result, "Opt1", this.getOptField0());
        JsonUtil.put(result, "Opt2", this.getOptField1());
        JsonUtil.put(result, "GpsLatitude", this.getLatitude());
        JsonUtil.put(result, "GpsLongitude", this.getLongitude());
        JsonUtil.put(result, "GpsAccuracy", this.getLocationAccuracy());
        JsonUtil.put(result, "GpsDate", this.formatDate(this.getLocationTimestamp()));
        JsonUtil.put(result, "OperationReason", this.getOperationReason());
        JsonUtil.put(result, "RemoteProgrammingCommandID", this.getRemoteProgrammingId());
        JsonUtil.put(result, "OperationDurationMS", this.getActiveDuration());
        JsonUtil.put(result, "OperationCommDurationMS", this.getKeyboxCommDuration());
        JsonUtil.put(result, "OperationConnectDurationMS", this.getConnectDuration());
        JsonUtil.put(result, "OperationTotalDurationMS", this.getActionDuration());
        JsonUtil.put(result, "OperationUserIntentDurationMS", this.getUserIntentDuration());
        JsonUtil.put(result, "HostEventDate", this.formatDate(this.getBrokerReferenceTime()));
        // KeyEntryDate is the time of this call, not a stored field, so two calls on the same
        // record can give different values.
        JsonUtil.put(result, "KeyEntryDate", this.formatDate(System.currentTimeMillis()));
        JsonUtil.put(result, "KeyboxErrorCode", this.toHex(this.getKeyboxErrorCode()));
        JsonUtil.put(result, "FrameworkErrorCode", this.toHex(this.getTrErrorCode()));
        JsonUtil.put(result, "SessionStartReason", this.getSessionIntent());
        JsonUtil.put(result, "SessionStateOnIntent", this.getSessionStateOnIntent());
        if (includeNotes) {
            JsonUtil.put(result, "Notes", this.buildNotes());
        } else {
            this.putNotes(result);
        }
        return result;
    }

    /**
     * Every date key in toJson goes through this single helper, so their formats change together.
     */
    private String formatDate(Long timestamp) {
        return DateTimeUtil.formatUtcMillis(timestamp);
    }

    /**
     * Unboxes operationCode, so a null value throws here. Example: 49 becomes "31" and needs no
     * padding, while -1 becomes "FFFFFFFF" before padLeft.
     */
    private String getOperationCodeHex() {
        int code = this.operationCode;
        String hexCode = Integer.toHexString(code).toUpperCase();
        return StringUtil.padLeft(hexCode, '0', 2);
    }

    /**
     * Needs at least two bytes; a null, empty or one-byte status reports "0". Otherwise the level
     * is BinaryCodec.readBcd2 from offset 0, returned as decimal text.
     */
    private String getBatteryLevel() {
        byte[] status = this.deviceBatteryStatus;
        int level = (status != null && status.length > 1) ? BinaryCodec.readBcd2(status, 0) : 0;
        return String.valueOf(level);
    }

    /**
     * A null system code gives null. Otherwise the value is turned into upper-case hex,
     * left-padded with '0' to 4 and passed through ensureLength with 8; for example, 418 gives
     * "1A2" before padding.
     */
    private String getSystemCodeHex() {
        if (this.deviceSystemCode != null) {
            String hexCode = Long.toHexString(this.deviceSystemCode).toUpperCase();
            String paddedCode = StringUtil.padLeft(hexCode, '0', 4);
            return StringUtil.ensureLength(paddedCode, 8);
        } else {
            return null;
        }
    }

    /**
     * Upper-case hex of a Long, or null for null; for example, 255 gives "FF". Negative values
     * come out in two's-complement form, so -1 gives sixteen F digits.
     */
    private String toHex(Long value) {
        return value != null ? Long.toHexString(value).toUpperCase() : null;
    }

    /**
     * Serialises the notes object to a string and logs its length and content at debug level
     * before returning it.
     */
    private String buildNotes() {
        JSONObject notesJson = new JSONObject();
        this.putNotes(notesJson);
        String notes = notesJson.toString();
        Logger.debug(this.getClass(), "formatNotesForUpload", String.format(Locale.US, "Notes for upload (%d) - %s", notes.length(), notes));
        return notes;
    }

    /**
     * Writes the fixed note keys first and the keys from additionalNotes last. Error and command
     * codes go through toHex, and kbAction is written only when it is set.
     */
    private void putNotes(JSONObject notes) {
        JsonUtil.put(notes, "kbErrCode", this.toHex(this.getKeyboxErrorCode()));
        JsonUtil.put(notes, "trErrCode", this.toHex(this.getTrErrorCode()));
        JsonUtil.put(notes, "connRetry", this.getConnectRetries());
        JsonUtil.put(notes, "txTot", this.getTxTotalPackets());
        JsonUtil.put(notes, "rxTot", this.getRxTotalPackets());
        JsonUtil.put(notes, "txMiss", this.getTxMissedPacketRequestCount());
        JsonUtil.put(notes, "rxMiss", this.getRxMissedPacketRequestCount());
        JsonUtil.put(notes, "txRetry", this.getTxRetryPackets());
        JsonUtil.put(notes, "lastCmd", this.toHex(this.getLastCommandId()));
        // Unlike getKbActionName, a null kbAction leaves the key out entirely instead of writing
        // "Unknown".
        if (this.kbAction != null) {
            JsonUtil.put(notes, "kbAction", TrackingRecord.getOperationName(this.kbAction.intValue()));
        }
        JsonUtil.put(notes, "logTag", this.getLogTag());
        JsonUtil.put(notes, "hsId", this.hostSessionId);
        JsonUtil.put(notes, "rssi", this.getDeviceRssiLevel());
        JsonUtil.put(notes, "bcn", StringUtil.toHex(this.getBeaconMfgData()));
        JsonUtil.put(notes, "reason", this.getSessionIntent());
        JsonUtil.put(notes, "state", this.getSessionStateOnIntent());
        this.appendAdditionalNotes(notes);
    }

    /**
     * Returns "Unknown" when no action is stored. Otherwise it returns the operation name, or
     * "Unknown-" plus the code when fromCode cannot map it.
     */
    public String getKbActionName() {
        return this.kbAction != null ? TrackingRecord.getOperationName(this.kbAction.intValue()) : "Unknown";
    }

    /**
     * Parses the additionalNotes text and copies every top-level key into the notes. A parse that
     * returns null adds nothing. Any exception is logged and stops the copy, leaving keys already
     * copied in place.
     */
    private void appendAdditionalNotes(JSONObject notes) {
        JSONObject additionalNotes;
        try {
            additionalNotes = JsonUtil.parse(this.additionalNotes);
            if (additionalNotes != null) {
                Iterator<String> keys =  additionalNotes.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    JsonUtil.put(notes, key, additionalNotes.get(key));
                }
            }
        }
        catch (Exception e) {
            Logger.error(this.getClass(), "appendAdditionalNotes", e);
        }
    }

    // -1 without a session state; otherwise derived from the operation, or from the keybox error if one occurred.
    static int getOperationCodeValue(TrSession session) {
        int operationCode = -1;
        if (session.request.initialState != null) {
            // Example: a session with a state, exitCode 0 and operation HostCommand gives 51. The
            // same session with a non-zero exitCode goes to mapFrameworkErrorCode and gives 40,
            // unless its code is one of the listed ones.
            operationCode = session.exitCode == 0 ? TrackingRecord.mapOperationCode(session.operation) : TrackingRecord.mapFrameworkErrorCode(session.exitCode);
        }
        return operationCode;
    }

    /**
     * Each operation has a fixed code: ObtainKey 0, RemoteRtcUpdate 48, StartHostSession 49,
     * EndHostSession 50, HostCommand 51. None and any constant without a case give -1, and
     * switching on a null operation throws NullPointerException.
     */
    private static int mapOperationCode(HostSessionOperation operation) {
        switch (operation) {
            case None: {
                break;
            }
            case ObtainKey: {
                return 0;
            }
            case StartHostSession: {
                return 49;
            }
            case EndHostSession: {
                return 50;
            }
            case HostCommand: {
                return 51;
            }
            case RemoteRtcUpdate: {
                return 48;
            }
        }
        return -1;
    }

    /**
     * Readable label for a stored kbAction code. A code that fromCode does not recognise, or a
     * constant without a case, gives "Unknown-" plus the number, e.g. "Unknown-7" if 7 maps to no
     * operation.
     */
    private static String getOperationName(int code) {
        HostSessionOperation operation = HostSessionOperation.fromCode(code);
        if (operation != null) switch (operation) {
            case None: {
                return "None";
            }
            case ObtainKey: {
                return "Open Device";
            }
            case StartHostSession: {
                return "Start Host Session";
            }
            case EndHostSession: {
                return "End Host Session";
            }
            case HostCommand: {
                return "Host Command";
            }
            case RemoteRtcUpdate: {
                return "Remote RTC Update";
            }
        }
        return String.format(Locale.US, "Unknown-%d", code);
    }

    /**
     * Groups exit codes into operation codes 34 to 39; any code not listed keeps the starting
     * value 40. Example: 36978 shares a case with 36977 and 36979 and gives 38.
     */
    private static int mapFrameworkErrorCode(int frameworkErrorCode) {
        int opCode = 40;
        switch (frameworkErrorCode) {
            case 36940: {
                opCode = 37;
                break;
            }
            case 36977:
            case 36978:
            case 36979: {
                opCode = 38;
                break;
            }
            case 36992: {
                opCode = 39;
                break;
            }
            case 36903:
            case 36982:
            case 36983:
            case 36984:
            case 36985:
            case 36986:
            case 36989: {
                opCode = 36;
                break;
            }
            case 39447: {
                opCode = 35;
                break;
            }
            // This is the final group; it has no break, but as the last case it simply leaves the
            // switch with opCode 34.
            case 39457:
            case 39466:
            case 39468:
            case 39469:
            case 39470: {
                opCode = 34;
            }
        }
        return opCode;
    }
}
