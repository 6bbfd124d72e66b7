/*
 * Shows the user's reservations in three swipeable tabs for active, upcoming and past stays, each
 * a list built from the RESERVACIONES object of Informacion.Perfil(). The buttons on a row start
 * check-in, digital key or check-out through RealizarCheckin, GenerarLlave or RealizarCheckout,
 * which pass the reservation number to Informacion or CerraduraOnity. RecibeNotificaciones reacts
 * to local broadcasts named after those requests, but only while the activity is started.
 * ReservaSeleccionada links the two halves: it is stored before a check-in or key request so that
 * the receiver can forward it to the next screen. A successful check-out rebuilds every tab from
 * the profile as it stands at that moment.
 */
package com.lanlevo.appmovil;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanlevo.appmovil.cerraduras.CerraduraOnity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Listado de reservaciones
public class Reservaciones extends ClaseBase{
    /**
     * Pager with three pages, kept in step with Tabs by the two listeners that onCreate sets up.
     */
    private ViewPager Paginas;
    private TabLayout Tabs;

    /**
     * Each of these is replaced whenever instantiateItem builds its page, so it holds only the
     * adapter of the page built most recently.
     */
    private AdaptadorReservaciones ReservasActivas;
    private AdaptadorReservaciones ReservasProximas;
    private AdaptadorReservaciones ReservasAnteriores;

