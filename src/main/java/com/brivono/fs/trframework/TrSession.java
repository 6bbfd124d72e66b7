package com.brivono.fs.trframework;

import android.location.Location;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The summary of one session with a lock: the request, what the lock reported, the result and
 * the metrics. Connection fills it, TRDevice shows it and TrackingRecord stores it.
 */
class TrSession {
    SessionRequest request;
    HostSessionOperation operation = HostSessionOperation.None;
    String peripheralName;
    String peripheralAddress;
    BrokerPeripheral peripheral;
    final SessionMetrics metrics = new SessionMetrics();

    /** 0 for success, otherwise the code that ended the session (see TRError.frameworkErrorFromCode). */
    int exitCode;
    TRError error;
    OperationResult disconnectError;
    OperationResult serviceDiscoveryError;
    OperationResult charSetupError;
    OperationResult charTeardownError;
    int lastCommand;
    String hostSessionId;

    /** From the lock's StartConnection reply. */
    short brokerType;
    short hardwareVersion;
    short firmwareVersion;
    long serialNumber;
    long systemCode;
    int machineId;
    int businessId;
    byte[] timeData;
    /** Epoch ms: the lock's clock, the phone's clock at that reply, and the lock's time of the open. */
    long brokerTime;
    long phoneTime;
    long brokerReferenceTime;
    /** Clock adjustment sent to the lock, in seconds. */
    double brokerTimeAdjustment;

    /** Set by TRDatabase.saveTracking. */
    Integer operationCode;
    long sessionId;
    long activityTimestamp;
    String logTag;
    int rssi;
    byte[] beaconMfgData;
    Location location;
    private final ArrayList<String> retryErrors = new ArrayList<>();

    void start() {
        long now = System.currentTimeMillis();
        sessionId = now;
        activityTimestamp = now;
        metrics.actionTimer.markStart();
        if (peripheral != null) {
            rssi = peripheral.getRssi();
            beaconMfgData = peripheral.getScanRecord();
        }
    }

    /**
     * A new connection attempt: the failed attempt's code is kept in the retry errors and
     * cleared.
     */
    void restart() {
        retryErrors.add(String.format(Locale.US, "0x%X", exitCode));
        exitCode = 0;
        disconnectError = null;
    }

    void end() {
        metrics.actionTimer.markEnd();
    }

    /**
     * Called before each save: closes the action time if the session runs on, and takes the
     * location from the request's provider.
     */
    void prepareForSave() {
        metrics.actionTimer.setEnd(false);
        if (location == null && request != null && request.locationProvider != null) {
            location = request.locationProvider.getLocation();
        }
    }

    ArrayList<String> getRetryErrors() {
        return retryErrors;
    }
}
