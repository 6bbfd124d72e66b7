/*
 * Collects sign-up data (names, phone with a country prefix, email, password, birth date, gender,
 * optional profile photo), checks it field by field and passes it to Informacion.RegistrarUsuario.
 * Password strength is checked live on each edit and stored in PassValido, which Siguiente reads
 * before it submits. The result comes back as a "RegistrarUsuario" local broadcast, handled only
 * between onStart and onStop. On success it saves any chosen photo and opens ModalVerificaCorreo.
 * The photo comes from the camera (after a runtime permission request) or from the gallery, and
 * arrives through onActivityResult.
 */
package com.lanlevo.appmovil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Registro extends FragmentActivity {

    private EditText Nombre, Paterno, Materno, Telefono, Email, Password, Nacimiento, Prefijo;
    private Switch Terminos;
    private RadioButton BtnFemenino, BtnMasculino;
    private LinearLayout ValidadorPass;
    private ImageView PassVal1, PassVal2, PassVal3, PassVal4, PassVal5, FotoPerfil;

    /**
     * Country prefix chosen in the Lada dialog. It stays an empty string if the user never picks
     * one, and is sent that way.
     */
    private String PrefijoClave = "";

    /**
     * GeneroSeleccionado tells an untouched choice apart from a real one. EsFemenino only counts
     * once GeneroSeleccionado is true.
     */
    private boolean EsFemenino, GeneroSeleccionado;

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private int PICK_IMAGE_REQUEST = 999, SELECT_IMAGE_REQUEST = 998;
    /**
     * Last photo taken or picked. It is written to disk only after the registration broadcast
     * reports success.
     */
    private Bitmap Foto;

    /**
     * Set on each password edit: it is reset to true and then cleared by any of the five checks
     * that fail.
     */
    private boolean PassValido = false;

    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so a registration response that arrives
        // while the screen is stopped is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("RegistrarUsuario"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        Nombre        = (EditText)findViewById(R.id.registro_nombre);
        Paterno       = (EditText)findViewById(R.id.registro_paterno);
        Materno       = (EditText)findViewById(R.id.registro_materno);
        Telefono      = (EditText)findViewById(R.id.registro_telefono);
        Prefijo       = (EditText)findViewById(R.id.registro_telefono_prefijo);
        Email         = (EditText)findViewById(R.id.registro_email);
        Password      = (EditText)findViewById(R.id.registro_password);
        Nacimiento    = (EditText)findViewById(R.id.registro_nacimiento);
        Terminos      = (Switch)findViewById(R.id.registro_terminos);
        FotoPerfil    = (ImageView)findViewById(R.id.registro_foto);

        Prefijo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Registro.this);
                builder.setTitle("Lada");
                builder.setItems(getResources().getStringArray(R.array.array_lada), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String[] Paises = getResources().getStringArray(R.array.array_lada);
                        String[] Claves = getResources().getStringArray(R.array.array_lada_claves);
                        // which is the index in array_lada, so that array and array_lada_claves
                        // must list countries in the same order for the right code to be picked.
                        PrefijoClave = Claves[which];
                        Prefijo.setText(Claves[which]);
                    }
                });
                builder.show();
            }
        });

        BtnFemenino = (RadioButton)findViewById(R.id.registro_check_femenino);
        BtnMasculino = (RadioButton)findViewById(R.id.registro_check_masculino);

        ValidadorPass = (LinearLayout)findViewById(R.id.registro_validador_pass);

        PassVal1 = (ImageView) findViewById(R.id.registro_passval1);
        PassVal2 = (ImageView) findViewById(R.id.registro_passval2);
        PassVal3 = (ImageView) findViewById(R.id.registro_passval3);
        PassVal4 = (ImageView) findViewById(R.id.registro_passval4);
        PassVal5 = (ImageView) findViewById(R.id.registro_passval5);

        Nacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker");
                // The field is handed to the fragment so the picked date can be written into it.
                newFragment.setInput(Nacimiento);
            }
        });


        Telefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Caps the phone at 10 characters. setText resets the cursor, so setSelection(10)
                // puts it back at the end. Siguiente separately requires at least 8.
                if(Telefono.length() > 10){
                    Telefono.setText(Telefono.getText().subSequence(0, 10));
                    Telefono.setSelection(10);
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void  onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // The five-icon checklist shows only while the password field has focus.
        Password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ValidadorPass.setVisibility(View.VISIBLE);
                }else{
                    ValidadorPass.setVisibility(View.INVISIBLE);
                }
            }
        });

        Password.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Truncating calls setText, which runs this watcher again on the 10-character text
                // before the outer call goes on, so the checks below run twice after a truncation
                // with the same result.
                if(Password.length() > 10){
                    Password.setText(Password.getText().subSequence(0, 10));
                    Password.setSelection(10);
                }

                PassValido = true;

                // Each pattern is a lookahead followed by ".+", so it matches any non-empty text
                // that has at least one character of its class. An empty password fails all four.
                // For example, "Abcdef1!" passes every check, while "abcdef1!" fails only the
                // uppercase one.
                String mayusAscii = "^(?=.*[A-Z]).+$";
                Pattern patron = Pattern.compile(mayusAscii);
                Matcher match = patron.matcher(Password.getText());
                if(match.matches()){
                    IconOK(PassVal1);
                }else{
                    IconError(PassVal1);
                    PassValido = false;
                }

                String minusAscii = "^(?=.*[a-z]).+$";
                Pattern patron2 = Pattern.compile(minusAscii);
                Matcher match2 = patron2.matcher(Password.getText());
                if(match2.matches()){
                    IconOK(PassVal2);
                }else{
                    IconError(PassVal2);
                    PassValido = false;
                }

                String passBasico = "^(?=.*\\d).+$";
                Pattern patron3 = Pattern.compile(passBasico);
                Matcher match3 = patron3.matcher(Password.getText());
                if(match3.matches()){
                    IconOK(PassVal3);
                }else{
                    IconError(PassVal3);
                    PassValido = false;
                }

                // Only the four symbols ! $ # % count as special characters. Others, such as @ or
                // &, do not pass this check.
                String passRaro = "^(?=.*[!$#%]).+$";
                Pattern patron4 = Pattern.compile(passRaro);
                Matcher match4 = patron4.matcher(Password.getText());
                if(match4.matches()){
                    IconOK(PassVal4);
                }else{
                    IconError(PassVal4);
                    PassValido = false;
                }

                // Length must be 8 to 10. The cap above keeps it at no more than 10, so in
                // practice this fails only for fewer than 8 characters.
                if(Password.getText().length() >= 8 && Password.getText().length() <= 10){
                    IconOK(PassVal5);
                }else{
                    IconError(PassVal5);
                    PassValido = false;
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

    }

    /**
     * IconOK
     * asignar icono correcto en el validador del password
     * @param objImageView
     * objeto desde donde colocar los cambios
     */
    private void IconOK(ImageView objImageView){
        objImageView.setImageResource(R.drawable.icon_pass_ok);
    }
    /**
     * IconError
     * asignar icono error en el validador del password
     * @param objImageView
     * objeto desde donde colocar los cambios
     */
    private void IconError(ImageView objImageView){
        objImageView.setImageResource(R.drawable.icon_pass_error);
    }

    /**
     * Regresar
     * @param v
     * Obligatorio
     */
    public void Regresar(View v) {
        finish();
    }

    /**
     * Siguiente
     * Validar formulario de registro y mandar llamar flujo principal si es correcto
     * @param v
     * Obligatorio
     */
    public void Siguiente(View v) {

        // Checks run in a fixed order. The first empty or invalid field shows its alert, in
        // Spanish when Informacion.Idioma is "ES" and in English otherwise, and returns without
        // submitting.
        if(Nombre.getText().toString().equals("")){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor verificar tu nombre", "");
            }else{
                Informacion.Alerta("Please, check your name", "");
            }
            return;
        }

        if(Paterno.getText().toString().equals("")){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor verificar tus apellidos", "");
            }else{
                Informacion.Alerta("Please, check your last name", "");
            }
            return;
        }

        if(Materno.getText().toString().equals("")){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor verificar tus apellidos", "");
            }else{
                Informacion.Alerta("Please, check your mother's last name", "");
            }
            return;
        }

        if(Telefono.getText().toString().equals("")){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor verificar tu teléfono", "");
            }else{
                Informacion.Alerta("Please, check your telephone number", "");
            }
            return;
        }

        // Repeats the 8–10 length rule; the watcher only enforces the upper bound.
        if(Telefono.getText().length() < 8 || Telefono.getText().length() > 10){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor ingresa un número de teléfono válido", "");
            }else{
                Informacion.Alerta("Please, enter a valid telephone number", "");
            }
            return;
        }

        if(Email.getText().toString().equals("") || isEmailValid(Email.getText().toString()) == false) {
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor verificar tu correo electrónico", "");
            }else{
                Informacion.Alerta("Please, check your email address", "");
            }
            return;
        }

        if(Password.getText().toString().equals("")){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Por favor verificar tu Contraseña", "");
            }else{
                Informacion.Alerta("Please, check your password", "");
            }
            return;
        }

        // These two password alerts are shown in Spanish whatever the language setting.
        if(Password.getText().length() < 8 || Password.getText().length() > 10){
            Informacion.Alerta("Tu Contraseña debe ser de 8 a 10 caracteres", "");
            return;
        }

        // Relies on the watcher having run. A password that passes the checks above but lacks an
        // uppercase letter, lowercase letter, digit or one of ! $ # % stops here.
        if(!PassValido){
            Informacion.Alerta("Contraseña inválida", "");
            return;
        }

        if(!Terminos.isChecked()){
            if(Informacion.Idioma.equals("ES")){
                Informacion.Alerta("Debes aceptar los Términos y Condiciones de Uso", "");
            }else{
                Informacion.Alerta("You must accept our Terms and Conditions", "");
            }
            return;
        }

        // Gender is sent as "F" or "M" only after a radio tap, and as "X" if neither was tapped.
        String Genero = "";
        if(GeneroSeleccionado){
            if(EsFemenino){
                Genero = "F";
            }else{
                Genero = "M";
            }
        }else{
            Genero = "X";
        }

        // The form is valid at this point. After the analytics event it sends every field and the
        // prefix to Informacion.RegistrarUsuario, and the outcome arrives later through
        // RecibeNotificaciones.
        Informacion.AnalitycsEvento("registroP4");
        //en este momento creo la cuenta
        Informacion.RegistrarUsuario(Nombre.getText().toString(), Paterno.getText().toString(), Materno.getText().toString(), Nacimiento.getText().toString(), Genero, PrefijoClave, Telefono.getText().toString(), Email.getText().toString(), Password.getText().toString());
    }

    /**
     * SetGenero
     * actualizar los botones segun el valor de la variable esFemenino
     */
    public void SetGenero(){
        // Keeps the two radio buttons exclusive by setting both from EsFemenino.
        if(EsFemenino){
            BtnMasculino.setChecked(false);
            BtnFemenino.setChecked(true);
        }else{
            BtnMasculino.setChecked(true);
            BtnFemenino.setChecked(false);
        }
    }

    /**
     * SetFemenino
     * boton que dice que es Femenino
     * @param v
     * Obligatorio (boton)
     */
    public void SetFemenino(View v) {
        EsFemenino = true;
        GeneroSeleccionado = true;
        SetGenero();
    }

    /**
     * SetMasculino
     * boton de que es Masculino
     * @param v
     * Obligatorio (boton)
     */
    public void SetMasculino(View v) {
        EsFemenino = false;
        GeneroSeleccionado = true;
        SetGenero();
    }

    /**
     * SeleccionarImagenPerfil
     * opcion para seleccionar una imagen de perfil desde la camara o desde la galeria
     * @param v
     * Obligatorio (boton)
     */
    public void SeleccionarImagenPerfil(View v){
        final CharSequence[] Opciones = {"Utilizar cámara", "Seleccionar de galería"};
        AlertDialog.Builder builder = new AlertDialog.Builder(Registro.this);
        builder.setTitle("Seleccionar Foto");
        builder.setItems(Opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the camera option and 1 the gallery option, matching the order of
                // Opciones.
                switch (which) {
                    case 0:
                        TomarFoto(null);
                        break;
                    case 1:
                        SeleccionarFoto(null);
                        break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * TomarFoto
     * tomar foto desde la camara
     * @param v
     * Obligatorio
     */
    public void TomarFoto(View v) {

        // Without camera permission it only asks for it. onRequestPermissionsResult calls this
        // method again once request 255 is granted, and only that second call starts the capture.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 255);
        }else{
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle the capture intent, nothing happens.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, PICK_IMAGE_REQUEST);
            }
        }
    }

    /**
     * SeleccionarFoto
     * seleccionar foto desde la galeria
     * @param v
     * Obligatorio
     */
    public void SeleccionarFoto(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Seleccionar Imagen"), SELECT_IMAGE_REQUEST);
    }

    //////////////////////////////////////////////////////////////////
    // Funciones para el uso de la Camara o de la Galeria Nativos
    //////////////////////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 255:
                // A denied or cancelled request (empty grantResults) does nothing, so the user
                // must tap again to be asked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TomarFoto(null);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null){
            // Without an output file, the camera returns a small thumbnail bitmap in the "data"
            // extra, and that thumbnail becomes the profile photo.
            Bitmap Imagen = (Bitmap) data.getExtras().get("data");
            FotoPerfil.setImageBitmap(Imagen);
            Foto = Imagen;
        }

        if(requestCode == SELECT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null){
            Uri ImagenUri = data.getData();
            try {
                // Decodes the full image behind the content Uri. On IOException the trace is
                // printed, and both the preview and Foto keep their previous values.
                Bitmap Imagen = MediaStore.Images.Media.getBitmap(getContentResolver(), ImagenUri);
                FotoPerfil.setImageBitmap(Imagen);
                Foto = Imagen;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * La funcion isEmailValid valida que el correo electrónico ingresado sea un formato válido
     * @param email
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * RecibeNotificaciones
     * recibe la respuesta del registro de usuario
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the "object" extra are ignored. A missing or non-boolean REGISTRO
            // key ends in the empty catch, and a false value also does nothing, so the user stays
            // on the form.
            if (intent.hasExtra("object")) {
                try {
                    JSONObject NotificacionLlega = new JSONObject(intent.getStringExtra("object"));
                    if(NotificacionLlega.getBoolean("REGISTRO")){

                        Informacion.AnalitycsEvento("registro");

                        //si se eligio una foto de perfil, guardarla en disco
                        if(Foto != null){
                            // The photo is saved only here, after success, so a failed
                            // registration never writes it.
                            Informacion.imageToDisk(Foto);
                        }

                        Informacion.AnalitycsEvento("registroP5Confirmacion");
                        Intent PanelAbrir = new Intent(Registro.this, ModalVerificaCorreo.class);
                        startActivity(PanelAbrir);

                    }
                } catch (JSONException e) { }
            }

        }
    };

}
