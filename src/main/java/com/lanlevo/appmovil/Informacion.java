/*
 * Static helper layer for the app's account, reservation, check-in, search and promotion calls,
 * plus a few formatting and image-caching helpers. Most server actions start a new thread, build a
 * list of name/value pairs, and pass it to ConexionPOST. ConexionPOST adds common fields, can show
 * the Loading activity, sends a multipart POST, re-enables buttons registered through
 * disableButton, and returns the body or null. Each caller parses the body as JSON, replaces the
 * shared _PERFIL when the action's success flag is true, shows the server's ERROR text otherwise,
 * and sends a local broadcast named after the action with the JSON in the "object" extra.
 * _Contexto must be set before any call, and a login must come before calls that read _PERFIL.
 */
package com.lanlevo.appmovil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the state below is shared by the whole process and every activity
 * that calls it.
 */
public class Informacion {
    
    /**
     * Activity used for dialogs, preferences, broadcasts, permission checks and runOnUiThread;
     * almost every method dereferences it, often from a background thread, so it must be set first
     * and kept pointing at a live activity.
     */
    public static Activity _Contexto;
    /**
     * Set by ConexionPOST only when a request is modal, to the activity that launched Loading, and
     * never cleared; later requests, modal or not, call finishActivity(99) on this same activity.
     */
    public static Activity _ContextoModal;
    /**
     * Views made unclickable by disableButton; after any ConexionPOST finishes, whichever request
     * it was, all of them are re-enabled on the UI thread and the list is emptied.
     */
    private static ArrayList<View> _Botones = new ArrayList<View>();
    /**
     * Pair this with a request: the button stays unclickable until the next ConexionPOST returns,
     * whether or not that request succeeds.
     */
    public static void disableButton(View button) {
        button.setClickable(false);
        _Botones.add(button);
    }
    
