package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking confirmation, opened by the pay screens with the reservation (reservacion) and the
 * hotel's currency (moneda). Both buttons clear the booking screens back to Home; VerReservacion
 * then opens Reservaciones with the "reservacion" extra, which shows its detail.
 */
public class ModalReservacion extends Activity {

    private String Reservacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_reservacion);
        setFinishOnTouchOutside(false);

        TextView NoReserva = (TextView) findViewById(R.id.modal_reservacion_numero);
        TextView Hotel = (TextView) findViewById(R.id.modal_reservacion_hotel);
        TextView Periodo = (TextView) findViewById(R.id.modal_reservacion_periodo);
        TextView Total = (TextView) findViewById(R.id.modal_reservacion_total);

        Reservacion = getIntent().getStringExtra("reservacion");
        try {
            JSONObject Data = new JSONObject(Reservacion);
            NoReserva.setText(Data.getString("RESERVA"));
            Hotel.setText(Data.getString("NOMBRE_HOTEL"));
            Periodo.setText(Data.getString("CHECKIN") + " - " + Data.getString("CHECKOUT"));
            Total.setText("$" + Informacion.NumberFormat(Float.parseFloat(Data.getString("TOTAL"))) + " " + getIntent().getStringExtra("moneda"));
        } catch (JSONException e) { }
    }

    private Intent Inicio() {
        Intent inicio = new Intent(this, Home.class);
        inicio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return inicio;
    }

    public void VerReservacion(View v){
        Intent nueva = new Intent(this, Reservaciones.class);
        nueva.putExtra("reservacion", Reservacion);
        startActivities(new Intent[]{ Inicio(), nueva });
        finish();
    }

    public void IrHome(View v){
        startActivity(Inicio());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back would return to the pay screen of a booking already made
    }
}
