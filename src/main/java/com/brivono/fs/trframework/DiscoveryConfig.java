package com.brivono.fs.trframework;

import android.content.Context;

/**
 * The framework's settings for the sessions that discovery and the open and RTC calls start.
 */
class DiscoveryConfig {
    private final Context context;
    long commSetupTimeout;
    long connectTimeout;
    int connectAttempts;
    TRLocationProvider locationProvider;
    int postConnectSleepTime;

    DiscoveryConfig(Context context) {
        this.context = context;
    }

    /**
     * A new request with these settings. The framework has no setting for the command reply,
     * write and resend times, so they are fixed here.
     */
    SessionRequest build() {
        SessionRequest request = new SessionRequest();
        request.context = context;
        request.locationProvider = locationProvider;
        request.connectionTimeout = connectTimeout;
        request.connectionStateTimeout = connectTimeout;
        request.connectWatchdogTimeout = commSetupTimeout;
        request.maxConnectionAttempts = connectAttempts;
        request.postConnectDelay = postConnectSleepTime;
        request.responseTimeout = 10000;
        request.writeTimeout = 5000;
        request.resendDelay = 500;
        return request;
    }
}
