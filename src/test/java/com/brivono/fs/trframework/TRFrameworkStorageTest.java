/*
 * Checks the framework's local state without a server. Each test starts from a fresh initFramework
 * and ends with resetSharedFramework. The tests cover singleton init and reset, timeout settings
 * kept in storage, case-insensitive client metadata, the debug log switch, a schema upgrade from
 * version 4 to 9, and a few helpers called directly: tracking records, server date parsing and
 * decryption failure.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The framework's local jobs through its public calls, on the SQLCipher stand-in: init and reset,
 * settings, client metadata and the debug log; then the storage faults mended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TRFrameworkStorageTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        assertNull(TRFramework.initFramework(context, ""));
    }

    @After
    public void tearDown() {
        TRFramework.resetSharedFramework(context);
    }

    @Test
    public void initAndReset() {
        assertNotNull(TRFramework.sharedInstance());
        assertEquals(60000L, TRFramework.sharedInstance().getSyncTimeoutInterval());

        // reset returns null on success and clears the singleton, and only then does a new init
        // create an instance again.
        assertNull(TRFramework.resetSharedFramework(context));
        assertNull(TRFramework.sharedInstance());
        assertNull(TRFramework.initFramework(context, ""));
        assertNotNull(TRFramework.sharedInstance());
    }

    @Test
    public void secondInitAndNullPasswordAreRefused() {
        TRFramework first = TRFramework.sharedInstance();
        // A second init while an instance exists is refused with InvalidOperation and keeps the
        // first instance.
        TRError again = TRFramework.initFramework(context, "");
        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidOperation, again.getErrorCode());
        // The app reports init errors whose message carries "Error 30".
        assertTrue(again.getErrorMessage(), again.getErrorMessage().contains("Error 30"));
        assertSame(first, TRFramework.sharedInstance());

        TRFramework.resetSharedFramework(context);
        // A null password is refused with InvalidParameter and creates no shared instance.
        TRError noPassword = TRFramework.initFramework(context, null);
        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidParameter, noPassword.getErrorCode());
        assertNull(TRFramework.sharedInstance());
    }

    @Test
    public void settingsKeepTheirValuesAcrossReset() {
        TRFramework framework = TRFramework.sharedInstance();
        assertEquals(10000L, framework.getBrokerConnectTimeout());
        assertEquals(5, framework.getBrokerConnectAttempts());
        assertEquals(2000, framework.getBTLEMessageTimeoutInterval());
        assertEquals(500, framework.getBrokerPostConnectSleepTime());
        assertNull(framework.getSyncUrl());

        // Each value set here must come back after reset and init, so settings are read from
        // storage, not held only by the instance. setBluetoothTimeoutInterval(45000) also sets
        // getBrokerCommSetupTimeout, and both read 45000.
        framework.setSyncTimeoutInterval(30000L);
        framework.setBluetoothTimeoutInterval(45000L);
        framework.setBrokerConnectTimeout(7000L);
        framework.setBTLEMessageTimeoutInterval(1500);
        framework.setBrokerPostConnectSleepTime(250);
        framework.setBrokerConnectAttempts(2);

        TRFramework.resetSharedFramework(context);
        TRFramework.initFramework(context, "");
        framework = TRFramework.sharedInstance();
        assertEquals(30000L, framework.getSyncTimeoutInterval());
        assertEquals(45000L, framework.getBrokerCommSetupTimeout());
        assertEquals(45000L, framework.getBluetoothTimeoutInterval());
        assertEquals(7000L, framework.getBrokerConnectTimeout());
        assertEquals(2, framework.getBrokerConnectAttempts());
        assertEquals(1500, framework.getBTLEMessageTimeoutInterval());
        assertEquals(250, framework.getBrokerPostConnectSleepTime());
    }

    @Test
    public void clientMetaData() {
        TRFramework framework = TRFramework.sharedInstance();
        // Keys match without regard to case. "Habitacion" and "HABITACION" are one entry, so the
        // later "102" wins and the map holds 2 keys, not 3.
        framework.setClientMetaDataValue("Habitacion", "101");
        framework.setClientMetaDataValue("piso", "3");
        framework.setClientMetaDataValue("HABITACION", "102");

        assertEquals("102", framework.getClientMetaDataValue("habitacion"));
        HashMap<String, String> all = framework.getAllClientMetaData();
        assertEquals(2, all.size());
        assertEquals("3", all.get("piso"));

        // Clearing uses the same case-insensitive match, so "Piso" removes "piso" and leaves one
        // key.
        framework.clearClientMetaDataValue("Piso");
        assertNull(framework.getClientMetaDataValue("piso"));
        assertEquals(1, framework.getAllClientMetaData().size());

        framework.clearClientMetaData();
        assertTrue(framework.getAllClientMetaData().isEmpty());
    }

    @Test
    public void debugLog() {
        TRFramework framework = TRFramework.sharedInstance();
        assertFalse(framework.isDebugLoggingEnabled());
        // With logging off, logError stores nothing, so the count stays 0.
        framework.logError("Llave", "abrir", 1, "off", "not kept");
        assertEquals(0, framework.countDebugLogs());

        // Switched on in storage, as a sync reply with "DebugLogging" does.
        TRDatabase.getInstance().setDebugLoggingEnabled(true);
        assertTrue(framework.isDebugLoggingEnabled());
        framework.logError("Llave", "abrir", 36903L, "Puerta cerrada", "rtc");
        framework.logWarn("Llave", "abrir", 2, "w", null);
        framework.logInfo("Llave", "abrir", 3, "i", null);
        framework.logDebug("Llave", "abrir", 4, "d", null);
        // Each of the four levels adds one entry once logging is on.
        assertEquals(4, framework.countDebugLogs());

        // Passing -1, -1 lists every entry. The error entry is found by its level, since the test
        // does not assert the order.
        ArrayList<TRLogEntry> all = framework.listDebugLogs(-1, -1);
        assertEquals(4, all.size());
        TRLogEntry error = null;
        for (TRLogEntry entry : all) {
            if ("Error".equals(entry.getLevel())) {
                error = entry;
            }
        }
        assertEquals("Llave", error.getCategory());
        assertEquals("Puerta cerrada", error.getMessage());
        assertEquals("rtc", error.getDetails());
        assertEquals(Long.valueOf(36903L), error.getCode());
        // Offset 1 with limit 2 returns two of the four entries.
        assertEquals(2, framework.listDebugLogs(1, 2).size());

        framework.clearDebugLog();
        assertEquals(0, framework.countDebugLogs());
        assertTrue(framework.listDebugLogs(0, 10).isEmpty());
    }

    @Test
    public void upgradeFromVersion4() {
        // A setting written before the downgrade must survive the later upgrade.
        TRFramework.sharedInstance().setSyncTimeoutInterval(1234L);
        TRDatabase db = TRDatabase.getInstance();
        SQLiteDatabase sql = db.getDatabase();
        // Back to the version-4 schema through the framework's own downgrade.
        db.handleUpgrade(sql, 9, 4);
        // The version is set by hand after handleUpgrade(sql, 9, 4). The downgraded schema lacks a
        // tr_owner_data the query can read, so queryInt returns its fallback, -1.
        sql.setVersion(4);
        assertEquals(-1, db.queryInt("SELECT COUNT(*) FROM tr_owner_data", -1));

        // Closing and reopening runs the upgrade from 4 to 9. open returns null on success.
        TRDatabase.close(context);
        assertNull(TRDatabase.open(context, "clave"));
        db = TRDatabase.getInstance();
        assertEquals(9, db.getDatabase().getVersion());
        assertEquals(1234L, db.getSyncTimeout());
        // After the upgrade, tr_owner_data is readable and no row has a null web_url: the count is
        // 0, not the fallback -1.
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM tr_owner_data WHERE web_url IS NULL", -1));
        db.setClientMetaValue("k", "v");
        assertEquals("v", db.getClientMetaValue("k"));
    }

    @Test
    public void trackingLogTagKeepsItsText() {
        // A tag with a leading zero, "0012", must come back as the same text and not be turned
        // into the number 12.
        TrackingRecord record = new TrackingRecord();
        record.setOperationCode(0);
        record.setLogTag("0012");
        record.setKbAction(1L);
        TRDatabase.getInstance().insertEntity(TrackingRecord.class, record);

        TrackingRecord stored = TRDatabase.getInstance().getTrackingRecords(10).get(0);
        assertEquals("0012", stored.getLogTag());
        assertEquals(Long.valueOf(1L), stored.getKbAction());
    }

    @Test
    public void shortServerFractionsAreMilliseconds() {
        long base = DateTimeUtil.parseUtcIso("2024-01-02T03:04:05.000Z").getTime();
        // Fractions shorter than three digits are padded on the right, so ".5" adds 500 ms and
        // ".12" adds 120 ms. A missing fraction adds 0, and ".1234567" is cut to 123 ms.
        assertEquals(base + 500, DateTimeUtil.parseUtcIso(DateTimeUtil.sanitizeServerDate("2024-01-02T03:04:05.5Z")).getTime());
        assertEquals(base + 120, DateTimeUtil.parseUtcIso(DateTimeUtil.sanitizeServerDate("2024-01-02T03:04:05.12Z")).getTime());
        assertEquals(base, DateTimeUtil.parseUtcIso(DateTimeUtil.sanitizeServerDate("2024-01-02T03:04:05Z")).getTime());
        assertEquals(base + 123, DateTimeUtil.parseUtcIso(DateTimeUtil.sanitizeServerDate("2024-01-02T03:04:05.1234567Z")).getTime());
    }

    @Test
    public void failedDecryptionGivesNull() {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        byte[] garbage = new byte[20];
        // A decryption that cannot succeed returns null instead of throwing. This holds both for
        // 20 bytes with the flag false and for 32 bytes with it true.
        assertNull(CryptoHelper.decryptBytesToText(key, iv, garbage, false));
        assertNull(CryptoHelper.decryptBytesToText(key, iv, new byte[32], true));
    }
}
