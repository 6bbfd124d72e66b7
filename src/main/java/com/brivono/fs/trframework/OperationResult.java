/*
 * Describes the outcome of an operation as a ResultCode plus optional string details and an
 * exception, with static factories for the common failure results. The failure factories record
 * the calling method name under "methodName", so a logged toString shows where the failure arose.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Locale;

class OperationResult {

    private ResultCode code;
    private Exception exception = null;
    private final HashMap<String, String> details = new HashMap<>();

    /**
     * Initializes the object with the given result code.
     *
     * @param code The result code.
     */
    public OperationResult(ResultCode code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // If formatting any part throws, this falls back to Object's default text, so logging a
        // result cannot fail.
        try {
            return String.format(Locale.US, "code: %s, details: %s, ex: %s", HexUtil.describe(this.code), HexUtil.describe(this.details), HexUtil.describe(this.exception));
        } catch (Exception ex) {
            return super.toString();
        }
    }

    public ResultCode getCode() {
        return this.code;
    }

    public static OperationResult notConnected() {
        return new OperationResult(ResultCode.NotConnected);
    }

    public static OperationResult timeout() {
        return new OperationResult(ResultCode.Timeout);
    }

    public static OperationResult disconnected() {
        return new OperationResult(ResultCode.Disconnected);
    }

    public static OperationResult operationFailed(String methodName) {
        OperationResult result = new OperationResult(ResultCode.OperationFailed);
        result.details.put("methodName", methodName);
        return result;
    }

    /**
     * Returns null when status equals BluetoothGatt.GATT_SUCCESS, so callers treat null as
     * success. Any other status yields OperationFailed with the status stored as text under
     * "gattStatus"; for example, 133 becomes "133".
     */
    public static OperationResult operationFailedWithStatus(String methodName, int status) {
        OperationResult result = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            result = new OperationResult(ResultCode.OperationFailed);
            result.details.put("methodName", methodName);
            result.details.put("gattStatus", String.valueOf(status));
        }
        return result;
    }
}
