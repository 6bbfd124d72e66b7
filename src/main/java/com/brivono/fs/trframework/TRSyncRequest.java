package com.brivono.fs.trframework;

/**
 * A sync with the server, passed to TRFramework.requestSyncWithServer.
 */
public final class TRSyncRequest {

    private final TRSyncType syncType;
    private TRFramework.TRErrorDelegate syncCompletedCallback;
    private long syncBeginTime;
    private long syncEndTime;

    private TRSyncRequest(TRSyncType syncType) {
        this.syncType = syncType;
    }

    public static TRSyncRequest requestWithSyncType(TRSyncType syncType) {
        return new TRSyncRequest(syncType);
    }

    public TRSyncType getSyncType() {
        return syncType;
    }

    /**
     * The callback gets null on success, otherwise the error; it runs on the main thread.
     */
    public void setSyncCompletedCallback(TRFramework.TRErrorDelegate callback) {
        this.syncCompletedCallback = callback;
    }

    public TRFramework.TRErrorDelegate getSyncCompletedCallback() {
        return syncCompletedCallback;
    }

    void setSyncBeginTime(long time) {
        this.syncBeginTime = time;
    }

    void setSyncEndTime(long time) {
        this.syncEndTime = time;
    }

    /**
     * Milliseconds from the request to its callback.
     */
    public long getSyncDuration() {
        return syncEndTime - syncBeginTime;
    }

    boolean shouldDownloadCookies() {
        return syncType == TRSyncType.TRSyncTypeCredentials;
    }
}
