/*
 * Collects a card's number, expiry, holder name and CVV, either typed or scanned with card.io, and
 * passes the number, expiry text and holder name to Informacion.AgregarTarjeta when Guardar is
 * pressed. Text watchers cap the number at 16 characters and the CVV at 3, or at 4 when the number
 * starts with 3. Booking state arrives in the launch extras and is kept in fields only so it can
 * be passed on unchanged. While the screen is started, an "AgregarTarjeta" broadcast whose JSON
 * has AGREGADA true shows a confirmation. Its button either reopens HotelReservarPagarAhora with
 * that same booking state or closes this screen when no hotel data came in.
 */
package com.lanlevo.appmovil;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagosAgregar extends ClaseBase {

    private EditText Titular;
    private EditText Vencimiento;
    private EditText Tarjeta;
    private EditText CVV;
    /**
     * Two-digit month and four-digit year of the expiry chosen in the picker dialog; the scan path
     * fills only the Vencimiento text, not these two.
     */
    String MesVencimiento;
    String AnoVencimiento;

    /**
     * Booking state copied from the launch extras in onCreate and forwarded under the same keys to
     * HotelReservarPagarAhora; a non-null DataHotel is what selects that path after a save.
     */
    private JSONObject DataHotel;
    private String Motivo;
    private JSONObject Huespedes;
    private Date FechaCheckin;
    private Date FechaCheckout;
    private int TotalHabitaciones;
    private int HuespedActual;
    private int HabitacionSeleccionada;
    private JSONArray HuespedesExtras;
    private String CodigoExclusivo;
    private float SubTotal;
    private float Impuestos;
    private float Total;

    /**
     * Request code for the card.io scan, matched again in onActivityResult.
     */
    static final int CARDIO_RESPONSE = 10;

    /**
     * The receiver is registered here and removed in onStop, so a save confirmation is only
     * handled while the screen is started; a broadcast sent while it is stopped is not received.
     */
    protected void onStart() {
        super.onStart();
        // 1. Registro de broadcasts que se van a recibir y el método que se va a llamar
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(RecibeNotificaciones, new IntentFilter("AgregarTarjeta"));
    }

    protected void onStop() {
        // 1. Cancelar registro de broadcast
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _contexto, Intent _objetoIntent) {
            // A missing extra, unparsable text, a missing AGREGADA key or a false value all end
            // without a dialog, because the JSONException is swallowed.
            if(_objetoIntent.hasExtra("object"))
            {
                try {
                    JSONObject data = new JSONObject(_objetoIntent.getStringExtra("object"));
                    if(data.getBoolean("AGREGADA")) {
                        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(PagosAgregar.this);
                        // Only the button label follows Informacion.Idioma; both branches share
                        // the same click handling and the same message.
                        if(Informacion.Idioma.equals("ES")) {
                            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Non-null only when onCreate parsed DataHotel from the
                                    // extras. The extras below reuse the keys onCreate read, with
                                    // the dates sent back as epoch milliseconds, and this screen
                                    // is not finished on that branch.
                                    if(DataHotel != null)
                                    {
                                        Intent i = new Intent(PagosAgregar.this, HotelReservarPagarAhora.class);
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
                                    else
                                        finish();
                                }
                            });
                        } else {
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Same forwarding as the Spanish-label branch, so any change
                                    // to these extras has to be made in both.
                                    if(DataHotel != null)
                                    {
                                        Intent i = new Intent(PagosAgregar.this, HotelReservarPagarAhora.class);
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
                                    else
                                        finish();
                                }
                            });
                        }

                        // The message is set once after either branch, so it is the same for both
                        // languages; the title is left blank.
                        builder.setMessage("Tarjeta guardada exitosamente");
                        builder.setTitle("");
                        builder.create().show();
                    }
                }
                catch (JSONException e) {

                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagos_agregar);

        Titular = (EditText)findViewById(R.id.pagos_agregar_titular);
        Vencimiento = (EditText)findViewById(R.id.pagos_agregar_vencimiento);
        // Tapping the expiry field opens a month/year picker, and the picker's callback writes the
        // field.
        Vencimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFragment dialog;
                dialog = new DateFragment(PagosAgregar.this, new DateFragment.OnDateSetListener() {
                    @Override
                    public void onYearMonthSet(int year, int month) {

                        Calendar c = Calendar.getInstance();
                        // On the first of the month, so a shorter month does not roll over on
                        // today's day.
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        // The year and month are applied after the day is pinned. Calendar.MONTH
                        // counts from 0, so year 2027 with month 4 formats as "05/27", with
                        // MesVencimiento "05" and AnoVencimiento "2027".
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);

                        SimpleDateFormat mdformat = new SimpleDateFormat("MM/yy");
                        Vencimiento.setText(mdformat.format(c.getTime()));

                        SimpleDateFormat mdformatMes = new SimpleDateFormat("MM");
                        MesVencimiento = mdformatMes.format(c.getTime());

                        SimpleDateFormat anoformat = new SimpleDateFormat("yyyy");
                        AnoVencimiento = anoformat.format(c.getTime());
                    }
                },
                R.style.MyDialogTheme);
                dialog.show();
            }
        });

        Tarjeta = (EditText)findViewById(R.id.pagos_agregar_tarjeta);
        Tarjeta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int max = 16;

                // Trims anything past 16 characters; a pasted 19-character string keeps its first
                // 16 and the cursor moves to the end. setText fires this watcher again, but the
                // second pass sees length 16 and stops.
                if (Tarjeta.length()>max)
                {
                    Tarjeta.setText(Tarjeta.getText().subSequence(0, max));
                    Tarjeta.setSelection(max);
                }

            }
        });

        CVV = (EditText)findViewById(R.id.pagos_agregar_cvv);
        CVV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int max = 3;

                // The limit is 3 unless the card number already starts with "3", in which case it
                // is 4, so typing "12345" leaves "1234" for such a card. The check runs only when
                // the CVV changes, so editing the number afterwards does not re-trim a CVV already
                // entered.
                if(Tarjeta.length() > 0)
                {
                    String Primero = Tarjeta.getText().subSequence(0, 1).toString();
                    if(Primero.equals("3"))
                        max = 4;
                }

                if (CVV.length()>max)
                {
                    CVV.setText(CVV.getText().subSequence(0, max));
                    CVV.setSelection(max);
                }

            }
        });

        // Extras are optional. With none, every booking field stays null or zero and DataHotel
        // stays null, so the confirmation just closes the screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FechaCheckin = new Date();
            // A missing date key gives -1, so the Date holds an instant of -1 ms rather than being
            // null.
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

            // The three JSON extras are parsed in order; if one is malformed, the ones after it
            // stay null and the exception is swallowed.
            try {
                DataHotel = new JSONObject(extras.getString("DataHotel"));
                Huespedes = new JSONObject(extras.getString("Huespedes"));
                HuespedesExtras = new JSONArray(extras.getString("HuespedesExtras"));
            } catch (JSONException e) {

            }
        }

    }

    public void CapturarTarjeta(View view)
    {
        // Opens card.io with manual entry suppressed and CVV entry required; the result comes back
        // to onActivityResult under CARDIO_RESPONSE.
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        startActivityForResult(scanIntent, CARDIO_RESPONSE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CARDIO_RESPONSE) {
            // resultCode is not checked; the presence of EXTRA_SCAN_RESULT alone decides whether
            // the fields are filled.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                // card.io's formatted number contains spaces, which are removed, so "1234 5678
                // 9012 3456" becomes 16 digits and the number watcher still applies its cap. An
                // expiry of month 3, year 2028 shows as "03/28".
                Tarjeta.setText(scanResult.getFormattedCardNumber().replace(" ", "").trim());
                // MM/yy, as the picker writes it.
                if(scanResult.isExpiryValid())
                    Vencimiento.setText(String.format(Locale.US, "%02d/%02d", scanResult.expiryMonth, scanResult.expiryYear % 100));

                // The CVV is written only when card.io returns one, and a typed value is kept
                // otherwise; the CVV watcher then applies the 3 or 4 limit.
                if(scanResult.cvv != null)
                    CVV.setText(scanResult.cvv);
            }
        }
    }

    /**
     * Opens ModalInfoCVV with no extras and expects no result.
     */
    public void InfoCVV(View view)
    {
        Intent i = new Intent(this, ModalInfoCVV.class);
        startActivity(i);
    }

    /**
     * Checks the number, then the expiry, then the holder, and stops at the first empty one with
     * the same missing-data alert. Only these three texts are passed on.
     */
    public void Guardar(View view)
    {
        if(Tarjeta.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }
            return;
        }

        if(Vencimiento.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }
            return;
        }

        if(Titular.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }
            return;
        }

        // The expiry goes as the displayed MM/yy text, for example "05/27", and the number as
        // typed or scanned.
        Informacion.AgregarTarjeta(Tarjeta.getText().toString(), Vencimiento.getText().toString(), Titular.getText().toString());
    }
}
