package com.brivono.fs.trframework;

/**
 * Receives peripheral events, plus packets that carry a result. Each caller overrides the one it
 * waits for.
 */
interface PeripheralListener {

    default void onPeripheralEvent(UUPeripheral device) {
    }

    default void onPeripheralPacket(UUPeripheral device, OperationResult result) {
    }
}
