/*
 * Exercises the side menu shared by ClaseBase screens: opening and closing it through the overlay,
 * each entry starting its screen, the billing entry's web link, and the CityPremios entry
 * switching target once the account is linked. A second test logs in as a guest and checks that
 * the account entries lead to BloqueRegistro, whose two buttons lead to login or sign-up.
 * desdeElMenu bundles opening the menu, tapping an entry and checking the launch into one step. It
 * returns the launched Intent so a test can build that screen from it.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The side menu of the ClaseBase screens, and the registration wall it puts before a guest. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Opens the menu, taps the entry whose handler is named by entrada, and returns what
     * Pruebas.lanzada reports for abre. Callers use that Intent to build the opened screen.
     */
    private static Intent desdeElMenu(ClaseBase pantalla, String entrada, Class<? extends Activity> abre) {
        pantalla.findViewById(R.id.base_menu).performClick();
        Pruebas.pulsar(pantalla, entrada);
        return Pruebas.lanzada(abre);
    }

    @Test
    public void elMenuAbreYCierraYCadaEntradaAbreSuPantalla() throws Exception {
        Pruebas.cuenta("menu@example.com", "Clave#123");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(home.getString(R.string.menu), HotelTest.texto(home, R.id.base_menu_palabra));
        // A screen outside the menu's own shows the return word.
        assertEquals(home.getString(R.string.regresar), HotelTest.texto(Robolectric.buildActivity(PagosAgregar.class).setup().get(), R.id.base_menu_palabra));
        View overlay = home.findViewById(R.id.base_overlay);
        home.findViewById(R.id.base_menu).performClick();
        // Opening the menu shows the overlay and hides the menu button. A tap on the overlay then
        // closes it with GONE, not INVISIBLE.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.base_menu).getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        Intent perfil = desdeElMenu(home, "IrPerfil", Perfil.class);
        desdeElMenu(home, "IrPagos", Pagos.class);
        desdeElMenu(home, "IrReservaciones", Reservaciones.class);
        desdeElMenu(home, "IrPromociones", Promociones.class);
        desdeElMenu(home, "IrNotificaciones", Notificaciones.class);
        desdeElMenu(home, "IrConfiguracion", Configuracion.class);
        Intent vincular = desdeElMenu(home, "IrCityPremios", CityPremiosVincular.class);
        // The overlay is GONE again after all those entries, so each entry closed the menu as it
        // opened its screen.
        assertEquals(View.GONE, overlay.getVisibility());
        home.findViewById(R.id.base_menu).performClick();
        Pruebas.pulsar(home, "IrFacturacion");
        // The billing entry starts an activity on a fixed web address instead of an app screen.
        assertEquals("https://facturacion.hotelchain.example/", shadowOf(home).getNextStartedActivity().getDataString());

        // Builds Perfil from the Intent the menu started, to check that its own menu leads back to
        // Home.
        desdeElMenu(Robolectric.buildActivity(Perfil.class, perfil).setup().get(), "IrHome", Home.class);
        // Once VincularCP marks the profile as linked, the same entry opens CityPremios instead of
        // the link screen.
        Informacion.VincularCP();
        Pruebas.esperar("afiliación", () -> "SI".equals(Informacion.Perfil().optString("CITYPREMIOS")));
        desdeElMenu(home, "IrCityPremios", CityPremios.class);

        CityPremiosVincular luego = Robolectric.buildActivity(CityPremiosVincular.class, vincular).setup().get();
        // "Despues" on the link screen closes it without linking.
        Pruebas.pulsar(luego, "Despues");
        assertTrue(luego.isFinishing());
    }

    @Test
    public void alInvitadoLasEntradasDeCuentaLeAbrenElRegistro() throws Exception {
        Pruebas.backend();
        Robolectric.buildActivity(IniciarSesion.class).setup(); // Informacion needs a current screen
        Informacion.IniciarSesionInvitado();
        // Guest login is asynchronous, and waiting for EsInvitado keeps Home from being built with
        // the wrong session.
        Pruebas.esperar("invitado", Informacion::EsInvitado);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Each of these account entries must lead to the registration wall instead of its screen.
        for (String entrada : new String[] {"IrPerfil", "IrPagos", "IrReservaciones",
                "IrNotificaciones", "IrCityPremios"})
            desdeElMenu(home, entrada, BloqueRegistro.class);

        BloqueRegistro bloqueo = Robolectric.buildActivity(BloqueRegistro.class).setup().get();
        // Both buttons are tapped on the same wall instance, and each must start its own screen.
        Pruebas.pulsar(bloqueo, "IniciarSesion");
        Pruebas.lanzada(IniciarSesion.class);
        Pruebas.pulsar(bloqueo, "Registrar");
        Pruebas.lanzada(Registro.class);
    }
}
