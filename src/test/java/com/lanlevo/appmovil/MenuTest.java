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
import org.robolectric.RuntimeEnvironment;

/** The side menu of the ClaseBase screens, and the registration wall it puts before a guest. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Home as the user reaches it, the prompts it opens on its start (location) passed over. */
    private static Home home() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    private static Intent desdeElMenu(ClaseBase pantalla, int entrada, Class<? extends Activity> abre) {
        pantalla.findViewById(R.id.base_menu).performClick();
        Pruebas.tocar(pantalla, entrada);
        return Pruebas.lanzada(abre);
    }

    @Test
    public void elMenuAbreYCierraYCadaEntradaAbreSuPantalla() throws Exception {
        Pruebas.cuenta("menu@example.com", "Clave#123");
        Home home = home();
        View overlay = home.findViewById(R.id.base_overlay);
        home.findViewById(R.id.base_menu).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.base_menu).getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        Intent perfil = desdeElMenu(home, R.string.menu_perfil, Perfil.class);
        desdeElMenu(home, R.string.menu_pagos, Pagos.class);
        desdeElMenu(home, R.string.menu_reservaciones, Reservaciones.class);
        desdeElMenu(home, R.string.menu_promociones, Promociones.class);
        desdeElMenu(home, R.string.menu_notificaciones, Notificaciones.class);
        desdeElMenu(home, R.string.menu_configuracion, Configuracion.class);
        Intent vincular = desdeElMenu(home, R.string.menu_citypremios, CityPremiosVincular.class);
        assertEquals(View.GONE, overlay.getVisibility());
        home.findViewById(R.id.base_menu).performClick();
        Pruebas.tocar(home, R.string.menu_facturacion);
        assertEquals("https://facturacion.hotelchain.example/", shadowOf(home).getNextStartedActivity().getDataString());

        desdeElMenu(Robolectric.buildActivity(Perfil.class, perfil).setup().get(), R.string.menu_inicio, Home.class);
        Informacion.VincularCP();
        Pruebas.esperar("afiliación", () -> "SI".equals(Informacion.Perfil().optString("CITYPREMIOS")));
        desdeElMenu(home, R.string.menu_citypremios, CityPremios.class);

        CityPremiosVincular luego = Robolectric.buildActivity(CityPremiosVincular.class, vincular).setup().get();
        Pruebas.tocar(luego, R.string.despues);
        assertTrue(luego.isFinishing());
    }

    @Test
    public void alInvitadoLasEntradasDeCuentaLeAbrenElRegistro() throws Exception {
        Pruebas.backend();
        Robolectric.buildActivity(IniciarSesion.class).setup(); // Informacion needs a current screen
        Informacion.IniciarSesionInvitado();
        Pruebas.esperar("invitado", Informacion::EsInvitado);
        Home home = home();
        for (int entrada : new int[] {R.string.menu_perfil, R.string.menu_pagos, R.string.menu_reservaciones,
                R.string.menu_notificaciones, R.string.menu_citypremios})
            desdeElMenu(home, entrada, BloqueRegistro.class);

        BloqueRegistro bloqueo = Robolectric.buildActivity(BloqueRegistro.class).setup().get();
        Pruebas.tocar(bloqueo, R.string.iniciar_sesion);
        Pruebas.lanzada(IniciarSesion.class);
        Pruebas.tocar(bloqueo, R.string.crear_cuenta);
        Pruebas.lanzada(Registro.class);
    }
}
