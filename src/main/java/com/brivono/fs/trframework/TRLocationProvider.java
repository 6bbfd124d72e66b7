package com.brivono.fs.trframework;

import android.location.Location;

/**
 * Supplies the phone's location, stored with the record of each lock session.
 */
public interface TRLocationProvider {

    /**
     * @return the current location, or null if none is known.
     */
    Location getLocation();
}
