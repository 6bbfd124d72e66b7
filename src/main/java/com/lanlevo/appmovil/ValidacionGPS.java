/*
 * Asks for fine location permission. If it is granted, the screen searches for nearby hotels for
 * the dates passed in as INICIO and FIN and starts geofencing. Outside touches and Back are
 * disabled, so the screen closes only after a permission answer, granted or not.
 */
package com.lanlevo.appmovil;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.lanlevo.appmovil.geofencing.Geofencing;

public class ValidacionGPS extends Activity {


    //GPS
    static final int GPS = 999;
    private String FechaInicio,FechaFin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setFinishOnTouchOutside(false);

        Bundle param = getIntent().getExtras();
        if (param != null) {
            // Without extras both dates stay null and are passed on as null.
            FechaInicio = param.getString("INICIO");
            FechaFin = param.getString("FIN");
        }
    }

    public void SolicitarGPS(View v){
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},255);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            //Busca los hoteles cercanos
            Informacion.BuscarCercanos(FechaInicio, FechaFin, false);
            Geofencing.startGeofence();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back button is disabled on this screen
    }
}
