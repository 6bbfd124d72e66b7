/*
 * Shows the full detail of one reservation passed as a JSON string in the "data" extra: hotel,
 * reservation number, room type and description, stay dates, amounts, arrival time, room number,
 * guests and the booker's name and email. onCreate finds all the views and fills them in one pass.
 * The first missing key or unparsable date stops the filling, so every view after it keeps its
 * layout text. MuestraOcultaDetalle opens and closes the room description panel and flips its
 * arrow icon.
 */
package com.lanlevo.appmovil;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Detalle de una reservación
public class ReservacionesDetalle extends ClaseBase{

    /**
     * The reservation as received, parsed once in onCreate.
     */
    private JSONObject Data;
    private TextView Hotel;
    private TextView NoReserva;

    private TextView TipoHabitacion;
    private TextView DetalleHabitacion;
    private TextView FechaCheckin;
    private TextView FechaCheckout;
    private TextView TarjetaPago;
    private TextView TipoTarifa;

    private TextView Subtotal;
    private TextView Impuestos;
    private TextView Total;
    private TextView DetalleCheckin;
    private TextView Cuarto;
    private TextView NoHuespedes;
    private TextView ReservanteNombre;
    private TextView ReservanteEmail;
    private ImageView BtnTipoHabitacion;
    private LinearLayout LayoutTipoHabitacion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservaciones_detalle);
        Hotel = findViewById(R.id.reservacion_detalle_hotel);
        NoReserva = findViewById(R.id.reservacion_detalle_reserva);

        TipoHabitacion = findViewById(R.id.reservacion_detalle_tipo_habitacion);
        LayoutTipoHabitacion = findViewById(R.id.reservacion_detalle_tipo_habitacion_panel);
        BtnTipoHabitacion = findViewById(R.id.reservacion_detalle_tipo_habitacion_btn);
        DetalleHabitacion = findViewById(R.id.reservacion_detalle_tipo_habitacion_descripcion);
        FechaCheckin = findViewById(R.id.reservacion_detalle_periodo_checkin);
        FechaCheckout = findViewById(R.id.reservacion_detalle_periodo_checkout);
        TarjetaPago = findViewById(R.id.reservacion_detalle_tarjeta);
        TipoTarifa = findViewById(R.id.reservacion_detalle_tipo_tarifa);

        Subtotal = findViewById(R.id.reservacion_detalle_subtotal);
        Impuestos = findViewById(R.id.reservacion_detalle_impuestos);
        Total = findViewById(R.id.reservacion_detalle_total);
        DetalleCheckin = findViewById(R.id.reservacion_detalle_checkin);
        Cuarto = findViewById(R.id.reservacion_detalle_no_habitacion);

        NoHuespedes = findViewById(R.id.reservacion_detalle_no_huespedes);
        ReservanteNombre = findViewById(R.id.reservacion_detalle_reservante_nombre);
        ReservanteEmail = findViewById(R.id.reservacion_detalle_reservante_email);


        Intent intent = getIntent();
        try {
            // This is the same JSON object Reservaciones puts on each row, so keys such as
            // RESERVA, TOTAL and MONEDA are shared with the list.
            Data = new JSONObject(intent.getStringExtra("data"));
            Hotel.setText(Data.getString("NOMBRE_HOTEL"));
            NoReserva.setText(Data.getString("RESERVA"));

            TipoHabitacion.setText(Data.getString("NOMBRE_HABITACION_CORTO"));
            DetalleHabitacion.setText(Data.getString("DESCRIPCION_HABITACION"));

            Locale locale = new Locale(Informacion.Idioma,"US");

            Calendar ca = new GregorianCalendar();
            // CHECKIN must be year-month-day with dashes. The month name comes from the device's
            // default locale and the day has no leading zero, and getYear counts from 1900, hence
            // the added 1900.
            Date begin = new SimpleDateFormat("yyyy-MM-dd").parse(Data.getString("CHECKIN"));
            ca.setTime(begin);
            FechaCheckin.setText(ca.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + begin.getDate() + ", " +  (begin.getYear()+1900));

            // A fresh calendar is used for the check-out date, which follows the same format and
            // display as check-in.
            ca = new GregorianCalendar();
            Date end = new SimpleDateFormat("yyyy-MM-dd").parse(Data.getString("CHECKOUT"));
            ca.setTime(end);
            FechaCheckout.setText(ca.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + end.getDate() + ", " + (end.getYear() + 1900));

            // The card field always shows this fixed mask, whatever the reservation data holds.
            TarjetaPago.setText("**** **** **** ****");

            // SUBTOTAL, IVA and TOTAL are numeric strings, each shown as "$", the formatted amount
            // and the currency code.
            Subtotal.setText("$" + Informacion.NumberFormat(Float.parseFloat(Data.getString("SUBTOTAL"))) + " " + Data.getString("MONEDA"));
            Impuestos.setText("$" + Informacion.NumberFormat(Float.parseFloat(Data.getString("IVA"))) + " " + Data.getString("MONEDA"));
            Total.setText("$"+ Informacion.NumberFormat(Float.parseFloat(Data.getString("TOTAL"))) + " " + Data.getString("MONEDA"));

            // isNull is true both for a missing key and for a JSON null, so arrival time and room
            // number keep their layout text until they are known.
            if(!Data.isNull("HORA_LLEGADA")){
                DetalleCheckin.setText(Data.getString("HORA_LLEGADA"));
            }
            if(!Data.isNull("ROOM")){
                Cuarto.setText(Data.getString("ROOM"));
            }
            // The booker's name comes from the user profile, while the email comes from the
            // reservation.
            ReservanteNombre.setText(Informacion.Perfil().getString("NOMBRE"));
            ReservanteEmail.setText(Data.getString("HUESPED_EMAIL"));
            NoHuespedes.setText(Data.getString("HUESPEDES"));

        } catch (ParseException e) {
            // Unparsable dates are logged, while a JSONException ends the filling without any log.
            Log.e("ERRRO",e.getLocalizedMessage());
        } catch (JSONException e) { }

    }

    // Muestra y oculta el detalle de la habitación
    public void MuestraOcultaDetalle(View view){
        // The panel's visibility decides the next state, and the arrow points up while the
        // description is open.
        if(LayoutTipoHabitacion.getVisibility() == View.GONE){
            LayoutTipoHabitacion.setVisibility(View.VISIBLE);
            BtnTipoHabitacion.setImageResource(R.drawable.icon_arrow_up_azul);
        }else{
            LayoutTipoHabitacion.setVisibility(View.GONE);
            BtnTipoHabitacion.setImageResource(R.drawable.icon_arrow_down_azul);
        }
    }


}
