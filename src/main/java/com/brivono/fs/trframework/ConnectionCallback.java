package com.brivono.fs.trframework;

/**
 * Reports a connection: onConnected once the link is up, onDisconnected on a later drop or a
 * failed connect (a timeout has ResultCode.Timeout).
 */
interface ConnectionCallback {

    void onConnected(UUPeripheral peripheral);

    void onDisconnected(UUPeripheral peripheral, OperationResult error);
}
