/*
 * Lets a signed-in user pay for a hotel reservation now with one of the cards saved in the
 * profile. onCreate unpacks the stay, price and guest data from the launching intent and builds
 * the card list. onStart reloads the saved cards from Informacion.Perfil() and registers a local
 * receiver for "Reservar" broadcasts, which onStop removes. Tapping a row sets
 * TarjetaSeleccionada, which drives the row highlight, the CVV length limit and the card sent by
 * Reservar. Reservar checks the CVV and the selected rate, adds the card id and CVV to a copy of
 * the guest fields and passes everything to Informacion.Reservar; a broadcast marked RESERVADO
 * opens the confirmation modal.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReservarPagarAhora extends ClaseBase {
    private JSONObject                                   DataHotel;
    private int                                          HuespedActual;
    private Date                                         FechaCheckin;
    private Date                                         FechaCheckout;
    private String                                       Motivo;
    private int                                          TotalHabitaciones;
    private JSONObject                                   Huespedes;
    private JSONArray                                    HuespedesExtras;
    private int                                          HabitacionSeleccionada;
    private String                                       CodigoExclusivo;
    private float                                        SubTotal;
    private float                                        Impuestos;
    private float                                        Total;
    private ListView                                     Listado;
    private TextView                                     BtnAgregar;
    private AdaptadorTarjetas                            ListadoItems;
    /**
     * Cards shown by the adapter; while it is null, getCount reports zero rows.
     */
    private JSONArray                                    _DataTarjetas;
    /**
     * Index into both _DataTarjetas and the profile's TARJETAS array; it starts at 0, so the first
     * card is selected and highlighted before any tap.
     */
    private int                                          TarjetaSeleccionada = 0;
    private EditText                                     CVV;
    /**
     * Generated once per activity instance, so every Reservar tap on this screen sends the same
     * token.
     */
    private String                                       TOKEN               = UUID.randomUUID().toString();


    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts reach this screen only while
        // it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("Reservar"));

        // Runs on every start, so the list and the add button refresh after returning from
        // PagosAgregar; it relies on BtnAgregar and ListadoItems having been set in onCreate,
        // which runs first.
        CargaTarjetas();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reservar_pagar_ahora);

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

        // CARGAR EL LISTADO DE TARJETAS
        Listado     = (ListView) findViewById(R.id.hotel_reservar_pagar_ahora_listado);
        ListadoItems = new AdaptadorTarjetas( this );
        Listado.setAdapter( ListadoItems );
        Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redrawing the list moves the highlighted background to the tapped row; CVV text
                // already typed is not re-trimmed until it changes again.
                TarjetaSeleccionada = position;
                ListadoItems.notifyDataSetChanged();
            }
        });

        // AGREGAR
        BtnAgregar = (TextView) findViewById(R.id.hotel_reservar_pagar_ahora_agregar);
        // BLOQUEAR CELDAS A LA 4 SI INICIA EN 3
        CVV = (EditText) findViewById(R.id.hotel_reservar_pagar_ahora_cvv);
        CVV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Three digits by default; a saved card whose number starts with 3 allows four, so
                // five typed digits are cut to four for such a card.
                int LongitudMaxima = 3;
                try {
                    // Reads the card from the profile rather than from _DataTarjetas; on a
                    // JSONException the limit stays at 3.
                    JSONObject  _DataActual = Informacion.Perfil().getJSONArray("TARJETAS").getJSONObject(TarjetaSeleccionada);
                    if ( _DataActual.getString("CardNumber").subSequence(0, 1).toString().equals("3") ) { LongitudMaxima = 4; }
                } catch (JSONException e) {
                }

                // setText fires this watcher again, but the text is then exactly at the limit, so
                // no further trimming happens; setSelection puts the cursor at the end.
                if (CVV.length() > LongitudMaxima) {
                    CVV.setText( CVV.getText().subSequence(0, LongitudMaxima) );
                    CVV.setSelection( LongitudMaxima );
                }
            }
        });
    }
    /**
     * Refreshes the adapter data from the profile's TARJETAS array; if that key is missing, the
     * catch leaves the previous list and button state in place.
     */
    private void CargaTarjetas() {
        try {
            JSONObject  _DataActual = Informacion.Perfil();
            JSONArray   _DataLista = _DataActual.getJSONArray("TARJETAS");

            // At five or more saved cards the add button is hidden.
            if ( _DataLista.length() >= 5 ) {
                BtnAgregar.setVisibility( View.GONE );
            } else {
                BtnAgregar.setVisibility( View.VISIBLE );
            }

            _DataTarjetas = _DataLista;
            ListadoItems.notifyDataSetChanged();
        } catch (JSONException e) {
        }
    }

    /**
     * Works over the outer _DataTarjetas and TarjetaSeleccionada fields instead of holding its own
     * copy, so CargaTarjetas and row taps only need to call notifyDataSetChanged.
     */
    public class AdaptadorTarjetas extends BaseAdapter {

        private Context  context;

        public AdaptadorTarjetas(Context context) {
            this.context = context;
        }

        public int getCount() {
            if ( _DataTarjetas == null ) { return 0; } else {
                return _DataTarjetas.length();
            }

        }

        public Object getItem(int position) {
            try {
                return _DataTarjetas.get(position);
            } catch (JSONException e) {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row through FilaTarjeta on each call, without reusing convertView, and
         * marks it selected when position equals TarjetaSeleccionada.
         */
        public View getView(int position, View convertView, ViewGroup parent){
            View view = null;

            try {
                view = FilaTarjeta(context, parent, _DataTarjetas.getJSONObject(position), position == TarjetaSeleccionada);
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }

            return view;
        }
    }

    // Fila de una tarjeta guardada (también la usa Pagos)
    static View FilaTarjeta(Context context, ViewGroup parent, JSONObject ItemActual, boolean seleccionada) throws JSONException {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_fila_tarjeta, parent, false);

        ImageView       TagImagen         = (ImageView) view.findViewById(R.id.fila_tarjeta_check);
        TextView        TagTerminacion    = (TextView) view.findViewById(R.id.fila_tarjeta_terminacion);
        ImageView       TagTipo       = (ImageView) view.findViewById(R.id.fila_tarjeta_icon);
        LinearLayout    TagFondo       = (LinearLayout ) view.findViewById(R.id.fila_tarjeta_fondo);

        // Shows the last four digits. A 15-digit number uses characters 11–14 and any
        // other length its last four; for example, 16 digits ending in 1234 show "1234".
        if ( ItemActual.getString("CardNumber").length() == 15 ) {
            TagTerminacion.setText( ItemActual.getString("CardNumber").substring(11, 15) );
        } else {
            TagTerminacion.setText( ItemActual.getString("CardNumber").substring(ItemActual.getString("CardNumber").length() - 4) );
        }

        // AMEX
        if ( ItemActual.getString("CardNumber").substring(0, 1).equals("3") ) {
            TagTipo.setImageResource(R.drawable.tarjeta_amex);
        }

        // VISA
        if ( ItemActual.getString("CardNumber").substring(0, 1).equals("4") ) {
            TagTipo.setImageResource(R.drawable.tarjeta_visa);
        }

        // MASTERCARD
        if ( ItemActual.getString("CardNumber").substring(0, 1).equals("5") ) {
            TagTipo.setImageResource(R.drawable.tarjeta_mastercard);
        }

        if ( seleccionada ) {
            TagFondo.setBackgroundResource(R.drawable.fila_tarjeta_bg_on);
        } else {
            TagFondo.setBackgroundResource(R.drawable.fila_tarjeta_bg);
        }

        return view;
    }

    /**
     * After the add-card screen closes, onStart runs CargaTarjetas again, so a newly added card
     * appears in the list.
     */
    public void PagosAgregar(View caller) {
        startActivity( new Intent(HotelReservarPagarAhora.this, PagosAgregar.class) );
    }

    // BOTON INFO TARJETA
    public void InfoMetodoPago(View caller) {
        startActivity( new Intent(HotelReservarPagarAhora.this, ModalPagaAhora.class) );
    }

    public void InfoCVV(View caller) {
        startActivity( new Intent(HotelReservarPagarAhora.this, ModalInfoCVV.class) );
    }

    // ENVIAR EL COBRO
    public void Reservar(View caller) {
        // Only the CVV is checked here; the card comes from the selection, which defaults to the
        // first row.
        if ( CVV.getText().toString().equals("") ) {
            if ( Informacion.Idioma.equals("ES") ) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }

            return;
        }

        Informacion.AnalitycsEvento("boton1pagarreservacion");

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
            // A missing rate block or key throws JSONException, which skips Informacion.Reservar
            // entirely; the amounts actually sent are the SubTotal, Impuestos and Total received
            // in the intent.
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

            JSONArray           DataTarjetas = perfil.getJSONArray("TARJETAS");
            JSONObject          DataTarjeta = DataTarjetas.getJSONObject(TarjetaSeleccionada);

            // TOMAR LA TARJETA SELECCIONADA
            JSONObject      Huespedes2 = new JSONObject( Huespedes.toString());
            Huespedes2.put("tarjeta[boveda]", DataTarjeta.getString("IdCard"));
            Huespedes2.put("tarjeta[cvv]", CVV.getText().toString());

            // Each guest key becomes one form pair; getString turns non-string JSON values into
            // their text.
            List nameValuePairs = new ArrayList<>();
            Iterator<String> keys = Huespedes2.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                nameValuePairs.add( new BasicNameValuePair(key, Huespedes2.getString(key)) );
            }

            // The token, the hotel code and the rate's CodBase identify the booking; dates go
            // through Informacion.FechaATexto and numbers through String.valueOf, so a Total of
            // 1500.5f is sent as "1500.5".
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
                        Intent modal = new Intent(HotelReservarPagarAhora.this, ModalReservacion.class);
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
