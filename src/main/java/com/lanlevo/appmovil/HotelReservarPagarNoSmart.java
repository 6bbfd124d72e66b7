/*
 * Intermediate screen of the pay-at-destination booking that reads the booking state from its
 * Intent extras and, when Siguiente is tapped, forwards the same values to
 * HotelReservarPagarDestino. onCreate restores the dates, counts, room index, exclusive code,
 * totals and the three JSON payloads. Siguiente writes them back under the same keys and types
 * that HotelReservarPagarDestino.onCreate reads, so both screens must use matching keys.
 */
package com.lanlevo.appmovil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReservarPagarNoSmart extends  ClaseBase
{

    private String CodigoExclusivo;
    private int HabitacionSeleccionada;
    private String Motivo;
    private int TotalHabitaciones;
    private Date FechaCheckin;
    private Date FechaCheckout;
    
    private JSONObject DataHotel;
    private JSONObject Huespedes;
    private JSONArray HuespedesExtras;

    private int HuespedActual;
    private float SubTotal;
    private float Impuestos;
    private float Total;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reservar_pagar_no_smart);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // When a date extra is absent the Date holds -1 ms rather than being null.
            FechaCheckin = new Date();
            FechaCheckin.setTime(extras.getLong("FechaCheckin",-1));

            FechaCheckout = new Date();
            FechaCheckout.setTime(extras.getLong("FechaCheckout",-1));

            Motivo = extras.getString("Motivo");
            TotalHabitaciones = extras.getInt("TotalHabitaciones");

            HuespedActual = extras.getInt("HuespedActual");
            HabitacionSeleccionada = extras.getInt("HabitacionSeleccionada");
            CodigoExclusivo = extras.getString("CodigoExclusivo");



            SubTotal = extras.getFloat("SubTotal");
            Impuestos = extras.getFloat("Impuestos");
            Total = extras.getFloat("Total");


            // Siguiente calls toString on all three of these, so it needs every one of them parsed
            // and non-null.
            try {
                DataHotel = new JSONObject(extras.getString("DataHotel"));

                Huespedes = new JSONObject(extras.getString("Huespedes"));

                HuespedesExtras = new JSONArray(extras.getString("HuespedesExtras"));

            } catch (JSONException e) {}

        }


    }



    /**
     * Each value is put with the type it was read with (long dates, int counts, float totals),
     * because the next screen reads them back with getLong, getInt and getFloat.
     */
    public void Siguiente(View v){

        Intent i = new Intent(HotelReservarPagarNoSmart.this, HotelReservarPagarDestino.class);

        i.putExtra("DataHotel",DataHotel.toString());
        i.putExtra("Motivo",Motivo);
        i.putExtra("Huespedes",Huespedes.toString());
        i.putExtra("FechaCheckin",FechaCheckin.getTime());
        i.putExtra("FechaCheckout",FechaCheckout.getTime());
        i.putExtra("TotalHabitaciones",TotalHabitaciones);

        i.putExtra("HuespedActual",HuespedActual);
        i.putExtra("HabitacionSeleccionada",HabitacionSeleccionada);
        i.putExtra("HuespedesExtras",HuespedesExtras.toString());

        i.putExtra("CodigoExclusivo",CodigoExclusivo);

        i.putExtra("SubTotal",SubTotal);
        i.putExtra("Impuestos",Impuestos);
        i.putExtra("Total",Total);

        startActivity(i);
    }

}
