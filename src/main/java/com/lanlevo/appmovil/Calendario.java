/*
 * Dialog-style date picker. The caller passes a minimum date and a starting date as milliseconds
 * under "minimo" and "actual", plus a title under "LABEL". Each day the user taps replaces
 * FechaSeleccionada. SeleccionarFecha returns that date under "fecha" with RESULT_OK, and Regresar
 * returns RESULT_CANCELED. CALENDARIO_CHECKIN and CALENDARIO_CHECKOUT are the request codes
 * callers use to tell the two pickers apart.
 */
package com.lanlevo.appmovil;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import java.util.Date;

public class Calendario extends Activity {

    static final int CALENDARIO_CHECKIN = 1;
    static final int CALENDARIO_CHECKOUT =  2;

    private CalendarView VistaCalendario;
    private TextView Titulo;

    private Date FechaMinima;
    private Date FechaSeleccionada;
    private Date FechaActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendario);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        Titulo = (TextView) findViewById(R.id.calendario_titulo);
        VistaCalendario = (CalendarView) findViewById(R.id.calendario_calendario);
        // Posted so that it runs after the calendar has built its child views. It recolors the
        // first child's first view only when that view is a TextView.
        VistaCalendario.post( new Runnable() {
            @Override
            public void run() {
                ViewGroup child0 = (ViewGroup) VistaCalendario.getChildAt(0);
                View child0_child0 = child0.getChildAt(0);
                if(child0_child0 instanceof TextView)
                {
                    TextView textView = (TextView) child0_child0;
                    textView.setTextColor(getResources().getColor(R.color.CityGris));
                }
            }
        });
        VistaCalendario.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // That Date constructor counts years from 1900 and takes the 0-based month as
                // CalendarView supplies it; the time is local midnight.
                FechaSeleccionada = new Date(year-1900, month, dayOfMonth);
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FechaMinima = new Date();    FechaMinima.setTime(extras.getLong("minimo", -1));
            FechaActual  = new Date();   FechaActual.setTime(extras.getLong("actual", -1));
            // Starts at "actual", so accepting without tapping a day returns the starting date
            // unchanged.
            FechaSeleccionada = new Date();   FechaSeleccionada.setTime(extras.getLong("actual", -1));

            VistaCalendario.setMinDate(FechaMinima.getTime());
            // Sets the shown date without animation and scrolls it into the center of the view.
            VistaCalendario.setDate(FechaActual.getTime(), false, true);

            Titulo.setText(extras.getString("LABEL"));

        }

    }

    public void Regresar(View v){
        setResult(RESULT_CANCELED );
        finish();
    }

    public void SeleccionarFecha(View v){
        Intent result = new Intent();
        result.putExtra("fecha", FechaSeleccionada.getTime());
        setResult(RESULT_OK, result);
        finish();
    }

}
