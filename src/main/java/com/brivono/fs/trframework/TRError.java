package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * An error reported by the framework: its kind (TRFrameworkError), an optional detail text and
 * cause, and additional info. Errors built from a session exit code or a server error code keep
 * that code as a Long under "TRFrameworkUnderlyingError".
 */
public final class TRError {

    static final String UNDERLYING_ERROR = "TRFrameworkUnderlyingError";

    private final TRFrameworkError errorCode;
    private final Exception cause;
    private String details;
    private final HashMap<String, Object> additionalInfo = new HashMap<>();

    TRError(TRFrameworkError errorCode) {
        this(errorCode, null);
    }

    TRError(TRFrameworkError errorCode, Exception cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    static TRError invalidOperation(String operation, String message) {
        TRError error = new TRError(TRFrameworkError.TRFrameworkErrorInvalidOperation);
        error.details = operation + ": " + message;
        return error;
    }

    static TRError invalidParameter(String parameter, String message) {
        TRError error = new TRError(TRFrameworkError.TRFrameworkErrorInvalidParameter);
        error.details = parameter + ": " + message;
        return error;
    }

    /**
     * A server error. The response is not used yet beyond the code; cause may be null.
     */
    static TRError create(ServerErrorCode serverError, BrokerResponse response, Exception cause) {
        TRError error = new TRError(TRFrameworkError.TRFrameworkErrorServer, cause);
        error.details = serverError.name();
        error.additionalInfo.put(UNDERLYING_ERROR, (long) serverError.getCode());
        return error;
    }

    /**
     * A field the server response lacks, e.g. "Auth.SyncCode".
     */
    static TRError create(String missingField, BrokerResponse response) {
        TRError error = create(ServerErrorCode.TRServerErrorCodeMissingHeaderField, response, null);
        error.details = error.details + ": " + missingField;
        return error;
    }

    /**
     * Null when Bluetooth LE is supported and the adapter is on.
     */
    static TRError fromBluetoothState(Context context) {
        if (!BluetoothUtil.isBtleSupported(context)) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBTLENotSupported);
        }
        Integer state = BluetoothUtil.getBluetoothState(context);
        if (state == null || state != BluetoothAdapter.STATE_ON) {
            return new TRError(TRFrameworkError.TRFrameworkErrorBTLEDisabled);
        }
        return null;
    }

    /**
     * Null for a session that ended with exit code 0. Otherwise the session's own error if it has
     * one, or the error of its exit code.
     */
    static TRError fromSession(TrSession session) {
        if (session.exitCode == 0) {
            return null;
        }
        if (session.error != null) {
            return session.error;
        }
        return fromErrorCode(session.exitCode);
    }

    static TRError fromErrorCode(int code) {
        TRError error = new TRError(frameworkErrorFromCode(code));
        error.additionalInfo.put(UNDERLYING_ERROR, (long) code);
        return error;
    }

    /**
     * Classifies a session exit code (see Connection). Only the connection-phase codes give
     * TRFrameworkErrorDeviceConnectionFailure, the one kind after which a session is restarted.
     */
    static TRFrameworkError frameworkErrorFromCode(int code) {
        if (code > 36864 && code < 37120) {
            // 0x9000 + the status byte the lock replied with
            return TRFrameworkError.TRFrameworkErrorDeviceRejected;
        }
        switch (code) {
            case 39457:
            case 39466:
            case 39468:
            case 39469:
            case 39470:
            case 39471:
                return TRFrameworkError.TRFrameworkErrorDeviceConnectionFailure;
            case 39447:
                return TRFrameworkError.TRFrameworkErrorBTLEDisconnected;
            case 39426:
            case 39427:
            case 39428:
            case 39441:
            case 39442:
                return TRFrameworkError.TRFrameworkErrorDeviceCommunicationFailure;
            case 39435:
            case 39443:
            case 39459:
                return TRFrameworkError.TRFrameworkErrorNoCredentials;
            case 39461:
                return TRFrameworkError.TRFrameworkErrorServer;
            case 39462:
            case 39679:
                return TRFrameworkError.TRFrameworkErrorInvalidOperation;
            case 39463:
            case 39464:
                return TRFrameworkError.TRFrameworkErrorDeviceActive;
            case 39465:
                return TRFrameworkError.TRFrameworkErrorInvalidParameter;
            case 39678:
                return TRFrameworkError.TRFrameworkErrorRequestCancelled;
            default:
                return TRFrameworkError.TRFrameworkErrorUndefined;
        }
    }

    /**
     * The stored keys do not match the server's: its reply could not be decrypted or did not echo
     * the client challenge.
     */
    static boolean isCredentialError(TRError error) {
        long code = underlyingCode(error);
        return code == ServerErrorCode.TRServerErrorCodeDecryptFailed.getCode()
                || code == ServerErrorCode.TRServerErrorCodeClientChallengeMismatch.getCode();
    }

    /**
     * The server does not know the authorization id.
     */
    static boolean isAuthorizationError(TRError error) {
        return underlyingCode(error) == ServerErrorCode.TRServerErrorCodeAuthorizationIdMismatch.getCode();
    }

    private static long underlyingCode(TRError error) {
        Long code = error != null ? error.getAdditionalInfoLong(UNDERLYING_ERROR) : null;
        return code != null ? code : -1;
    }

    public TRFrameworkError getErrorCode() {
        return errorCode;
    }

    int intVal() {
        return errorCode.code;
    }

    public Long getAdditionalInfoLong(String key) {
        Object value = additionalInfo.get(key);
        return value instanceof Long ? (Long) value : null;
    }

    /**
     * "Error <code>: <description>", then the details and the cause's message when there are any.
     */
    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "Error %d: %s", errorCode.code, errorCode.description));
        if (details != null) {
            sb.append(" (").append(details).append(")");
        }
        Long underlying = getAdditionalInfoLong(UNDERLYING_ERROR);
        if (underlying != null) {
            sb.append(String.format(Locale.US, " [0x%X]", underlying));
        }
        if (cause != null) {
            sb.append(": ").append(cause);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getErrorMessage();
    }
}
