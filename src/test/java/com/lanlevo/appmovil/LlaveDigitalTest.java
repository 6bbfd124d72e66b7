package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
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

import standin.backend.Backend;
import standin.lockserver.CredentialServer;

/** Digital key: a guest who checked in taps the key action of the stay and gets the key screen. */
@RunWith(RobolectricTestRunner.class)
public class LlaveDigitalTest {

    private EstanciaConLlave estancia;
    private Reservaciones pantalla;

    @Before
    public void huespedConCheckIn() throws Exception {
        Backend.apuntarApp();
        Config.CerradurasHost = CredentialServer.start();
        Informacion.Idioma = "ES";
        Informacion.kServerURL = Config.ServerURL_es;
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
        Intent llave = null;
        for (long fin = System.currentTimeMillis() + 20000; llave == null && System.currentTimeMillis() < fin; ) {
            Intent siguiente = esperar();
            if (esLlave(siguiente)) {
                llave = siguiente;
            }
        }
        assertNotNull("LlaveDigital did not open", llave);
        LlaveDigital pantallaLlave = Robolectric.buildActivity(LlaveDigital.class, llave).setup().get();
        assertEquals(estancia.llave.getString("HABITACION"), texto(pantallaLlave, R.id.llave_digital_habitacion));
        assertEquals(estancia.llave.getString("PISO"), texto(pantallaLlave, R.id.llave_digital_piso));
        assertEquals(estancia.llave.getString("GYM"), texto(pantallaLlave, R.id.llave_digital_gym));
        assertEquals("Hotel Arboleda Reforma", texto(pantallaLlave, R.id.llave_digital_hotel));
    }

    @Test
    public void conUnPinQueElServidorNoConoceSeMuestraElError() throws Exception {
        CredentialServer.forget(estancia.codigo());
        tocarLlave();
        for (long fin = System.currentTimeMillis() + 20000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < fin; ) {
            Intent siguiente = esperar();
            assertTrue(!esLlave(siguiente));
        }
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error shown", alerta);
        String mensaje = shadowOf(alerta).getMessage().toString();
        assertTrue(mensaje, mensaje.contains("AuthorizationIdMismatch"));
    }

    private void tocarLlave() {
        ListView activas = pantalla.findViewById(R.id.reservaciones_tab_listado);
        activas.getAdapter().getView(0, null, activas).findViewById(R.id.fila_reservacion_llave).performClick();
    }

    /** Runs the main looper a moment; returns the next screen Reservaciones started, if any. */
    private Intent esperar() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
        return shadowOf(pantalla).getNextStartedActivity();
    }

    private static boolean esLlave(Intent intent) {
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(LlaveDigital.class.getName());
    }

    private static String texto(LlaveDigital pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }
}
