/*
 * Application class that tracks the activity in the foreground and publishes it as
 * Informacion._Contexto. The constructor registers an ActivityLife instance, so the callbacks are
 * in place before any activity starts. On each start or resume of an activity whose local class
 * name contains neither "com." nor "Loading", that activity becomes the shared context. The first
 * such start also calls Informacion.CargarAutoComplete, which happens once, guarded by
 * PrimeraPantalla.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class HotelesLanleVo extends MultiDexApplication
{



    private boolean PrimeraPantalla = true;
    private ActivityLife lifeCycle;

    public HotelesLanleVo()
    {
        super();
        lifeCycle = new ActivityLife();
        registerActivityLifecycleCallbacks(lifeCycle);
        Log.d("APP", "LIFECYCLE");
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }



    class ActivityLife implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {


            // Activities whose local class name contains "com." or "Loading" are skipped and never
            // become the shared context.
            if(activity.getLocalClassName().toString().contains("com.") || activity.getLocalClassName().toString().contains("Loading")){
                return;
            }

            Informacion._Contexto = activity;

            Log.d("CONTEXTO",activity.getLocalClassName().toString());

            // The flag is cleared after the first qualifying start, so later activities do not
            // reload the autocomplete data.
            if(PrimeraPantalla == true)
            {
                Informacion.CargarAutoComplete();
                PrimeraPantalla = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            if(activity.getLocalClassName().toString().contains("com.") || activity.getLocalClassName().toString().contains("Loading")){
                return;
            }

            // Resuming updates the context as well, so returning to an activity makes it current
            // again.
            Informacion._Contexto = activity;
            Log.d("CONTEXTO",activity.getLocalClassName().toString());
        }

        @Override
        public void onActivityPaused(Activity activity)
        {


        }

        @Override
        public void onActivityStopped(Activity activity)
        {


        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {


        }
    }



}
