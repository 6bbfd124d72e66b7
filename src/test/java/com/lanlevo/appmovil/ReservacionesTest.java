/*
 * Robolectric tests of the reservations screen. Each test creates an account and stays through the
 * Pruebas and Informacion helpers, then opens Reservaciones from the profile's side menu. It
 * selects a tab, finds that tab's list among the ViewPager's pages and builds rows straight from
 * the adapter. The tests check the three tabs and the detail screen, check-in with an arrival time
 * and the terms switch, check-out, and a refused second check-in. The last test moves the default
 * time zone so that local time is 23:30 while the arrival time is chosen. The static helpers idle
 * the main looper after clicks, so the work those clicks post has run before anything is asserted.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My reservations: the three tabs, the detail, check-in with the arrival time, check-out. */
@RunWith(RobolectricTestRunner.class)
public class ReservacionesTest {

    /** Reservaciones, opened from the side menu of the profile screen (Home, left running here, would answer the check-in and check-out replies too). */
    static ActivityController<Reservaciones> abrir() {
        // Perfil must be set up first so that its menu entry can be tapped; the Reservaciones
        // controller below is built from the Intent that tap started, so the screen gets the
        // extras Perfil put there.
        Perfil perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        Pruebas.tocar(perfil, R.string.menu_reservaciones);
        return Robolectric.buildActivity(Reservaciones.class, Pruebas.lanzada(Reservaciones.class)).setup();
    }

    /** The list of the tab at this position (0 active, 1 upcoming, 2 past), after selecting the tab. */
    static ListView pestana(Reservaciones pantalla, int posicion) throws Exception {
        ((TabLayout) pantalla.findViewById(R.id.reservaciones_tabs)).getTabAt(posicion).select();
        // Idling lets the tab's page change and the list filling run before the pages are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager paginas = pantalla.findViewById(R.id.reservaciones_paginador);
        // The pager's child order need not match page order, and LayoutParams.position is only
        // reachable through reflection, so each child's position is read to find the requested
        // page.
        Field p = ViewPager.LayoutParams.class.getDeclaredField("position");
        p.setAccessible(true);
        for (int i = 0; i < paginas.getChildCount(); i++)
            if (p.getInt(paginas.getChildAt(i).getLayoutParams()) == posicion) return paginas.getChildAt(i).findViewById(R.id.reservaciones_tab_listado);
        // Reached when no child of the pager currently holds that page.
        throw new AssertionError("no page " + posicion);
    }

    static View fila(ListView lista, int i) {
        // Passing no convertView gives a fresh row built from the adapter's current data, not a
        // view on screen; clicks on it still reach the row's own listeners.
        return lista.getAdapter().getView(i, null, lista);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void aceptarDialogo() {
        // Presses the positive button of the most recent AlertDialog, then idles so the work the
        // click posted has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pestanasYDetalle() throws Exception {
        Pruebas.cuenta("tabs@example.com", "secreta1");
        // Judging by the dates asserted below, reservar takes a start offset in days and a number
        // of nights: this stay starts today for two nights, the next one starts in 20 days for one
        // night.
        String activa = Pruebas.reservar("STD", 0, 2);
        Pruebas.reservar("KNG", 20, 1);
        String pasada = Pruebas.reservar("STD", 0, 1);
        // This third stay is checked in and out directly through Informacion, so it should appear
        // only in the past tab.
        Informacion.CheckIn(pasada, "20:00");
        Pruebas.esperar("check-in", () -> Informacion.Perfil().toString().contains("\"CHECKIN_REALIZADO\":\"SI\""));
        Informacion.CheckOut(pasada);
        // Check-out waits for the check-in to be recorded; this waits until ANTERIORES holds
        // exactly that one stay.
        Pruebas.esperar("check-out", () -> Informacion.Perfil().optJSONObject("RESERVACIONES").optJSONArray("ANTERIORES").length() == 1);

        Reservaciones pantalla = abrir().get();
        ListView activas = pestana(pantalla, 0);
        // Only one stay is active: the checked-out one has left, and the one 20 days out sits in
        // the upcoming tab.
        assertEquals(1, activas.getAdapter().getCount());
        View fila = fila(activas, 0);
        assertEquals("Posada Santa Fe", texto(fila, R.id.fila_reservacion_nombre));
        assertEquals(View.VISIBLE, fila.findViewById(R.id.fila_reservacion_checkin).getVisibility());

        View futura = fila(pestana(pantalla, 1), 0);
        // With one night from today plus 20, the row reads start " - " end, e.g. 2024-05-21 -
        // 2024-05-22 when today is 2024-05-01.
        assertEquals(LocalDate.now().plusDays(20) + " - " + LocalDate.now().plusDays(21), texto(futura, R.id.fila_reservacion_fechas));
        assertFalse(futura.findViewById(R.id.fila_reservacion_checkin).isEnabled());

        View anterior = fila(pestana(pantalla, 2), 0);
        assertEquals(View.GONE, anterior.findViewById(R.id.fila_reservacion_checkout).getVisibility());

        // The list is fetched again because the pager has moved to tab 2; the row built earlier is
        // the one clicked.
        activas = pestana(pantalla, 0);
        activas.performItemClick(fila, 0, 0);
        ReservacionesDetalle detalle = Pruebas.abrir(ReservacionesDetalle.class);
        assertEquals(activa, texto(detalle.getWindow().getDecorView(), R.id.reservacion_detalle_reserva));
        assertEquals("Ana", texto(detalle.getWindow().getDecorView(), R.id.reservacion_detalle_reservante_nombre));
    }

    @Test
    public void checkInConHoraYCheckOut() throws Exception {
        Pruebas.cuenta("estancia@example.com", "secreta1");
        String reserva = Pruebas.reservar("STD", 0, 1);

        ActivityController<Reservaciones> primera = abrir();
        // The check-in button of the active row should start ReservacionesHoraLlegada with the
        // reservation as JSON in the RESERVACION extra.
        fila(pestana(primera.get(), 0), 0).findViewById(R.id.fila_reservacion_checkin).performClick();
        Intent aHora = Pruebas.lanzada(ReservacionesHoraLlegada.class);
        assertEquals(reserva, new JSONObject(aHora.getStringExtra("RESERVACION")).getString("RESERVA"));
        ReservacionesHoraLlegada hora = Robolectric.buildActivity(ReservacionesHoraLlegada.class, aHora).setup().get();
        // The arrival time proposed on opening is kept to compare with the confirmation and the
        // detail screen.
        String llegada = ((TextView) hora.findViewById(R.id.fila_reservacion_hora_hora)).getText().toString();
        // Without the terms switch on, check-in is refused with an alert.
        Pruebas.tocar(hora, R.string.registrar_check_in);
        Pruebas.alerta("Debes aceptar los Términos y Condiciones de Uso");
        ((Switch) hora.findViewById(R.id.fila_reservacion_hora_terminos)).setChecked(true);
        Pruebas.tocar(hora, R.string.registrar_check_in);
        aceptarDialogo();

        ModalCheck confirmacion = Pruebas.abrir(ModalCheck.class);
        // The room number from the confirmation is checked again later on the past stay's detail.
        String cuarto = texto(confirmacion.getWindow().getDecorView(), R.id.modal_check_habitacion);
        assertEquals(llegada, texto(confirmacion.getWindow().getDecorView(), R.id.modal_check_hora));

        primera.pause().stop().destroy(); // closing ModalCheck goes Home, clearing the screens above
        // A fresh screen reloads the list, so the row now offers check-out.
        Reservaciones lista = abrir().get();
        View fila = fila(pestana(lista, 0), 0);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.fila_reservacion_checkout).getVisibility());
        fila.findViewById(R.id.fila_reservacion_checkout).performClick();
        aceptarDialogo();
        Pruebas.alerta("Tu Check-Out ha sido exitoso.");

