/*
 * Robolectric test of loyalty sign-up and the points screen. From the side menu a new account
 * opens CityPremiosVincular. Linking is refused until the policies box is checked, and a welcome
 * modal then shows the member number. The points screen must then show that same number, the
 * balance, the tier and one statement row. The last step checks that the site link starts a view
 * intent. texto reads a TextView's text by id.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loyalty: a non-member joins from the side menu, then the points screen shows the balance and the statement. */
@RunWith(RobolectricTestRunner.class)
public class CityPremiosTest {

    static String texto(Activity pantalla, int id) {
        // The cast throws ClassCastException if the id is not a TextView.
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    @Test
    public void afiliacionYEstadoDeCuenta() throws Exception {
        Pruebas.cuenta("socio@example.com", "secreta1");
        Pruebas.menu(R.string.menu_citypremios);
        Intent i = Pruebas.lanzada(CityPremiosVincular.class);
        // A non-member reaches the link screen with SinModal set to true.
        assertTrue(i.getBooleanExtra("SinModal", false));
        CityPremiosVincular vincular = Pruebas.construir(CityPremiosVincular.class, i);
        // The first tap, with the box unchecked, must raise the policies alert that Pruebas.alerta
        // checks.
        Pruebas.pulsar(vincular, "Vincular");
        Pruebas.alerta("Debes aceptar las políticas del programa Club Viajero");
        ((CheckBox) vincular.findViewById(R.id.citypremios_vincular_politicas)).setChecked(true);
        Pruebas.pulsar(vincular, "Vincular");
        ModalSocioCP bienvenida = Pruebas.abrir(ModalSocioCP.class);
        String socio = texto(bienvenida, R.id.modal_socio_cp_socio);
        // The member number starts with "CP" and is kept to compare with the points screen.
        assertTrue(socio.startsWith("CP"));

        Pruebas.menu(R.string.menu_citypremios);
        CityPremios puntos = Pruebas.abrir(CityPremios.class);
        assertEquals(socio, texto(puntos, R.id.citypremios_socio));
        // The 500-point balance equals the single statement row, the welcome bonus, which the row
        // shows with two decimals as "500.00pts".
        assertEquals("500 pts", texto(puntos, R.id.citypremios_saldo));
        assertEquals("Socio clásico", texto(puntos, R.id.citypremios_tipo_socio));
        ListView estado = puntos.findViewById(R.id.citypremios_listado);
        assertEquals(1, estado.getAdapter().getCount());
        View fila = estado.getAdapter().getView(0, null, estado);
        assertEquals("Bono de bienvenida", ((TextView) fila.findViewById(R.id.fila_cp_descripcion)).getText().toString());
        assertEquals("500.00pts", ((TextView) fila.findViewById(R.id.fila_cp_puntos)).getText().toString());

        Pruebas.pulsar(puntos, "SitioCP");
        // getNextStartedActivity returns the next intent that Robolectric recorded as started.
        Intent sitio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sitio.getAction());
        assertEquals("https://rewards.example", sitio.getDataString());
    }
}
