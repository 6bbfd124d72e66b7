package com.brivono.fs.trframework;

/**
 * Told when a session asked for by requestConnection or requestAuthenticate is ready, and when it
 * ends.
 */
interface SessionObserver {

    void onSessionReady(Connection session);

    void onSessionEnded(Connection session, TrSession summary);
}
