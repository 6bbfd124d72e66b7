package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.brivono.fs.trframework.TRFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Llaves;
import standin.lockserver.CredentialServer;

/** Digital key: a guest who checked in taps the key action of the stay and gets the key screen. */
@RunWith(RobolectricTestRunner.class)
public class LlaveDigitalTest {

    private Reservaciones pantalla;

    @Before
    public void huespedConCheckIn() throws Exception {
        pantalla = Pruebas.conLlave();
    }

    @After
    public void cierraFramework() {
        TRFramework.resetSharedFramework(RuntimeEnvironment.getApplication());
    }

    @Test
    public void laAccionLlaveAbreLaLlaveDigital() throws Exception {
        LlaveDigital llave = Pruebas.abrir(LlaveDigital.class);
        assertEquals(Pruebas.estancia().getString("ROOM"), texto(llave, R.id.llave_digital_habitacion));
        assertEquals(entregada().piso, texto(llave, R.id.llave_digital_piso));
        assertEquals("1", texto(llave, R.id.llave_digital_gym)); // Posada Santa Fe's gym floor
        assertEquals("Posada Santa Fe", texto(llave, R.id.llave_digital_hotel));
    }

    /** The key's pin changed elsewhere after it was given: the server no longer knows it, and the next tap shows the error. */
    @Test
    public void conUnPinQueElServidorNoConoceSeMuestraElError() throws Exception {
        Pruebas.lanzada(LlaveDigital.class);
        CredentialServer.forget(entregada().codigo);
        Pruebas.tocarLlave(pantalla);
        Pruebas.esperar("el error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String mensaje = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(mensaje, mensaje.contains("AuthorizationIdMismatch"));
        Intent siguiente;
        while ((siguiente = shadowOf(pantalla).getNextStartedActivity()) != null) {
            assertFalse(siguiente.getComponent() != null && siguiente.getComponent().getClassName().equals(LlaveDigital.class.getName()));
        }
    }

    /** The key the backend stand-in handed out for the stay. */
    private static Llaves.Llave entregada() throws Exception {
        String reserva = Pruebas.estancia().getString("RESERVA");
        return Llaves.entregadas().stream().filter(l -> l.reserva.equals(reserva)).findFirst().orElseThrow();
    }

    private static String texto(LlaveDigital pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }
}
