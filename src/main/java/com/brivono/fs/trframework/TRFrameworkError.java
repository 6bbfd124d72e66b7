/*
 * Lists the error kinds that TRError carries, each with a fixed number and a description.
 * TRError.getErrorMessage prints both, and TRError.frameworkErrorFromCode maps session exit codes
 * onto these kinds.
 */
package com.brivono.fs.trframework;

/**
 * The kinds of error the framework reports. Each has a number, shown in the error message as
 * "Error <code>".
 */
public enum TRFrameworkError {
    /**
     * TRError.frameworkErrorFromCode falls back to this kind for any exit code it does not list.
     */
    TRFrameworkErrorUndefined(3000, "Undefined error"),
    TRFrameworkErrorInvalidParameter(3001, "Invalid parameter"),
    TRFrameworkErrorInvalidOperation(3002, "Invalid operation"),
    TRFrameworkErrorApiNotInitialized(3003, "The framework is not initialized or not authorized"),
    TRFrameworkErrorAlreadyAuthorized(3004, "Already authorized"),
    TRFrameworkErrorSyncActive(3005, "A sync is already running"),
    TRFrameworkErrorDeviceActive(3006, "A device session is active"),
    TRFrameworkErrorDiscoveryCancelled(3007, "Discovery was cancelled by a new request"),
    TRFrameworkErrorBTLENotSupported(3008, "Bluetooth LE is not supported"),
    TRFrameworkErrorBTLEDisabled(3009, "Bluetooth is off"),
    TRFrameworkErrorDeviceConnectionFailure(3010, "Could not connect to the device"),
    TRFrameworkErrorBTLEDisconnected(3011, "The device disconnected"),
    TRFrameworkErrorDeviceCommunicationFailure(3012, "Communication with the device failed"),
    TRFrameworkErrorDeviceRejected(3013, "The device refused the request"),
    TRFrameworkErrorNoCredentials(3014, "No credentials for the device"),
    TRFrameworkErrorRequestCancelled(3015, "The request was cancelled"),
    TRFrameworkErrorServer(3016, "Server error"),
    TRFrameworkErrorDatabase(3017, "Database error");

    /**
     * Numbers run from 3000 to 3017 in declaration order and are read by TRError.intVal and
     * getErrorMessage.
     */
    final int code;
    final String description;

    TRFrameworkError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }
}
