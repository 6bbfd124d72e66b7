/*
 * Login screen that sends the email and password through Informacion.IniciarSesion and acts on the
 * outcome delivered as a local "IniciarSesion" broadcast. The receiver is registered only between
 * onStart and onStop. On success it routes to RegistroValidar when the profile's ACTIVADO is "NO"
 * and to Home otherwise. On failure it shows the error row, which each new attempt hides again.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class IniciarSesion  extends Activity
{

    private LinearLayout ErrorPassword;

    private EditText Email;
    private EditText Password;

    /**
     * The broadcast carries a JSON string with a boolean LOGIN in the "object" extra; an intent
     * without that extra, or with unparsable JSON, is ignored.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.hasExtra("object"))
            {
                try {

                    JSONObject Datos = new JSONObject(intent.getStringExtra("object"));

                    if(Datos.getBoolean("LOGIN") == true)
                    {
                        Informacion.AnalitycsEvento("login");

                        // Only the exact value "NO" sends the user to validation; any other value
                        // goes to Home.
                        if(Informacion.Perfil().getString("ACTIVADO").equals("NO")){
                            Intent i = new Intent(IniciarSesion.this, RegistroValidar.class);
                            startActivity(i);
                        }
                        else
                        {
                            Intent i = new Intent(IniciarSesion.this, Home.class);
                            startActivity(i);
                        }


                    }
                    else {
                        ErrorPassword.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {}

            }
        }
    };

    protected void onStart()
    {
        super.onStart();
        // Because the receiver exists only between onStart and onStop, a result that arrives while
        // the screen is hidden is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones,new IntentFilter("IniciarSesion"));
    }

    protected void onStop()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iniciar_sesion);

        Email =(EditText)findViewById(R.id.iniciar_sesion_email) ;
        Password =(EditText)findViewById(R.id.iniciar_sesion_password) ;
        ErrorPassword = (LinearLayout)findViewById(R.id.iniciar_sesion_error);
    }

    public void IniciarSesion(View v)
    {
        Informacion.AnalitycsEvento("loginP3");
        // Hiding the error first clears the message left by a previous failed attempt; INVISIBLE
        // keeps its space in the layout.
        ErrorPassword.setVisibility(View.INVISIBLE);
        // Nothing is returned here; the outcome arrives only through the receiver above.
        Informacion.IniciarSesion(Email.getText().toString(),Password.getText().toString());

    }

    public void Registrar(View v)
    {
        // Registrar and Recuperar each log an analytics event and then open the registration or
        // password reset screen without passing any data.
        Informacion.AnalitycsEvento("creaCuentaP3");
        Intent i = new Intent(IniciarSesion.this, Registro.class);
        startActivity(i);
    }

    public void Recuperar(View v)
    {
        Informacion.AnalitycsEvento("olvideContraseñaP3");
        Intent i = new Intent(IniciarSesion.this, RestablecerPassword.class);
        startActivity(i);
    }

}
