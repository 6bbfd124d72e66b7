/*
 * Asks the user to link the account to the rewards program. Vincular requires the terms box to be
 * ticked before it calls Informacion.VincularCP. The receiver listens for a local broadcast with
 * action "VincularCP" whose "object" extra holds a JSON string. It is registered in onStart and
 * unregistered in onStop, so nothing is handled here while the screen is stopped. A true VINCULADO
 * opens ModalSocioCP, and false shows an error alert in the current language.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CityPremiosVincular extends Activity {
    private CheckBox Politicas;
    private boolean SinModal;
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the extra are ignored. So are broadcasts whose JSON fails to
            // parse or lacks VINCULADO, because the JSONException is swallowed.
            if(intent.hasExtra("object")) {
                JSONObject result;
                try {
                    result = new JSONObject(intent.getStringExtra("object"));

                    if (result.getBoolean("VINCULADO")) {
                        Informacion.AnalitycsEvento("afiliacion");

                        Intent Modal = new Intent(CityPremiosVincular.this, ModalSocioCP.class);
                        startActivity(Modal);
                    } else {
                        if(Informacion.Idioma.equals("ES")) {
                            Informacion.Alerta("Ocurrio un error al procesar la solicitud", "");
                        } else {
                            Informacion.Alerta("An error happened while processing the request", "");
                        }
                    }
                } catch (JSONException ex) {}
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver((RecibeNotificaciones),
                new IntentFilter("VincularCP")
        );
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_citypremios_vincular);

		Politicas = (CheckBox) findViewById(R.id.citypremios_vincular_politicas);
		// Defaults to false, so launches without the extra take the welcome-code modal path in
		// Despues. ClaseBase.IrCityPremios passes true, and in that case skipping just closes this
		// screen.
		SinModal = getIntent().getBooleanExtra("SinModal", false);
	}

	public void Vincular(View view){
		if (Politicas.isChecked()) {
            Informacion.AnalitycsEvento("afiliacionP7OpSi");
			Informacion.VincularCP();
		} else {
            if(Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Debes aceptar las políticas del programa Club Viajero", "");
            } else {
                Informacion.Alerta("You must accept our loyalty program’s terms and conditions", "");
            }
		}
	}
	
	public void Despues(View view){
        Informacion.AnalitycsEvento("afiliacionP7OpNo");

        if (!SinModal) {
            startActivity(new Intent(this, ModalCodigoBienvenida.class));
        } else {
            finish();
        }
	}
    /**
     * The empty body means the back key does nothing on this screen; the user leaves through
     * Vincular or Despues.
     */
    @Override
    public void onBackPressed() {
    }
}
