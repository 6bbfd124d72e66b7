package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * The options and callbacks of a device discovery, passed to TRFramework.startDiscovery. Times
 * are in seconds, RSSI levels in dBm.
 */
public final class TRDiscoveryRequest {

    /**
     * Receives the discovery's events on the main thread.
     */
    public interface TRDiscoveryDelegate {
        void discoveryStarted();

        void discoveryEnded();

        /**
         * @param retry true if the discovery may be started again, e.g. once Bluetooth is on.
         */
        void discoveryError(boolean retry, TRError error);

        /**
         * Called with the permitted devices in range, strongest signal first, whenever the list
         * changes (at most once per update interval).
         */
        void nearbyDevicesChanged(ArrayList<TRDevice> nearbyDevices);
    }

    public interface PauseDelegate {
        void onPaused();
    }

    public interface ResumeDelegate {
        void onResumed();
    }

    public interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    public interface TRShouldAuthenticateDelegate {
        boolean shouldAuthenticateDevice(TRDiscoveryRequest request, TRDevice device);
    }

    public interface TRShouldConnectDelegate {
        boolean shouldConnectDevice(TRDiscoveryRequest request, TRDevice device);
    }

    /** Epoch ms when discovery started, and how long it ran. Set by the scanner. */
    long startTime;
    long durationMillis;

    private int rssiFilterLevel;
    private int rssiOutOfRangeFilterLevel;
    private float rssiAverageParam;
    private float outOfRangeTimeout;
    private float discoveryUpdateFrequency;
    private float intentToOpenRssi;
    private float intentToOpenTime;
    private float scanRestartWatchdogTimeout;
    private boolean filterByPermission;
    private boolean useLollipopScanningApi;
    private String pinCodeForAuthentication;
    private TRDiscoveryDelegate delegate;
    private PauseDelegate pauseDelegate;
    private ResumeDelegate resumeDelegate;
    private TRDeviceDelegate deviceEnteredIntentRegionDelegate;
    private TRDeviceDelegate deviceExitedIntentRegionDelegate;
    private TRShouldAuthenticateDelegate deviceShouldAuthenticateDelegate;
    private TRShouldConnectDelegate deviceShouldConnectDelegate;

    private TRDiscoveryRequest() {
    }

    /**
     * A request with the framework's default settings. The framework must be initialized.
     */
    public static TRDiscoveryRequest discoveryRequest() {
        TRDatabase db = TRDatabase.getInstance();
        TRDiscoveryRequest request = new TRDiscoveryRequest();
        request.rssiFilterLevel = db.getDefaultRssiFilterLevel();
        request.rssiOutOfRangeFilterLevel = db.getDefaultRssiOutOfRangeFilterLevel();
        request.rssiAverageParam = db.getDefaultRssiAvgParam();
        request.outOfRangeTimeout = db.getDefaultOutOfRangeTimeout();
        request.discoveryUpdateFrequency = db.getDefaultUpdateFrequency();
        request.intentToOpenRssi = db.getDefaultIntentToOpenRssi();
        request.intentToOpenTime = db.getDefaultIntentToOpenTime();
        request.scanRestartWatchdogTimeout = db.getDefaultScanRestartWatchdog();
        request.filterByPermission = db.isDefaultFilterByPermission();
        request.useLollipopScanningApi = db.isDefaultUseLollipopScanning();
        return request;
    }

    /**
     * The weight (0 to 1) of the previous average in each device's average RSSI.
     */
    public void setRssiAverageParam(float rssiAverageParam) {
        this.rssiAverageParam = rssiAverageParam;
    }

    public float getRssiAverageParam() {
        return rssiAverageParam;
    }

    /**
     * Devices must be heard above this level to be discovered.
     */
    public void setRssiFilterLevel(int rssiFilterLevel) {
        this.rssiFilterLevel = rssiFilterLevel;
    }

    public int getRssiFilterLevel() {
        return rssiFilterLevel;
    }

    public void setDelegate(TRDiscoveryDelegate delegate) {
        this.delegate = delegate;
    }

    public TRDiscoveryDelegate getDelegate() {
        return delegate;
    }

    public int getRssiOutOfRangeFilterLevel() {
        return rssiOutOfRangeFilterLevel;
    }

    public float getOutOfRangeTimeout() {
        return outOfRangeTimeout;
    }

    public float getDiscoveryUpdateFrequency() {
        return discoveryUpdateFrequency;
    }

    public float getIntentToOpenRssi() {
        return intentToOpenRssi;
    }

    public float getIntentToOpenTime() {
        return intentToOpenTime;
    }

    public float getScanRestartWatchdogTimeout() {
        return scanRestartWatchdogTimeout;
    }

    public boolean getFilterByPermission() {
        return filterByPermission;
    }

    public boolean getUseLollipopScanningApi() {
        return useLollipopScanningApi;
    }

    public String getPinCodeForAuthentication() {
        return pinCodeForAuthentication;
    }

    public PauseDelegate getPauseDelegate() {
        return pauseDelegate;
    }

    public ResumeDelegate getResumeDelegate() {
        return resumeDelegate;
    }

    public TRDeviceDelegate getDeviceEnteredIntentRegionDelegate() {
        return deviceEnteredIntentRegionDelegate;
    }

    public TRDeviceDelegate getDeviceExitedIntentRegionDelegate() {
        return deviceExitedIntentRegionDelegate;
    }

    public TRShouldAuthenticateDelegate getDeviceShouldAuthenticateDelegate() {
        return deviceShouldAuthenticateDelegate;
    }

    public TRShouldConnectDelegate getDeviceShouldConnectDelegate() {
        return deviceShouldConnectDelegate;
    }
}
