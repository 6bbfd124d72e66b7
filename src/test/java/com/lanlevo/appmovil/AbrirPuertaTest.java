/*
 * Robolectric tests of the door-open action on LlaveDigital. Setup gives the guest a key through
 * Pruebas.conLlave and opens the screen. It then makes the simulated phone Bluetooth LE capable,
 * with its adapter on, fine location granted and location mode on. Teardown stops discovery on the
 * shared TRFramework and resets it, so each test starts from a new framework. Each test taps the
 * open button, waits for the search vibration to end, makes a DoorLock advertise, and then checks
 * how many times the lock opened and whether the phone vibrates again.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.brivono.fs.trframework.TRFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.lock.DoorLock;
import standin.lockserver.LockKeys;

/**
 * Abrir la puerta: con la llave generada, la acción de LlaveDigital abre por Bluetooth LE la
 * cerradura de la habitación (stand-in standin.lock) y el teléfono vibra.
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirPuertaTest {

    /**
     * The application that the shadows below change and that supplies the vibrator service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LlaveDigital llave;
    private Vibrator vibrador;

    @Before
    public void huespedConLlave() throws Exception {
        // The key is created before LlaveDigital is opened, so the screen already has a room when
        // a test reads it with cuarto().
        Pruebas.conLlave();
        llave = Pruebas.abrir(LlaveDigital.class);
        // Un teléfono con Bluetooth LE encendido y la ubicación permitida.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        vibrador = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Discovery is stopped only when a shared framework exists, but resetSharedFramework runs in
     * every case, so no framework state carries over into the next test.
     */
    @After
    public void cierraFramework() {
        if (TRFramework.sharedInstance() != null) {
            TRFramework.sharedInstance().stopDiscovery();
        }
        TRFramework.resetSharedFramework(app);
    }

    @Test
    public void laAccionAbrirAbreLaCerraduraDeLaHabitacionYVibra() throws Exception {
        // The lock serial comes from LockKeys.lockSerial of the room that the screen shows, so
        // this lock belongs to the guest's room.
        DoorLock cerradura = new DoorLock("00:11:22:33:44:55", LockKeys.lockSerial(cuarto()), "1234", true);
        tocarAbrir();
        // The tap starts a vibration while the search runs. Waiting for it to stop lets the final
        // check see a new vibration, caused by the opening, and not the search one.
        Pruebas.esperar("la vibración al buscar", () -> !vibrando());
        // The lock advertises only after the search is already running.
        cerradura.advertise();

        // The test passes only when the lock opened exactly once and the phone is vibrating again.
        Pruebas.esperar("la puerta abierta", () -> cerradura.timesOpened() == 1 && vibrando());
    }

    @Test
    public void cercaDeLaCerraduraDeOtraHabitacionNoSeAbreNada() throws Exception {
        // Prefixing "9" gives the serial of another room, for example room 101 becomes 9101. The
        // PIN is the same as in the first test, so only the room differs.
        DoorLock otra = new DoorLock("00:11:22:33:44:56", LockKeys.lockSerial("9" + cuarto()), "1234", true);
        tocarAbrir();
        Pruebas.esperar("la vibración al buscar", () -> !vibrando());
        otra.advertise();
        // esperar polls until the wall clock passes fin. This gives the app three seconds in which
        // it could find the lock before the assertions run.
        long fin = System.currentTimeMillis() + 3000;
        Pruebas.esperar("3 s de búsqueda", () -> System.currentTimeMillis() > fin);

        assertEquals(0, otra.timesOpened());
        assertFalse(vibrando());
    }

    @Test
    public void sinBluetoothLeOSinPermisoDeUbicacionSeAvisa() {
        // Two checks run in order. First Bluetooth LE is off. Then it is back on and location is
        // denied. Each toast therefore comes from one missing condition.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        tocarAbrir();
        assertEquals("El dispositivo no soporta BTLE", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tocarAbrir();
        assertEquals("Error al obtener los permisos del usuario", ShadowToast.getTextOfLatestToast());
        // No vibration shows that the search never started.
        assertFalse(vibrando());
    }

    /** The room LlaveDigital shows. */
    private String cuarto() {
        // Reads the room number from the text on LlaveDigital.
        return ((TextView) llave.findViewById(R.id.llave_digital_habitacion)).getText().toString();
    }

    private boolean vibrando() {
        return shadowOf(vibrador).isVibrating();
    }

    /** Toca el botón "Abrir puerta" de LlaveDigital. */
    private void tocarAbrir() {
        // Pruebas.tocar finds the button by its string resource.
        Pruebas.tocar(llave, R.string.llave_abrir);
    }
}
