package com.brivono.fs.trframework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

/**
 * The TRFramework class is the main integration point for accessing devices from your application or service.
 */
public final class TRFramework {

    public static final String VERSION_STRING = "2.1.0.207";

    /**
     * The active TRFramework instance.
     */
    private static TRFramework instance;

    /**
     * The scanner used for device discovery and device session state.
     */
    final TRDeviceScanner sessionController;

    /**
     * Receiver that reports Bluetooth state changes.
     */
    private final BluetoothStateReceiver bluetoothMonitor;

    /**
     * A helper for caching client specific data and preferences.
     */
    private final BinaryFileCache fileCache;

    /**
     * Application context of the caller.
     */
    final Context appContext;

    /**
     * Returns a reference to the cache system that stores client specific data.
     *
     * @return the cache of the shared instance, or null if the framework is not initialized.
     */
    static BinaryFileCache getFileCache() {
        // Returns null before initFramework succeeds or after resetSharedFramework, so callers
        // must handle null.
        if (instance != null) {
            return instance.fileCache;
        }
        return null;
    }

    /**
     * Initialize the framework, this also sets the user password that will be used.
     *
     * @param context
     * @param userPassword
     * @return Returns null if successful, otherwise an error object is returned containing error details.
     */
    public static TRError initFramework(Context context, String userPassword) {
        TRError output = null;
        if (instance != null) {
            output = TRError.invalidOperation("initFramework", "Framework already initialized.");
        } else if (userPassword == null) {
            output = TRError.invalidParameter("userPassword", "User password must not be nil");
        } else {
            output = openDatabase(context, userPassword);
        }
        // The instance is created only if the database opened without error. A failed init
        // leaves the framework uninitialized so it can be retried.
        if (output == null) {
            // The server is initialized before the instance exists.
            TRServer.initialize(context);
            instance = new TRFramework(context);
        }
        return output;
    }

