/*
 * Shows one hotel's details and the rate for a chosen room for the check-in and check-out dates
 * passed in the starting intent. onCreate reads the extras and calls CargarHotel, which shows the
 * loading overlay and starts either a plain search or a search with an exclusive code. The
 * receiver, registered only between onStart and onStop, takes the "HOTEL" object from each
 * "BuscarHabitaciones" broadcast, keeps it in DataCompleta and calls InformacionCargada to fill
 * every view. The room and code pickers return through onActivityResult, which either redraws or
 * reloads. DataCompleta, HabitacionSeleccionada, CodigoExclusivo and PromocodeTarifa are shared by
 * the receiver, the map callback, the gallery adapter and the click handlers.
 */
package com.lanlevo.appmovil;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state lives in fields because results arrive through several callbacks: the broadcast
 * receiver, the map-ready callback, activity results and view clicks.
 */
public class Hotel extends ClaseBase {

    /**
     * The "HOTEL" object from the last response that held a rate list. It stays null until the
     * first such response and is kept unchanged when a later response has no rates.
     */
    private JSONObject DataCompleta;

    private ViewPager Galeria;

    private CheckBox CodigoBienvenidaCheck;
    private LinearLayout LayoutCodigoBienvenida;
    private LinearLayout LayoutCodigoAplicar;
    private LinearLayout LayoutCodigoEliminar;
    private TextView CodigoBienvenida;
    private TextView CodigoEliminar;
    private TextView CodigoAplicar;

    private LinearLayout LayoutPrecioPUBLICO;
    private LinearLayout LayoutPrecioCP;
    private LinearLayout LayoutPrecioPROMO;
    private LinearLayout LayoutPrecioPROMOCP;
    private TextView PrecioPUBLICO;
    private TextView PrecioCP;
    private TextView PrecioPROMO;
    private TextView PrecioPROMOCP;
    private TextView AfiliaCP;

    private TextView Promocion;
    /**
     * Promocode of the promotion rate now on screen for the selected room. Each redraw resets it,
     * and it is cleared again when an app-only rate wins. Reservar sends it on only when no
     * exclusive code is applied.
     */
    private String PromocodeTarifa = null;

    private TextView NombreHotel;
    private TextView InicioFecha;
    private TextView FinFecha;
    private TextView Habitacion;
    private TextView Direccion;
    private TextView Telefono;
    private TextView Descripcion;
    private TextView DescripcionBtn;

    private TextView Amenidad1Titulo;
    private TextView Amenidad2Titulo;
    private TextView Amenidades;

    private ImageView Amenidad1Imagen;
    private ImageView Amenidad2Imagen;

    private MapFragment Mapa;
    private GoogleMap MapaGoogle;

    private TextView ReservarTarifa;
    private TextView ReservarTarifaTipo;

    private LinearLayout Loading;
    private ImageView LoadingNubes;
    private ImageView LoadingHotel;

    /**
     * Both dates come from epoch milliseconds in the extras. A missing key yields -1, which is one
     * millisecond before the epoch.
     */
    private Date FechaCheckin;
    private Date FechaCheckout;
    private String CodigoHotel;
    /**
     * Brand code from the extras. It only picks the loading image, and a code outside the five
     * listed keeps the layout's default image.
     */
    private String MarcaHotel;

    /**
     * Null means a plain search. A value comes from the code modal (request 88) or the profile's
     * welcome code. It decides which search CargarHotel starts and which code panel
     * InformacionCargada shows.
     */
    private String CodigoExclusivo;
    /**
     * Index into the rate list on screen ("tarifascp" for members, "tarifas" otherwise). The price
     * panel uses the same index in both lists, so their rooms are assumed to line up by position.
     */
    private int HabitacionSeleccionada = 0;

    /**
     * True while the description is shown at full height. Descriptions toggles it, and each redraw
     * sets it back to false.
     */
    private boolean DescripcionMax = false;

    /**
     * Tracks which container holds the map view, so each tap on the map moves it to the other
     * container.
     */
    private boolean MapaFulScreen = false;

