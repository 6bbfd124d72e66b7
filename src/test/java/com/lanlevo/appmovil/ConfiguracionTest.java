/*
 * Robolectric test of the settings screen. The help and cancellations handlers each open a screen
 * whose text is checked. Each link handler starts a view intent whose URI is compared. The
 * notifications screen shows its empty-list text. enlace and muestra are helpers built on Pruebas
 * and the application shadow.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings: help and cancellations screens, the web links, invoicing; the notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    /** The page a link handler opens in the browser. */
    static String enlace(Activity pantalla, String manejador) {
        // Runs the handler by name with Pruebas.pulsar. It then takes the next started intent,
        // requires ACTION_VIEW, and returns its URI.
        Pruebas.pulsar(pantalla, manejador);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    static boolean muestra(Activity pantalla, int texto) {
        // True when the string resource appears anywhere among the texts of the window's views.
        return PantallasTest.textos(pantalla.getWindow().getDecorView()).contains(pantalla.getString(texto));
    }

    @Test
    public void ayudaEnlacesYNotificaciones() throws Exception {
        Pruebas.cuenta("ajustes@example.com", "secreta1");
        Pruebas.menu(R.string.menu_configuracion);
        Configuracion ajustes = Pruebas.abrir(Configuracion.class);

        Pruebas.pulsar(ajustes, "Ayuda");
        assertTrue(muestra(Pruebas.abrir(ConfiguracionAviso.class), R.string.aviso_texto));
        Pruebas.pulsar(ajustes, "Cancelaciones");
        assertTrue(muestra(Pruebas.abrir(ConfiguracionCancelaciones.class), R.string.cancelaciones_texto));
        assertEquals("https://www.hotelchain.example/cancelaciones", enlace(ajustes, "PoliticasCancelacion"));
        assertEquals("https://www.hotelchain.example/aviso-privacidad", enlace(ajustes, "Politicas"));
        assertEquals("https://www.hotelchain.example/terminos-condiciones", enlace(ajustes, "Terminos"));
        // The side bar is toggled before the invoicing link and toggled again before the
        // notifications entry is used.
        Pruebas.pulsar(ajustes, "MuestraOcultaSideBar");
        assertEquals("https://facturacion.hotelchain.example/", enlace(ajustes, "IrFacturacion"));

        Pruebas.pulsar(ajustes, "MuestraOcultaSideBar");
        Pruebas.pulsar(ajustes, "IrNotificaciones");
        assertTrue(muestra(Pruebas.abrir(Notificaciones.class), R.string.notificaciones_vacio));
    }
}
