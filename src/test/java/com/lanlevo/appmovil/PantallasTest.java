/*
 * Builds every app activity declared in the manifest with one Intent that carries the extras of
 * all screens. Exceptions, missing layouts and android:onClick names without a matching public
 * handler are all collected into a single report. Setup forces Spanish and injects a full profile
 * into Informacion's private _PERFIL field by reflection, so screens that read the profile can
 * start. A second test switches the language from the settings screen and checks the rebuilt
 * screen's texts, a button's visibility and the server URL. Other test classes also use textos to
 * match visible strings.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen of the manifest inflates with its resources, and the side menu switches the language. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /**
     * A fixed reservation, passed under several extra keys, whose SUBTOTAL 2000 plus IVA 320
     * equals TOTAL 2320.
     */
    static final String RESERVA = "{\"RESERVA\":\"R1\",\"NOMBRE_HOTEL\":\"Hotel Centro\",\"NOMBRE_HABITACION\":\"Doble\","
            + "\"NOMBRE_HABITACION_CORTO\":\"Doble\",\"DESCRIPCION_HABITACION\":\"Dos camas\",\"CHECKIN\":\"2030-01-10\","
            + "\"CHECKOUT\":\"2030-01-12\",\"TOTAL\":\"2320\",\"SUBTOTAL\":\"2000\",\"IVA\":\"320\",\"MONEDA\":\"MXN\",\"marca\":\"CC\","
            + "\"imagen2x\":\"http://127.0.0.1:1/x.png\",\"HUESPED_EMAIL\":\"ana@example.com\",\"HUESPEDES\":\"2\"}";
    /**
     * One room rate whose subtotal of 1000 plus taxes of 160 equals the 1160 rate, matching the
     * SubTotal, Impuestos and Total extras.
     */
    static final String TARIFAS = "[{\"nombre\":\"Doble\",\"CodBase\":\"DBL\",\"Ocupacion\":3,"
            + "\"tarifa_web\":{\"subtotal\":\"1000\",\"impuestos\":\"160\",\"tarifa\":\"1160\"}}]";

    @Before
    public void perfil() throws Exception {
        standin.backend.Backend.apuntarApp();
        Informacion.Idioma = "ES";
        Informacion.kServerURL = Config.ServerURL_es;
        // _PERFIL is private, so reflection sets it directly. A logged-in profile with empty cards
        // and reservations lets account screens build without a login round trip.
        Field f = Informacion.class.getDeclaredField("_PERFIL");
        f.setAccessible(true);
        f.set(null, new JSONObject("{\"ID\":\"1\",\"NOMBRE\":\"Ana\",\"PATERNO\":\"Ruiz\",\"MATERNO\":\"Paz\","
                + "\"TELEFONO\":\"5512345678\",\"EMAIL\":\"ana@example.com\",\"ACTIVADO\":\"SI\",\"INVITADO\":\"NO\","
                + "\"CITYPREMIOS\":\"NO\",\"GOLD\":\"NO\",\"VERSION\":\"80\",\"CP_FEED\":{\"TODOS\":[]},\"TARJETAS\":[],"
                + "\"RESERVACIONES\":{\"ACTIVAS\":[],\"PROXIMAS\":[],\"ANTERIORES\":[]}}"));
    }

    /** The extras of every screen at once: each reads only its own. */
    static Intent extras(String clase) throws Exception {
        // FechaCheckout is one day after FechaCheckin, since 86400000 ms is 24 hours.
        long hoy = System.currentTimeMillis();
        return new Intent().setClassName("com.lanlevo.appmovil", clase)
                .putExtra("CodigoHotel", "H1").putExtra("MarcaHotel", "CC").putExtra("TextoBusqueda", "Centro")
                .putExtra("FechaCheckin", hoy).putExtra("FechaCheckout", hoy + 86400000L)
                .putExtra("DataHotel", "{\"codigo\":\"H1\",\"nombre\":\"Hotel Centro\",\"moneda\":\"MXN\",\"smart\":true,"
                        + "\"tarifas\":" + TARIFAS + ",\"amenidades\":[]}")
                .putExtra("Motivo", "Placer").putExtra("Huespedes", "{}").putExtra("HuespedesExtras", "[0]")
                .putExtra("TotalHabitaciones", 1).putExtra("HuespedActual", 1).putExtra("HabitacionSeleccionada", 0)
                .putExtra("SubTotal", 1000f).putExtra("Impuestos", 160f).putExtra("Total", 1160f)
                .putExtra("data", RESERVA).putExtra("RESERVACION", RESERVA).putExtra("reservacion", RESERVA).putExtra("moneda", "MXN")
                .putExtra("object", "{\"TITULO\":\"Promo\",\"IMAGEN2x\":\"http://127.0.0.1:1/p.png\",\"DESCRIPCION\":\"d\","
                        + "\"TERMINOS\":\"t\",\"HOTELES\":[{\"NOMBRE\":\"Hotel Centro\"}]}")
                .putExtra("minimo", hoy).putExtra("actual", hoy).putExtra("LABEL", "Llegada")
                .putExtra("Tarifas", TARIFAS).putExtra("TarifaSeleccionada", 0).putExtra("Amenidades", "[{\"titulo\":\"Wifi\"}]")
                .putExtra("Habitacion", "101").putExtra("Hora", "15:00").putExtra("INICIO", "2030-01-10").putExtra("FIN", "2030-01-11");
    }

    @Test
    public void cadaPantallaSeConstruye() throws Exception {
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        List<String> fallas = new ArrayList<>();
        int pantallas = 0;
        // GET_ACTIVITIES fills the activities array, and any name outside the app package is
        // skipped.
        for (ActivityInfo info : pm.getPackageInfo("com.lanlevo.appmovil", PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith("com.lanlevo.appmovil.")) continue;
            pantallas++;
            try {
                // Each screen is set up through create, start and resume. Any Throwable, errors
                // included, is recorded, so one broken screen does not hide the rest.
                Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), extras(info.name)).setup().get();
                ViewGroup contenido = a.findViewById(android.R.id.content);
                // An empty content view means the screen set no layout.
                if (contenido.getChildCount() == 0) fallas.add(info.name + ": no layout");
                manejadores(a, a.getWindow().getDecorView(), fallas);
            } catch (Throwable t) {
                fallas.add(info.name + ": " + t);
            }
        }
        // Guards against a short manifest list, which would let the empty-failure check pass
        // trivially.
        assertTrue(pantallas > 40);
        // Joining the failures gives one message that lists every failed screen.
        assertEquals("", String.join("\n", fallas));
    }

    /** Each android:onClick of the layout names a public handler of its screen. */
    static void manejadores(Activity a, View v, List<String> fallas) throws Exception {
        // Pruebas.manejadorDe gives the view's onClick name or null, and the recursion below
        // visits every descendant.
        String nombre = Pruebas.manejadorDe(v);
        if (nombre != null) {
            try {
                // getMethod finds only public methods, inherited ones included, that take a single
                // View parameter.
                a.getClass().getMethod(nombre, View.class);
            } catch (NoSuchMethodException e) {
                fallas.add(a.getClass().getSimpleName() + ": no handler " + nombre);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) manejadores(a, ((ViewGroup) v).getChildAt(i), fallas);
        }
    }

    static String textos(View v) {
        // A TextView, which includes Button and EditText, ends the recursion. Each text ends with
        // "|" so tests can match whole strings such as "|Cancelaciones|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "es-rUS")
    public void elMenuCambiaElIdioma() throws Exception {
        // The es-US qualifier makes the first build show Spanish.
        ClaseBase a = Robolectric.buildActivity(Configuracion.class, extras(Configuracion.class.getName())).setup().get();
        String es = textos(a.getWindow().getDecorView());
        assertTrue(es, es.contains("|Mis reservaciones|"));

        a.findViewById(R.id.botonCambiarIdiomaEN).performClick();
        // Switching the language finishes the screen and starts it again, and the next started
        // Intent rebuilds it.
        assertTrue(a.isFinishing());
        a = Robolectric.buildActivity(Configuracion.class, shadowOf(a).getNextStartedActivity()).setup().get();
        String en = textos(a.getWindow().getDecorView());
        assertTrue(en, en.contains("|My reservations|") && en.contains("|Cancellations|"));
        // btn5 is hidden in English and shown again after switching back to Spanish.
        assertEquals(View.GONE, a.findViewById(R.id.btn5).getVisibility());
        assertEquals(Config.ServerURL_en, Informacion.kServerURL);

        a.findViewById(R.id.botonCambiarIdiomaES).performClick();
        a = Robolectric.buildActivity(Configuracion.class, shadowOf(a).getNextStartedActivity()).setup().get();
        es = textos(a.getWindow().getDecorView());
        assertTrue(es, es.contains("|Cancelaciones|"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn5).getVisibility());
    }
}
