package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * A Bluetooth LE peripheral seen in a scan: its device, signal strength and advertisement, and
 * the GATT operations on it. The one-letter methods are the names the framework calls.
 * <p>
 * Placeholder: the advertisement parsing and the GATT operations are written by issue 12; until
 * then they throw UnsupportedOperationException.
 */
class UUPeripheral {

    enum ConnectionState {
        Connecting, Connected, Disconnecting, Disconnected
    }

    private BluetoothDevice bluetoothDevice;
    private int rssi;
    private byte[] scanRecord;

    UUPeripheral() {
    }

    /**
     * Parses the advertisement: parseManufacturingData with the manufacturer data, if any, then
     * onAdvertisementParsed.
     */
    UUPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
        throw notYet();
    }

    static UnsupportedOperationException notYet() {
        return new UnsupportedOperationException("Bluetooth LE layer: filled by issue 12");
    }

    String getAddress() {
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
    }

    String getName() {
        return bluetoothDevice != null ? bluetoothDevice.getName() : null;
    }

    int getRssi() {
        return rssi;
    }

    byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Whether the advertisement lists this 16-bit service UUID, given as hex text (e.g. "A7FE").
     */
    boolean hasServiceUuid(String uuid) {
        throw notYet();
    }

    protected void onAdvertisementParsed() {
    }

    protected void parseManufacturingData(byte[] data) {
    }

    /** The peripheral with its scan record, so loadFromJson can parse it again. */
    JSONObject toJson() {
        throw notYet();
    }

    void loadFromJson(Context context, JSONObject json) {
        throw notYet();
    }

    /** The address: the key of sessions and the prefix of the peripheral's timers. */
    String l() {
        return getAddress();
    }

    /** The name. */
    String m() {
        return getName();
    }

    /** The signal strength (dBm). */
    int n() {
        return getRssi();
    }

    /** The address. */
    String j() {
        return getAddress();
    }

    BluetoothDevice k() {
        return bluetoothDevice;
    }

    /** Whether the advertisement is complete: serial number and product code known. */
    boolean i() {
        throw notYet();
    }

    /** The serial number. */
    long b() {
        throw notYet();
    }

    /** The system (product) code; 0 when the advertisement has none. */
    long c() {
        throw notYet();
    }

    ConnectionState a(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothDevice == null || manager == null) {
            return ConnectionState.Disconnected;
        }
        switch (manager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) {
            case BluetoothProfile.STATE_CONNECTING:
                return ConnectionState.Connecting;
            case BluetoothProfile.STATE_CONNECTED:
                return ConnectionState.Connected;
            case BluetoothProfile.STATE_DISCONNECTING:
                return ConnectionState.Disconnecting;
            default:
                return ConnectionState.Disconnected;
        }
    }

    /** Connects, reporting to the callback. */
    void a(Context context, long timeout, ConnectionCallback callback) {
        throw notYet();
    }

    /** Disconnects. */
    void p() {
        throw notYet();
    }

    /** Cancels the timers whose id starts with the address. */
    void q() {
        throw notYet();
    }

    /** Asks for a high-priority connection; the callback tells whether it was granted. */
    void a(BooleanCallback callback) {
        throw notYet();
    }

    /** The services found by service discovery. */
    List<BluetoothGattService> o() {
        throw notYet();
    }

    /** Discovers the services. */
    void a(long timeout, PeripheralListener callback) {
        throw notYet();
    }

    /** Turns notifications of the characteristic on or off; notifyListener gets each change. */
    void a(BluetoothGattCharacteristic characteristic, boolean enabled, long timeout,
           CharacteristicListener notifyListener, CharacteristicListener callback) {
        throw notYet();
    }

    /** Writes the characteristic with a response. */
    void a(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, CharacteristicListener callback) {
        throw notYet();
    }

    /** Writes the characteristic without a response. */
    void b(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, CharacteristicListener callback) {
        throw notYet();
    }

    /** Reads the signal strength every interval ms; the listener's onPeripheralEvent gets each. */
    void startRssiPolling(Context context, long interval, PeripheralListener listener) {
        throw notYet();
    }

    void stopRssiPolling() {
        throw notYet();
    }
}