    // Receptor de notificaciones
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        // One receiver serves three actions, and the action string chooses the branch; payloads
        // come as a JSON string in the "object" extra.
        @Override
        public void onReceive(Context context, Intent intent) {
        // Disponivilidad de reserva para Check-In
        if(intent.getAction().equals("DisponibilidaReserva")){
            try{
                // A missing or malformed payload, or a missing boolean key, throws JSONException,
                // and the broadcast then does nothing.
                JSONObject data = new JSONObject(intent.getStringExtra("object"));
                // Only a true DISPONIBLE leads on to the arrival-time screen; false gives no
                // feedback from this branch.
                if(data.getBoolean("DISPONIBLE")){
                    Intent nueva = new Intent(Reservaciones.this,ReservacionesHoraLlegada.class);
                    // This relies on RealizarCheckin having stored the reservation before the
                    // availability request went out.
                    nueva.putExtra("RESERVACION",ReservaSeleccionada.toString());
                    startActivity(nueva);
                }
            }catch (JSONException e) { }
        }
        // Check-Out
        if(intent.getAction().equals("CheckOut")){
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("object"));
                if(data.getBoolean("CHECKOUT")){
                    // Reinicia contenido
                    Paginas.getAdapter().notifyDataSetChanged();
                    // Avisa si tuvo exito
                    Informacion.Alerta("Tu Check-Out ha sido exitoso.","");

                }
            } catch (JSONException e) {}
        }
        // Genera llave Digital
        if(intent.getAction().equals("GeneraLlaveOnity")){
            // The default of true means a broadcast with no ERROR extra is handled as a failure
            // and shows ERROR_STR.
            if(!intent.getBooleanExtra("ERROR",true)){
                Intent nueva = new Intent(Reservaciones.this, LlaveDigital.class);
                nueva.putExtra("RESERVACION",ReservaSeleccionada.toString());
                startActivity(nueva);
            }else{
                Informacion.Alerta(intent.getStringExtra("ERROR_STR"),"");
            }
        }
        }
    };

    /**
     * The reservation that the last check-in or key request was made for; RealizarCheckout does
     * not set it, because the CheckOut branch never reads it.
     */
    private JSONObject ReservaSeleccionada;

    @Override
    protected void onStart() {
        super.onStart();
        // Se registran las notificaciones
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("DisponibilidaReserva"));
        // The same receiver is registered once for each action, and the single unregisterReceiver
        // call in onStop removes all three registrations at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("CheckOut"));
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("GeneraLlaveOnity"));


    }

    @Override
    protected void onStop() {
        // Se quitan las notificaciones
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservaciones);
        Paginas = (ViewPager) findViewById(R.id.reservaciones_paginador);
        Tabs = (TabLayout) findViewById(R.id.reservaciones_tabs);
        // Evento para cambair selección del Tab
        Tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Selecting a tab moves the pager, and onPageSelected selects the matching tab; the
            // page being asked for is already current, so the two listeners don't keep triggering
            // each other.
            @Override
            public void onTabSelected(TabLayout.Tab tab) { Paginas.setCurrentItem(tab.getPosition()); }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Asigna el adaptador a las pestañas
        ReservacionesTabs adaptaTabs = new ReservacionesTabs();
        Paginas.setAdapter(adaptaTabs);
        // Evento de cambio de página
        Paginas.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            Tabs.getTabAt(i).select();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    });
        // Muestra detalle de reservación
        Bundle Parametros = getIntent().getExtras();
        // Any extras bundle takes this path: a valid "reservacion" JSON string opens its detail
        // screen on top of the list, and an invalid one leaves only the list on screen.
        if(Parametros != null){
            try {
                JSONObject Data = new JSONObject(Parametros.getString("reservacion"));
                Intent nueva = new Intent(this,ReservacionesDetalle.class);
                nueva.putExtra("data",Data.toString());
                startActivity(nueva);
            } catch (JSONException e) {    }
        }
    }

    // Realiza el proceso de Check-In
    public void RealizarCheckin(JSONObject Reserva){
        try{
            // The reservation is stored before the request so the DisponibilidaReserva branch can
            // forward it; if RESERVA is missing, the request is skipped but the field has already
            // changed.
            ReservaSeleccionada = Reserva;
            Informacion.DisponibilidaReserva(Reserva.getString("RESERVA"));
        }catch (JSONException e){

        }

    }

    // Genera la llave digital de una estancia con Check-In
    public void GenerarLlave(JSONObject Reserva){
        try{
            // The GeneraLlaveOnity branch of the receiver opens the key screen with this reservation.
            ReservaSeleccionada = Reserva;
            // The answer comes back on the GeneraLlaveOnity action, with ERROR and ERROR_STR
            // extras.
            CerraduraOnity.GenerarLlave(Reserva.getString("RESERVA"));
        }catch (JSONException e){

        }
    }

    // Realiza el proceso de Check-Out
    public void RealizarCheckout(final JSONObject Reserva){

        // Nothing is sent until the user confirms; only OK sends the check-out for the reservation
        // number, and the result comes back on the CheckOut branch of the receiver.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            Informacion.CheckOut(Reserva.getString("RESERVA"));
                        } catch (JSONException e) {
                        }
                    }
                });
        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel only closes the dialog, so no request is made and the list is
                        // left unchanged.
                        dialog.dismiss();
                    }
                });
        builder.setMessage("¿Realmente deseas realizar el Check-Out?");
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The three pages are fixed, and position maps to profile key: 0 to ACTIVAS, 1 to PROXIMAS, 2
     * to ANTERIORES. Each page is inflated fresh in instantiateItem and removed in destroyItem.
     */
    public class ReservacionesTabs extends PagerAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<View> RankingTabs = new ArrayList<>();
        /**
         * Reassigned on each instantiateItem before it is used, so it always refers to the notice
         * of the page being built.
         */
        private TextView AvisoReservas;

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the inflated view itself, which is what instantiateItem returns.
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt on notifyDataSetChanged, from the profile as it is then.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The inflater is fetched again for every page, and the field keeps only the latest
            // one.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.activity_reservaciones_tab, container, false);
            ListView Listado = view.findViewById(R.id.reservaciones_tab_listado);
            AvisoReservas = view.findViewById(R.id.reservaciones_tab_texto);

            try{
                // The profile is read each time a page is built. A JSONException, for example from
                // a missing RESERVACIONES or list key, skips the rest, so the page is still added
                // but has no adapter or click listener.
                JSONObject Todas = Informacion.Perfil().getJSONObject("RESERVACIONES");
                AdaptadorReservaciones Reservas = null;
                // getCount is 3, so exactly one of these branches matches, and Reservas is never
                // null after them.
                if(position == 0){
                    ReservasActivas = new AdaptadorReservaciones(Reservaciones.this,Todas.getJSONArray("ACTIVAS"),"ACTIVAS");
                    Reservas = ReservasActivas;
                }
                if(position == 1){
                    ReservasProximas = new AdaptadorReservaciones(Reservaciones.this,Todas.getJSONArray("PROXIMAS"),"PROXIMAS");
                    Reservas = ReservasProximas;
                }
                if(position == 2){
                    ReservasAnteriores = new AdaptadorReservaciones(Reservaciones.this,Todas.getJSONArray("ANTERIORES"),"ANTERIORES");
                    Reservas = ReservasAnteriores;
                }
                // Revisa si tiene elementos que mostrar
                if(Reservas != null && Reservas.getCount() > 0){
                    AvisoReservas.setVisibility(View.GONE);
                }
                Listado.setAdapter(Reservas);
                // Muestra el detalle de la reservación
                Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tag is the reservation JSONObject that getView put on the row, so
                        // the click passes that row's own data without an index lookup.
                        JSONObject Data = (JSONObject) view.getTag();
                        Intent nueva = new Intent(Reservaciones.this,ReservacionesDetalle.class);
                        nueva.putExtra("data",Data.toString());
                        startActivity(nueva);
                    }
                });
            }catch (JSONException e){
            }
            // The view has to be added to the container before it is returned, so the pager can
            // match it through isViewFromObject.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * List adapter over a JSONArray of reservations; Tipo (ACTIVAS, PROXIMAS or ANTERIORES)
     * decides which action buttons each row shows.
     */
    public class AdaptadorReservaciones extends BaseAdapter {
        private JSONArray Datos;
        private Context context;
        private String Tipo;

        public AdaptadorReservaciones(Context context, JSONArray datos,String tipo) {
            this.context = context;
            this.Datos = datos;
            this.Tipo = tipo;
        }

        @Override
        public int getCount() {
            // A null array counts as an empty list, which keeps the empty-list notice visible.
            return Datos == null ?  0 : Datos.length();
        }

        @Override
        public Object getItem(int i) {
            // An index that can't be read gives null rather than an exception.
            try {
                return Datos.get(i);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            JSONObject Dato = null;
            try {
                Dato = Datos.getJSONObject(position);
                // Row views are recycled, which is why every button's visibility, tag and listener
                // is set again for each row below.
                if(view == null){view = inflater.inflate(R.layout.item_fila_reservacion,viewGroup,false);}
                // onItemClick in ReservacionesTabs reads this tag to open the detail screen.
                view.setTag(Dato);

                // Vistas
                final ImageView Img = view.findViewById(R.id.fila_reservacion_imagen);
                ImageView Marca = view.findViewById(R.id.fila_reservacion_marca);
                TextView NombreHotel = view.findViewById(R.id.fila_reservacion_nombre);
                TextView Total = view.findViewById(R.id.fila_reservacion_precio);
                TextView Fechas = view.findViewById(R.id.fila_reservacion_fechas);
                TextView Habitacion = view.findViewById(R.id.fila_reservacion_habitacion);
                Button Checkin = view.findViewById(R.id.fila_reservacion_checkin);
                Button Checkout = view.findViewById(R.id.fila_reservacion_checkout);
                Button Llave = view.findViewById(R.id.fila_reservacion_llave);

                NombreHotel.setText(Dato.getString("NOMBRE_HOTEL"));
                // TOTAL is a numeric string turned into a float for NumberFormat, then followed by
                // the currency code from MONEDA.
                Total.setText("$"+ Informacion.NumberFormat(Float.parseFloat(Dato.getString("TOTAL")))+ " "+ Dato.getString("MONEDA") );
                Fechas.setText(Dato.getString("CHECKIN")+ " - "+Dato.getString("CHECKOUT"));
                Habitacion.setText(Dato.getString("NOMBRE_HABITACION"));
                // The brand icon is looked up by name from the lowercased "marca" value, so "ABC"
                // looks for drawable icon_marca_abc; getIdentifier gives 0 when there is no such
                // drawable.
                Marca.setImageResource(getResources().getIdentifier("drawable/icon_marca_"+Dato.getString("marca").toLowerCase(), null, getPackageName()));


                // Descarga imagen
                String ImageURL = Dato.getString("imagen2x");
                // A cached bitmap is shown at once; otherwise an ImageDownloaderTask loads the URL
                // into Img in the background.
                if(ImageDownloaderTask.getBitmapFromMemCache(ImageURL) == null){
                    ImageDownloaderTask task = new ImageDownloaderTask(Img,context);
                    task.execute(ImageURL);
                }else{
                    Img.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(ImageURL));
                }
                // Agrega botones Checkin-Checkout segun la reserva seleccionada
                if(Tipo.equals("ACTIVAS")){
                    // Active rows start with every button hidden. Check-in not done ("NO") shows
                    // Check-In only if MUESTRA_CHECKIN is "SI". Check-in done but check-out not
                    // done shows the key button, plus Check-Out if MUESTRA_CHECKOUT is "SI". After
                    // check-out no button shows. All checks are exact, case-sensitive string
                    // matches.
                    Checkin.setBackgroundResource(R.drawable.boton_azul);
                    Checkin.setVisibility(View.GONE);
                    Checkout.setVisibility(View.GONE);
                    Llave.setVisibility(View.GONE);
                    // Boton Checkin
                    if(Dato.getString("CHECKIN_REALIZADO").equals("NO")){
                        if(Dato.getString("MUESTRA_CHECKIN").equals("SI")){
                            Checkin.setVisibility(View.VISIBLE);
                            // The position goes in the button's tag and is read back on click, so
                            // the listener takes from Datos the reservation of the row the button
                            // belongs to now, even after recycling.
                            Checkin.setTag(position);
                            Checkin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        RealizarCheckin(Datos.getJSONObject((int)v.getTag()));
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                    }else{
                        // Boton CheckOut
                        if(Dato.getString("CHECKOUT_REALIZADO").equals("NO")){
                            // Boton Llave digital
                            Llave.setVisibility(View.VISIBLE);
                            // Same tag scheme as the check-in button: on click the position is
                            // read back to fetch the row's reservation.
                            Llave.setTag(position);
                            Llave.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        GenerarLlave(Datos.getJSONObject((int)v.getTag()));
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                            if(Dato.getString("MUESTRA_CHECKOUT").equals("SI")){
                                Checkout.setVisibility(View.VISIBLE);
                                // Check-Out shows only once check-in is done and the server flag
                                // allows it; the key button shows without that flag.
                                Checkout.setTag(position);
                                Checkout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            RealizarCheckout(Datos.getJSONObject((int)v.getTag()));
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // Deshabilita el boton de Checkin si es una reservación a Futuro
                if(Tipo.equals("PROXIMAS")){
                    // Upcoming rows keep the check-in button as the layout has it but gray and not
                    // clickable; the other two buttons are hidden.
                    Checkin.setEnabled(false);
                    Checkin.setBackgroundResource(R.drawable.boton_gris);
                    Checkout.setVisibility(View.GONE);
                    Llave.setVisibility(View.GONE);
                }
                if(Tipo.equals("ANTERIORES")){
                    // Past rows show no action buttons.
                    Checkin.setVisibility(View.GONE);
                    Checkout.setVisibility(View.GONE);
                    Llave.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Sin datos de la reservación no hay vista que mostrar
                if(Dato == null){
                    view = null;
                }
                // When only a later field is missing, Dato has already been read, and the partly
                // filled row is still returned.
                Log.e("ERROR",e.getMessage());
            }

            return view;
        }
    }
}
