/*
 * Collects contact details for one room's guest during a booking, then either relaunches this same
 * screen for the next room or moves on to a payment screen. Each launch reads the booking state
 * from the intent extras. Siguiente validates the form, copies the accumulated Huespedes object,
 * adds the current guest under keys indexed by HuespedActual, and passes everything forward.
 * SoyReservante and Huesped switch the form between prefilled read-only profile data and blank
 * editable fields, and onCreate calls one of them before the user acts. An invited profile on the
 * first guest sees a privacy block and must type the details in.
 */
package com.lanlevo.appmovil;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelReservarHuesped extends ClaseBase {

    /**
     * Huespedes holds flat form-style keys such as huesped[2][Nombre]. It grows by one guest per
     * screen, and this class only reads it; Siguiente writes to a copy.
     */
    private JSONObject DataHotel, Huespedes;
    private Date FechaCheckin, FechaCheckout;
    private String Motivo, CodigoExclusivo;
    private TextView Titulo;

    /**
     * HuespedActual is 1-based and is compared with TotalHabitaciones to decide whether payment
     * comes next, so there is one guest per room. HabitacionSeleccionada is only passed along.
     */
    private int TotalHabitaciones, HuespedActual, HabitacionSeleccionada;

    private EditText NombreText,Paterno, Materno, Telefono, Email;

    private RadioButton BtnSoyReservante, BtnHuesped;
    private Switch AvisoPrivacidad;

    private LinearLayout BloqueReservante, BloqueLegal;

    /**
     * HuespedesExtras and the three amounts are not used here; they are forwarded unchanged to the
     * next screen.
     */
    private JSONArray HuespedesExtras;
    private float SubTotal, Impuestos, Total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_reservar_huesped);

        Informacion.AnalitycsEvento("paso3FunnelReservaDatosHuesped");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra falls back to -1, so an absent date becomes one millisecond before
            // the epoch rather than null.
            FechaCheckin = new Date();
            FechaCheckin.setTime(extras.getLong("FechaCheckin", -1));

            FechaCheckout = new Date();
            FechaCheckout.setTime(extras.getLong("FechaCheckout", -1));

            Motivo = extras.getString("Motivo");

            TotalHabitaciones = extras.getInt("TotalHabitaciones");
            HuespedActual = extras.getInt("HuespedActual");

            HabitacionSeleccionada = extras.getInt("HabitacionSeleccionada");

            CodigoExclusivo = extras.getString("CodigoExclusivo");

            SubTotal = extras.getFloat("SubTotal");
            Impuestos = extras.getFloat("Impuestos");
            Total = extras.getFloat("Total");

            // Parsing stops at the first failure, so any later objects stay null.
            try {
                DataHotel = new JSONObject(extras.getString("DataHotel"));
                Huespedes = new JSONObject(extras.getString("Huespedes"));
                HuespedesExtras = new JSONArray(extras.getString("HuespedesExtras"));

            } catch (JSONException e) {

            }
        }

        //Inicialización de botones
        BtnSoyReservante = (RadioButton) findViewById(R.id.hotel_reservar_huesped_check_reservante);
        BtnHuesped = (RadioButton) findViewById(R.id.hotel_reservar_huesped_check_huesped);

        //Inicializando los editText
        NombreText = (EditText) findViewById(R.id.hotel_reservar_huesped_nombre);
        Paterno = (EditText) findViewById(R.id.hotel_reservar_huesped_paterno);
        Materno = (EditText) findViewById(R.id.hotel_reservar_huesped_materno);
        Telefono = (EditText) findViewById(R.id.hotel_reservar_huesped_telefono);
        Email = (EditText) findViewById(R.id.hotel_reservar_huesped_email);
        Titulo = (TextView) findViewById(R.id.hotel_reservar_huesped_titulo);

        BloqueLegal = (LinearLayout) findViewById(R.id.hotel_reservar_huesped_bloque_aviso);
        BloqueReservante = (LinearLayout) findViewById(R.id.hotel_reservar_huesped_bloque_reservante);

        AvisoPrivacidad = (Switch) findViewById(R.id.hotel_reservar_huesped_reservar_aceptar);

        // Idioma "ES" selects Spanish and any other value selects English; the title shows the
        // 1-based guest number.
        if (Informacion.Idioma.equals("ES")) {
            Titulo.setText("Huésped habitación #" + HuespedActual);
        } else {
            Titulo.setText("Room guest #" + HuespedActual);
        }

        Telefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText here fires this watcher again, but the second pass sees exactly
                // 10 characters and stops, so it does not loop. For example, pasting 12 digits
                // keeps the first 10, and setSelection(10) puts the cursor after them.
                if (Telefono.length() > 10) {
                    Telefono.setText(Telefono.getText().subSequence(0, 10));
                    Telefono.setSelection(10);
                }
            }
        });

        //Preguntar si es la primera habitación y si es invitado.
        JSONObject PerfilData = Informacion.Perfil();
        // The privacy block is hidden by default and only shown for an invited profile on the
        // first guest.
        BloqueLegal.setVisibility(View.GONE);
        try {
            // The form starts with the booker's prefilled read-only data. Because of the early
            // return in SoyReservante, this only takes effect if its button is not already
            // checked.
            SoyReservante(null);

            // For an invited profile on guest 1, the booker option is hidden, the privacy switch
            // is shown, and Huesped(null) clears and enables the fields. If the profile lacks
            // INVITADO, the catch keeps the state that SoyReservante set.
            if (PerfilData.getString("INVITADO").equals("SI") && HuespedActual == 1) {
                BloqueReservante.setVisibility(View.GONE);
                BloqueLegal.setVisibility(View.VISIBLE);

                Huesped(null);
            }
        } catch (JSONException Ex2) {
            //Error cliente
        }
    }

    /**
     * Marks the booker option and fills the disabled fields. The early return keeps a repeated tap
     * from rewriting the fields.
     */
    public void SoyReservante(View v) {
        //Nos salimos si ya esta activado
        if (BtnSoyReservante.isChecked() == true) {
            return;
        }

        //Activar boton
        BtnSoyReservante.setChecked(true);
        BtnHuesped.setChecked(false);

        NombreText.setEnabled(false);
        Paterno.setEnabled(false);
        Materno.setEnabled(false);
        Telefono.setEnabled(false);
        Email.setEnabled(false);

        JSONObject PerfilData = Informacion.Perfil();
        try {
            // For an invited profile after the first room, there are no stored profile fields to
            // reuse, so guest 1's entries from Huespedes are copied instead. If a key is missing,
            // getString throws and the fields after it keep their previous text.
            if (PerfilData.getString("INVITADO").equals("SI") && HuespedActual > 1) {
                NombreText.setText(Huespedes.getString("huesped[1][Nombre]"));
                Paterno.setText(Huespedes.getString("huesped[1][Apellidos][0]"));
                Materno.setText(Huespedes.getString("huesped[1][Apellidos][1]"));
                Telefono.setText(Huespedes.getString("huesped[1][Telefono][0]"));
                Email.setText(Huespedes.getString("huesped[1][CorreoElectronico]"));
            } else {
                NombreText.setText(PerfilData.getString("NOMBRE"));
                Paterno.setText(PerfilData.getString("PATERNO"));
                Materno.setText(PerfilData.getString("MATERNO"));
                Telefono.setText(PerfilData.getString("TELEFONO"));
                Email.setText(PerfilData.getString("EMAIL"));
            }
        } catch (JSONException Ex2) {
            //Error cliente
        }
    }

    /**
     * Reverse of SoyReservante: enables and clears all five fields. The early return keeps typed
     * text when the already-checked option is tapped again.
     */
    public void Huesped(View v) {
        //Nos salimos si ya esta activado
        if (BtnHuesped.isChecked() == true) {
            return;
        }

        //Activar boton
        BtnSoyReservante.setChecked(false);
        BtnHuesped.setChecked(true);

        NombreText.setEnabled(true);
        Paterno.setEnabled(true);
        Materno.setEnabled(true);
        Telefono.setEnabled(true);
        Email.setEnabled(true);

        NombreText.setText("");
        Paterno.setText("");
        Materno.setText("");
        Telefono.setText("");
        Email.setText("");
    }

    /**
     * The checks run in order, and the first one that fails shows an alert and returns, so nothing
     * is saved or launched.
     */
    public void Siguiente(View v) {
        //Validaciones obligatorias
        if (NombreText.getText().toString().equals("")) {
            if (Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Por favor verificar tu nombre", "");
            } else {
                Informacion.Alerta("Please, check your name", "");
            }
            return;
        }

        // Accepts 8 to 10 characters inclusive. For example, 7 digits are rejected and 10 are
        // accepted; the watcher already prevents more than 10.
        if (Telefono.getText().length() < 8 || Telefono.getText().length() > 10) {
            if (Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Por favor ingresa un número de teléfono valido", "");
            } else {
                Informacion.Alerta("Please, enter a valid telephone number", "");
            }
            return;
        }

        if (Email.getText().toString().equals("") || !Registro.isEmailValid(Email.getText().toString())) {
            if (Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Por favor verificar tu correo electrónico", "");
            } else {
                Informacion.Alerta("Please, check your email address", "");
            }
            return;
        }

        //Obtenemos la información
        JSONObject PerfilData = Informacion.Perfil();
        try {
            // Only an invited profile on guest 1 must also give a last name and accept the privacy
            // switch.
            if (PerfilData.getString("INVITADO").equals("SI") && HuespedActual == 1) {

                if (Paterno.getText().toString().equals("")) {
                    if (Informacion.Idioma.equals("ES")) {
                        Informacion.Alerta("Por favor verificar tu apellido", "");
                    } else {
                        Informacion.Alerta("Please, check your last name", "");
                    }
                    return;
                }

                if (Telefono.getText().toString().equals("")) {
                    if (Informacion.Idioma.equals("ES")) {
                        Informacion.Alerta("Por favor verificar tu telefono", "");
                    } else {
                        Informacion.Alerta("Please, check your telephone number", "");
                    }
                    return;
                }

                if (!AvisoPrivacidad.isChecked()) {
                    if (Informacion.Idioma.equals("ES")) {
                        Informacion.Alerta("Debes aceptar los Términos y Condiciones de Uso", "");
                    } else {
                        Informacion.Alerta("You must accept our Terms and Conditions", "");
                    }
                    return;
                }

            }


            // The toString round trip builds a separate object, so the field Huespedes is left
            // untouched even if a put below throws.
            JSONObject NuevoHuesped = new JSONObject(Huespedes.toString());

            // For HuespedActual 2 the key is huesped[2][Nombre], matching the huesped[1][...] keys
            // that SoyReservante reads.
            NuevoHuesped.put("huesped[" + HuespedActual + "][Nombre]", NombreText.getText().toString());
            NuevoHuesped.put("huesped[" + HuespedActual + "][Apellidos][0]", Paterno.getText().toString());
            NuevoHuesped.put("huesped[" + HuespedActual + "][Apellidos][1]", Materno.getText().toString());
            NuevoHuesped.put("huesped[" + HuespedActual + "][Telefono][0]", Telefono.getText().toString());
            NuevoHuesped.put("huesped[" + HuespedActual + "][CorreoElectronico]", Email.getText().toString());

            //Ya se lleno el ultimo huesped por lo que ahora tengo que pagar.
            if (HuespedActual == TotalHabitaciones) {

                // A "smart" value of true leads to HotelReservarPagar, while a missing or false
                // value leads to HotelReservarPagarNoSmart. Both intents carry the same extras.
                if (DataHotel.has("smart") && DataHotel.getBoolean("smart")) {
                    Intent i3 = new Intent(HotelReservarHuesped.this, HotelReservarPagar.class);
                    i3.putExtra("DataHotel", DataHotel.toString());
                    i3.putExtra("Motivo", Motivo);
                    i3.putExtra("Huespedes", NuevoHuesped.toString());

                    i3.putExtra("FechaCheckin", FechaCheckin.getTime());
                    i3.putExtra("FechaCheckout", FechaCheckout.getTime());
                    i3.putExtra("TotalHabitaciones", TotalHabitaciones);
                    i3.putExtra("HuespedActual", HuespedActual);

                    i3.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
                    i3.putExtra("HuespedesExtras", HuespedesExtras.toString());
                    i3.putExtra("CodigoExclusivo", CodigoExclusivo);

                    i3.putExtra("SubTotal", SubTotal);
                    i3.putExtra("Impuestos", Impuestos);
                    i3.putExtra("Total", Total);
                    startActivity(i3);
                } else {
                    Intent i3 = new Intent(HotelReservarHuesped.this, HotelReservarPagarNoSmart.class);
                    i3.putExtra("DataHotel", DataHotel.toString());
                    i3.putExtra("Motivo", Motivo);
                    i3.putExtra("Huespedes", NuevoHuesped.toString());

                    i3.putExtra("FechaCheckin", FechaCheckin.getTime());
                    i3.putExtra("FechaCheckout", FechaCheckout.getTime());
                    i3.putExtra("TotalHabitaciones", TotalHabitaciones);
                    i3.putExtra("HuespedActual", HuespedActual);

                    i3.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
                    i3.putExtra("HuespedesExtras", HuespedesExtras.toString());
                    i3.putExtra("CodigoExclusivo", CodigoExclusivo);

                    i3.putExtra("SubTotal", SubTotal);
                    i3.putExtra("Impuestos", Impuestos);
                    i3.putExtra("Total", Total);
                    startActivity(i3);
                }

            } else {
                //Tenemos que pedir otro
                Intent i3 = new Intent(HotelReservarHuesped.this, HotelReservarHuesped.class);
                i3.putExtra("DataHotel", DataHotel.toString());
                i3.putExtra("Motivo", Motivo);
                i3.putExtra("Huespedes", NuevoHuesped.toString());

                i3.putExtra("FechaCheckin", FechaCheckin.getTime());
                i3.putExtra("FechaCheckout", FechaCheckout.getTime());
                i3.putExtra("TotalHabitaciones", TotalHabitaciones);
                i3.putExtra("HuespedActual", HuespedActual + 1);

                i3.putExtra("HabitacionSeleccionada", HabitacionSeleccionada);
                i3.putExtra("HuespedesExtras", HuespedesExtras.toString());
                i3.putExtra("CodigoExclusivo", CodigoExclusivo);

                i3.putExtra("SubTotal", SubTotal);
                i3.putExtra("Impuestos", Impuestos);
                i3.putExtra("Total", Total);
                startActivity(i3);
            }
        } catch (JSONException Ex2) {
            //Error cliente
        }

    }
}
