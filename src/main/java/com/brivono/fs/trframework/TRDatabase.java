/*
 * Keeps the framework's local state in a SQLCipher database: config settings, cookies with their
 * meta rows, tracking records, debug log entries, owners with images and client meta data. Every
 * typed config getter and setter goes through findConfig or replaceEntity on TRConfig rows keyed
 * by name, and a getter returns its default when no row exists. The kpin and sync tokens are
 * stored as ciphertext plus a random iv, under a key derived from the context. Schema hooks build
 * the version-9 layout on create, and on upgrade or downgrade they gather per-version add or drop
 * statements and run them in one transaction.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

final class TRDatabase extends TRDatabaseBase {
    /**
     * Serial number as last read by getCachedSerialNumber; null means not yet loaded, and
     * setSerialNumber resets it to null so the next log entry rereads the stored value.
     */
    private Long serialNumberCache;
    /**
     * Cached debug-logging flag; null until the first isDebugLoggingEnabled call, then kept in
     * step by setDebugLoggingEnabled so writeLog needs no config query per entry.
     */
    private Boolean debugLoggingCache;

    public TRDatabase() {
    }

    static TRError open(Context context, String password) {
        return TRDatabaseBase.open(context, TRDatabase.class, password);
    }

    static TRError close(Context context) {
        return TRDatabaseBase.close(context, TRDatabase.class);
    }

    public static TRDatabase getInstance() {
        // Casts the base's shared instance; the cast holds when that instance was opened through
        // this class's open.
        return (TRDatabase) instance;
    }

    final boolean isConfigured() {
        byte[] bytes;
        String dns = this.getDns();
        // Configured means a non-empty dns plus a non-empty authorization id and encryption key.
        // bytes is reused for both arrays, and the encryption key's emptiness is tested on the
        // next line. Any missing config row yields false, since these getters fall back to null.
        if (dns == null || dns.length() <= 0 || (bytes = this.getAuthorizationId()) == null || bytes.length <= 0 || (bytes = this.getEncryptionKey()) == null) return false;
        if (bytes.length <= 0) return false;
        return true;
    }

    final boolean isReady() {
        // Ready adds a usable kpin token to configuration; getKpinToken yields null when the
        // derived key, the stored iv or the stored token is missing, and an empty result also
        // counts as not ready.
        if (!this.isConfigured()) return false;
        byte[] kpinToken = this.getKpinToken();
        if (kpinToken == null) return false;
        if (kpinToken.length <= 0) return false;
        return true;
    }

    final ArrayList<TrackingRecord> getTrackingRecords(int limit) {
        // Oldest first by key_timestamp, capped at limit rows; the limit is passed as the SQL
        // limit string.
        return this.queryList(TrackingRecord.class, null, null, String.format(Locale.US, "%s ASC", "key_timestamp"), String.valueOf(limit));
    }

    final ArrayList<DebugLogEntry> getPendingDebugLogs(int limit) {
        // Pending means upload_state equals 1, the value resetUploadState writes to every row;
        // results come oldest first, at most limit rows.
        return this.queryList(DebugLogEntry.class, "upload_state = ?", new String[]{String.valueOf(1)}, String.format(Locale.US, "%s ASC", "timestamp"), String.valueOf(limit));
    }

    void saveTracking(TrSession session) {
        // An operation code of -1 makes the method return before anything is stored or logged.
        int operationCode = TrackingRecord.getOperationCodeValue(session);
        if (operationCode == -1) return;
        TrackingRecord trackingRecord = new TrackingRecord();
        trackingRecord.populateFrom(session);
        trackingRecord.setOperationCode(Integer.valueOf(operationCode));
        // The record is inserted whether or not debug logging is on; only the log entry below
        // depends on that switch.
        this.insertEntity(TrackingRecord.class, trackingRecord);
        String actionName = trackingRecord.getKbActionName();
        String json = trackingRecord.toJson(false).toString();
        // Logs the record's JSON at debug level with code 0 under the session id; writeLog drops
        // it while debug logging is off.
        this.logDebug("TRTracking", actionName, 0L, session.sessionId, json, trackingRecord.getLogTag());
    }

    final void resetUploadState() {
        // Sets every debug log row back to pending, so later getPendingDebugLogs calls return all
        // of them again.
        this.executeSql(String.format(Locale.US, "UPDATE %s SET %s = %d;", "tr_debug_log", "upload_state", 1));
    }

    /**
     * Newest first, limited by the clause buildLimitClause builds from offset and limit.
     */
    final ArrayList<DebugLogEntry> getDebugLogs(long offset, long limit) {
        return this.queryList(DebugLogEntry.class, null, null, String.format(Locale.US, "%s DESC", "timestamp"), this.buildLimitClause(offset, limit));
    }

    /**
     * Each typed setter builds a TRConfig from the key and value and replaces it, so setting the
     * same key again overwrites its row instead of adding another.
     */
    private void setIntConfig(String key, int value) {
        this.replaceEntity(TRConfig.class, new TRConfig(key, value));
    }

    private void setLongConfig(String key, long value) {
        this.replaceEntity(TRConfig.class, new TRConfig(key, value));
    }

    private void setStringConfig(String key, String value) {
        this.replaceEntity(TRConfig.class, new TRConfig(key, value));
    }

    /**
     * The bytes are stored as given; the token setters encrypt their values before passing them
     * here.
     */
    private void setBytesConfig(String key, byte[] value) {
        this.replaceEntity(TRConfig.class, new TRConfig(key, value));
    }

    /**
     * Float settings are widened to double on the way in and read back through getFloatConfigOr.
     */
    private void setDoubleConfig(String key, double value) {
        this.replaceEntity(TRConfig.class, new TRConfig(key, value));
    }

    private void setBooleanConfig(String key, boolean value) {
        this.replaceEntity(TRConfig.class, new TRConfig(key, value));
    }

    // Deletes the records in batches of at most 100 rows.
    final void deleteTrackingRecords(ArrayList<TrackingRecord> records) {
        // Drains the caller's list: each record is removed into a batch, so the list is empty
        // afterwards. For 250 records the loop deletes 100, 100, then 50.
        while (records.size() > 0) {
            ArrayList<TrackingRecord> batch = new ArrayList<TrackingRecord>();
            for (int i = 0; i < 100 && records.size() > 0; ++i) {
                // remove(0) takes records from the front, so each batch keeps the list's order.
                batch.add(records.remove(0));
            }
            if (batch.size() <= 0) continue;
            this.deleteTrackingBatch(batch);
        }
    }

    private void deleteTrackingBatch(ArrayList<TrackingRecord> batch) {
        // Builds one placeholder per record so the ids are bound as arguments; for three records
        // the clause is id IN (?,?,?) with the three id strings as args.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id IN (");
        String[] ids = new String[batch.size()];
        for (int i = 0; i < ids.length; ++i) {
            stringBuilder.append("?");
            ids[i] = batch.get(i).getId().toString();
            // The comma is skipped after the last placeholder so the list closes without a
            // trailing comma.
            if (i >= ids.length - 1) continue;
            stringBuilder.append(",");
        }
        stringBuilder.append(")");
        this.deleteRows("tr_tracking", stringBuilder.toString(), ids);
    }

    // Deletes the log entries in batches of at most 100 rows.
    final void deleteDebugLogs(ArrayList<DebugLogEntry> entries) {
        // Same draining batches of up to 100 as deleteTrackingRecords, applied to tr_debug_log;
        // the caller's list ends empty.
        while (entries.size() > 0) {
            ArrayList<DebugLogEntry> batch = new ArrayList<DebugLogEntry>();
            for (int i = 0; i < 100 && entries.size() > 0; ++i) {
                batch.add(entries.remove(0));
            }
            if (batch.size() <= 0) continue;
            this.deleteDebugLogBatch(batch);
        }
    }

    private void deleteDebugLogBatch(ArrayList<DebugLogEntry> batch) {
        // Same placeholder clause as deleteTrackingBatch; for two entries with ids 7 and 9 it
        // deletes where id IN (?,?), bound to "7" and "9".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id IN (");
        String[] ids = new String[batch.size()];
        for (int i = 0; i < ids.length; ++i) {
            stringBuilder.append("?");
            ids[i] = batch.get(i).getId().toString();
            if (i >= ids.length - 1) continue;
            stringBuilder.append(",");
        }
        stringBuilder.append(")");
        this.deleteRows("tr_debug_log", stringBuilder.toString(), ids);
    }

    private TRConfig findConfig(String key) {
        // Looks a config row up by its id column, which holds the key name; null means no row,
        // which each typed getter turns into its default.
        return this.querySingle(TRConfig.class, String.format(Locale.US, "%s = ?", "id"), new String[]{key}, null);
    }

    private int getIntConfig(String key, int defaultValue) {
        TRConfig config = this.findConfig(key);
        if (config == null) return defaultValue;
        return config.getIntValue();
    }

    /**
     * Unset long settings read as 0.
     */
    private long getLongConfig(String key) {
        return this.getLongConfigOr(key, 0L);
    }

    private long getLongConfigOr(String key, long defaultValue) {
        TRConfig config = this.findConfig(key);
        if (config == null) return defaultValue;
        return config.getLongValue();
    }

    private String getStringConfig(String key) {
        // Unset string settings read as null.
        return this.getStringConfigOr(key, null);
    }

    private String getStringConfigOr(String key, String defaultValue) {
        TRConfig config = this.findConfig(key);
        if (config == null) return defaultValue;
        return config.getStringValue();
    }

    private boolean getBooleanConfig(String key) {
        // Unset boolean settings read as false.
        return this.getBooleanConfigOr(key, false);
    }

    private boolean getBooleanConfigOr(String key, boolean defaultValue) {
        TRConfig config = this.findConfig(key);
        if (config == null) return defaultValue;
        return config.getBooleanValue();
    }

    private byte[] getBytesConfig(String key) {
        // Unset byte settings read as null, which the token getters and isConfigured treat as
        // missing.
        return this.getBytesConfigOr(key, null);
    }

    private byte[] getBytesConfigOr(String key, byte[] defaultValue) {
        TRConfig config = this.findConfig(key);
        if (config == null) return defaultValue;
        return config.getBytesValue();
    }

    private float getFloatConfigOr(String key, float defaultValue) {
        TRConfig config = this.findConfig(key);
        if (config == null) return defaultValue;
        return config.getFloatValue();
    }

    final String getDns() {
        return this.getStringConfig("dns");
    }

    final void setDns(String dns) {
        this.setStringConfig("dns", dns);
    }

    final long getSyncTimeout() {
        // 60000 applies until a value is stored; a stored value is returned as is, with no range
        // check, and the same holds for the other timeouts below.
        return this.getLongConfigOr("sync_timeout", 60000L);
    }

    final void setSyncTimeout(long timeout) {
        this.setLongConfig("sync_timeout", timeout);
    }

    final long getBrokerCommSetupTimeout() {
        return this.getLongConfigOr("broker_comm_setup_timeout", 60000L);
    }

    final void setBrokerCommSetupTimeout(long timeout) {
        this.setLongConfig("broker_comm_setup_timeout", timeout);
    }

    final long getBrokerConnectTimeout() {
        return this.getLongConfigOr("broker_connect_timeout", 10000L);
    }

    final void setBrokerConnectTimeout(long timeout) {
        this.setLongConfig("broker_connect_timeout", timeout);
    }

    final int getBrokerConnectAttempts() {
        // Falls back to 5 attempts when unset.
        return this.getIntConfig("broker_connect_attempts", 5);
    }

    final void setBrokerConnectAttempts(int attempts) {
        this.setIntConfig("broker_connect_attempts", attempts);
    }

    final int getBtleMessageTimeout() {
        return this.getIntConfig("btle_message_timeout", 2000);
    }

    final void setBtleMessageTimeout(int timeout) {
        this.setIntConfig("btle_message_timeout", timeout);
    }

    final int getBtlePostConnectSleep() {
        return this.getIntConfig("btle_post_connect_sleep", 500);
    }

    final void setBtlePostConnectSleep(int sleep) {
        this.setIntConfig("btle_post_connect_sleep", sleep);
    }

    final byte[] getAuthorizationId() {
        return this.getBytesConfig("authorization_id");
    }

    final void setAuthorizationId(byte[] authorizationId) {
        this.setBytesConfig("authorization_id", authorizationId);
    }

    final byte[] getEncryptionKey() {
        return this.getBytesConfig("encryption_key");
    }

    final void setEncryptionKey(byte[] encryptionKey) {
        this.setBytesConfig("encryption_key", encryptionKey);
    }

    final byte[] getKpinToken() {
        // The key is derived from the context on every call. aesCbcTransform runs with the flag
        // true over the stored bytes, using that key and the iv stored by setKpinToken. A null
        // key, iv or token gives null.
        byte[] key = CryptoHelper.deriveDefaultKey(this.getContext());
        byte[] iv = this.getBytesConfig("kpin_token_iv");
        byte[] token = this.getBytesConfig("kpin_token");
        if (key == null) return null;
        if (iv == null) return null;
        if (token == null) return null;
        return CryptoHelper.aesCbcTransform(key, iv, token, true);
    }

    final byte[] getEncryptedKpin() {
        // Reads the type-1 cookie's data and returns its 16 bytes at offsets 8 to 23; data of 24
        // bytes or fewer gives null. For 40 bytes of data, bytes 8 through 23 come back.
        byte[] data = this.getCookieData(1);
        if (data == null) return null;
        if (data.length <= 24) return null;
        byte[] cookieKey = new byte[16];
        BinaryCodec.copyBytes(data, 8, cookieKey, 0, cookieKey.length);
        return cookieKey;
    }

    final void setKpinToken(byte[] token) {
        // Each call draws a fresh random iv of key length and stores it next to the new
        // ciphertext, so both rows change together. The iv is drawn before the token check, and a
        // null key, iv or token returns without writing.
        byte[] key = CryptoHelper.deriveDefaultKey(this.getContext());
        if (key == null) return;
        byte[] iv = CryptoHelper.randomBytes(key.length);
        if (iv == null) return;
        if (token == null) return;
        byte[] encrypted = CryptoHelper.encryptBytes(key, iv, token);
        this.setBytesConfig("kpin_token", encrypted);
        this.setBytesConfig("kpin_token_iv", iv);
    }

    /**
     * Always returns a 16-byte kpin key, or null when no kpin token is stored. A 12-byte token fills
     * bytes 4 to 15, after the 4-byte value. A token of any other length is copied from offset 0
     * with no value.
     */
    final byte[] getKpinForAddress(long value) {
        byte[] token = this.getKpinToken();
        if (token == null) {
            return null;
        }
        byte[] kpin = new byte[16];
        int offset = 0;
        // A 12-byte token is preceded by the value written into the first 4 bytes.
        if (token.length == 12) {
            BinaryCodec.writeUnsignedInt(1, kpin, 0, value);
            offset = 4;
        }
        BinaryCodec.copyBytes(token, 0, kpin, offset, token.length);
        return kpin;
    }

    final String getSyncToken() {
        // Follows getKpinToken with the sync rows, then turns the resulting bytes into a String; a
        // null transform result also gives null.
        byte[] key = CryptoHelper.deriveDefaultKey(this.getContext());
        byte[] iv = this.getBytesConfig("sync_token_iv");
        byte[] token = this.getBytesConfig("sync_token");
        if (key == null) return null;
        if (iv == null) return null;
        if (token == null) return null;
        byte[] decrypted = CryptoHelper.aesCbcTransform(key, iv, token, true);
        if (decrypted == null) return null;
        return StringUtil.bytesToString(decrypted);
    }

    final void setSyncToken(String token) {
        // Encodes the string with StringUtil.toBytes before encrypting. As in setKpinToken, each
        // call stores a new random iv with the new ciphertext, and a null key, iv or encoded token
        // leaves both rows unchanged.
        byte[] key = CryptoHelper.deriveDefaultKey(this.getContext());
        if (key == null) return;
        byte[] iv = CryptoHelper.randomBytes(key.length);
        byte[] tokenBytes = StringUtil.toBytes(token);
        if (iv == null) return;
        if (tokenBytes == null) return;
        byte[] encrypted = CryptoHelper.encryptBytes(key, iv, tokenBytes);
        this.setBytesConfig("sync_token", encrypted);
        this.setBytesConfig("sync_token_iv", iv);
    }

    final long getSerialNumber() {
        // Reads 0 when no serial number has been stored.
        return this.getLongConfig("serial_number");
    }

    final void setSerialNumber(long serialNumber) {
        // Clears the cache before writing, so log entries made after this call carry the new
        // serial and not the cached one.
        this.serialNumberCache = null;
        this.setLongConfig("serial_number", serialNumber);
    }

    final void setNumBackReads(int numBackReads) {
        this.setIntConfig("num_back_reads", numBackReads);
    }

    final boolean getTrustKeyTime() {
        return this.getBooleanConfig("trust_key_time");
    }

    final void setTrustKeyTime(boolean trustKeyTime) {
        this.setBooleanConfig("trust_key_time", trustKeyTime);
    }

    private boolean loadDebugLoggingEnabled() {
        return this.getBooleanConfig("debug_logging_enabled");
    }

    final void setDebugLoggingEnabled(boolean enabled) {
        this.setBooleanConfig("debug_logging_enabled", enabled);
        // Updates the cache after the write so isDebugLoggingEnabled reports the new value without
        // a query.
        this.debugLoggingCache = enabled;
    }

    final boolean isDebugLoggingEnabled() {
        // Loads the flag only on first use; later calls return the cached value until
        // setDebugLoggingEnabled changes it.
        if (this.debugLoggingCache != null) return this.debugLoggingCache;
        this.debugLoggingCache = this.loadDebugLoggingEnabled();
        return this.debugLoggingCache;
    }

    private long getCachedSerialNumber() {
        // Same lazy cache as the logging flag; an unset serial is cached as 0.
        if (this.serialNumberCache != null) return this.serialNumberCache;
        this.serialNumberCache = this.getSerialNumber();
        return this.serialNumberCache;
    }

    final int getDefaultRssiFilterLevel() {
        // The RSSI levels are ints, falling back to -120 here and -130 below when unset.
        return this.getIntConfig("default_rssi_filter_level", -120);
    }

    final void setDefaultRssiFilterLevel(int level) {
        this.setIntConfig("default_rssi_filter_level", level);
    }

    final int getDefaultRssiOutOfRangeFilterLevel() {
        return this.getIntConfig("default_rssi_out_of_range_filter_level", -130);
    }

    final void setDefaultRssiOutOfRangeFilterLevel(int level) {
        this.setIntConfig("default_rssi_out_of_range_filter_level", level);
    }

    final float getDefaultRssiAvgParam() {
        // Float settings fall back to the literal given when unset, 0.75 here.
        return this.getFloatConfigOr("default_rssi_avg_param", 0.75f);
    }

    final void setDefaultRssiAvgParam(float value) {
        this.setDoubleConfig("default_rssi_avg_param", value);
    }

    final float getDefaultOutOfRangeTimeout() {
        return this.getFloatConfigOr("default_out_of_range_timeout", 10.0f);
    }

    final void setDefaultOutOfRangeTimeout(float value) {
        this.setDoubleConfig("default_out_of_range_timeout", value);
    }

    final float getDefaultUpdateFrequency() {
        // The key string stays exactly as written, since stored rows are found by it.
        return this.getFloatConfigOr("default_update_frequencey", 1.0f);
    }

    final void setDefaultUpdateFrequency(float value) {
        this.setDoubleConfig("default_update_frequencey", value);
    }

    final float getDefaultIntentToOpenRssi() {
        return this.getFloatConfigOr("default_intent_to_open_rssi", -60.0f);
    }

    final void setDefaultIntentToOpenRssi(float value) {
        this.setDoubleConfig("default_intent_to_open_rssi", value);
    }

    final float getDefaultIntentToOpenTime() {
        return this.getFloatConfigOr("default_intent_to_open_time", 1.0f);
    }

    final void setDefaultIntentToOpenTime(float value) {
        this.setDoubleConfig("default_intent_to_open_time", value);
    }

    final float getDefaultScanRestartWatchdog() {
        return this.getFloatConfigOr("default_scan_restart_watchdog", 6.0f);
    }

    final void setDefaultScanRestartWatchdog(float value) {
        this.setDoubleConfig("default_scan_restart_watchdog", value);
    }

    final boolean isDefaultFilterByPermission() {
        // These two boolean settings fall back to true, unlike the false that getBooleanConfig
        // uses.
        return this.getBooleanConfigOr("default_filter_by_permission", true);
    }

    final void setDefaultFilterByPermission(boolean value) {
        this.setBooleanConfig("default_filter_by_permission", value);
    }

    final boolean isDefaultUseLollipopScanning() {
        return this.getBooleanConfigOr("default_use_lollipop_scanning", true);
    }

    final void setDefaultUseLollipopScanning(boolean value) {
        this.setBooleanConfig("default_use_lollipop_scanning", value);
    }

    private boolean hasCookieOfType(int type) {
        // Counts rows of the given type; the -1 fallback also fails the > 0 test, so it reads as
        // no cookie.
        return this.queryInt(String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s = %d;", "tr_cookie", "type", type), -1) > 0;
    }

    final byte[] getCookieData(int type) {
        // type is an int formatted into the SQL, so no argument is bound; null is the fallback
        // handed to queryBlob.
        return this.queryBlob(String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d;", "data", "tr_cookie", "type", type), null);
    }

    final CookieEntry getCookieByType(int type) {
        String where = String.format(Locale.US, "%s = ?", "type");
        String[] args = new String[]{String.valueOf(type)};
        // Fetches a single cookie of the type, with number as the order clause.
        return this.querySingle(CookieEntry.class, where, args, "number");
    }

    final boolean hasCookie(int type, long serialNumber) {
        String table = "tr_cookie";
        // type is formatted in as an int while the serial number is bound as an argument; true
        // when at least one row matches.
        String where = String.format(Locale.US, "%s = %d AND %s = ?", "type", type, "serial_number");
        String[] args = new String[]{String.valueOf(serialNumber)};
        int count = this.countRows(table, where, args);
        if (count <= 0) return false;
        return true;
    }

    final ArrayList<CookieEntry> getCookiesBySerial(long serialNumber) {
        // Only cookies of type 52 for that serial are returned, ordered by number, each with its
        // meta rows attached.
        String where = String.format(Locale.US, "%s = %d AND %s = ?", "type", 52, "serial_number");
        String[] args = new String[]{String.valueOf(serialNumber)};
        ArrayList<CookieEntry> cookies = this.queryList(CookieEntry.class, where, args, "number", null);
        this.loadCookieMetaData(cookies);
        return cookies;
    }

    private void loadCookieMetaData(ArrayList<CookieEntry> cookies) {
        // Runs one query per cookie and sets each cookie's meta data to the rows whose
        // cookie_number matches its number; an empty list makes no query.
        String where = String.format(Locale.US, "%s = ?", "cookie_number");
        Iterator<CookieEntry> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            CookieEntry cookieEntry = iterator.next();
            String[] args = new String[]{String.valueOf(cookieEntry.getNumber())};
            cookieEntry.setMetaData(this.queryList(CookieMetaEntry.class, where, args, null, null));
        }
    }

    final void deleteNonSystemCookies() {
        // Removes every cookie whose type is neither 0 nor 1.
        this.deleteRows("tr_cookie", String.format(Locale.US, "%s NOT IN (?, ?)", "type"), new String[]{String.valueOf(0), String.valueOf(1)});
    }

    /**
     * Drops the downloaded credentials: every cookie but the system ones, and the cookies' meta
     * rows. A credential sync downloads them again.
     */
    final void clearCredentials() {
        // Cookies go first, then every meta row, including those of the cookie types that were
        // kept.
        this.deleteNonSystemCookies();
        this.clearTable("tr_cookie_meta_data");
    }

    /**
     * Forgets the authorization: its id, keys and tokens and every cookie, so isReady is false
     * until setAuthorizationCode runs again.
     */
    final void clearAuthorizations() {
        // Deletes the six config rows named here; other settings such as dns, the timeouts and the
        // serial number stay.
        this.deleteRows("tr_config", "id IN (?, ?, ?, ?, ?, ?)", new String[]{"authorization_id", "encryption_key", "kpin_token", "kpin_token_iv", "sync_token", "sync_token_iv"});
        this.clearTable("tr_cookie");
        this.clearTable("tr_cookie_meta_data");
    }

    final ArrayList<CookieEntry> getCookiesByType(long offset, long limit, int type) {
        String where = String.format(Locale.US, "%s = ?", "type");
        String[] args = new String[]{String.valueOf(type)};
        // Pages the type's cookies ordered by number, using offset and limit, then attaches each
        // cookie's meta rows.
        ArrayList<CookieEntry> cookies = this.queryList(CookieEntry.class, where, args, "number", this.buildLimitClause(offset, limit));
        this.loadCookieMetaData(cookies);
        return cookies;
    }

    final int countCookiesByType(int type) {
        String table = "tr_cookie";
        String where = String.format(Locale.US, "%s = ?", "type");
        String[] args = new String[]{String.valueOf(type)};
        return this.countRows(table, where, args);
    }

    final ArrayList<OwnerRecord> getOwners() {
        // Owners come ordered by id, each filled with its images through a separate query.
        ArrayList<OwnerRecord> owners = this.queryList(OwnerRecord.class, null, null, "id", null);
        Iterator<OwnerRecord> iterator = owners.iterator();
        while (iterator.hasNext()) {
            OwnerRecord ownerRecord = iterator.next();
            this.loadOwnerPhotos(ownerRecord);
        }
        return owners;
    }

    private void loadOwnerPhotos(OwnerRecord ownerRecord) {
        String where = String.format(Locale.US, "%s = ?", "owner_id");
        String[] args = new String[]{String.valueOf(ownerRecord.getId())};
        // Sets the owner's images list to its rows from the image table.
        ownerRecord.images = this.queryList(OwnerImageRecord.class, where, args, "owner_id", null);
    }

    final TROwner getOwnerByName(String name) {
        String where = String.format(Locale.US, "%s = ?", "name");
        // Returns null when no owner has exactly that name; otherwise wraps the record, with its
        // images, in a TROwner.
        OwnerRecord ownerRecord = this.querySingle(OwnerRecord.class, where, new String[]{name}, null);
        if (ownerRecord == null) return null;
        this.loadOwnerPhotos(ownerRecord);
        return new TROwner(ownerRecord);
    }

    final void invalidateOwnerLogo(long ownerId) {
        // Zeroes last_logo_update on the owner row with that id; the id is bound, not formatted
        // in.
        this.executeSqlWithArgs(String.format(Locale.US, "UPDATE %s SET %s = 0 WHERE %s = ?", "tr_owner_data", "last_logo_update", "id"), new String[]{String.valueOf(ownerId)});
    }

    final void invalidateOwnerPhoto(long ownerId, String name) {
        // Zeroes last_update on the owner's photo row with that name, both values bound as
        // arguments.
        this.executeSqlWithArgs(String.format(Locale.US, "UPDATE %s SET %s = 0 WHERE %s = ? AND %s = ?", "tr_owner_photo", "last_update", "owner_id", "name"), new String[]{String.valueOf(ownerId), name});
    }

    final void bulkInsertCookies(JsonReader reader) {
        if (reader == null) return;
        SQLiteDatabase database = null;
        try {
            // All inserts share one transaction. setTransactionSuccessful is reached only after
            // the whole JSON has been read, so a parse or insert exception leaves it unmarked, and
            // endTransaction in finally runs in every case.
            database = this.getDatabase();
            database.beginTransaction();
            // One CookieEntry and one CookieMetaEntry are reused for every record; each insert
            // takes their current fields through toContentValues.
            CookieEntry cookie = new CookieEntry();
            reader.beginObject();
            CookieMetaEntry meta = new CookieMetaEntry();
            int count = 0;
            // Each value is either a single cookie object or an array of cookie objects.
            while (reader.hasNext()) {
                // The field name is read and discarded; only the shape of the value decides the
                // path.
                reader.nextName();
                JsonToken token = reader.peek();
                if (token == JsonToken.BEGIN_OBJECT) {
                    this.insertCookieWithMeta(database, cookie, meta, reader);
                    ++count;
                    continue;
                }
                if (token != JsonToken.BEGIN_ARRAY) continue;
                reader.beginArray();
                while (reader.hasNext()) {
                    this.insertCookieWithMeta(database, cookie, meta, reader);
                    ++count;
                }
                reader.endArray();
            }
            reader.endObject();
            // count is the number of cookie objects read, logged once at the end.
            Logger.debug(this.getClass(), "bulkInsertCookiesFromJsonReader", "Processed " + count + " cookies from json");
            database.setTransactionSuccessful();
        }
        catch (Exception exception) {
            // Exceptions go to handleException and are not rethrown, so the caller gets no failure
            // signal.
            this.handleException("bulkInsertCookiesFromJsonReader", exception);
        }
        finally {
            this.endTransaction(database);
        }
    }

    private void insertCookieWithMeta(SQLiteDatabase db, CookieEntry cookie, CookieMetaEntry meta, JsonReader reader) {
        // readFromJson fills the shared cookie from the next JSON object; its number then ties the
        // meta rows to it.
        cookie.readFromJson(null, reader);
        db.insert(cookie.getTableName(), null, cookie.toContentValues());
        meta.setCookieNumber(cookie.getNumber());
        // Inserts one meta row per key of the cookie's meta data, overwriting the shared meta
        // entry's key and value before each insert.
        for (String key : cookie.getMetaData().keySet()) {
            String value = cookie.getMetaData().get(key);
            meta.setKey(key);
            meta.setValue(value);
            db.insert(meta.getTableName(), null, meta.toContentValues());
        }
    }

    final boolean isConfigCookieValid() {
        // Valid needs a type-1 cookie to exist and the current time to fall between that cookie's
        // start and end dates.
        boolean hasConfigCookie = this.hasCookieOfType(1);
        if (!hasConfigCookie) return false;
        if (!this.isConfigCookieInEffect()) return false;
        return true;
    }

    private boolean isConfigCookieInEffect() {
        CookieEntry cookieEntry = this.getCookieByType(1);
        if (cookieEntry == null) return false;
        long start = cookieEntry.getStartDate();
        long end = cookieEntry.getEndDate();
        long now = System.currentTimeMillis();
        Logger.debug(this.getClass(), "isConfigCookieUpdatedForToday", "CookieStart: " + DateTimeUtil.formatUtcIso(start) + ", CookieEnd: " + DateTimeUtil.formatUtcIso(end) + ", UTCNow: " + DateTimeUtil.formatUtcIso(now));
        // Both bounds are inclusive and compared directly with System.currentTimeMillis: with
        // start 1000 and end 2000, now 2000 passes and 2001 fails.
        if (now < start) return false;
        if (now > end) return false;
        return true;
    }

    final byte[] buildKeyFromCookies(ArrayList<CookieEntry> cookies) {
        // Returns the first cookie in list order whose type is 48, 49 or 51, as 18 bytes copied
        // from its data at offsets 15 to 32. Other types are skipped; null comes back when none
        // matches or the list is null.
        if (cookies == null) return null;
        Iterator<CookieEntry> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            CookieEntry cookieEntry = iterator.next();
            int type = cookieEntry.getType();
            if (type != 48 && type != 49 && type != 51) continue;
            byte[] key = new byte[18];
            BinaryCodec.copyBytes(cookieEntry.getData(), 15, key, 0, key.length);
            return key;
        }
        return null;
    }

    synchronized ArrayList<CookieEntry> getAuthenticationCookies(long systemCode, long serialNumber) {
        Logger.debug(this.getClass(), "getAuthenticationCookies", "SystemCode: " + Long.toHexString(systemCode) + ", Serial: " + serialNumber);
        // With both zero there is no group to select, so no cookie.
        if (systemCode == 0L && serialNumber == 0L) return new ArrayList<CookieEntry>();
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        // Each group is added only for a non-zero input; its value and its two types are appended
        // to args in placeholder order.
        if (systemCode != 0L) {
            where.append(String.format(Locale.US, "%s = ? AND %s IN (?,?)", "system_code", "type"));
            args.add(String.valueOf(systemCode));
            args.add(String.valueOf(49));
            args.add(String.valueOf(51));
        }
        if (serialNumber != 0L) {
            // The OR joins the two groups; SQL binds AND tighter than OR, so each group keeps its
            // own type filter. With both inputs set the args run system code, 49, 51, serial, 48,
            // 52.
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append(String.format(Locale.US, "%s = ? AND %s IN (?,?)", "serial_number", "type"));
            args.add(String.valueOf(serialNumber));
            args.add(String.valueOf(48));
            args.add(String.valueOf(52));
        }
        // Copies args into an array in order so they line up with the placeholders.
        String[] argArray = new String[args.size()];
        for (int i = 0; i < args.size(); ++i) {
            argArray[i] = args.get(i);
        }
        Logger.debug(this.getClass(), "getAuthenticationCookies", "WHERE: " + where.toString() + ", Args: " + StringUtil.join(argArray, ", "));
        ArrayList<CookieEntry> cookies = this.queryList(CookieEntry.class, where.toString(), argArray, "number", null);
        // A null result is logged and returned as is.
        if (cookies != null) {
            Logger.debug(this.getClass(), "getAuthenticationCookies", "There are " + cookies.size() + " authentication cookies.");
            for (CookieEntry cookieEntry : cookies) {
                Logger.debug(this.getClass(), "getAuthenticationCookies", cookieEntry.toString());
            }
        } else {
            Logger.debug(this.getClass(), "getAuthenticationCookies", "No authentication cookies!");
        }
        return cookies;
    }

    synchronized boolean hasSystemAuthCookie(long systemCode) {
        Logger.debug(this.getClass(), "hasSystemAuthCookie", "SystemCode: " + Long.toHexString(systemCode));
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        // Same system-code group as getAuthenticationCookies, counted instead of loaded; true when
        // at least one row matches.
        if (systemCode != 0L) {
            where.append(String.format(Locale.US, "%s = ? AND %s IN (?,?)", "system_code", "type"));
            args.add(String.valueOf(systemCode));
            args.add(String.valueOf(49));
            args.add(String.valueOf(51));
        }
        String[] argArray = new String[args.size()];
        for (int i = 0; i < args.size(); ++i) {
            argArray[i] = args.get(i);
        }
        Logger.debug(this.getClass(), "hasSystemAuthCookie", "WHERE: " + where.toString() + ", Args: " + StringUtil.join(argArray, ", "));
        if (this.countRows("tr_cookie", where.toString(), argArray) > 0) return true;
        return false;
    }

    /**
     * The four level helpers differ only in the level handed to writeLog, so each obeys the same
     * debug-logging switch.
     */
    void logError(String category, String message, long code, long sessionId, String details, String tag) {
        this.writeLog(category, message, TRDebugLogV1.Level.Error, code, sessionId, details, tag);
    }

    void logWarning(String category, String message, long code, long sessionId, String details, String tag) {
        this.writeLog(category, message, TRDebugLogV1.Level.Warning, code, sessionId, details, tag);
    }

    void logInfo(String category, String message, long code, long sessionId, String details, String tag) {
        this.writeLog(category, message, TRDebugLogV1.Level.Info, code, sessionId, details, tag);
    }

    void logDebug(String category, String message, long code, long sessionId, String details, String tag) {
        this.writeLog(category, message, TRDebugLogV1.Level.Debug, code, sessionId, details, tag);
    }

    public void writeLog(String category, String message, TRDebugLogV1.Level level, long code, long sessionId, String details, String tag) {
        // Nothing is stored while debug logging is off, whatever the level, so errors are dropped
        // as well as debug lines.
        if (!this.isDebugLoggingEnabled()) return;
        DebugLogEntry debugLogEntry = new DebugLogEntry();
        // Each entry gets the current time, a fixed source string, the device name and the cached
        // serial, and is marked for upload before the insert.
        debugLogEntry.setTimestamp(Long.valueOf(System.currentTimeMillis()));
        debugLogEntry.setLevel(level);
        debugLogEntry.setSource("TRFramework_Android");
        debugLogEntry.setCategory(category);
        debugLogEntry.setMessage(message);
        debugLogEntry.setDetails(details);
        debugLogEntry.setLogTag(tag);
        debugLogEntry.setDeviceName(DeviceInfo.getDeviceName(this.getContext()));
        debugLogEntry.setCode(Long.valueOf(code));
        // Uses the cached serial so a log write does not query the config table each time.
        debugLogEntry.setSerialNumber(Long.valueOf(this.getCachedSerialNumber()));
        debugLogEntry.setSessionId(Long.valueOf(sessionId));
        debugLogEntry.markForUpload();
        this.insertEntity(DebugLogEntry.class, debugLogEntry);
    }

    final void clearClientMetaData() {
        this.clearTable("tr_client_meta_data");
    }

    final HashMap<String, String> getClientMetaData() {
        // Builds a key-to-value map from every client meta row; if two rows share a key, the one
        // read later wins.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        Iterator<ClientMetaEntry> iterator = this.queryList(ClientMetaEntry.class, null, null, null, null).iterator();
        while (iterator.hasNext()) {
            ClientMetaEntry entry = iterator.next();
            hashMap.put(entry.getKey(), entry.getValue());
        }
        return hashMap;
    }

    final String getClientMetaValue(String key) {
        // Lower-cases the key before lookup, matching how setClientMetaValue stores it, so lookups
        // ignore case; key must be non-null because toLowerCase is called on it. A missing key
        // yields the null fallback.
        String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?", "val", "tr_client_meta_data", "key");
        String[] args = new String[]{key.toLowerCase()};
        return this.queryString(sql, args, null);
    }

    /**
     * Returns without writing when StringUtil.isEmpty(key). The replace overwrites any existing
     * value under the lower-cased key.
     */
    final void setClientMetaValue(String key, String value) {
        if (StringUtil.isEmpty(key)) return;
        ClientMetaEntry clientMetaEntry = new ClientMetaEntry();
        clientMetaEntry.setKey(key.toLowerCase());
        clientMetaEntry.setValue(value);
        this.replaceEntity(ClientMetaEntry.class, clientMetaEntry);
    }

    final void deleteClientMetaValue(String key) {
        // Lower-cases the key like the getter and setter do; deleting an absent key changes no
        // row.
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?", "tr_client_meta_data", "key");
        String[] args = new String[]{key.toLowerCase()};
        this.executeSqlWithArgs(sql, args);
    }

    @Override
    public String getDatabaseName() {
        return "trframework_db";
    }

    @Override
    public int getDatabaseVersion() {
        // Version 9 has to stay in step with handleCreate's createTables call, getEntities and the
        // highest step of handleUpgrade.
        return 9;
    }

    @Override
    public void handleOpen(SQLiteDatabase database) {
    }

    @Override
    public void handleCreate(SQLiteDatabase database) {
        // Gathers the create statements for version 9 and runs them in one transaction. With 9,
        // createTables skips its version-1 branch and adds only the timestamp index on
        // tr_debug_log.
        ArrayList<String> statements = new ArrayList<String>();
        this.createTables(statements, 9);
        this.executeStatements(database, statements);
    }

    @Override
    public Vector<TrDatabaseEntityBase> getEntities() {
        // Lists the entity types of the current version, 9.
        return this.getEntitiesForVersion(9);
    }

    private Vector<TrDatabaseEntityBase> getEntitiesForVersion(int version) {
        Vector<TrDatabaseEntityBase> vector = new Vector<TrDatabaseEntityBase>();
        // Any version not in the cases, such as 0 or 10, gives an empty vector. Versions 8 and 9
        // fall out of the switch to the full list of eight entities. Versions 2 and 3 carry
        // TRDebugLogV1 as the log entity, version 4 onwards DebugLogEntry.
        switch (version) {
            default: {
                return vector;
            }
            case 1: {
                vector.add(new CookieEntry());
                vector.add(new TRConfig());
                return vector;
            }
            case 2: 
            case 3: {
                vector.add(new CookieEntry());
                vector.add(new TRConfig());
                vector.add(new TrackingRecord());
                vector.add(new TRDebugLogV1());
                return vector;
            }
            case 4: {
                vector.add(new CookieEntry());
                vector.add(new TRConfig());
                vector.add(new TrackingRecord());
                vector.add(new DebugLogEntry());
                return vector;
            }
            case 5: 
            case 6: {
                vector.add(new CookieEntry());
                vector.add(new TRConfig());
                vector.add(new TrackingRecord());
                vector.add(new DebugLogEntry());
                vector.add(new OwnerRecord());
                return vector;
            }
            case 7: {
                vector.add(new CookieEntry());
                vector.add(new TRConfig());
                vector.add(new TrackingRecord());
                vector.add(new DebugLogEntry());
                vector.add(new OwnerRecord());
                vector.add(new CookieMetaEntry());
                return vector;
            }
            case 8: 
            case 9: 
        }
        vector.add(new CookieEntry());
        vector.add(new TRConfig());
        vector.add(new TrackingRecord());
        vector.add(new DebugLogEntry());
        vector.add(new OwnerRecord());
        vector.add(new CookieMetaEntry());
        vector.add(new ClientMetaEntry());
        vector.add(new OwnerImageRecord());
        return vector;
    }

    @Override
    public void handleUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.debug(this.getClass(), "handleUpgrade", "Upgrading database from version " + oldVersion + " to " + newVersion);
        ArrayList<String> statements = new ArrayList<String>();
        // Statements are gathered first and run together at the end. A step runs when the range
        // crosses it: from 5 to 9, steps 6, 7, 8 and 9 are added in that order, and equal versions
        // add nothing.
        if (oldVersion < 2 && newVersion >= 2) {
            this.addVersion2Statements(statements);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            this.addVersion3Statements(statements);
        }
        if (oldVersion < 4 && newVersion >= 4) {
            this.addVersion4Statements(statements);
        }
        if (oldVersion < 5 && newVersion >= 5) {
            this.addVersion5Statements(statements);
        }
        if (oldVersion < 6 && newVersion >= 6) {
            this.addVersion6Statements(statements);
        }
        if (oldVersion < 7 && newVersion >= 7) {
            this.addVersion7Statements(statements);
        }
        if (oldVersion < 8 && newVersion >= 8) {
            this.addVersion8Statements(statements);
        }
        if (oldVersion < 9 && newVersion >= 9) {
            this.addVersion9Statements(statements);
        }
        // Downgrades are undone from the highest version down.
        if (newVersion < 9 && oldVersion >= 9) {
            // From 9 to 6 the drops for 9, 8 and 7 are added in that order, each undoing its
            // matching add step.
            this.dropVersion9Statements(statements);
        }
        if (newVersion < 8 && oldVersion >= 8) {
            this.dropVersion8Statements(statements);
        }
        if (newVersion < 7 && oldVersion >= 7) {
            this.dropVersion7Statements(statements);
        }
        if (newVersion < 6 && oldVersion >= 6) {
            this.dropVersion6Statements(statements);
        }
        if (newVersion < 5 && oldVersion >= 5) {
            this.dropVersion5Statements(statements);
        }
        if (newVersion < 4 && oldVersion >= 4) {
            this.dropVersion4Statements(statements);
        }
        if (newVersion < 3 && oldVersion >= 3) {
            this.dropVersion3Statements(statements);
        }
        if (newVersion < 2 && oldVersion >= 2) {
            this.dropVersion2Statements(statements);
        }
        // Runs every gathered statement in one transaction; if one fails, the rest are skipped.
        this.executeStatements(database, statements);
    }

    private void executeStatements(SQLiteDatabase database, ArrayList<String> statements) {
        // A failing statement stops the loop; the exception is logged, not rethrown, and
        // setTransactionSuccessful is skipped, so endTransaction in finally ends the transaction
        // without marking it successful.
        try {
            database.beginTransaction();
            Iterator<String> iterator = statements.iterator();
            while (iterator.hasNext()) {
                String statement = iterator.next();
                this.logSql(statement);
                database.execSQL(statement);
            }
            database.setTransactionSuccessful();
            return;
        }
        catch (Exception exception) {
            Logger.error(this.getClass(), "execSqlLines", exception);
            return;
        }
        finally {
            this.endTransaction(database);
        }
    }

    private void createTables(ArrayList<String> statements, int version) {
        // Version 1 creates two log tables and the base tracking table; addVersion2Statements
        // later drops both log tables.
        if (version == 1) {
            statements.add("CREATE TABLE tr_keybox_log (id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER(8), end_time INTEGER(8), keybox_serial_number INTEGER(8), keybox_system_code INTEGER(8), keybox_timestamp INTEGER(8), action INTEGER(4), exit_code INTEGER(4), exit_state INTEGER(4), last_command_id INTEGER(4), battery_status TEXT);");
            statements.add("CREATE TABLE tr_server_log (id INTEGER PRIMARY KEY, start_time INTEGER(8), end_time INTEGER(8), end_network_time INTEGER(8), endpoint TEXT, http_status_code INTEGER(4), http_method TEXT,app_error_code INTEGER(4), app_error_message TEXT, server_error_code TEXT, server_error_message TEXT);");
            statements.add(SqlBuilder.createTableFromColumns("tr_tracking", TrackingRecord.getBaseColumnTypes(), null));
        }
        // Any version from 3 up adds the debug-log timestamp index.
        if (version >= 3) {
            this.addVersion3Statements(statements);
        }
    }

    private void addVersion2Statements(ArrayList<String> statements) {
        // Adds the V1 tracking columns, creates the first debug log table and drops the two
        // version-1 log tables.
        statements.addAll(TrackingRecord.getAddColumnsV1());
        statements.add(SqlBuilder.createTableSql(new TRDebugLogV1()));
        statements.add(SqlBuilder.dropTableSql("tr_keybox_log"));
        statements.add(SqlBuilder.dropTableSql("tr_server_log"));
    }

    private void addVersion3Statements(ArrayList<String> statements) {
        statements.add(SqlBuilder.createIndexSql("tr_debug_log", "idx_tr_debug_log_timestamp", "timestamp"));
    }

    private void addVersion4Statements(ArrayList<String> statements) {
        // Adds upload_state to tr_debug_log; dropVersion4Statements rebuilds the table in its
        // TRDebugLogV1 layout to remove it again.
        statements.add(SqlBuilder.addColumnSql("tr_debug_log", "upload_state", "INTEGER(4)"));
    }

    private void addVersion5Statements(ArrayList<String> statements) {
        statements.addAll(CookieEntry.getAddColumnsV1());
        // The version-5 layout: web_url is added by version 8.
        statements.add(SqlBuilder.createTableFromColumns("tr_owner_data", OwnerRecord.getColumnTypeMap(), null));
    }

    private void addVersion6Statements(ArrayList<String> statements) {
        statements.addAll(TrackingRecord.getAddColumnsV2());
    }

    private void addVersion7Statements(ArrayList<String> statements) {
        statements.add(SqlBuilder.createTableSql(new CookieMetaEntry()));
    }

    private void addVersion8Statements(ArrayList<String> statements) {
        // Extends the tracking, cookie and owner tables and creates the client meta and owner
        // image tables; dropVersion8Statements undoes the matching set.
        statements.addAll(TrackingRecord.getAddColumnsV3());
        statements.addAll(CookieEntry.getAddColumnsV2());
        statements.addAll(OwnerRecord.getAddColumnsV1());
        statements.add(SqlBuilder.createTableSql(new ClientMetaEntry()));
        statements.add(SqlBuilder.createTableSql(new OwnerImageRecord()));
    }

    private void addVersion9Statements(ArrayList<String> statements) {
        // Adds the third set of cookie columns and the fourth set of tracking columns.
        statements.addAll(CookieEntry.getAddColumnsV3());
        statements.addAll(TrackingRecord.getAddColumnsV4());
    }

    private void dropVersion2Statements(ArrayList<String> statements) {
        // Migrates tracking back to its version-1 columns and drops tr_debug_log, the table step 2
        // created.
        statements.addAll(TrackingRecord.getMigrationV1());
        statements.add(SqlBuilder.dropTableSql("tr_debug_log"));
    }

    private void dropVersion3Statements(ArrayList<String> statements) {
        statements.add(SqlBuilder.dropIndexSql("idx_tr_debug_log_timestamp"));
    }

    private void dropVersion4Statements(ArrayList<String> statements) {
        // Rebuilds the log table to the TRDebugLogV1 layout, which is how the column added in step
        // 4 is removed.
        SqlBuilder.addRebuildTableStatements(statements, new TRDebugLogV1());
    }

    private void dropVersion5Statements(ArrayList<String> statements) {
        // Reverts the version-5 cookie columns and drops tr_owner_data, both added in step 5.
        statements.addAll(CookieEntry.getMigrationV1());
        statements.add(SqlBuilder.dropTableSql("tr_owner_data"));
    }

    private void dropVersion6Statements(ArrayList<String> statements) {
        statements.addAll(TrackingRecord.getMigrationV2());
    }

    private void dropVersion7Statements(ArrayList<String> statements) {
        statements.add(SqlBuilder.dropTableSql("tr_cookie_meta_data"));
    }

    private void dropVersion8Statements(ArrayList<String> statements) {
        statements.addAll(TrackingRecord.getMigrationV3());
        statements.addAll(CookieEntry.getMigrationV2());
        statements.addAll(OwnerRecord.getMigrationV1());
        statements.add(SqlBuilder.dropTableSql("tr_client_meta_data"));
        statements.add(SqlBuilder.dropTableSql("tr_owner_photo"));
    }

    private void dropVersion9Statements(ArrayList<String> statements) {
        // Reverts the cookie and tracking columns added in step 9.
        statements.addAll(CookieEntry.getMigrationV3());
        statements.addAll(TrackingRecord.getMigrationV4());
    }
}
