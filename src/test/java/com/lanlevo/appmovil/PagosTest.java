/*
 * Runs the payment-card flow end to end for a logged-in account: an empty list, a card typed into
 * PagosAgregar, a card filled in from the scanner result, and then the deletion of one card,
 * checked against the profile. tarjeta and tarjetas are package-level helpers. The first fills the
 * add form and the second reads the list rows as one string. The expiry is filled through
 * ReservaTest.vencimiento using the shared year ANO.
 */
package com.lanlevo.appmovil;

import static com.lanlevo.appmovil.ReservaTest.ANO;
import static com.lanlevo.appmovil.ReservaTest.escribir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Payment cards: the list, adding a typed or a scanned card, deleting one. */
@RunWith(RobolectricTestRunner.class)
public class PagosTest {

    /** A card typed into PagosAgregar, with its expiry from the month/year dialog. */
    static void tarjeta(PagosAgregar agregar, String numero) {
        escribir(agregar, R.id.pagos_agregar_titular, "Ana Ruiz");
        escribir(agregar, R.id.pagos_agregar_tarjeta, numero);
        ReservaTest.vencimiento(agregar, R.id.pagos_agregar_vencimiento, 3, ANO);
        escribir(agregar, R.id.pagos_agregar_cvv, "123");
    }

    /**
     * Joins the rows through BusquedaTest.filas. An empty list gives "", and two cards give
     * "1111|4444|", as checked below.
     */
    static String tarjetas(Pagos pagos) {
        ListView lista = pagos.findViewById(R.id.pagos_listado);
        return BusquedaTest.filas(lista);
    }

    @Test
    public void agregarYBorrarTarjetas() throws Exception {
        Pruebas.cuenta("pagos@example.com", "clave1");
        Pruebas.menu(R.string.menu_pagos);
        Pagos pagos = Pruebas.abrir(Pagos.class);
        assertEquals("", tarjetas(pagos));

        Pruebas.pulsar(pagos, "PagosAgregar");
        PagosAgregar agregar = Pruebas.abrir(PagosAgregar.class);
        Pruebas.pulsar(agregar, "InfoCVV");
        Pruebas.lanzada(ModalInfoCVV.class);
        // This number fails the card check, and the alert leaves the form open for correction.
        tarjeta(agregar, "4111111111111112");
        Pruebas.pulsar(agregar, "Guardar");
        Pruebas.alerta("El número de tarjeta no es válido");
        // Changing only the last digit gives a number the screen accepts.
        escribir(agregar, R.id.pagos_agregar_tarjeta, "4111111111111111");
        Pruebas.pulsar(agregar, "Guardar");
        ReservaTest.pulsar(Pruebas.alerta("Tarjeta guardada exitosamente").getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the success alert finishes the add screen.
        assertTrue(agregar.isFinishing());

        // A scanned card: its expiry goes in the field as the dialog writes it, MM/yy.
        Pruebas.pulsar(pagos, "PagosAgregar");
        agregar = Pruebas.abrir(PagosAgregar.class);
        Pruebas.pulsar(agregar, "CapturarTarjeta");
        Intent escaner = Pruebas.lanzada(CardIOActivity.class);
        // Returns a scanner result with month 6, year ANO and a CVV. The form fills in the number,
        // expiry and CVV from it, so only the holder still has to be typed.
        shadowOf(agregar).receiveResult(escaner, CardIOActivity.RESULT_CARD_INFO, new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 6, ANO, "456", null, null)));
        assertEquals(String.format("06/%02d", ANO % 100), ((TextView) agregar.findViewById(R.id.pagos_agregar_vencimiento)).getText().toString());
        escribir(agregar, R.id.pagos_agregar_titular, "Ana Ruiz");
        Pruebas.pulsar(agregar, "Guardar");
        ReservaTest.pulsar(Pruebas.alerta("Tarjeta guardada exitosamente").getButton(AlertDialog.BUTTON_POSITIVE));

        // A fresh Pagos is built so that its list reflects both saved cards.
        pagos = Pruebas.construir(Pagos.class, new Intent(RuntimeEnvironment.getApplication(), Pagos.class));
        // The rows show each card's last four digits in the order the cards were saved.
        assertEquals("1111|4444|", tarjetas(pagos));
        Pruebas.pulsarFila(pagos.findViewById(R.id.pagos_listado), 0);
        // Tapping row 0 asks for confirmation, naming that card's last four digits.
        ReservaTest.pulsar(Pruebas.alerta(pagos.getString(R.string.pagos_lista_confirmar, "1111")).getButton(AlertDialog.BUTTON_POSITIVE));
        // Copied into an effectively final local so the lambda below can read it.
        Pagos lista = pagos;
        Pruebas.esperar("borrada", () -> tarjetas(lista).equals("4444|"));
        // The profile keeps the remaining card, and substring(12) of its 16-digit number gives the
        // last four digits.
        assertEquals("4444", Informacion.Perfil().getJSONArray("TARJETAS").getJSONObject(0).getString("CardNumber").substring(12));
    }
}
