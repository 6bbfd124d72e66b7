package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Check-in confirmation from ReservacionesHoraLlegada: the room (Habitacion) and the arrival time
 * (Hora). Closing it goes back to Home, whose card rebuilds from the updated profile.
 */
public class ModalCheck extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_check);
        setFinishOnTouchOutside(false);

        ((TextView) findViewById(R.id.modal_check_habitacion)).setText(getIntent().getStringExtra("Habitacion"));
        ((TextView) findViewById(R.id.modal_check_hora)).setText(getIntent().getStringExtra("Hora"));
    }

    public void IrHome(View v){
        Intent inicio = new Intent(this, Home.class);
        inicio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(inicio);
        finish();
    }

    @Override
    public void onBackPressed() {
        IrHome(null);
    }
}
