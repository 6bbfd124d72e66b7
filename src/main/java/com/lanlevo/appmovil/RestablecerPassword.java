/*
 * Asks for an email address, requests a password reset for it and waits for a confirmation.
 * Recuperar records an analytics event and hands the typed text to
 * Informacion.RestablecerPassword. The receiver listens for the RestablecerPassword action only
 * between onStart and onStop, and answers it with a dialog whose Aceptar button closes both the
 * dialog and the screen.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RestablecerPassword extends Activity {

    private EditText Email;
    
    //***************RECIBE NOTIFICACIONES***************
    
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            AlertDialog.Builder dialogo = new AlertDialog.Builder(RestablecerPassword.this);
            dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Only the exact code "ES" gives the Spanish text; any other value, including "es",
            // shows English.
            if (Informacion.Idioma.equals("ES"))
                dialogo.setMessage("Te hemos enviado un correo para restablecer tu contrase\u00f1a");
            else dialogo.setMessage("We have sent you an email to reset your password");
            dialogo.create().show();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so a confirmation that arrives while the screen
        // is stopped is lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("RestablecerPassword"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restablecer_password);

        //Controles
        Email = (EditText) findViewById(R.id.restablecer_password_email);
    }

    public void Regresar(View v){
        finish();
    }

    /**
     * The email is sent as typed, with no trimming or empty check.
     */
    public void Recuperar(View v){
        Informacion.AnalitycsEvento("olvideContrase\u00f1aEnviarCorreo");
        Informacion.RestablecerPassword(Email.getText().toString());
    }
}
