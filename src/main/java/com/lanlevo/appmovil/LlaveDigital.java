package com.lanlevo.appmovil;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room key screen, opened by Reservaciones with the reservation in RESERVACION. For now it shows
 * the hotel; the room, floor, gym and the open action come with the digital-key work
 * (CerraduraOnity).
 */
public class LlaveDigital extends ClaseBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_llave_digital);

        try {
            JSONObject Reservacion = new JSONObject(getIntent().getStringExtra("RESERVACION"));
            ((TextView) findViewById(R.id.llave_digital_hotel)).setText(Reservacion.getString("NOMBRE_HOTEL"));
        } catch (JSONException e) {
        }
    }
}
