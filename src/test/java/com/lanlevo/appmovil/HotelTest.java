/*
 * Robolectric tests of the hotel detail screen: prices for the dates and room, amenities, the call
 * permission, date changes handed back to the opening screen, welcome and exclusive codes, and
 * member prices. The helpers open a hotel from Home's carousel, wait until the loading view turns
 * INVISIBLE, pick a room through ModalHabitaciones and apply a code through ModalCodigoExclusivo.
 * Each modal is built from the intent Hotel started, and its result goes back with
 * Pruebas.devolver. cargado is called again after each step that changes the code.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hotel detail: prices for the dates, rooms, amenities, codes, call, date change, map. */
@RunWith(RobolectricTestRunner.class)
public class HotelTest {

    /** The hotel of a carousel page of Home, opened as a tap opens it, once its rooms are shown. */
    static Hotel hotel(Home home, int pagina) {
        Pruebas.pulsar(HomeTest.pagina(HomeTest.conHoteles(home), pagina));
        // Hotel counts as loaded once its hotel_loading view is INVISIBLE.
        return cargado(Pruebas.abrir(Hotel.class));
    }

    static Hotel cargado(Hotel hotel) {
        // The wait stops only on INVISIBLE. A loading view set to GONE would not end it.
        Pruebas.esperar("hotel", () -> hotel.findViewById(R.id.hotel_loading).getVisibility() == View.INVISIBLE);
        return hotel;
    }

    /** Picks a room of the hotel's list, as ModalHabitaciones hands it back. */
    static void elegirHabitacion(Hotel hotel, int fila) {
        // The steps run in order: the tap opens the modal, lanzada takes its intent, the modal is
        // built from it and a row is tapped. The result then goes back to Hotel under that same
        // request.
        Pruebas.pulsar(hotel, "MuestraHabitaciones");
        Intent pedida = Pruebas.lanzada(ModalHabitaciones.class);
        ModalHabitaciones cuartos = Pruebas.construir(ModalHabitaciones.class, pedida);
        Pruebas.pulsarFila(cuartos.findViewById(R.id.modal_habitaciones_listado), fila);
        Pruebas.devolver(hotel, pedida, cuartos);
    }

    /** Types a code in the exclusive-code modal the hotel opens, and applies it. */
    static void usarCodigo(Hotel hotel, String codigo) throws Exception {
        Pruebas.pulsar(hotel, "CodigoExclusivoUsar");
        Intent pedida = Pruebas.lanzada(ModalCodigoExclusivo.class);
        ModalCodigoExclusivo modal = Pruebas.construir(ModalCodigoExclusivo.class, pedida);
        ((EditText) modal.findViewById(R.id.modal_codigo_exclusivo_codigo)).setText(codigo);
        Pruebas.pulsar(modal, "Aplicar");
        Pruebas.devolver(hotel, pedida, modal);
    }

