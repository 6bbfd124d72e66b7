/*
 * Custom list row that shows one hotel's photo and name, plus a best rate looked up for a date
 * range. DatosHotel fills the row from a JSON object and must run first, because it sets
 * CodigoHotel. BuscarDisponibilidad then shows the loader and asks Informacion for a rate.
 * MostrarTarifa receives the JSON reply and shows the nightly price and the booking button, while
 * _TarifaDisponible records whether the last reply carried a price.
 */
package com.lanlevo.appmovil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlevo.appmovil.fuentes.proximanova_semibold_button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilaHotel extends RelativeLayout
{

    private ImageView Foto;
    private TextView Nombre;
    private TextView Tarifa;
    private proximanova_semibold_button BtnReserva;
    private ProgressBar Loader;
    /**
     * Reset on each search and set to true only when a positive rate is shown; callers read it
     * through TarifaDisponible.
     */
    private boolean _TarifaDisponible = false;
    public String CodigoHotel;

    public FilaHotel(Context context) {
        super(context);
        initView();
    }

    public FilaHotel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public FilaHotel(Context context, AttributeSet attrs,int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.item_fila_hotel,this);
        Foto = (ImageView) findViewById(R.id.fila_hotel_imagen);
        Nombre = (TextView) findViewById(R.id.fila_hotel_nombre);
        Tarifa = (TextView) findViewById(R.id.fila_hotel_tarifa);
        BtnReserva = (proximanova_semibold_button) findViewById(R.id.fila_hotel_boton);
        Loader = (ProgressBar) findViewById(R.id.fila_hotel_loader);
    }

    public void DatosHotel(JSONObject Datos)
    {
        try
        {
            CodigoHotel = Datos.getString("codigo");
            Nombre.setText(Datos.getString("nombre"));
            String URL = Datos.getString("imagen2x");
            // A cached bitmap is shown at once; otherwise an ImageDownloaderTask aimed at Foto
            // fetches the image.
            if(ImageDownloaderTask.getBitmapFromMemCache(URL) == null)
            {
                new ImageDownloaderTask(Foto, getContext()).execute(URL);
            }
            else
            {
                Foto.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(URL));
            }

        } catch (JSONException e) {
        }
    }

    public void BuscarDisponibilidad(String FechaEntrada, String FechaSalida)
    {
        BtnReserva.setVisibility(View.GONE);
        Loader.setVisibility(View.VISIBLE);
        // Clears the previous result so that TarifaDisponible reports false while the new request
        // is pending.
        _TarifaDisponible = false;
        Tarifa.setText("Buscando la Mejor Tarifa");
        Informacion.BuscarTarifa(CodigoHotel, FechaEntrada, FechaSalida);
    }

    public void MostrarTarifa(JSONObject Datos)
    {
        JSONArray RespuestaHoteles;
        JSONObject DatosHotel;
        float Desde;
        try
        {
            RespuestaHoteles = Datos.getJSONArray("HOTELES");
            // Only a reply with exactly one hotel is shown. Any other count leaves the searching
            // text in place and just hides the loader.
            if(RespuestaHoteles.length() == 1) {
                DatosHotel = RespuestaHoteles.getJSONObject(0);
                if (Float.parseFloat(DatosHotel.getString("desde")) > 0) {
                    // The total is divided by the night count to give a nightly rate; for example,
                    // desde 300 over 3 noches gives 100.
                    Desde = Float.parseFloat(DatosHotel.getString("desde")) / Integer.valueOf(DatosHotel.getString("noches"));
                    Tarifa.setText("$" + Informacion.NumberFormat(Desde) + " " + DatosHotel.getString("moneda"));
                    BtnReserva.setVisibility(View.VISIBLE);
                    _TarifaDisponible = true;
                } else if(Informacion.Idioma.equals("ES")) {
                    Tarifa.setText("No Disponible");
                }
                else
                {
                    Tarifa.setText("Not available on selected dates");
                }
            }
            invalidate();
            Loader.setVisibility(View.GONE);
        }
        catch (JSONException e)
        {
        }
    }

    public boolean TarifaDisponible()
    {
        return _TarifaDisponible;
    }
}
