/*
 * Takes a 4-character account validation code and sends it through Informacion.ValidarCuenta. The
 * answer arrives as a "ValidarCuenta" local broadcast, handled only between onStart and onStop.
 * When it is valid, the screen opens Home if the stored profile's CITYPREMIOS is "SI", and
 * CityPremiosVincular otherwise. Reenviar calls Informacion.IniciarSesion again with the email and
 * password stored in the profile. The back button is disabled, so the user leaves only by one of
 * those paths.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroValidar extends Activity {

    private EditText Codigo;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so a validation response arriving while stopped is
        // not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("ValidarCuenta"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_validar);

        Codigo = (EditText)findViewById(R.id.registro_validar_codigo);
        Codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Caps the code at 4 characters. setSelection(4) puts the cursor back at the end
                // after setText resets it.
                if(Codigo.length() > 4){
                    Codigo.setText(Codigo.getText().subSequence(0, 4));
                    Codigo.setSelection(4);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void  onTextChanged(CharSequence s, int start, int before, int count) { }
        });

    }

    public void Activar(View v){
        Informacion.AnalitycsEvento("validaTuCuentaP6");
        // The code is sent as typed, with no length check, so fewer than 4 characters are also
        // submitted.
        Informacion.ValidarCuenta(Codigo.getText().toString());
    }

    public void Reenviar(View v){
        try {
            // Reads EMAIL and CONTRASENA from the stored profile. If either key is missing, the
            // JSONException skips both the event and the call.
            JSONObject Perfil = Informacion.Perfil();
            Informacion.AnalitycsEvento("reenviarCodigoP6");
            Informacion.IniciarSesion(Perfil.getString("EMAIL"), Perfil.getString("CONTRASENA"));
        } catch (JSONException e) { }
    }

    /**
     * RecibeNotificaciones
     * recibe la respuesta de la validacion de la cuenta
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("object")) {
                try {
                    JSONObject NotificacionLlega = new JSONObject(intent.getStringExtra("object"));
                    // Only a true VALIDO moves on. A false value, a missing key or a profile
                    // without CITYPREMIOS leaves the user on this screen.
                    if(NotificacionLlega.getBoolean("VALIDO")){
                        if(Informacion.Perfil().getString("CITYPREMIOS").equals("SI")){
                            Intent PanelAbrir = new Intent(RegistroValidar.this, Home.class);
                            startActivity(PanelAbrir);
                        }else{
                            Intent PanelAbrir = new Intent(RegistroValidar.this, CityPremiosVincular.class);
                            startActivity(PanelAbrir);
                        }
                    }
                } catch (JSONException e) { }
            }

        }
    };

    @Override
    public void onBackPressed() {
        // Swallows the back press, so the system back button never closes this screen.
        return;
    }

}
