package com.lanlevo.appmovil;

import android.app.Activity;
import android.os.Bundle;

/**
 * Translucent busy screen. Informacion.ConexionPOST opens it for result 99 and closes it with
 * finishActivity(99); its name keeps it out of Informacion._Contexto (see HotelesLanleVo).
 */
public class Loading extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
    }

    @Override
    public void onBackPressed() {
        // Back button is disabled on this screen
    }
}
