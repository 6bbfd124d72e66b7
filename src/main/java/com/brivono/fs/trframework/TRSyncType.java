package com.brivono.fs.trframework;

/**
 * What a sync with the server fetches.
 */
public enum TRSyncType {
    /** The credentials (cookies) of the authorized devices. */
    TRSyncTypeCredentials
}
