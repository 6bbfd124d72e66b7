/*
 * Screen offering to log in, to register, or to go back, each button opening the matching activity
 * or finishing this one.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class BloqueRegistro extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bloqueo_registro);
    }

    /**
     * This screen is not finished here, so the user returns to it from the started activity.
     */
    public void IniciarSesion(View v){
        Intent IniciarSesion = new Intent(this, IniciarSesion.class);
        startActivity(IniciarSesion);
    }

    public void Registrar(View v){
        Intent Registro = new Intent(this, Registro.class);
        startActivity(Registro);
    }

    public void Regresar(View v){
        finish();
    }

}
