/*
 * Lets a guest with no saved cards pay for a hotel reservation now by typing or scanning a card.
 * onCreate unpacks the same stay, price and guest extras as the saved-card screen and wires up the
 * form: a month-year picker for the expiry, a 16-character cap on the number, and a CVV cap that
 * depends on the number's first digit. CapturarTarjeta launches card.io, and onActivityResult
 * fills the number, expiry and CVV from its result. Reservar requires every field, checks the
 * selected rate, adds the card fields to a copy of the guest data and passes it all to
 * Informacion.Reservar; while the screen is started, a "Reservar" broadcast marked RESERVADO opens
 * the confirmation modal.
 */
package com.lanlevo.appmovil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReservarPagarAhoraInvitado extends ClaseBase {
    /**
     * Request code that onActivityResult matches to recognise the card.io result.
     */
    static final    int                                 CARDIO_RESPONSE = 10;

    private JSONObject                                  DataHotel;
    private int                                         HuespedActual;
    private Date                                        FechaCheckin;
    private Date                                        FechaCheckout;
    private String                                      Motivo;
    private int                                         TotalHabitaciones;
    private JSONObject                                  Huespedes;
    private JSONArray                                   HuespedesExtras;
    private int                                         HabitacionSeleccionada;
    private String                                      CodigoExclusivo;
    private float                                       SubTotal;
    private float                                       Impuestos;
    private float                                       Total;
    private EditText                                    Titular;
    private EditText                                    Vencimiento;
    private EditText                                    Tarjeta;
    private EditText                                    CVV;
    /**
     * Generated once per activity instance, so repeated Reservar taps on this screen send the same
     * token.
     */
    private String                                      TOKEN               = UUID.randomUUID().toString();


    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts reach this screen only while
        // it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("Reservar"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reservar_pagar_ahora_invitado);

        // TOMAR Y GUARDAR LOS DATOS QUE NOS ENVIAN A ESTA PANTALLA
        Bundle     parametros = getIntent().getExtras();
        if(parametros != null) {
            // A missing extra falls back to -1, giving a Date one millisecond before the epoch
            // rather than null.
            FechaCheckin = new Date(); FechaCheckin.setTime(parametros.getLong("FechaCheckin", -1));
            FechaCheckout = new Date(); FechaCheckout.setTime(parametros.getLong("FechaCheckout", -1));
            Motivo = parametros.getString("Motivo");
            TotalHabitaciones = parametros.getInt("TotalHabitaciones");
            HuespedActual = parametros.getInt("HuespedActual");
            HabitacionSeleccionada = parametros.getInt("HabitacionSeleccionada");
            CodigoExclusivo = parametros.getString("CodigoExclusivo");
            SubTotal = parametros.getFloat("SubTotal");
            Impuestos = parametros.getFloat("Impuestos");
            Total = parametros.getFloat("Total");

            try {
                // A parse failure skips the remaining assignments, so a bad DataHotel also leaves
                // Huespedes and HuespedesExtras unset.
                DataHotel = new JSONObject( parametros.getString("DataHotel") );
                Huespedes = new JSONObject( parametros.getString("Huespedes") );
                HuespedesExtras = new JSONArray( parametros.getString("HuespedesExtras") );
            } catch (JSONException e) {
            }
        }

        // TARJETA
        Titular = (EditText) findViewById(R.id.hotel_reservar_pagar_destino_titular);
        Vencimiento = (EditText) findViewById(R.id.hotel_reservar_pagar_destino_vencimiento);
        // Tapping the expiry field opens the year-month picker; its callback writes both the
        // visible text and the two fields that Reservar sends.
        Vencimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View caller) {
                // month is passed to Calendar.MONTH, so it is treated as zero-based.
                final DateFragment _DataFragmentMonth = new DateFragment(HotelReservarPagarAhoraInvitado.this, new DateFragment.OnDateSetListener() {
                    @Override
                    public void onYearMonthSet(int year, int month) {
                        Calendar cal = Calendar.getInstance();
                        // On the first of the month, so a shorter month does not roll over on
                        // today's day.
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);

                        // LA VISTA QUEDA MM/AA PERO SE GUARDAN EL MES Y EL AÑO COMPLETO
                        SimpleDateFormat s = new SimpleDateFormat("MM/yy");
                        Vencimiento.setText( s.format(cal.getTime()) );

                        s = new SimpleDateFormat("MM");
                        MesVencimiento = s.format(cal.getTime());

                        s = new SimpleDateFormat("yyyy"); // A FULL AÑO
                        AnoVencimiento = s.format(cal.getTime());
                    }
                }, R.style.MyDialogTheme);

                _DataFragmentMonth.show();
            }
        });
        Tarjeta = (EditText) findViewById(R.id.hotel_reservar_pagar_destino_tarjeta);
        Tarjeta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Caps the number at 16 characters; a longer pasted or scanned number is cut to
                // its first 16 and the cursor moves to the end, and the resulting setText
                // re-enters the watcher already at the limit.
                final int LongitudMaxima = 16;
                if (Tarjeta.length() > LongitudMaxima) {
                    Tarjeta.setText( Tarjeta.getText().subSequence(0, LongitudMaxima) );
                    Tarjeta.setSelection( LongitudMaxima );
                }
            }
        });
        CVV = (EditText) findViewById(R.id.hotel_reservar_pagar_destino_cvv);
        CVV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Three CVV digits unless the card number field starts with 3, in which case four;
                // while the number field is empty the limit stays at 3.
                int LongitudMaxima = 3;

                // DEFINIR SI ES AMEX
                if ( Tarjeta.length() > 0 ) {
                    Log.d("TARJETA", Tarjeta.getText().subSequence(0, 1).toString());
                }
                if ( Tarjeta.length() > 0 ) {
                    if ( Tarjeta.getText().subSequence(0, 1).toString().equals("3") ) {
                        LongitudMaxima = 4;
                    }
                }

                // setText fires this watcher again, but the text is then at the limit, so it stops
                // there; setSelection puts the cursor at the end.
                if (CVV.length() > LongitudMaxima) {
                    CVV.setText( CVV.getText().subSequence(0, LongitudMaxima) );
                    CVV.setSelection( LongitudMaxima );
                }
            }
        });
    }


    /**
     * Starts card.io's scanner with manual entry suppressed and the CVV required; the result comes
     * back to onActivityResult under CARDIO_RESPONSE.
     */
    public void CapturarTarjeta(View caller) {
        Intent        scanIntent = new Intent(HotelReservarPagarAhoraInvitado.this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);

        startActivityForResult(scanIntent, CARDIO_RESPONSE);
    }

    /**
     * Month and four-digit year sent with the card; they stay null until the picker or a valid
     * scan sets them, and text typed directly into Vencimiento never changes them.
     */
    String MesVencimiento;
    String AnoVencimiento;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, and scans that return no data or no scan result, are ignored.
        if ( (requestCode == CARDIO_RESPONSE) && (data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT) ) {
            CreditCard result = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            // Spaces in the formatted number are removed, so "1234 5678 9012 3456" becomes
            // "1234567890123456"; setting the text runs the 16-character watcher.
            Tarjeta.setText( result.getFormattedCardNumber().replace(" ", "").trim() );
            // Expiry is filled only when card.io reports it valid: the visible field, and
            // MesVencimiento and AnoVencimiento as the picker sets them.
            if ( result.isExpiryValid() ) {
                // The visible text here uses the unpadded month and full year, so month 3 and year
                // 2027 show "3/2027", while MesVencimiento becomes "03" and AnoVencimiento "2027".
                Vencimiento.setText( result.expiryMonth + "/" + result.expiryYear );
                MesVencimiento = String.format(Locale.US, "%02d", result.expiryMonth);
                AnoVencimiento = String.valueOf(result.expiryYear);
            }
            // Setting the CVV runs its watcher, which uses the number just written to choose a 3-
            // or 4-digit limit.
            if ( result.cvv != null ) { CVV.setText( result.cvv ); }
        }
    }

    public void InfoMetodoPago(View caller) {
        startActivity( new Intent(HotelReservarPagarAhoraInvitado.this, ModalPagaAhora.class) );
    }

    public void InfoCVV(View caller) {
        startActivity( new Intent(HotelReservarPagarAhoraInvitado.this, ModalInfoCVV.class) );
    }

    // ENVIAR EL COBRO
    public void Reservar(View caller) {
        // Fields are checked in the order number, expiry, holder, CVV; the first empty one shows
        // the missing-data alert in the current language and stops the booking.
        if ( Tarjeta.getText().toString().equals("") ) {
            if ( Informacion.Idioma.equals("ES") ) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }

            return;
        }
        if ( Vencimiento.getText().toString().equals("") ) {
            if ( Informacion.Idioma.equals("ES") ) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }

            return;
        }
        if ( Titular.getText().toString().equals("") ) {
            if ( Informacion.Idioma.equals("ES") ) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }

            return;
        }
        if ( CVV.getText().toString().equals("") ) {
            if ( Informacion.Idioma.equals("ES") ) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }

            return;
        }

        try {
            JSONObject          perfil = Informacion.Perfil();
            JSONArray           Tarifas;
            JSONObject          web;

            // Profiles with CITYPREMIOS set to SI are priced from tarifascp, all others from
            // tarifas; HabitacionSeleccionada indexes whichever list is chosen.
            if ( perfil.getString("CITYPREMIOS").equals("SI") ) {
                Tarifas = DataHotel.getJSONArray("tarifascp");
            } else {
                Tarifas = DataHotel.getJSONArray("tarifas");
            }

            // SE LEEN SUBTOTAL, IMPUESTOS Y TARIFA SOLO PARA VALIDAR QUE EXISTAN
            JSONObject              Tarifa = Tarifas.getJSONObject(HabitacionSeleccionada);
            // A missing rate block or key throws JSONException, which skips Informacion.Reservar;
            // the amounts sent are the SubTotal, Impuestos and Total received in the intent.
            if ( Tarifa.has("tarifa_promocion") ) {
                // EVALUA PROMOCIONES
                web = Tarifa.getJSONObject("tarifa_promocion");

                web.getString("subtotal");
                web.getString("impuestos");
                web.getString("tarifa");
            } else {
                // EVALUA TARIFA WEB
                web = Tarifa.getJSONObject("tarifa_web");

                web.getString("subtotal");
                web.getString("impuestos");
                web.getString("tarifa");
            }

            // FORMULARLIO DE TARJETA PARA INVITADO
            JSONObject      Huespedes2 = new JSONObject( Huespedes.toString());
            // These are null when the expiry was typed rather than picked or scanned; org.json's
            // put with a null value removes the key instead of storing it.
            Huespedes2.put("tarjeta[AnoVencimiento]", AnoVencimiento);
            Huespedes2.put("tarjeta[MesVencimiento]", MesVencimiento);
            Huespedes2.put("tarjeta[NombreTarjeta]", Titular.getText().toString());
            Huespedes2.put("tarjeta[NumeroTarjeta]", Tarjeta.getText().toString());
            Huespedes2.put("tarjeta[CodigoSeguridad]", CVV.getText().toString());
            // Marks the request as a guest pay-now booking, whereas the saved-card screen sends
            // only tarjeta[boveda] and tarjeta[cvv].
            Huespedes2.put("tarjeta[pagaahorainvitado]", "SI");

            // Each guest and card key becomes one form pair; getString turns non-string JSON
            // values into their text.
            List nameValuePairs = new ArrayList<>();
            Iterator<String> keys = Huespedes2.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                nameValuePairs.add( new BasicNameValuePair(key, Huespedes2.getString(key)) );
            }

            // The token, the hotel code and the rate's CodBase identify the booking; dates go
            // through Informacion.FechaATexto and numbers through String.valueOf, so a SubTotal of
            // 1200.0f is sent as "1200.0".
            Informacion.Reservar(
                TOKEN,
                DataHotel.getString("codigo"),
                Tarifa.getString("CodBase"),
                String.valueOf(SubTotal),
                String.valueOf(Impuestos),
                String.valueOf(Total),
                Informacion.FechaATexto(FechaCheckin),
                Informacion.FechaATexto(FechaCheckout),
                String.valueOf(TotalHabitaciones),
                CodigoExclusivo,
                nameValuePairs,
                HuespedesExtras,
                Motivo );
        } catch (JSONException e) {
        }
    }

    // RECIBE NOTIFICACIONES DE LAS RESEVACIONES
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an object extra, or with RESERVADO false, leaves the screen as
            // it is.
            if (intent.hasExtra("object")) {
                try {
                    JSONObject objeto = new JSONObject(intent.getStringExtra("object"));

                    if ( objeto.getBoolean("RESERVADO") ) {
                        // The modal receives the RESERVACION object as JSON text, plus the hotel's
                        // currency taken from DataHotel.
                        Intent modal = new Intent(HotelReservarPagarAhoraInvitado.this, ModalReservacion.class);
                        modal.putExtra("reservacion", objeto.getJSONObject("RESERVACION").toString());
                        modal.putExtra("moneda", DataHotel.getString("moneda"));
                        startActivity( modal );
                    }

                } catch (JSONException e) {
                }
            }
        }
    };
}
