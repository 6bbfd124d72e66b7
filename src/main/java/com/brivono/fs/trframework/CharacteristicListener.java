/*
 * Declares a callback that receives a peripheral, one of its GATT characteristics and an operation
 * result.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

interface CharacteristicListener {

    void onCharacteristicEvent(UUPeripheral device,
                               BluetoothGattCharacteristic characteristic,
                               OperationResult result);
}
