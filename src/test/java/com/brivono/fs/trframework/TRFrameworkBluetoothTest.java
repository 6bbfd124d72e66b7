package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.lock.DoorLock;
import standin.lockserver.LockKeys;

/**
 * Discovery and the door lock's exchange through TRFramework's public calls, on the door lock
 * stand-in (standin.lock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TRFrameworkBluetoothTest {

    private static final long PERMISSION = 10001;
    private static final long ROOM_LOCK = LockKeys.lockSerial("412");
    private static final long OTHER_LOCK = LockKeys.lockSerial("413");

    private Context context;
    private TRFramework framework;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile ArrayList<TRDevice> nearby = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertNull(TRFramework.initFramework(context, ""));
        framework = TRFramework.sharedInstance();
        seedCredentials();
    }

    @After
    public void tearDown() {
        framework.stopDiscovery();
        idle();
        TRFramework.resetSharedFramework(context);
    }

    @Test
    public void discoveryReportsTheLockOfThePermission() {
        new DoorLock("00:11:22:33:44:01", ROOM_LOCK, "1234", true).advertise();
        TRDevice device = discover();

        assertEquals(String.valueOf(ROOM_LOCK), device.getSerialNumber());
        assertEquals(PERMISSION, (long) device.getPermissionId());
        assertEquals(87, (int) device.getBrokerBatteryLevel());
        framework.stopDiscovery();
        await(() -> events.contains("ended"));
        assertEquals("started", events.get(0));
    }

    @Test
    public void requestOpenOpensTheLock() {
        DoorLock lock = new DoorLock("00:11:22:33:44:01", ROOM_LOCK, "1234", true);
        lock.advertise();
        Object[] result = open(discover(), "1234");

        assertEquals(Boolean.TRUE, result[0]);
        assertNull(result[1]);
        assertEquals(1, lock.timesOpened());
    }

    private TRDevice discover() {
        TRDiscoveryRequest request = TRDiscoveryRequest.discoveryRequest();
        request.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            @Override
            public void discoveryStarted() {
                events.add("started");
            }

            @Override
            public void discoveryEnded() {
                events.add("ended");
            }

            @Override
            public void discoveryError(boolean retry, TRError error) {
                events.add("error " + retry + " " + error.getErrorMessage());
            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> devices) {
                nearby = devices;
            }
        });
        framework.startDiscovery(request);
        await(() -> !nearby.isEmpty());
        return nearby.get(0);
    }

    /** Opens and waits: {success, error}. */
    private Object[] open(TRDevice device, String pin) {
        Object[] result = new Object[2];
        framework.requestOpen(device, pin, (d, success, error) -> {
            result[0] = success;
            result[1] = error;
        });
        await(() -> result[0] != null);
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Until TRServer syncs: the records the credential server stand-in issues for an authorization
     * (LockKeys), stored through the framework's own storage calls.
     */
    private static void seedCredentials() throws Exception {
        TRDatabase db = TRDatabase.getInstance();
        byte[] kpin = "kpin-token-16byt".getBytes("US-ASCII");
        db.setDns("http://127.0.0.1");
        db.setAuthorizationId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        db.setEncryptionKey(new byte[]{16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
        db.setKpinToken(kpin);
        long now = System.currentTimeMillis() / 1000;
        byte[] configuration = ByteBuffer.allocate(32).putInt(7).putInt((int) LockKeys.SYSTEM_CODE)
                .put(LockKeys.aes(Cipher.ENCRYPT_MODE, LockKeys.systemKey(), null, kpin))
                .putInt((int) now - 86400).putInt((int) now + 86400).array();
        byte[] system = ByteBuffer.allocate(33).putInt((int) LockKeys.SYSTEM_CODE).putInt(7).put(new byte[7])
                .put(LockKeys.pdaKey()).array();
        byte[] grant = ByteBuffer.allocate(16).putInt((int) ROOM_LOCK).putInt((int) PERMISSION)
                .putInt((int) now - 86400).putInt((int) now + 86400).array();
        byte[] access = ByteBuffer.allocate(32).put(grant)
                .put(LockKeys.aes(Cipher.ENCRYPT_MODE, LockKeys.lockKey(ROOM_LOCK), null, grant)).array();
        JSONArray cookies = new JSONArray()
                .put(cookie(1, 0, new byte[16]).put("SerialNumber", 7))
                .put(cookie(2, 1, configuration).put("SerialNumber", 7))
                .put(cookie(3, 49, system).put("SystemCode", LockKeys.SYSTEM_CODE))
                .put(cookie(4, 52, access).put("SerialNumber", ROOM_LOCK).put("PermissionID", PERMISSION)
                        .put("DeviceName", "412"));
        db.bulkInsertCookies(new JsonReader(new StringReader(new JSONObject().put("Cookies", cookies).toString())));
    }

    private static JSONObject cookie(long number, int type, byte[] data) throws Exception {
        return new JSONObject().put("Number", number).put("Type", type).put("Data", Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
