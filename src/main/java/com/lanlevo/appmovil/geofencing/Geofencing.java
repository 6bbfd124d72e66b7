package com.lanlevo.appmovil.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.lanlevo.appmovil.Informacion;
import com.lanlevo.appmovil.Splash;

/**
 * One geofence, registered once per process after the location permission is granted (Home calls
 * this on every start). It watches the point Informacion searches nearby hotels around when it has
 * no location of the device, and on entering it opens the app through
 * Splash.makeNotificationIntent. A failure (no Google Play services) is only logged.
 */
public class Geofencing {

    private static final double LATITUD = 19.358642;
    private static final double LONGITUD = -99.278019;
    private static final float RADIO = 1000;

    private static boolean Iniciado = false;

    public static void startGeofence() {
        if (Iniciado) {
            return;
        }
        Iniciado = true;

        Context contexto = Informacion._Contexto.getApplicationContext();

        Geofence geofence = new Geofence.Builder()
                .setRequestId("LanleVo")
                .setCircularRegion(LATITUD, LONGITUD, RADIO)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();

        GeofencingRequest request = new GeofencingRequest.Builder()
                // No trigger on registering inside the area, only on entering it later.
                .setInitialTrigger(0)
                .addGeofence(geofence)
                .build();

        String mensaje = Informacion.Idioma.equals("ES") ? "Estás cerca de nuestros hoteles" : "You are near our hotels";
        // Location services fill the geofencing event into the intent, so it must be mutable.
        PendingIntent intent = PendingIntent.getActivity(contexto, 0, Splash.makeNotificationIntent(contexto, mensaje),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        GeofencingClient client = LocationServices.getGeofencingClient(contexto);
        client.addGeofences(request, intent).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("Geofencing", String.valueOf(e.getMessage()));
            }
        });
    }
}
