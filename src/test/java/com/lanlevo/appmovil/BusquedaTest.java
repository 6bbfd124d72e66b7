/*
 * Robolectric tests of search: the destination type-ahead in AutoComplete, the hotel results in
 * BuscadorHoteles with each best rate, rows that refresh when the dates change, and date text on a
 * Japanese device. filas turns a ListView into one text of "|"-separated values, and HotelTest
 * reuses it. conTarifas waits until every row has its rate. Each test creates its own account with
 * Pruebas.cuenta. A screen opened for a result is built from the intent its caller started, and
 * Pruebas.devolver hands the result back to that caller.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Search: the destination type-ahead and the results with each hotel's best rate. */
@RunWith(RobolectricTestRunner.class)
public class BusquedaTest {

    /** Each row's hotel and rate, or what the row shows (destinations). */
    static String filas(ListView listado) {
        // For each position the adapter builds a new view, since convertView is null. A FilaHotel
        // row adds only its name and rate texts, and any other row adds all its texts. The
        // expected strings show that textos ends each text with "|".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < listado.getAdapter().getCount(); i++) {
            View fila = listado.getAdapter().getView(i, null, listado);
            s.append(fila instanceof FilaHotel ? PantallasTest.textos(fila.findViewById(R.id.fila_hotel_nombre))
                    + PantallasTest.textos(fila.findViewById(R.id.fila_hotel_tarifa)) : PantallasTest.textos(fila));
        }
        return s.toString();
    }

    /** The rows once each has its rate. */
    static ListView conTarifas(BuscadorHoteles buscador, int hoteles) {
        ListView listado = buscador.findViewById(R.id.buscador_hoteles_listado);
        // Waits until the row count equals hoteles and no row still reads "Buscando". For example,
        // with 2 hotels the wait ends once both rows show a price or "No Disponible".
        Pruebas.esperar("tarifas", () -> listado.getAdapter().getCount() == hoteles && !filas(listado).contains("Buscando"));
        return listado;
    }

    @Test
    public void destinoYResultados() throws Exception {
        Pruebas.cuenta("busqueda@example.com", "clave1");
        // The type-ahead filters a list loaded through Informacion, so the test waits for that
        // list before opening the screen.
        Pruebas.esperar("destinos", () -> Informacion.AutoComplete() != null);
        Home home = HomeTest.inicio();
        Pruebas.pulsar(home, "BuscarTexto");
        // lanzada takes the intent that Home started. AutoComplete is built from it so that
        // devolver can return the choice to Home on that same request.
        Intent pedida = Pruebas.lanzada(AutoComplete.class);
        AutoComplete destinos = Pruebas.construir(AutoComplete.class, pedida);
        EditText texto = destinos.findViewById(R.id.autocomplete_texto);
        ListView lista = destinos.findViewById(R.id.autocomplete_listado);

        // The unaccented "mexico" matches the city row first and then the two hotel rows.
        texto.setText("mexico");
        assertEquals("Ciudad de México|Hotel Arboleda Reforma|Posada Santa Fe|", filas(lista));
        // Clearing the field empties the list and changes the button text to SALIR.
        Pruebas.pulsar(destinos, "Limpiar");
        assertEquals("SALIR", ((Button) destinos.findViewById(R.id.autocomplete_boton)).getText().toString());
        assertEquals(0, lista.getAdapter().getCount());
        // "CDMX" matches only the city row, so matching goes beyond the names shown.
        texto.setText("CDMX");
        assertEquals("Ciudad de México|", filas(lista));
        // Tapping a row copies its name into the field.
        Pruebas.pulsarFila(lista, 0);
        assertEquals("Ciudad de México", texto.getText().toString());
        Pruebas.pulsar(destinos, "Aceptar");
        Pruebas.devolver(home, pedida, destinos);

        BuscadorHoteles buscador = Pruebas.abrir(BuscadorHoteles.class);
        ListView listado = conTarifas(buscador, 2);
        assertEquals("Hotel Arboleda Reforma|$1,350.00 MXN|Posada Santa Fe|$980.00 MXN|", filas(listado));
        Pruebas.pulsarFila(listado, 1);
        // Row 1 is Posada Santa Fe, so its code CESFE is passed to Hotel as CodigoHotel.
        assertEquals("CESFE", Pruebas.lanzada(Hotel.class).getStringExtra("CodigoHotel"));
    }

    @Test
    public void fechasNuevasRefrescanFilas() throws Exception {
        Pruebas.cuenta("busqueda-fechas@example.com", "clave1");
        // The date 90 days ahead gets 3 STD rooms at CJMIN booked, so that date shows "No
        // Disponible" while a stay 3 days ahead still has a rate.
        LocalDate llena = LocalDate.now().plusDays(90);
        HomeTest.reservar("CJMIN", "STD", llena, 3);
        // Check-in is local midnight in epoch milliseconds. Check-out adds 86400000 ms, one day,
        // so the stay is one night.
        long llegada = LocalDate.now().plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        BuscadorHoteles buscador = Pruebas.construir(BuscadorHoteles.class, new Intent(RuntimeEnvironment.getApplication(), BuscadorHoteles.class)
                .putExtra("FechaCheckin", llegada).putExtra("FechaCheckout", llegada + 86400000L).putExtra("TextoBusqueda", "Guadalajara"));
        ListView listado = conTarifas(buscador, 1);
        assertEquals("Hotel Minerva Jardín|$720.00 MXN|", filas(listado));

        Pruebas.pulsar(buscador, "FechaCheckIn");
        // Picks the full date as check-in. The next call, with null, accepts the check-out picker
        // at the date it opens with.
        Pruebas.elegirFecha(buscador, llena);
        Pruebas.elegirFecha(buscador, null); // the check-out picker opens by itself, at the next day
        conTarifas(buscador, 1);
        assertEquals("Hotel Minerva Jardín|No Disponible|", filas(listado));
        Pruebas.pulsarFila(listado, 0);
        // A row with no rate starts no activity when tapped.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A new check-in still before the check-out keeps it, and the rows are asked again for the new stay.
        Pruebas.pulsar(buscador, "FechaCheckOut");
        Pruebas.elegirFecha(buscador, llena.plusDays(3));
        conTarifas(buscador, 1);
        Pruebas.pulsar(buscador, "FechaCheckIn");
        // The stay from llena plus 1 to llena plus 3 leaves out the one booked night at llena, so
        // the rate comes back.
        Pruebas.elegirFecha(buscador, llena.plusDays(1));
        conTarifas(buscador, 1);
        assertEquals("Hotel Minerva Jardín|$720.00 MXN|", filas(listado));
    }

    /** A device in Japanese, whose month names are as short as "2月": home, search, hotel and booking show them whole. */
    @Test
    @Config(qualifiers = "ja")
    public void mesesCortos() throws Exception {
        Pruebas.cuenta("busqueda-ja@example.com", "clave1");
        Home home = HomeTest.inicio();
        Pruebas.pulsar(home, "FechaCheckIn");
        // February 10 of next year is always a future date.
        Pruebas.elegirFecha(home, LocalDate.of(LocalDate.now().getYear() + 1, 2, 10));
        // On Home the month comes after the day, preceded by a space.
        assertTrue(HotelTest.texto(home, R.id.home_inicio_fecha).endsWith(" 2月"));
        long llegada = LocalDate.of(LocalDate.now().getYear() + 1, 2, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        BuscadorHoteles buscador = Pruebas.construir(BuscadorHoteles.class, new Intent(RuntimeEnvironment.getApplication(), BuscadorHoteles.class)
                .putExtra("FechaCheckin", llegada).putExtra("FechaCheckout", llegada + 86400000L).putExtra("TextoBusqueda", "Monterrey"));
        // On the search screen the month comes before the day.
        assertEquals("2月 10", HotelTest.texto(buscador, R.id.buscador_hoteles_inicio_fecha));
        Pruebas.pulsarFila(conTarifas(buscador, 1), 0);
        Hotel hotel = HotelTest.cargado(Pruebas.abrir(Hotel.class));
        // Check-out is the day after check-in, so 10 becomes 11.
        assertEquals("2月 11", HotelTest.texto(hotel, R.id.hotel_fin_fecha));
        Pruebas.pulsar(hotel, "Reservar");
        // The booking screen joins check-in and check-out with " - ".
        assertEquals("2月 10 - 2月 11", HotelTest.texto(Pruebas.abrir(HotelReservar.class), R.id.hotel_reservar_periodo));
    }
}
