/*
 * Fetches a digital room key for a reservation, loads its credentials into the lock framework and
 * later opens the matching lock over Bluetooth LE. GenerarLlave fetches the key on a background
 * thread and passes it to AutorizarLlave, which clears old authorizations, sets the new code and
 * pin, and syncs credentials. The outcome is a GeneraLlaveOnity broadcast whose ERROR extra is
 * false on success, or true with ERROR_STR on failure. AbrirLlave opens the device whose
 * permission id equals IDLlave, so it depends on an earlier AutorizarLlave in the same process.
 */
package com.lanlevo.appmovil.cerraduras;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlevo.appmovil.Informacion;
import com.lanlevo.appmovil.Loading;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRDiscoveryRequest;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TRSyncRequest;
import com.brivono.fs.trframework.TRSyncType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CerraduraOnity {

    /**
     * Permission id of the authorized key, set by AutorizarLlave and matched by AbrirLlave; it is
     * 0 until a key has been authorized.
     */
    private static int IDLlave;
    /**
     * Room, gym and floor of the last key fetched successfully; a failed fetch leaves the previous
     * values.
     */
    public static String NoHab;
    public static String NoGym;
    public static String NoPiso;

    public static void GenerarLlave(final String NoReserva){

        Thread Hilo = new Thread() {
            @Override
            public void run() {

                // The Loading screen is started from the current screen, which is remembered in
                // _ContextoModal so that finishActivity(99) can close it later.
                Informacion._ContextoModal = Informacion._Contexto;
                Intent iModal = new Intent(Informacion._ContextoModal, Loading.class);
                Informacion._ContextoModal.startActivityForResult(iModal, 99);

                try {
                    // Blocks on the network, which is why this work runs on its own thread.
                    final String Resp = Informacion.LlaveOnity(NoReserva);
                    JSONObject Resultado = new JSONObject(Resp);
                    JSONObject ObLlave = Resultado.getJSONObject("LLAVE");
                    // A reply with ERROR becomes an error broadcast. Room, gym and floor are
                    // stored only on success, before the key is authorized.
                    if (!ObLlave.has("ERROR")) {
                        NoHab = ObLlave.getString("HABITACION");
                        NoGym = ObLlave.getString("GYM");
                        NoPiso = ObLlave.getString("PISO");
                        AutorizarLlave(ObLlave);
                    } else Error(ObLlave.getString("ERROR"));
                } catch (Exception e) {
                    // A reply that is missing (no connection), malformed or lacks a field becomes
                    // an error broadcast carrying its message.
                    Error(e.getMessage());
                }

                // AutorizarLlave returns once it has started the framework calls, so this close
                // does not wait for their callbacks; those callbacks close Loading again when they
                // finish.
                if (Informacion._ContextoModal != null &&
                        !Informacion._ContextoModal.isFinishing() && !Informacion._ContextoModal.isDestroyed())
                    Informacion._ContextoModal.finishActivity(99);
            }
        };
        Hilo.start();
    }

    public static void AbrirLlave(){
        // Each check below shows a Spanish toast and returns without scanning: when there is no
        // framework instance, no BLE support, or the scanning location requirements are unmet.
        TRFramework Framework = TRFramework.sharedInstance();
        if( Framework == null ){
            Toast.makeText(Informacion._Contexto.getApplicationContext(), "Error al iniciar el servicio de busqueda", Toast.LENGTH_LONG).show();
            return;
        }

        if( ! Framework.isBTLESupported() ){
            Toast.makeText(Informacion._Contexto.getApplicationContext(), "El dispositivo no soporta BTLE", Toast.LENGTH_LONG).show();
            return;
        }

        if( ! TRFramework.checkScanningLocationRequirements(Informacion._Contexto.getApplicationContext()) ){
            Toast.makeText(Informacion._Contexto.getApplicationContext(), "Error al obtener los permisos del usuario", Toast.LENGTH_LONG).show();
            return;
        }

        Vibrator v = (Vibrator) Informacion._Contexto.getSystemService(Context.VIBRATOR_SERVICE);
        // A 400 ms vibration marks the start of the scan; the same pulse marks a successful open.
        v.vibrate(400);



        TRDiscoveryRequest discoveryRequest = TRDiscoveryRequest.discoveryRequest();

        discoveryRequest.setRssiAverageParam(0.5f);
        discoveryRequest.setRssiFilterLevel(-120); //Minimum RSSI level on which a device is reported



        discoveryRequest.setDelegate(new TRDiscoveryRequest.TRDiscoveryDelegate() {
            @Override
            public void discoveryStarted() {
            }

            @Override
            public void discoveryEnded() {
            }

            @Override
            public void discoveryError(boolean bluetoothOn, TRError error) {

            }

            @Override
            public void nearbyDevicesChanged(ArrayList<TRDevice> nearbyDevices) {
                for (TRDevice device : nearbyDevices) {

                    // Compares each device's permission id, converted through its text form to an
                    // integer, with the id saved by AutorizarLlave.
                    if(Integer.parseInt(device.getPermissionId().toString()) == IDLlave) {
                        TRFramework.sharedInstance().requestOpen(device, "1234", new TRFramework.TRDeviceActionDelegate() {
                            @Override
                            public void onComplete(TRDevice nearbyDevice, boolean authorized, TRError error) {
                                if (authorized) {
                                    Vibrator v = (Vibrator) Informacion._Contexto.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(400);
                                } else {
                                    Toast.makeText(Informacion._Contexto.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Discovery stops right after the open request is sent, and the loop
                        // breaks, so each device list leads to at most one open request; the
                        // result arrives later in onComplete.
                        TRFramework.sharedInstance().stopDiscovery();
                        break;
                    }
                }
            }
        });

        TRFramework.sharedInstance().startDiscovery(discoveryRequest);
    }

    private static void Error(String ErrorStr){
        // Failures default to the GeneraLlaveOnity action, the same action the success broadcast
        // uses.
        Error(ErrorStr,"GeneraLlaveOnity");
    }

    private static void Error(String ErrorStr, String Evento){
        Intent notificacion = new Intent(Evento);
        notificacion.putExtra("ERROR_STR", ErrorStr);
        // ERROR set to true lets listeners tell this broadcast apart from the success broadcast on
        // the same action.
        notificacion.putExtra("ERROR", true);
        LocalBroadcastManager.getInstance(Informacion._Contexto).sendBroadcast(notificacion);
    }

    private static void AutorizarLlave(final JSONObject ObLlave){

        try {

            // A second Loading screen is started under request code 99, so the later
            // finishActivity(99) calls close it.
            Informacion._ContextoModal = Informacion._Contexto;
            Intent iModal = new Intent(Informacion._ContextoModal, Loading.class);
            Informacion._ContextoModal.startActivityForResult(iModal, 99);

            // Read before any framework call; a key without KEY_DEVICE.ID throws into the outer
            // catch, which broadcasts an error.
            IDLlave = ObLlave.getJSONObject("KEY_DEVICE").getInt("ID");

            // The framework is initialized only when no instance exists. An init error containing
            // "Error 30" is logged and broadcast, but the steps below still run.
            if( TRFramework.sharedInstance() == null ){
                TRError error = TRFramework.initFramework(Informacion._Contexto.getApplicationContext(), "");
                if(error != null && error.getErrorMessage().contains("Error 30")){
                    Log.e("InitFramework", "Fallo el framework: " + error.getErrorMessage());
                    Error(error.getErrorMessage());
                }
            }

            // Existing authorizations are cleared first. The error passed to this callback is not
            // checked, so the new code is set whether or not clearing succeeded.
            TRFramework.sharedInstance().removeAuthorizations(new TRFramework.TRErrorDelegate() {
                @Override
                public void onComplete(TRError error) {
                    try {
                        // AUTH.Code and KEY.Pin come from the server reply, and the host comes
                        // from Config; a missing field throws a JSONException, which is caught
                        // below.
                        TRFramework.sharedInstance().setAuthorizationCode(ObLlave.getJSONObject("AUTH").getString("Code"), com.lanlevo.appmovil.Config.CerradurasHost, ObLlave.getJSONObject("KEY").getString("Pin"), new TRFramework.TRErrorDelegate() {
                            @Override
                            public void onComplete(TRError error) {

                                if (error == null) {
                                    Log.d("setAuthorizationCode", "SetAuthorizationCode ok");

                                    TRSyncRequest syncRequest;
                                    // Only credentials are synced; the sync's completion closes
                                    // Loading and sends the final success or error broadcast.
                                    syncRequest = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeCredentials);

                                    syncRequest.setSyncCompletedCallback(new TRFramework.TRErrorDelegate() {
                                        @Override
                                        public void onComplete(TRError error) {

                                            if (Informacion._ContextoModal != null &&
                                                    !Informacion._ContextoModal.isFinishing() &&
                                                    !Informacion._ContextoModal.isDestroyed())
                                                Informacion._ContextoModal.finishActivity(99);
                                            if (error == null) {
                                                Log.d("requestWithSyncType", "Sync bien");
                                                Intent notificacion = new Intent("GeneraLlaveOnity");
                                                notificacion.putExtra("ERROR", false);
                                                LocalBroadcastManager.getInstance(Informacion._Contexto).sendBroadcast(notificacion);
                                            } else {
                                                Log.e("requestWithSyncType", "Sync mal " + error.getErrorMessage());
                                                Error(error.getErrorMessage());
                                            }
                                        }
                                    });
                                    TRFramework.sharedInstance().requestSyncWithServer(syncRequest);
                                } else {
                                    Log.e("setAuthorizationCode", "Error SetAuthorizationCode " + error.getErrorMessage());
                                    Error(error.getErrorMessage());
                                    if (Informacion._ContextoModal != null &&
                                            !Informacion._ContextoModal.isFinishing() &&
                                            !Informacion._ContextoModal.isDestroyed())
                                        Informacion._ContextoModal.finishActivity(99);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        // This path broadcasts the error but does not close Loading.
                        Error(e.getMessage());
                    }
                }
            });

        } catch (Exception e){
            // Catches failures raised before the callbacks start, such as a missing JSON field or
            // a framework instance that is still null after init.
            Log.e("InitFramework", e.getMessage());
            Error(e.getMessage());
        }
    }
}
