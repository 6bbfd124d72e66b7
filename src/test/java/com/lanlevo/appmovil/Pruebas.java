package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.backend.Backend;

/** Shared by the job tests: the backend stand-in, waiting for Informacion's replies, following the screens the app opens. */
final class Pruebas {
    private Pruebas() {
    }

    /**
     * Points the app at the backend stand-in, in Spanish, as Splash does on a Spanish device. Also starts a fresh
     * LocalBroadcastManager (a static one outlives each test): screens of earlier tests, never stopped, hear no more replies.
     */
    static void backend() {
        try {
            Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instancia.setAccessible(true);
            instancia.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Backend.apuntarApp();
        Informacion.Idioma = "ES";
        Informacion.kServerURL = Config.ServerURL_es;
    }

    /** Runs the main looper (replies come back from Informacion's threads) until the condition holds. */
    static void esperar(String que, BooleanSupplier condicion) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condicion.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + que);
    }

    /** The next screen the app starts (the Loading overlay and system requests such as permissions aside), as an intent. */
    static Intent lanzada(Class<? extends Activity> pantalla) {
        Intent[] siguiente = new Intent[1];
        esperar(pantalla.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && !i.getComponent().getClassName().equals(Loading.class.getName())) {
                    siguiente[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertEquals(pantalla.getName(), siguiente[0].getComponent().getClassName());
        return siguiente[0];
    }

    /** Builds the next screen the app starts, through its lifecycle. */
    static <T extends Activity> T abrir(Class<T> pantalla) {
        return Robolectric.buildActivity(pantalla, lanzada(pantalla)).setup().get();
    }

    /** The validation code the backend stand-in logged for an e-mail. */
    static String codigo(String email) {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Backend");
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).msg.startsWith("codigo " + email + " ")) return log.get(i).msg.substring(("codigo " + email + " ").length());
        fail("no code for " + email);
        return null;
    }

    /** A new validated account, logged in through Informacion's calls as the account screens make them. */
    static JSONObject cuenta(String email, String password) throws Exception {
        backend();
        Robolectric.buildActivity(IniciarSesion.class).setup(); // Informacion needs a current screen
        Informacion.RegistrarUsuario("Ana", "Ruiz", "Paz", "1990-01-01", "F", "+52", "5512345678", email, password);
        esperar("registro", () -> Informacion.Perfil() != null && email.equals(Informacion.Perfil().optString("EMAIL")));
        Informacion.ValidarCuenta(codigo(email));
        esperar("validación", () -> "SI".equals(Informacion.Perfil().optString("ACTIVADO")));
        Informacion.IniciarSesion(email, password);
        esperar("login", () -> RuntimeEnvironment.getApplication().getSharedPreferences("HotelesLanleVo", 0).getBoolean("LoginAuto", false));
        lanzada(Home.class); // the login screen opened it: passed over
        return Informacion.Perfil();
    }

    /** Taps the view that shows this text and takes the tap (itself or the row around it), as a user does. */
    static void tocar(Activity pantalla, int texto) {
        View v = conTexto(pantalla.getWindow().getDecorView(), pantalla.getString(texto));
        assertNotNull(pantalla.getString(texto), v);
        (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View conTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())
                && (v.hasOnClickListeners() || ((View) v.getParent()).hasOnClickListeners())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hallada = conTexto(((ViewGroup) v).getChildAt(i), texto);
            if (hallada != null) return hallada;
        }
        return null;
    }

    /** Waits for the alert dialog showing this message (Informacion.Alerta or a screen's own). */
    static AlertDialog alerta(String mensaje) {
        esperar("alerta " + mensaje, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mensaje.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
