/*
 * startScanning first stops any running scan and empties the ignore set, then installs exactly one
 * callback, and both callback kinds funnel into handleAdvertisement, so the ignore and filter
 * logic is the same whichever scanner runs. The address set is the only state the callbacks and
 * the public methods share. stopScanning releases whichever callback is set and nulls it, so
 * calling it twice, or before any scan, does nothing.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for Bluetooth LE peripherals, with the Lollipop scanner (BluetoothLeScanner) or the older
 * BluetoothAdapter.startLeScan. Each advertisement becomes a peripheral from the factory and passes
 * the filters in order: IgnoreOnce drops this advertisement, IgnoreForever also ignores the device
 * until the ignore list is cleared or a new scan starts; a peripheral every filter lets through is
 * reported.
 * While the Lollipop scanner is used, the framework needs no scan-restart watchdog.
 */
class UUBluetoothScanner {

    interface Listener {
        void onPeripheralFound(UUBluetoothScanner sender, UUPeripheral peripheral);
    }

    private final Context context;
    /**
     * Read only inside startScanning, so a change takes effect on the next scan; stopScanning goes
     * by which callback is non-null, so a scan started in the other mode still stops.
     */
    private boolean useLollipopScanning = true;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Keys are device addresses; the set is concurrent because scan callbacks add to it while
     * callers may clear it.
     */
    private final Set<String> ignoredDevices = ConcurrentHashMap.newKeySet();

    UUBluetoothScanner(Context context) {
        this.context = context;
    }

    void setUseLollipopScanning(boolean useLollipopScanning) {
        this.useLollipopScanning = useLollipopScanning;
    }

    boolean getUseLollipopScanning() {
        return useLollipopScanning;
    }

    void clearIgnoredDevices() {
        ignoredDevices.clear();
    }

    void ignoreDevice(BluetoothDevice device) {
        ignoredDevices.add(device.getAddress());
    }

    void startScanning(final PeripheralFactory factory, UUID[] serviceUuids, final ArrayList<UUPeripheralFilter> filters,
                       final Listener listener) {
        // Stopping first keeps a single callback registered, and clearing lets devices ignored in
        // the previous scan be seen again.
        stopScanning();
        ignoredDevices.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (useLollipopScanning) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // A result without a scan record reaches the filters with null bytes.
                    handleAdvertisement(factory, filters, listener, result.getDevice(), result.getRssi(),
                            result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
                }
            };
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // The filter list passed here is null, so serviceUuids are not applied on this path;
            // every advertisement reaches handleAdvertisement and only the peripheral filters
            // narrow it.
            adapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
        } else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    handleAdvertisement(factory, filters, listener, device, rssi, scanRecord);
                }
            };
            // On this path the adapter itself filters by serviceUuids.
            adapter.startLeScan(serviceUuids, leScanCallback);
        }
    }

    void stopScanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanCallback != null) {
            // getBluetoothLeScanner can return null; stopScan is then skipped, but the callback is
            // still dropped below.
            if (adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            scanCallback = null;
        }
        if (leScanCallback != null) {
            adapter.stopLeScan(leScanCallback);
            leScanCallback = null;
        }
    }

    private void handleAdvertisement(PeripheralFactory factory, ArrayList<UUPeripheralFilter> filters, Listener listener,
                                     BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Checked before the factory, so an ignored device costs no peripheral object.
        if (ignoredDevices.contains(device.getAddress())) {
            return;
        }
        UUPeripheral peripheral = factory.createPeripheral(device, rssi, scanRecord);
        if (filters != null) {
            // Filters run in list order and the first result other than Discover ends the
            // advertisement; e.g. with [A: Discover, B: IgnoreForever, C], the address is stored,
            // C is never asked and the listener is not called. A null list reports everything.
            for (UUPeripheralFilter filter : filters) {
                UUPeripheralFilter.Result result = filter.shouldDiscoverPeripheral(peripheral);
                if (result == UUPeripheralFilter.Result.IgnoreForever) {
                    ignoredDevices.add(device.getAddress());
                }
                if (result != UUPeripheralFilter.Result.Discover) {
                    return;
                }
            }
        }
        // Reached only when every filter answered Discover or there are no filters.
        listener.onPeripheralFound(this, peripheral);
    }
}
