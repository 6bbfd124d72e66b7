/*
 * Two buttons just start IniciarSesion or Registro; Invitado starts the guest login in Informacion
 * and the result comes back later as a local broadcast. The receiver is registered only between
 * onStart and onStop, so an answer that arrives while Intro is not visible is not handled here.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry for users who are not logged in: log in, register or continue as a guest. The guest login
 * answers through the "IniciarSesionInvitado" broadcast.
 */
public class Intro extends Activity {

    /**
     * Intents without the "object" extra are ignored. The extra must be JSON with a boolean LOGIN:
     * true opens Home without finishing Intro, false shows an error in Spanish when Idioma is "ES"
     * and otherwise in English. Malformed JSON or a missing LOGIN throws JSONException, which is
     * caught with nothing shown.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("object")) {
                try {
                    JSONObject Datos = new JSONObject(intent.getStringExtra("object"));
                    if (Datos.getBoolean("LOGIN")) {
                        startActivity(new Intent(Intro.this, Home.class));
                    } else {
                        if (Informacion.Idioma.equals("ES")) {
                            Informacion.Alerta("Ocurrio un error al procesar la solicitud", "");
                        } else {
                            Informacion.Alerta("An error happened while processing the request", "");
                        }
                    }
                } catch (JSONException e) { }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("IniciarSesionInvitado"));
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, matching the registration in onStart, so the receiver
        // never outlives the visible activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
    }

    public void IniciarSesion(View v) {
        startActivity(new Intent(this, IniciarSesion.class));
    }

    public void Registrar(View v) {
        startActivity(new Intent(this, Registro.class));
    }

    public void Invitado(View v) {
        // No navigation happens here; Home opens only when the broadcast reports LOGIN true.
        Informacion.IniciarSesionInvitado();
    }
}
