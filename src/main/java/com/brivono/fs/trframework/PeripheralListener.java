package com.brivono.fs.trframework;

/**
 * Receives peripheral events, and the result of an operation on the peripheral when it completes.
 * Each caller overrides the one it waits for.
 */
interface PeripheralListener {

    default void onPeripheralEvent(UUPeripheral device) {
    }

    default void onComplete(UUPeripheral device, OperationResult result) {
    }
}
