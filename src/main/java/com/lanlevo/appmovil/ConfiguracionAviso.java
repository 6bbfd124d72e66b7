package com.lanlevo.appmovil;

import android.os.Bundle;

/**
 * Static help text opened from Configuracion. It is not in ClaseBase's top-level list, so its menu
 * button acts as back.
 */
public class ConfiguracionAviso extends ClaseBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion_aviso);
	}
}
