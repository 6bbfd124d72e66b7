package com.brivono.fs.trframework;

/**
 * Decides whether a scanned peripheral is reported.
 */
interface UUPeripheralFilter {

    enum Result {
        /** Report it. */
        Discover,
        /** Drop this advertisement only. */
        IgnoreOnce,
        /** Drop this device until the scanner's ignore list is cleared. */
        IgnoreForever
    }

    Result shouldDiscoverPeripheral(UUPeripheral peripheral);
}
