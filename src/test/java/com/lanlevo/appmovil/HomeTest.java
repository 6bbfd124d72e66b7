/*
 * Robolectric tests of Home: the nearby-hotel carousel, the location permission and geofence, date
 * changes that rerun the search, the update prompt, and the current-stay card through check-in and
 * check-out. Several helpers are reused by other test classes. reservar books through Informacion
 * and waits for the profile to change. inicio builds Home as the login opens it. conHoteles waits
 * for the carousel to fill. pagina scrolls to a page. Bookings and check-in state live in
 * Informacion's profile, so each test uses its own account.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanlevo.appmovil.geofencing.Geofencing;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home: the nearby hotels, the location prompt, the dates, the update prompt and the current-stay card. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Books rooms paying at the hotel, as HotelReservarPagarDestino calls Informacion.Reservar; returns the reservation. */
    static JSONObject reservar(String hotel, String cuarto, LocalDate llegada, int cuartos) throws Exception {
        // Form fields for one guest and one card, in the bracketed key form that the booking call
        // receives.
        List<NameValuePair> datos = new ArrayList<>();
        datos.add(new BasicNameValuePair("huesped[1][Nombre]", "Ana"));
        datos.add(new BasicNameValuePair("tarjeta[NombreTarjeta]", "Ana Ruiz"));
        datos.add(new BasicNameValuePair("tarjeta[NumeroTarjeta]", "4111111111111111"));
        datos.add(new BasicNameValuePair("tarjeta[CodigoSeguridad]", "123"));
        // Stores the reservations group as JSON text so the wait below can tell when the new
        // booking has arrived.
        String antes = Informacion.Perfil().getJSONObject("RESERVACIONES").toString();
        // The room count is sent as text, together with a JSONArray of that many zeros. For
        // example, 3 rooms give [0,0,0].
        Informacion.Reservar(UUID.randomUUID().toString(), hotel, cuarto, "0", "0", "0", llegada.toString(), llegada.plusDays(1).toString(),
                String.valueOf(cuartos), null, datos, new JSONArray(new int[cuartos]), "PLACER");
        // Polls until the profile's reservations text differs from the stored one.
        Pruebas.esperar("reservación", () -> !Informacion.Perfil().optJSONObject("RESERVACIONES").toString().equals(antes));
        JSONObject grupos = Informacion.Perfil().getJSONObject("RESERVACIONES");
        // A stay that starts today is filed under ACTIVAS and a later one under PROXIMAS. The last
        // entry of that group is taken as the new booking.
        JSONArray grupo = grupos.getJSONArray(llegada.equals(LocalDate.now()) ? "ACTIVAS" : "PROXIMAS");
        return grupo.getJSONObject(grupo.length() - 1);
    }

    /** The carousel page of a hotel, scrolled to. */
    static View pagina(ViewPager pager, int posicion) {
        // Scrolls without animation. It then looks for the child whose tag equals the position,
        // because the order of the children need not match the page order. It returns null when no
        // child matches.
        pager.setCurrentItem(posicion, false);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getTag().equals(posicion)) return pager.getChildAt(i);
        return null;
    }

    /** Home, as the login opens it. */
    static Home inicio() {
        return Pruebas.construir(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class));
    }

    static ViewPager conHoteles(Home home) {
        ViewPager pager = home.findViewById(R.id.home_pager);
        // Waits until the adapter is set and has at least one page.
        Pruebas.esperar("hoteles cercanos", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return pager;
    }

    @Test
    public void hotelesCercanosConPuntos() throws Exception {
        Pruebas.cuenta("home-cercanos@example.com", "clave1");
        Home home = inicio();
        ViewPager pager = conHoteles(home);

        // Without a location the search is made around the app's default place, in Santa Fe.
        assertEquals(5, pager.getAdapter().getCount());
        // The dots row has one tab per carousel page.
        assertEquals(5, ((TabLayout) home.findViewById(R.id.home_dots)).getTabCount());
        assertEquals("Posada Santa Fe|Tarifa desde $980.00 MXN|", PantallasTest.textos(pagina(pager, 0)));
        assertEquals("Hotel Minerva Jardín|Tarifa desde $720.00 MXN|", PantallasTest.textos(pagina(pager, 2)));

        Pruebas.pulsar(pagina(pager, 2));
        Intent hotel = Pruebas.lanzada(Hotel.class);
        // Tapping the page passes both the hotel code and its brand to Hotel.
        assertEquals("CJMIN", hotel.getStringExtra("CodigoHotel"));
        assertEquals("CJ", hotel.getStringExtra("MarcaHotel"));
    }

    @Test
    public void permisoDeUbicacion() throws Exception {
        Pruebas.cuenta("home-gps@example.com", "clave1");
        Home home = inicio();
        PagerAdapter primera = conHoteles(home).getAdapter();

        ValidacionGPS gps = Pruebas.abrir(ValidacionGPS.class);
        Pruebas.pulsar(gps, "SolicitarGPS");
        // Robolectric records the last permission request, and its array is reused below as the
        // result.
        String[] pedidos = shadowOf(gps).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedidos[0]);

        Field iniciado = Geofencing.class.getDeclaredField("Iniciado"); // once per process: another test may have started it
        iniciado.setAccessible(true);
        // Iniciado is a static field, so it is cleared through reflection to let this test start
        // the geofence again.
        iniciado.set(null, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered directly to the screen with the same permissions, and the screen
        // then finishes.
        gps.onRequestPermissionsResult(255, pedidos, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(gps.isFinishing());

        // The search runs again (the device's location never comes without Play services) and the geofence is asked for.
        ViewPager pager = home.findViewById(R.id.home_pager);
        // Compares by identity: the wait ends when Home sets a new adapter.
        Pruebas.esperar("nueva búsqueda", () -> pager.getAdapter() != primera);
        assertEquals(5, pager.getAdapter().getCount());
        Intent aviso = Splash.makeNotificationIntent(RuntimeEnvironment.getApplication(), "Estás cerca de nuestros hoteles");
        // With FLAG_NO_CREATE, getActivity returns null unless a matching PendingIntent already
        // exists. A non-null result therefore shows that the nearby-hotels notification was
        // registered.
        assertNotNull(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, aviso, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }

    @Test
    public void fechasNuevasBuscanDeNuevo() throws Exception {
        Pruebas.cuenta("home-fechas@example.com", "clave1");
        LocalDate llegada = LocalDate.now().plusDays(60);
        // Fills 3 STD rooms at CJMIN 60 days ahead. That date is picked later, when moving
        // check-in past check-out.
        reservar("CJMIN", "STD", llegada, 3);
        Home home = inicio();
        ViewPager pager = conHoteles(home);
        assertEquals("Hotel Minerva Jardín|Tarifa desde $720.00 MXN|", PantallasTest.textos(pagina(pager, 2)));

        // A check-in moved earlier, still before the check-out, searches again for the longer stay.
        reservar("CJMIN", "STD", LocalDate.now().plusDays(2), 3);
        Pruebas.pulsar(home, "FechaCheckIn");
        Pruebas.elegirFecha(home, LocalDate.now().plusDays(2));
        Pruebas.esperar("búsqueda", () -> pager.getAdapter().getCount() > 0);
        assertEquals("Hotel Minerva Jardín|No Disponible|", PantallasTest.textos(pagina(pager, 2)));

        // A check-in after the check-out moves it to the next day and opens its picker; that one searches again.
        Pruebas.pulsar(home, "FechaCheckIn");
        // elegirFecha returns the intent of the picker it answered. Picking a check-in after the
        // check-out opens the Salida picker, and null accepts it at the day after.
        assertEquals("Llegada", Pruebas.elegirFecha(home, llegada).getStringExtra("LABEL"));
        assertEquals("Salida", Pruebas.elegirFecha(home, null).getStringExtra("LABEL"));
        // The check-in text starts with the day number followed by " de ".
        assertTrue(((TextView) home.findViewById(R.id.home_inicio_fecha)).getText().toString().startsWith(llegada.getDayOfMonth() + " de "));
        Pruebas.esperar("búsqueda", () -> pager.getAdapter().getCount() > 0);
        assertEquals("Hotel Minerva Jardín|No Disponible|", PantallasTest.textos(pagina(pager, 2)));
    }

    @Test
    public void avisoDeActualizacion() throws Exception {
        Pruebas.cuenta("home-version@example.com", "clave1");
        // Writing VERSION into the profile makes the next Home show the update prompt after
        // ValidacionGPS.
        Informacion.Perfil().put("VERSION", "81");
        inicio();
        // lanzada takes the ValidacionGPS intent first, which leaves the update screen as the next
        // one opened.
        Pruebas.lanzada(ValidacionGPS.class);
        ActualizacionVersion aviso = Pruebas.abrir(ActualizacionVersion.class);
        Pruebas.pulsar(aviso, "Despues");
        assertTrue(aviso.isFinishing());

        // Put off, it stays away from the next Home.
        inicio();
        // Drains every intent started since the second Home. An intent without a component is
        // compared as the text "null".
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNotEquals(ActualizacionVersion.class.getName(), String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName()));
    }

    @Test
    public void tarjetaDeEstancia() throws Exception {
        Pruebas.cuenta("home-estancia@example.com", "clave1");
        // A stay that starts today is active, so Home shows it on the stay card.
        JSONObject estancia = reservar("CESFE", "STD", LocalDate.now(), 1);
        Home home = inicio();
        TextView boton = home.findViewById(R.id.home_ezaccess_btn_checkinout);
        assertEquals("Posada Santa Fe", ((TextView) home.findViewById(R.id.home_ezaccess_hotel)).getText().toString());
        assertEquals("CHECK IN", boton.getText().toString());
        Pruebas.pulsar(boton);
        Intent llegada = Pruebas.lanzada(ReservacionesHoraLlegada.class);
        // The RESERVACION extra holds the booking as JSON, and its RESERVA code must match the
        // booked one.
        assertEquals(estancia.getString("RESERVA"), new JSONObject(llegada.getStringExtra("RESERVACION")).getString("RESERVA"));

        // Check-in is done directly through Informacion at 23:00, and the test waits until the
        // profile marks it done.
        Informacion.CheckIn(estancia.getString("RESERVA"), "23:00");
        Pruebas.esperar("check-in", () -> Informacion.Perfil().toString().contains("\"CHECKIN_REALIZADO\":\"SI\""));
        // A new Home is built so that it reads the updated profile.
        home = inicio();
        boton = home.findViewById(R.id.home_ezaccess_btn_checkinout);
        assertEquals("CHECK OUT", boton.getText().toString());
        Pruebas.pulsar(boton);
        Pruebas.alerta("Tu Check-Out ha sido exitoso.");
        // After check-out the stay panel is hidden with INVISIBLE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_ezaccess_panel_reserva).getVisibility());
    }
}
