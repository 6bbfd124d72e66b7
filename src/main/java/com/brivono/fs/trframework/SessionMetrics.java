package com.brivono.fs.trframework;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Timings and packet counters of one session.
 */
class SessionMetrics {
    /** The whole session. */
    final StopWatch actionTimer = new StopWatch();
    /** From the user's request to the end of the key step. */
    final StopWatch userIntentTimer = new StopWatch();
    /** From the first connect attempt to notifications set up. */
    private final StopWatch connectTimer = new StopWatch();
    /** From the start of authentication to the end of the key step. */
    private final StopWatch activeTimer = new StopWatch();
    private long commDuration;
    private long commandStart;
    /** When each phase was reached, for the log. */
    private final LinkedHashMap<String, Long> phases = new LinkedHashMap<>();

    int connectionAttempts;
    int txTotalPackets;
    int txRetryPackets;
    int rxTotalPackets;
    /** The lock asked the phone to resend. */
    int txMissedPacketRequestCount;
    /** The phone asked the lock to resend. */
    int rxMissedPacketRequestCount;

    private void mark(String phase) {
        phases.put(phase, System.currentTimeMillis());
    }

    void sessionRequested() {
        userIntentTimer.markStart();
        mark("requested");
    }

    void connectStarted() {
        connectionAttempts++;
        connectTimer.setStart(false);
        mark("connect");
    }

    void disconnected() {
        mark("disconnected");
    }

    void serviceDiscoveryStarted() {
        mark("serviceDiscovery");
    }

    void charSetupStarted() {
        mark("charSetup");
    }

    void charSetupFinished() {
        connectTimer.markEnd();
        mark("connected");
    }

    void disconnectProgress() {
        mark("disconnecting");
    }

    void authenticationStarted() {
        activeTimer.setStart(false);
        mark("authentication");
    }

    void authenticationFinished() {
        mark("authenticated");
    }

    void commandStarted() {
        commandStart = System.currentTimeMillis();
    }

    void commandFinished() {
        commDuration += System.currentTimeMillis() - commandStart;
    }

    void obtainKeyStarted() {
        mark("obtainKey");
    }

    void obtainKeyFinished() {
        activeTimer.markEnd();
        userIntentTimer.markEnd();
        mark("obtainKeyDone");
    }

    long getActiveDuration() {
        return activeTimer.getElapsed();
    }

    long getConnectDuration() {
        return connectTimer.getElapsed();
    }

    long getCommDuration() {
        return commDuration;
    }

    /** Attempts after the first. */
    Integer getConnectRetries() {
        return Math.max(0, connectionAttempts - 1);
    }

    void log() {
        Logger.debug(getClass(), "log", String.format(Locale.US,
                "phases: %s, attempts: %d, tx: %d (retry %d, missed %d), rx: %d (missed %d), comm: %d ms",
                phases, connectionAttempts, txTotalPackets, txRetryPackets, txMissedPacketRequestCount,
                rxTotalPackets, rxMissedPacketRequestCount, commDuration));
    }
}
