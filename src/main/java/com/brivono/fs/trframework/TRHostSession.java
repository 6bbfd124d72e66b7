/*
 * Takes a snapshot of the host sessions on open device connections. activeSessions walks
 * Connection.activeSessions and wraps each device with its host session id in a fixed value.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * A host session open on a device (started by Connection.finishStartHostSession).
 */
public final class TRHostSession {

    private final TRDevice device;
    private final String hostSessionId;

    private TRHostSession(TRDevice device, String hostSessionId) {
        this.device = device;
        this.hostSessionId = hostSessionId;
    }

    static ArrayList<TRHostSession> activeSessions() {
        ArrayList<TRHostSession> output = new ArrayList<>();
        for (Connection session : Connection.activeSessions()) {
            String id = session.getHostSessionId();
            // Connections whose id StringUtil.isEmpty rejects are skipped, so the list can be
            // shorter than the number of open connections.
            if (!StringUtil.isEmpty(id)) {
                output.add(new TRHostSession(session.getDevice(), id));
            }
        }
        return output;
    }

    public TRDevice getDevice() {
        return device;
    }

    public String getHostSessionId() {
        return hostSessionId;
    }
}
