/*
 * Shows an animated splash, settles the app language and server URL, and after five seconds either
 * signs in with saved credentials or opens the intro. onCreate sets the language and locale,
 * animates the clouds and starts a timer thread that calls Entrar on the UI thread. Entrar either
 * calls Informacion.IniciarSesion or goes straight to Intro. The sign-in result returns as an
 * IniciarSesion broadcast, which the receiver turns into Home, RegistroValidar or Intro; the
 * receiver listens only between onStart and onStop.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

    private ImageView Nubes;            // Nubes de la Animación
    private Thread timer;

    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without an object extra are ignored, and a JSON error in the payload is
            // swallowed, leaving the splash on screen with nothing opened.
            if (intent.hasExtra("object")) {
                try {
                    JSONObject Data = new JSONObject(intent.getStringExtra("object"));
                    if (Data.getBoolean("LOGIN")) {
                        Informacion.AnalitycsEvento("login");
                        // Finishing before starting the next screen keeps the splash off the back
                        // stack, so Back from that screen does not return here.
                        finish();
                        // Only a profile whose ACTIVADO is exactly "NO" goes to validation; any
                        // other value goes to Home.
                        if (Informacion.Perfil().getString("ACTIVADO").equals("NO")) {
                            Intent login = new Intent(Splash.this, RegistroValidar.class);
                            startActivity(login);
                        } else {
                            Intent login = new Intent(Splash.this, Home.class);
                            startActivity(login);
                        }
                    } else {
                        finish();
                        Intent anim = new Intent(Splash.this, Intro.class);
                        startActivity(anim);
                    }
                } catch (JSONException e) { }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("IniciarSesion"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A splash left or recreated (rotation) opens nothing: its timer ends without Entrar.
        timer.interrupt();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private Locale getCurrentLocale(Context context){
        // From API 24 the configuration holds a locale list, whose first entry is the primary
        // locale; older releases expose a single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale loc = getCurrentLocale(getApplicationContext());

        SharedPreferences prefs = getSharedPreferences("HotelesLanleVo", Context.MODE_PRIVATE);
        // A saved choice wins; with none saved, the device language is used upper-cased, e.g. "en"
        // becomes "EN".
        String Idioma = prefs.getString("Idioma","");

        if (Idioma.equals(""))
            Idioma = loc.getLanguage().toUpperCase();

        // Only "EN" selects the English URL; every other code, "ES" included, selects the _es one.
        if (Idioma.equals("EN"))
            Informacion.kServerURL = Config.ServerURL_en;
        else
            Informacion.kServerURL = Config.ServerURL_es;

        Informacion.Idioma = Idioma;


        if (loc.getLanguage() != Idioma) {
            // The chosen language is always paired with country US, and the locale becomes both
            // the JVM default and this context's resource configuration before the layout is
            // inflated.
            Locale locale = new Locale(Idioma, "US");
            Locale.setDefault(locale);

            Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        
        setContentView(R.layout.activity_splash);
        
        Nubes = (ImageView) findViewById(R.id.splash_nubes);

        // Posted so it runs after layout, when the view's width is known; before layout getWidth
        // returns 0.
        Nubes.post(new Runnable() {
            @Override
            public void run() {

                // The horizontal offset moves from half to minus a quarter of the width, e.g.
                // width 800 goes from 400 to -200, while the vertical offset stays at getY
                // throughout.
                TranslateAnimation trans = new TranslateAnimation(TranslateAnimation.ABSOLUTE, Nubes.getWidth()/2, TranslateAnimation.ABSOLUTE, -(Nubes.getWidth()/4), TranslateAnimation.ABSOLUTE, Nubes.getY(), TranslateAnimation.ABSOLUTE, Nubes.getY());                     //Configure the animation on initialization
                trans.setDuration(5000); //Animation time here is 5 seconds
                trans.setInterpolator(new AccelerateDecelerateInterpolator());
                trans.setFillAfter(true);
                Nubes.startAnimation(trans); //Starts animation
            }
        });
        
        timer = new Thread() {
            public void run() {
                try {
                    // Matches the five-second animation, so the next step starts as the clouds
                    // stop.
                    sleep(5000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Entrar();
                        }
                    });
                } catch (InterruptedException e) {
                }
            }
        };
        timer.start();
    }

    private void Entrar(){
        SharedPreferences prefs = getSharedPreferences("HotelesLanleVo", Context.MODE_PRIVATE);
        String LoginUser = prefs.getString("LoginUser","");
        String LoginPass = prefs.getString("LoginPass","");
        Boolean LoginAuto = prefs.getBoolean("LoginAuto",false);

        // Auto sign-in needs the flag set and both saved values non-empty. When it signs in, the
        // splash stays until the IniciarSesion broadcast arrives.
        if (LoginAuto && !LoginUser.equals("") && !LoginPass.equals("")){
            Informacion.IniciarSesion(LoginUser,LoginPass);
        } else {
            finish();
            Intent anim = new Intent(this,Intro.class);
            startActivity(anim);
        }
    }
    

    /**
     * Builds an intent that opens this screen with msg stored under the NOTIFICATION_MSG key.
     */
    public static Intent makeNotificationIntent(Context context, String msg) {
        Intent intent = new Intent(context, Splash.class);
        intent.putExtra(NOTIFICATION_MSG, msg);
        return intent;
    }
    private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";        
    
}
