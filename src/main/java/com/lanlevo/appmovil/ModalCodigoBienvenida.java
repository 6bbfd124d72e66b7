package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown when the user puts off joining the loyalty programme after registering. It shows the
 * welcome code of the profile (CODIGOS, when it is an object, as Hotel reads it) and leads on to
 * Home, since the screen under it disables Back.
 */
public class ModalCodigoBienvenida extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_codigo_bienvenida);
        setFinishOnTouchOutside(false);

        LinearLayout Panel = (LinearLayout) findViewById(R.id.modal_codigo_bienvenida_panel);
        Panel.setVisibility(View.GONE);
        try {
            JSONObject perfil = Informacion.Perfil();
            if (perfil.has("CODIGOS") && (perfil.get("CODIGOS") instanceof JSONObject)) {
                JSONObject Codigos = perfil.getJSONObject("CODIGOS");
                ((TextView) findViewById(R.id.modal_codigo_bienvenida_leyenda)).setText(getString(R.string.modal_codigo_bienvenida_leyenda, Codigos.getString("LEYENDA")));
                ((TextView) findViewById(R.id.modal_codigo_bienvenida_codigo)).setText(Codigos.getString("CODIGO"));
                Panel.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) { }
    }

    public void Continuar(View v){
        Intent inicio = new Intent(this, Home.class);
        inicio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(inicio);
        finish();
    }
}