    /**
     * Resets the static accessible shared TRFramework instance. This method must be called before the framework can be
     * initalized a second time.
     * <p/>
     * NOTE: The shared instance is only invalidated if no devices are active, no sync is running and no authorization
     * is in progress, otherwise an error will be returned and nothing happens.
     */
    public static TRError resetSharedFramework(Context context) {
        // A reset is refused while authorization, a sync or any device session is active. Nothing
        // is changed in that case.
        final TRFramework sharedFramework = sharedInstance();
        if (sharedFramework != null) {
            if (sharedFramework.isAuthorizing()) {
                return TRError.invalidOperation("resetSharedFramework", "Authorization in progress");
            }
            if (sharedFramework.getActiveSyncRequest() != null) {
                return new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            }
            ArrayList<TRDevice> activeDevices = sharedFramework.getActiveDevices();
            if (activeDevices != null && activeDevices.size() > 0) {
                return new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive);
            }
        }
        // With no shared instance this still runs, so the database can be reset before the
        // framework is initialized. The instance is cleared whatever this call returns.
        TRError output = TRDatabase.close(context);
        instance = null;
        return output;
    }

    private static TRError openDatabase(Context context, String userPassword) {
        // The key depends on both the context and the password, so the same password may give a
        // different key with another context.
        byte[] key = CryptoHelper.deriveKey(context, userPassword);
        // The stored form is Base64.DEFAULT text, which wraps long output and ends with a newline.
        // Anything that rebuilds and compares this value must use the same flags.
        String keyBase64 = Base64.encodeToString(key, Base64.DEFAULT);
        return TRDatabase.open(context, keyBase64);
    }

    /**
     * Accessor for a shared TRFramework instance.
     *
     * @return a reference to the shared instance of TRFramework.
     */
    public static TRFramework sharedInstance() {
        return instance;
    }

    /**
     * Create a new TRFramework instance by wrapping an Android context in an internal object.
     *
     * @param context
     */
    private TRFramework(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by this
        // field.
        appContext = context.getApplicationContext();
        this.sessionController = new TRDeviceScanner(context);
        bluetoothMonitor = new BluetoothStateReceiver(context);
        this.fileCache = new BinaryFileCache(context);
    }

    /**
     * Get the URL of the server used for syncing.
     *
     * @return the active sync URL
     */
    public final String getSyncUrl() {
        // These settings are stored in TRDatabase, not in this instance, so they outlive
        // resetSharedFramework and a later initFramework.
        return TRDatabase.getInstance().getDns();
    }

    /**
     * Get the time in milliseconds that can expire in between HTTPS/HTTP requests before it times out.
     *
     * @return The sync timeout value used by the framework
     */
    public final long getSyncTimeoutInterval() {
        return TRDatabase.getInstance().getSyncTimeout();
    }

    /**
     * The time in milliseconds that can expire in between HTTPS/HTTP requests before it times out.
     *
     * @param syncTimeoutInterval the new value of the sync timeout value used by the framework
     */
    public final void setSyncTimeoutInterval(long syncTimeoutInterval) {
        TRDatabase.getInstance().setSyncTimeout(syncTimeoutInterval);
    }

    /**
     * Deprecated and preseved for backwards compatibility.
     *
     * @return bluetooth_comms_setup_timeout
     */
    @Deprecated
    public final long getBluetoothTimeoutInterval() {
        // Same value as getBrokerCommSetupTimeout. Both names read and write one setting.
        return getBrokerCommSetupTimeout();
    }

    /**
     * Deprecated and preseved for backwards compatibility.
     *
     * @param time
     */
    @Deprecated
    public final void setBluetoothTimeoutInterval(long time) {
        setBrokerCommSetupTimeout(time);
    }

    /**
     * bluetooth_comms_setup_timeout, the time allowed to set up communication with a peripheral device.
     *
     * @return bluetooth_comms_setup_timeout
     */
    public final long getBrokerCommSetupTimeout() {
        return TRDatabase.getInstance().getBrokerCommSetupTimeout();
    }

    /**
     * @param time
     */
    public final void setBrokerCommSetupTimeout(long time) {
        TRDatabase.getInstance().setBrokerCommSetupTimeout(time);
    }

    /**
     * broker_connect_timeout, this is the value used when trying to open a connection to the peripheral device
     *
     * @return
     */
    public final long getBrokerConnectTimeout() {
        return TRDatabase.getInstance().getBrokerConnectTimeout();
    }

    /**
     * @param time
     */
    public final void setBrokerConnectTimeout(long time) {
        TRDatabase.getInstance().setBrokerConnectTimeout(time);
    }

    /**
     * broker_connect_attempts
     *
     * @return
     */
    public final int getBrokerConnectAttempts() {
        return TRDatabase.getInstance().getBrokerConnectAttempts();
    }

    /**
     * @param attempts
     */
    public final void setBrokerConnectAttempts(int attempts) {
        TRDatabase.getInstance().setBrokerConnectAttempts(attempts);
    }

    /**
     * Gets the number of milliseconds to wait before the underlying Bluetooth Subsystem will timeout (if it has not
     * already finished) when performing command messaging to a peripheral device.
     *
     * @return The time in milliseconds.
     */
    public final int getBTLEMessageTimeoutInterval() {
        return TRDatabase.getInstance().getBtleMessageTimeout();
    }

    /**
     * Sets the number of milliseconds to wait before the underlying Bluetooth Subsystem will timeout (if it has not
     * already finished) when performing command messaging to a peripheral device.
     *
     * @param time
     */
    public final void setBTLEMessageTimeoutInterval(int time) {
        TRDatabase.getInstance().setBtleMessageTimeout(time);
    }

    /**
     * post_connect_sleep is the time we wait before attempting to write commands to the peripheral
     *
     * @return The timeout value.
     */
    public final int getBrokerPostConnectSleepTime() {
        return TRDatabase.getInstance().getBtlePostConnectSleep();
    }

    /**
     * Sets the post_connect_sleep value
     *
     * @param postConnectSleepTime
     */
    public final void setBrokerPostConnectSleepTime(int postConnectSleepTime) {
        TRDatabase.getInstance().setBtlePostConnectSleep(postConnectSleepTime);
    }

    /**
     * Initiates a token exchange with the server. Call this method to initialize the framework for use with a new user
     * account.
     *
     * <p>
     * The sync URL is stored, an encryption key and an authorization id are derived from the authorization code and
     * the pin code, and the server is then contacted.
     * </p>
     *
     * @param authorizationCode  the authorization code setup for the user account
     * @param urlString          the URL of the server including path to base of API
     * @param pinCode            the pin association with the authorization code
     * @param onAuthorizeHandler the callback that is invoked when authorization has completed
     */
    public final void setAuthorizationCode(final String authorizationCode, String urlString, String pinCode, final TRErrorDelegate onAuthorizeHandler) {
        TRError error = null;
        // Checks run in a fixed order and only the first failure is reported. Empty arguments are
        // caught before any state check.
        if ((error == null) && StringUtil.isEmpty(authorizationCode)) {
            error = TRError.invalidParameter("authorizationCode", "authorizationCode is nil");
        }
        if ((error == null) && StringUtil.isEmpty(urlString)) {
            error = TRError.invalidParameter("syncUrl", "syncUrl is nil");
        }
        if ((error == null) && StringUtil.isEmpty(pinCode)) {
            error = TRError.invalidParameter("pinCode", "pinCode is nil");
        }
        if ((error == null) && isAuthorizing()) {
            error = TRError.invalidOperation("setAuthorizationCode", "Authorization in progress");
        }
        if ((error == null) && isAuthorized()) {
            error = new TRError(TRFrameworkError.TRFrameworkErrorAlreadyAuthorized);
        }
        if (error == null) {
            beginAuthorizing();
            // The key is SHA-256 over the decoded authorization code, then this fixed string's
            // digest, then the pin's digest, in that order. Changing the string, the order or the
            // encoding gives a different key and id for the same user, so the server will not
            // recognise them.
            byte[] ssdBytes = CryptoHelper.unicodeSha256("ElectronicKeyWebApplicationInterface");
            TRDatabase db = TRDatabase.getInstance();
            // The sync URL is saved before the server is contacted, so it stays stored even if
            // ensureReady later reports an error.
            db.setDns(urlString);
            Base32 base32 = new Base32();
            // The authorization code is Base32 text. Every 8 characters decode to 5 bytes, so a
            // 16-character code gives 10 bytes and concat is 10 + ssdBytes.length +
            // pinBytes.length long.
            byte[] authCodeBytes = base32.decode(authorizationCode);
            byte[] pinBytes = CryptoHelper.unicodeSha256(pinCode);
            byte[] concat = new byte[authCodeBytes.length + ssdBytes.length + pinBytes.length];
            BinaryCodec.copyBytes(authCodeBytes, 0, concat, 0, authCodeBytes.length);
            BinaryCodec.copyBytes(ssdBytes, 0, concat, authCodeBytes.length + 0, ssdBytes.length);
            BinaryCodec.copyBytes(pinBytes, 0, concat, authCodeBytes.length + ssdBytes.length, pinBytes.length);
            byte[] key = CryptoHelper.sha256(concat);
            byte[] id = CryptoHelper.sha256(key);
            // Only the first 16 bytes of each digest are kept. The encryption key comes from the
            // first hash and the authorization id from a hash of that hash, so the id can be sent
            // without exposing the key.
            byte[] encryptKey = new byte[16];
            BinaryCodec.copyBytes(key, 0, encryptKey, 0, encryptKey.length);
            byte[] guidId = new byte[16];
            BinaryCodec.copyBytes(id, 0, guidId, 0, guidId.length);
            db.setEncryptionKey(encryptKey);
            db.setAuthorizationId(guidId);
            TRServer.getInstance().ensureReady(new TRErrorDelegate() {
                @Override
                public void onComplete(TRError error) {
                    // The flag is cleared before the callback runs, so a handler that retries
                    // authorization is not rejected as "Authorization in progress".
                    endAuthorizing();
                    notifyErrorDelegate(error, onAuthorizeHandler);
                }
            });
        } else {
            // Validation errors go through the same main-thread delivery as the server result, so
            // callers always get the callback on the UI thread.
            notifyErrorDelegate(error, onAuthorizeHandler);
        }
    }

    private boolean isAuthorized() {
        return TRDatabase.getInstance().isReady();
    }

    /**
     * The flag is read and written only through these synchronized methods, so every thread sees
     * the latest value.
     */
    private synchronized boolean isAuthorizing() {
        return authorizing;
    }

    private boolean authorizing;

    private synchronized void beginAuthorizing() {
        authorizing = true;
    }

    private synchronized void endAuthorizing() {
        authorizing = false;
    }

    /**
     * Removes credentials. To completely remove/delete the framework, use resetSharedFramework().
     *
     * @param completionHandler a callback that is invoked when the credentials are removed.
     */
    public final void removeCredentials(TRErrorDelegate completionHandler) {
        // The credentials and the scanner's device list are cleared together in the background, so
        // discovery does not keep devices the database no longer backs.
        ErrorTask task = new ErrorTask() {
            @Override
            protected TRError runErrorTask() {
                TRDatabase.getInstance().clearCredentials();
                sessionController.clearDevices();
                return null;
            }
        };
        task.execute(new TRErrorDelegate[]{completionHandler});
    }

    /**
     * Removes authorizations from the database.
     * <p>
     * NOTE: You must use the setAuthorizationCode method in order to perform any remote or local credential operations.
     * </p>
     *
     * @param completionHandler a callback that is invoked when the authorizations are removed.
     */
    public final void removeAuthorizations(TRErrorDelegate completionHandler) {
        // Clearing authorizations also clears the scanner's devices, matching removeCredentials.
        ErrorTask task = new ErrorTask() {
            @Override
            protected TRError runErrorTask() {
                TRDatabase.getInstance().clearAuthorizations();
                sessionController.clearDevices();
                return null;
            }
        };
        task.execute(new TRErrorDelegate[]{completionHandler});
    }

    private TRLocationProvider locationProvider;

    /**
     * Gets the location provider passed on to device discovery and connections.
     *
     * @return A location provider, or null if none is specified.
     */
    public final TRLocationProvider getLocationProvider() {
        return locationProvider;
    }

    /**
     * Sets the location provider passed on to device discovery and connections.
     *
     * @param locationProvider
     */
    public final void setLocationProvider(TRLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    private TRSyncRequest activeSyncRequest;

    public final TRSyncRequest getActiveSyncRequest() {
        return activeSyncRequest;
    }

    /**
     * Asynchronously lists the number of the peripheral devices to which permission has been granted.
     */
    public final void countAuthorizedDevices(TRLongDelegate callback) {
        LongCallTask task = new LongCallTask() {
            @Override
            protected Pair<Long, TRError> runLongTask() {
                // Uses the same cookie type as listAuthorizedDevices. Keep the two values equal or
                // the count and the list will disagree.
                int count = TRDatabase.getInstance().countCookiesByType(52);
                return new Pair<Long, TRError>((long) count, null);
            }
        };
        task.execute(new TRLongDelegate[]{callback});
    }

    /**
     * Asynchronously lists the peripheral devices to which permission has been granted.
     * <p>
     * NOTE: The delegate callback is called on the main/UI thread.
     *
     * @param callback delegate to receive the list of the peripheral devices.
     */
    public final void listAuthorizedDevices(TRDeviceListDelegate callback) {
        // Passes -1 for both offset and limit to the paged overload.
        listAuthorizedDevices(-1L, -1L, callback);
    }

    /**
     * Asynchronously lists the peripheral devices to which permission has been granted.
     * <p>
     * NOTE: The delegate callback is called on the main/UI thread.
     *
     * @param offset   offset the offset into the sorted/ordered data list where the first device will appear
     * @param limit    limit the maximum number of devices to return
     * @param callback delegate to receive the list of the peripheral devices.
     */
    public final void listAuthorizedDevices(final long offset, final long limit, TRDeviceListDelegate callback) {
        DeviceListTask task = new DeviceListTask() {
            @Override
            protected ArrayList<TRDevice> runDeviceListTask() {
                ArrayList<TRDevice> deviceList = new ArrayList<>();
                // Each permission record of type 52 becomes a new TRDevice with only the cookie
                // set. The list is in the order the database returns.
                for (CookieEntry cookie : TRDatabase.getInstance().getCookiesByType(offset, limit, 52)) {
                    TRDevice device = new TRDevice();
                    device.update(null, cookie, null);
                    deviceList.add(device);
                }
                return deviceList;
            }
        };
        task.execute(new TRDeviceListDelegate[]{callback});
    }

    /**
     * Lists the owners of the authorized devices.
     *
     * @param callback delegate to receive the list of the authorized device owners.
     */
    public final void listOwners(TROwnerListDelegate callback) {
        // Runs on the calling thread, and the callback fires before this method returns. The error
        // passed is always null.
        ArrayList<TROwner> output = new ArrayList<>();
        for (OwnerRecord ownerRecord : TRDatabase.getInstance().getOwners()) {
            output.add(new TROwner(ownerRecord));
        }
        notifyOwnerListDelegate(output, null, callback);
    }

    /**
     * Sync with server.
     *
     * @param syncRequest specify options for the sync and the callback that is invoked when the sync has completed.
     */
    public final void requestSyncWithServer(final TRSyncRequest syncRequest) {
        // The begin time is set even when the request is rejected, and every path sets the end
        // time before the callback, so getSyncDuration is always defined for the caller.
        syncRequest.setSyncBeginTime(System.currentTimeMillis());
        // Reported as not initialized when the database is not configured. Checked before the
        // active-sync test, so that error wins when both apply.
        if (!TRDatabase.getInstance().isConfigured()) {
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
            syncRequest.setSyncEndTime(System.currentTimeMillis());
            notifyErrorDelegate(error, syncRequest.getSyncCompletedCallback());
        } else if (activeSyncRequest != null) {
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            syncRequest.setSyncEndTime(System.currentTimeMillis());
            notifyErrorDelegate(error, syncRequest.getSyncCompletedCallback());
        } else {
            final long startTime = System.currentTimeMillis();
            activeSyncRequest = syncRequest;
            TRServer.getInstance().sync(syncRequest, new TRErrorDelegate() {
                @Override
                public void onComplete(TRError error) {
                    // The active request is cleared first so the completion callback can start
                    // another sync without getting TRFrameworkErrorSyncActive.
                    activeSyncRequest = null;
                    boolean downloadCredentials = syncRequest.shouldDownloadCookies();
                    if (error != null) {
                        // A credential or authorization error wipes stored credentials and forces
                        // a credential reload, even if the request did not ask to download
                        // cookies.
                        boolean authError = TRError.isCredentialError(error) || TRError.isAuthorizationError(error);
                        if (authError) {
                            downloadCredentials = true;
                            TRDatabase.getInstance().clearCredentials();
                        }
                    }
                    if (downloadCredentials) {
                        sessionController.reloadCredentials();
                    }
                    Logger.logElapsed(this.getClass(), startTime, "executeSync");

                    syncRequest.setSyncEndTime(System.currentTimeMillis());
                    Logger.debug(this.getClass(), "requestSyncWithServer", "Sync took: " + syncRequest.getSyncDuration());
                    notifyErrorDelegate(error, syncRequest.getSyncCompletedCallback());
                }
            });
        }
    }

    /**
     * Pings the server for status and version information without performing a sync procedure.
     *
     * @param callback a callback that is invoked when ping completes
     */
    public final void pingServer(final TRPingDelegate callback) {
        final long startTime = System.currentTimeMillis();
        TRDatabase.getInstance().getSyncToken();
        TRServer.getInstance().executeServerStatusRequest(new TRServer.TRJsonDelegate() {
            @Override
            public void onComplete(TRError error, JSONObject jsonObject) {
                TRDatabase.getInstance().getSyncToken();
                // Duration is measured from before the request until its callback, so it includes
                // queueing as well as network time.
                long duration = System.currentTimeMillis() - startTime;
                notifyPingDelegate(error, jsonObject, duration, callback);
            }
        });
    }

    /**
     * Get the currently active discovery request.
     *
     * @return
     */
    public final TRDiscoveryRequest getActiveDiscovery() {
        return sessionController.getDiscoveryRequest();
    }

    /**
     * Starts discovery of devices within range of the local device, using the given request.
     *
     * @param discoveryRequest
     */
    public final void startDiscovery(TRDiscoveryRequest discoveryRequest) {
        sessionController.startDiscovery(discoveryRequest, createDiscoveryConfig());
    }

    /**
     * Stops the scanning and discovery for peripheral devices that may have been started with a call to the
     * startDiscovery method.
     */
    public final void stopDiscovery() {
        sessionController.stopDiscovery();
    }

    /**
     * Deprecated; always returns null. Use getActiveDevices instead.
     *
     * @return null
     */
    @Deprecated
    public final TRDevice getActiveDevice() {
        // Kept only so older callers still compile. It always returns null.
        return null;
    }

    /**
     * Gets a list of the devices of the currently active sessions. Order is not guaranteed.
     *
     * @return a reference to the currently active TRDevice instance(s).
     */
    public final ArrayList<TRDevice> getActiveDevices() {
        // Sessions without a device are skipped. With no sessions the result is an empty list,
        // never null.
        ArrayList<Connection> activeSessions = Connection.activeSessions();
        ArrayList<TRDevice> output = new ArrayList<>();
        for (Connection session : activeSessions) {
            if (session.getDevice() != null) {
                output.add(session.getDevice());
            }
        }
        return output;
    }

    /**
     * Deprecated; always returns null. Use listActiveHostSessions instead.
     *
     * @return null
     */
    @Deprecated
    public final TRHostSession getActiveHostSession() {
        // Kept only so older callers still compile. It always returns null.
        return null;
    }

    /**
     * Gets the currently active host sessions.
     *
     * @return a list of the currently active host sessions.
     */
    public final ArrayList<TRHostSession> listActiveHostSessions() {
        return TRHostSession.activeSessions();
    }

    /**
     * Attempts to cancel an in-process request on a peripheral device.
     * <p>
     * Note: The completion handler callback may or may not be called depending on device, framework, and platform state.
     *
     * @param completionHandler a callback that is invoked after the request was cancelled.
     * @return A flag that is true if the cancel request was found and has been started. Returns false if the cancel
     * request was not found.
     */
    public final boolean cancelRequest(final TRDevice device, final TRDeviceDelegate completionHandler) {
        // Returns whatever interruptSession reports. The delegate runs only if the session reports
        // an interruption, and then on the dispatch path, not on the caller's thread.
        return Connection.interruptSession(device, new Connection.InterruptCompleteDelegate() {
            @Override
            public void onInterruptComplete(Connection session) {
                notifyDeviceDelegate(completionHandler, device);
            }
        });
    }

    /**
     * Requests opening of a peripheral device. If the open fails with an error that calls for an RTC update, the RTC
     * is updated once and the open is attempted again.
     *
     * @param device             a device obtained from {@link #startDiscovery}
     * @param pin                the pin used for the open request
     * @param completionHandler  a callback that is invoked after the open operation completes.
     */
    public final void requestOpen(TRDevice device, String pin, TRDeviceActionDelegate completionHandler) {
        requestOpen(device, pin, true, completionHandler);
    }

    public final void requestOpen(TRDevice device, final String pin, final boolean allowRtcUpdate, final TRDeviceActionDelegate completionHandler) {
        // pause scan while doing connect
        sessionController.pauseDiscovery();
        Connection.requestOpen(device, createDiscoveryConfig().build(), pin, new Connection.DeviceActionDelegate() {
            @Override
            public void onComplete(TRDevice device, TRError error) {
                // store device details before deliver error to delegate
                sessionController.storeDevice(device);
                // The retry passes allowRtcUpdate = false, so an open makes at most one RTC update
                // and one reopen. It cannot loop if the reopen fails with the same code.
                boolean attemptUpdate = allowRtcUpdate && needsRtcUpdate(error);
                if (attemptUpdate) {
                    Logger.debug(this.getClass(), "requestOpen", "\n\n\n Attempting RTC Update after open \n\n\n");
                    // try to update rtc and OPEN again
                    Connection.remoteUpdateRtc(device, createDiscoveryConfig().build(), new Connection.DeviceActionDelegate() {
                        @Override
                        public void onComplete(TRDevice device, TRError error) {
                            if (error == null) {
                                // REOPEN the device
                                Logger.debug(this.getClass(), "requestOpen", "\n\n\n Attempting Open after RTC Update \n\n\n");
                                // The nested call pauses discovery again and resumes it when it
                                // finishes, so this path does not resume here.
                                requestOpen(device, pin, false, completionHandler);
                            } else {
                                // notify delegate of the rtc update error
                                notifyDeviceActionDelegate(completionHandler, device, error);
                                // Every branch that ends the open resumes the discovery paused at
                                // the start. A new terminal path must do the same, or scanning
                                // stays paused.
                                sessionController.resumeDiscovery();
                            }
                        }
                    });
                } else {
                    // deliver error from initial open attempt
                    notifyDeviceActionDelegate(completionHandler, device, error);
                    sessionController.resumeDiscovery();
                }
            }
        });
    }

    private void notifyDeviceActionDelegate(final TRDeviceActionDelegate delegate, final TRDevice device, final TRError error) {
        DispatchUtil.dispatch(new Runnable() {
            @Override
            public void run() {
                // Success is derived only from the error: a null error means success.
                delegate.onComplete(device, error == null, error);
            }
        });
    }

    private void notifyDeviceDelegate(final TRDeviceDelegate delegate, final TRDevice device) {
        DispatchUtil.dispatch(new Runnable() {
            @Override
            public void run() {
                delegate.onComplete(device);
            }
        });
    }

    /**
     * Returns true only when the error carries an underlying code under
     * "TRFrameworkUnderlyingError" equal to one of the listed values. A null error, a missing code
     * or any other code returns false.
     */
    private boolean needsRtcUpdate(TRError error) {
        if (error != null) {
            Long errorOpt = error.getAdditionalInfoLong(TRError.UNDERLYING_ERROR);
            if (errorOpt != null) {
                // underlying error codes after which an RTC update is attempted
                int errorCode = errorOpt.intValue();
                switch (errorCode) {
                    case 36903:
                    case 36982:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Remote update device rtc
     *
     * @param device            device to update
     * @param completionHandler completion handler
     */
    public final void remoteUpdateRtc(final TRDevice device, final TRDeviceActionDelegate completionHandler) {
        // pause scan while doing connect
        sessionController.pauseDiscovery();
        Connection.remoteUpdateRtc(device, createDiscoveryConfig().build(), new Connection.DeviceActionDelegate() {
            @Override
            public void onComplete(TRDevice device, TRError error) {
                notifyDeviceActionDelegate(completionHandler, device, error);
                sessionController.resumeDiscovery();
            }
        });
    }

    /**
     * Gets the serial number of the local device. Returns null if no serial number is stored.
     *
     * @return the serial number as a string.
     */
    public final String getLocalDeviceSerialNumber() {
        long localSerialNumber = TRDatabase.getInstance().getSerialNumber();
        // Zero is treated as "no serial number stored" and returned as null.
        if (localSerialNumber != 0) {
            return String.valueOf(localSerialNumber);
        }
        return null;
    }

    /**
     * Checks whether Bluetooth LE is supported on this device.
     *
     * @return true if Bluetooth LE is supported.
     */
    public final boolean isBTLESupported() {
        return BluetoothUtil.isBtleSupported(appContext);
    }

    /**
     * Gets the current Bluetooth state.
     *
     * @return the Bluetooth state, or null if it is not available.
     */
    public final Integer getBluetoothState() {
        return BluetoothUtil.getBluetoothState(appContext);
    }

    /**
     * Register for state change events
     *
     * @param watcher
     */
    public final void registerForBluetoothStateChanges(final BluetoothStateWatcher watcher) {
        // A null watcher clears the listener. Otherwise the watcher is wrapped and passed to the
        // monitor.
        if (watcher != null) {
            bluetoothMonitor.setListener(new BluetoothStateReceiver.BluetoothStateListener() {
                @Override
                public void onStateChanged(Integer bluetoothState) {
                    watcher.onBluetoothStateChanged(bluetoothState);
                }
            });
        } else {
            bluetoothMonitor.setListener(null);
        }
    }

    /**
     * Gets a Boolean value that returns true to indicate that the configuration information of the local device is
     * current and valid.
     *
     * @return true if the Local Device configuration permissions is declared valid by the framework.
     */
    public final boolean isLocalDeviceUpToDate() {
        return TRDatabase.getInstance().isConfigCookieValid();
    }

    /**
     * The date from which the authorization becomes effective.
     *
     * @return the date from which the authorization becomes effective or null if no permission cookie exists.
     */
    public final Long getLocalDeviceCredentialStartDate() {
        // The credential dates come from the cookie of type 1. Both getters return null when it is
        // missing or has no date set.
        CookieEntry record = TRDatabase.getInstance().getCookieByType(1);
        if (record != null) {
            Long dateRestrict = record.getStartDate();
            if (dateRestrict != null) {
                return dateRestrict;
            }
        }
        return null;
    }

    /**
     * The date after which the authorization expires.
     *
     * @return the date after which the authorization expires or null if no permission cookie exists.
     */
    public final Long getLocalDeviceCredentialEndDate() {
        CookieEntry record = TRDatabase.getInstance().getCookieByType(1);
        if (record != null) {
            Long dateRestrict = record.getEndDate();
            if (dateRestrict != null) {
                return dateRestrict;
            }
        }
        return null;
    }

    //region Client Meta Data Storage Methods

    /**
     * Clear all key/value pairs from client meta data storage.
     */
    public final void clearClientMetaData() {
        TRDatabase.getInstance().clearClientMetaData();
    }

    /**
     * Get all key/value pairs from client meta data storage.
     */
    public final HashMap<String, String> getAllClientMetaData() {
        return TRDatabase.getInstance().getClientMetaData();
    }

    /**
     * Get value by key from client meta data storage.
     *
     * @param key
     */
    public final String getClientMetaDataValue(String key) {
        return TRDatabase.getInstance().getClientMetaValue(key);
    }

    /**
     * Save key value in client meta data storage.
     *
     * @param key
     * @param value
     */
    public final void setClientMetaDataValue(String key, String value) {
        TRDatabase.getInstance().setClientMetaValue(key, value);
    }

    /**
     * Delete client meta data by key.
     *
     * @param key
     */
    public final void clearClientMetaDataValue(String key) {
        TRDatabase.getInstance().deleteClientMetaValue(key);
    }
    //endregion

    //region Framework Logging Methods

    /**
     * count number of debug logs
     *
     * @return the number of debug log entries
     */
    public final int countDebugLogs() {
        long startTime = System.currentTimeMillis();
        // An empty selection string is passed, so every row is counted.
        int logCount = TRDatabase.getInstance().countRows("tr_debug_log", "", null);
        long duration = System.currentTimeMillis() - startTime;
        Logger.debug(this.getClass(), "countDebugLogs", "DebugLogCount: " + logCount + ", Took " + duration + " millis to quer.");
        return logCount;
    }

    /**
     * delete all debug logs
     */
    public final void clearDebugLog() {
        TRDatabase.getInstance().clearTable("tr_debug_log");
    }

    /**
     * list log entries
     *
     * @param offset - starting index
     * @param limit  - max count
     * @return list of logs
     */
    public final ArrayList<TRLogEntry> listDebugLogs(long offset, long limit) {
        ArrayList<TRLogEntry> output = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        ArrayList<DebugLogEntry> dbLogs = TRDatabase.getInstance().getDebugLogs(offset, limit);
        long duration = System.currentTimeMillis() - startTime;
        Logger.debug(this.getClass(), "listDebugLogs", "took: " + duration + " millis to fetch debug logs, offset: " + offset + ", limit: " + limit);
        for (DebugLogEntry dbLog : dbLogs) {
            output.add(dbLog.toLogEntry());
        }
        return output;
    }

    /**
     * Check to if debug logging is enabled.
     *
     * @return true if debug logging is enabled.
     */
    public final boolean isDebugLoggingEnabled() {
        return TRDatabase.getInstance().isDebugLoggingEnabled();
    }

    public void logError(String module, String method, long code, String message, String details) {
        TRDatabase db = TRDatabase.getInstance();
        // Every log call records the current serial number from the database alongside the entry
        // (writeLog adds it); a public log belongs to no session, and the method goes in the tag.
        db.logError(module, message, code, 0L, details, method);
    }

    public void logWarn(String module, String method, long code, String message, String details) {
        TRDatabase db = TRDatabase.getInstance();
        db.logWarning(module, message, code, 0L, details, method);
    }

    public void logInfo(String module, String method, long code, String message, String details) {
        TRDatabase db = TRDatabase.getInstance();
        db.logInfo(module, message, code, 0L, details, method);
    }

    public void logDebug(String module, String method, long code, String message, String details) {
        TRDatabase db = TRDatabase.getInstance();
        db.logDebug(module, message, code, 0L, details, method);
    }
    //endregion

    // region Delegate Definitions and Invocators

    private void notifyErrorDelegate(TRError error, TRErrorDelegate delegate) {
        if (delegate != null) {
            // Exceptions thrown by the delegate are logged and not passed on, so a faulty callback
            // cannot break the operation that reported it.
            try {
                // Called on the main thread, the delegate runs at once. From any other thread the
                // call is posted to the main looper and re-enters this method, which then takes
                // the direct branch. Either way the delegate runs on the UI thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    delegate.onComplete(error);
                } else {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyErrorDelegate(error, delegate);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.error(this.getClass(), "notifyErrorDelegate", e);
            }
        }
    }

    private void notifyPingDelegate(TRError error, JSONObject body, long duration, TRPingDelegate delegate) {
        if (delegate != null) {
            try {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    delegate.onComplete(error, body, duration);
                } else {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyPingDelegate(error, body, duration, delegate);
                        }
                    });
                }
            } catch (Exception e) {
                Logger.error(this.getClass(), "notifyErrorDelegate", e);
            }
        }
    }

    private void notifyDeviceListDelegate(ArrayList<TRDevice> deviceList, TRError error, TRDeviceListDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(deviceList, error);
            } catch (Exception e) {
                Logger.error(this.getClass(), "notifyDeviceListDelegate", e);
            }
        }
    }

    private void notifyOwnerListDelegate(ArrayList<TROwner> ownerList, TRError error, TROwnerListDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(ownerList, error);
            } catch (Exception e) {
                Logger.error(this.getClass(), "notifyOwnerListDelegate", e);
            }
        }
    }

    private void notifyLongDelegate(Long longResult, TRError error, TRLongDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete(longResult, error);
            } catch (Exception e) {
                Logger.error(this.getClass(), "notifyLongDelegate", e);
            }
        }
    }

    /**
     * TRErrorDelegate is invoked to provide completion event and/or error information for a requested async operation
     * that does not require output other than status information.
     */
    public interface TRErrorDelegate {
        /**
         * Invoked after an async operation has completed, passing any status information about the operation as
         * applicable.
         *
         * @param error Error object supplied when the operation did not complete successfully, otherwise null.
         */
        void onComplete(TRError error);
    }

    /**
     * TRLongDelegate is invoked to provide completion event and/or error information for a requested async
     * operation.
     */
    public interface TRLongDelegate {
        /**
         * Invoked after an async operation has completed, passing any status information and the operation result.
         *
         * @param longResult The result of the async operation if the operation output a long, otherwise null.
         * @param error      Error object supplied when the operation did not complete successfully, otherwise null.
         */
        void onComplete(Long longResult, TRError error);
    }

    /**
     * TRDeviceDelegate is invoked to provide completion event information for a requested async operation.
     */
    public interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    public interface TRDeviceActionDelegate {
        /**
         * Invoked after an async operation has completed, passing the device and any status information as applicable;
         * useful for operations such as open.
         *
         * @param device  device
         * @param success true if the operation was successful, otherwise false.
         * @param error   Error object supplied when the operation did not complete successfully, otherwise null.
         */
        void onComplete(TRDevice device, boolean success, TRError error);
    }

    public interface TRPingDelegate {
        void onComplete(TRError error, JSONObject meta, long pingTime);
    }

    public interface BluetoothStateWatcher {
        void onBluetoothStateChanged(Integer bluetoothState);
    }

    /**
     * TRDeviceListDelegate is invoked to provide the list of devices identified by an async operation and/or error
     * information.
     */
    public interface TRDeviceListDelegate {
        /**
         * Invoked after an async operation has completed, passing any status information and an array of devices
         * identified.
         *
         * @param output Output supplied as a list of TRDevice when the operation completed successfully.
         * @param error  Error supplied when the operation did not complete successfully.
         */
        void onComplete(ArrayList<TRDevice> output, TRError error);
    }

    /**
     * TROwnerListDelegate definition
     */
    public interface TROwnerListDelegate {
        /**
         * Invoked after an async operation has completed, passing any status information and an array of owners
         * identified.
         *
         * @param output Output supplied as a list of TROwner when the operation completed successfully.
         * @param error  Error supplied when the operation did not complete successfully.
         */
        void onComplete(ArrayList<TROwner> output, TRError error);
    }
    // endregion

    // region Asynctask definitions

    abstract class ErrorTask extends AsyncTask {

        private TRErrorDelegate delegate;

        @Override
        protected Object doInBackground(Object[] params) {
            return computeError((TRErrorDelegate[]) params);
        }

        /**
         * onPostExecute runs on the main thread, so the delegate is called there.
         */
        @Override
        protected void onPostExecute(Object object) {
            TRError error = (TRError) object;
            deliverError(error);
        }

        /**
         * The delegate is taken from params[0], so execute must be given a one-element array
         * holding the callback. Any exception from runErrorTask becomes TRFrameworkErrorUndefined,
         * wrapping the cause, and is delivered like a normal error.
         */
        protected TRError computeError(TRErrorDelegate... params) {
            delegate = params[0];
            TRError error = null;
            try {
                error = runErrorTask();
            } catch (Exception e) {
                Logger.error(this.getClass(), "doInBackground", e);
                error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
            }
            return error;
        }

        protected void deliverError(TRError error) {
            notifyErrorDelegate(error, delegate);
        }

        protected abstract TRError runErrorTask();
    }

    abstract class DeviceListTask extends AsyncTask {

        private TRDeviceListDelegate delegate;
        private TRError error;

        @Override
        protected Object doInBackground(Object[] params) {
            return computeDeviceList((TRDeviceListDelegate[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            ArrayList<TRDevice> list = (ArrayList<TRDevice>) object;
            deliverDeviceList(list);
        }

        /**
         * The delegate is taken from params[0], as in ErrorTask.
         */
        protected ArrayList<TRDevice> computeDeviceList(TRDeviceListDelegate... params) {
            delegate = params[0];
            ArrayList<TRDevice> output = null;
            try {
                output = runDeviceListTask();
            } catch (Exception e) {
                Logger.error(this.getClass(), "doInBackground", e);
                error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
            }
            return output;
        }

        protected void deliverDeviceList(ArrayList<TRDevice> list) {
            notifyDeviceListDelegate(list, error, delegate);
        }

        protected abstract ArrayList<TRDevice> runDeviceListTask();
    }

    abstract class LongCallTask extends AsyncTask {

        private TRLongDelegate delegate;

        @Override
        protected Object doInBackground(Object[] params) {
            return computeLongResult((TRLongDelegate[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            Pair<Long, TRError> longResult = (Pair<Long, TRError>) object;
            deliverLongResult(longResult);
        }

        /**
         * An exception from runLongTask becomes a null result with TRFrameworkErrorUndefined, so
         * the callback still fires.
         */
        protected Pair<Long, TRError> computeLongResult(TRLongDelegate... params) {
            delegate = params[0];
            Pair<Long, TRError> output = null;
            try {
                output = runLongTask();
            } catch (Exception e) {
                Logger.error(this.getClass(), "doInBackground", e);
                TRError error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
                output = new Pair<Long, TRError>(null, error);
            }
            return output;
        }

        /**
         * A null pair is reported as a null result with a null error.
         */
        protected void deliverLongResult(Pair<Long, TRError> longResult) {
            if (longResult != null) {
                notifyLongDelegate(longResult.first, longResult.second, delegate);
            } else {
                notifyLongDelegate(null, null, delegate);
            }
        }

        protected abstract Pair<Long, TRError> runLongTask();
    }

    // endregion

    // region Framework Creation

    DiscoveryConfig createDiscoveryConfig() {
        // Every call reads the current settings, so changed timeouts or a new location provider
        // apply only to operations started afterwards.
        DiscoveryConfig config = new DiscoveryConfig(appContext);
        config.commSetupTimeout = getBrokerCommSetupTimeout();
        config.connectTimeout = getBrokerConnectTimeout();
        config.connectAttempts = getBrokerConnectAttempts();
        config.locationProvider = getLocationProvider();
        config.postConnectSleepTime = getBrokerPostConnectSleepTime();
        return config;
    }

    /**
     * This method returns true if the application has a location permission and location services are enabled, so
     * that scanning can begin.
     *
     * @return true if location requirements for scanning are met, or the API level is below 23.
     */
    public static boolean checkScanningLocationRequirements(Context context) {
        // Runtime permissions began at API 23. Earlier versions grant them at install, so no check
        // is made.
        if (Build.VERSION.SDK_INT < 23) {
            // must assume true for less than 23.
            return true;
        }
        boolean locationAllowedFine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        Logger.debug(TRFramework.class, "scanningRequiresLocationPermission", "App allows fine location: " + ((locationAllowedFine) ? "yes" : "no") + " at app startup.");
        boolean locationAllowedCoarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        Logger.debug(TRFramework.class, "scanningRequiresLocationPermission", "App allows coarse location: " + ((!locationAllowedCoarse) ? "no" : "yes") + " at app startup.");
        // Either fine or coarse location is enough. Location services must also be on for the
        // result to be true.
        boolean locationAllowed = locationAllowedFine || locationAllowedCoarse;
        boolean locationServiceEnabled = isLocationServicesEnabled(context);
        return locationAllowed && locationServiceEnabled;
    }

    private static boolean hasPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isLocationServicesEnabled(Context context) {
        boolean enabled = false;
        try {
            // LOCATION_MODE exists from API 19. Earlier versions count location as enabled when at
            // least one provider is allowed.
            if (Build.VERSION.SDK_INT >= 19) {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                enabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
            } else {
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                enabled = !TextUtils.isEmpty(locationProviders);
            }
        } catch (Exception e) {
            Logger.logWarning(TRFramework.class, "checkLocationServicesEnabled", e);
        }
        return enabled;
    }

    // endregion
}