    /**
     * Handles search responses. The rate list is chosen by the profile's CITYPREMIOS flag. With no
     * list and a code applied, the code is dropped and a plain search starts. With no list and no
     * code, the screen is left. With a list, the data is stored and redrawn. A JSONException is
     * swallowed, so the old data and the loading overlay stay as they were.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("object")) {
                try {
                    // The response arrives as a JSON string in the "object" extra. Intents without
                    // that extra are ignored.
                    JSONObject json = new JSONObject(intent.getStringExtra("object"));

                    JSONArray tarifas = null;
                    // The "HOTEL" key must exist, or getJSONObject throws and the whole response
                    // is dropped by the catch below.
                    if (Informacion.Perfil().getString("CITYPREMIOS").equals("SI")) {
                        if (json.getJSONObject("HOTEL").has("tarifascp")) {
                            tarifas = json.getJSONObject("HOTEL").getJSONArray("tarifascp");
                        }
                    } else {
                        if (json.getJSONObject("HOTEL").has("tarifas")) {
                            tarifas = json.getJSONObject("HOTEL").getJSONArray("tarifas");
                        }
                    }

                    // A missing rate list is how an unavailable date range or a rejected exclusive
                    // code shows up. The same check handles both cases, told apart only by whether
                    // a code was sent.
                    if (tarifas == null) {
                        if (CodigoExclusivo != null) {
                            if (Informacion.Idioma.equals("ES")) {
                                Informacion.Alerta("Lo Sentimos, el Codigo Exclusivo es invalido.", "");
                            } else {
                                Informacion.Alerta("SORRY, THIS EXCLUSIVE CODE IS NOT AVAILABLE FOR THIS HOTEL.", "");
                            }
                            // Clears the code and starts a plain search, so the screen reloads
                            // with the normal rates instead of closing.
                            EliminarCodigoExclusivo(null);
                        } else {
                            if (Informacion.Idioma.equals("ES")) {
                                Informacion.Alerta("Lo Sentimos, no existe disponibilidad con las fechas seleccionadas.", "");
                            } else {
                                Informacion.Alerta("Not available on selected dates.", "");
                            }
                            Regresar(null);
                        }
                        return;
                    } else {
                        // DataCompleta is replaced only here, after the rate list has been found,
                        // so InformacionCargada never sees data without it.
                        DataCompleta = json.getJSONObject("HOTEL");
                        // A new search may hold fewer rooms than the one picked from: the first
                        // room is shown then.
                        if (HabitacionSeleccionada >= tarifas.length()) HabitacionSeleccionada = 0;
                        InformacionCargada();
                    }

                } catch (JSONException ex) {}

            }
         }
    };

    /**
     * The receiver is registered while the activity is started. A broadcast sent while the
     * activity is stopped never reaches it.
     */
    @Override protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("BuscarHabitaciones"));
    }

    /**
     * Unregisters before super.onStop(), in the reverse order of onStart, so no response is
     * handled once the activity is stopped.
     */
    @Override protected void onStop() { LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones); super.onStop(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or each of them returns
        // null.
        setContentView(R.layout.activity_hotel);

        Galeria = (ViewPager)findViewById(R.id.hotel_galeria);

        CodigoBienvenidaCheck = (CheckBox)findViewById(R.id.hotel_codigo_bienvenida_checkbox);
        LayoutCodigoBienvenida = (LinearLayout)findViewById(R.id.hotel_codigo_bienvenida);
        LayoutCodigoAplicar = (LinearLayout)findViewById(R.id.hotel_codigo_aplicar);
        LayoutCodigoEliminar = (LinearLayout)findViewById(R.id.hotel_codigo_emliminar);
        CodigoBienvenida = (TextView)findViewById(R.id.hotel_codigo_bienvenida_codigo);
        CodigoEliminar = (TextView)findViewById(R.id.hotel_codigo_eliminar_codigo);
        CodigoAplicar = (TextView)findViewById(R.id.hotel_codigo_aplicar_codigo);

        LayoutPrecioPUBLICO = (LinearLayout)findViewById(R.id.hotel_precio_publico);
        LayoutPrecioPROMO = (LinearLayout)findViewById(R.id.hotel_precio_promocion);
        LayoutPrecioCP = (LinearLayout)findViewById(R.id.hotel_precio_cp);
        LayoutPrecioPROMOCP = (LinearLayout)findViewById(R.id.hotel_precio_promocioncp);
        PrecioPUBLICO = (TextView)findViewById(R.id.hotel_precio_publico_precio);
        PrecioPROMO = (TextView)findViewById(R.id.hotel_precio_promocion_precio);
        PrecioCP = (TextView)findViewById(R.id.hotel_precio_cp_precio);
        PrecioPROMOCP = (TextView)findViewById(R.id.hotel_precio_promocioncp_precio);
        AfiliaCP = (TextView)findViewById(R.id.hotel_precio_cp_afiliar);


        Promocion = (TextView)findViewById(R.id.hotel_promocion);

        NombreHotel = (TextView)findViewById(R.id.hotel_nombre);
        InicioFecha = (TextView)findViewById(R.id.hotel_inicio_fecha);
        FinFecha = (TextView)findViewById(R.id.hotel_fin_fecha);
        Habitacion = (TextView)findViewById(R.id.hotel_tipo_habitacion);
        Direccion = (TextView)findViewById(R.id.hotel_direccion);
        Telefono = (TextView)findViewById(R.id.hotel_telefono);
        Descripcion = (TextView)findViewById(R.id.hotel_descripcion);
        DescripcionBtn = (TextView)findViewById(R.id.hotel_descripcion_btn);


        Amenidad1Titulo = (TextView)findViewById(R.id.hotel_amenidad1_nombre);
        Amenidad2Titulo = (TextView)findViewById(R.id.hotel_amenidad2_nombre);
        Amenidades = (TextView)findViewById(R.id.hotel_amenidades_mostrar);
        ReservarTarifa = (TextView)findViewById(R.id.hotel_reservar_tarifa);
        ReservarTarifaTipo = (TextView)findViewById(R.id.hotel_reservar_tarifa_tipo);

        Amenidad1Imagen = (ImageView)findViewById(R.id.hotel_amenidad1_icon);
        Amenidad2Imagen = (ImageView)findViewById(R.id.hotel_amenidad2_icon);

        Mapa = (MapFragment)getFragmentManager().findFragmentById(R.id.hotel_mapa);
        // The map and the data can be ready in either order. If the data is already here, this
        // callback centres the map and adds the pin; otherwise InformacionCargada does it when the
        // data arrives.
        Mapa.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Gestures start disabled so the small inline map does not take scrolls meant for
                // the page. The fullscreen toggle turns them on.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                MapaGoogle = googleMap;

                if (DataCompleta != null) {
                    try {
                        LatLng coordenadas = new LatLng(DataCompleta.getDouble("latitud"), DataCompleta.getDouble("longitud"));
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(coordenadas)
                                .zoom(15)
                                .build();
                        MapaGoogle.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        // The pin drawable must be a BitmapDrawable for this cast. It is scaled to
                        // 50 by 50 pixels without filtering before it becomes the marker icon.
                        Bitmap imagenPIN = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_mapa)).getBitmap();
                        imagenPIN = Bitmap.createScaledBitmap(imagenPIN, 50, 50, false);

                        MapaGoogle.addMarker(new MarkerOptions()
                                .position(coordenadas)
                                .icon(BitmapDescriptorFactory.fromBitmap(imagenPIN))
                        );

                    } catch (JSONException e) {}
                }
            }
        });

        Loading = (LinearLayout)findViewById(R.id.hotel_loading);
        LoadingNubes = (ImageView)findViewById(R.id.hotel_loading_nubes);
        LoadingHotel = (ImageView)findViewById(R.id.hotel_loading_hotel);

        // Without extras no dates or hotel code are set and no search is started, so the screen
        // keeps its empty layout.
        Bundle extras  = getIntent().getExtras();
        if (extras!=null) {
            FechaCheckin = new Date();
            // Date(long) would do the same; the millis are copied into a new Date so each field
            // owns its own instance.
            FechaCheckin.setTime(extras.getLong("FechaCheckin", -1));
            FechaCheckout = new Date();
            FechaCheckout.setTime(extras.getLong("FechaCheckout", -1));
            CodigoHotel = extras.getString("CodigoHotel");
            MarcaHotel = extras.getString("MarcaHotel");
            // Each check is separate, so only the image for the one matching brand is set.
            if (MarcaHotel.equals("CC")) { LoadingHotel.setImageResource(R.drawable.loading_cc); }
            if (MarcaHotel.equals("CE")) { LoadingHotel.setImageResource(R.drawable.loading_ce); }
            if (MarcaHotel.equals("CJ")) { LoadingHotel.setImageResource(R.drawable.loading_cj); }
            if (MarcaHotel.equals("CP")) { LoadingHotel.setImageResource(R.drawable.loading_cp); }
            if (MarcaHotel.equals("CS")) { LoadingHotel.setImageResource(R.drawable.loading_cs); }

            // The search starts only after the dates, hotel code and loading image are set,
            // because CargarHotel reads them.
            CargarHotel();
        }
    }


    /**
     * Shows the overlay and starts the search that matches CodigoExclusivo. The overlay is hidden
     * again only by InformacionCargada, so the receiver ends the load. onCreate, the welcome code,
     * the code modal result and code removal all call it.
     */
    public void CargarHotel() {
        Loading.setVisibility(View.VISIBLE);

        if (CodigoExclusivo == null) {
            Informacion.BuscarHabitaciones(CodigoHotel, Informacion.FechaATexto(FechaCheckin), Informacion.FechaATexto(FechaCheckout));
        } else {
            Informacion.BuscarHabitacionesPromocode(CodigoHotel, Informacion.FechaATexto(FechaCheckin),  Informacion.FechaATexto(FechaCheckout), CodigoExclusivo);
        }
    }

    /**
     * Redraws the whole screen from DataCompleta and HabitacionSeleccionada. It runs after each
     * accepted response and after a room is picked, without a new search. A JSONException stops it
     * partway and is only logged, so views set before that point keep their new values.
     */
    public void InformacionCargada() {

        // The overlay is hidden first, so it is gone even if a later step throws.
        Loading.setVisibility(View.INVISIBLE);

        try {

            JSONObject perfil = Informacion.Perfil();
            if (perfil.getString("CITYPREMIOS").equals("SI")) {
                AfiliaCP.setVisibility(View.GONE);
            } else {
                AfiliaCP.setVisibility(View.VISIBLE);
            }

            // A fresh adapter each time makes the pager read the new "galeria" list instead of the
            // old count.
            Galeria.setAdapter(new GaleriaSlide());

            Calendar fechaIniciocalendar = new GregorianCalendar(); fechaIniciocalendar.setTime(FechaCheckin);
            // The long month name in the default locale is cut to at most three letters and followed
            // by the day of month. A check-in on 5 January shows "Jan 5", or "ene 5" in Spanish, or
            // "1月 5" in Japanese.
            String fechaInicioMes = String.format("%.3s", fechaIniciocalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            InicioFecha.setText(fechaInicioMes + " " + FechaCheckin.getDate());

            Calendar fechaFincalendar = new GregorianCalendar(); fechaFincalendar.setTime(FechaCheckout);
            String fechaFinMes = String.format("%.3s", fechaFincalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            FinFecha.setText(fechaFinMes + " " + FechaCheckout.getDate());

            NombreHotel.setText(DataCompleta.getString("nombre"));
            Direccion.setText(DataCompleta.getString("direccion"));
            Telefono.setText(DataCompleta.getString("telefono"));
            Descripcion.setText(DataCompleta.getString("descripcion"));
            // The collapsed description is a fixed 200 pixels high. Redraws start collapsed, which
            // matches DescripcionMax being reset below.
            Descripcion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 200));
            if (Informacion.Idioma.equals("ES")) {
                DescripcionBtn.setText("leer más");
            } else {
                DescripcionBtn.setText("read more");
            }
            DescripcionMax = false;

            // The amenity list must hold at least two entries. With fewer, getJSONObject throws
            // and the rest of the redraw is skipped.
            JSONObject Amenidad1 = DataCompleta.getJSONArray("amenidades").getJSONObject(0);
            JSONObject Amenidad2 = DataCompleta.getJSONArray("amenidades").getJSONObject(1);

            Amenidad1Titulo.setText(Amenidad1.getString("titulo"));
            Amenidad2Titulo.setText(Amenidad2.getString("titulo"));
            // Counts the amenities beyond the two shown: a list of 5 shows "+3".
            Amenidades.setText("+" + (DataCompleta.getJSONArray("amenidades").length()-2));

            if (Amenidad1.has("icono")) {
                String icono1URL = Amenidad1.getString("icono");
                // A bitmap already in the shared memory cache is set at once; otherwise a download
                // task is started for that image view.
                if (ImageDownloaderTask.getBitmapFromMemCache(icono1URL) == null) {
                    new ImageDownloaderTask(Amenidad1Imagen, this).execute(icono1URL);
                } else {
                    Amenidad1Imagen.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(icono1URL));
                }
            }

            if (Amenidad2.has("icono")) {
                String icono2URL = Amenidad2.getString("icono");
                if (ImageDownloaderTask.getBitmapFromMemCache(icono2URL) == null) {
                    new ImageDownloaderTask(Amenidad2Imagen, this).execute(icono2URL);
                } else {
                    Amenidad2Imagen.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(icono2URL));
                }
            }

            // When the map is not ready yet, onMapReady centres it later from DataCompleta. The
            // click listener is attached only here.
            if (MapaGoogle != null) {
                LatLng coordenadas = new LatLng(DataCompleta.getDouble("latitud"), DataCompleta.getDouble("longitud"));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(coordenadas)
                        .zoom(15)
                        .build();
                MapaGoogle.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                Bitmap imagenPIN = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_mapa)).getBitmap();
                imagenPIN = Bitmap.createScaledBitmap(imagenPIN, 50, 50, false);

                MapaGoogle.addMarker(new MarkerOptions()
                        .position(coordenadas)
                        .icon(BitmapDescriptorFactory.fromBitmap(imagenPIN))
                );


                // Each tap moves the same map view between the inline container and the fullscreen
                // container, and gestures are enabled only in fullscreen.
                MapaGoogle.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (MapaFulScreen) {
                            LinearLayout ContenedorMapa = (LinearLayout) findViewById(R.id.hotel_contenedor_mapa);
                            LinearLayout ContenedorMapaFullScreen = (LinearLayout) findViewById(R.id.hotel_contenedor_mapa_fullscreen);
                            // The view is removed from its current parent before it is added to
                            // the other one, because a view can have only one parent and addView
                            // would otherwise throw.
                            ContenedorMapaFullScreen.removeView(Mapa.getView());
                            ContenedorMapa.addView(Mapa.getView());
                            MapaGoogle.getUiSettings().setAllGesturesEnabled(false);
                            MapaFulScreen = false;
                        } else {
                            LinearLayout ContenedorMapa = (LinearLayout) findViewById(R.id.hotel_contenedor_mapa);
                            LinearLayout ContenedorMapaFullScreen = (LinearLayout) findViewById(R.id.hotel_contenedor_mapa_fullscreen);
                            ContenedorMapa.removeView(Mapa.getView());
                            ContenedorMapaFullScreen.addView(Mapa.getView());
                            MapaGoogle.getUiSettings().setAllGesturesEnabled(true);
                            MapaFulScreen = true;
                        }
                    }
                });

            }

            // Cleared before the rates are read, so a promocode from the last room or the last
            // response cannot carry over.
            PromocodeTarifa = null;

            // Uses the same choice of list as the receiver, so HabitacionSeleccionada indexes the
            // list that was checked for size there.
            JSONArray tarifas = null;
            if (perfil.getString("CITYPREMIOS").equals("SI")) {

                tarifas = DataCompleta.getJSONArray("tarifascp");
                if (Informacion.Idioma.equals("ES")) {
                    ReservarTarifaTipo.setText("CityPremios");
                } else {
                    ReservarTarifaTipo.setText("City Rewards");
                }
            } else {
                tarifas = DataCompleta.getJSONArray("tarifas");
                if (Informacion.Idioma.equals("ES")) {
                    ReservarTarifaTipo.setText("Precio al Publico");
                } else {
                    ReservarTarifaTipo.setText("Rate");
                }
            }


            // HabitacionSeleccionada survives reloads such as applying or removing a code while the
            // new list still holds it; otherwise the receiver has set it back to index 0, the default.
            JSONObject habitacion = tarifas.getJSONObject(HabitacionSeleccionada);

            Habitacion.setText(habitacion.getString("nombre"));

            boolean AplicarTarifaApp = false;
            // TarifaMinima holds the subtotal shown on the booking button. The app-rate check and
            // the promo price rows compare against it or reuse it.
            float TarifaMinima = 0;

            // A promotion rate takes priority over the web rate. Only the promotion carries a
            // promocode. Subtotals arrive as strings and are parsed to float.
            if (habitacion.has("tarifa_promocion")) {
                JSONObject tarifaPromocion = habitacion.getJSONObject("tarifa_promocion");

                Promocion.setText(tarifaPromocion.getString("etiqueta"));
                Promocion.setVisibility(View.VISIBLE);
                // Button text is "$ ", the formatted subtotal, then the currency code from the
                // hotel data, with nothing between the number and the code.
                ReservarTarifa.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaPromocion.getString("subtotal"))) + DataCompleta.getString("moneda"));
                PromocodeTarifa = tarifaPromocion.getString("promocode");
                TarifaMinima = Float.parseFloat(tarifaPromocion.getString("subtotal"));
            } else {
                JSONObject tarifaWEB = habitacion.getJSONObject("tarifa_web");
                Promocion.setVisibility(View.GONE);
                ReservarTarifa.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaWEB.getString("subtotal"))) + DataCompleta.getString("moneda"));
                TarifaMinima = Float.parseFloat(tarifaWEB.getString("subtotal"));
            }

            // An app-only rate replaces the current one when it is cheaper
            if (habitacion.has("tarifa_app")) {
                JSONObject tarifaAPP = habitacion.getJSONObject("tarifa_app");
                // The comparison is strict. With a promotion of 1200 and an app rate of 1100, the
                // app rate is shown and TarifaMinima becomes 1100. With an app rate of 1200 the
                // promotion stays.
                if (TarifaMinima > Float.parseFloat(tarifaAPP.getString("subtotal"))) {

                    Promocion.setText(tarifaAPP.getString("etiqueta"));
                    Promocion.setVisibility(View.VISIBLE);
                    ReservarTarifa.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaAPP.getString("subtotal"))) + DataCompleta.getString("moneda"));
                    TarifaMinima = Float.parseFloat(tarifaAPP.getString("subtotal"));
                    // The app rate has no promocode, so the promotion's code must not go to the
                    // booking.
                    PromocodeTarifa = null;

                    AplicarTarifaApp = true;
                }
            }

            // All three code panels are hidden first, then only the one that fits the current
            // state is shown.
            LayoutCodigoAplicar.setVisibility(View.GONE);
            LayoutCodigoEliminar.setVisibility(View.GONE);
            LayoutCodigoBienvenida.setVisibility(View.GONE);

            if (CodigoExclusivo != null) {
                if (Informacion.Idioma.equals("ES")) {
                    CodigoEliminar.setText("Código aplicado");
                } else {
                    CodigoEliminar.setText("Code applied");
                }
                LayoutCodigoEliminar.setVisibility(View.VISIBLE);
            } else {

                if (Informacion.Idioma.equals("ES")) {
                    CodigoAplicar.setText("¿Tienes un código exclusivo?");
                } else {
                    CodigoAplicar.setText("Do you have an exclusive code?");
                }
                LayoutCodigoAplicar.setVisibility(View.VISIBLE);

                // The welcome offer is shown only when the profile's CODIGOS is a JSON object. Any
                // other value, such as a string, hides it.
                if (perfil.has("CODIGOS") && (perfil.get("CODIGOS") instanceof JSONObject)) {
                    LayoutCodigoBienvenida.setVisibility(View.VISIBLE);
                    if (Informacion.Idioma.equals("ES")) {
                        CodigoBienvenida.setText("Quiero usar ahora mi descuento de " + perfil.getJSONObject("CODIGOS").getString("LEYENDA"));
                    } else {
                        CodigoBienvenida.setText("I want to use my " + perfil.getJSONObject("CODIGOS").getString("LEYENDA"));
                    }
                    // The box is unchecked on every redraw. Its state is not read by
                    // CodigoExcusivoBienvenida, which acts on the tap itself.
                    CodigoBienvenidaCheck.setChecked(false);
                }

            }

            LayoutPrecioPUBLICO.setVisibility(View.GONE);
            LayoutPrecioPROMO.setVisibility(View.GONE);
            LayoutPrecioCP.setVisibility(View.GONE);
            LayoutPrecioPROMOCP.setVisibility(View.GONE);

            // Both offer labels are reset on every redraw, so an "App only" label from an earlier
            // redraw is replaced unless the app rate wins again below.
            if (Informacion.Idioma.equals("ES")) {
                TextView leyendaSpecialOffer = (TextView)findViewById(R.id.hotel_precio_promocion_text);
                leyendaSpecialOffer.setText("Promoción");
                leyendaSpecialOffer = (TextView)findViewById(R.id.hotel_precio_promocioncp_text);
                leyendaSpecialOffer.setText("Promoción City Premios");
            } else {
                TextView leyendaSpecialOffer = (TextView)findViewById(R.id.hotel_precio_promocion_text);
                leyendaSpecialOffer.setText("Special offer");
                leyendaSpecialOffer = (TextView)findViewById(R.id.hotel_precio_promocioncp_text);
                leyendaSpecialOffer.setText("City Rewards special offer");
            }

            // Clearing all paint flags removes a strike-through left by an earlier redraw before
            // the price rows are set again.
            PrecioPUBLICO.setPaintFlags(0);
            PrecioCP.setPaintFlags(0);

            // The member rate for the same room index, or null when the hotel has no "tarifascp"
            // entry or holds JSON null there.
            JSONObject tarifaCPminima = null;
            if (DataCompleta.has("tarifascp") && !DataCompleta.isNull("tarifascp")) {
                tarifaCPminima = DataCompleta.getJSONArray("tarifascp").getJSONObject(HabitacionSeleccionada);
            }

            // Members see only the member rows. Non-members see the public rows and, when member
            // rates exist, the member price as a comparison.
            if (perfil.getString("CITYPREMIOS").equals("SI")) {

                LayoutPrecioCP.setVisibility(View.VISIBLE);
                PrecioCP.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaCPminima.getJSONObject("tarifa_web").getString("subtotal"))) + DataCompleta.getString("moneda"));

                // When the app rate won, the member web price is struck through and the app
                // subtotal (TarifaMinima) is shown as the offer. For example, a web rate of 1500
                // and an app rate of 1300 show 1500 struck through and 1300 labelled "App only".
                if (AplicarTarifaApp) {
                    PrecioCP.setPaintFlags(PrecioCP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    LayoutPrecioPROMOCP.setVisibility(View.VISIBLE);
                    PrecioPROMOCP.setText("$ " + Informacion.NumberFormat(TarifaMinima) + DataCompleta.getString("moneda"));

                    // Replaces the label set above, in the same language, whenever the app rate won.
                    TextView leyendaSpecialOffer = (TextView)findViewById(R.id.hotel_precio_promocioncp_text);
                    if (Informacion.Idioma.equals("ES")) {
                        leyendaSpecialOffer.setText("Sólo en la App");
                    } else {
                        leyendaSpecialOffer.setText("App only");
                    }

                } else if (tarifaCPminima.has("tarifa_promocion")) {
                    PrecioCP.setPaintFlags(PrecioCP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    LayoutPrecioPROMOCP.setVisibility(View.VISIBLE);
                    PrecioPROMOCP.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaCPminima.getJSONObject("tarifa_promocion").getString("subtotal"))) + DataCompleta.getString("moneda"));
                }

            } else {

                // The public web subtotal is always shown. It is struck through only when an app
                // rate or a promotion gives a lower offer row.
                JSONObject tarifaPublicominimaData = DataCompleta.getJSONArray("tarifas").getJSONObject(HabitacionSeleccionada);
                LayoutPrecioPUBLICO.setVisibility(View.VISIBLE);
                PrecioPUBLICO.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaPublicominimaData.getJSONObject("tarifa_web").getString("subtotal"))) + DataCompleta.getString("moneda"));

                if (AplicarTarifaApp) {
                    PrecioPUBLICO.setPaintFlags(PrecioCP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    LayoutPrecioPROMO.setVisibility(View.VISIBLE);
                    PrecioPROMO.setText("$ " + Informacion.NumberFormat(TarifaMinima) + DataCompleta.getString("moneda"));

                    TextView leyendaSpecialOffer = (TextView)findViewById(R.id.hotel_precio_promocion_text);
                    if (Informacion.Idioma.equals("ES")) {
                        leyendaSpecialOffer.setText("Sólo en la App");
                    } else {
                        leyendaSpecialOffer.setText("App only");
                    }

                } else if (tarifaPublicominimaData.has("tarifa_promocion")) {
                    PrecioPUBLICO.setPaintFlags(PrecioCP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    LayoutPrecioPROMO.setVisibility(View.VISIBLE);
                    PrecioPROMO.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaPublicominimaData.getJSONObject("tarifa_promocion").getString("subtotal"))) + DataCompleta.getString("moneda"));
                }

                // The member price row for non-members is never struck through. It shows the
                // member promotion if there is one, otherwise the member web rate.
                if (tarifaCPminima != null) {
                    LayoutPrecioCP.setVisibility(View.VISIBLE);

                    if (tarifaCPminima.has("tarifa_promocion")) {

                        PrecioCP.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaCPminima.getJSONObject("tarifa_promocion").getString("subtotal"))) + DataCompleta.getString("moneda"));

                    } else {

                        PrecioCP.setText("$ " + Informacion.NumberFormat(Float.parseFloat(tarifaCPminima.getJSONObject("tarifa_web").getString("subtotal"))) + DataCompleta.getString("moneda"));
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }


    /**
     * Request code 88 marks the code modal's result in onActivityResult.
     */
    public void CodigoExclusivoUsar(View v) {
        Intent i = new Intent(this, ModalCodigoExclusivo.class);
        startActivityForResult(i, 88);
    }

    /**
     * Applies the profile's welcome code as the exclusive code and reloads. Nothing happens when
     * CODIGOS is not a JSON object, and a missing CODIGO key is swallowed.
     */
    public void CodigoExcusivoBienvenida(View view) {
        JSONObject perfil = Informacion.Perfil();
        try {
            if (perfil.has("CODIGOS") && (perfil.get("CODIGOS") instanceof JSONObject)) {

                CodigoExclusivo = perfil.getJSONObject("CODIGOS").getString("CODIGO");
                CargarHotel();
            }

        } catch (JSONException e) {}
    }

    /**
     * Also called by the receiver, with a null view, when a search with a code comes back without
     * rates.
     */
    public void EliminarCodigoExclusivo(View view) {
        CodigoExclusivo = null;
        CargarHotel();
    }

    /**
     * Sends the current rate list as a JSON string and the current index to the room modal, under
     * request code 4.
     */
    public void MuestraHabitaciones(View v) {
        try {

            JSONArray tarifas;
            JSONObject perfil = Informacion.Perfil();
            if (perfil.getString("CITYPREMIOS").equals("SI")) {
                tarifas = DataCompleta.getJSONArray("tarifascp");
            } else {
                tarifas = DataCompleta.getJSONArray("tarifas");
            }

            Intent i = new Intent(this, ModalHabitaciones.class);
            i.putExtra("Tarifas", tarifas.toString());
            i.putExtra("TarifaSeleccionada", HabitacionSeleccionada);
            startActivityForResult(i, 4);

        } catch (JSONException ex) {}
    }

    /**
     * Only RESULT_OK results are handled. A room pick redraws from the data already loaded, with
     * index 0 if the extra is missing. A new code triggers a fresh search, and the receiver drops
     * it if it yields no rates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // No new search is needed here, because the picked index refers to the list already
            // held in DataCompleta.
            if (requestCode == 4) {
                HabitacionSeleccionada = data.getIntExtra("HABITACION", 0) ;
                InformacionCargada();
            }
            // A null CODIGO extra makes this a plain search, the same as removing the code.
            if (requestCode == 88) {
                CodigoExclusivo = data.getStringExtra("CODIGO");
                CargarHotel();

            }
        }
    }

    public void MuestraAmenidades(View v) {
        try {
            Intent i = new Intent(this, ModalAmenidades.class);
            i.putExtra("Amenidades", DataCompleta.getJSONArray("amenidades").toString());
            startActivity(i);
        } catch (JSONException ex) {}
    }

    /**
     * Closes this screen and tells the caller, through the CALENDARIO extra, that the check-in
     * date should be edited.
     */
    public void FechaCheckIn(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CALENDARIO", "CHECKIN");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void FechaCheckOut(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CALENDARIO", "CHECKOUT");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Toggles between the fixed 200-pixel height and full content height, and switches the button
     * text in the current language.
     */
    public void Descripcion(View v) {
        if (DescripcionMax == false) {
            Descripcion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (Informacion.Idioma.equals("ES")) {
                DescripcionBtn.setText("leer menos");
            } else {
                DescripcionBtn.setText("read less");
            }
            DescripcionMax = true;
        } else {
            Descripcion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 200));
            if (Informacion.Idioma.equals("ES")) {
                DescripcionBtn.setText("leer más");
            } else {
                DescripcionBtn.setText("read more");
            }
            DescripcionMax = false;
        }
    }

    /**
     * requestPermissions returns at once, so the call intent is built in the same tap. A
     * SecurityException or a missing phone number is caught and ignored.
     */
    public void Llamar(View v) {
        try {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE}, 250);
            }

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Spaces are removed for the tel: URI. A phone value of "55 1234" becomes
            // "tel:551234".
            callIntent.setData(Uri.parse("tel:" + DataCompleta.getString("telefono").replace(" ", "")));
            startActivity(Intent.createChooser(callIntent, "Iniciar Llamada"));
        } catch (SecurityException e) {} catch (JSONException e) {}
    }

    /**
     * Passes the dates as epoch milliseconds, the whole hotel object as a JSON string and the room
     * index to the booking screen.
     */
    public void Reservar(View v) {
        Intent intent = new Intent(this, HotelReservar.class);
        intent.putExtra("FechaCheckin", FechaCheckin.getTime());
        intent.putExtra("FechaCheckout", FechaCheckout.getTime());
        intent.putExtra("DataHotel", DataCompleta.toString());
        intent.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
        // An applied exclusive code always wins. The promotion's promocode is sent only when no
        // code is applied, and null is sent when neither exists.
        if (PromocodeTarifa != null && CodigoExclusivo == null) {
            intent.putExtra("CodigoExclusivo", PromocodeTarifa);
        } else {
            intent.putExtra("CodigoExclusivo", CodigoExclusivo);
        }
        startActivity(intent);
    }

    /**
     * Pager adapter with one page per "galeria" entry. Each page shows its image and a counter
     * such as "3/7".
     */
    public class GaleriaSlide extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The inflater comes from the enclosing activity's system services and is looked up
            // again for each page.
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.activity_hotel_galeria_slide, container, false);
            // The page must be added to the container here. destroyItem removes it with the same
            // view as its key.
            container.addView(view);

            ImageView imagen = (ImageView)view.findViewById(R.id.hotel_slide_imagen);
            TextView numero = (TextView)view.findViewById(R.id.hotel_slide_numero);

            try {
                // Positions start at 0, so the counter adds 1: the first of 7 images reads "1/7".
                numero.setText((position+1) + "/" + DataCompleta.getJSONArray("galeria").length());

                String imagenURL = DataCompleta.getJSONArray("galeria").getJSONObject(position).getString("URL");
                if (ImageDownloaderTask.getBitmapFromMemCache(imagenURL) == null) {
                    new ImageDownloaderTask(imagen, Hotel.this).execute(imagenURL);
                } else {
                    imagen.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(imagenURL));
                }

            } catch (JSONException e) {}

            // An analytics event is sent each time the pager creates a page, not only when the
            // user swipes to it.
            Informacion.AnalitycsEvento("slideEnCotizacion");

            return view;
        }

        @Override
        public int getCount() {
            try {
                // A missing "galeria" list gives a count of 0, so the pager shows no pages.
                return DataCompleta.getJSONArray("galeria").length();
            } catch (JSONException e) {}
            return 0;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        /**
         * The page view itself is the key object returned by instantiateItem.
         */
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
    }

    /**
     * Looks up a resource id by name through reflection on a generated class such as R.id. For
     * example, getId("hotel_nombre", R.id.class) gives the value of R.id.hotel_nombre. Any
     * failure, including a missing field, is rethrown as a RuntimeException naming the resource
     * and class.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            // For a static field getInt ignores its argument, so passing the Field object itself
            // still reads the static value.
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }
}
