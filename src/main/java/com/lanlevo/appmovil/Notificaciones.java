package com.lanlevo.appmovil;

import android.os.Bundle;

/**
 * Notifications entry of the side menu (shown only in Spanish). No server call or stored message
 * feeds it, so it shows its empty state.
 */
public class Notificaciones extends ClaseBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaciones);
    }
}
