/*
 * Settings screen built on ClaseBase, so it gets the shared menu and header. Each public method is
 * a click handler from the layout. Two of them open in-app screens and three open a web page in
 * the current language. For those three, exactly "ES" picks the Spanish page and any other value
 * picks the English one.
 */
package com.lanlevo.appmovil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class Configuracion extends ClaseBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion);	
	}
	
	public void Ayuda(View view){
		startActivity(new Intent(this,ConfiguracionAviso.class));
	}
	
	public void Cancelaciones(View view){
		startActivity(new Intent(this,ConfiguracionCancelaciones.class));
	}	
	
	public void Politicas(View view){
		// Checked on each click, so the language in effect at that moment decides which page
		// opens.
		if(Informacion.Idioma.equals("ES")) {
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.hotelchain.example/aviso-privacidad")));
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.hotelchain.example/en/privacy-policy")));
		}
	}

	public void Terminos(View view){
		if(Informacion.Idioma.equals("ES")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hotelchain.example/terminos-condiciones")));
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hotelchain.example/en/terms-and-conditions")));
		}

	}
	
	public void PoliticasCancelacion(View view){
		if(Informacion.Idioma.equals("ES")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hotelchain.example/cancelaciones")));
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hotelchain.example/en/cancellation-policies")));
		}
	}
}
