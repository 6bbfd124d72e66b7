/*
 * Lets the user type a search text and see, as they type, the items from
 * Informacion.AutoComplete() whose "value" contains that text, ignoring accents and case, each
 * shown with an icon. The text watcher rebuilds Coincidencias on every change and tells the
 * adapter to redraw; the adapter and the row-click listener both read Coincidencias by position,
 * so all three share that one array. Tapping a row copies its "label" into the search field.
 * Aceptar returns the field text to the caller as "texto", and Limpiar empties both the field and
 * the list.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoComplete  extends Activity {

    TextView Buscador;
    /**
     * Current matches, replaced as a whole on each text change; null until the first change, and
     * getCount treats that as zero rows.
     */
    JSONArray Coincidencias;
    /**
     * Full item list, replaced by an empty array when Informacion supplies none, so the filter
     * loop never sees null.
     */
    JSONArray Items;

    private ListView Listado;
    private AdaptadorAutocomplete ListadoItems;

    static final int AUTOCOMPLETE_BUSCAR =  3;

    Button LimpiarBtn;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_autocomplete);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Touches outside this window do not finish the activity, so it ends through Aceptar
            // or the back key; the call needs API 11, hence the version check.
            setFinishOnTouchOutside(false);
        }

        Items = Informacion.AutoComplete();
        if (Items == null) {
            Items = new JSONArray();
        }

        LimpiarBtn = (Button) findViewById(R.id.autocomplete_boton);

        Buscador = (TextView) findViewById(R.id.autocomplete_texto);
        Buscador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit switches the button to its search label; Limpiar sets it back to the
                // exit label.
                if (Informacion.Idioma.equals("ES")) {
                    LimpiarBtn.setText("BUSCAR");
                } else {
                    LimpiarBtn.setText("FIND");
                }

                JSONArray Sugerencias = new JSONArray();
                // NFD splits accented letters into a base letter plus combining marks, and the
                // next line drops every non-ASCII character, so "Cancún" becomes "Cancun".
                String Norm = Normalizer.normalize(Buscador.getText().toString(), Normalizer.Form.NFD);
                String Texto = Norm.replaceAll("[^\\p{ASCII}]", "");
                int i;
                try {
                    for (i = 0; i < Items.length(); i++) {
                        JSONObject Item = Items.getJSONObject(i);
                        Norm = Normalizer.normalize(Item.getString("value"), Normalizer.Form.NFD);
                        Norm = Norm.replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                        // Both sides are lowercased, so "CANC" matches "Cancun"; an empty query is
                        // contained in every string, so an empty field lists all items.
                        if (Norm.contains(Texto.toString().toLowerCase())) {
                            // The match is added as a fresh copy parsed from its text, not as the
                            // object held in Items.
                            Sugerencias.put(new JSONObject(Item.toString()));
                        }
                    }
                }
                catch (JSONException ignored){
                }
                // The list is swapped before notifyDataSetChanged so the adapter redraws from the
                // new matches; after a JSONException it holds the matches found up to the failing
                // item.
                Coincidencias = Sugerencias;
                ListadoItems.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ListadoItems = new AdaptadorAutocomplete(AutoComplete.this);
        Listado = (ListView) findViewById(R.id.autocomplete_listado);
        Listado.setAdapter(ListadoItems);

        Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position indexes Coincidencias, the same array the adapter draws from.
                    JSONObject Item = Coincidencias.getJSONObject(position);
                    // Setting the text fires the watcher again, so the list is refiltered on the
                    // chosen label.
                    Buscador.setText(Item.getString("label"));
                    Buscador.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(Buscador.getWindowToken(), 0);
                } catch (JSONException ignored) {
                }
            }
        });


    }


    /**
     * Clearing the text first runs the watcher, which sets the search label and fills the list
     * with every item; the lines after it override both, leaving the exit label and an empty list.
     */
    public void Limpiar(View v) {

        Buscador.setText("");
        if (Informacion.Idioma.equals("ES")) {
            LimpiarBtn.setText("SALIR");
        } else {
            LimpiarBtn.setText("EXIT");
        }

        Coincidencias = new JSONArray();
        ListadoItems.notifyDataSetChanged();
    }

    public void Aceptar(View v){
        // An empty field returns RESULT_CANCELED with no extras; any other text returns RESULT_OK
        // with it under "texto".
        if (!Buscador.getText().toString().equals("")) {
            Intent result = new Intent();
            result.putExtra("texto", Buscador.getText().toString());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED );
        }
        finish();
    }


    public class AdaptadorAutocomplete extends BaseAdapter {

        private Context context;

        public AdaptadorAutocomplete(Context context) {
            this.context =context;
        }

        public int getCount() {
            // Null before the first keystroke, so the list starts empty.
            if (Coincidencias == null) {
                return 0;
            }
            return Coincidencias.length();
        }

        public Object getItem(int position) {
            try {
                return Coincidencias.get(position);
            } catch (JSONException ignored) {
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call and convertView is never reused. Items with "tipo"
         * equal to "destino" get the destination icon; the others get a hotel icon picked by
         * "marca" from five codes, and any other code keeps the layout's default image. A
         * JSONException is logged, and the row is returned as far as it was filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {


            View itemView = null;
            ImageView Imagen;
            TextView Nombre;
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            try {
                JSONObject Item = Coincidencias.getJSONObject(position);

                itemView = layoutInflater.inflate(R.layout.item_fila_autocomplete, parent, false);
                Imagen = (ImageView) itemView.findViewById(R.id.fila_autocomplete_imagen);
                Nombre = (TextView) itemView.findViewById(R.id.fila_autocomplete_nombre);
                Nombre.setText(Item.getString("label"));


                if (Item.getString("tipo").equals("destino")) {
                    Imagen.setImageResource((R.drawable.autocomplete_destino));
                } else {
                    if (Item.getString("marca").equals("CC"))
                        Imagen.setImageResource((R.drawable.busqueda_hotel_cc));
                    if (Item.getString("marca").equals("CE"))
                        Imagen.setImageResource((R.drawable.busqueda_hotel_ce));
                    if (Item.getString("marca").equals("CJ"))
                        Imagen.setImageResource((R.drawable.busqueda_hotel_cj));
                    if (Item.getString("marca").equals("CP"))
                        Imagen.setImageResource((R.drawable.busqueda_hotel_cp));
                    if (Item.getString("marca").equals("CS"))
                        Imagen.setImageResource((R.drawable.busqueda_hotel_cs));
                }

            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }

            return itemView;
        }
    }
}
