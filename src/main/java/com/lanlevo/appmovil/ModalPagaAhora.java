package com.lanlevo.appmovil;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains the pay-now option. Static text; Regresar closes it.
 */
public class ModalPagaAhora extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_paga_ahora);
    }

    public void Regresar(View v){
        finish();
    }
}
