/*
 * Drives the launcher screen under Robolectric with an en-US device locale and checks what it
 * decides: the language and server URL it sets in Informacion, and whether it hands off to Intro,
 * Home or RegistroValidar based on the saved preferences. Each test resets the backend through
 * Pruebas and builds Splash. It then follows the started activity with Pruebas.abrir or
 * Pruebas.lanzada. Tests write the shared preferences file directly to plant a saved language or
 * login before Splash starts.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (Splash, the launcher): language and server URL, then auto-login or Intro. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "en-rUS")
public class InicioTest {

    /**
     * Opens the same preferences file that the app reads its language and login from, so a test
     * can plant values before Splash runs.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HotelesLanleVo", 0);
    }

    @After
    public void espanol() {
        Pruebas.backend(); // the language Splash chose stays in Informacion for the tests after
    }

    /** The device turned during the splash: Intro opens once, from the splash shown. */
    @Test
    public void sinSesionGuardadaAbreIntroEnElIdiomaDelEquipo() throws Exception {
        Pruebas.backend();
        // recreate() repeats the rotation, and the assertions after it check that only one Intro
        // comes out of both splash instances.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().recreate().get();
        assertEquals("EN", Informacion.Idioma);
        assertEquals(Config.ServerURL_en, Informacion.kServerURL);

        Intro intro = Pruebas.abrir(Intro.class);
        assertTrue(splash.isFinishing());
        assertTrue(PantallasTest.textos(intro.getWindow().getDecorView()).contains("|Continue as guest|"));
        // Waiting a second and then draining the main looper lets any delayed start run. A null
        // next activity then shows that no second Intro was launched after the rotation.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void conSesionGuardadaEntraAHomeEnElIdiomaGuardado() throws Exception {
        Pruebas.cuenta("vuelve@example.com", "Clave#123");
        // The saved ES choice must win over the device's en-US locale.
        prefs().edit().putString("Idioma", "ES").commit();
        // Presetting the English URL makes the next assertion prove that Splash switched it to the
        // Spanish one.
        Informacion.kServerURL = Config.ServerURL_en;
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(Config.ServerURL_es, Informacion.kServerURL);

        Home home = Pruebas.abrir(Home.class);
        assertEquals("vuelve@example.com", Informacion.Perfil().getString("EMAIL"));
        assertTrue(PantallasTest.textos(home.getWindow().getDecorView()).contains("|Mis reservaciones|"));
    }

    @Test
    public void cuentaSinValidarVuelveARegistroValidar() throws Exception {
        Pruebas.backend();
        // IniciarSesion is built first so that Informacion has a current screen when the
        // registration runs.
        Robolectric.buildActivity(IniciarSesion.class).setup();
        Informacion.RegistrarUsuario("Eva", "Soto", "Lara", "", "X", "", "5512345678", "pendiente@example.com", "Clave#123");
        // Registration is asynchronous, so this waits until the profile of the new, still
        // unvalidated account is loaded.
        Pruebas.esperar("registro", () -> Informacion.Perfil() != null && "pendiente@example.com".equals(Informacion.Perfil().optString("EMAIL")));
        // An earlier account's LoginAuto stays when this one logs in unvalidated.
        prefs().edit().putString("LoginUser", "pendiente@example.com").putString("LoginPass", "Clave#123").putBoolean("LoginAuto", true).commit();
        Robolectric.buildActivity(Splash.class).setup();
        Pruebas.lanzada(RegistroValidar.class);
    }
}
