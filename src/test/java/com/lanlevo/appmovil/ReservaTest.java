/*
 * Drives bookings from a hotel on Home's carousel through HotelReservar, the trip-reason modal and
 * one guest screen per room. The flow then reaches a pay screen that depends on the hotel and the
 * way of paying, and ends at the confirmation modal. Each test compares the amount HotelReservar
 * shows with the confirmation, and with the reservation found among the profile's upcoming stays
 * after a fresh reservations request. Amounts are compared as bare numbers, with currency signs,
 * commas and suffixes removed.
 */
package com.lanlevo.appmovil;

import static com.lanlevo.appmovil.HotelTest.texto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.time.LocalDate;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Booking: rooms and extra persons, trip reason, guests, each way to pay, the confirmation and the reservation kept. */
@RunWith(RobolectricTestRunner.class)
public class ReservaTest {

    /**
     * Two years ahead, so a card expiry set in that year is never in the past while the tests run.
     */
    static final int ANO = LocalDate.now().getYear() + 2;

    /** A guest profile, through Intro's guest entry. */
    static void invitado() {
        Pruebas.backend();
        // Intro is built from an explicit intent, and its Invitado handler makes a guest profile
        // and opens Home.
        Pruebas.pulsar(Pruebas.construir(Intro.class, new Intent(RuntimeEnvironment.getApplication(), Intro.class)), "Invitado");
        // The Home opened by the guest entry is passed over, because each test builds its own
        // Home.
        Pruebas.lanzada(Home.class);
    }

    /** HotelReservar for the hotel of a carousel page of a new Home, with its default dates. */
    static HotelReservar reserva(int pagina) {
        return reserva(HomeTest.inicio(), pagina);
    }

    /** HotelReservar for the hotel of a Home carousel page, opened by the hotel's Reservar. */
    static HotelReservar reserva(Home home, int pagina) {
        Hotel hotel = HotelTest.hotel(home, pagina);
        // Reservar opens the booking screen for that hotel, which is built next from the intent
        // the app started.
        Pruebas.pulsar(hotel, "Reservar");
        return Pruebas.abrir(HotelReservar.class);
    }

    /** The trip reason, then each room's guest: the booker on room 1 (typed, with the privacy terms, for a guest profile), another person on the rest. */
    static <T extends Activity> T hastaPago(HotelReservar reserva, int cuartos, Class<T> pago) {
        // Siguiente asks for the trip reason in a modal started for result.
        Pruebas.pulsar(reserva, "Siguiente");
        Intent pedida = Pruebas.lanzada(ModalMotivoViaje.class);
        ModalMotivoViaje motivo = Pruebas.construir(ModalMotivoViaje.class, pedida);
        Pruebas.pulsar(motivo, "Negocios");
        // Handing the modal's result back to HotelReservar is what makes it open the first guest
        // screen.
        Pruebas.devolver(reserva, pedida, motivo);
        for (int cuarto = 1; cuarto <= cuartos; cuarto++) {
            HotelReservarHuesped huesped = Pruebas.abrir(HotelReservarHuesped.class);
            // Each guest screen titles its room number, so the loop also checks that rooms are
            // asked for in order from 1.
            assertEquals("Huésped habitación #" + cuarto, texto(huesped, R.id.hotel_reservar_huesped_titulo));
            if (cuarto == 1 && !Informacion.EsInvitado()) // "I am the booker" is chosen at first, from the profile
                assertEquals("Ana|Ruiz|5512345678|", PantallasTest.textos(huesped.findViewById(R.id.hotel_reservar_huesped_nombre))
                        + PantallasTest.textos(huesped.findViewById(R.id.hotel_reservar_huesped_paterno)) + PantallasTest.textos(huesped.findViewById(R.id.hotel_reservar_huesped_telefono)));
            // From room 2 on, the Huesped handler switches the form to another person before the
            // names are typed.
            if (cuarto > 1) Pruebas.pulsar(huesped, "Huesped");
            if (cuarto > 1 || Informacion.EsInvitado()) {
                escribir(huesped, R.id.hotel_reservar_huesped_nombre, "Luis");
                escribir(huesped, R.id.hotel_reservar_huesped_paterno, "Gómez");
                escribir(huesped, R.id.hotel_reservar_huesped_telefono, "5587654321");
                escribir(huesped, R.id.hotel_reservar_huesped_email, "luis" + cuarto + "@example.com");
            }
            // A guest booker must accept the privacy terms. The first Siguiente shows the alert,
            // then the switch is turned on and Siguiente is tapped again below.
            if (cuarto == 1 && Informacion.EsInvitado()) {
                Pruebas.pulsar(huesped, "Siguiente");
                Pruebas.alerta("Debes aceptar los Términos y Condiciones de Uso");
                ((Switch) huesped.findViewById(R.id.hotel_reservar_huesped_reservar_aceptar)).setChecked(true);
            }
            Pruebas.pulsar(huesped, "Siguiente");
        }
        // After the last room's guest, the app opens the pay screen of the class given, which
        // differs by hotel.
        return Pruebas.abrir(pago);
    }

