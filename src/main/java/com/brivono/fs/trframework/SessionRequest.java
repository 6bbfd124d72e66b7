package com.brivono.fs.trframework;

import android.content.Context;

import org.json.JSONObject;

/**
 * One request to a Connection: what to do with which device, and the timeouts (ms) to use.
 */
class SessionRequest {
    Context context;
    HostSessionOperation operation = HostSessionOperation.None;
    TRDevice device;
    RequestType type;
    String pinCode;
    TRLocationProvider locationProvider;
    /** Per GATT step: connect, service discovery, notification setup. */
    long connectionTimeout;
    long connectionStateTimeout;
    /** Pause after the link is up, before anything is written. */
    long postConnectDelay;
    /** Covers connecting, restarts and setup until the session has started. */
    long connectWatchdogTimeout;
    int maxConnectionAttempts;
    /** Per command: the whole reply must arrive within it. */
    long responseTimeout;
    long writeTimeout;
    /** Wait before resending packets the lock reports missing. */
    long resendDelay;
    /** ConnectionState value of the session when the request was made; null until then. */
    Integer initialState;

    /**
     * The request as kept with the session's tracking record.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "reason", type != null ? type.toString() : null);
        JsonUtil.put(json, "state", initialState);
        JsonUtil.put(json, "op", operation != null ? operation.toString() : null);
        return json;
    }
}