    static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity pantalla, int id) {
        return pantalla.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void preciosHabitacionesYAmenidades() throws Exception {
        Pruebas.cuenta("hotel@example.com", "clave1");
        Home home = HomeTest.inicio();
        Pruebas.pulsar(HomeTest.pagina(HomeTest.conHoteles(home), 0));
        Intent abierta = Pruebas.lanzada(Hotel.class);
        // Hotel is built from the intent that Home started. That intent is kept so the date change
        // can later be handed back to Home.
        Hotel hotel = cargado(Pruebas.construir(Hotel.class, abierta));
        assertEquals("Posada Santa Fe", texto(hotel, R.id.hotel_nombre));
        assertEquals("Estándar 2 camas", texto(hotel, R.id.hotel_tipo_habitacion));
        assertEquals("$ 980.00MXN", texto(hotel, R.id.hotel_reservar_tarifa));
        assertEquals("Precio al Publico", texto(hotel, R.id.hotel_reservar_tarifa_tipo));
        assertEquals("$ 980.00MXN", texto(hotel, R.id.hotel_precio_publico_precio));
        // The member price is 10% below the public price: 980.00 × 0.9 = 882.00. Non-members also
        // see the join offer.
        assertEquals("$ 882.00MXN", texto(hotel, R.id.hotel_precio_cp_precio)); // what members pay, to join
        assertTrue(visible(hotel, R.id.hotel_precio_cp_afiliar));
        // Two amenity names are shown, plus "+1" for the third, which the amenities modal lists in
        // full.
        assertEquals("Wifi|Desayuno|+1|", texto(hotel, R.id.hotel_amenidad1_nombre) + "|" + texto(hotel, R.id.hotel_amenidad2_nombre) + "|" + texto(hotel, R.id.hotel_amenidades_mostrar) + "|");
        assertTrue(PantallasTest.textos(hotel.findViewById(R.id.hotel_contenedor_mapa)).contains("Google Play services"));

        // Row 1 is the King room, at 1,100.00.
        elegirHabitacion(hotel, 1);
        assertEquals("King", texto(hotel, R.id.hotel_tipo_habitacion));
        assertEquals("$ 1,100.00MXN", texto(hotel, R.id.hotel_reservar_tarifa));

        Pruebas.pulsar(hotel, "MuestraAmenidades");
        ListView amenidades = Pruebas.abrir(ModalAmenidades.class).findViewById(R.id.modal_amenidades_listado);
        assertEquals("Wifi|Desayuno|Estacionamiento|", BusquedaTest.filas(amenidades));

        Pruebas.pulsar(hotel, "Llamar");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(hotel).getLastRequestedPermission().requestedPermissions[0]);
        // The started activity carries the call intent in EXTRA_INTENT, which is a dial of the
        // hotel's number.
        Intent llamada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:5550002000", llamada.getDataString());

        // A new date is picked back on the screen that opened the hotel.
        Pruebas.pulsar(hotel, "FechaCheckOut");
        // The date request goes back to Home with the intent that opened Hotel, and Home then
        // starts Calendario labelled Salida.
        Pruebas.devolver(home, abierta, hotel);
        assertEquals("Salida", Pruebas.lanzada(Calendario.class).getStringExtra("LABEL"));
    }

    @Test
    public void codigoDeBienvenidaYExclusivo() throws Exception {
        Pruebas.cuenta("hotel-codigos@example.com", "clave1");
        // At dates of its own, the King room picked and then sold out: the search with the code shows the first room.
        LocalDate llegada = LocalDate.now().plusDays(120);
        long desde = llegada.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Hotel hotel = cargado(Pruebas.construir(Hotel.class, new Intent(RuntimeEnvironment.getApplication(), Hotel.class).putExtra("CodigoHotel", "CESFE")
                .putExtra("MarcaHotel", "CE").putExtra("FechaCheckin", desde).putExtra("FechaCheckout", desde + 86400000L)));
        // The King room is picked, then 6 King rooms are booked for the same night, so the search
        // that uses the welcome code falls back to the first room.
        elegirHabitacion(hotel, 1);
        HomeTest.reservar("CESFE", "KNG", llegada, 6);
        assertEquals("Quiero usar ahora mi descuento de 10%", texto(hotel, R.id.hotel_codigo_bienvenida_codigo));
        Pruebas.pulsar(hotel, "CodigoExcusivoBienvenida");
        cargado(hotel);
        assertEquals("Estándar 2 camas", texto(hotel, R.id.hotel_tipo_habitacion));
        assertEquals("10% de bienvenida", texto(hotel, R.id.hotel_promocion));
        // The welcome code takes 10% off: 980.00 × 0.9 = 882.00.
        assertEquals("$ 882.00MXN", texto(hotel, R.id.hotel_reservar_tarifa));
        assertTrue(visible(hotel, R.id.hotel_codigo_emliminar));
        Pruebas.pulsar(hotel, "EliminarCodigoExclusivo");
        cargado(hotel);
        // Removing the code brings back the public 980.00.
        assertEquals("$ 980.00MXN", texto(hotel, R.id.hotel_reservar_tarifa));

        // A code this hotel does not take is dropped, and its rooms come back without it.
        usarCodigo(hotel, "VERANO15");
        // An invalid code raises this alert, the rate stays at 980.00, and the field for applying
        // a code shows again.
        Pruebas.alerta("Lo Sentimos, el Codigo Exclusivo es invalido.");
        cargado(hotel);
        assertEquals("$ 980.00MXN", texto(hotel, R.id.hotel_reservar_tarifa));
        assertTrue(visible(hotel, R.id.hotel_codigo_aplicar));
    }

    @Test
    public void preciosDeSocioConCodigoExclusivo() throws Exception {
        Pruebas.cuenta("hotel-socio@example.com", "clave1");
        // Linking makes this account a member, and the test waits until the profile's CITYPREMIOS
        // value is "SI".
        Informacion.VincularCP();
        Pruebas.esperar("socio", () -> "SI".equals(Informacion.Perfil().optString("CITYPREMIOS")));
        // Page 3 of the carousel is Hotel Valle Oriente.
        Hotel hotel = hotel(HomeTest.inicio(), 3);
        assertEquals("Hotel Valle Oriente", texto(hotel, R.id.hotel_nombre));
        assertEquals("CityPremios", texto(hotel, R.id.hotel_reservar_tarifa_tipo));
        assertEquals("$ 1,350.00MXN", texto(hotel, R.id.hotel_reservar_tarifa));
        assertEquals("$ 1,350.00MXN", texto(hotel, R.id.hotel_precio_cp_precio));
        // A member sees neither the public price nor the join offer.
        assertEquals(View.GONE, hotel.findViewById(R.id.hotel_precio_publico).getVisibility());
        assertEquals(View.GONE, hotel.findViewById(R.id.hotel_precio_cp_afiliar).getVisibility());

        usarCodigo(hotel, "verano15");
        cargado(hotel);
        assertEquals("Verano 15%", texto(hotel, R.id.hotel_promocion));
        // The code takes 15% off the member rate: 1,350.00 × 0.85 = 1,147.50.
        assertEquals("$ 1,147.50MXN", texto(hotel, R.id.hotel_reservar_tarifa));
        assertEquals("$ 1,147.50MXN", texto(hotel, R.id.hotel_precio_promocioncp_precio));
        assertEquals("Código aplicado", texto(hotel, R.id.hotel_codigo_eliminar_codigo));
    }
}
