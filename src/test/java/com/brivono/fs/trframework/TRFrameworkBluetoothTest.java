/*
 * Exercises TRFramework's Bluetooth side under Robolectric. Each test advertises one or more
 * DoorLock instances, runs discovery through recorder(), then checks what the framework reports or
 * does to the lock. setUp marks BLE as present and the adapter as enabled, books one stay shared
 * by the class, derives the room's lock serial from the key, initialises the framework and
 * authorizes the key, so every test starts with that room's credentials synced. Callbacks are
 * collected into fields and arrays, and await drives the main looper until a condition holds.
 * tearDown stops discovery and resets the shared framework, so the next test's init is accepted.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.lock.DoorLock;
import standin.lockserver.CredentialServer;
import standin.lockserver.LockKeys;

/**
 * Discovery, the door lock's exchange and the Bluetooth checks through TRFramework's public calls,
 * on the door lock stand-in (standin.lock), with the credentials of a key the hotel backend stand-in
 * handed out, synced from the credential server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TRFrameworkBluetoothTest {

    /**
     * Static, so the stay is booked once for the class and reused by every test. The test that
     * needs a second stay books its own.
     */
    private static EstanciaConLlave stay;

    private Context context;
    private TRFramework framework;
    private long roomLock;
    /**
     * The CopyOnWriteArrayList and the volatile reference let delegate callbacks written on
     * another thread be read by the polling test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * nearbyDevicesChanged replaces the whole list. discover() waits until it is non-empty and
     * takes its first entry.
     */
    private volatile ArrayList<TRDevice> nearby = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The BLE feature and an enabled adapter are set before init.
        // locationRequirementsAndBluetoothLeSupport shows that isBTLESupported follows this
        // feature flag.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (stay == null) {
            stay = EstanciaConLlave.crear();
        }
        // The lock serial is computed from the key's room (HABITACION), so a DoorLock built with
        // roomLock matches the synced credential.
        roomLock = LockKeys.lockSerial(stay.llave.getString("HABITACION"));
        // initFramework returns null on success.
        assertNull(TRFramework.initFramework(context, ""));
        framework = TRFramework.sharedInstance();
        authorize(stay);
    }

    /** Authorizes the key of this stay and syncs its credentials, as CerraduraOnity.GenerarLlave does. */
    private void authorize(EstanciaConLlave estancia) throws Exception {
        // done[0] stays null until the sync finishes, then holds whether the sync reported no
        // error.
        Object[] done = new Object[2];
        // The sync is started inside the authorization callback, so it runs only after
        // setAuthorizationCode has answered. The authorization error itself is not inspected here.
        framework.setAuthorizationCode(estancia.codigo(), CredentialServer.start(), estancia.pin(), error -> {
            TRSyncRequest sync = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeCredentials);
            sync.setSyncCompletedCallback(syncError -> done[0] = syncError == null);
            framework.requestSyncWithServer(sync);
        });
        await(() -> done[0] != null);
        assertEquals(Boolean.TRUE, done[0]);
    }

    @After
    public void tearDown() {
        framework.stopDiscovery();
        // Runs pending main-looper work so callbacks queued by stopDiscovery are delivered before
        // the framework is reset.
        idle();
        TRFramework.resetSharedFramework(context);
    }

    @Test
    public void discoveryReportsTheLockOfTheKey() throws Exception {
        // The fourth argument decides the clock state. With false, the discovered device reports
        // isRtcResetRequired, as the RTC tests show.
        new DoorLock("00:11:22:33:44:01", roomLock, "1234", true).advertise();
        TRDevice device = discover();

        // The reported serial is the decimal text of roomLock, and the permission ID is the key's
        // KEY_DEVICE ID. The battery level comes from the advertised lock.
        assertEquals(String.valueOf(roomLock), device.getSerialNumber());
        assertEquals(stay.llave.getJSONObject("KEY_DEVICE").getLong("ID"), (long) device.getPermissionId());
        assertEquals(87, (int) device.getBrokerBatteryLevel());
        assertFalse(device.isRtcResetRequired());
        framework.stopDiscovery();
        // After stopDiscovery the delegate must report "ended", and the first recorded event must
        // be "started".
        await(() -> events.contains("ended"));
        assertEquals("started", events.get(0));
    }

    @Test
    public void sortingByBatteryPutsAnAuthorizedDeviceOutOfReachLast() {
        new DoorLock("00:11:22:33:44:01", roomLock, "1234", true).advertise();
        ArrayList<TRDevice> devices = new ArrayList<>();
        framework.listAuthorizedDevices((list, error) -> devices.addAll(list));
        await(() -> !devices.isEmpty());
        TRDevice heard = discover();
        devices.add(heard);

        // With getBatteryComparator(false), the heard device, which has a level, sorts before the
        // listed one, whose level is null. So a device that is out of reach ends up last.
        Collections.sort(devices, TRDevice.getBatteryComparator(false));
        assertSame(heard, devices.get(0));
        assertNull(devices.get(1).getBrokerBatteryLevel());
    }

    @Test
    public void aNewDiscoveryFindsTheLockOfTheNextStayHeardBeforeItsKeyArrived() throws Exception {
        // A second stay is booked here. Its lock advertises from the start, before its key is
        // authorized.
        EstanciaConLlave next = EstanciaConLlave.crear();
        long nextLock = LockKeys.lockSerial(next.llave.getString("HABITACION"));
        new DoorLock("00:11:22:33:44:01", roomLock, "1234", true).advertise();
        new DoorLock("00:11:22:33:44:03", nextLock, "1234", true).advertise();
        discover();
        framework.stopDiscovery();
        Object[] removed = new Object[1];
        // The current authorizations are removed before authorize(next). TRServerTest shows that
        // setAuthorizationCode refuses a code while the framework is already authorized.
        framework.removeAuthorizations(error -> removed[0] = true);
        await(() -> removed[0] != null);
        authorize(next);
        // nearby is cleared so the next discover() waits for a fresh report instead of returning
        // the device from the first discovery.
        nearby = new ArrayList<>();

        // The lock that was advertising before its key arrived must now be reported as the first
        // nearby device.
        assertEquals(String.valueOf(nextLock), discover().getSerialNumber());
    }

    @Test
    public void requestOpenOpensTheLock() {
        DoorLock lock = new DoorLock("00:11:22:33:44:01", roomLock, "1234", true);
        lock.advertise();
        Object[] result = open(discover(), "1234");

        assertNull(result[1]);
        assertEquals(Boolean.TRUE, result[0]);
        // The callback alone does not prove the door moved, so the lock's own count is checked:
        // exactly one opening.
        assertEquals(1, lock.timesOpened());
    }

    @Test
    public void aLockOfAnotherRoomIsNeitherListedNorOpened() {
        // A lock for another room, with its serial derived from room 9999. The loop below opens
        // every listed device, and none of them may be this lock.
        DoorLock other = new DoorLock("00:11:22:33:44:02", LockKeys.lockSerial("9999"), "1234", true);
        other.advertise();
        new DoorLock("00:11:22:33:44:01", roomLock, "1234", true).advertise();
        discover();
        for (TRDevice device : nearby) {
            assertEquals(String.valueOf(roomLock), device.getSerialNumber());
            open(device, "1234");
        }

        assertEquals(0, other.timesOpened());
    }

    @Test
    public void remoteUpdateRtcSetsTheLockClockFromTheServerCookie() {
        // The clock is not set (false), so the discovered device asks for an RTC reset.
        DoorLock lock = new DoorLock("00:11:22:33:44:01", roomLock, "1234", false);
        lock.advertise();
        TRDevice device = discover();
        assertTrue(device.isRtcResetRequired());
        Object[] result = new Object[2];
        framework.remoteUpdateRtc(device, (d, success, error) -> {
            result[0] = success;
            result[1] = error;
        });
        await(() -> result[0] != null);

        assertNull(result[1]);
        assertTrue(lock.isClockSet());
        // Updating the clock alone must not open the door.
        assertEquals(0, lock.timesOpened());
    }

    @Test
    public void anOpenRefusedForTheClockUpdatesItAndOpensOnce() {
        DoorLock lock = new DoorLock("00:11:22:33:44:01", roomLock, "1234", false);
        lock.advertise();
        // With the lock's clock unset, the test expects the framework to update the clock and
        // still end with exactly one opening.
        Object[] result = open(discover(), "1234");

        assertNull(result[1]);
        assertTrue(lock.isClockSet());
        assertEquals(1, lock.timesOpened());
    }

    @Test
    public void aWrongPinIsRefusedByTheLock() {
        DoorLock lock = new DoorLock("00:11:22:33:44:01", roomLock, "1234", true);
        lock.advertise();
        // The lock was built with PIN 1234, so 4321 must be refused.
        Object[] result = open(discover(), "4321");

        assertEquals(Boolean.FALSE, result[0]);
        TRError error = (TRError) result[1];
        assertEquals(TRFrameworkError.TRFrameworkErrorDeviceRejected, error.getErrorCode());
        // The lock's own refusal code is passed on under TRFrameworkUnderlyingError, beside the
        // framework-level DeviceRejected code.
        assertEquals(Long.valueOf(0x9004), error.getAdditionalInfoLong("TRFrameworkUnderlyingError"));
        assertEquals(0, lock.timesOpened());
    }

    @Test
    public void anOpenWhoseReplyIsLostEndsAtTheReplyTimeout() {
        DoorLock lock = new DoorLock("00:11:22:33:44:01", roomLock, "1234", true);
        // The lock still performs the open but never answers it, so the request can only end by
        // the framework's reply timeout.
        lock.loseOpenReplies();
        lock.advertise();
        Object[] result = open(discover(), "1234");

        assertEquals(Boolean.FALSE, result[0]);
        assertEquals(TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure, ((TRError) result[1]).getErrorCode());
        // The door opened once even though the reply was lost, and the ended session is no longer
        // listed as active.
        assertEquals(1, lock.timesOpened());
        assertTrue(framework.getActiveDevices().isEmpty());
    }

    @Test
    public void cancelRequestInterruptsTheOpen() {
        DoorLock lock = new DoorLock("00:11:22:33:44:01", roomLock, "1234", true);
        lock.advertise();
        TRDevice device = discover();
        Object[] result = new Object[2];
        // This callback records only the success flag, so await waits on result[0].
        framework.requestOpen(device, "1234", (d, success, error) -> result[0] = success);
        Object[] cancelled = new Object[1];
        // cancelRequest is called straight after requestOpen, before the looper runs, so the
        // request is still pending. The call returns true, and its callback receives the same
        // device.
        assertTrue(framework.cancelRequest(device, d -> cancelled[0] = d));
        await(() -> result[0] != null && cancelled[0] != null);

        assertEquals(Boolean.FALSE, result[0]);
        assertEquals(device, cancelled[0]);
        assertEquals(0, lock.timesOpened());
    }

    @Test
    public void activeDevicesAndHostSessionsDuringASession() {
        new DoorLock("00:11:22:33:44:01", roomLock, "1234", true).advertise();
        TRDevice device = discover();
        Object[] result = new Object[1];
        framework.requestOpen(device, "1234", (d, success, error) -> result[0] = success);

        // Checked before any looper run: the device is active as soon as requestOpen is called,
        // and no host session is listed. After the callback, the active list is empty again.
        assertEquals(1, framework.getActiveDevices().size());
        assertEquals(device, framework.getActiveDevices().get(0));
        assertTrue(framework.listActiveHostSessions().isEmpty());
        await(() -> result[0] != null);
        assertTrue(framework.getActiveDevices().isEmpty());
    }

    @Test
    public void discoveryWithBluetoothOffReportsARetryableError() {
        // Bluetooth is switched off after setUp has already authorized the key, so discovery
        // starts with credentials but a disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TRDiscoveryRequest request = TRDiscoveryRequest.discoveryRequest();
        request.setDelegate(recorder());
        framework.startDiscovery(request);
        await(() -> !events.isEmpty());

        // The event text is "error", the retry flag, then the message. A disabled adapter must
        // give retry true and BTLEDisabled's message.
        assertEquals("error true " + new TRError(TRFrameworkError.TRFrameworkErrorBTLEDisabled).getErrorMessage(), events.get(0));
    }

    @Test
    public void bluetoothStateAndItsWatcher() {
        assertEquals(Integer.valueOf(BluetoothAdapter.STATE_ON), framework.getBluetoothState());
        List<Integer> states = new ArrayList<>();
        framework.registerForBluetoothStateChanges(states::add);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The state change is broadcast by hand and delivered by idling the main looper. The
        // watcher must get exactly one STATE_OFF.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();

        assertEquals(Integer.valueOf(BluetoothAdapter.STATE_OFF), framework.getBluetoothState());
        assertEquals(Arrays.asList(BluetoothAdapter.STATE_OFF), states);
    }

    @Test
    public void locationRequirementsAndBluetoothLeSupport() {
        // Scanning needs both coarse location permission and location mode on. The mode alone
        // fails, permission plus mode passes, and the mode off fails again.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertFalse(TRFramework.checkScanningLocationRequirements(context));
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(TRFramework.checkScanningLocationRequirements(context));
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(TRFramework.checkScanningLocationRequirements(context));

        assertTrue(framework.isBTLESupported());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(framework.isBTLESupported());
    }

    private TRDiscoveryRequest.TRDiscoveryDelegate recorder() {
        // Each discovery gets a new delegate that writes into the same events list and replaces
        // nearby. JUnit creates a fresh test instance per test, so events starts empty in every
        // test.
        return new TRDiscoveryRequest.TRDiscoveryDelegate() {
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
        };
    }

    /** Starts discovery and waits for the first nearby device. */
    private TRDevice discover() {
        TRDiscoveryRequest request = TRDiscoveryRequest.discoveryRequest();
        request.setDelegate(recorder());
        framework.startDiscovery(request);
        // nearby is not cleared here, so a device left from an earlier discovery is returned at
        // once. A caller that needs a fresh report resets nearby first, as one test does.
        await(() -> !nearby.isEmpty());
        return nearby.get(0);
    }

    /** Opens and waits: {success, error}. */
    private Object[] open(TRDevice device, String pin) {
        // result[0] is the success flag and result[1] the TRError, which is null on success.
        // Waiting on result[0] needs the callback to pass a non-null success.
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
        // Polls every 20 ms and idles the main looper before each check, so posted callbacks run
        // on the test thread. It fails with "timed out" after 15 s, and an interrupt becomes an
        // AssertionError.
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
}
