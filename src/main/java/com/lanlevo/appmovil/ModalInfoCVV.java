package com.lanlevo.appmovil;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains where the card security code (CVV) is. Static text; Regresar closes it.
 */
public class ModalInfoCVV extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_info_cvv);
    }

    public void Regresar(View v){
        finish();
    }
}
