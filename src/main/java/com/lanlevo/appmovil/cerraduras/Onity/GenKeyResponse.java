/*
 * Carries the outcome of one request: either a record count plus an array of KeyEntity objects, or
 * an error code, source and message. Each constructor that takes arguments fills one of these
 * groups and leaves the other group null.
 */
package com.lanlevo.appmovil.cerraduras.Onity;

public class GenKeyResponse {

    public Integer TotalRecords;

    public KeyEntity[] Data;
    public String ErrorCode;
    public String Message;
    public String Source;

    /**
     * Success form: ErrorCode, Source and Message stay null.
     */
    public GenKeyResponse(Integer totalRecords, KeyEntity[] data) {
        this.TotalRecords = totalRecords;
        this.Data = data;
    }

    public GenKeyResponse() {
    }

    public String getMessage() {
        return Message;
    }

    public String getErrorCode() {
        return ErrorCode;
    }

    public String getSource() {
        return Source;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public void setSource(String source) {
        Source = source;
    }

    public GenKeyResponse(String errorCode, String source, String message) {
        ErrorCode = errorCode;
        Message = message;
        Source = source;
    }

    /**
     * Unboxes the Integer field, so this throws NullPointerException whenever TotalRecords is
     * null, as after the no-arg or error constructor.
     */
    public int getTotalRecords() {
        return TotalRecords;
    }

    public KeyEntity[] getData() {
        return Data;
    }


    public void setData(KeyEntity[] data) {
        Data = data;
    }

    public void setTotalRecords(int totalRecords) {
        TotalRecords = totalRecords;
    }
}
