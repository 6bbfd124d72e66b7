/*
 * Lists the payment cards stored in the profile and lets the user delete one or go to the add-card
 * screen. onCreate builds the list, its adapter and the add button, then every onStart registers
 * the deletion receiver and reloads the cards from the profile into the shared _DataTarjetas
 * field. A row tap opens a confirmation dialog that sends the delete request with the card's
 * IdCard; the answer arrives as a local broadcast, and a successful deletion reloads the list. The
 * add button is hidden once five cards are stored.
 */
package com.lanlevo.appmovil;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment cards of the profile (TARJETAS). A row tap asks to delete that card; the result comes
 * back through the "BorrarTarjeta" broadcast. Cards are added in PagosAgregar, at most 5.
 */
public class Pagos extends ClaseBase {
    private ListView                                     Listado;
    private TextView                                     BtnAgregar;
    private AdaptadorTarjetas                            ListadoItems;
    /**
     * Current snapshot of the profile's card array; it stays null until the first successful load,
     * so the adapter shows no rows.
     */
    private JSONArray                                    _DataTarjetas;

    /**
     * Listens for the deletion answer; it is registered only between onStart and onStop.
     */
    private BroadcastReceiver RecibeNotificaciones = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On BORRADA false Informacion already shows the ERROR alert.
            if (intent.hasExtra("object")) {
                try {
                    JSONObject objeto = new JSONObject(intent.getStringExtra("object"));
                    // Only a true BORRADA reloads the list; a missing or non-boolean value throws
                    // JSONException and is ignored.
                    if ( objeto.getBoolean("BORRADA") ) {
                        CargaTarjetas();
                    }
                } catch (JSONException e) {
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means that answers arriving while the
        // screen is hidden are not delivered, but the reload in onStart covers them.
        LocalBroadcastManager.getInstance(this).registerReceiver(RecibeNotificaciones, new IntentFilter("BorrarTarjeta"));

        // Reloaded on every start so that a card added in PagosAgregar shows up when returning
        // here.
        CargaTarjetas();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(RecibeNotificaciones);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagos);

        Listado     = (ListView) findViewById(R.id.pagos_listado);
        ListadoItems = new AdaptadorTarjetas( this );
        Listado.setAdapter( ListadoItems );
        Listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BorrarTarjeta(position);
            }
        });

        // onCreate runs before onStart, so this button and the adapter already exist when
        // CargaTarjetas first uses them.
        BtnAgregar = (TextView) findViewById(R.id.pagos_agregar);
    }

    private void CargaTarjetas() {
        try {
            // If the profile has no TARJETAS array, the JSONException leaves the list and button
            // as they were.
            JSONArray   _DataLista = Informacion.Perfil().getJSONArray("TARJETAS");

            // At most 5 stored cards, as in HotelReservarPagarAhora.
            if ( _DataLista.length() >= 5 ) {
                BtnAgregar.setVisibility( View.GONE );
            } else {
                BtnAgregar.setVisibility( View.VISIBLE );
            }

            // The field takes the profile array itself, and notifyDataSetChanged makes the adapter
            // re-read its count and rows.
            _DataTarjetas = _DataLista;
            ListadoItems.notifyDataSetChanged();
        } catch (JSONException e) {
        }
    }

    private void BorrarTarjeta(int position) {
        try {
            // The tapped position indexes _DataTarjetas, which is the array the adapter draws
            // from.
            final JSONObject Tarjeta = _DataTarjetas.getJSONObject(position);
            String Numero = Tarjeta.getString("CardNumber");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.pagos_lista_borrar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The request only starts the deletion; the list changes when the
                        // BorrarTarjeta broadcast reports BORRADA true.
                        Informacion.BorrarTarjeta(Tarjeta.getString("IdCard"));
                    } catch (JSONException e) {
                    }
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The message shows only the last four digits, e.g. "4111111111111111" gives "1111".
            builder.setMessage(getString(R.string.pagos_lista_confirmar, Numero.substring(Numero.length() - 4)));
            builder.create().show();
        } catch (JSONException e) {
        }
    }

    public class AdaptadorTarjetas extends BaseAdapter {

        private Context  context;

        public AdaptadorTarjetas(Context context) {
            this.context = context;
        }

        public int getCount() {
            if ( _DataTarjetas == null ) { return 0; } else {
                return _DataTarjetas.length();
            }
        }

        public Object getItem(int position) {
            try {
                return _DataTarjetas.get(position);
            } catch (JSONException e) {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent){
            View view = null;

            try {
                // Same row as HotelReservarPagarAhora's list, never marked as selected.
                view = HotelReservarPagarAhora.FilaTarjeta(context, parent, _DataTarjetas.getJSONObject(position), false);
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }

            return view;
        }
    }

    public void PagosAgregar(View caller) {
        // Opening PagosAgregar stops this screen, so returning runs onStart again and reloads the
        // cards.
        startActivity( new Intent(Pagos.this, PagosAgregar.class) );
    }
}
