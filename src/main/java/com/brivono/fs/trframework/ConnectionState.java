package com.brivono.fs.trframework;

/**
 * The states of a Connection's session. The values are stored (a request's initial state), so
 * they must not change.
 */
enum ConnectionState {
    Disconnected(0),
    Connecting(1),
    ServiceDiscovery(2),
    CharNotificationSetup(3),
    Connected(4),
    Authenticating(5),
    Authenticated(6),
    ClosingConnection(7),
    CharNotificationTeardown(8),
    Disconnecting(9),
    WaitForRestart(10);

    final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    /**
     * Null for a null or unknown value.
     */
    static ConnectionState fromValue(Integer value) {
        if (value != null) {
            for (ConnectionState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
        }
        return null;
    }
}
