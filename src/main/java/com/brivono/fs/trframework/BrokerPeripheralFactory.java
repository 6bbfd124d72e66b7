/*
 * Turns each scan result into a BrokerPeripheral; the generic createPeripheral delegates to the
 * typed createBrokerPeripheral, so both build the same object.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

class BrokerPeripheralFactory implements PeripheralFactory {
	@Override
	public UUPeripheral createPeripheral(BluetoothDevice device,
		int rssi,
		byte[] scanRecord
	) {
		return createBrokerPeripheral(device, rssi, scanRecord);
	}

	public BrokerPeripheral createBrokerPeripheral(BluetoothDevice device,
		int rssi,
		byte[] scanRecord
	) {
		return new BrokerPeripheral(device, rssi, scanRecord);
	}
}
