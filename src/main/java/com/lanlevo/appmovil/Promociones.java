/*
 * Lists promotions as rows with a title and an image and opens PromocionesDetalle for a tapped
 * row. onCreate attaches an adapter over the still-null _ListadoPromociones, so the list starts
 * empty, and then calls Informacion.Promociones. The array arrives through a "Promociones"
 * broadcast received while the screen is started, which replaces _ListadoPromociones and refreshes
 * the list. The adapter and the click handler both read that one array by position.
 */
package com.lanlevo.appmovil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promociones extends ClaseBase {

    private ListView Listado;
    private AdaptadorPromociones ListadoItems;
    /**
     * Null until the first broadcast arrives, and shared by the adapter and the click listener.
     */
    private JSONArray _ListadoPromociones;

    protected void onStart() {
        super.onStart();
        // 1. Registro de broadcasts que se van a recibir y el método que se va a llamar
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(RecibeNotificaciones, new IntentFilter("Promociones"));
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
            // Swaps in the PROMOCIONES array from the "object" extra; any parse or key error is
            // swallowed and the old list is kept.
            if(_objetoIntent.hasExtra("object"))
            {
                try {
                    JSONObject data = new JSONObject(_objetoIntent.getStringExtra("object"));
                    _ListadoPromociones = data.getJSONArray("PROMOCIONES");
                    ListadoItems.notifyDataSetChanged();
                }
                catch (JSONException e) {

                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promociones);

        ListadoItems = new AdaptadorPromociones(this);
        Listado = (ListView) findViewById(R.id.promociones_listado);
        Listado.setAdapter(ListadoItems);
        Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes straight into the array, and that entry's JSON is
                    // passed whole as the "object" extra.
                    JSONObject promocion = _ListadoPromociones.getJSONObject(position);
                    Intent i = new Intent(Promociones.this, PromocionesDetalle.class);
                    i.putExtra("object", promocion.toString());
                    startActivity(i);
                } catch (JSONException e) {

                }
            }
        });

        Informacion.Promociones();
    }

    public class AdaptadorPromociones extends BaseAdapter
    {
        private Context context;

        public AdaptadorPromociones(Context _context)
        {
            context = _context;
        }

        @Override
        public int getCount() {
            // Returning 0 for null is what lets the list show before any data arrives.
            if(_ListadoPromociones == null)
                return 0;
            else
                return _ListadoPromociones.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return _ListadoPromociones.get(position);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused. If the entry is
            // not an object, null is returned. A row missing TITULO or IMAGEN2x logs the error and
            // is returned only partly filled.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = null;

            try {
                JSONObject Promocion = _ListadoPromociones.getJSONObject(position);
                gridView = inflater.inflate(R.layout.item_fila_promocion, parent, false);

                ImageView imageView = (ImageView)gridView.findViewById(R.id.fila_promocion_imagen);
                TextView nombreView = (TextView) gridView.findViewById(R.id.fila_promocion_nombre);

                nombreView.setText(Promocion.getString("TITULO"));

                // The IMAGEN2x string is both the cache key and the download argument. On a miss
                // the task loads the image into imageView, and on a hit the cached bitmap is set
                // at once.
                String ImagenPromocion = Promocion.getString("IMAGEN2x");
                if(ImageDownloaderTask.getBitmapFromMemCache(ImagenPromocion) == null) {
                    new ImageDownloaderTask(imageView, context).execute(ImagenPromocion);
                } else {
                    imageView.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(ImagenPromocion));
                }

            }
            catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }

            return gridView;
        }
    }
}
