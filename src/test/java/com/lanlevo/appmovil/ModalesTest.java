/*
 * Pins two dialog contracts that callers rely on. The card expiry picker starts its years at the
 * current one and writes MM/yy into PagosAgregar's field. The room list prices each room the way
 * the hotel screen does and returns the tapped row as its result. Both tests build the screen
 * directly with Robolectric and drive its views without a backend.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the card expiry dialog and the room list that their callers depend on. */
@RunWith(RobolectricTestRunner.class)
public class ModalesTest {

    /** The card expiry dialog hands PagosAgregar a 0-based month and years from the current one. */
    @Test
    public void vencimientoDeTarjeta() {
        PagosAgregar pantalla = Robolectric.buildActivity(PagosAgregar.class).setup().get();
        EditText vencimiento = pantalla.findViewById(R.id.pagos_agregar_vencimiento);
        vencimiento.performClick();
        // The dialog is shown through the main looper, and idling it makes it the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker mes = dialogo.findViewById(R.id.fecha_tarjeta_mes);
        NumberPicker ano = dialogo.findViewById(R.id.fecha_tarjeta_ano);
        int actual = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(actual, ano.getMinValue());
        // The month picker is 0-based: value 2 displays "03".
        assertEquals("03", mes.getDisplayedValues()[2]);

        // Month value 2 with year actual+2 must give "03/" followed by the last two digits of that
        // year, zero-padded to two places.
        mes.setValue(2);
        ano.setValue(actual + 2);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(String.format("03/%02d", (actual + 2) % 100), vencimiento.getText().toString());
    }

    /** The room list prices each room as Hotel does and hands back the index tapped. */
    @Test
    public void habitacionesConPrecioDeHotel() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ModalHabitaciones.class);
        // Both expected prices equal the lowest of the three subtotals: the 1200 promotion rate
        // for Sencilla and the 1100 app rate for Doble.
        i.putExtra("Tarifas", "[{\"nombre\":\"Sencilla\",\"tarifa_web\":{\"subtotal\":\"1500\"},"
                + "\"tarifa_promocion\":{\"subtotal\":\"1200\"},\"tarifa_app\":{\"subtotal\":\"1300\"}},"
                + "{\"nombre\":\"Doble\",\"tarifa_web\":{\"subtotal\":\"1500\"},"
                + "\"tarifa_promocion\":{\"subtotal\":\"1200\"},\"tarifa_app\":{\"subtotal\":\"1100\"}}]");
        i.putExtra("TarifaSeleccionada", 0);
        ModalHabitaciones modal = Robolectric.buildActivity(ModalHabitaciones.class, i).setup().get();
        ListView listado = modal.findViewById(R.id.modal_habitaciones_listado);

        View sencilla = listado.getAdapter().getView(0, null, listado);
        View doble = listado.getAdapter().getView(1, null, listado);
        // The price carries a "$ " prefix, a thousands separator and two decimals.
        assertEquals("$ 1,200.00", ((TextView) sencilla.findViewById(R.id.fila_habitacion_precio)).getText().toString());
        assertEquals("$ 1,100.00", ((TextView) doble.findViewById(R.id.fila_habitacion_precio)).getText().toString());

        // Tapping row 1 must set the result's HABITACION extra to 1; the -1 default would mean the
        // extra was never set.
        listado.performItemClick(doble, 1, 1);
        assertEquals(1, shadowOf(modal).getResultIntent().getIntExtra("HABITACION", -1));
    }
}
