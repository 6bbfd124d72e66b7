package com.brivono.fs.trframework;

/**
 * Reports whether an operation on a peripheral succeeded.
 */
interface BooleanCallback {

    void onComplete(UUPeripheral peripheral, boolean success);
}