    static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    /** The expiry as the month/year dialog of the field sets it. */
    static void vencimiento(Activity pantalla, int id, int mes, int ano) {
        // The field opens an AlertDialog with month and year pickers. The month picker counts from
        // zero, hence mes - 1.
        pantalla.findViewById(id).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) dialogo.findViewById(R.id.fecha_tarjeta_mes)).setValue(mes - 1);
        ((android.widget.NumberPicker) dialogo.findViewById(R.id.fecha_tarjeta_ano)).setValue(ano);
        // This goes through pulsar so that the main looper delivers the button's handling.
        pulsar(dialogo.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** A dialog's button: the dialog hands the tap on through the main looper. */
    static void pulsar(View boton) {
        boton.performClick();
        // Dialog buttons post their handling to the main looper, so the looper is run to idle
        // after the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card of the pay-at-hotel and guest pay-now screens, typed. */
    static void tarjeta(Activity pago) {
        escribir(pago, R.id.hotel_reservar_pagar_destino_titular, "Luis Gómez");
        escribir(pago, R.id.hotel_reservar_pagar_destino_tarjeta, "5555555555554444");
        // Expiry March of ANO.
        vencimiento(pago, R.id.hotel_reservar_pagar_destino_vencimiento, 3, ANO);
        escribir(pago, R.id.hotel_reservar_pagar_destino_cvv, "321");
    }

    /** The amount of a text such as "$ 1,136.80MXN". */
    static String monto(String texto) {
        // Drops everything but digits and dots, so "$ 1,136.80MXN" becomes "1136.80".
        return texto.replaceAll("[^0-9.]", "");
    }

    /** ModalReservacion after the pay screen's Reservar, showing the total HotelReservar showed. */
    static ModalReservacion confirmada(String total) {
        ModalReservacion confirmacion = Pruebas.abrir(ModalReservacion.class);
        // The modal's total, reduced the same way, must equal the total HotelReservar showed.
        assertEquals(total, monto(texto(confirmacion, R.id.modal_reservacion_total)));
        return confirmacion;
    }

    /** The reservation as the stand-in now holds it, from a fresh reply. */
    static JSONObject guardada(ModalReservacion confirmacion) throws Exception {
        // The reservation number comes from the JSON the modal was started with, in its
        // "reservacion" extra.
        String reserva = new JSONObject(confirmacion.getIntent().getStringExtra("reservacion")).getString("RESERVA");
        // Asks the server for the reservations again, then polls the profile until the number
        // appears. Only PROXIMAS is searched, so the booking must be an upcoming one.
        Informacion.Reservaciones();
        Pruebas.esperar("reservaciones", () -> Informacion.Perfil().toString().contains("\"" + reserva + "\""));
        JSONObject grupos = Informacion.Perfil().getJSONObject("RESERVACIONES");
        for (int i = 0; i < grupos.getJSONArray("PROXIMAS").length(); i++)
            if (grupos.getJSONArray("PROXIMAS").getJSONObject(i).getString("RESERVA").equals(reserva)) return grupos.getJSONArray("PROXIMAS").getJSONObject(i);
        // The reservation is not among the upcoming stays, and the error carries its number.
        throw new AssertionError(reserva);
    }

    @Test
    public void cuartosPersonasExtraYTarjetaGuardada() throws Exception {
        Pruebas.cuenta("reserva@example.com", "clave1");
        HotelReservar reserva = reserva(0);
        // The default of one room for one night costs 1,136.80.
        assertEquals("$ 1,136.80MXN", texto(reserva, R.id.hotel_reservar_total));

        // An extra person is priced by the stand-in; so is a new room count while that person stays.
        ListView extras = reserva.findViewById(R.id.hotel_reservar_personas_extras);
        // Adding an extra person clears the total to "-" until Siguiente has the server reprice
        // it.
        Pruebas.pulsar(extras.getAdapter().getView(0, null, extras).findViewById(R.id.fila_huesped_extra_mas));
        assertEquals("-", texto(reserva, R.id.hotel_reservar_total));
        Pruebas.pulsar(reserva, "Siguiente");
        // While the total is "-", Siguiente only recalculates and does not move on. The total
        // comes back as 1,368.80.
        Pruebas.esperar("recálculo", () -> !texto(reserva, R.id.hotel_reservar_total).equals("-"));
        assertEquals("$ 1,368.80MXN", texto(reserva, R.id.hotel_reservar_total));
        // A second room, with the extra person kept, clears the total again, and the reply gives
        // 2,505.60.
        Pruebas.pulsar(reserva, "BtnMas");
        assertEquals("-", texto(reserva, R.id.hotel_reservar_total));
        Pruebas.pulsar(reserva, "Siguiente");
        Pruebas.esperar("recálculo", () -> !texto(reserva, R.id.hotel_reservar_total).equals("-"));
        String total = monto(texto(reserva, R.id.hotel_reservar_total));
        // Kept as a bare number to compare with the confirmation, the saved reservation and the
        // detail screen.
        assertEquals("2505.60", total);

        // Paying now without a saved card offers to add one, and goes on with it.
        HotelReservarPagar pagar = hastaPago(reserva, 2, HotelReservarPagar.class);
        // Paying now with no saved card raises an alert, and its negative button leads to adding a
        // card.
        Pruebas.pulsar(pagar, "Siguiente");
        pulsar(Pruebas.alerta("Debes tener registrado un metodo de pago para poder continuar").getButton(AlertDialog.BUTTON_NEGATIVE));
        PagosAgregar agregar = Pruebas.abrir(PagosAgregar.class);
        PagosTest.tarjeta(agregar, "4111111111111111");
        Pruebas.pulsar(agregar, "Guardar");
        // After the card is saved, the positive button goes on to the pay-now screen with that
        // card listed.
        pulsar(Pruebas.alerta("Tarjeta guardada exitosamente").getButton(AlertDialog.BUTTON_POSITIVE));
        HotelReservarPagarAhora ahora = Pruebas.abrir(HotelReservarPagarAhora.class);
        ListView tarjetas = ahora.findViewById(R.id.hotel_reservar_pagar_ahora_listado);
        // The row shows the card's last four digits, the 1111 of 4111111111111111.
        assertEquals("1111|", PantallasTest.textos(tarjetas.getAdapter().getView(0, null, tarjetas)));
        Pruebas.pulsar(ahora, "Reservar");
        // Without the CVV, Reservar is refused.
        Pruebas.alerta("Lo sentimos. Faltan datos");
        escribir(ahora, R.id.hotel_reservar_pagar_ahora_cvv, "123");
        Pruebas.pulsar(ahora, "Reservar");

        ModalReservacion confirmacion = confirmada(total);
        JSONObject guardada = guardada(confirmacion);
        // The saved TOTAL matches the one shown, and HUESPEDES holds 5 for the two rooms with the
        // extra person.
        assertEquals(total + "|5", guardada.getString("TOTAL") + "|" + guardada.getString("HUESPEDES"));
        // VerReservacion opens Reservaciones, which in turn opens this reservation's detail, so
        // both are built in that order.
        Pruebas.pulsar(confirmacion, "VerReservacion");
        Pruebas.abrir(Reservaciones.class);
        ReservacionesDetalle detalle = Pruebas.abrir(ReservacionesDetalle.class);
        assertEquals(guardada.getString("RESERVA"), texto(detalle, R.id.reservacion_detalle_reserva));
        assertEquals(total, monto(texto(detalle, R.id.reservacion_detalle_total)));
        assertEquals("reserva@example.com", texto(detalle, R.id.reservacion_detalle_reservante_email));
    }

    @Test
    public void invitadoPagaAhoraConTarjetaEscrita() throws Exception {
        invitado();
        HotelReservar reserva = reserva(0);
        String total = monto(texto(reserva, R.id.hotel_reservar_total));
        HotelReservarPagar pagar = hastaPago(reserva, 1, HotelReservarPagar.class);
        // Pay now is the default, so Siguiente alone leads to the guest pay-now screen.
        Pruebas.pulsar(pagar, "Siguiente"); // pay now is chosen at first
        HotelReservarPagarAhoraInvitado ahora = Pruebas.abrir(HotelReservarPagarAhoraInvitado.class);
        tarjeta(ahora);
        Pruebas.pulsar(ahora, "Reservar");
        assertEquals(total, guardada(confirmada(total)).getString("TOTAL"));
    }

    @Test
    public void invitadoPagaAhoraConTarjetaEscaneada() throws Exception {
        invitado();
        HotelReservar reserva = reserva(1);
        String total = monto(texto(reserva, R.id.hotel_reservar_total));
        HotelReservarPagar pagar = hastaPago(reserva, 1, HotelReservarPagar.class);
        Pruebas.pulsar(pagar, "Siguiente");
        HotelReservarPagarAhoraInvitado ahora = Pruebas.abrir(HotelReservarPagarAhoraInvitado.class);
        Pruebas.pulsar(ahora, "CapturarTarjeta");
        // CapturarTarjeta starts the card scanner activity, whose result is then delivered by hand
        // as a scanned card.
        Intent escaner = Pruebas.lanzada(CardIOActivity.class);
        shadowOf(ahora).receiveResult(escaner, CardIOActivity.RESULT_CARD_INFO, new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 6, ANO, "789", null, null)));
        // The scanned expiry fills the field as month/year without a leading zero: "6/" followed
        // by ANO.
        assertEquals("6/" + ANO, texto(ahora, R.id.hotel_reservar_pagar_destino_vencimiento));
        escribir(ahora, R.id.hotel_reservar_pagar_destino_titular, "Luis Gómez");
        // Only the holder is typed, because the number, expiry and CVV come from the scan.
        Pruebas.pulsar(ahora, "Reservar"); // the expiry goes with the card charged now
        assertEquals(total, guardada(confirmada(total)).getString("TOTAL"));
    }

    @Test
    public void pagoEnElHotel() throws Exception {
        Pruebas.cuenta("reserva-hotel@example.com", "clave1");
        // Home's default check-in (three days from now, at this time of day) kept, the check-out picked three nights later.
        Home home = HomeTest.inicio();
        HomeTest.conHoteles(home);
        Pruebas.pulsar(home, "FechaCheckOut");
        // A check-out six days from today is three nights after the default check-in, which is
        // three days out.
        Pruebas.elegirFecha(home, LocalDate.now().plusDays(6));
        HotelReservar reserva = reserva(home, 0);
        // The booking screen takes its three nights from Home's dates.
        assertEquals("3 Noches|TOTAL x 3 Noches", texto(reserva, R.id.hotel_reservar_noches) + "|" + texto(reserva, R.id.hotel_reservar_total_label));
        String total = monto(texto(reserva, R.id.hotel_reservar_total));
        // Three nights at the one-night total: 3 × 1,136.80 = 3,410.40.
        assertEquals("3410.40", total);
        HotelReservarPagar pagar = hastaPago(reserva, 1, HotelReservarPagar.class);
        // PagarDestino switches from the default of paying now to paying at the hotel.
        Pruebas.pulsar(pagar, "PagarDestino");
        Pruebas.pulsar(pagar, "Siguiente");
        HotelReservarPagarDestino destino = Pruebas.abrir(HotelReservarPagarDestino.class);
        tarjeta(destino);
        Pruebas.pulsar(destino, "Reservar");
        assertEquals(total, guardada(confirmada(total)).getString("TOTAL"));
    }

    @Test
    public void hotelNoSmartPagaEnElHotel() throws Exception {
        Pruebas.cuenta("reserva-nosmart@example.com", "clave1");
        // Carousel page 2 holds the hotel whose pay screen is HotelReservarPagarNoSmart, the class
        // hastaPago is given below.
        HotelReservar reserva = reserva(2);
        // An extra person in more rooms than the hotel has: the reply has no amounts, so Siguiente recalculates again.
        ListView extras = reserva.findViewById(R.id.hotel_reservar_personas_extras);
        Pruebas.pulsar(extras.getAdapter().getView(0, null, extras).findViewById(R.id.fila_huesped_extra_mas));
        // Starting from one room, three taps make four rooms.
        for (int i = 0; i < 3; i++) Pruebas.pulsar(reserva, "BtnMas");
        // Each Siguiente gets a reply without amounts and shows the same alert, so a second try is
        // refused like the first.
        for (int i = 0; i < 2; i++) {
            Pruebas.pulsar(reserva, "Siguiente");
            pulsar(Pruebas.alerta("Lo sentimos, para tus fechas no se pueden ingresar personas extras").getButton(AlertDialog.BUTTON_POSITIVE));
        }
        // Back to one room with the extra person kept, the reply prices the stay at 1,009.20.
        for (int i = 0; i < 3; i++) Pruebas.pulsar(reserva, "BtnMenos");
        Pruebas.pulsar(reserva, "Siguiente");
        Pruebas.esperar("recálculo", () -> !texto(reserva, R.id.hotel_reservar_total).equals("-"));
        String total = monto(texto(reserva, R.id.hotel_reservar_total));
        assertEquals("1009.20", total);
        HotelReservarPagarNoSmart aviso = hastaPago(reserva, 1, HotelReservarPagarNoSmart.class);
        // The not-smart screen's Siguiente leads to the same pay-at-hotel card screen as the smart
        // hotel's.
        Pruebas.pulsar(aviso, "Siguiente");
        HotelReservarPagarDestino destino = Pruebas.abrir(HotelReservarPagarDestino.class);
        tarjeta(destino);
        Pruebas.pulsar(destino, "Reservar");
        assertEquals(total, guardada(confirmada(total)).getString("TOTAL"));
    }
}
