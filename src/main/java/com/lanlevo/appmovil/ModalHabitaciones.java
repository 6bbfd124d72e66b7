/*
 * Lists the rooms of a hotel from the rate array passed in the intent, marks the one currently
 * chosen, and returns the tapped row's index as the result. Each row shows the room name and the
 * price from Precio, a static method also usable outside the list. The inner adapter reads the
 * Tarifas and TarifaSeleccionada fields that onCreate fills before setting it.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room picker, asked by Hotel (request 4) with the rate list in Tarifas and the current index in
 * TarifaSeleccionada. A row tap returns RESULT_OK with that index in HABITACION.
 */
public class ModalHabitaciones extends Activity {

    /**
     * Rate objects in caller order; null when absent or unparseable, which shows an empty list.
     */
    private JSONArray                                    Tarifas;
    /**
     * Index of the room to highlight; it is compared with row positions in getView.
     */
    private int                                          TarifaSeleccionada;
    private ListView                                     Listado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_habitaciones);

        Bundle parametros = getIntent().getExtras();
        if (parametros != null) {
            // Bundle.getInt returns 0 when the key is missing, so the first row is then marked.
            TarifaSeleccionada = parametros.getInt("TarifaSeleccionada");
            try {
                Tarifas = new JSONArray(parametros.getString("Tarifas"));
            } catch (JSONException e) {
            }
        }

        Listado = (ListView) findViewById(R.id.modal_habitaciones_listado);
        Listado.setAdapter(new AdaptadorHabitaciones(this));
        Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The returned position is the index into Tarifas, since the rows keep the array's
                // order.
                result.putExtra("HABITACION", position);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * The price Hotel shows for a room: the promotion subtotal when there is one, else the web
     * subtotal, replaced by the app subtotal when that is strictly cheaper.
     */
    static float Precio(JSONObject habitacion) throws JSONException {
        // Starts from the promotion subtotal, else the web subtotal; only the app subtotal may
        // lower it.
        float TarifaMinima;
        if (habitacion.has("tarifa_promocion")) {
            // A subtotal that is not numeric throws NumberFormatException from parseFloat, which
            // propagates to the caller.
            TarifaMinima = Float.parseFloat(habitacion.getJSONObject("tarifa_promocion").getString("subtotal"));
        } else {
            TarifaMinima = Float.parseFloat(habitacion.getJSONObject("tarifa_web").getString("subtotal"));
        }
        if (habitacion.has("tarifa_app")) {
            float TarifaApp = Float.parseFloat(habitacion.getJSONObject("tarifa_app").getString("subtotal"));
            // The comparison is strict: with promotion 1200 and app 1100 the result is 1100; with
            // web 1500 and app 1600 it stays 1500; equal values keep the first price.
            if (TarifaMinima > TarifaApp) {
                TarifaMinima = TarifaApp;
            }
        }
        return TarifaMinima;
    }

    public class AdaptadorHabitaciones extends BaseAdapter {

        private Context  context;

        public AdaptadorHabitaciones(Context context) {
            this.context = context;
        }

        public int getCount() {
            if ( Tarifas == null ) { return 0; } else {
                return Tarifas.length();
            }
        }

        public Object getItem(int position) {
            try {
                return Tarifas.get(position);
            } catch (JSONException e) {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_fila_habitacion, parent, false);

            try {
                // Any missing name or subtotal throws JSONException, caught below, leaving the row
                // partly filled.
                JSONObject      ItemActual = Tarifas.getJSONObject(position);
                TextView        Nombre = (TextView) view.findViewById(R.id.fila_habitacion_nombre);
                TextView        TagPrecio = (TextView) view.findViewById(R.id.fila_habitacion_precio);
                LinearLayout    Fondo = (LinearLayout) view.findViewById(R.id.fila_habitacion_fondo);

                Nombre.setText(ItemActual.getString("nombre"));
                // The price is shown with a "$ " prefix before the value formatted by
                // Informacion.NumberFormat.
                TagPrecio.setText("$ " + Informacion.NumberFormat(Precio(ItemActual)));

                // The room shown in Hotel is marked the way the card list marks its selection.
                if ( position == TarifaSeleccionada ) {
                    Fondo.setBackgroundResource(R.drawable.fila_tarjeta_bg_on);
                } else {
                    Fondo.setBackgroundResource(R.drawable.fila_tarjeta_bg);
                }
            } catch (JSONException e) {
                // The inflated row is still returned, so a bad rate shows as an incomplete row.
                Log.e("ERROR", e.getMessage());
            }

            return view;
        }
    }

    public void Regresar(View v){
        // Cancel tells the caller to keep its current room.
        setResult(RESULT_CANCELED);
        finish();
    }
}
