/*
 * Drives TRFramework's server calls against the credential server. setUp starts that server, books
 * one stay shared by all tests and initialises the framework; tearDown resets it. Helpers wrap
 * each asynchronous call in an Object array whose first slot marks that the callback ran, and
 * esperar runs the main looper until it does. Most tests authorize with the key's code and PIN,
 * sync credentials, then check what the framework stores or reports. The order matters, because
 * the devices, owners and credential dates checked here are read only after a sync.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.lockserver.CredentialServer;
import standin.lockserver.LockKeys;

/**
 * The framework's server jobs through its public calls, on the lock credential server stand-in,
 * with a key the hotel backend stand-in handed out for a checked-in stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TRServerTest {

    /**
     * Static, so the stay is booked once and reused by every test in the class.
     */
    private static EstanciaConLlave estancia;

    private Context context;
    private TRFramework framework;
    /**
     * The URL handed to authorize. A test can change it before authorizing to aim at another
     * address.
     */
    private String servidor;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        servidor = CredentialServer.start();
        if (estancia == null) {
            estancia = EstanciaConLlave.crear();
        }
        assertNull(TRFramework.initFramework(context, ""));
        framework = TRFramework.sharedInstance();
    }

    @After
    public void tearDown() {
        TRFramework.resetSharedFramework(context);
    }

    @Test
    public void authorizeWithCodeThenSyncCredentials() throws Exception {
        assertNull(authorize(estancia.pin()));
        // authorize stores the given server URL as the sync URL, and the sync then yields one
        // device for the one key.
        assertEquals(servidor, framework.getSyncUrl());
        assertNull(sync());
        assertEquals(Long.valueOf(1), countDevices());
        // Authorized now: the same code again is refused.
        assertEquals(TRFrameworkError.TRFrameworkErrorAlreadyAuthorized, authorize(estancia.pin()).getErrorCode());
    }

    @Test
    public void aPinTheServerDoesNotKnowFailsAndLeavesTheFrameworkUnauthorized() throws Exception {
        // The server refuses this PIN. The framework reports TRFrameworkErrorServer, puts the
        // server's code under TRFrameworkUnderlyingError and its reason name in the message. A
        // sync then fails too, but the correct PIN still authorizes afterwards, so the failed
        // attempt leaves no authorization behind.
        TRError error = authorize("000000");
        assertEquals(TRFrameworkError.TRFrameworkErrorServer, error.getErrorCode());
        assertEquals(Long.valueOf(0xA006), error.getAdditionalInfoLong("TRFrameworkUnderlyingError"));
        assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("AuthorizationIdMismatch"));
        assertEquals(TRFrameworkError.TRFrameworkErrorServer, sync().getErrorCode());

        assertNull(authorize(estancia.pin()));
    }

    @Test
    public void unreachableServerIsANetworkFailure() throws Exception {
        // Port 1 on localhost is used as an address with no server, and the underlying code must
        // be the network-failure one.
        servidor = "http://127.0.0.1:1";
        assertEquals(Long.valueOf(0xA009), authorize(estancia.pin()).getAdditionalInfoLong("TRFrameworkUnderlyingError"));
    }

    @Test
    public void pingServer() throws Exception {
        // Before any authorization there is no sync URL, so ping fails with ApiNotInitialized.
        Object[] sinUrl = ping();
        assertEquals(TRFrameworkError.TRFrameworkErrorApiNotInitialized, ((TRError) sinUrl[1]).getErrorCode());

        authorize(estancia.pin());
        Object[] respuesta = ping();
        assertNull(respuesta[1]);
        // After authorizing, the callback's meta is the server's JSON reply, with Status "OK".
        assertEquals("OK", ((JSONObject) respuesta[2]).getString("Status"));
    }

    @Test
    public void removeCredentialsThenAuthorizations() throws Exception {
        authorize(estancia.pin());
        sync();
        // removeCredentials drops the synced devices (count 0) but keeps the authorization.
        // removeAuthorizations also clears the local device state, so a sync fails with
        // ApiNotInitialized until the code is authorized again.
        assertNull(remove(false));
        assertEquals(Long.valueOf(0), countDevices());
        // The phone's own identity and configuration stay until the authorization goes.
        assertTrue(framework.isLocalDeviceUpToDate());

        assertNull(remove(true));
        assertFalse(framework.isLocalDeviceUpToDate());
        assertEquals(TRFrameworkError.TRFrameworkErrorApiNotInitialized, sync().getErrorCode());
        assertNull(authorize(estancia.pin()));
    }

    @Test
    public void listAuthorizedDevicesAndOwners() throws Exception {
        authorize(estancia.pin());
        sync();
        // Passing -1, -1 takes the unpaged overload. With paging, (0, 1) returns the one device
        // and (1, 10) starts past it, giving none.
        ArrayList<TRDevice> todos = listDevices(-1, -1);
        assertEquals(1, todos.size());
        TRDevice cerradura = todos.get(0);
        assertEquals(Long.valueOf(estancia.llave.getJSONObject("KEY_DEVICE").getLong("ID")), cerradura.getPermissionId());
        assertEquals(String.valueOf(LockKeys.lockSerial(estancia.llave.getString("HABITACION"))), cerradura.getSerialNumber());
        assertEquals(1, listDevices(0, 1).size());
        assertEquals(0, listDevices(1, 10).size());

        final ArrayList<TROwner> duenos = new ArrayList<>();
        // No esperar here: the test relies on listOwners calling back before it returns. The
        // owner's name must match the device's owner name.
        framework.listOwners((owners, error) -> duenos.addAll(owners));
        assertEquals(1, duenos.size());
        assertEquals(cerradura.getOwnerName(), duenos.get(0).getName());
    }

    @Test
    public void localDeviceSerialNumberAndCredentialDates() throws Exception {
        // Before a sync, the serial and dates are null.
        assertNull(framework.getLocalDeviceSerialNumber());
        assertNull(framework.getLocalDeviceCredentialStartDate());
        authorize(estancia.pin());
        sync();
        assertNotNull(framework.getLocalDeviceSerialNumber());
        ZoneId zona = ZoneId.systemDefault();
        // The expected window starts at local midnight today and ends 1000 ms before local
        // midnight two days on, which is 23:59:59 tomorrow.
        assertEquals(Long.valueOf(LocalDate.now().atStartOfDay(zona).toInstant().toEpochMilli()), framework.getLocalDeviceCredentialStartDate());
        assertEquals(Long.valueOf(LocalDate.now().plusDays(2).atStartOfDay(zona).toInstant().toEpochMilli() - 1000), framework.getLocalDeviceCredentialEndDate());
        assertTrue(framework.isLocalDeviceUpToDate());
    }

    @Test
    public void aSecondSyncReplacesTheCredentialsAndOwners() throws Exception {
        authorize(estancia.pin());
        assertNull(sync());
        assertNull(sync());
        // Two syncs still give one device and one owner, so a sync replaces the stored entries
        // rather than adding to them.
        assertEquals(Long.valueOf(1), countDevices());
        final int[] duenos = new int[1];
        framework.listOwners((owners, error) -> duenos[0] = owners.size());
        assertEquals(1, duenos[0]);
    }

    @Test
    public void theServerSwitchesTheDebugLogOnAndOff() throws Exception {
        authorize(estancia.pin());
        CredentialServer.setDebugLogging(true);
        // The server is shared across tests, so the flag is turned off in finally even if an
        // assertion fails.
        try {
            assertNull(sync());
            assertTrue(framework.isDebugLoggingEnabled());
            framework.logError("Llave", "abrir", 1, "Puerta cerrada", null);
            assertEquals(1, framework.countDebugLogs());
            assertEquals("Puerta cerrada", framework.listDebugLogs(-1, -1).get(0).getMessage());
        } finally {
            CredentialServer.setDebugLogging(false);
        }
        // The next sync, with the server flag off, turns logging off again.
        assertNull(sync());
        assertFalse(framework.isDebugLoggingEnabled());
    }

    @Test
    public void listAuthorizedDevicesReportsItsError() throws Exception {
        // The instance kept from before the reset is still called after resetSharedFramework, and
        // its callback reports TRFrameworkErrorUndefined. The framework is initialised again
        // before tearDown runs.
        TRFramework anterior = framework;
        TRFramework.resetSharedFramework(context);
        final Object[] r = new Object[3];
        anterior.listAuthorizedDevices((devices, error) -> {
            r[0] = true;
            r[1] = error;
        });
        esperar(r);
        assertEquals(TRFrameworkError.TRFrameworkErrorUndefined, ((TRError) r[1]).getErrorCode());
        TRFramework.initFramework(context, "");
    }

    private TRError authorize(String pin) throws Exception {
        // r[1] stays null on success and holds the TRError on failure. The key's code is always
        // sent, and only the PIN varies.
        final Object[] r = new Object[2];
        framework.setAuthorizationCode(estancia.codigo(), servidor, pin, error -> {
            r[0] = true;
            r[1] = error;
        });
        esperar(r);
        return (TRError) r[1];
    }

    private TRError sync() {
        final Object[] r = new Object[2];
        TRSyncRequest pedido = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeCredentials);
        pedido.setSyncCompletedCallback(error -> {
            r[0] = true;
            r[1] = error;
        });
        framework.requestSyncWithServer(pedido);
        esperar(r);
        return (TRError) r[1];
    }

    private Object[] ping() {
        final Object[] r = new Object[3];
        // The callback's duration argument is not kept; r[2] holds the server's metadata JSON.
        framework.pingServer((error, meta, duration) -> {
            r[0] = true;
            r[1] = error;
            r[2] = meta;
        });
        esperar(r);
        return r;
    }

    private TRError remove(boolean authorizations) {
        final Object[] r = new Object[2];
        TRFramework.TRErrorDelegate listo = error -> {
            r[0] = true;
            r[1] = error;
        };
        if (authorizations) {
            framework.removeAuthorizations(listo);
        } else {
            framework.removeCredentials(listo);
        }
        esperar(r);
        return (TRError) r[1];
    }

    private Long countDevices() {
        final Object[] r = new Object[2];
        framework.countAuthorizedDevices((count, error) -> {
            r[0] = true;
            r[1] = count;
        });
        esperar(r);
        return (Long) r[1];
    }

    @SuppressWarnings("unchecked")
    private ArrayList<TRDevice> listDevices(long offset, long limit) {
        final Object[] r = new Object[2];
        TRFramework.TRDeviceListDelegate listo = (devices, error) -> {
            r[0] = true;
            r[1] = devices;
        };
        // A negative offset selects the unpaged overload, and the limit is then ignored.
        if (offset < 0) {
            framework.listAuthorizedDevices(listo);
        } else {
            framework.listAuthorizedDevices(offset, limit, listo);
        }
        esperar(r);
        return (ArrayList<TRDevice>) r[1];
    }

    /** Runs the main looper until the callback has run (r[0] set), for at most 10 s. */
    private static void esperar(Object[] r) {
        // Stops as soon as r[0] is set or 10 s pass, idling the main looper and sleeping 5 ms each
        // round. assertNotNull then fails the test on timeout, so every helper sets r[0] only
        // inside its callback.
        long fin = System.currentTimeMillis() + 10000;
        while (r[0] == null && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertNotNull("no callback within 10 s", r[0]);
    }
}
