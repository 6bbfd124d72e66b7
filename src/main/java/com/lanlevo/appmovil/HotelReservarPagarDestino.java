/*
 * Collects the card details for a hotel booking paid at the destination and submits the
 * reservation. onCreate rebuilds the booking state (dates, room index, totals, hotel and guest
 * JSON) from the Intent extras. It then wires the expiry picker and the length limits on the card
 * and CVV fields, which a card.io scan can also fill through onActivityResult. Reservar checks
 * that all four fields are filled, picks the selected room's rate, merges the card fields into a
 * copy of the guest data and passes everything to Informacion.Reservar. The outcome arrives as a
 * local "Reservar" broadcast, and the receiver registered between onStart and onStop opens
 * ModalReservacion when it reports a booking.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReservarPagarDestino extends  ClaseBase
{
    /**
     * Request code that onActivityResult compares against to recognise the card.io scan started by
     * CapturarTarjeta.
     */
    static final int CARDIO_RESPONSE = 10;
    private String CodigoExclusivo;
    private int HabitacionSeleccionada;
    private String Motivo;
    private int TotalHabitaciones;
    /**
     * Check-in and check-out instants rebuilt from millisecond extras and converted to text by
     * Informacion.FechaATexto when the request is built.
     */
    private Date FechaCheckin;
    private Date FechaCheckout;

    /**
     * Hotel JSON from the extras; it supplies the rate arrays, the hotel code and the currency
     * passed to the confirmation modal.
     */
    private JSONObject DataHotel;
    /**
     * Guest data as a flat JSON object; Reservar copies it and adds the card fields before turning
     * each key into a form parameter.
     */
    private JSONObject Huespedes;
    private JSONArray HuespedesExtras;

    private int HuespedActual;
    private float SubTotal;
    private float Impuestos;
    private float Total;
    private EditText Titular;
    private EditText Tarjeta;
    private EditText Vencimiento;
    private EditText CVV;


    /**
     * Expiry month as two digits and year as four, set either by the month picker or by a card
     * scan; they stay null until one of those runs, and Reservar sends them as they are.
     */
    String MesVencimiento;
    String AnoVencimiento;

    /**
     * Random identifier created once per activity instance and passed as the first argument of
     * Informacion.Reservar.
     */
    private String TOKEN = UUID.randomUUID().toString();

    protected void onStart()
    {
        super.onStart();
        // Registered in onStart and removed in onStop, so reservation results are handled only
        // while this screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones,new IntentFilter("Reservar"));
    }

    protected void onStop()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    /**
     * The payload is a JSON string in the "object" extra. When RESERVADO is true, the RESERVACION
     * object and the hotel's currency go to ModalReservacion. A false flag, a missing extra or
     * malformed JSON leaves the screen unchanged.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.hasExtra("object"))
            {
                try {

                    JSONObject Datos = new JSONObject(intent.getStringExtra("object"));

                    if(Datos.getBoolean("RESERVADO") == true)
                    {
                        //Lanzamos el modal
                        Intent i = new Intent(HotelReservarPagarDestino.this, ModalReservacion.class);
                        i.putExtra("reservacion",Datos.getJSONObject("RESERVACION").toString());
                        i.putExtra("moneda",DataHotel.getString("moneda"));
                        startActivity(i);
                    }

                } catch (JSONException e) {}

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reservar_pagar_destino);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // When a date extra is absent the Date holds -1 ms rather than being null.
            FechaCheckin = new Date();
            FechaCheckin.setTime(extras.getLong("FechaCheckin",-1));

            FechaCheckout = new Date();
            FechaCheckout.setTime(extras.getLong("FechaCheckout",-1));

            Motivo = extras.getString("Motivo");
            TotalHabitaciones = extras.getInt("TotalHabitaciones");

            HuespedActual = extras.getInt("HuespedActual");
            HabitacionSeleccionada = extras.getInt("HabitacionSeleccionada");
            CodigoExclusivo = extras.getString("CodigoExclusivo");



            // The totals arrive already computed by the previous screen, and Reservar sends them
            // unchanged.
            SubTotal = extras.getFloat("SubTotal");
            Impuestos = extras.getFloat("Impuestos");
            Total = extras.getFloat("Total");


            // If one JSON string fails to parse, the ones after it are not read and their fields
            // stay null.
            try {
                DataHotel = new JSONObject(extras.getString("DataHotel"));

                Huespedes = new JSONObject(extras.getString("Huespedes"));

                HuespedesExtras = new JSONArray(extras.getString("HuespedesExtras"));

            } catch (JSONException e) {}

        }

        Titular = (EditText)findViewById(R.id.hotel_reservar_pagar_destino_titular);

        this.Vencimiento = (EditText)findViewById(R.id.hotel_reservar_pagar_destino_vencimiento);
        // Tapping the expiry field opens a year-month picker; the choice is shown as MM/yy and
        // also stored split into MesVencimiento and AnoVencimiento for the request.
        this.Vencimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                DateFragment dialog  = new DateFragment( HotelReservarPagarDestino.this,  new DateFragment.OnDateSetListener()
                {
                    @Override
                    public void onYearMonthSet(int year, int month)
                    {
                        // Year and month are set on the first of the month, so a shorter month
                        // does not roll over on today's day. Calendar.MONTH is 0-based: month 5
                        // formats as "06".
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.DAY_OF_MONTH,1);
                        c.set(Calendar.YEAR,year);
                        c.set(Calendar.MONTH,month);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy");
                        Vencimiento.setText(dateFormat.format(c.getTime()));

                        dateFormat = new SimpleDateFormat("MM");
                        MesVencimiento = dateFormat.format(c.getTime());

                        // The displayed text keeps a two-digit year, while AnoVencimiento keeps
                        // all four digits.
                        dateFormat = new SimpleDateFormat("yyyy");
                        AnoVencimiento = dateFormat.format(c.getTime());

                    }
                },R.style.MyDialogTheme);

                dialog.show();
            }
        });


        Tarjeta = (EditText)findViewById(R.id.hotel_reservar_pagar_destino_tarjeta);
        // Caps the card number at 16 characters: longer text is cut back and the cursor is moved
        // to the end.
        Tarjeta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(Tarjeta.length() > 16)
                {
                    // setText re-enters this watcher, but the second pass sees 16 characters and
                    // stops, so there is no loop.
                    Tarjeta.setText(Tarjeta.getText().subSequence(0,16));
                    Tarjeta.setSelection(16);
                }

            }
        });


        CVV = (EditText)findViewById(R.id.hotel_reservar_pagar_destino_cvv);
        // Limits the CVV to 3 characters, or to 4 when the card number starts with 3; the limit is
        // re-evaluated whenever the CVV text changes.
        CVV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(Tarjeta.length() > 0)
                {
                    Log.d("TARJETA",Tarjeta.getText().subSequence(0,1).toString());
                }

                // Example: a card starting with "3" trims a CVV of "12345" to "1234", while a card
                // starting with "4" trims it to "123".
                int maximo = 3;

                if(Tarjeta.length() > 0 )
                {
                    if( Tarjeta.getText().subSequence(0,1).toString().equals("3")){
                        maximo = 4;
                    }
                }

                if(CVV.length() > maximo)
                {
                    CVV.setText(CVV.getText().subSequence(0,maximo));
                    CVV.setSelection(maximo);
                }

            }
        });


    }

    /**
     * Starts the card.io scanner with manual entry suppressed and the CVV required; the result
     * comes back to onActivityResult under CARDIO_RESPONSE.
     */
    public void CapturarTarjeta(View v)
    {
        Intent intent = new Intent(this, CardIOActivity.class)
                .putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true)
                .putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO,true)
                .putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_CVV,true);

        startActivityForResult(intent, CARDIO_RESPONSE);
    }

    // This method is called automatically when the other activity finishes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult( requestCode, resultCode, data );

        // A result without scan data leaves all fields unchanged.
        if ( requestCode == CARDIO_RESPONSE) {
            if(data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
            {
                CreditCard result = data.getParcelableExtra( CardIOActivity.EXTRA_SCAN_RESULT );

                // Spaces are stripped from the formatted number so that it fits the 16-character
                // limit of the Tarjeta watcher; "4111 1111 1111 1111" becomes 16 digits.
                Tarjeta.setText(result.getFormattedCardNumber().replace(" ","").trim());

                if(result.isExpiryValid()){
                    // The field shows the month and year exactly as delivered, while
                    // MesVencimiento is zero-padded, so month 3 is stored as "03".
                    Vencimiento.setText(result.expiryMonth + "/" + result.expiryYear);
                    MesVencimiento = String.format(Locale.US, "%02d", result.expiryMonth);
                    AnoVencimiento = String.valueOf(result.expiryYear);
                }

                if(result.cvv != null){
                    // Setting the CVV triggers its watcher, which trims it to 3 or 4 characters
                    // based on the card number set just above; that is why the card number is set
                    // first.
                    CVV.setText(result.cvv);
                }

            }
        }

    }


    /**
     * Opens the explanation of paying at the destination; no data is passed.
     */
    public void InfoMetodoPago(View v){
        startActivity(new Intent(this, ModalPagaDestino.class));
    }

    /**
     * Opens the explanation of the security code; no data is passed.
     */
    public void InfoCVV(View v){
        startActivity(new Intent(this, ModalInfoCVV.class));
    }


    /**
     * Each empty field shows the same missing-data alert, in Spanish when Informacion.Idioma is
     * "ES" and in English otherwise, and returns before any request is built. The checks run in
     * this order: card, expiry, holder, CVV.
     */
    public void Reservar(View v)
    {
        if(Tarjeta.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES"))
            {
                Informacion.Alerta("Lo sentimos. Faltan datos","");
            }
            else
            {
                Informacion.Alerta("We are sorry! Some information is missing","");
            }

            return;
        }

        if(Vencimiento.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES"))
            {
                Informacion.Alerta("Lo sentimos. Faltan datos","");
            }
            else
            {
                Informacion.Alerta("We are sorry! Some information is missing","");
            }

            return;
        }

        if(Titular.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES"))
            {
                Informacion.Alerta("Lo sentimos. Faltan datos","");
            }
            else
            {
                Informacion.Alerta("We are sorry! Some information is missing","");
            }

            return;
        }

        if(CVV.getText().toString().equals(""))
        {
            if(Informacion.Idioma.equals("ES"))
            {
                Informacion.Alerta("Lo sentimos. Faltan datos","");
            }
            else
            {
                Informacion.Alerta("We are sorry! Some information is missing","");
            }

            return;
        }



        // A missing key in the profile, the rates or the guest JSON ends the method in the catch
        // below, with no request and no alert.
        try
        {

            String TarifaRAC = "";
            String SubtotalRAC = "";
            String ImpuestoRAC = "";


            JSONArray tarifas;
            // Profiles whose CITYPREMIOS is "SI" read rates from tarifascp and all others from
            // tarifas; HabitacionSeleccionada indexes whichever array is chosen.
            if (Informacion.Perfil().getString("CITYPREMIOS").equals("SI"))
            {
                tarifas = DataHotel.getJSONArray("tarifascp");
            }
            else
            {
                tarifas = DataHotel.getJSONArray("tarifas");
            }


            JSONObject habitacion = tarifas.getJSONObject(HabitacionSeleccionada);

            // The promotional rate takes precedence over the web rate whenever the room has one.
            if (habitacion.has("tarifa_promocion"))
            {
                JSONObject Tarifa = habitacion.getJSONObject("tarifa_promocion");

                SubtotalRAC = Tarifa.getString("subtotal");
                ImpuestoRAC = Tarifa.getString("impuestos");
                TarifaRAC = Tarifa.getString("tarifa");
            }
            else
            {
                JSONObject Tarifa = habitacion.getJSONObject("tarifa_web");

                SubtotalRAC = Tarifa.getString("subtotal");
                ImpuestoRAC = Tarifa.getString("impuestos");
                TarifaRAC = Tarifa.getString("tarifa");
            }


            // Copying through toString keeps the stored Huespedes free of the card fields.
            JSONObject POST = new JSONObject(Huespedes.toString());
            
            // Card keys use bracket form, such as tarjeta[NumeroTarjeta], next to the guest keys;
            // put replaces any guest key with the same name.
            POST.put("tarjeta[AnoVencimiento]", AnoVencimiento);
            POST.put("tarjeta[MesVencimiento]", MesVencimiento);
            POST.put("tarjeta[NombreTarjeta]", Titular.getText().toString());
            POST.put("tarjeta[NumeroTarjeta]", Tarjeta.getText().toString());
            POST.put("tarjeta[CodigoSeguridad]", CVV.getText().toString());

            List<NameValuePair> param = new ArrayList<NameValuePair>();

            // Each key becomes one name-value pair whose value is read as a string, in the
            // JSONObject's key iteration order.
            Iterator<?> it = POST.keys();

            while (it.hasNext())
            {
                String key = (String) it.next();
                param.add(new BasicNameValuePair(key, POST.getString(key)));
            }

            // The amounts are sent as String.valueOf of the floats, so 1250.5f becomes "1250.5".
            // Nothing is returned here; this screen reacts only to the Reservar broadcast.
            Informacion.Reservar
                    (
                            TOKEN,
                            DataHotel.getString("codigo"),
                            habitacion.getString("CodBase"),
                            String.valueOf(SubTotal),
                            String.valueOf(Impuestos),
                            String.valueOf(Total),
                            Informacion.FechaATexto(FechaCheckin),
                            Informacion.FechaATexto(FechaCheckout),
                            String.valueOf(TotalHabitaciones),
                            this.CodigoExclusivo,
                            param,
                            HuespedesExtras,
                            Motivo
                    );


        }
        catch (JSONException e)
        {
        }
    }
}
