package com.lanlevo.appmovil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlevo.appmovil.cerraduras.CerraduraOnity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room key screen, opened by Reservaciones with the reservation in RESERVACION once
 * CerraduraOnity.GenerarLlave has loaded the key: the hotel, the key's room, floor and gym, and
 * the action that opens the door.
 */
public class LlaveDigital extends ClaseBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_llave_digital);

        ImageView Foto = findViewById(R.id.llave_digital_imagen);
        ImageView Marca = findViewById(R.id.llave_digital_marca);
        // Datos de la llave
        ((TextView) findViewById(R.id.llave_digital_habitacion)).setText(CerraduraOnity.NoHab);
        ((TextView) findViewById(R.id.llave_digital_piso)).setText(CerraduraOnity.NoPiso);
        ((TextView) findViewById(R.id.llave_digital_gym)).setText(CerraduraOnity.NoGym);

        try {
            JSONObject Reservacion = new JSONObject(getIntent().getStringExtra("RESERVACION"));
            ((TextView) findViewById(R.id.llave_digital_hotel)).setText(Reservacion.getString("NOMBRE_HOTEL"));
            // Obtiene la imagen de la marca
            Marca.setImageResource(getResources().getIdentifier("drawable/icon_marca_"+Reservacion.getString("marca").toLowerCase(), null, getPackageName()));
            // Descarga la imagen del Hotel
            String ImageURL = Reservacion.getString("imagen2x");
            if(ImageDownloaderTask.getBitmapFromMemCache(ImageURL) == null){
                new ImageDownloaderTask(Foto,this).execute(ImageURL);
            }else{
                Foto.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(ImageURL));
            }
        } catch (JSONException e) {
        }
    }

    // Abre la puerta con la llave digital
    public void AbrirPuerta(View v) {
        CerraduraOnity.AbrirLlave();
    }
}
