/*
 * Lists the hotels found for a search text between a check-in and a check-out date, both received
 * as extras. onCreate sends the search through Informacion.BuscarHoteles; the reply comes back as
 * a local "BuscarHoteles" broadcast, which builds one FilaHotel row per hotel and has each row
 * request its own rate. Each rate reply comes back as a "BuscarTarifa" broadcast and is handed to
 * the row whose hotel code matches. Dates are changed through Calendario with
 * startActivityForResult, and every accepted change makes all rows request their rates again.
 */
package com.lanlevo.appmovil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscadorHoteles extends ClaseBase{

    private String TextoBusqueda;
    /**
     * Kept as epoch milliseconds from the extras; a missing extra gives -1.
     */
    private Date FechaCheckin;
    private Date FechaCheckout;

    private TextView Titulo;
    private TextView InicioFecha;
    private TextView FinFecha;

    private ListView Listado;
    private AdaptadorBuscarHoteles ListadoItems;
    /**
     * Raw hotel list from the last "BuscarHoteles" reply; FilasHotel holds its rows in the same
     * order, so one position indexes both.
     */
    private JSONArray Hoteles;

    private ArrayList<FilaHotel> FilasHotel = new ArrayList<>();

    protected void onStart() {
        super.onStart();

        // One receiver serves both actions, so the single unregisterReceiver in onDestroy removes
        // it for both filters. A later onStart drops the earlier registrations first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("BuscarHoteles"));
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("BuscarTarifa"));
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador_hoteles);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FechaCheckin = new Date();    FechaCheckin.setTime(extras.getLong("FechaCheckin", -1));
            FechaCheckout = new Date();  FechaCheckout.setTime(extras.getLong("FechaCheckout", -1));
            TextoBusqueda = extras.getString("TextoBusqueda");
        }

        Titulo = (TextView) findViewById(R.id.buscador_hoteles_titulo);
        InicioFecha = (TextView) findViewById(R.id.buscador_hoteles_inicio_fecha);
        FinFecha = (TextView) findViewById(R.id.buscador_hoteles_fin_fecha);

        Titulo.setText(TextoBusqueda);
        TextoFechas();


        ListadoItems = new AdaptadorBuscarHoteles(this);
        Listado = (ListView) findViewById(R.id.buscador_hoteles_listado);
        Listado.setAdapter(ListadoItems);

        Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject Hotel = Hoteles.getJSONObject(position);
                    // Only rows that report an available rate open the hotel screen; taps on the
                    // other rows do nothing.
                    if (FilasHotel.get(position).TarifaDisponible()) {
                        Informacion.AnalitycsEvento("busquedaHotelP9");
                        Intent VerHotel = new Intent(BuscadorHoteles.this, Hotel.class);
                        VerHotel.putExtra("CodigoHotel",  Hotel.getString("codigo"));
                        VerHotel.putExtra("MarcaHotel",  Hotel.getString("marca"));
                        VerHotel.putExtra("FechaCheckin", FechaCheckin.getTime());
                        VerHotel.putExtra("FechaCheckout",  FechaCheckout.getTime());
                        // The hotel screen can return asking for a date change, which
                        // onActivityResult handles under MODIFICA_FECHAS.
                        startActivityForResult(VerHotel, Home.MODIFICA_FECHAS);
                    }
                } catch (JSONException ignored) {
                }
            }
        });

        // Accents are stripped as in the autocomplete screen, so "Mérida" is sent as "Merida".
        String Norm = Normalizer.normalize(TextoBusqueda, Normalizer.Form.NFD);
        String Texto = Norm.replaceAll("[^\\p{ASCII}]", "");
        Informacion.BuscarHoteles(Texto, Informacion.FechaATexto(FechaCheckin), Informacion.FechaATexto(FechaCheckout), true);
    }

    public class AdaptadorBuscarHoteles extends BaseAdapter {

        private Context context;

        public AdaptadorBuscarHoteles(final Context context ) {
            super();
            this.context = context;
        }

        public int getCount() {
            if (Hoteles == null){
                return 0;
            }
            return Hoteles.length();
        }

        public Object getItem(int position) {
            try {
                return Hoteles.get(position);
            } catch (JSONException ignored) {
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the prebuilt row and ignores convertView, so each row keeps its own state, such
         * as a rate already shown.
         */
        public View getView(int position, View convertView, ViewGroup parent)  {
            return FilasHotel.get(position);
        }
    }


    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A rate reply is applied only when its HOTELES array holds exactly one hotel, and it
            // goes to every row whose CodigoHotel equals that hotel's "codigo".
            if (intent.getAction().equals("BuscarTarifa")) {
                if (intent.hasExtra("object")) {
                    // Run through runOnUiThread because MostrarTarifa changes row views.
                    runOnUiThread(new Runnable() {
                        public void run(){
                            try {
                                JSONObject response = new JSONObject(intent.getStringExtra("object"));
                                JSONArray Hoteles = response.getJSONArray("HOTELES");
                                if (Hoteles.length() ==1) {
                                    JSONObject Hotel = Hoteles.getJSONObject(0);
                                    for (FilaHotel Fila : FilasHotel) {
                                        if (Fila.CodigoHotel.equals(Hotel.getString("codigo"))) {
                                            Fila.MostrarTarifa(response);
                                        }
                                    }
                                }
                            }
                            catch (JSONException ignored) { }
                        }
                    });
                }
            }


            // A new result replaces Hoteles and rebuilds every row, and each new row starts its
            // own rate request for the current dates, whose answers arrive later as
            // "BuscarTarifa".
            if ((intent.getAction().equals("BuscarHoteles")) && (intent.hasExtra("object"))){
                Informacion.AnalitycsEvento("search");
                try {
                    JSONObject response = new JSONObject(intent.getStringExtra("object"));
                    Hoteles = response.getJSONArray("HOTELES");

                    // Cleared before the rebuild so that row i again belongs to Hoteles entry i.
                    FilasHotel.clear();
                    for (int i = 0; i < Hoteles.length(); i++) {
                        JSONObject Hotel = Hoteles.getJSONObject(i);
                        FilaHotel FilaHotel = new FilaHotel(BuscadorHoteles.this);
                        FilaHotel.DatosHotel(Hotel);
                        FilaHotel.BuscarDisponibilidad(Informacion.FechaATexto(FechaCheckin), Informacion.FechaATexto(FechaCheckout));
                        FilasHotel.add(FilaHotel);
                    }

                    ListadoItems.notifyDataSetChanged();
                }
                catch (JSONException ignored) {
                }
            }


        }
    };



    /**
     * Shows the first three letters (or fewer, when the name is shorter) of the long month name in
     * the device locale plus the day of month, for example "Jan 5", or "1月 5" in Japanese.
     */
    public void TextoFechas(){
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(FechaCheckin);
        String dia = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        InicioFecha.setText(String.format("%.3s", dia) + " " + FechaCheckin.getDate());

        calendar.setTime(FechaCheckout);
        dia = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        FinFecha.setText(String.format("%.3s", dia) + " " + FechaCheckout.getDate());
    }

    public void FechaCheckIn(View v){
        Intent intent = new Intent(BuscadorHoteles.this, Calendario.class);
        // Check-in can start no earlier than now; check-out's minimum is the check-in, so the pair
        // cannot be picked out of order.
        intent.putExtra("minimo", new Date().getTime());
        intent.putExtra("actual", FechaCheckin.getTime());
        intent.putExtra("LABEL", "Llegada");
        startActivityForResult(intent, Calendario.CALENDARIO_CHECKIN);
    }

    public void FechaCheckOut(View v){
        Intent intent = new Intent(BuscadorHoteles.this, Calendario.class);
        intent.putExtra("minimo", FechaCheckin.getTime());
        intent.putExtra("actual", FechaCheckout.getTime());
        intent.putExtra("LABEL", "Salida");
        startActivityForResult(intent, Calendario.CALENDARIO_CHECKOUT);
    }


    @Override protected void onActivityResult(final int requestCode, int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or hotel screen leaves both dates and the rows as they were.
        if (resultCode == RESULT_OK) {

            if (requestCode==Calendario.CALENDARIO_CHECKIN) {
                FechaCheckin.setTime(data.getLongExtra("fecha", -1));

                // A check-out earlier than the new check-in is moved to the following day, and the
                // check-out picker opens at once so the pair stays ordered; row rates are then
                // refreshed once a check-out is picked (request 2), else right here.
                if (FechaCheckout.getTime()<FechaCheckin.getTime()) {
                    // Example: check-in moved to the 10th while check-out is the 8th; check-out
                    // becomes the 11th, and the picker opens at the 11th with the 10th as its
                    // minimum.
                    Calendar c = Calendar.getInstance();
                    c.setTime(FechaCheckin);
                    c.add(Calendar.DATE, 1);
                    FechaCheckout = c.getTime();
                    FechaCheckOut(null);
                } else {
                    for (FilaHotel Item: FilasHotel){
                        Item.BuscarDisponibilidad(Informacion.FechaATexto(FechaCheckin), Informacion.FechaATexto(FechaCheckout));
                    }
                }
                TextoFechas();
            }

            if (requestCode==Calendario.CALENDARIO_CHECKOUT) {
                FechaCheckout.setTime(data.getLongExtra("fecha", -1));
                TextoFechas();

                for (FilaHotel Item: FilasHotel){
                    Item.BuscarDisponibilidad(Informacion.FechaATexto(FechaCheckin), Informacion.FechaATexto(FechaCheckout));
                }
            }

            // A reply whose "CALENDARIO" extra is "CHECKIN" opens the check-in picker; any other
            // value, or none, opens the check-out picker.
            if (requestCode==Home.MODIFICA_FECHAS) {
                String Action = data.getStringExtra("CALENDARIO");
                if ((Action != null) && (Action.equals("CHECKIN"))) {
                    FechaCheckIn(null);
                } else {
                    FechaCheckOut(null);
                }
            }
        }
    }

}
