package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.fs.trframework.EstanciaConLlave;
import com.brivono.fs.trframework.TRFramework;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.lockserver.CredentialServer;

/** Digital key: a guest who checked in taps the key action of the stay and gets the key screen. */
@RunWith(RobolectricTestRunner.class)
public class LlaveDigitalTest {

    private EstanciaConLlave estancia;
    private Reservaciones pantalla;

    @Before
    public void huespedConCheckIn() throws Exception {
        Pruebas.backend();
        Config.CerradurasHost = CredentialServer.start();
        estancia = EstanciaConLlave.crear();
        Field perfil = Informacion.class.getDeclaredField("_PERFIL");
        perfil.setAccessible(true);
        perfil.set(null, estancia.perfil);
        pantalla = Robolectric.buildActivity(Reservaciones.class).setup().get();
    }

    @After
    public void cierraFramework() {
        TRFramework.resetSharedFramework(RuntimeEnvironment.getApplication());
    }

    @Test
    public void laAccionLlaveAbreLaLlaveDigital() throws Exception {
        tocarLlave();
        Intent[] abierta = new Intent[1];
        Pruebas.esperar("LlaveDigital", () -> esLlave(abierta[0] = shadowOf(pantalla).getNextStartedActivity()));
        LlaveDigital llave = Robolectric.buildActivity(LlaveDigital.class, abierta[0]).setup().get();
        assertEquals(estancia.llave.getString("HABITACION"), texto(llave, R.id.llave_digital_habitacion));
        assertEquals(estancia.llave.getString("PISO"), texto(llave, R.id.llave_digital_piso));
        assertEquals(estancia.llave.getString("GYM"), texto(llave, R.id.llave_digital_gym));
        assertEquals("Hotel Arboleda Reforma", texto(llave, R.id.llave_digital_hotel));
    }

    @Test
    public void conUnPinQueElServidorNoConoceSeMuestraElError() throws Exception {
        CredentialServer.forget(estancia.codigo());
        tocarLlave();
        Pruebas.esperar("el error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String mensaje = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(mensaje, mensaje.contains("AuthorizationIdMismatch"));
        Intent siguiente;
        while ((siguiente = shadowOf(pantalla).getNextStartedActivity()) != null) {
            assertFalse(esLlave(siguiente));
        }
    }

    private void tocarLlave() {
        ListView activas = pantalla.findViewById(R.id.reservaciones_tab_listado);
        activas.getAdapter().getView(0, null, activas).findViewById(R.id.fila_reservacion_llave).performClick();
    }

    /** The key screen, not the Loading overlay nor the location permission prompt the app also starts. */
    private static boolean esLlave(Intent intent) {
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(LlaveDigital.class.getName());
    }

    private static String texto(LlaveDigital pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }
}
