/*
 * Home screen that sets default stay dates, searches nearby hotels for them, pages through the
 * results and shows a card for the first active reservation with a check-in or check-out action.
 * Requests go out through Informacion calls. Their replies come back as local broadcasts, which
 * RecibeNotificaciones handles only while the activity is started. Hoteles is filled by the
 * receiver and read by position in HotelesCercanosAdapter. Date changes return through
 * onActivityResult, which updates FechaInicio and FechaFin, redraws the labels with TextoFechas
 * and reruns the search.
 */
package com.lanlevo.appmovil;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanlevo.appmovil.geofencing.Geofencing;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends ClaseBase {

    private TextView InicioDia, InicioFecha, FinDia, FinFecha;
    private ViewPager HotelesCercanos;

    /**
     * Current stay dates. Each date picker opens at one of them, and they go to the search, the
     * hotel screen and the text search. onActivityResult changes them in place with setTime, and
     * other paths replace them with new Date objects.
     */
    private Date FechaInicio, FechaFin;

    private LinearLayout EzAccessPanelReserva;
    private TextView EzAccessNombreHotel, EzAccessFechaReserva, EzAccessBtnChekInOut, EzAccessBtnMasReservas;
    private ImageView EzAccessFotoHotel;

    /**
     * Hoteles holds the HOTELES array from the last BuscarCercanos reply, and null means an empty
     * pager. ReservacionActual is only ever element 0 of ReservacionActivas, and the check-in
     * request and the DisponibilidaReserva reply both use it.
     */
    private JSONArray Hoteles, ReservacionActivas;
    private JSONObject ReservacionActual;

    /**
     * Request code for the Hotel screen. Its result tells which date picker to reopen.
     */
    static final int MODIFICA_FECHAS = 100;

    private void MuestraTarjeta()
    {
        // Everything starts hidden so a redraw, such as the one after a successful check-out,
        // clears whatever the previous card showed.
        EzAccessBtnMasReservas.setVisibility(View.INVISIBLE);
        EzAccessBtnChekInOut.setVisibility(View.INVISIBLE);
        EzAccessPanelReserva.setVisibility(View.INVISIBLE);

        try {
            // A missing key here or further down jumps to the empty catch and leaves the card in
            // whatever state it reached.
            ReservacionActivas = Informacion.Perfil().getJSONObject("RESERVACIONES").getJSONArray("ACTIVAS");

            if(ReservacionActivas.length() > 0)
            {
                EzAccessPanelReserva.setVisibility(View.VISIBLE);
                ReservacionActual = ReservacionActivas.getJSONObject(0);
                EzAccessNombreHotel.setText(ReservacionActual.getString("NOMBRE_HOTEL"));
                EzAccessFechaReserva.setText(ReservacionActual.getString("CHECKIN") + " - " + ReservacionActual.getString("CHECKOUT"));

                String url = ReservacionActual.getString("imagen2x");

                // Uses the in-memory bitmap when there is one. Otherwise it downloads
                // asynchronously into the view.
                if (ImageDownloaderTask.getBitmapFromMemCache(url) == null)
                {
                    new ImageDownloaderTask(EzAccessFotoHotel, this).execute(url);
                }
                else
                    EzAccessFotoHotel.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(url));

                // The flags are compared with the literals "NO" and "SI", so any other value shows
                // no button. Check-out is offered only once check-in is done and check-out is not.
                if(ReservacionActual.getString("CHECKIN_REALIZADO").equals("NO"))
                {
                    if(ReservacionActual.getString("MUESTRA_CHECKIN").equals("SI"))
                    {
                        EzAccessBtnChekInOut.setVisibility(View.VISIBLE);
                        EzAccessBtnChekInOut.setText("CHECK IN");
                        EzAccessBtnChekInOut.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                RealizarCheckin();
                            }
                        });
                    }
                }
                else
                {
                    if(ReservacionActual.getString("CHECKOUT_REALIZADO").equals("NO"))
                    {
                        if(ReservacionActual.getString("MUESTRA_CHECKOUT").equals("SI"))
                        {
                            EzAccessBtnChekInOut.setVisibility(View.VISIBLE);
                            EzAccessBtnChekInOut.setText("CHECK OUT");
                            EzAccessBtnChekInOut.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    RealizarCheckout();
                                }
                            });
                        }
                    }
                }

            }

            // With two or more active reservations, the card still shows the first one, but the
            // action button is hidden and the "more reservations" button is shown instead.
            if(ReservacionActivas.length() > 1) {
                EzAccessBtnChekInOut.setVisibility(View.INVISIBLE);
                EzAccessBtnMasReservas.setVisibility(View.VISIBLE);
            }

         } catch (JSONException ignored){  }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // One receiver is registered for three actions. A single unregisterReceiver in onStop
        // removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("BuscarCercanos"));
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("DisponibilidaReserva"));
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("CheckOut"));

        // Without fine-location permission, the GPS validation screen opens on every start until
        // permission is granted. With it, geofencing starts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SolicitaGPS();
        }else{
            Geofencing.startGeofence();
        }

        // The card is rebuilt from the profile on each start, so it reflects the profile as it is
        // when the user comes back to this screen.
        MuestraTarjeta();
    }

    //region ***** GESTION DE EZACCESS *****

    private void RealizarCheckin()
    {
        if(ReservacionActivas.length() > 0)
        {
            try {
                // Only asks whether the reservation is available. The reply arrives as a
                // DisponibilidaReserva broadcast, and the receiver opens the arrival-time screen.
                Informacion.DisponibilidaReserva(ReservacionActual.getString("RESERVA"));
            } catch (JSONException e) {
            }
        }
    }

    private void RealizarCheckout()
    {
        if(ReservacionActivas.length() > 0)
        {
            try {
                // The reply arrives as a CheckOut broadcast. On success, the receiver shows an
                // alert and redraws the card.
                Informacion.CheckOut(ReservacionActual.getString("RESERVA"));
            } catch (JSONException e) {
            }
        }
    }

    //endregion

    @Override
    protected void onStop() {
        // Once unregistered, this activity receives no reply broadcast sent while it is stopped,
        // including search results.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        InicioDia = (TextView)findViewById(R.id.home_inicio_dia);
        InicioFecha = (TextView)findViewById(R.id.home_inicio_fecha);
        FinDia = (TextView)findViewById(R.id.home_fin_dia);
        FinFecha = (TextView)findViewById(R.id.home_fin_fecha);
        HotelesCercanos = (ViewPager)findViewById(R.id.home_pager);
        // The dot indicator follows the pager's pages, one dot per hotel.
        TabLayout indicator = findViewById(R.id.home_dots);
        indicator.setupWithViewPager(HotelesCercanos, true);

        EzAccessBtnChekInOut = (TextView)findViewById(R.id.home_ezaccess_btn_checkinout);
        EzAccessBtnMasReservas = (TextView)findViewById(R.id.home_ezaccess_btn_todas);
        EzAccessFechaReserva = (TextView)findViewById(R.id.home_ezaccess_fechas);
        EzAccessFotoHotel = (ImageView)findViewById(R.id.home_ezaccess_foto_hotel);
        EzAccessNombreHotel = (TextView)findViewById(R.id.home_ezaccess_hotel);
        EzAccessPanelReserva = (LinearLayout) findViewById(R.id.home_ezaccess_panel_reserva);

        // Default stay starts three days from now and lasts one night. For example, opened on the
        // 5th, check-in is the 8th and check-out the 9th.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 3);
        FechaInicio = c.getTime();
        c.add(Calendar.DATE, 1);
        FechaFin = c.getTime();
        TextoFechas();

        // The first search runs here. Its results arrive later as a BuscarCercanos broadcast.
        Informacion.BuscarCercanos(Informacion.FechaATexto(FechaInicio), Informacion.FechaATexto(FechaFin), false);

        //Validamos la versión de la app
        String Version = "80";

        try {

            // Compares the literal build number with the profile's VERSION. If the VERSION key is
            // missing, the check is skipped. On a mismatch, the update screen opens only when
            // ModalActualizacion returns true.
            if(!Version.equals(Informacion.Perfil().getString("VERSION")))
            {
                if(Informacion.ModalActualizacion()) {
                    startActivity(new Intent(Home.this, ActualizacionVersion.class));
                }
            }

        } catch (JSONException ignored) {}


    }

    /**
     * Called from onStart when location permission is missing. It hands the current dates to the
     * GPS validation screen as text.
     */
    public void SolicitaGPS()
    {
        Intent intent = new Intent(this, ValidacionGPS.class);
        intent.putExtra("INICIO", Informacion.FechaATexto(FechaInicio));
        intent.putExtra("FIN", Informacion.FechaATexto(FechaFin));
        startActivity(intent);
    }

    /**
     * One page per entry in Hoteles. A new instance is set on the pager whenever Hoteles changes
     * or is cleared. Each page's tag holds its position, so the click handler can look the hotel
     * up again.
     */
    public class HotelesCercanosAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.activity_home_hotel, container, false);
            view.setTag(position);

            container.addView(view);
            ImageView hotel_imagen = view.findViewById(R.id.home_hotel_imagen);
            TextView hotel_nombre = view.findViewById(R.id.home_hotel_nombre);
            TextView hotel_tarifa = view.findViewById(R.id.home_hotel_tarifa);

            try {
                JSONObject hotel = Hoteles.getJSONObject(position);
                hotel_nombre.setText(hotel.getString("nombre"));
                // The shown rate is per night: desde divided by noches. For example, desde "3000"
                // and noches "2" show 1500. A desde of zero or less shows "not available", and
                // clicking that page opens nothing.
                if (Float.parseFloat(hotel.getString("desde")) > 0.0f) {

                    float tarifa = Float.parseFloat(hotel.getString("desde")) / Integer.valueOf(hotel.getString("noches"));

                    // Idioma "ES" gives Spanish text, and any other value gives English.
                    if(Informacion.Idioma.equals("ES"))
                        hotel_tarifa.setText("Tarifa desde $" + Informacion.NumberFormat(tarifa) + " " + hotel.getString("moneda"));
                    else
                        hotel_tarifa.setText("Rate from $" + Informacion.NumberFormat(tarifa) + " " + hotel.getString("moneda"));
                }
                else
                {
                    if(Informacion.Idioma.equals("ES"))
                        hotel_tarifa.setText("No Disponible");
                    else
                        hotel_tarifa.setText("Not available");
                }

                String url = hotel.getString("imagen2x");

                if (ImageDownloaderTask.getBitmapFromMemCache(url) == null) {
                    new ImageDownloaderTask(hotel_imagen, Home.this).execute(url);
                } else {
                    hotel_imagen.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(url));
                }

            } catch (JSONException error) {
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Logs the analytics event before the hotel is read, so a click on an
                        // unavailable hotel is still logged.
                        Informacion.AnalitycsEvento("recomendacionHotelP9");

                        JSONObject hotel = Hoteles.getJSONObject(Integer.valueOf(view.getTag().toString()));

                        if (Float.parseFloat(hotel.getString("desde")) > 0) {
                            Intent reservacion = new Intent(Home.this, Hotel.class);

                            reservacion.putExtra("CodigoHotel", hotel.getString("codigo"));
                            reservacion.putExtra("MarcaHotel", hotel.getString("marca"));
                            reservacion.putExtra("FechaCheckin", FechaInicio.getTime());
                            reservacion.putExtra("FechaCheckout", FechaFin.getTime());

                            // Dates are passed as milliseconds. The Hotel screen's result comes
                            // back as MODIFICA_FECHAS and can reopen a date picker.
                            startActivityForResult(reservacion, MODIFICA_FECHAS);
                        }
                    } catch (JSONException error) {
                    }
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            // A null Hoteles gives zero pages. onActivityResult uses this to empty the pager while
            // a new search is pending.
            if (Hoteles == null) return 0;
            return Hoteles.length();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page's own view serves as its key, so removing that object removes the page.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action checks are independent ifs, each handling its own reply in the "object"
            // extra as JSON text. A search reply without that extra is ignored.
            if (intent.getAction().equals("BuscarCercanos")) {
                if (intent.hasExtra("object")) {
                    try {
                        JSONObject response = new JSONObject(intent.getStringExtra("object"));
                        Hoteles = response.getJSONArray("HOTELES");
                        HotelesCercanos.setAdapter(new HotelesCercanosAdapter());

                    } catch (JSONException ignored) {
                    }
                }
            }

            if (intent.getAction().equals("DisponibilidaReserva")) {

                try {
                    JSONObject response = new JSONObject(intent.getStringExtra("object"));
                    // When the reservation is available, the arrival-time screen receives the
                    // current reservation as a JSON string.
                    if (response.getBoolean("DISPONIBLE")) {
                        Intent reservacion = new Intent(Home.this, ReservacionesHoraLlegada.class);
                        reservacion.putExtra("RESERVACION", ReservacionActual.toString());
                        startActivity(reservacion);
                    }
                } catch (JSONException ignored) {
                }
            }

            if (intent.getAction().equals("CheckOut")) {
                try {
                    JSONObject response = new JSONObject(intent.getStringExtra("object"));
                    if(response.getBoolean("CHECKOUT"))
                    {
                        Informacion.Alerta("Tu Check-Out ha sido exitoso.", "");
                        MuestraTarjeta();
                    }
                } catch (JSONException ignored) { }
            }
        }
    };

    public void TextoFechas() {

        // Weekday names follow the Idioma language. Month names use the device locale, cut to
        // at most three characters, for example "13 de mar", or "13 3月" in Japanese.
        Locale locale = new Locale(Informacion.Idioma, "US");
        // The end date below is formatted the same way as the start date.
        Calendar fechaInicio = new GregorianCalendar();

        fechaInicio.setTime(FechaInicio);

        InicioDia.setText(fechaInicio.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
        if(Informacion.Idioma.equals("ES"))
            InicioFecha.setText(FechaInicio.getDate() + " de " + String.format("%.3s", fechaInicio.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())));
        else
            InicioFecha.setText(FechaInicio.getDate() + " " + String.format("%.3s", fechaInicio.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())));

        Calendar fechaFin = new GregorianCalendar();

        fechaFin.setTime(FechaFin);

        FinDia.setText(fechaFin.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
        if(Informacion.Idioma.equals("ES"))
            FinFecha.setText(FechaFin.getDate() + " de " + String.format("%.3s", fechaFin.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())));
        else
            FinFecha.setText(FechaFin.getDate() + " " + String.format("%.3s", fechaFin.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())));
    }

    /**
     * Takes a View so it can act as a click handler. onActivityResult calls it with null. The
     * earliest date offered is now, and the picker opens at the current check-in.
     */
    public void FechaCheckIn(View view) {

        Intent intent = new Intent(this, Calendario.class);
        intent.putExtra("minimo", new Date().getTime());
        intent.putExtra("actual", FechaInicio.getTime());

        if(Informacion.Idioma.equals("ES"))
            intent.putExtra("LABEL", "Llegada");
        else
            intent.putExtra("LABEL", "Arrival");

        startActivityForResult(intent, Calendario.CALENDARIO_CHECKIN);
    }

    /**
     * Passes the current check-in as the minimum, so the check-out picker is bounded by it.
     */
    public void FechaCheckOut(View view) {

        Intent intent = new Intent(this, Calendario.class);
        intent.putExtra("minimo", FechaInicio.getTime());
        intent.putExtra("actual", FechaFin.getTime());

        if(Informacion.Idioma.equals("ES"))
            intent.putExtra("LABEL", "Salida");
        else
            intent.putExtra("LABEL", "Departure");

        startActivityForResult(intent, Calendario.CALENDARIO_CHECKOUT);
    }

    /**
     * The typed text comes back through onActivityResult, which opens the hotel search with it and
     * the current dates.
     */
    public void BuscarTexto(View view) {
        startActivityForResult(new Intent(this, AutoComplete.class), AutoComplete.AUTOCOMPLETE_BUSCAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. A cancelled picker or screen leaves the dates and the results
        // unchanged.
        if (resultCode == RESULT_OK) {

            if (requestCode == Calendario.CALENDARIO_CHECKIN) {
                // The date comes from the "fecha" extra, with -1 when the extra is absent.
                FechaInicio.setTime(data.getLongExtra("fecha", -1));

                // If the new check-in falls after check-out, check-out moves to the next day and
                // the check-out picker opens at once; the nearby search is then rerun when that
                // picker returns with request 2. Otherwise it is rerun here for the new dates.
                if (FechaFin.getTime() < FechaInicio.getTime()) {
                    // For example, with check-out on the 8th and a new check-in on the 10th,
                    // check-out becomes the 11th. Equal times do not count as later, so they are
                    // left alone.
                    Calendar c = Calendar.getInstance();
                    c.setTime(FechaInicio);
                    c.add(Calendar.DATE, 1);
                    FechaFin = c.getTime();

                    FechaCheckOut(null);
                } else {
                    // Clearing Hoteles and setting a new adapter empties the pager until the new
                    // search reply arrives.
                    Hoteles = null;
                    HotelesCercanos.setAdapter(new HotelesCercanosAdapter());
                    Informacion.BuscarCercanos(Informacion.FechaATexto(FechaInicio), Informacion.FechaATexto(FechaFin), false);
                }
                TextoFechas();
            }

            if (requestCode == Calendario.CALENDARIO_CHECKOUT) {
                // Any check-out result, including the one that follows a moved check-in, clears
                // the pager and searches again.
                FechaFin.setTime(data.getLongExtra("fecha", -1));
                TextoFechas();
                Hoteles = null;
                HotelesCercanos.setAdapter(new HotelesCercanosAdapter());
                Informacion.BuscarCercanos(Informacion.FechaATexto(FechaInicio), Informacion.FechaATexto(FechaFin), false);
            }

            if (requestCode == AutoComplete.AUTOCOMPLETE_BUSCAR) {
                // The text search runs in its own screen with the current dates. Nothing here
                // changes.
                Intent buscador = new Intent(this, BuscadorHoteles.class);
                buscador.putExtra("FechaCheckin", FechaInicio.getTime());
                buscador.putExtra("FechaCheckout", FechaFin.getTime());
                buscador.putExtra("TextoBusqueda", data.getStringExtra("texto"));
                startActivity(buscador);
            }

            if (requestCode == MODIFICA_FECHAS) {
                String calendario = data.getStringExtra("CALENDARIO");
                // The Hotel screen reports which date to change. "CHECKIN" reopens the check-in
                // picker, and any other value, or none, reopens the check-out picker.
                if (calendario != null && calendario.equals("CHECKIN")) {
                    FechaCheckIn(null);
                } else {
                    FechaCheckOut(null);
                }
            }
        }
    }

};
