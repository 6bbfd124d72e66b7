/*
 * Wraps either a single KeyDevicePermissionEntity on success or an error code, source and message
 * on failure. Each constructor that takes arguments sets one side and leaves the other side null.
 */
package com.lanlevo.appmovil.cerraduras.Onity;

public class KeyDevicePermissionResponse {
    public KeyDevicePermissionEntity keyDevicePermission;
    public String Source;
    public String ErrorCode;
    public String Message;


    public void setKeyDevicePermission(KeyDevicePermissionEntity keyDevicePermission) {
        this.keyDevicePermission = keyDevicePermission;
    }

    public void setSource(String source) {
        Source = source;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public KeyDevicePermissionEntity getKeyDevicePermission() {
        return keyDevicePermission;
    }

    public String getSource() {
        return Source;
    }

    public String getErrorCode() {
        return ErrorCode;
    }

    public String getMessage() {
        return Message;
    }

    /**
     * Leaves every field null; values arrive only through the setters or direct writes to the
     * public fields.
     */
    public KeyDevicePermissionResponse() {
    }

    /**
     * Argument order is errorCode, source, message, the same order as the GenKeyResponse error
     * constructor, while the body assigns them in field order.
     */
    public KeyDevicePermissionResponse(String errorCode, String source, String message) {
        ErrorCode = errorCode;
        Source = source;
        Message = message;
    }

    public KeyDevicePermissionResponse(KeyDevicePermissionEntity keyDevicePermission) {
        this.keyDevicePermission = keyDevicePermission;
    }

}
