/*
 * Walks the promotions flow. The list fills from the server's reply, and a promotion's detail
 * lists its hotels. Tapping one hotel starts the hotel search with that name as the text. That
 * search intent is then built into BuscadorHoteles, to check that the search returns only that
 * hotel.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Promotions: the list, a promotion's detail, and one of its hotels searched. */
@RunWith(RobolectricTestRunner.class)
public class PromocionesTest {

    /**
     * The row is inflated fresh from the adapter with no recycled view, so its text can be read
     * even when the list has not been laid out.
     */
    static String texto(ListView lista, int fila, int id) {
        return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(id)).getText().toString();
    }

    @Test
    public void listaDetalleYHotel() throws Exception {
        Pruebas.cuenta("promos@example.com", "secreta1");
        Pruebas.menu(R.string.menu_promociones);
        Promociones promociones = Pruebas.abrir(Promociones.class);
        ListView lista = promociones.findViewById(R.id.promociones_listado);
        // The adapter starts empty and fills only when the reply arrives, so the count is polled
        // rather than read at once.
        Pruebas.esperar("promotions", () -> lista.getAdapter().getCount() == 2);
        assertEquals("Viaje de negocios", texto(lista, 1, R.id.fila_promocion_nombre));

        // Row 1, the second promotion, is passed as both the position and the id.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
        PromocionesDetalle detalle = Pruebas.abrir(PromocionesDetalle.class);
        assertEquals("Viaje de negocios", ((TextView) detalle.findViewById(R.id.promociones_detalle_titulo)).getText().toString());
        assertEquals("Precio especial visible en la App; sujeto a disponibilidad.",
                ((TextView) detalle.findViewById(R.id.promociones_detalle_terminos)).getText().toString());
        ListView hoteles = detalle.findViewById(R.id.promociones_detalles_hoteles);
        // The detail's hotel list is filled from the promotion already loaded, so it is read
        // without waiting.
        assertEquals(3, hoteles.getAdapter().getCount());
        assertEquals("Posada Santa Fe", texto(hoteles, 1, R.id.fila_promocion_hotel_nombre));

        long antes = System.currentTimeMillis();
        hoteles.performItemClick(hoteles.getAdapter().getView(1, null, hoteles), 1, 1);
        Intent busqueda = Pruebas.lanzada(BuscadorHoteles.class);
        assertEquals("Posada Santa Fe", busqueda.getStringExtra("TextoBusqueda"));
        // The check-in date sent along must be at least three days (3 × 86,400,000 ms) after the
        // time taken just before the tap.
        assertTrue(busqueda.getLongExtra("FechaCheckin", 0) >= antes + 3 * 86400000L);
        // The intent the app started is built into the search screen, so the search runs with
        // exactly the extras the promotion set.
        BuscadorHoteles buscador = Pruebas.construir(BuscadorHoteles.class, busqueda);
        ListView resultados = buscador.findViewById(R.id.buscador_hoteles_listado);
        // The search by name must narrow the results to a single hotel.
        Pruebas.esperar("results", () -> resultados.getAdapter().getCount() == 1);
        assertEquals("Posada Santa Fe", texto(resultados, 0, R.id.fila_hotel_nombre));
    }
}