        // After check-out the active tab is empty and the stay is in the past tab.
        assertEquals(0, pestana(lista, 0).getAdapter().getCount());
        View pasada = fila(pestana(lista, 2), 0);
        pestana(lista, 2).performItemClick(pasada, 0, 0);
        ReservacionesDetalle detalle = Pruebas.abrir(ReservacionesDetalle.class);
        assertEquals(cuarto, texto(detalle.getWindow().getDecorView(), R.id.reservacion_detalle_no_habitacion));
        assertEquals(llegada, texto(detalle.getWindow().getDecorView(), R.id.reservacion_detalle_checkin));
    }

    /** A stay checked in meanwhile (from Home's card) is refused from the list with the server's message. */
    @Test
    public void checkInRechazado() throws Exception {
        Pruebas.cuenta("rechazo@example.com", "secreta1");
        String reserva = Pruebas.reservar("STD", 0, 1);
        // The list is loaded before the check-in made elsewhere, so its row still offers check-in
        // and only the server's reply refuses it.
        Reservaciones lista = abrir().get();
        View fila = fila(pestana(lista, 0), 0);
        Informacion.CheckIn(reserva, "18:00");
        Pruebas.esperar("check-in", () -> Informacion.Perfil().toString().contains("\"CHECKIN_REALIZADO\":\"SI\""));

        fila.findViewById(R.id.fila_reservacion_checkin).performClick();
        Pruebas.alerta("Ya realizaste el Check-In");
        // Drains every started activity: only Loading or intents without a component are allowed,
        // so no arrival-time screen opened.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertTrue(i.getComponent() == null || i.getComponent().getClassName().equals(Loading.class.getName()));
    }

    /** After 23:00 the next whole hour is 00:00, and the picker takes a later time tonight. */
    @Test
    public void llegadaDespuesDeLas23() throws Exception {
        TimeZone zona = TimeZone.getDefault();
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // Offset in minutes that makes local time 23:30 now, folded into -12:00..+12:00; e.g. at
        // 10:00 UTC, 1410 - 600 = 810, which is over 720, so it becomes -630, GMT-10:30, and local
        // time is 23:30 of the day before.
        int minutos = Math.floorMod(23 * 60 + 30 - utc.getHour() * 60 - utc.getMinute(), 24 * 60);
        if (minutos > 12 * 60) minutos -= 24 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutos < 0 ? "-" : "+", Math.abs(minutos) / 60, Math.abs(minutos) % 60)));
        try {
            Pruebas.cuenta("nocturno@example.com", "secreta1");
            Pruebas.reservar("STD", 0, 1);
            Intent i = new Intent(RuntimeEnvironment.getApplication(), ReservacionesHoraLlegada.class)
                    .putExtra("RESERVACION", Informacion.Perfil().getJSONObject("RESERVACIONES").getJSONArray("ACTIVAS").getJSONObject(0).toString());
            ReservacionesHoraLlegada hora = Robolectric.buildActivity(ReservacionesHoraLlegada.class, i).setup().get();
            TextView llegada = hora.findViewById(R.id.fila_reservacion_hora_hora);
            // The next whole hour after 23:30 wraps to 00:00.
            assertEquals("00:00", llegada.getText().toString());

            llegada.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 23:45 is later tonight than 23:30 and is accepted as the arrival time.
            reloj.updateTime(23, 45);
            reloj.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
            assertEquals("23:45", llegada.getText().toString());
        } finally {
            // Restored so the shifted zone does not reach other tests.
            TimeZone.setDefault(zona);
        }
    }
}
