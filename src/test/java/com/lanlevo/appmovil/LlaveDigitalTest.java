/*
 * Checks the digital key flow for a guest with a checked-in stay. The key screen must show the
 * room, floor and hotel data of the handed-out key, and a rejected, incomplete or missing key
 * reply must end in an error dialog instead of the key screen. Setup prepares the stay through
 * Pruebas.conLlave and keeps the reservations screen for tapping. Teardown resets the shared key
 * framework so that one test's state does not reach the next. Expected values come from the key
 * the backend recorded for the stay's reservation.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.trframework.TRFramework;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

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

    /**
     * Reservations screen on which the key action is tapped; it is set fresh before each test.
     */
    private Reservaciones pantalla;

    @Before
    public void huespedConCheckIn() throws Exception {
        pantalla = Pruebas.conLlave();
    }

    @After
    public void cierraFramework() {
        // The framework is shared across the process, and resetting it keeps a key registered in
        // one test out of the next.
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
        // Dropping the key's code from the credential server makes the next tap fail with an
        // authorization mismatch.
        CredentialServer.forget(entregada().codigo);
        Pruebas.tocarLlave(pantalla);
        Pruebas.esperar("el error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String mensaje = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(mensaje, mensaje.contains("AuthorizationIdMismatch"));
        // Drains every activity started so far and fails if any of them is LlaveDigital, so the
        // error path never opens the key screen.
        Intent siguiente;
        while ((siguiente = shadowOf(pantalla).getNextStartedActivity()) != null) {
            assertFalse(siguiente.getComponent() != null && siguiente.getComponent().getClassName().equals(LlaveDigital.class.getName()));
        }
    }

    /** A key reply lacking a field, or none (no connection), shows its error, and no key is given. */
    @Test
    public void unaRespuestaDeLlaveIncompletaOAusenteMuestraElError() throws Exception {
        Pruebas.lanzada(LlaveDigital.class);
        List<Boolean> errores = new ArrayList<>();
        // Records the ERROR extra of each key broadcast. A missing extra counts as true, so only
        // an explicit false would show that a key was given.
        LocalBroadcastManager.getInstance(pantalla).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errores.add(intent.getBooleanExtra("ERROR", true));
            }
        }, new IntentFilter("GeneraLlaveOnity"));
        Llaves.Llave l = entregada();
        // Builds a complete key reply from the handed-out key, so that each loop pass can drop
        // exactly one field from it.
        JSONObject llave = new JSONObject().put("KEY_DEVICE", new JSONObject().put("ID", l.permiso)).put("AUTH", new JSONObject().put("Code", l.codigo))
                .put("KEY", new JSONObject().put("Pin", l.pin)).put("HABITACION", l.habitacion).put("PISO", l.piso).put("GYM", "1");
        // A one-slot array, so the handler lambda reads whatever reply the loop set last.
        byte[][] respuesta = new byte[1][]; // what a server in the backend's place answers
        // Bound to loopback on port 0, so the system picks a free port, which is then read back
        // into kServerURL.
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", t -> {
            // The request body is read in full before the reply is sent.
            t.getRequestBody().readAllBytes();
            t.sendResponseHeaders(200, respuesta[0].length);
            t.getResponseBody().write(respuesta[0]);
            t.close();
        });
        servidor.start();
        Informacion.kServerURL = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        for (String campo : new String[] {"HABITACION", "AUTH"}) {
            // Copied through its string form, so removing a field leaves the complete reply intact
            // for the next pass.
            JSONObject sin = new JSONObject(llave.toString());
            sin.remove(campo);
            respuesta[0] = new JSONObject().put("LLAVE", sin).toString().getBytes(StandardCharsets.UTF_8);
            Pruebas.tocarLlave(pantalla);
            // Each missing field surfaces as a JSON "No value for" message in the alert.
            // Dismissing it lets the next pass find its own alert.
            Pruebas.alerta("No value for " + campo).dismiss();
        }
        // Stopping the server makes the next request fail to connect, which covers the no-reply
        // case.
        servidor.stop(0); // then no server answers at all
        Pruebas.tocarLlave(pantalla);
        Pruebas.esperar("el error", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Three taps give three error broadcasts: two from incomplete replies and one from the
        // missing connection.
        assertEquals(List.of(true, true, true), errores);
    }

    /** The key the backend stand-in handed out for the stay. */
    private static Llaves.Llave entregada() throws Exception {
        // Matches on the stay's RESERVA, and orElseThrow fails the test if no key was handed out
        // for it.
        String reserva = Pruebas.estancia().getString("RESERVA");
        return Llaves.entregadas().stream().filter(l -> l.reserva.equals(reserva)).findFirst().orElseThrow();
    }

    private static String texto(LlaveDigital pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }
}
