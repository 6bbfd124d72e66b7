/*
 * Shows the hotel's amenities as a list, one row per object of the JSON array passed in the
 * Amenidades extra. onCreate parses the array once and then sets the inner adapter, which reads
 * that shared field for its count, items and rows. Each row shows the titulo text and, when
 * present, an icon taken from the shared image cache or downloaded into the row.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every amenity of the hotel, from the Amenidades extra (titulo, optional icono URL).
 */
public class ModalAmenidades extends Activity {

    /**
     * Parsed amenity objects, read by the adapter; it stays null when the extra fails to parse.
     */
    private JSONArray _Amenidades;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_amenidades);

        try {
            _Amenidades = new JSONArray(getIntent().getStringExtra("Amenidades"));
        } catch (JSONException e) {
        }

        ListView Listado = (ListView) findViewById(R.id.modal_amenidades_listado);
        // The adapter is set after parsing, so its first getCount already sees the parsed array.
        Listado.setAdapter(new AdaptadorAmenidades(this));
    }

    public class AdaptadorAmenidades extends BaseAdapter
    {
        private Context context;

        public AdaptadorAmenidades(Context _context)
        {
            context = _context;
        }

        @Override
        public int getCount() {
            // A null array (parse failure) gives an empty list instead of a NullPointerException.
            if(_Amenidades == null)
                return 0;
            else
                return _Amenidades.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // JSONArray.get throws JSONException for an index out of range, which is turned
                // into null here.
                return _Amenidades.get(position);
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
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a new row; convertView is not reused, so every row is built and
            // filled from scratch.
            View gridView = inflater.inflate(R.layout.item_fila_amenidad, parent, false);

            try {
                JSONObject Amenidad = _Amenidades.getJSONObject(position);

                ImageView imageView = (ImageView)gridView.findViewById(R.id.fila_amenidad_icon);
                TextView nombreView = (TextView) gridView.findViewById(R.id.fila_amenidad_titulo);

                // A missing titulo throws JSONException and skips the icon too; the row is still
                // returned with empty views.
                nombreView.setText(Amenidad.getString("titulo"));

                // The icon is optional, loaded as Hotel loads the first two.
                if (Amenidad.has("icono")) {
                    String iconoURL = Amenidad.getString("icono");
                    // A cached bitmap is set at once; otherwise a download task is started for
                    // this row's ImageView with the URL.
                    if (ImageDownloaderTask.getBitmapFromMemCache(iconoURL) == null) {
                        new ImageDownloaderTask(imageView, context).execute(iconoURL);
                    } else {
                        imageView.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(iconoURL));
                    }
                }
            }
            catch (JSONException e) {
                // The row is returned as filled so far, so one bad amenity leaves a blank row
                // without stopping the list.
                Log.e("ERROR", e.getMessage());
            }

            return gridView;
        }
    }

    /**
     * No result is set, because nothing waits on this screen's answer.
     */
    public void Regresar(View v){
        finish();
    }
}