    /**
     * Builds the dialog on _Contexto, so it must run on the UI thread; this is why the worker
     * threads below wrap it in runOnUiThread. The button label follows Idioma: exactly "ES" gives
     * the Spanish label, any other value gives "Ok", and both buttons only dismiss the dialog.
     */
    public static void Alerta(String contenido, String titulo){
        AlertDialog.Builder bld = new AlertDialog.Builder(_Contexto);
        if(Idioma.equals("ES"))
        bld.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });else
        bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        bld.setMessage(contenido);
        bld.setTitle(titulo);
        bld.create().show();
    }
    /**
     * Pattern groups thousands and always prints two decimals, with no forced leading zero:
     * 1234.5f gives "1,234.50" and 0.5f gives ".50" where the default locale uses comma grouping
     * and a dot decimal. The default locale decides the separators, and rounding is
     * DecimalFormat's default half-even.
     */
    public static String NumberFormat(float numero){
        java.text.DecimalFormat df = new java.text.DecimalFormat("#,###,###.00");
        return df.format(numero);
    }
    /**
     * A new formatter per call, so nothing is shared between threads; output is a four-digit year,
     * two-digit month and two-digit day joined by hyphens, in the device's default time zone.
     */
    public static String FechaATexto(Date fecha){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(fecha);
    }
    /**
     * Returns whole days from fecha2 to fecha1, dropping any partial day toward zero: a difference
     * of 36 hours gives 1, and of minus 36 hours gives -1. It is negative when fecha1 is earlier,
     * and only the day count is returned.
     */
    public static int daysBetweenDate(Date fecha1, Date fecha2){
        long diferecia = fecha1.getTime() - fecha2.getTime();
        // The divisor 1000*60*60*24 is 86,400,000, computed in int (it fits) and then widened for
        // the long division.
        long days = (diferecia / (1000*60*60*24));
        long year = days / 365;
        long horas = (diferecia / (1000*60*60));
        long minutos = (diferecia / (1000*60));
        long segundos = (diferecia / (1000));
        return (int) days;
    }
    
    //AUTOCOMPLETE
        private static JSONArray _AutoComplete;
        /**
         * May return null if the load has not finished or never succeeded.
         */
        public static JSONArray AutoComplete() { return _AutoComplete; }
    
        private static LocationManager locationManager;
       
        /**
         * Starts two independent steps with no ordering between them: a UI-thread permission check
         * plus location-service lookup, and a background fetch of the autocomplete list with no
         * Loading screen.
         */
        public static void CargarAutoComplete(){
            _Contexto.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only asks when not already granted; the answer arrives later through the
                    // activity's permission callback, under request code 255, and this method does
                    // not wait for it.
                    if (ContextCompat.checkSelfPermission(_Contexto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(_Contexto,  new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 255);
                    }
                    locationManager = (LocationManager) _Contexto.getSystemService(Context.LOCATION_SERVICE);
                }
            });
            
            new Thread() {
                public void run() {
                    // An empty list is enough because ConexionPOST appends PLATAFORMA, IDIOMA and,
                    // after a login, USERID.
                    String resultado = ConexionPOST(Config.AutoCompleteURL, new ArrayList<NameValuePair>(), false);
                    if(resultado!=null){ 
                        try {
                            // The field is replaced only when the whole body parses as a JSON
                            // array; a JSONException is swallowed and keeps the old value.
                            _AutoComplete = new JSONArray(resultado);
                        }
                        catch(JSONException f) {}
                     }
                }
            }.start();
        }
    
    //AVISO
        private static boolean _MostrarVentanaActualizacion = true;
        /**
         * Plain flag read and written by callers, defaulting to true; as a static it keeps its
         * value across activities for the life of the process.
         */
        public static boolean ModalActualizacion() {
            return _MostrarVentanaActualizacion;
        }
        public static void setModalActualizacion(boolean mostrar) {
            _MostrarVentanaActualizacion = mostrar;
        }
    
    //LOGIN
        private static JSONObject _PERFIL;
        /**
         * True after a guest login and false after a normal login; Reservar reads it to decide
         * whether to replace the profile.
         */
        private static boolean UsuarioInvitado = false;
        public static JSONObject Perfil() { return _PERFIL; }
        public static boolean EsInvitado() { return UsuarioInvitado; }
        /**
         * Posts with the Loading screen; when LOGIN is true it stores the profile and marks the
         * session as a guest. The broadcast goes out for both true and false LOGIN, so receivers
         * must check LOGIN in the extra. A network failure (null body) or a body without LOGIN
         * sends nothing.
         */
        public static void IniciarSesionInvitado() {
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();

                    // No credentials are sent, only the common fields; if an earlier profile is
                    // still set, its ID goes along as USERID.
                    String resultado = ConexionPOST(  kServerURL + "usuario/login_invitado", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("LOGIN")) {
                                _PERFIL = JsonData.getJSONObject("PERFIL");
                                UsuarioInvitado =true;
                            }
                            
                            Intent intent = new Intent("IniciarSesionInvitado");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * On success it saves the email and password in the preferences under LoginUser and
         * LoginPass. It sets LoginAuto true only when the profile's ACTIVADO is "SI"; otherwise
         * LoginAuto keeps whatever it held. ValidarCuenta later reads these saved values.
         */
        public static void IniciarSesion(final String usuario,final String password) {

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    DatosHistorial.add(new BasicNameValuePair("EMAIL",  usuario));
                    DatosHistorial.add(new BasicNameValuePair("PASSWORD",  password));

                    String resultado = ConexionPOST(  kServerURL + "usuario/login", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("LOGIN")) {
                                _PERFIL = JsonData.getJSONObject("PERFIL");
                                UsuarioInvitado = false;
                                SharedPreferences.Editor editor = _Contexto.getSharedPreferences("HotelesLanleVo", 0).edit();
                                // Within one editor, removals are applied before puts at commit,
                                // so the new value is the one that stays.
                                editor.remove("LoginUser"); editor.putString("LoginUser", usuario);
                                editor.remove("LoginPass"); editor.putString("LoginPass", password);
                                if(_PERFIL.getString("ACTIVADO").equals("SI")) {
                                    editor.remove("LoginAuto"); editor.putBoolean("LoginAuto", true);
                                }
                                // commit writes synchronously, which is acceptable on this worker
                                // thread and means the values are stored before the broadcast
                                // below goes out.
                                editor.commit();
                            }
                            
                            // Sent whenever the body parsed and had LOGIN, including failed
                            // logins; getString on ACTIVADO throwing would skip it.
                            Intent intent = new Intent("IniciarSesion");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Refreshes the profile from the reservations endpoint using the current profile's ID, and
         * broadcasts whether or not RESERVACIONES is true.
         */
        public static void Reservaciones() {

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                    } catch(JSONException f) {}

                    String resultado = ConexionPOST(  kServerURL + "usuario/reservaciones", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            // With no braces, only the next statement depends on the flag; the
                            // broadcast below always runs.
                            if (JsonData.getBoolean("RESERVACIONES"))
                                _PERFIL = JsonData.getJSONObject("PERFIL");
                                
                            Intent intent = new Intent("Reservaciones");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Sends the form fields without needing a profile. On REGISTRO true it stores the returned
         * profile but saves no login preferences; on false it shows the server's ERROR text. The
         * broadcast is sent in both cases, and the alert may appear after it because it is queued
         * to the UI thread.
         */
        public static void RegistrarUsuario(final String nombre,final String paterno,final String materno,final String nacimiento ,final String sexo ,final String celularPrefijo ,final String celular ,final String email,final String password ) {
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    DatosHistorial.add(new BasicNameValuePair("NOMBRE",  nombre));
                    DatosHistorial.add(new BasicNameValuePair("PATERNO",  paterno));
                    DatosHistorial.add(new BasicNameValuePair("MATERNO",  materno));
                    DatosHistorial.add(new BasicNameValuePair("NACIMIENTO",  nacimiento));
                    DatosHistorial.add(new BasicNameValuePair("GENERO",  sexo));
                    DatosHistorial.add(new BasicNameValuePair("PREFIJO",  celularPrefijo));
                    DatosHistorial.add(new BasicNameValuePair("TELEFONO",  celular));
                    DatosHistorial.add(new BasicNameValuePair("EMAIL",  email));
                    DatosHistorial.add(new BasicNameValuePair("PASSWORD",  password));

                    String resultado = ConexionPOST(  kServerURL + "usuario/registro", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            // Declared final so the anonymous Runnable can read it for the error
                            // message.
                            final JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("REGISTRO"))
                                _PERFIL = JsonData.getJSONObject("PERFIL");
                            else _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                                
                            Intent intent = new Intent("RegistrarUsuario");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();            
        }
        /**
         * Needs a profile with EMAIL, so it follows RegistrarUsuario or a login. On VALIDO it
         * takes the new profile. It turns LoginAuto on only if the account is now activated and
         * both saved credentials are non-empty; after registering alone, nothing is saved, so
         * auto-login stays off.
         */
        public static void ValidarCuenta(final String codigo) {
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("EMAIL",  _PERFIL.getString("EMAIL")));
                        DatosHistorial.add(new BasicNameValuePair("CODIGO", codigo));  
                    } catch(JSONException f) { }

                    String resultado = ConexionPOST(  kServerURL + "usuario/registro/validar", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("VALIDO")) {
                                _PERFIL = JsonData.getJSONObject("PERFIL");
                                SharedPreferences Prefs = _Contexto.getSharedPreferences("HotelesLanleVo", 0);
                                String usuario = Prefs.getString("LoginUser", "");
                                String password = Prefs.getString("LoginPass", "");
                                // Example: ACTIVADO "SI" with LoginUser saved but LoginPass empty
                                // leaves LoginAuto untouched.
                                if ( _PERFIL.getString("ACTIVADO").equals("SI") && !usuario.equals("") && !password.equals("")) {
                                    SharedPreferences.Editor editor = _Contexto.getSharedPreferences("HotelesLanleVo", 0).edit();
                                    editor.remove("LoginAuto");
                                    editor.putBoolean("LoginAuto", true);
                                    editor.commit();
                                }
                            }
                            else
                            _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                                
                            Intent intent = new Intent("ValidarCuenta");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();            
        }
        /**
         * Adds a card for the current profile's ID. On AGREGADA it takes the returned profile;
         * otherwise it alerts with ERROR. The broadcast is sent either way.
         */
        public static void AgregarTarjeta(final String tarjeta,final String expirar,final String nombre) {
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                        DatosHistorial.add(new BasicNameValuePair("EXPIRACION",  expirar));
                        DatosHistorial.add(new BasicNameValuePair("TARJETA",  tarjeta));
                        DatosHistorial.add(new BasicNameValuePair("NOMBRE",  nombre));
                    } catch(JSONException f) { }

                    String resultado = ConexionPOST(  kServerURL + "usuario/tarjeta/agregar", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if(JsonData.getBoolean("AGREGADA")) _PERFIL = JsonData.getJSONObject("PERFIL");
                            else _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                                
                            Intent intent = new Intent("AgregarTarjeta");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();            
        }
        /**
         * Removes the card with the given identifier for the current profile. On BORRADA it takes
         * the returned profile; otherwise it alerts with ERROR, and the broadcast is sent either
         * way.
         */
        public static void BorrarTarjeta(final String idtarjeta) {
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                        DatosHistorial.add(new BasicNameValuePair("TARJETA",  idtarjeta));
                    } catch(JSONException f) { }

                    String resultado = ConexionPOST(  kServerURL + "usuario/tarjeta/borrar", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if(JsonData.getBoolean("BORRADA")) _PERFIL = JsonData.getJSONObject("PERFIL");
                            else _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                                
                            Intent intent = new Intent("BorrarTarjeta");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();            
        }
        /**
         * Posts the editable fields with the profile ID. On UPDATE true it replaces the profile
         * and sends two broadcasts, "RestablecerPassword" and then "ActualizarUsuario", so
         * receivers of the first also fire here. On false it sends only "ActualizarUsuario" plus
         * an ERROR alert.
         */
        public static void ActualizarUsuario(final String nombre,final String paterno,final String materno,final String nacimiento ,final String sexo ,final String celular,final String email ,final String password) {
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                    } catch(JSONException f) { }
                    // These adds sit outside the try, so the fields are still sent if the ID
                    // lookup threw.
                    DatosHistorial.add(new BasicNameValuePair("NOMBRE",  nombre));
                    DatosHistorial.add(new BasicNameValuePair("PATERNO",  paterno));
                    DatosHistorial.add(new BasicNameValuePair("MATERNO",  materno));
                    DatosHistorial.add(new BasicNameValuePair("NACIMIENTO",  nacimiento));
                    DatosHistorial.add(new BasicNameValuePair("GENERO",  sexo));
                    DatosHistorial.add(new BasicNameValuePair("TELEFONO",  celular));
                    DatosHistorial.add(new BasicNameValuePair("EMAIL",  email));
                    DatosHistorial.add(new BasicNameValuePair("PASSWORD",  password));

                    String resultado = ConexionPOST(  kServerURL + "usuario/actualizar", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("UPDATE")) {
                                _PERFIL = JsonData.getJSONObject("PERFIL");
                                Intent intent = new Intent("RestablecerPassword");
                                intent.putExtra("object", JsonData.toString());
                                LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                            } else 
                            _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});

                            Intent intent = new Intent("ActualizarUsuario");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {

                        }
                    }
                }
            }.start();
        }
        /**
         * Uses the current profile's ID. On VINCULADO it refreshes the profile, and it broadcasts
         * "VincularCP" whether or not the flag is true.
         */
        public static void VincularCP(){

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                    } catch(JSONException f) {}

                    String resultado = ConexionPOST(  kServerURL + "usuario/citypremios", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("VINCULADO"))
                                _PERFIL = JsonData.getJSONObject("PERFIL");

                            Intent intent = new Intent("VincularCP");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) { }
                    }
                }
            }.start();
        }
        /**
         * The email is appended to the URL path as is, and the body carries only the common
         * fields. A broadcast is sent only when SOLICITUD is true; on false the user sees a fixed
         * localized message instead of the server's ERROR, and receivers get no broadcast.
         */
        public static void RestablecerPassword(final String email) {

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();

                    String resultado = ConexionPOST(  kServerURL + "usuario/solicitud_restablecer/" + email, DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("SOLICITUD")) {
                                Intent intent = new Intent("RestablecerPassword");
                                intent.putExtra("object", JsonData.toString());
                                LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                            } else 
                            _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // "ES" picks the Spanish text; any other Idioma value gets the
                                // English one.
                                if(Idioma.equals("ES"))Informacion.Alerta("Lo sentimos, se ha producido un error al procesar la solicitud", "");
                                else Informacion.Alerta("An error happened while processing the request", "");                            }});
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
                
    //CHECKING  
        public static void CheckIn(final String reserva,final String hora) {
            // Sends the profile ID, reservation and chosen time. On CHECKIN it refreshes the
            // profile; otherwise it alerts with ERROR, and it broadcasts in both cases.
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                        DatosHistorial.add(new BasicNameValuePair("HORA",  hora));
                        DatosHistorial.add(new BasicNameValuePair("RESERVA",  reserva));
                    } catch(JSONException f) {}
                    
                    String resultado = ConexionPOST(kServerURL + "reservacion/hotel/reservar/checkin", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("CHECKIN"))  _PERFIL = JsonData.getJSONObject("PERFIL");
                            else _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                            
                            Intent intent = new Intent("CheckIn");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }

                    }
                }
            }.start();
        }
        /**
         * Only checks availability, so the profile is never replaced. A false DISPONIBLE shows
         * ERROR, and the broadcast always follows.
         */
        public static void DisponibilidaReserva(final String reserva){
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID", _PERFIL.getString("ID")));
                        DatosHistorial.add(new BasicNameValuePair("RESERVA",  reserva));
                    } catch(JSONException f) {}

                    String resultado = ConexionPOST(kServerURL + "reservacion/hotel/reservar/HabDisponible", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if (!JsonData.getBoolean("DISPONIBLE"))
                            _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                            
                            Intent intent = new Intent("DisponibilidaReserva");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Same flow as CheckIn without a time: CHECKOUT true refreshes the profile, false alerts
         * with ERROR, and it always broadcasts.
         */
        public static void CheckOut(final String reserva){
                    
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                        DatosHistorial.add(new BasicNameValuePair("RESERVA",  reserva));
                    } catch(JSONException f) {}
                    
                    String resultado = ConexionPOST(kServerURL + "reservacion/hotel/reservar/checkout", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            if (JsonData.getBoolean("CHECKOUT")) _PERFIL = JsonData.getJSONObject("PERFIL");
                            else _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                            
                            Intent intent = new Intent("CheckOut");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        
        /**
         * "latitude,longitude" text shared by BuscarCercanos and _BuscarCercanosGPS; it starts at
         * a fixed coordinate pair and afterwards holds the last fix received.
         */
        private static String _Ubicacion = "19.358642,-99.278019";
        /**
         * Searches at once with the current _Ubicacion. If fine-location permission is granted, it
         * also asks for the last known location and searches again when one arrives. One call can
         * therefore produce two "BuscarCercanos" broadcasts, and, with modal true, two Loading
         * screens.
         */
        public static void BuscarCercanos(final String checkin, final String checkout, final boolean modal){
            new Thread() {
                public void run() {
                    // Without the permission, only the immediate search below runs.
                    if (ContextCompat.checkSelfPermission(_Contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(_Contexto);
                        client.getLastLocation()
                        .addOnSuccessListener(_Contexto, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // The last location can be null when the device has no cached fix;
                                // then no second search happens.
                                if (location != null) {
                                    // Built from String.valueOf(double) on each part, for example
                                    // "12.5,-3.25".
                                    _Ubicacion = String.valueOf(location.getLatitude()) +","+ String.valueOf(location.getLongitude());
                                    _BuscarCercanosGPS(checkin,  checkout, modal);
                                }
                            }
                        });
                    }
                    // At once around the last known place (the default one until a fix comes); a fix that comes searches again.
                    _BuscarCercanosGPS(checkin,  checkout, modal);
                }
            }.start();
        }
        /**
         * Posts the current location with the profile's CITYPREMIOS and the dates. All four adds
         * share one try, so if CITYPREMIOS is missing, destino, arrival and departure are not sent
         * either.
         */
        public static void _BuscarCercanosGPS(final String checkin, final String checkout, final boolean modal){

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("CITYPREMIOS",  _PERFIL.getString("CITYPREMIOS")));
                        // Read when this thread runs, so it uses whatever fix has arrived by then.
                        DatosHistorial.add(new BasicNameValuePair("destino",  _Ubicacion));
                        DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                    DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                    } catch(JSONException f) {}

                    

                    // The modal flag from the caller decides whether Loading is shown.
                    String resultado = ConexionPOST(   kServerURL + "reservacion/cercano", DatosHistorial, modal);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("BuscarCercanos");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Same endpoint and fields as BuscarHoteles, but with tarifa "SI", no Loading screen, and
         * its own broadcast name; like BuscarHoteles, a missing CITYPREMIOS skips every field.
         */
        public static void BuscarTarifa(final String destino, final String checkin, final String checkout){
            
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("CITYPREMIOS",  _PERFIL.getString("CITYPREMIOS")));
                        DatosHistorial.add(new BasicNameValuePair("destino",  destino));
                        DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                        DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                        DatosHistorial.add(new BasicNameValuePair("tarifa",  "SI"));
                    } catch(JSONException f) {}

                    

                    String resultado = ConexionPOST(   kServerURL + "reservacion", DatosHistorial, false);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("BuscarTarifa");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Hotel search for a typed destination with tarifa "NO"; the caller chooses whether
         * Loading is shown.
         */
        public static void BuscarHoteles(final String destino, final String checkin, final String checkout, final boolean modal){
            
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    try {
                        DatosHistorial.add(new BasicNameValuePair("CITYPREMIOS",  _PERFIL.getString("CITYPREMIOS")));
                    DatosHistorial.add(new BasicNameValuePair("destino",  destino));
                    DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                    DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                    DatosHistorial.add(new BasicNameValuePair("tarifa",  "NO"));
                    } catch(JSONException f) {}

                    

                    String resultado = ConexionPOST(  kServerURL + "reservacion", DatosHistorial, modal);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("BuscarHoteles");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }

        /**
         * Needs no profile. It posts dates and the promotion code to the hotel path and sends the
         * same "BuscarHabitaciones" broadcast as BuscarHabitaciones, so a receiver handles both
         * alike.
         */
        public static void BuscarHabitacionesPromocode(final String CodigoHotel, final String checkin, final String checkout, final String promocode){

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                    DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                    DatosHistorial.add(new BasicNameValuePair("promocode",  promocode));
                    

                    String resultado = ConexionPOST( kServerURL + "hotel/" + CodigoHotel, DatosHistorial, false);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("BuscarHabitaciones");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        } 
        /**
         * Same request as BuscarHabitacionesPromocode without a promotion code, and without a
         * Loading screen.
         */
        public static void BuscarHabitaciones(final String CodigoHotel, final String checkin, final String checkout){
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                    DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                    DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                    

                    String resultado = ConexionPOST( kServerURL + "hotel/" + CodigoHotel, DatosHistorial, false);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("BuscarHabitaciones");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        } 
      
   
        /**
         * Asks the server to price a room for the given dates, with the guest pairs, the profile's
         * CITYPREMIOS and an optional code. The hotel and room codes also form part of the URL.
         */
        public static void Recalcular(final String CodigoHotel, final String habitacion,final String checkin, final String checkout,final String promocode,List<NameValuePair> DatosHuesped){
            new Thread() {
                public void run() {
                    // A copy, because the adds here and in ConexionPOST would otherwise grow the
                    // caller's list.
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>(DatosHuesped);
                    try {
                        DatosHistorial.add(new BasicNameValuePair("CITYPREMIOS",  _PERFIL.getString("CITYPREMIOS")));
                        DatosHistorial.add(new BasicNameValuePair("CodigoHab",  habitacion));
                        // The number of entries in DatosHuesped as text; a list of 3 pairs sends
                        // "3".
                        DatosHistorial.add(new BasicNameValuePair("habitaciones",  String.valueOf(DatosHuesped.size())));
                        DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                        DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                        if(promocode != null) DatosHistorial.add(new BasicNameValuePair("promocode",  promocode));
                    } catch(JSONException f) {}

                    

                    String resultado = ConexionPOST( kServerURL + "reservacion/hotel/calcular/" + CodigoHotel + "/" + habitacion, DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("Recalcular");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Books a room. The payload is a copy of the guest pairs plus profile ID, token, reason,
         * amounts, dates, room count, each extra as adicionales[i], and an optional code. On
         * RESERVADO it logs a "compra" event, refreshes the profile for non-guests, and starts
         * ReservarCheck. Otherwise it alerts with ERROR, and it always broadcasts "Reservar".
         */
        public static void Reservar(final String token, final String CodigoHotel, final String habitacion, final String subtotal, final String iva, final String total,final String checkin, final String checkout, final String habitaciones,final String promocode,final List<NameValuePair> DatosHuesped,final JSONArray adicionales,final String motivo) {
          
            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>(DatosHuesped);
                    try {
                        DatosHistorial.add(new BasicNameValuePair("ID",  _PERFIL.getString("ID")));
                        DatosHistorial.add(new BasicNameValuePair("TOKEN",  token));
                        DatosHistorial.add(new BasicNameValuePair("MOTIVO",  motivo));
                        DatosHistorial.add(new BasicNameValuePair("subtotal",  subtotal));
                        DatosHistorial.add(new BasicNameValuePair("iva",  iva));
                        DatosHistorial.add(new BasicNameValuePair("total",  total));
                        DatosHistorial.add(new BasicNameValuePair("arrival",  checkin));
                        DatosHistorial.add(new BasicNameValuePair("departure",  checkout));
                        DatosHistorial.add(new BasicNameValuePair("habitaciones",  habitaciones));
                        // adicionales must be non-null. Each entry goes out as an integer string:
                        // [5, 7] becomes adicionales[0]=5 and adicionales[1]=7. A non-numeric
                        // entry throws, which skips later entries and promocode.
                        if(adicionales.length()>0)
                            for (int i=0; i<adicionales.length(); i++) 
                                DatosHistorial.add(new BasicNameValuePair("adicionales[" + String.valueOf(i) + "]", String.valueOf(adicionales.getInt(i))));
                        if(promocode != null) DatosHistorial.add(new BasicNameValuePair("promocode",  promocode));
                    } catch(JSONException f) { }
                   
                    
                    
                    String resultado = ConexionPOST( kServerURL + "reservacion/hotel/reservar/" + CodigoHotel + "/" + habitacion + "/reservar", DatosHistorial, true);
                    if (resultado != null) {
                        try {
                            final JSONObject JsonData = new JSONObject(resultado);
                            // has() first, so a reply without RESERVADO goes to the alert branch
                            // instead of throwing.
                            if (JsonData.has("RESERVADO") && JsonData.getBoolean("RESERVADO")) {
                                AnalitycsEvento("compra");
                                // Guests keep their current profile object.
                                if(!EsInvitado()) _PERFIL = JsonData.getJSONObject("PERFIL");                                
                                // Runs on its own thread, so the broadcast below does not wait for
                                // it.
                                ReservarCheck(token, JsonData.getString("HASH"), CodigoHotel, habitacion);
                            }
                            else
                            { 
                            _Contexto.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { Informacion.Alerta(JsonData.getString("ERROR"), ""); } catch (JSONException e) { } 
                            }});
                            }
                            
                            Intent intent = new Intent("Reservar");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) { 
                            // Parse failures are logged under "RESERVA", and no broadcast is sent.
                            Log.d("RESERVA", e.getMessage());
                        }
                    }
                }
            }.start();
        }
        /**
         * Follow-up post of the token and the HASH returned by Reservar to the matching check
         * endpoint; it shows Loading, and its response is discarded.
         */
        public static void ReservarCheck(final String TOKEN, final String HASH, final String CodigoHotel, final String habitacion) {

            new Thread() {
                public void run() {
                    List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();                
                    DatosHistorial.add(new BasicNameValuePair("TOKEN",  TOKEN));
                    DatosHistorial.add(new BasicNameValuePair("HASH",  HASH));
                    ConexionPOST(  kServerURL + "reservacion/hotel/reservar/" + CodigoHotel + "/" + habitacion + "/reservar/check", DatosHistorial, true);
                }
            }.start();
        }

        /**
         * Fetches promotions with only the common fields and no Loading screen, and broadcasts the
         * result.
         */
        public static void  Promociones() {
            new Thread() {
                public void run() {
                List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
                String resultado = ConexionPOST(   kServerURL + "promociones", DatosHistorial, false);
                if (resultado != null) {
                        try {
                            JSONObject JsonData = new JSONObject(resultado);
                            
                            Intent intent = new Intent("Promociones");
                            intent.putExtra("object", JsonData.toString());
                            LocalBroadcastManager.getInstance(_Contexto).sendBroadcast(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            }.start();
        }
        /**
         * Unlike the others, it runs on the calling thread and returns the raw body, or null on
         * failure. It must be called off the main thread, where Android rejects network I/O.
         * Because modal is true, it also starts the Loading activity.
         */
        public static String LlaveOnity(final String Reserva) {
            List<NameValuePair> DatosHistorial = new ArrayList<NameValuePair>();
            try {
                DatosHistorial.add(new BasicNameValuePair("ID", _PERFIL.getString("ID")));
                DatosHistorial.add(new BasicNameValuePair("RESERVA", Reserva));
            } catch (JSONException e) {}

            return ConexionPOST(kServerURL + "llave", DatosHistorial, true);
        }
    //TOOLS
        public static String removeAccents(String text) {
            return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        }
        /**
         * Shared transport for all requests. It appends to the list it receives, so callers pass a
         * fresh list or a copy. It returns the body with any leading byte-order mark removed, or
         * null after an IOException. Buttons are re-enabled and Loading is finished on both paths.
         */
        public static String ConexionPOST(String url, List<NameValuePair> DatosHistorial,Boolean modal) {
            // Added to every request; the caller's own fields stay first in the body.
            DatosHistorial.add(new BasicNameValuePair("PLATAFORMA" , "ANDROID"));
            // The language is sent lowercased, so "ES" goes out as "es".
            DatosHistorial.add(new BasicNameValuePair("IDIOMA" , Idioma.toLowerCase())); 
            // USERID is sent only after a login; a profile without ID skips it silently.
            if(_PERFIL !=null) try { DatosHistorial.add(new BasicNameValuePair("USERID" ,  _PERFIL.getString("ID") )); } catch (JSONException e) { }
            
            // Remembering the launching activity lets finishActivity(99) reach Loading even if
            // _Contexto changes during the request.
            if(modal) {
                _ContextoModal = _Contexto;
                Intent intent = new Intent(_ContextoModal, Loading.class);
                _ContextoModal.startActivityForResult(intent,99); 
            }

            String resultado = null;
            try {
            	HttpClient httpClient = new DefaultHttpClient();
            	HttpPost httpPost = new HttpPost(url);
            	ArrayList<StringPart> ArrayParamPart = new ArrayList<StringPart>();
              for (NameValuePair parametro : DatosHistorial) {
                // Each value is sent as a plain string part with accents stripped, so "Peña" goes
                // out as "Pena".
                StringPart stringPart = new StringPart (parametro.getName(), removeAccents(parametro.getValue()));
                ArrayParamPart.add(stringPart);
              }
            	Part[] parts = ArrayParamPart.toArray(new Part[ArrayParamPart.size()]);
            	httpPost.setEntity(new MultipartEntity(parts));
            	// Custom header sent with every request.
            	httpPost.setHeader("app-city", "android");
                // BasicResponseHandler returns the body for 2xx replies and throws an IOException
                // subclass for status 300 and above, so those replies also end as null.
                resultado = removeUTF8BOM(httpClient.execute(httpPost, new BasicResponseHandler()));
            } catch (IOException e) { Log.e("ERROR", e.getMessage()); }
            
            // Runs whether the request succeeded or not; clearing the list means each view is
            // restored only once.
            _Contexto.runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                for (View boton : _Botones) 
                boton.setClickable(true); 
                _Botones.clear();
            }});
            // Skipped when that activity is finishing or gone; otherwise any activity it started
            // with request code 99 is finished.
            if(_ContextoModal != null && !_ContextoModal.isFinishing() && !_ContextoModal.isDestroyed()) _ContextoModal.finishActivity(99);
            
            return resultado;
        }
        /**
         * Logs the named event with an empty parameter bundle through Firebase Analytics, using
         * _Contexto.
         */
        public static void AnalitycsEvento(String evento) {
            Bundle parametros = new Bundle();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(_Contexto);
            mFirebaseAnalytics.logEvent(evento, parametros); // Registrar el evento
        }
        /**
         * Stores the picture only when a profile exists, as lossless PNG (the quality value does
         * not apply to PNG) encoded in Base64 under a key that ends with the profile ID, so each
         * user on the device keeps a separate image.
         */
        public static void imageToDisk(Bitmap bitmap) {
            try {
                if(_PERFIL != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byte_arr = byteArrayOutputStream.toByteArray();
                    String encodedImage = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                    SharedPreferences.Editor editor = _Contexto.getSharedPreferences("HotelesLanleVo", 0).edit();
                    editor.putString("perfil_" + _PERFIL.getString("ID"), encodedImage);
                    editor.commit();
                }
            } catch (JSONException e) {}
        }
        /**
         * Returns null when there is no profile, no stored image, or no ID in the profile;
         * decodeByteArray also yields null if the stored bytes are not an image.
         */
        public static Bitmap imageFromDisk() {
            if(_PERFIL != null) {
                try {
                    SharedPreferences prefs = _Contexto.getSharedPreferences("HotelesLanleVo",0);
                    String encodedImage = prefs.getString("perfil_" + _PERFIL.getString("ID"),"");
                    // The empty default from getString marks "nothing stored".
                    if(!encodedImage.equalsIgnoreCase("")){
                        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                  }
                } catch (JSONException e) {}
            }
            return null;
        }
        /**
         * The Unicode byte-order mark as a single char.
         */
        private static final String UTF8_BOM = "\uFEFF";
        /**
         * Both checks run in order: first one leading U+FEFF is dropped, then a fixed
         * three-character prefix. The input must not be null.
         */
        private static String removeUTF8BOM(String s) {
            if (s.startsWith(UTF8_BOM)) s = s.substring(1);
            if (s.startsWith("\u00ef\u00bb\u00bf")) s = s.substring(3);
            return s;
        }
    //SERVIDOR
        public static String Idioma = "ES";
        /**
         * Base for most endpoints, taken from Config at class load and separate from Idioma, so
         * changing one leaves the other as it was. Paths are appended with no separator, as in
         * kServerURL + "usuario/login", so the value is expected to end with "/".
         */
        public static String kServerURL = Config.ServerURL_es;
}
