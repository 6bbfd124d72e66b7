package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Bluetooth LE peripheral as one scan saw it: the device, the signal strength and the parsed
 * advertisement, plus the GATT operations on the device. Every scan result is a new object; the
 * objects of one device share its GATT link (PeripheralConnector, by address).
 * <p>
 * The advertisement is read as AD structures [length][type][data]: the local name (types 8, 9), the
 * 16-bit service UUIDs (types 2, 3), each kept as the hex of its two AD bytes as they come (bytes
 * A7 FE give "A7FE"), and the manufacturer data (type 0xFF), company id included.
 */
class UUPeripheral {

    enum ConnectionState {
        Connecting, Connected, Disconnecting, Disconnected
    }

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private String localName;
    private final ArrayList<String> serviceUuids = new ArrayList<>();

    UUPeripheral() {
    }

    UUPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        parseAdvertisement();
    }

    /** The address: session key and prefix of the per-peripheral timer ids. */
    String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    String getName() {
        return localName != null ? localName : (device != null ? device.getName() : null);
    }

    int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    byte[] getScanRecord() {
        return scanRecord;
    }

    boolean hasServiceUuid(String uuid) {
        for (String serviceUuid : serviceUuids) {
            if (serviceUuid.equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }

    /** Called once the whole advertisement is parsed. */
    protected void onAdvertisementParsed() {
    }

    /** Called with the manufacturer data, when the advertisement has some. */
    protected void parseManufacturingData(byte[] data) {
    }

    private void parseAdvertisement() {
        byte[] manufacturingData = null;
        int index = 0;
        while (scanRecord != null && index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            if (type == 0x02 || type == 0x03) {
                for (int i = 0; i + 1 < data.length; i += 2) {
                    serviceUuids.add(StringUtil.toHex(new byte[]{data[i], data[i + 1]}));
                }
            } else if (type == 0x08 || type == 0x09) {
                localName = new String(data, StandardCharsets.UTF_8);
            } else if (type == 0xFF) {
                manufacturingData = data;
            }
            index += 1 + length;
        }
        if (manufacturingData != null) {
            parseManufacturingData(manufacturingData);
        }
        onAdvertisementParsed();
    }

    /** The device as JSON: address, signal strength and the advertisement (hex). */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "address", getAddress());
        JsonUtil.put(json, "rssi", rssi);
        JsonUtil.put(json, "scanRecord", StringUtil.toHex(scanRecord));
        return json;
    }

    /** Restores the device from toJson's form and parses its advertisement again. */
    void loadFromJson(Context context, JSONObject json) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(JsonUtil.getString(json, "address"));
        rssi = JsonUtil.safeGetInt(json, "rssi");
        scanRecord = StringUtil.hexToBytes(JsonUtil.getString(json, "scanRecord"));
        parseAdvertisement();
    }

    BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** The services found by the last service discovery. */
    List<BluetoothGattService> discoveredServices() {
        return PeripheralConnector.link(this).services();
    }

    /** Drops the link. */
    void disconnect() {
        PeripheralConnector.disconnect(this);
    }

    /** Cancels this peripheral's timers: those whose id starts with its address. */
    void cancelAllTimers() {
        UUTimer.cancelAll(getAddress());
    }

    ConnectionState getConnectionState(Context context) {
        return PeripheralConnector.link(this).state();
    }

    /** Asks for a high-priority connection; the callback gets whether the request went out. */
    void requestHighPriority(BooleanCallback callback) {
        PeripheralConnector.link(this).requestHighPriority(this, callback);
    }

    void discoverServices(long timeout, PeripheralListener callback) {
        PeripheralConnector.link(this).discoverServices(this, timeout, callback);
    }

    /** Switches notifications of a characteristic on or off; notifyListener gets its changes. */
    void setNotifyState(BluetoothGattCharacteristic characteristic, boolean enabled, long timeout,
                        CharacteristicListener notifyListener, CharacteristicListener callback) {
        PeripheralConnector.link(this).setNotifyState(this, characteristic, enabled, timeout, notifyListener, callback);
    }

    /** Writes a characteristic, with response. */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, CharacteristicListener callback) {
        PeripheralConnector.link(this).write(this, characteristic, data, timeout, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);
    }

    /** Writes a characteristic without response. */
    void writeCharacteristicWithoutResponse(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, CharacteristicListener callback) {
        PeripheralConnector.link(this).write(this, characteristic, data, timeout, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);
    }

    void connect(Context context, long timeout, ConnectionCallback callback) {
        PeripheralConnector.connect(context, this, false, timeout, 0, callback);
    }

    /** Reads the signal strength every interval while connected and reports each reading. */
    void startRssiPolling(Context context, long interval, PeripheralListener listener) {
        PeripheralConnector.link(this).startRssiPolling(this, interval, listener);
    }

    void stopRssiPolling() {
        UUTimer.cancelActiveTimer(getAddress() + "__RssiPoll");
    }
}
