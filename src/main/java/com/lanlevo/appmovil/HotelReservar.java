/*
 * Shows the price of one hotel room type for a stay, lets the user change the number of rooms and
 * the extra persons in each room, and passes the chosen amounts on to guest entry. onCreate reads
 * the stay and hotel data from the launching intent, and CalcularTarifa prices the stay locally
 * from the selected rate. Changing extra persons switches Siguiente to calling
 * Informacion.Recalcular. A local broadcast with action "Recalcular", handled by
 * RecibeNotificaciones, then supplies new amounts and switches it back to advancing. Advancing
 * opens ModalMotivoViaje and, on its result, HotelReservarHuesped. The room count, the per-room
 * extras array, the Recalcular flag and the Monto fields are shared by the buttons, the list
 * adapter and the receiver.
 */
package com.lanlevo.appmovil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose state lives in the fields below; every handler rebuilds the displayed labels from
 * them rather than keeping separate view state.
 */
public class HotelReservar extends ClaseBase {

    // Variables y objetos Globales
    private JSONObject DataHotel;

    /**
     * Number of rooms being booked, kept between 1 and 9 by BtnMas and BtnMenos; it also sets the
     * row count of the extras list.
     */
    private int NoHabitaciones = 1;
    /**
     * Index into the rate array chosen by the profile ("tarifascp" or "tarifas"), received from
     * the launching intent.
     */
    private int HabitacionSeleccionada;

    /**
     * Highest extra-person count one room may take: the room's "Ocupacion" minus the 2 people the
     * base rate covers, e.g. 4 gives 2.
     */
    private int MaxExtras;
    /**
     * One extra-person count per room, index 0 being room #1; every rebuild keeps its length equal
     * to NoHabitaciones.
     */
    private JSONArray HuespedesExtras = new JSONArray();
    /**
     * Passed unchanged to the recalculation call and to the guest screen.
     */
    private String CodigoExclusivo;

    /**
     * Stay dates rebuilt from the epoch milliseconds in the intent extras; a missing extra yields
     * the time -1 ms.
     */
    private Date FechaCheckin;
    private Date FechaCheckout;

    /**
     * Last amounts computed, either locally by CalcularTarifa or from a recalculation reply;
     * onActivityResult forwards them as they stand.
     */
    private float MontoSubtotal;
    private float MontoImpuestos;
    private float MontoTotal;

    /**
     * True after an extra-person change, until a recalculation reply with the amounts arrives.
     * While true, the continue button triggers recalculation instead of advancing.
     */
    private boolean Recalcular = false;

    // Objetos Graficos
    private TextView Noches;
    /**
     * Shows the stay as short month and day of each date, built once in onCreate.
     */
    private TextView Periodo;
    private TextView TipoHabitacion;

    /**
     * Room count display, rewritten by CalcularTarifa and by the receiver.
     */
    private TextView NoHabitacionesLabel;

    private TextView Subtotal;
    private TextView SubtotalLabel;

    private TextView Iva;

    private TextView Total;
    private TextView TotalLabel;

    /**
     * Hidden in onCreate when the room type allows no extra persons.
     */
    private LinearLayout BloquePersonasExtras;
    private ListView ListadoPersonasExtras;
    private AdaptadorPersonaExtra ItemsPersonasExtras;

    /**
     * Its label switches between continue and recalculate wording to match Recalcular.
     */
    private Button BtnContinuar;

