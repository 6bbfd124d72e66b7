/*
 * Shows the details of one promotion, passed in as a JSON string in the intent extra "object":
 * title, description, terms, an image and a numbered list of hotels. onCreate parses that JSON,
 * fills the views, and takes the image from the memory cache or starts a download for it. It also
 * stores the HOTELES array in a field that both the inner adapter and the item click listener
 * read. Tapping a hotel opens BuscadorHoteles with that hotel's NOMBRE as the search text and a
 * one-night stay that starts three days from today.
 */
package com.lanlevo.appmovil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromocionesDetalle extends ClaseBase {

    private TextView   Titulo, Descripcion, TituloTerminos, Terminos, TituloHoteles;
    private ImageView  Imagen;
    private ListView   Listado;
    /**
     * Holds the HOTELES array from the intent JSON and is shared by the click listener and the
     * adapter. It stays null until onCreate reaches the HOTELES key.
     */
    JSONArray          Hoteles;

    private AdaptadorPromocionHoteles ListadoItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promociones_detalle);

        Titulo           = (TextView)  findViewById(R.id.promociones_detalle_titulo);
        Descripcion      = (TextView)  findViewById(R.id.promociones_detalle_descripcion);
        TituloTerminos   = (TextView)  findViewById(R.id.promociones_detalle_titulo_terminos);
        Terminos         = (TextView)  findViewById(R.id.promociones_detalle_terminos);
        Imagen           = (ImageView) findViewById(R.id.promociones_detalle_imagen);
        Listado          = (ListView)  findViewById(R.id.promociones_detalles_hoteles);

        try {
            // A missing extra or key, or malformed JSON, throws JSONException here or in the
            // getString calls below. That jumps to the outer catch and skips every later step,
            // including the adapter and the click listener.
            JSONObject Datos = new JSONObject(getIntent().getStringExtra("object"));

            Titulo.setText(      Datos.getString("TITULO"));
            Descripcion.setText( Datos.getString("DESCRIPCION"));
            Terminos.setText(    Datos.getString("TERMINOS"));

            String RutaImagen = Datos.getString("IMAGEN2x");
            // A null from the cache means the bitmap is not held in memory yet, so a download task
            // is started for the image view. Otherwise the cached bitmap is set right away.
            if(ImageDownloaderTask.getBitmapFromMemCache(RutaImagen) == null){
                new ImageDownloaderTask(Imagen, this).execute(RutaImagen);
            }else{
                Imagen.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(RutaImagen));
            }

            Hoteles = Datos.getJSONArray("HOTELES");
            ListadoItems = new AdaptadorPromocionHoteles(this);
            Listado.setAdapter(ListadoItems);

            Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Check-in is today plus three days and check-out one day after that. For
                        // example, opening on the 10th gives check-in on the 13th and check-out on
                        // the 14th, both at the current time of day.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, 3);
                        Date dateIn = cal.getTime();
                        cal.add(Calendar.DATE, 1);
                        Date dateOut = cal.getTime();

                        // The row position i is used straight as the array index, because the
                        // adapter builds one row per Hoteles entry in array order.
                        JSONObject Datos = Hoteles.getJSONObject(i);

                        Intent PanelAbrir = new Intent(PromocionesDetalle.this, BuscadorHoteles.class);
                        // Both dates are sent as epoch milliseconds (long), not as Date objects.
                        PanelAbrir.putExtra("FechaCheckin",   dateIn.getTime());
                        PanelAbrir.putExtra("FechaCheckout",  dateOut.getTime());
                        PanelAbrir.putExtra("TextoBusqueda",  Datos.getString("NOMBRE"));
                        startActivity(PanelAbrir);

                    } catch (JSONException e) { }
                }
            });

        } catch (JSONException e){

        }

    }

    /**
     * AdaptadorPromocionHoteles
     * funcion que llena la informacion del listado de hoteles
     */
    public class AdaptadorPromocionHoteles extends BaseAdapter{
        private Context context;

        public AdaptadorPromocionHoteles(Context context) {
            this.context = context;
        }
        /**
         * Reports zero rows while Hoteles is null, so the list stays empty instead of failing.
         */
        public int getCount() {
            if(Hoteles == null){
                return 0;
            }else{
                return Hoteles.length();
            }
        }

        public Object getItem(int position) {
            try { return Hoteles.get(position); } catch (JSONException e) { return null; }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates a new row only when the ListView has no recycled row to reuse. Reused rows
            // are simply overwritten below.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_fila_promocion_hotel, parent, false);
            }
            try {
                JSONObject Datos = Hoteles.getJSONObject(position);
                TextView Nombre = (TextView) convertView.findViewById(R.id.fila_promocion_hotel_nombre);
                TextView Numero = (TextView) convertView.findViewById(R.id.fila_promocion_hotel_numero);

                Nombre.setText(Datos.getString("NOMBRE"));
                // Shows a 1-based number, so position 0 is shown as "1".
                Numero.setText(String.valueOf(position+1));

            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }

            return convertView;
        }
    }
}
