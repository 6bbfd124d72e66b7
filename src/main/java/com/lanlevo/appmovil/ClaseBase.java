/*
 * Base activity for the app's screens. It supplies a shared header with a slide-in side menu, the
 * profile name and photo, a color bar for the rewards tier, a language switch, and click handlers
 * that route to the main screens. Subclasses call setContentView in onCreate, and onStart then
 * looks up the shared views by id, so every layout used with it needs those ids. The menu's open
 * state lives in SideBarVisible and is changed by MuestraOcultaSideBar or by dragging in onTouch;
 * both paths keep the menu button and overlay in step with it. Several handlers send guest
 * profiles to a registration screen.
 */
package com.lanlevo.appmovil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaseBase extends FragmentActivity implements View.OnTouchListener { 
	private ImageView BtnMenu;
	public ImageView BasePerfilFoto; 
	private TextView BasePerfilNombre; 
	private LinearLayout BarraColor;
	private View Overlay;
	/**
	 * Offset between the panel's x and the finger's raw x. It is captured on ACTION_DOWN and added
	 * back on MOVE and UP so the panel keeps its place relative to the finger.
	 */
	private int xDelta;
	private boolean SideBarVisible = false;
	private boolean BasePrimera = false;
	private LinearLayout SideBar;
	private LinearLayout BaseBtnNotificacion;

    private TextView botonCambiarIdiomaES;
    private TextView botonCambiarIdiomaEN;



	@Override
	protected void onStart() {
		super.onStart();

		// The view setup runs while BasePrimera is false, which is its initial value.
		if (BasePrimera==false) {
            BarraColor = (LinearLayout) findViewById(R.id.base_barra_color);
			SideBar = (LinearLayout) findViewById(R.id.base_sidebar);
            SideBar.setOnTouchListener(this);			
	        // The width is only known after layout, so the move off-screen is posted. With a
	        // duration of 0 the panel simply starts hidden, for example at x = -600 for a
	        // 600-pixel panel.
	        SideBar.post(new Runnable() {            
	            @Override
	            public void run() {
	                SideBar.animate().x(-SideBar.getWidth()).setDuration(0).start();	            	
	            }
	        });
			
			BaseBtnNotificacion = (LinearLayout) findViewById(R.id.btn5);
			BtnMenu = (ImageView) findViewById(R.id.base_menu);
						
			//Asignamos imagen de perfil
			BasePerfilFoto = (ImageView) findViewById(R.id.clase_base_imagen);
			BasePerfilNombre= (TextView) findViewById(R.id.clase_base_nombre);
			
			Overlay = findViewById(R.id.base_overlay);
			Overlay.setVisibility(View.GONE);
			// The menu is closed again on every start, also when the screen was left with it open.
			SideBarVisible = false;
			BtnMenu.setVisibility(View.VISIBLE);
			// Tapping the dimmed overlay closes the open menu through the same toggle as the
			// button.
			Overlay.setClickable(true);
			Overlay.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    MuestraOcultaSideBar(v);
                }
            });

            try {
                //Revisamos si el perfil de la aplicación existe
                JSONObject Perfil = Informacion.Perfil();

                // A null profile leaves the name and the color bar at their layout defaults; the
                // photo is still set below the guarded block.
                if (Perfil!=null) {
                    BasePerfilNombre.setText(Perfil.getString("NOMBRE"));
                    if (Informacion.imageFromDisk() != null) {
                        BasePerfilFoto.setImageBitmap(Informacion.imageFromDisk());
                    } else {
                        BasePerfilFoto.setImageResource(R.drawable.foto_perfil);
                    }

                    // The bar is recolored only for members: gold members get the golden color,
                    // and other members get green.
                    if (Perfil.getString("CITYPREMIOS").equals("SI")) {
                        //Si es socio entonces prendemos los colores de socio
                        if (Perfil.getString("GOLD").equals("SI")) {
                            BarraColor.setBackgroundResource(R.drawable.bg_seleccion_cpgold);
                            BarraColor.setBackgroundResource(R.color.CityDorado);
                        } else {
                            BarraColor.setBackgroundResource(R.color.CityVerde);
                        }
                    }
                }
            } catch(JSONException ex) {}

			//Si no es la pagina principal entonces cambiamos el icono de MENU por el icono de regreso
			if (getClass().equals(Home.class) || getClass().equals(Home.class) || getClass().equals(Perfil.class) || getClass().equals(Pagos.class) || getClass().equals(Reservaciones.class) || getClass().equals(Promociones.class) || getClass().equals(Notificaciones.class) || getClass().equals(CityPremios.class) || getClass().equals(Configuracion.class)) {			
				//No se Cambia el icono
			}else{
				// Screens outside the top-level list get a back arrow and label instead of the
				// menu icon. MuestraOcultaSideBar checks the same list to decide between toggling
				// the menu and finishing.
				BtnMenu.setImageResource(R.drawable.btn_return);
				((TextView) findViewById(R.id.base_menu_palabra)).setText(R.string.regresar);
				
				//Si es la pantalla de el hotel cambiamos el tipo de icono
				if (getClass().equals(Hotel.class)) {
					// The Hotel screen uses a blue variant of the arrow.
					BtnMenu.setImageResource(R.drawable.btn_return_azul);					
				}				
			}

            //------Seleccionar idioma---------------
            botonCambiarIdiomaES = (TextView) findViewById(R.id.botonCambiarIdiomaES);
            botonCambiarIdiomaEN = (TextView) findViewById(R.id.botonCambiarIdiomaEN);
            botonCambiarIdiomaES.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cambiarIdioma("ES");
                }
            });
            botonCambiarIdiomaEN.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cambiarIdioma("EN");
                }
            });

		}
		
		// Runs on every start, outside the guarded block, so a photo changed on another screen
		// shows when returning here.
		if (Informacion.imageFromDisk() != null) {
			BasePerfilFoto.setImageBitmap(Informacion.imageFromDisk());
		} else {
			BasePerfilFoto.setImageResource(R.drawable.foto_perfil);
		}

		// BaseBtnNotificacion is shown only when the language is "ES".
		if(Informacion.Idioma.equals("ES")) {
			BaseBtnNotificacion.setVisibility(View.VISIBLE);
		} else {
			BaseBtnNotificacion.setVisibility(View.GONE);
		}
	}
     //cambiar idioma
     public void cambiarIdioma(String idioma) {

         // Switches the language for the whole app. It updates the shared Informacion.Idioma and
         // server base URL, stores the choice under "Idioma" in the "HotelesLanleVo" preferences,
         // sets the default locale and resource configuration, and then finishes and relaunches
         // this activity with its own intent so all text reloads. Any value other than "EN"
         // selects the Spanish URL.
         Log.d("idiomaquepaso" ,idioma);
         Informacion.Idioma = idioma;
         if(idioma.equals("EN")) {
             Informacion.kServerURL = Config.ServerURL_en;
         } else {
             Informacion.kServerURL = Config.ServerURL_es;
         }

         SharedPreferences.Editor editor = getSharedPreferences("HotelesLanleVo", MODE_PRIVATE).edit();
         editor.remove("Idioma");
         editor.putString("Idioma", idioma);
         // commit writes synchronously, so the choice is stored before the activity restarts.
         editor.commit();
         // The country is fixed to US for both languages, so "ES" yields the locale es_US.
         Locale localeFormateado = new Locale(idioma, "US");
         Locale.setDefault(localeFormateado);
         android.content.res.Configuration config = new android.content.res.Configuration(getBaseContext().getResources().getConfiguration());
         config.locale = localeFormateado;
         getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
         super.onConfigurationChanged(config);
         // Finishing before starting the same intent replaces this screen rather than stacking a
         // copy of it.
         finish();
         startActivity(getIntent());
     }
	
	public void MuestraOcultaSideBar(View view){
		// On the top-level screens this toggles the menu with a 600 ms slide. On any other screen
		// the same button works as back and finishes the activity, logging an analytics event when
		// leaving HotelReservar.
		if (getClass().equals(Home.class) || getClass().equals(Home.class) || getClass().equals(Perfil.class) || getClass().equals(Pagos.class) || getClass().equals(Reservaciones.class) || getClass().equals(Promociones.class) || getClass().equals(CityPremios.class) || getClass().equals(Notificaciones.class) || getClass().equals(Configuracion.class)) {
			// The panel may start invisible, so it is made visible before the first slide to keep
			// the animation on screen.
			if (SideBar.getVisibility()==View.INVISIBLE) {
				SideBar.setVisibility(View.VISIBLE);
			}
			
			if (SideBarVisible) {
				SideBar.animate().x(-SideBar.getWidth()).setDuration(600).start();
				SideBarVisible = false;
				
				//Cambiamos el icono del menu
				BtnMenu.setVisibility(View.VISIBLE);
				//Ocultamos el Overlay
				Overlay.setVisibility(View.GONE);
            } else {
				SideBar.animate().x(0).setDuration(600).start();
				SideBarVisible = true;
				
				//Cambiamos el icono del menu
				BtnMenu.setVisibility(View.INVISIBLE);
				//Mostramos el Overlay
				Overlay.setVisibility(View.VISIBLE);
            }
        } else {
			if (getClass().equals(HotelReservar.class)) {
				Informacion.AnalitycsEvento("regreso_verPrecioHotel");
			}
            this.finish();
        }
    }
    	
	/**
	 * Back only closes an open menu. Because super.onBackPressed is not called, the key does
	 * nothing while the menu is closed.
	 */
	public void onBackPressed() {
		if (SideBarVisible) {
			MuestraOcultaSideBar(null);
        }
    }
	
	public void IrHome(View view) {
		// Each Ir handler first closes an open menu and then starts its target, unless the current
		// activity already is that screen.
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		
		if (!getClass().equals(Home.class)) {
			startActivity(new Intent(this,Home.class));
        }
    }
	
	public void IrPerfil(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
				
		try {
			JSONObject Perfil = Informacion.Perfil();
			
			// A guest profile is sent to registration instead. If INVITADO is missing, the
			// JSONException is swallowed and navigation goes on normally.
			if (Perfil.getString("INVITADO").equals("SI")) {
				//Mostramos el bloque de registro
				startActivity(new Intent(this,BloqueRegistro.class));
				return;
			}			
		} catch(JSONException ex) {}
		
		if (!getClass().equals(Perfil.class)) {
			startActivity(new Intent(this,Perfil.class));
        }
    }
	
	public void IrPagos(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		
		try {
			JSONObject Perfil = Informacion.Perfil();
			
			if (Perfil.getString("INVITADO").equals("SI")) {
				//Mostramos el bloque de registro
				startActivity(new Intent(this,BloqueRegistro.class));
				return;
			}			
		} catch(JSONException ex) {}
		
		if (!getClass().equals(Pagos.class)) {
			startActivity(new Intent(this,Pagos.class));
        }
    }

	public void IrReservaciones(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		
		try {
			JSONObject Perfil = Informacion.Perfil();
			
			if (Perfil.getString("INVITADO").equals("SI")) {
				//Mostramos el bloque de registro
				startActivity(new Intent(this,BloqueRegistro.class));
				return;
			}			
		} catch(JSONException ex) {}
		
		if (!getClass().equals(Reservaciones.class)) {
			startActivity(new Intent(this,Reservaciones.class));
        }
    }
	
	public void IrPromociones(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		
		if (!getClass().equals(Promociones.class)) {
			startActivity(new Intent(this, Promociones.class));
        }
    }
	
	public void IrNotificaciones(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
			
		try {
			JSONObject Perfil = Informacion.Perfil();
			
			if (Perfil.getString("INVITADO").equals("SI")) {
				//Mostramos el bloque de registro
				startActivity(new Intent(this,BloqueRegistro.class));
				return;
			}			
		} catch(JSONException ex) {}
		
		if (!getClass().equals(Notificaciones.class)) {
			startActivity(new Intent(this,Notificaciones.class));
        }
    }
	
	public void IrCityPremios(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		
		try {
			JSONObject Perfil = Informacion.Perfil();
			
			// Here the whole route sits inside the try, so a missing key stops navigation
			// entirely. Non-members get the linking screen with SinModal set to true, so skipping
			// there returns to this screen.
			if (Perfil.getString("INVITADO").equals("SI")) {
				startActivity(new Intent(this,BloqueRegistro.class));
				return;
			}
			
			if (Perfil.getString("CITYPREMIOS").equals("NO")) {
				Intent Modal = new Intent(this,CityPremiosVincular.class);
				Modal.putExtra("SinModal",true);
		        startActivity(Modal);
            } else if (!getClass().equals(CityPremios.class)) {
				startActivity(new Intent(this,CityPremios.class));                
            }
        } catch(JSONException ex) {}		
    }

    
	public void IrConfiguracion(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		
		if (!getClass().equals(Configuracion.class)) {
			startActivity(new Intent(this, Configuracion.class));
        }
    }
	
	public void IrFacturacion(View view) {
		if (SideBarVisible) {
			MuestraOcultaSideBar(view);
        }
		// Opens the billing site externally, so this activity stays on the stack.
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://facturacion.hotelchain.example/")));				
    }
		
	public void Regresar(View view) {
		this.finish();
    }
	
	/**
	 * Removes the stored login fields. It then starts login with NEW_TASK and CLEAR_TASK, which
	 * empties the task so back cannot return to the signed-in screens.
	 */
	public void CerrarSesion(View view) {
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("HotelesLanleVo", MODE_PRIVATE).edit();
		editor.remove("LoginUser");
		editor.remove("LoginPass");
		editor.remove("LoginAuto");
		editor.commit();			
			
		Intent Login = new Intent(this,IniciarSesion.class);
		Login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(Login);
		finish();
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
			if (SideBarVisible) {
				// Example: with the panel at 0 and the finger at raw x 300, xDelta is -300, so
				// moving the finger to 200 puts the panel at -100.
				xDelta = Math.round(view.getX() - event.getRawX());
            }
        	
            break;
        case MotionEvent.ACTION_MOVE:
        	if (SideBarVisible) {
				// The bound SideBar.getWidth() minus itself is zero, so the panel follows the
				// finger only to the left of its open position.
				if (Math.round(event.getRawX() + xDelta) < SideBar.getWidth()-SideBar.getWidth()) {
					view.animate().x(event.getRawX() + xDelta).setDuration(0).start();
                }
        	}
			
        	break;
        case MotionEvent.ACTION_UP:        	
        	if (SideBarVisible) {
        		// Releasing past half the width closes the menu. For a 600-pixel panel, an x below
        		// -300 slides it off; otherwise it snaps back to 0 and stays open.
        		if (Math.round(event.getRawX() + xDelta) < (SideBar.getWidth()/2)*-1) {
					view.animate().x(-view.getWidth()).setDuration(600).start();
					SideBarVisible = false;
				
					//Cambiamos el icono del menu
					BtnMenu.setVisibility(View.VISIBLE);
					//Ocultamos el Overlay
					Overlay.setVisibility(View.GONE);
				} else {
					view.animate().x(0).setDuration(600).start();
					SideBarVisible = true;
					
					//Cambiamos el icono del menu
					BtnMenu.setVisibility(View.INVISIBLE);
					//Mostramos el Overlay
					Overlay.setVisibility(View.VISIBLE);
				}
        	}
        		
			break;
        default:
        	//Con el menu oculto se consumen todos los eventos
        	if (SideBarVisible) {
        		return false;
        	}
        	break;
        }        
        // DOWN, MOVE and UP always report the event as handled, so the panel keeps receiving the
        // rest of the gesture.
        return true;
    }
}
