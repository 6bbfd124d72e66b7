package com.lanlevo.appmovil;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains the pay-at-hotel option. Static text; Regresar closes it.
 */
public class ModalPagaDestino extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_paga_destino);
    }

    public void Regresar(View v){
        finish();
    }
}