    @Override
    protected void onStart() {
        // The receiver is registered here and removed in onStop, so a "Recalcular" broadcast sent
        // while the screen is stopped is never handled.
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                RecibeNotificaciones,
                new IntentFilter("Recalcular")
        );
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop mirrors the registration order of onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    /**
     * Each instant is shifted by the default zone's offset at that instant, so whole-day division
     * counts local calendar days, not UTC ones. For example, in a zone 6 hours behind UTC, a
     * check-in at 23:00 local on day 5 and a check-out at 01:00 local on day 8 fall on local days
     * 5 and 8, giving 3 nights.
     */
    private static int Noches(Date Checkin, Date Checkout) {
        TimeZone Zona = TimeZone.getDefault();
        // toDays truncates, so the time of day inside each local day is dropped before
        // subtracting.
        return (int) (TimeUnit.MILLISECONDS.toDays(Checkout.getTime() + Zona.getOffset(Checkout.getTime()))
                - TimeUnit.MILLISECONDS.toDays(Checkin.getTime() + Zona.getOffset(Checkin.getTime())));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reserva);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            FechaCheckin = new Date();
            // getLong falls back to -1 when the extra is absent, which still produces a Date, not
            // null.
            FechaCheckin.setTime(bundle.getLong("FechaCheckin", -1));
            FechaCheckout = new Date();
            FechaCheckout.setTime(bundle.getLong("FechaCheckout", -1));
            HabitacionSeleccionada = bundle.getInt("HabitacionSeleccionada");
            CodigoExclusivo = bundle.getString("CodigoExclusivo");
            try {
                // A parse failure is swallowed and leaves DataHotel unset.
                DataHotel = new JSONObject(bundle.getString("DataHotel"));
            }catch (JSONException ex){}
        }

        Noches = (TextView) findViewById(R.id.hotel_reservar_noches);
        Periodo = (TextView) findViewById(R.id.hotel_reservar_periodo);
        TipoHabitacion = (TextView) findViewById(R.id.hotel_reservar_tipo_habitacion);
        NoHabitacionesLabel = (TextView) findViewById(R.id.hotel_reservar_habitaciones);
        Subtotal = (TextView) findViewById(R.id.hotel_reservar_subtotal);
        SubtotalLabel = (TextView) findViewById(R.id.hotel_reservar_subtotal_label);
        Iva = (TextView) findViewById(R.id.hotel_reservar_impuestos);
        Total = (TextView) findViewById(R.id.hotel_reservar_total);
        TotalLabel = (TextView) findViewById(R.id.hotel_reservar_total_label);
        BloquePersonasExtras = (LinearLayout) findViewById(R.id.hotel_reservar_panel_extras);
        ListadoPersonasExtras = (ListView) findViewById(R.id.hotel_reservar_personas_extras);
        BtnContinuar = (Button) findViewById(R.id.hotel_reservar_btn_continuar);

        // Calculo de fechas y horas
        // Nights between the two calendar dates, whatever the time of day of each.
        int NoNoches = Noches(FechaCheckin, FechaCheckout);

        // Calendars are needed only to get the localized month name; the day number comes from
        // Date.getDate.
        Calendar CalendarioCheckin = new GregorianCalendar();
        CalendarioCheckin.setTime(FechaCheckin);
        Calendar CalendarioCheckout = new GregorianCalendar();
        CalendarioCheckout.setTime(FechaCheckout);
        // The short month name is cut to at most three letters and joined with the day of the month,
        // e.g. "Mar 5 - Mar 8", or "3月 5 - 3月 8" in Japanese.
        Periodo.setText(
                String.format("%.3s", CalendarioCheckin.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))
                +" "+FechaCheckin.getDate()+" - "+
                String.format("%.3s", CalendarioCheckout.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()))
                +" "+FechaCheckout.getDate()
        );

        // Datos del Perfil
        JSONObject Perfil = Informacion.Perfil();

        // Any missing key in the rate data ends this block early, skipping the extras setup and
        // the first price calculation.
        try {
            JSONArray Habitaciones;

            // Profiles marked "SI" read the preferential "tarifascp" rates, others read "tarifas";
            // CalcularTarifa, Informacion and Siguiente repeat this choice and must stay in step
            // so that HabitacionSeleccionada points into the same array.
            if (Perfil.getString("CITYPREMIOS").equals("SI")) {
                // Preferencial
                Habitaciones = DataHotel.getJSONArray("tarifascp");
            } else {
                // PUBLICO
                Habitaciones = DataHotel.getJSONArray("tarifas");
            }

            // "Ocupacion" is the room's total capacity; subtracting 2 on the next line leaves the
            // number of people beyond the base rate, so a capacity of 2 leaves 0 and hides the
            // extras panel.
            MaxExtras = Habitaciones.getJSONObject(HabitacionSeleccionada).getInt("Ocupacion");
            MaxExtras = MaxExtras - 2;
            if (MaxExtras == 0) {
                BloquePersonasExtras.setVisibility(View.GONE);
            }
            // Starts the extras array with one zero entry for the single initial room, matching
            // NoHabitaciones = 1.
            HuespedesExtras.put(0);

            // Se calcula valores iniciales de la reserva
            CalcularTarifa();
        }catch (JSONException ex){}

        // Se construye el listado de personas extras
        ItemsPersonasExtras = new AdaptadorPersonaExtra(this);
        // The adapter reads NoHabitaciones and HuespedesExtras directly, so it needs no data of
        // its own.
        ListadoPersonasExtras.setAdapter(ItemsPersonasExtras);

        // Analitycs Evento
        Informacion.AnalitycsEvento("verPrecioHotel");
    }

    // Funciones Personalizadas
    public void CalcularTarifa() {
        // Refreshes every label, then prices the stay locally for the current room count without
        // extra persons. It stores the amounts in the Monto fields and shows them unless
        // Recalcular is set, in which case dashes are shown. It is first called from onCreate
        // before the adapter exists, which is why the list refresh at the end checks for null.
        NoHabitacionesLabel.setText(String.valueOf(NoHabitaciones));
        if (Informacion.Idioma.equals("ES")) {
            if (NoHabitaciones > 1) {
                SubtotalLabel.setText("Tarifa " + NoHabitaciones + " habitaciones");
            } else {
                SubtotalLabel.setText("Tarifa " + NoHabitaciones + " habitación");
            }
        }else{
            if (NoHabitaciones > 1) {
                SubtotalLabel.setText(NoHabitaciones + " rooms rate");
            } else {
                SubtotalLabel.setText(NoHabitaciones + " room rate");
            }
        }

        // Nights are recomputed on each call although the dates never change after onCreate.
        int NoNoches = Noches(FechaCheckin, FechaCheckout);

        if (Informacion.Idioma.equals("ES")) {
            if (NoNoches > 1) {
                TotalLabel.setText("TOTAL x " + NoNoches + " Noches");
                Noches.setText(NoNoches + " Noches");
            } else {
                TotalLabel.setText("TOTAL x " + NoNoches + " Noche");
                Noches.setText(NoNoches + " Noche");
            }
        }else{
            if (NoNoches > 1) {
                TotalLabel.setText("TOTAL for " + NoNoches + " Nights");
                Noches.setText(NoNoches + " Nights");
            } else {
                TotalLabel.setText("TOTAL for " + NoNoches + " Night");
                Noches.setText(NoNoches + " Night");
            }
        }

        try {
            // Datos del Perfil
            JSONObject Perfil = Informacion.Perfil();
            JSONArray Habitaciones;
            if (Perfil.getString("CITYPREMIOS").equals("SI")) {
                // Preferencial
                Habitaciones = DataHotel.getJSONArray("tarifascp");
            } else {
                // PUBLICO
                Habitaciones = DataHotel.getJSONArray("tarifas");
            }
            // Looked up again from the profile-chosen array each time, so a profile change between
            // calls would switch rate lists.
            JSONObject Habitacion = Habitaciones.getJSONObject(HabitacionSeleccionada);
            TipoHabitacion.setText(Habitacion.getString("nombre"));

            JSONObject Tarifa;
            // A promotion rate, when the room has one, replaces the web rate as the starting
            // choice.
            if (Habitacion.has("tarifa_promocion")) {
                Tarifa = Habitacion.getJSONObject("tarifa_promocion");
            } else {
                Tarifa = Habitacion.getJSONObject("tarifa_web");
            }

            // Se usa la tarifa app solo si su subtotal es menor
            if (Habitacion.has("tarifa_app") && Float.valueOf(Tarifa.getString("subtotal"))
                    > Float.valueOf(Habitacion.getJSONObject("tarifa_app").getString("subtotal"))) {
                // Example: a promotion subtotal of 1000 against an app subtotal of 950 picks the
                // app rate; at 1000 against 1000 the promotion rate stays.
                Tarifa = Habitacion.getJSONObject("tarifa_app");
            }

            // Per-room amounts are scaled by the room count, e.g. a subtotal of 950 for 3 rooms
            // gives 2850; extras are not included here.
            float tmpSubtotal = Float.valueOf(Tarifa.getString("subtotal"))*NoHabitaciones;
            float tmpImpuesto = Float.valueOf(Tarifa.getString("impuestos"))*NoHabitaciones;
            float tmpTotal = Float.valueOf(Tarifa.getString("tarifa"))*NoHabitaciones;

            // The amounts are stored even in recalculation mode, so the Monto fields never stay
            // empty while the screen shows dashes.
            MontoSubtotal = tmpSubtotal;
            MontoImpuestos = tmpImpuesto;
            MontoTotal = tmpTotal;

            // While extras await a recalculation reply, the local amounts would understate the
            // price, so dashes are shown instead.
            if (Recalcular) {
                Subtotal.setText("-");
                Iva.setText("-");
                Total.setText("-");

                if (Informacion.Idioma.equals("ES")) {
                    BtnContinuar.setText("RECALCULAR");
                } else {
                    BtnContinuar.setText("APPLY CHANGES");
                }
            } else {
                // The hotel's "moneda" value is appended straight after the formatted number.
                Subtotal.setText("$ " + Informacion.NumberFormat(tmpSubtotal)+DataHotel.getString("moneda"));
                Iva.setText("$ " + Informacion.NumberFormat(tmpImpuesto)+DataHotel.getString("moneda"));
                Total.setText("$ " + Informacion.NumberFormat(tmpTotal)+DataHotel.getString("moneda"));

                if (Informacion.Idioma.equals("ES")) {
                    BtnContinuar.setText("CONTINUAR");
                } else {
                    BtnContinuar.setText("CONTINUE");
                }
            }
        }catch (JSONException ex){
        }

        // Redraws the rows so the list length follows NoHabitaciones and each row shows its
        // current count.
        if (ItemsPersonasExtras != null) {
            ItemsPersonasExtras.notifyDataSetChanged();
        }
    }

    /**
     * Adds a room, up to 9. Existing per-room extras are kept and the new room starts at 0. Only
     * the server prices extras, so a room that keeps some sets Recalcular.
     */
    public void BtnMas(View view) {
        // The count is clamped after incrementing, so a press at 9 leaves 9 but still rebuilds the
        // extras array.
        NoHabitaciones++;
        if (NoHabitaciones > 9) {
            NoHabitaciones = 9;
        }

        // The array is rebuilt, not appended to, so one loop handles growth, and BtnMenos uses the
        // same loop for shrinking. Example: [0,2] growing to 3 rooms becomes [0,2,0], and
        // Recalcular is set because room #2 keeps 2 extras.
        JSONArray tmpHuesped = HuespedesExtras;
        HuespedesExtras = new JSONArray();
        for (int i=0; i<NoHabitaciones; i++) {
            try {
                if (tmpHuesped.length() > i) {
                    if (tmpHuesped.getInt(i) > 0) Recalcular = true;
                    HuespedesExtras.put(tmpHuesped.get(i));
                } else {
                    HuespedesExtras.put(0);
                }
            }catch (JSONException ex) {
                // A non-numeric entry makes getInt throw before anything is put, so that room is
                // reset to 0 rather than skipped, keeping the array length right.
                HuespedesExtras.put(0);
            }
        }

        CalcularTarifa();
    }

    /**
     * Removes a room, never below 1. The extras of the dropped last room are discarded; a room that
     * keeps some sets Recalcular, as in BtnMas.
     */
    public void BtnMenos(View view) {
        // The count is clamped after decrementing, so a press at 1 leaves 1.
        NoHabitaciones--;
        if (NoHabitaciones == 0) {
            NoHabitaciones = 1;
        }

        // Copying only the first NoHabitaciones entries drops the last room. Example: [1,0,2]
        // shrinking to 2 rooms becomes [1,0], with Recalcular set because room #1 keeps 1 extra.
        JSONArray tmpHuesped = HuespedesExtras;
        HuespedesExtras = new JSONArray();
        for (int i=0; i<NoHabitaciones; i++) {
            try {
                if (tmpHuesped.length() > i) {
                    if (tmpHuesped.getInt(i) > 0) Recalcular = true;
                    HuespedesExtras.put(tmpHuesped.get(i));
                } else {
                    HuespedesExtras.put(0);
                }
            }catch (JSONException ex) {
                HuespedesExtras.put(0);
            }
        }

        CalcularTarifa();
    }

    /**
     * Shows a fixed explanation of what the base rate covers, in the current language; the alert
     * appears only if the room lookup before it succeeds.
     */
    public void Informacion(View view) {
        try {
            // Datos del Perfil
            JSONObject Perfil = Informacion.Perfil();
            JSONArray Habitaciones;
            if (Perfil.getString("CITYPREMIOS").equals("SI")) {
                // Preferencial
                Habitaciones = DataHotel.getJSONArray("tarifascp");
            } else {
                // PUBLICO
                Habitaciones = DataHotel.getJSONArray("tarifas");
            }

            JSONObject Habitacion = Habitaciones.getJSONObject(HabitacionSeleccionada);

            if (Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Tarifa base 2 adultos por habitación (sin impuestos). A partir de la 3a persona se aplicará costo adicional. Niños mayores de 12 años se cobran como persona extra.","");
            }else{
                Informacion.Alerta("Rate for 2 adults per room (taxes not included). An additional cost applies for a third person.Children over 12 years old are charged as extra person.","");
            }
        }catch (JSONException ex){}
    }

    /**
     * Called by the continue button; its branch follows Recalcular, the same flag that sets the
     * button label in CalcularTarifa.
     */
    public void Siguiente(View view) {

        if (Recalcular) {
            try {
                // Sends one "adicionales[i]" pair per room with that room's extra count, e.g.
                // [0,2] gives adicionales[0]=0 and adicionales[1]=2.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (int i=0; i<NoHabitaciones; i++) {
                    params.add(new BasicNameValuePair("adicionales[" + i + "]", HuespedesExtras.getString(i)));
                }

                // Datos del Perfil
                JSONObject Perfil = Informacion.Perfil();
                JSONArray Habitaciones;
                if (Perfil.getString("CITYPREMIOS").equals("SI")) {
                    // Preferencial
                    Habitaciones = DataHotel.getJSONArray("tarifascp");
                } else {
                    // PUBLICO
                    Habitaciones = DataHotel.getJSONArray("tarifas");
                }

                JSONObject Actual = Habitaciones.getJSONObject(HabitacionSeleccionada);
                // The call gets the hotel "codigo", the room's "CodBase", both dates as text, the
                // exclusive code and the per-room pairs; new amounts are taken only from a later
                // "Recalcular" broadcast, and Recalcular stays set until then.
                Informacion.Recalcular(DataHotel.getString("codigo"), Actual.getString("CodBase"), Informacion.FechaATexto(FechaCheckin), Informacion.FechaATexto(FechaCheckout), CodigoExclusivo, params);
            } catch (JSONException ex){}
        } else {
            // Advancing first asks for the trip reason; request code 5 ties the reply to the
            // handling in onActivityResult.
            Informacion.AnalitycsEvento("irReservarEnCotizacion");
            Intent intent = new Intent(this, ModalMotivoViaje.class);
            startActivityForResult(intent, 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed reply to request 5 continues; a cancelled modal leaves this screen as
        // it was.
        if (resultCode == RESULT_OK && requestCode == 5) {
            // Starts guest entry at guest 1 with an empty guest object; room count, per-room
            // extras and the stored amounts travel with it.
            Intent intento = new Intent(this, HotelReservarHuesped.class);
            intento.putExtra("DataHotel", DataHotel.toString());
            intento.putExtra("Motivo", data.getStringExtra("MOTIVO"));
            intento.putExtra("Huespedes", new JSONObject().toString());
            intento.putExtra("FechaCheckin", FechaCheckin.getTime());
            intento.putExtra("FechaCheckout", FechaCheckout.getTime());
            intento.putExtra("TotalHabitaciones", NoHabitaciones);
            intento.putExtra("HuespedActual", 1);
            intento.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
            intento.putExtra("HuespedesExtras", HuespedesExtras.toString());
            intento.putExtra("CodigoExclusivo", CodigoExclusivo);

            // The Monto fields are sent as floats and hold the last computed amounts, from either
            // CalcularTarifa or the recalculation reply.
            intento.putExtra("SubTotal", MontoSubtotal);
            intento.putExtra("Impuestos", MontoImpuestos);
            intento.putExtra("Total", MontoTotal);

            startActivity(intento);
        }
    }

    /**
     * Adds one extra person to the room whose index is in the view's tag, set by the adapter. The
     * count is capped at MaxExtras, but Recalcular is set even when the cap leaves it unchanged.
     */
    public void MasPersonaExtra(View view) {
        try {
            // The tag is an Integer; going through its text and parseInt turns it back into the
            // room index.
            int tmpAnterior = HuespedesExtras.getInt(Integer.parseInt(view.getTag().toString()));
            int tmpActual = tmpAnterior + 1;
            if (tmpActual > MaxExtras) {
                tmpActual = MaxExtras;
            }
            // Building a new array of NoHabitaciones entries keeps the array length matched to the
            // room count.
            JSONArray nvoHuespedes = new JSONArray();
            for (int i=0; i<NoHabitaciones; i++) {
                if (i == Integer.parseInt(view.getTag().toString())) {
                    nvoHuespedes.put(tmpActual);
                } else {
                    nvoHuespedes.put(HuespedesExtras.getInt(i));
                }
            }
            HuespedesExtras = nvoHuespedes;
            // Any change to extras voids the local amounts, so the screen switches to
            // recalculation mode through CalcularTarifa.
            Recalcular = true;
            CalcularTarifa();

        } catch (JSONException e) {}
    }

    /**
     * Same as MasPersonaExtra but subtracting, with a floor of 0 instead of the MaxExtras cap.
     */
    public void MenosPersonaExtra(View view) {
        try {
            int tmpAnterior = HuespedesExtras.getInt(Integer.parseInt(view.getTag().toString()));
            int tmpActual = tmpAnterior - 1;
            if (tmpActual < 0) {
                tmpActual = 0;
            }
            JSONArray nvoHuespedes = new JSONArray();
            for (int i=0; i<NoHabitaciones; i++) {
                if (i == Integer.parseInt(view.getTag().toString())) {
                    nvoHuespedes.put(tmpActual);
                } else {
                    nvoHuespedes.put(HuespedesExtras.getInt(i));
                }
            }
            HuespedesExtras = nvoHuespedes;
            Recalcular = true;
            CalcularTarifa();

        } catch (JSONException e) {}
    }

    /**
     * List adapter with one row per room, each row showing and changing that room's extra-person
     * count; it reads the activity's fields on every call.
     */
    public class AdaptadorPersonaExtra extends BaseAdapter {

        private Context context;

        public AdaptadorPersonaExtra(Context mContext) {
            context = mContext;
        }

        @Override
        public int getCount() {
            // Tied to NoHabitaciones rather than the array length, which the room handlers keep
            // equal.
            return NoHabitaciones;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the index is past the end of the array.
            try {
                return HuespedesExtras.get(position);
            } catch (JSONException e) {}
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so no stale tag or listener
            // can carry over from another position.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = null;
            try {
                // Inflated against the parent without attaching, as ListView requires.
                rowView = inflater.inflate(R.layout.item_fila_huesped_extra, parent, false);

                // Elementos graficos
                TextView LblHabitacion = (TextView) rowView.findViewById(R.id.fila_huesped_extra_habitacion);
                TextView LblPersonas = (TextView) rowView.findViewById(R.id.fila_huesped_extra_personas);

                ImageView mas =(ImageView) rowView.findViewById(R.id.fila_huesped_extra_mas);
                ImageView menos =(ImageView) rowView.findViewById(R.id.fila_huesped_extra_menos);

                // The row position stored in the tags is how the click handlers know which room's
                // count to change.
                mas.setTag(position);
                menos.setTag(position);

                mas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MasPersonaExtra(v);
                    }
                });

                menos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MenosPersonaExtra(v);
                    }
                });

                if (Informacion.Idioma.equals("ES")) {
                    // Rooms are shown 1-based while the array is 0-based, so position 0 is room
                    // #1.
                    LblHabitacion.setText("En habitación #" + String.valueOf(position + 1));
                } else {
                    LblHabitacion.setText("In room #" + String.valueOf(position + 1));
                }

                // If reading the count fails, the error is logged and the row is returned without
                // its count filled in.
                LblPersonas.setText(String.valueOf(HuespedesExtras.getInt(position)));

            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }

            return rowView;
        }
    }


    /**
     * Handles broadcasts with action "Recalcular" while the screen is started. A reply carrying a
     * "habitacion" object replaces the shown amounts and ends recalculation mode. A reply without
     * one, or one that cannot be parsed, only shows the not-available alert.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the "object" extra is ignored entirely.
            if (intent.hasExtra("object")) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("object"));

                    // Without "habitacion" there are no amounts to use.
                    if (!jsonObject.has("habitacion")) {
                        // Validacion de tipo de utilizacion por error
                        if (Informacion.Idioma.equals("ES")) {
                            Informacion.Alerta("Lo sentimos, para tus fechas no se pueden ingresar personas extras","");
                        } else {
                            Informacion.Alerta("Not available on selected dates","");
                        }
                        // The amounts still leave out the extras: recalculation mode stays on.
                        return;
                    }

                    // Se cambia estado a vista normal
                    Recalcular = false;

                    // Informacion del No de habitaciones
                    NoHabitacionesLabel.setText(String.valueOf(NoHabitaciones));
                    // Repeats the label logic of CalcularTarifa, as the receiver does not call it.
                    if (Informacion.Idioma.equals("ES")) {
                        if (NoHabitaciones > 1) {
                            SubtotalLabel.setText("Tarifa " + NoHabitaciones + " habitaciones");
                        } else {
                            SubtotalLabel.setText("Tarifa " + NoHabitaciones + " habitación");
                        }
                    } else {
                        if (NoHabitaciones > 1) {
                            SubtotalLabel.setText(NoHabitaciones + " rooms rate");
                        } else {
                            SubtotalLabel.setText(NoHabitaciones + " room rate");
                        }
                    }

                    // Calculo de las noches
                    int NoNoches = Noches(FechaCheckin, FechaCheckout);

                    // Same night-count wording as in CalcularTarifa.
                    if (Informacion.Idioma.equals("ES")) {
                        if (NoNoches > 1) {
                            TotalLabel.setText("TOTAL x " + NoNoches + " Noches");
                            Noches.setText(NoNoches + " Noches");
                        } else {
                            TotalLabel.setText("TOTAL x " + NoNoches + " Noche");
                            Noches.setText(NoNoches + " Noche");
                        }
                    }else{
                        if (NoNoches > 1) {
                            TotalLabel.setText("TOTAL for " + NoNoches + " Nights");
                            Noches.setText(NoNoches + " Nights");
                        } else {
                            TotalLabel.setText("TOTAL for " + NoNoches + " Night");
                            Noches.setText(NoNoches + " Night");
                        }
                    }

                    // Datos de las tarifas
                    JSONObject Tarifa = jsonObject.getJSONObject("habitacion");

                    // The reply's amounts are used as given, with no multiplication by
                    // NoHabitaciones as CalcularTarifa does.
                    float tmpSubtotal = Float.valueOf(Tarifa.getString("subtotal"));
                    float tmpImpuesto = Float.valueOf(Tarifa.getString("impuestos"));
                    float tmpTotal = Float.valueOf(Tarifa.getString("tarifa"));

                    // These values become the amounts forwarded to guest entry once the user
                    // continues.
                    MontoSubtotal = tmpSubtotal;
                    MontoImpuestos = tmpImpuesto;
                    MontoTotal = tmpTotal;

                    Subtotal.setText("$ " + Informacion.NumberFormat(tmpSubtotal)+DataHotel.getString("moneda"));
                    Iva.setText("$ " + Informacion.NumberFormat(tmpImpuesto)+DataHotel.getString("moneda"));
                    Total.setText("$ " + Informacion.NumberFormat(tmpTotal)+DataHotel.getString("moneda"));

                    // With Recalcular cleared, the button goes back to advancing, and its label
                    // says so.
                    if (Informacion.Idioma.equals("ES")) {
                        BtnContinuar.setText("CONTINUAR");
                    } else {
                        BtnContinuar.setText("CONTINUE");
                    }
                } catch (JSONException e) {
                    // Validacion de tipo de utilizacion por error
                    if (Informacion.Idioma.equals("ES")) {
                        // Also reached when a required rate key is missing from the reply.
                        Informacion.Alerta("Lo sentimos, para tus fechas no se pueden ingresar personas extras","");
                    } else {
                        Informacion.Alerta("Not available on selected dates","");
                    }
                }
            }
        }
    };
}
