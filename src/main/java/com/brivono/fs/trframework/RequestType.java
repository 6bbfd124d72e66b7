package com.brivono.fs.trframework;

/**
 * What a session request asks of the device.
 */
enum RequestType {
    Connect,
    Authenticate,
    RequestOpen,
    HostSession,
    UpdateRtc
}
