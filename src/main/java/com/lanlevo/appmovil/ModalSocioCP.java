package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;

/**
 * Welcome to the loyalty programme after VincularCP, with the member number (CP_ID) of the
 * updated profile. It leads on to Home, since the screen under it disables Back.
 */
public class ModalSocioCP extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_socio_cp);
        setFinishOnTouchOutside(false);

        try {
            ((TextView) findViewById(R.id.modal_socio_cp_socio)).setText(Informacion.Perfil().getString("CP_ID"));
        } catch (JSONException e) { }
    }

    public void Continuar(View v){
        Intent inicio = new Intent(this, Home.class);
        inicio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(inicio);
        finish();
    }
}
