package com.brivono.fs.trframework;

import android.content.Context;

/**
 * Connects to and disconnects from broker peripherals.
 * <p>
 * Placeholder: written by issue 12; until then it throws UnsupportedOperationException.
 */
final class PeripheralConnector {

    private PeripheralConnector() {
    }

    /**
     * Connects; the callback gets onConnected once the link is up, and onDisconnected on any
     * later drop or a failed connect (ResultCode.Timeout for a timeout).
     */
    static void connect(Context context, BrokerPeripheral peripheral, boolean legacyMode, long connectionTimeout,
                        long connectionStateTimeout, ConnectionCallback callback) {
        throw UUPeripheral.notYet();
    }

    /**
     * Drops the link; the connect callback's onDisconnected follows.
     */
    static void disconnect(UUPeripheral peripheral) {
        throw UUPeripheral.notYet();
    }
}
