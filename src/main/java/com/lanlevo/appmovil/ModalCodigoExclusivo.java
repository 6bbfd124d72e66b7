/*
 * Collects one exclusive code and hands it back to the caller as an activity result, refusing
 * empty input with a language-dependent alert.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Exclusive code input, asked by Hotel (request 88). Aplicar returns RESULT_OK with CODIGO.
 */
public class ModalCodigoExclusivo extends Activity {

    private EditText Codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_codigo_exclusivo);

        Codigo = (EditText) findViewById(R.id.modal_codigo_exclusivo_codigo);
    }

    public void Aplicar(View v){
        // Whitespace-only input counts as empty, e.g. "   " trims to "", so the alert shows and
        // the screen stays open.
        if (Codigo.getText().toString().trim().equals("")) {
            if (Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Lo sentimos. Faltan datos", "");
            } else {
                Informacion.Alerta("We are sorry! Some information is missing", "");
            }
            return;
        }

        Intent result = new Intent();
        // The trimmed text is returned, e.g. " AB12 " comes back as "AB12".
        result.putExtra("CODIGO", Codigo.getText().toString().trim());
        setResult(RESULT_OK, result);
        finish();
    }

    public void Regresar(View v){
        // An explicit cancel lets the caller tell "closed" apart from a code.
        setResult(RESULT_CANCELED);
        finish();
    }
}
