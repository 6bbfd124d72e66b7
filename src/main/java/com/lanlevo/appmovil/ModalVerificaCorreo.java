package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;

/**
 * After registering: asks the user to look for the code sent to the profile's e-mail, then opens
 * RegistroValidar.
 */
public class ModalVerificaCorreo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_verifica_correo);
        setFinishOnTouchOutside(false);

        try {
            ((TextView) findViewById(R.id.modal_verifica_correo_email)).setText(Informacion.Perfil().getString("EMAIL"));
        } catch (JSONException e) { }
    }

    public void Continuar(View v){
        startActivity(new Intent(this, RegistroValidar.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back button is disabled on this screen
    }
}
