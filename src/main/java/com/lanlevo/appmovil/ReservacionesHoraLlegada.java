/*
 * Check-in step for a reservation handed over as the "RESERVACION" extra: shows the hotel's name,
 * brand icon and photo, and proposes an arrival hour. RegistrarHora requires the terms switch,
 * then asks for confirmation of the payment notice, and only then sends Informacion.CheckIn with
 * the reservation number and the hour text. The CheckIn broadcast is handled only while the
 * activity is started; when CHECKIN is true it opens ModalCheck with the assigned room and arrival
 * hour. Terminos opens the privacy notice page in the user's language.
 */
package com.lanlevo.appmovil;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

// Dialogo para el proceso de seleccionar hora y aceptar terminos del Check-In
public class ReservacionesHoraLlegada extends ClaseBase{

    private TextView Hotel;
    private ImageView Foto;
    private ImageView Marca;

    /**
     * Its text is both what is shown and what is sent as the arrival hour; TimePickerFragment
     * writes the picked time into it.
     */
    private EditText HoraLabel;
    private Switch BtnTerminos;
    /**
     * Set only when the activity was started with extras holding a valid reservation.
     */
    private JSONObject Reservacion;

    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("CheckIn")){
                try {
                    JSONObject Data = new JSONObject(intent.getStringExtra("object"));
                    // Only a true CHECKIN moves on; ROOM and HORA_LLEGADA must be present or the
                    // JSONException drops the broadcast.
                    if(Data.getBoolean("CHECKIN")){
                        Intent nueva = new Intent(ReservacionesHoraLlegada.this,ModalCheck.class);
                        nueva.putExtra("Habitacion",Data.getString("ROOM"));
                        nueva.putExtra("Hora",Data.getString("HORA_LLEGADA"));
                        startActivity(nueva);
                    }

                } catch (JSONException e) {        }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a result that arrives while the screen
        // is stopped is not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("CheckIn"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reservaciones_hora);

        Foto = findViewById(R.id.fila_reservacion_hora_imagen);
        Marca = findViewById(R.id.fila_reservacion_hora_marca);
        Hotel = findViewById(R.id.fila_reservacion_hora_nombre);
        HoraLabel = findViewById(R.id.fila_reservacion_hora_hora);
        BtnTerminos = findViewById(R.id.fila_reservacion_hora_terminos);

        Bundle Parametros = getIntent().getExtras();
        if(Parametros != null){
            try {
                // Same reservation object as the list row, so the name, brand and image keys match
                // those in Reservaciones.
                Reservacion = new JSONObject(Parametros.getString("RESERVACION"));
                Hotel.setText(Reservacion.getString("NOMBRE_HOTEL"));
                // Obtiene la imagen de la marca
                int id = getResources().getIdentifier("drawable/icon_marca_"+Reservacion.getString("marca").toLowerCase(), null, getPackageName());
                Marca.setImageResource(id);
                // Descarga la imagen del Hotel
                final String ImageURL = Reservacion.getString("imagen2x");
                if(ImageDownloaderTask.getBitmapFromMemCache(ImageURL) == null){
                    ImageDownloaderTask task = new ImageDownloaderTask(Foto,this);
                    task.execute(ImageURL);
                }else{
                    Foto.setImageBitmap(ImageDownloaderTask.getBitmapFromMemCache(ImageURL));
                }
            } catch (JSONException e) {
            }



        }

        // Pone la hora siguiente en formato de 24 hrs
        final Calendar c = Calendar.getInstance();
        // This shows the next whole hour, zero-padded: at 9:40 it shows "10:00" and at 8:15
        // "09:00". Any time in the 23rd hour gives "00:00".
        int hora = (c.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        // h is padded to two digits, so any hour below 10 gets a leading zero.
        String h = String.valueOf(hora);
        if(hora < 10){
            h = "0"+h;
        }
        HoraLabel.setText(h+":00");

        HoraLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show commits the fragment transaction without running it at once, so setInput
                // hands over the field before the picker dialog is built.
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.show(getSupportFragmentManager(), "timePicker");
                newFragment.setInput(HoraLabel);

            }
        });
    }


    // Realiza el check-in al hotel
    public void RegistrarHora(View view){
        // valida terminos
        if(!BtnTerminos.isChecked()){
            // Idioma "ES" chooses Spanish, and any other value gives the English message; the
            // method returns without sending anything.
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Debes aceptar los Términos y Condiciones de Uso","");
            }else{
                Informacion.Alerta("You must accept our Terms and Conditions","");
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            // The hour is sent exactly as the field shows it, either the proposed
                            // "HH:00" or whatever the picker wrote.
                            Informacion.CheckIn(Reservacion.getString("RESERVA"),HoraLabel.getText().toString());
                        } catch (JSONException e) {
                        }
                    }
                });
        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        // Confirming here accepts that the full payment is due at the hotel; only OK sends the
        // check-in.
        builder.setMessage("A tu llegada al hotel, deberás realizar el pago total de la reservación.");
        AlertDialog alert = builder.create();
        alert.show();

    }

    // Muestra el aviso de Privacidad
    public void Terminos(View view){
        Intent naviModo;
        // The same language rule as the terms alert chooses the Spanish or English page, and
        // ACTION_VIEW hands it to an app that can open web links.
        if(Informacion.Idioma.equals("ES")){
            naviModo = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hotel.example/aviso-privacidad"));
        }else{
            naviModo = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.hotel.example/en/privacy-policy"));
        }
        startActivity(naviModo);
    }


}
