package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Update prompt opened by Home when the profile's VERSION differs from this build. Actualizar
 * opens the store page; putting it off (Despues or Back) stops the prompt until the app restarts.
 */
public class ActualizacionVersion extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualizacion_version);
        setFinishOnTouchOutside(false);
    }

    public void Actualizar(View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void Despues(View v){
        Informacion.setModalActualizacion(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        Despues(null);
    }
}
