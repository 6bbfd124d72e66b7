package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * BluetoothStateReceiver receives Bluetooth adapter state changes and forwards the new state to its listener.
 */
class BluetoothStateReceiver extends BroadcastReceiver {

    interface BluetoothStateListener {

        /**
         * onStateChanged is raised when the Bluetooth adapter state changes.
         * 
         * @param state
         *            The new adapter state, or null if the broadcast carried none.
         */
        public void onStateChanged(Integer state);
    }

    private Context context;
    private BluetoothStateListener listener;

    /**
     * Initializes a new instance.
     * 
     * @param theContext
     *            The context.
     */
    BluetoothStateReceiver(final Context theContext) {
        // Keeping the application context means the receiver registration never holds on to a
        // short-lived component such as an Activity.
        this.context = theContext.getApplicationContext();
        // Register for Bluetooth changed events
        this.registerForAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * Sets the Bluetooth state listener.
     * 
     * @param theListener
     */
    void setListener(final BluetoothStateListener theListener) {
        // Only one listener is kept. A new call replaces the previous one, and null stops
        // notifications.
        this.listener = theListener;
    }

    /**
     * Registers this receiver for the specified action.
     * 
     * @param action
     *            The action to register for.
     */
    private void registerForAction(final String action) {
        try {
            // A failed registration is logged and swallowed, so the constructor never throws. The
            // receiver then just never fires.
            this.context.registerReceiver(this, new IntentFilter(action));
        } catch (Exception ex) {

            Logger.log(this.getClass(), "registerForEvent", ex);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only adapter state changes are handled.
        // Get the action from the intent.
        final String action = intent.getAction();
        // Case-insensitive comparison; any other action is ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int previous = -1;
            int extra = -1;
            if (intent.hasExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE)) {
                previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            }
            if (intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            }
            Logger.debug(this.getClass(), "onReceive", "Bluetooth state changed from " + previous + " to "
                    + extra);
            // -1 marks a missing EXTRA_STATE and is passed on as null. The previous state is only
            // logged, never forwarded.
            this.notifyListener(extra == -1 ? null : extra);
        }
    }

    private void notifyListener(final Integer state) {
        // Exceptions from the listener are logged here so they never escape onReceive.
        try {
            if (this.listener != null) {
                this.listener.onStateChanged(state);
            }
        } catch (Exception ex) {

            Logger.log(this.getClass(), "notifyListener", ex);
        }
    }
}
