/*
 * Robolectric tests of session handling: Intro's three buttons, logging in with a wrong and then
 * the right password, logging out, and the password reset for a known and an unknown email. Most
 * tests prepare an account through Pruebas.cuenta; the remaining two call Pruebas.backend. Saved
 * credentials are checked in the app's SharedPreferences file, and Firebase Analytics and server
 * activity are checked through ShadowLog.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Intro's three ways in, log in, log out and the password reset, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest {

    /**
     * The preferences file the saved login is read from; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HotelesLanleVo", 0);
    }

    @Test
    public void introLlevaASesionARegistroOComoInvitadoAHome() throws Exception {
        Pruebas.backend();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // Each button is checked by the activity its press started.
        Pruebas.pulsar(intro, "IniciarSesion");
        Pruebas.lanzada(IniciarSesion.class);
        Pruebas.pulsar(intro, "Registrar");
        Pruebas.lanzada(Registro.class);

        Pruebas.pulsar(intro, "Invitado");
        Pruebas.lanzada(Home.class);
        // Entering as a guest marks the profile INVITADO "SI", and EsInvitado agrees.
        assertEquals("SI", Informacion.Perfil().getString("INVITADO"));
        assertTrue(Informacion.EsInvitado());
    }

    @Test
    public void claveErradaMuestraElErrorYLaBuenaEntraYQuedaGuardada() throws Exception {
        Pruebas.cuenta("sesion@example.com", "Clave#123");
        // Cleared so the empty LoginUser below shows the wrong password saved nothing.
        prefs().edit().clear().commit();
        IniciarSesion pantalla = Robolectric.buildActivity(IniciarSesion.class).setup().get();
        View error = pantalla.findViewById(R.id.iniciar_sesion_error);
        ((EditText) pantalla.findViewById(R.id.iniciar_sesion_email)).setText("sesion@example.com");
        EditText clave = pantalla.findViewById(R.id.iniciar_sesion_password);
        clave.setText("Clave#999");
        Pruebas.pulsar(pantalla, "IniciarSesion");
        // The login reply arrives later, so the test waits for the error row rather than asserting
        // at once.
        Pruebas.esperar("fila de error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("", prefs().getString("LoginUser", ""));

        clave.setText("Clave#123");
        Pruebas.pulsar(pantalla, "IniciarSesion");
        Pruebas.lanzada(Home.class);
        // A successful login hides the error row as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals("sesion@example.com", prefs().getString("LoginUser", ""));
        assertEquals("Clave#123", prefs().getString("LoginPass", ""));
        assertTrue(prefs().getBoolean("LoginAuto", false));
        // The login event may be logged with parameters after it, hence the optional tail in the
        // pattern.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.matches("event login( .*)?")));
    }

    @Test
    public void cerrarSesionBorraLasCredencialesYVuelveAlLogin() throws Exception {
        Pruebas.cuenta("salir@example.com", "Clave#123");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The side menu is opened before its CerrarSesion entry is pressed.
        home.findViewById(R.id.base_menu).performClick();
        Pruebas.pulsar(home, "CerrarSesion");

        Intent login = Pruebas.lanzada(IniciarSesion.class);
        // Exactly these two flags, so login starts a new task with the old back stack cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(home.isFinishing());
        // All three keys must be removed, not just emptied.
        assertFalse(prefs().contains("LoginUser") || prefs().contains("LoginPass") || prefs().contains("LoginAuto"));
    }

    @Test
    public void restablecerEnviaElCorreoYAvisa() throws Exception {
        Pruebas.cuenta("olvido@example.com", "Clave#123");
        IniciarSesion login = Robolectric.buildActivity(IniciarSesion.class).setup().get();
        // Recuperar on the login screen opens the reset screen; the button with the same tag there
        // sends the request.
        Pruebas.pulsar(login, "Recuperar");
        RestablecerPassword pantalla = Pruebas.abrir(RestablecerPassword.class);
        ((EditText) pantalla.findViewById(R.id.restablecer_password_email)).setText("olvido@example.com");
        Pruebas.pulsar(pantalla, "Recuperar");

        AlertDialog aviso = Pruebas.alerta("Te hemos enviado un correo para restablecer tu contraseña");
        // The reset request reached the server with this email, as seen in the Backend log tag.
        assertTrue(ShadowLog.getLogsForTag("Backend").stream().anyMatch(l -> l.msg.equals("restablecer olvido@example.com")));
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the notice closes the reset screen.
        Pruebas.esperar("cierre", pantalla::isFinishing);
    }

    @Test
    public void restablecerConCorreoDesconocidoMuestraElError() {
        // No account is created here, so the email is unknown; the screen shows the error and
        // stays open.
        Pruebas.backend();
        RestablecerPassword pantalla = Robolectric.buildActivity(RestablecerPassword.class).setup().get();
        ((EditText) pantalla.findViewById(R.id.restablecer_password_email)).setText("nadie@example.com");
        Pruebas.pulsar(pantalla, "Recuperar");
        Pruebas.alerta("Lo sentimos, se ha producido un error al procesar la solicitud");
        assertFalse(pantalla.isFinishing());
    }
}
