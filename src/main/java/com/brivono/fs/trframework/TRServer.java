package com.brivono.fs.trframework;

import android.content.Context;

import org.json.JSONObject;

/**
 * The framework's link to the lock credential server: the token exchange after
 * setAuthorizationCode, the credential sync, the status ping and the RTC update cookie.
 * <p>
 * Placeholder: the server calls are written by issue 11; until then each reports a
 * TRFrameworkErrorServer error.
 */
final class TRServer {

    interface TRJsonDelegate {
        void onComplete(TRError error, JSONObject json);
    }

    interface TRRtcUpdateCookieDelegate {
        /**
         * @param cookie   the command to send to the lock as it is
         * @param utcTicks the time the cookie sets, epoch ms
         */
        void onComplete(TRError error, byte[] cookie, long utcTicks);
    }

    private static TRServer instance;

    private final Context context;

    private TRServer(Context context) {
        this.context = context.getApplicationContext();
    }

    static void initialize(Context context) {
        instance = new TRServer(context);
    }

    static TRServer getInstance() {
        return instance;
    }

    private static TRError notYet() {
        return new TRError(TRFrameworkError.TRFrameworkErrorServer, new UnsupportedOperationException("server calls: filled by issue 11"));
    }

    /**
     * The token exchange: on success the database holds the kpin token, so it is ready.
     */
    void ensureReady(TRFramework.TRErrorDelegate delegate) {
        delegate.onComplete(notYet());
    }

    /**
     * Syncs with the server; a credential sync replaces the downloaded cookies.
     */
    void sync(TRSyncRequest request, TRFramework.TRErrorDelegate delegate) {
        delegate.onComplete(notYet());
    }

    void executeServerStatusRequest(TRJsonDelegate delegate) {
        delegate.onComplete(notYet(), null);
    }

    /**
     * The RTC update cookie for a lock session, bound to its nonce and the lock's decimal serial.
     */
    void requestRtcUpdateCookie(byte[] nonce, String serialNumber, TRRtcUpdateCookieDelegate delegate) {
        delegate.onComplete(notYet(), null, 0L);
    }
}
