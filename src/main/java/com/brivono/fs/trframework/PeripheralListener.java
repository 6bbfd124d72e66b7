package com.brivono.fs.trframework;

/**
 * Receives peripheral events, plus packets that carry a result.
 */
interface PeripheralListener {

    void onPeripheralEvent(UUPeripheral device);

    void onPeripheralPacket(UUPeripheral device, OperationResult result);
}
