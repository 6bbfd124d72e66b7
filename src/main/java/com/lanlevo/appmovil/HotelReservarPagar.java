/*
 * Lets the user choose between paying now and paying at the destination, then forwards the booking
 * state from the guest screens to the matching payment screen. onCreate reads the same extras the
 * guest screen sends and defaults to paying now. PagarAhora and PagarDestino keep the two radio
 * buttons exclusive by setting both of them each time, and the two Modal methods open information
 * screens. Siguiente picks the next screen from the selection and the stored profile, then copies
 * every extra onto its intent unchanged.
 */
package com.lanlevo.appmovil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReservarPagar extends ClaseBase {

    private JSONObject DataHotel, Huespedes;
    private Date FechaCheckin, FechaCheckout;
    private String Motivo, CodigoExclusivo;
    private int TotalHabitaciones, HuespedActual, HabitacionSeleccionada;

    private RadioButton BtnPagarAhora, BtnPagarDestino;

    private JSONArray HuespedesExtras;
    private float SubTotal, Impuestos, Total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reservar_pagar);

        BtnPagarAhora = (RadioButton) findViewById(R.id.hotel_reservar_pagar_ahora);
        BtnPagarDestino = (RadioButton) findViewById(R.id.hotel_reservar_pagar_destino);
        // Pay now is preselected, so pressing Siguiente without tapping an option takes the
        // pay-now branch.
        BtnPagarAhora.setChecked(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FechaCheckin = new Date();
            // A missing extra falls back to -1, the same as on the guest screen.
            FechaCheckin.setTime(extras.getLong("FechaCheckin", -1));

            FechaCheckout = new Date();
            FechaCheckout.setTime(extras.getLong("FechaCheckout", -1));

            Motivo = extras.getString("Motivo");

            TotalHabitaciones = extras.getInt("TotalHabitaciones");
            HuespedActual = extras.getInt("HuespedActual");

            HabitacionSeleccionada = extras.getInt("HabitacionSeleccionada");

            CodigoExclusivo = extras.getString("CodigoExclusivo");

            SubTotal = extras.getFloat("SubTotal");
            Impuestos = extras.getFloat("Impuestos");
            Total = extras.getFloat("Total");

            // Parsing stops at the first failure, so any later objects stay null.
            try {
                DataHotel = new JSONObject(extras.getString("DataHotel"));
                Huespedes = new JSONObject(extras.getString("Huespedes"));
                HuespedesExtras = new JSONArray(extras.getString("HuespedesExtras"));
            } catch (JSONException e) {

            }
        }

        // The funnel event is sent after the extras are loaded, each time this screen is created.
        Informacion.AnalitycsEvento("paso5FunnelReservaDatosFormaDePago");
    }

    /**
     * Both buttons are set explicitly, so the checked state stays consistent whether or not the
     * layout groups them.
     */
    public void PagarAhora(View v) {
        BtnPagarDestino.setChecked(false);
        BtnPagarAhora.setChecked(true);
    }

    public void PagarDestino(View v) {
        BtnPagarDestino.setChecked(true);
        BtnPagarAhora.setChecked(false);
    }

    /**
     * These open information screens and pass no booking extras.
     */
    public void ModalPagoAhora(View v) {
        Intent i = new Intent(HotelReservarPagar.this, ModalPagaAhora.class);
        startActivity(i);
    }
    public void ModalPagoDestino(View v) {
        Intent i = new Intent(HotelReservarPagar.this, ModalPagaDestino.class);
        startActivity(i);
    }

    /**
     * Pay now with an invited profile goes to HotelReservarPagarAhoraInvitado. Pay now with a
     * registered profile goes to HotelReservarPagarAhora only if TARJETAS holds at least one card.
     * Otherwise a dialog is shown instead. Pay at destination goes to HotelReservarPagarDestino.
     * A profile without INVITADO or TARJETAS leaves the screen as it is.
     */
    public void Siguiente(View v) {

        // i3 is left null only on paths that return before it is used.
        Intent i3 = null;

        if (BtnPagarAhora.isChecked()) {

            try {
                //Obtenemos la información
                JSONObject PerfilData = Informacion.Perfil();
                if (PerfilData.getString("INVITADO").equals("SI")) {
                    i3 = new Intent(HotelReservarPagar.this, HotelReservarPagarAhoraInvitado.class);
                } else {
                    //Verificamos que tenga por lo menos una tarjeta
                    if (PerfilData.getJSONArray("TARJETAS").length() == 0) {
                        //alerta no existe tarjeta y redireccionamos al modulo de pagos
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        if (Informacion.Idioma.equals("ES")) {
                            // The positive button only dismisses the dialog. The negative button
                            // opens PagosAgregar with the same booking extras that the next
                            // screens receive.
                            alertDialogBuilder.setPositiveButton("De acuerdo", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Informacion.AnalitycsEvento("boton1deacuerdo");
                                    dialog.dismiss();
                                }
                            });
                            alertDialogBuilder.setNegativeButton("Agregar forma de pago", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Informacion.AnalitycsEvento("boton2agregar");
                                    Intent i = new Intent(HotelReservarPagar.this, PagosAgregar.class);
                                    i.putExtra("DataHotel", DataHotel.toString());
                                    i.putExtra("Motivo", Motivo);
                                    i.putExtra("Huespedes", Huespedes.toString());

                                    i.putExtra("FechaCheckin", FechaCheckin.getTime());
                                    i.putExtra("FechaCheckout", FechaCheckout.getTime());
                                    i.putExtra("TotalHabitaciones", TotalHabitaciones);
                                    i.putExtra("HuespedActual", HuespedActual);

                                    i.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
                                    i.putExtra("HuespedesExtras", HuespedesExtras.toString());
                                    i.putExtra("CodigoExclusivo", CodigoExclusivo);

                                    i.putExtra("SubTotal", SubTotal);
                                    i.putExtra("Impuestos", Impuestos);
                                    i.putExtra("Total", Total);
                                    startActivity(i);
                                }
                            });
                            alertDialogBuilder.setMessage("Debes tener registrado un metodo de pago para poder continuar");
                        } else {
                            alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Informacion.AnalitycsEvento("boton1deacuerdo");
                                    dialog.dismiss();
                                }
                            });
                            alertDialogBuilder.setNegativeButton("Add payment method", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Informacion.AnalitycsEvento("boton2agregar");
                                    Intent i = new Intent(HotelReservarPagar.this, PagosAgregar.class);
                                    i.putExtra("DataHotel", DataHotel.toString());
                                    i.putExtra("Motivo", Motivo);
                                    i.putExtra("Huespedes", Huespedes.toString());

                                    i.putExtra("FechaCheckin", FechaCheckin.getTime());
                                    i.putExtra("FechaCheckout", FechaCheckout.getTime());
                                    i.putExtra("TotalHabitaciones", TotalHabitaciones);
                                    i.putExtra("HuespedActual", HuespedActual);

                                    i.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
                                    i.putExtra("HuespedesExtras", HuespedesExtras.toString());
                                    i.putExtra("CodigoExclusivo", CodigoExclusivo);

                                    i.putExtra("SubTotal", SubTotal);
                                    i.putExtra("Impuestos", Impuestos);
                                    i.putExtra("Total", Total);
                                    startActivity(i);
                                }
                            });
                            alertDialogBuilder.setMessage("You must register a payment method to continue");
                        }
                        // Returning right after show means no intent is started here; the user's
                        // choice in the dialog decides what happens next.
                        alertDialogBuilder.create().show();
                        return;
                    } else {
                        i3 = new Intent(HotelReservarPagar.this, HotelReservarPagarAhora.class);
                    }
                }
            } catch (JSONException Ex2) {
                //Error cliente: no screen to go on to
                return;
            }

        } else {
            i3 = new Intent(HotelReservarPagar.this, HotelReservarPagarDestino.class);
        }

        // Every branch that reaches this point shares this block, so each next screen gets
        // identical extras. HuespedActual is passed on as received, not incremented.
        i3.putExtra("DataHotel", DataHotel.toString());
        i3.putExtra("Motivo", Motivo);
        i3.putExtra("Huespedes", Huespedes.toString());

        i3.putExtra("FechaCheckin", FechaCheckin.getTime());
        i3.putExtra("FechaCheckout", FechaCheckout.getTime());
        i3.putExtra("TotalHabitaciones", TotalHabitaciones);
        i3.putExtra("HuespedActual", HuespedActual);

        i3.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
        i3.putExtra("HuespedesExtras", HuespedesExtras.toString());
        i3.putExtra("CodigoExclusivo", CodigoExclusivo);

        i3.putExtra("SubTotal", SubTotal);
        i3.putExtra("Impuestos", Impuestos);
        i3.putExtra("Total", Total);

        startActivity(i3);
    }
}
