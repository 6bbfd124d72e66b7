package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Trip reason, asked by HotelReservar (request 5). It returns RESULT_OK with MOTIVO, which is sent
 * on to Reservar, so it is never null.
 */
public class ModalMotivoViaje extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_motivo_viaje);
    }

    public void Negocios(View v){
        Seleccionar("NEGOCIOS");
    }

    public void Placer(View v){
        Seleccionar("PLACER");
    }

    private void Seleccionar(String motivo){
        Intent result = new Intent();
        result.putExtra("MOTIVO", motivo);
        setResult(RESULT_OK, result);
        finish();
    }

    public void Regresar(View v){
        setResult(RESULT_CANCELED);
        finish();
    }
}
