/*
 * Shows the cancellation layout inside the ClaseBase frame, which adds the shared menu and header
 * on start.
 */
package com.lanlevo.appmovil;

import android.os.Bundle;

public class ConfiguracionCancelaciones extends ClaseBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion_cancelacion);
	}
}
