package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans for Bluetooth LE peripherals, passing each through the filters. The one-letter methods
 * are the names the framework calls.
 * <p>
 * Placeholder: scanning is written by issue 12; until then starting a scan throws
 * UnsupportedOperationException, and the scanner is never scanning.
 */
class UUBluetoothScanner {

    interface Listener {
        void onPeripheralFound(UUBluetoothScanner scanner, UUPeripheral peripheral);
    }

    private final Context context;
    private boolean useLollipopScanning;
    private final ArrayList<BluetoothDevice> ignoredDevices = new ArrayList<>();

    UUBluetoothScanner(Context context) {
        this.context = context;
    }

    /** Whether to use the Android 5 scanning API. */
    void a(boolean useLollipopScanning) {
        this.useLollipopScanning = useLollipopScanning;
    }

    /** Starts scanning; serviceUuids may be null (any). */
    void a(PeripheralFactory factory, UUID[] serviceUuids, ArrayList<UUPeripheralFilter> filters, Listener listener) {
        throw UUPeripheral.notYet();
    }

    /** Stops scanning. */
    void a() {
    }

    /** Whether a scan is running. */
    boolean d() {
        return false;
    }

    /** Clears the ignore list. */
    void e() {
        ignoredDevices.clear();
    }

    /** Ignores the device from now on. */
    void a(BluetoothDevice device) {
        ignoredDevices.add(device);
    }
}
