/*
 * Shows the profile returned by Informacion.Perfil, lets only the phone be edited and saved, and
 * lets the profile photo be replaced. A photo comes either from the camera, after a runtime CAMERA
 * permission request if one is needed, or from a gallery pick. Both results go to the on-screen
 * image, to BasePerfilFoto and to Informacion.imageToDisk, which onCreate reads back through
 * imageFromDisk. Guardar sends the fields to Informacion.ActualizarUsuario, and any
 * "ActualizarUsuario" broadcast received while the screen is started closes it.
 */
package com.lanlevo.appmovil;

import android.Manifest;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Perfil extends ClaseBase {

    private EditText Nombre;
    private EditText Paterno;
    private EditText Materno;
    private EditText Telefono;
    private EditText Email;

    private ImageView Foto;
    /**
     * These request codes tell a camera result from a gallery result in onActivityResult, so they
     * must differ.
     */
    private int PICK_IMAGE_REQUEST = 999;
    private int SELECT_IMAGE_REQUEST = 998;

    protected void onStart() {
        super.onStart();
        // 1. Registro de broadcasts que se van a recibir y el método que se va a llamar
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(RecibeNotificaciones, new IntentFilter("ActualizarUsuario"));
    }

    protected void onStop() {
        // 1. Cancelar registro de broadcast
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    /**
     * Closes the screen on any "ActualizarUsuario" broadcast without reading its extras; it is
     * registered only between onStart and onStop.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _contexto, Intent _objetoIntent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        Nombre = (EditText)findViewById(R.id.perfil_nombre);
        Paterno = (EditText)findViewById(R.id.perfil_paterno);
        Materno = (EditText)findViewById(R.id.perfil_materno);
        Telefono = (EditText)findViewById(R.id.perfil_telefono);
        Email = (EditText)findViewById(R.id.perfil_email);

        Foto = (ImageView)findViewById(R.id.perfil_foto);

        // Keys are read in order. If one is missing, getString throws, the remaining fields stay
        // unfilled and no field is disabled; for example, a profile without TELEFONO leaves Email
        // empty and every field editable.
        try {
            JSONObject Perfil = Informacion.Perfil();
            Nombre.setText(Perfil.getString("NOMBRE"));
            Paterno.setText(Perfil.getString("PATERNO"));
            Materno.setText(Perfil.getString("MATERNO"));
            Telefono.setText(Perfil.getString("TELEFONO"));
            Email.setText(Perfil.getString("EMAIL"));

            // Only Telefono stays editable, and Guardar sends the other fields back as loaded.
            Nombre.setEnabled(false);
            Paterno.setEnabled(false);
            Materno.setEnabled(false);
            Email.setEnabled(false);

        } catch (JSONException e) {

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
                // An 11th digit is dropped and the cursor is set to 10; the watcher runs again on
                // setText, sees length 10 and stops.
                int max = 10;

                if (Telefono.length()>max)
                {
                    Telefono.setText(Telefono.getText().subSequence(0, max));
                    Telefono.setSelection(max);
                }

            }
        });

        // Restores the photo saved by an earlier pick; a null result leaves the layout's image in
        // place.
        Bitmap Imagen = Informacion.imageFromDisk();
        if(Imagen != null)
        {
            Foto.setImageBitmap(Imagen);
        }
    }

    public void SeleccionarImagenPerfil(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccionar Foto");
        CharSequence[] items = {"Utilizar cámara", "Seleccionar de galería"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the camera and 1 the gallery, matching the order of items.
                switch(which){
                    case 0:
                        TomarFoto(null);
                        break;

                    case 1:
                        SeleccionarFoto(null);
                        break;
                }
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void TomarFoto(View view)
    {
        // Without the permission this only asks for it; onRequestPermissionsResult calls back here
        // under code 255 once it is granted. With the permission, capture starts only if some app
        // can handle the intent, and otherwise nothing happens.
        if (ContextCompat.checkSelfPermission(Perfil.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Perfil.this,
                    new String[]{Manifest.permission.CAMERA},
                    255);
        }
        else
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(takePictureIntent.resolveActivity(getPackageManager())!= null ) {
                startActivityForResult(takePictureIntent , PICK_IMAGE_REQUEST);
            }
        }
    }

    public void SeleccionarFoto(View view)
    {
        // Any image type through ACTION_GET_CONTENT, wrapped in a chooser; no permission is
        // requested on this path.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Seleccionar Imagen"), SELECT_IMAGE_REQUEST);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // With no output file given, the camera app returns a small Bitmap in the "data" extra, so
        // the saved photo is that thumbnail.
        if( requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null ) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            Foto.setImageBitmap(bitmap);
            BasePerfilFoto.setImageBitmap(bitmap);
            Informacion.imageToDisk(bitmap);
        }

        // A gallery pick comes back as a content Uri, read through the content resolver; an
        // IOException leaves the current image and nothing is saved.
        if( requestCode == SELECT_IMAGE_REQUEST && resultCode == RESULT_OK && data != null ) {
            Uri path = data.getData();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), path);
                Foto.setImageBitmap(bitmap);
                BasePerfilFoto.setImageBitmap(bitmap);
                Informacion.imageToDisk(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void Guardar(View view)
    {
        // The watcher already caps input at 10, so in practice 5 digits fails and 6 to 10 pass.
        // Empty strings fill the three arguments this screen does not collect.
        if(Telefono.getText().length() < 6 || Telefono.getText().length() > 10)
        {
            if(Informacion.Idioma.equals("ES")) {
                Informacion.Alerta("Por favor ingresa un número de teléfono valido", "");
            } else {
                Informacion.Alerta("Please, enter a valid telephone number", "");
            }
        }
        else
            Informacion.ActualizarUsuario(Nombre.getText().toString(), Paterno.getText().toString(), Materno.getText().toString(), "", "", Telefono.getText().toString(), Email.getText().toString(), "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 255 matches the request in TomarFoto; a denial does nothing further.
            case 255: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TomarFoto(null);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
}
