/*
 * Shows the rewards-program screen for the signed-in profile. onCreate reads the profile JSON from
 * Informacion and fills the name, member number, points balance and member tier, and it recolors
 * the panel for gold members. It then attaches an inner adapter that draws one row per statement
 * entry. The adapter reads the outer EdoCuenta field directly, so that field has to be assigned
 * before the adapter is set on the list. A JSONException anywhere in the header leaves the later
 * fields unfilled and the list empty.
 */
package com.lanlevo.appmovil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityPremios extends ClaseBase {
	JSONArray EdoCuenta;
	private TextView NombreCP;
	private TextView SocioCP;
	private TextView PuntosCP;
	private TextView TipoSocio;
	private ImageView Logotipo;
	private ImageView FotoPerfilCP;
	private ListView Listado;
	private AdaptadorCP ListadoItems;
	private LinearLayout CPColorPanel;
    private TextView CPColorLink;
    private TextView CPColorBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_citypremios);
		
		NombreCP = (TextView) findViewById(R.id.citypremios_nombre);
		SocioCP = (TextView) findViewById(R.id.citypremios_socio);
		PuntosCP = (TextView) findViewById(R.id.citypremios_saldo);
		TipoSocio = (TextView) findViewById(R.id.citypremios_tipo_socio);
		Logotipo = (ImageView) findViewById(R.id.citypremios_logotipo);
		FotoPerfilCP = (ImageView) findViewById(R.id.citypremios_imagen);
		Listado= (ListView) findViewById(R.id.citypremios_listado);
        CPColorPanel = (LinearLayout) findViewById(R.id.usuario_cp_color_panel);
        CPColorLink = (TextView) findViewById(R.id.usuario_cp_color_link);
        CPColorBtn = (TextView) findViewById(R.id.usuario_cp_color_btn);
		
		JSONObject Perfil = Informacion.Perfil();
		// One try block covers every header field, so a single missing key skips all later steps,
		// including the list setup.
		try {
			SocioCP.setText(Perfil.getString("CP_ID"));
			PuntosCP.setText(Perfil.getString("CP_PUNTOS")+" pts");
			NombreCP.setText(Perfil.getString("NOMBRE")+" "+Perfil.getString("PATERNO")+" "+Perfil.getString("MATERNO"));
			
			// Only the exact string "SI" counts as gold. Any other value takes the classic branch,
			// which keeps the layout's default logo and colors.
			if (Perfil.getString("GOLD").equals("SI")) {
                if(Informacion.Idioma.equals("ES")) {
                    TipoSocio.setText("Socio oro");
                } else {
                    TipoSocio.setText("Gold member");
                }
				Logotipo.setImageResource(R.drawable.cp_logo_gold);
                CPColorPanel.setBackgroundResource(R.color.CPNegro);
                CPColorLink.setBackgroundResource(R.color.CPUsuarioGold);
                CPColorBtn.setBackgroundResource(R.color.CPNegro);
			} else {
                if(Informacion.Idioma.equals("ES")) {
                    TipoSocio.setText("Socio clásico");
                } else {
                    TipoSocio.setText("Member");
                }
			}
			
			// A photo stored on disk takes precedence, and the bundled placeholder is used when
			// none exists.
			if (Informacion.imageFromDisk() != null) {
				FotoPerfilCP.setImageBitmap(Informacion.imageFromDisk());
			} else {
				FotoPerfilCP.setImageResource(R.drawable.foto_perfil);
			}
        
			EdoCuenta = Perfil.getJSONObject("CP_FEED").getJSONArray("TODOS");
			// Built after EdoCuenta is assigned, so the first getCount already sees the loaded
			// entries.
			ListadoItems = new AdaptadorCP(this);			
			Listado.setAdapter(ListadoItems);
		
		} catch(JSONException ex) {}
	}
	
	/**
	 * Click handler wired from the layout that opens the program site in whichever app handles
	 * view intents.
	 */
	public void SitioCP(View view){
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://rewards.example")));
	}	

	/**
	 * Declared as an inner class so it can read the activity's EdoCuenta and getResources. A list
	 * position maps directly to the array index.
	 */
	public class AdaptadorCP extends BaseAdapter {
		private Context context;
		
		public AdaptadorCP(Context c) {			
            context = c;
        }
				
		@Override
		public int getCount() {
			// Reports zero rows when the feed never loaded, so the list shows empty.
			if (EdoCuenta==null) {
				return 0;
			} else {
				return EdoCuenta.length();
			}
		}
		
		@Override
		public Object getItem(int i) {
			// Returns the raw array element, or null when i is outside the array.
			try {
				return EdoCuenta.get(i);
			} catch (JSONException ex) {
				return null;
			}
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		/**
		 * Inflates a new row on every call, then fills in the date, description, points and image.
		 * If a JSONException occurs before inflation, it returns null; if it occurs afterwards, it
		 * returns the partly filled row.
		 */
		@Override
		public View getView(int i, View view, ViewGroup vg) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			JSONObject JSON;
			View fila = null;
			
			try {
				JSON = EdoCuenta.getJSONObject(i);
				fila = inflater.inflate(R.layout.item_fila_cp, vg, false);
				
				ImageView UID = (ImageView) fila.findViewById(R.id.fila_cp_imagen);
				TextView FECHA = (TextView) fila.findViewById(R.id.fila_cp_fecha);
				TextView PUNTOS = (TextView) fila.findViewById(R.id.fila_cp_puntos);
				TextView DESCRIPCION = (TextView) fila.findViewById(R.id.fila_cp_descripcion);
							
				FECHA.setText(JSON.getString("FECHA"));
				DESCRIPCION.setText(JSON.getString("DESCRIPCION"));
				// PUNTOS arrives as a string and is parsed to a float before formatting. For
				// example, "1500" becomes 1500.0, is passed to NumberFormat, and gets "pts"
				// appended with no space. A non-numeric value throws NumberFormatException, which
				// this catch does not handle.
				PUNTOS.setText(Informacion.NumberFormat(Float.valueOf(JSON.getString("PUNTOS")).floatValue()) + "pts");
				
				//Asignamos color dorado si el socio es Gold
				if (Informacion.Perfil().getString("GOLD").equals("SI")) {
					PUNTOS.setTextColor(getResources().getColor(R.color.CityDorado));
				}
				
				// The IMAGEN value is the cache key. A cached bitmap is shown at once; otherwise
				// an ImageDownloaderTask is started with this row's ImageView and the key.
				String cur_uid = JSON.getString("IMAGEN");
				if (ImageDownloaderTask.getBitmapFromMemCache(cur_uid) == null) {
				    (new ImageDownloaderTask(UID,context)).execute(cur_uid);	    				    
				} else {
				    UID.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(cur_uid));
				}				
			} catch (JSONException ex) {
				Log.e("ERROR",ex.getMessage());
			}			
			return fila;
		}
	}	
}
