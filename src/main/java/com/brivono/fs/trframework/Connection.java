/*
 * Runs one Bluetooth LE session per broker peripheral and the command exchange over it. A static
 * registry keyed by peripheral address hands out one Connection per device. The static request
 * methods install one-shot started, authenticated and ended delegates and then call connect, which
 * goes through connection, service discovery and notification setup before the started delegate
 * fires. Each command is built as a BrokerCommand, encrypted when encryption is active, split into
 * packets of a two-byte header plus up to 18 payload bytes, and written one packet at a time;
 * replies arrive as notifications and are reassembled by packet index, and bitmasks of received
 * packets drive resends in both directions. Authentication and key steps form a nested callback
 * chain that shares state through sessionSummary and vars, while watchdog timers and the interrupt
 * flag end a session and, through adjustErrorCode, replace the error codes reported after they
 * fire.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth session with a broker peripheral: connection, authentication and framed command exchange.
 */

class Connection {

    // Event Routing Functions
    interface DeviceActionDelegate {

        /**
         * Final result of requestOpen and remoteUpdateRtc, sent from their session-ended delegate
         * with the device and the error derived from the session summary, or sent directly when a
         * precondition fails.
         */
        void onComplete(TRDevice device, TRError error);
    }

    /**
     * Result of requestOpenSession, which runs the execute step on an already authenticated
     * session without ending it; a null error means the broker accepted the command.
     */
    interface ErrorDelegate {

        void onComplete(TRError error);
    }

    /**
     * Called when an interrupted session has finished, either from the end of notifySessionEnded
     * or at once from interrupt when the session is idle with no pending delegates.
     */
    interface InterruptCompleteDelegate {

        void onInterruptComplete(Connection connection);
    }

    /**
     * Receives the decrypted reply data and the code produced by checking its command id and
     * status byte in handleReply.
     */
    private interface ParseFrameDelegate {

        void onFrameParsed(int errorCode, byte[] frame);
    }

    /**
     * Step result used throughout the command chain: 0 means success and moves on to the next
     * step; any other value ends the session with that code.
     */
    private interface BrokerErrorDelegate {

        void onComplete(int errorCode);
    }

    /**
     * Result of sendBrokerCommand: a checked error code plus the decrypted reply, whose first two
     * bytes are the command id and status.
     */
    private interface BrokerFrameResponseDelegate {

        void onResponse(int errorCode, byte[] frame);
    }

    /**
     * Reports a fully reassembled frame from the receive path; it also carries host command
     * results to outside callers, with the two reply header bytes removed.
     */
    interface BrokerResponseDelegate {

        void onResponse(TRError error, byte[] frame);
    }

    /**
     * Carries a built command, or a non-zero code and a null command when a required key or cookie
     * is missing.
     */
    private interface PrepareCommandDelegate {

        void onCommandPrepared(int errorCode, BrokerCommand cmd);
    }

    /**
     * Stored in sessionAuthenticatedDelegate and cleared before it is invoked, so each assignment
     * fires at most once.
     */
    interface SessionAuthenticatedDelegate {

        void onSessionAuthenticated(Connection session);
    }

    /**
     * Stored in sessionEndedDelegate; notifySessionEnded clears the field before calling it, so a
     * later end needs a new delegate.
     */
    interface SessionEndedDelegate {

        void onSessionEnded(Connection session, TrSession summary);
    }

    /**
     * Stored in sessionStartedDelegate and cleared by notifySessionStarted before it is invoked.
     */
    interface SessionStartedDelegate {

        void onSessionStarted(Connection session);
    }

    interface VoidDelegate {

        void onComplete();
    }

    // UUIDs for the broker GATT service and its characteristics
    private static final UUID serviceUuid = UUID.fromString("1BC5D5A5-0200-9CA5-E311-770E2068DC76");
    /**
     * Notifications on this characteristic carry a two-byte mask of the packets the broker has
     * received; handleTxStatusCharChanged uses it to resend the rest.
     */
    private static final UUID missingPacketCharUuid = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
    /**
     * The app writes its own two-byte mask of received packets here to ask the broker to resend
     * missing ones.
     */
    private static final UUID rxStatusCharUuid = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
    /**
     * Notifications on this characteristic deliver incoming reply packets to
     * handleTxBufferCharChanged.
     */
    private static final UUID txBufferCharUuid = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
    /**
     * Outgoing command packets are written here without response, one at a time, by
     * transmitPackets.
     */
    private static final UUID commandCharUuid = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
    /**
     * Only used for the two-byte message timeout value written by setMessageTimeout before the
     * first command of a Connection.
     */
    private static final UUID writeCharUuid = UUID.fromString("1BC5D5A5-0200-A786-E411-0FC9E0F8F25B");

    private static int statusCounter = 0;
    private static int errorCounter = 0;

    /**
     * Gates every logDebug and logError call; with the default false nothing is formatted or
     * logged.
     */
    private static boolean loggingEnabled;
    /**
     * Per-Connection protocol state: encryption mode and flag, keys, nonce and iv, pin code,
     * cookies, the command in flight and clock adjustment, filled in step by step by the command
     * chain.
     */
    private final SessionVariables vars = new SessionVariables();
    /**
     * One Connection per peripheral, keyed by peripheral.getAddress(). Entries are added on lookup and when
     * a session starts, and removed when it ends.
     */
    private static final HashMap<String, Connection> sessionsByKey = new HashMap<>();

    /**
     * The registry key is this peripheral's address, so the field also ties this object to its
     * registry entry and its timer names.
     */
    final BrokerPeripheral peripheral;
    /**
     * Set by findBrokerService on each service discovery; the five characteristic fields below are
     * looked up from it.
     */
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic rxStatusCharacteristic;
    private BluetoothGattCharacteristic txBufferCharacteristic;
    private BluetoothGattCharacteristic missingPacketCharacteristic;
    /**
     * Passed to PeripheralConnector.connect; true only on platform levels below KitKat.
     */
    private boolean legacyMode = false;

    /**
     * Bit i is set when an incoming packet with index i arrives. It is cleared before each send
     * and on a rejected packet, and written to the rx status characteristic when packets are
     * missing.
     */
    private int receivedPacketsMask;
    /**
     * Sum of payload bytes received for the current reply; while it is 0 the next packet allocates
     * a fresh receiveBuffer.
     */
    private int receivedLength;
    /**
     * Set by endSession so that endSession and endSessionWithErrorCode run only once per attempt;
     * doConnect clears it on each connect or restart.
     */
    private boolean sessionEnding;
    /**
     * Set by interrupt. Async steps check it and end the session, it blocks restarts, and
     * adjustErrorCode turns later codes into 39678; only a fresh (non-restart) doConnect clears
     * it.
     */
    private boolean sessionInterrupted;
    /**
     * Taken by requestOpen and remoteUpdateRtc so a second caller is refused; released in
     * notifySessionEnded and when doConnect finds the link down while the state says otherwise.
     */
    private boolean sessionLocked;
    /**
     * Set when the receive watchdog fires; it lets interrupt disconnect even after interruptible
     * is cleared and makes adjustErrorCode return 39442.
     */
    private boolean receiveWatchdogFired;
    /**
     * Set when the connect watchdog fires; adjustErrorCode then returns 39457 ahead of any other
     * code.
     */
    private boolean connectWatchdogFired;
    /**
     * Tracking record for the current attempt; created on each fresh connect, kept across
     * restarts, and saved to the database by notifySessionEnded and the save helpers.
     */
    private TrSession sessionSummary;
    /**
     * Sized to the announced frame length plus one; packet payloads land from offset 1, and
     * decryptReply drops byte 0 before parsing.
     */
    private byte[] receiveBuffer;
    /**
     * Holds the last outgoing frame so sendNextBytes can rebuild any packet the broker reports
     * missing.
     */
    private byte[] encryptedCommandBuffer;
    /**
     * Latest broker mask of received packets; it is updated on every indication and read when the
     * resend throttle timer fires, so the newest mask in the window wins.
     */
    private int pendingStatus;

    /**
     * Non-null while a command awaits its reply; sendBrokerCommand refuses a second command with
     * 39462, and completeBrokerResponse clears it before notifying.
     */
    private BrokerResponseDelegate brokerResponseDelegateHolder;
    private InterruptCompleteDelegate interruptDelegate;
    SessionStartedDelegate sessionStartedDelegate;
    SessionAuthenticatedDelegate sessionAuthenticatedDelegate;
    SessionEndedDelegate sessionEndedDelegate;
    /**
     * Protocol-level state, which can differ from the Bluetooth link state; doConnect resyncs it
     * when the link is down.
     */
    ConnectionState sessionState = ConnectionState.Disconnected;

    /**
     * interrupt() only disconnects while this is true or the receive watchdog has fired. doConnect
     * sets it, and executeObtainKey clears it before sending, so a caller's interrupt after that
     * point only records its delegate.
     */
    boolean interruptible;

    /**
     * Private so that instances come only from sessionWithPeripheral, which registers them under
     * the peripheral address.
     */
    private Connection(BrokerPeripheral peripheral) {
        this.peripheral = peripheral;

        this.legacyMode = false;
        // KITKAT is API level 19, so legacyMode is true on API 18 and below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.legacyMode = true;
        }

        this.sessionLocked = false;
    }

    /**
     * Timer names embed the peripheral address so that timers of different peripherals are kept
     * apart and each can be cancelled by name.
     */
    private String restartTimerName() {
        return String.format(Locale.US, "%s_RestartDelayTimer", peripheral.getAddress());
    }

    private String missingPacketTimerName() {
        return String.format(Locale.US, "%s_MissingPacketTimer", peripheral.getAddress());
    }

    private String receiveWatchdogName() {
        return String.format(Locale.US, "%s_ReceiveWatchdog", peripheral.getAddress());
    }

    /**
     * Unlike the other timer names this one carries a NoCancel_ prefix, so it does not match the
     * other names built here.
     */
    private String connectWatchdogName() {
        return String.format(Locale.US, "NoCancel_%s_ConnectWatchdog", peripheral.getAddress());
    }

    private String resendThrottleName() {
        return String.format(Locale.US, "%s_ResendMissingPacketsThrottle", peripheral.getAddress());
    }

    /**
     * Starts a fresh attempt; restarts call doConnect with restarting set instead, keeping the
     * existing summary.
     */
    void connect(SessionRequest request) {
        doConnect(request, false);
    }

    /**
     * A call with no extra arguments passes an empty array, not null, so the text still goes
     * through String.format and any literal percent sign in it must be escaped.
     */
    private static void logDebug(String method, String format, Object... args) {
        if (loggingEnabled) {
            if (args != null) {
                String msg = String.format(Locale.US, format, args);
                Logger.debug(Connection.class, method, msg);
            } else {
                Logger.debug(Connection.class, method, format);
            }
        }
    }

    private static void logError(String method, Exception ex) {
        if (loggingEnabled) {
            Logger.error(Connection.class, method, ex);
        }
    }

    /**
     * Drives the connect phase: reset or resync state, build the summary and check prerequisites
     * on a fresh attempt, then connect. Success continues through runAfterConnect,
     * discoverServices and setupCharNotifications; any later disconnect arrives in onDisconnected
     * below.
     */
    private void doConnect(final SessionRequest request, boolean restarting) {

        // restartSession leaves the state at WaitForRestart, so it is forced to Disconnected here
        // or the idle check below would refuse the restart.
        if (restarting) {
            sessionState = ConnectionState.Disconnected;
            logDebug("doStartSession", "This is restart, forcing session state to disconnected.", sessionState);
        }

        // Null when the request has no context; the resync below then does not apply.
        UUPeripheral.ConnectionState currentConnectionState = getCurrentConnectionState();

        // Recovers from a stale protocol state after the link dropped without a callback, and
        // releases the lock so new requests can proceed.
        if (currentConnectionState == UUPeripheral.ConnectionState.Disconnected && sessionState != ConnectionState.Disconnected) {
            sessionState = ConnectionState.Disconnected;
            sessionLocked = false;
            logDebug("doStartSession", "Session State is not idle (%s), but actual device state is disconnected, forcing session state to Disconnected", sessionState);
        }

        // A busy session refuses silently without calling any delegate; callers such as
        // requestAuthenticate rely on the ongoing attempt to fire the delegates they installed.
        if (sessionState != ConnectionState.Disconnected) {
            logDebug("doStartSession", "Session State is not idle, can't start now, state: %s", sessionState);
            return;
        }

        // Only a fresh attempt creates the summary; a restart keeps it, so connection attempt
        // metrics and the watchdog carry across restarts.
        if (!restarting) {
            sessionSummary = new TrSession();
            sessionSummary.request = request;
            sessionSummary.operation = request.operation;
            sessionSummary.peripheralName = peripheral.getName();
            sessionSummary.peripheralAddress = peripheral.getAddress();
            sessionSummary.peripheral = peripheral;
            sessionSummary.start();

            // Both flags reset only here, so an interrupt during a restart delay still blocks
            // later restarts.
            sessionInterrupted = false;
            interruptible = true;

            // This is a clean connection and not a restart
            // do prereqs here
            TRError error = checkPrerequisites();
            // A failed prerequisite ends via endSession while the state is Disconnected, so no
            // close command is sent and disconnectFromBroker reports the end at once.
            if (error != null) {
                sessionSummary.exitCode = 39465;
                sessionSummary.error = error;

                endSession();
                return;
            }

            // Clears timers left over from an earlier session on this peripheral before the
            // connect watchdog for this attempt starts.
            peripheral.cancelAllTimers();

            // the connect timeout
            startConnectWatchdog();
        } else {
            // The connect watchdog is not restarted here, so its timeout spans every restart of
            // the attempt.
            sessionSummary.restart();
        }
        changeState(ConnectionState.Connecting);
        // Cleared so that endSession can run again in this attempt after a previous one ended.
        sessionEnding = false;

        long connectionTimeout = sessionSummary.request.connectionTimeout;
        final long connectionStateTimeoutInterval = sessionSummary.request.connectionStateTimeout;
        sessionSummary.metrics.connectStarted();

        final long postConnectSleepTime = sessionSummary.request.postConnectDelay;
        // PeripheralConnector owns the link attempt with its own connect and state timeouts; this
        // callback receives the connect and every later disconnect of the link.
        PeripheralConnector.connect(request.context, peripheral, legacyMode, connectionTimeout, connectionStateTimeoutInterval, new ConnectionCallback() {

            @Override
            public void onConnected(UUPeripheral p) {
                // The interrupt flag is checked after each asynchronous step so a caller's
                // interrupt stops the sequence at the next step.
                if (sessionInterrupted) {
                    logDebug("onConnected", "Session has been interrupted, aborting connection");
                    endSession();
                    return;
                }

                // ThreadUtil.sleep blocks the calling thread for postConnectDelay ms; the
                // interrupt check is repeated afterwards because it may have been set meanwhile.
                if (postConnectSleepTime > 0) {
                    logDebug("onConnected", "Sleeping for " + postConnectSleepTime + " after a successful connect.");
                    ThreadUtil.sleep("onServicesDiscovered", postConnectSleepTime);
                    if (sessionInterrupted) {
                        logDebug("onConnected", "Session has been interrupted after post connect sleep, aborting connection");
                        endSession();
                        return;
                    }
                }

                // The only call passes true, so a high priority request is always made first; its
                // success flag is not checked.
                runAfterConnect(true, new VoidDelegate() {

                    @Override
                    public void onComplete() {
                        if (sessionInterrupted) {
                            logDebug("onConnected", "Session has been interrupted after setting up connection, aborting connection");
                            endSession();
                            return;
                        }

                        discoverServices(connectionTimeout);
                    }
                });
            }

            // Receives every disconnect, including the one that endSession causes. The exit code
            // is kept if already set, otherwise derived from the state; a connection failure with
            // attempts left restarts, anything else reports the session end.
            @Override
            public void onDisconnected(UUPeripheral p, OperationResult error) {
                logDebug("doStartSession.onDisconnected", "Peripheral %s was disconnected, error: %s, currentState: %s", p.getName(), HexUtil.describe(error), sessionState);

                sessionSummary.disconnectError = error;
                sessionSummary.exitCode = errorFromDisconnect(sessionSummary);
                sessionSummary.metrics.disconnected();

                // Retry the connection when a restart is allowed
                if (shouldRestartSession("doStartSession.onDisconnected")) {
                    restartSession("doStartSession.onDisconnected");
                } else {
                    notifySessionEnded("doStartSession.onDisconnected");
                }
            }
        });
    }

    /**
     * Either requests high connection priority and continues when that request completes, whatever
     * its result, or continues at once.
     */
    private void runAfterConnect(boolean shouldUseLegacyDelayOption, final VoidDelegate delegate) {
        if (shouldUseLegacyDelayOption) {
            BooleanCallback serviceRequest = new BooleanCallback() {

                @Override
                public void onComplete(UUPeripheral p, boolean success) {
                    notifyVoidDelegate(delegate);
                }
            };

            peripheral.requestHighPriority(serviceRequest);
            return;
        }

        notifyVoidDelegate(delegate);
    }

    /**
     * Each failure sets its own exit code: 39466 for a discovery error, 39469 when the broker
     * service is absent and 39470 when a characteristic is missing; all end through
     * endSessionWithErrorCode.
     */
    private void discoverServices(final long connectionTimeout) {
        changeState(ConnectionState.ServiceDiscovery);

        sessionSummary.metrics.serviceDiscoveryStarted();
        peripheral.discoverServices(connectionTimeout, new PeripheralListener() {

            @Override
            public void onComplete(UUPeripheral p, OperationResult error) {
                if (error != null) {
                    sessionSummary.serviceDiscoveryError = error;

                    endSessionWithErrorCode(39466);
                    return;
                }

                if (!findBrokerService(p.discoveredServices())) {
                    endSessionWithErrorCode(39469);
                    return;
                }

                if (!discoverCharacteristics()) {
                    endSessionWithErrorCode(39470);
                    return;
                }

                if (sessionInterrupted) {
                    logDebug("onConnected", "Session has been interrupted, aborting connection before char setup");
                    endSession();
                    return;
                }

                setupCharNotifications(connectionTimeout);
            }
        });
    }

    /**
     * Turns on notifications for the tx buffer and missing packet characteristics; a failure ends
     * with 39468, and success declares the session started.
     */
    private void setupCharNotifications(final long connectionTimeout) {
        changeState(ConnectionState.CharNotificationSetup);

        sessionSummary.metrics.charSetupStarted();
        updateCharNotifications(peripheral, connectionTimeout, true, new PeripheralListener() {

            @Override
            public void onComplete(UUPeripheral p, OperationResult error) {
                sessionSummary.metrics.charSetupFinished();

                if (error != null) {
                    sessionSummary.charSetupError = error;

                    endSessionWithErrorCode(39468);
                } else {

                    notifySessionStarted();
                }
            }
        });
    }

    /**
     * Null until a session summary with a request exists, so callers such as authCookieOf must
     * accept null.
     */
    TRDevice getDevice() {
        if (sessionSummary != null && sessionSummary.request != null) {
            return sessionSummary.request.device;
        }

        return null;
    }

    /**
     * Checks in order: database ready, Bluetooth state from the request context, then pin code and
     * permission; the pin checks run only when a device is set and the request type is
     * Authenticate, RequestOpen or HostSession.
     */
    private TRError checkPrerequisites() {
        if (!TRDatabase.getInstance().isReady()) {
            return new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
        }

        TRError contextError = currentError();
        if (contextError != null) {
            return contextError;
        }

        TRDevice deviceObj = getDevice();

        switch (sessionSummary.request.type) {
            case Authenticate:
            case RequestOpen:
            case HostSession:
                if (deviceObj != null) {
                    if (StringUtil.isEmpty(sessionSummary.request.pinCode)) {
                        return TRError.invalidParameter("pinCode", "Pin code must not be null.");
                    } else if (sessionSummary.request.pinCode.length() > 12) {
                        return TRError.invalidParameter("pinCode", "Pin code length must not exceed twelve digits.");
                    } else if (!deviceObj.hasPermission()) {
                        return TRError.invalidParameter("device", "No permission for this device.");
                    }
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Without a context no Bluetooth state check is made and null is returned.
     */
    private TRError currentError() {
        Context context = currentContext();
        if (context != null) {
            return TRError.fromBluetoothState(context);
        }

        return null;
    }

    /**
     * Setting the current state again changes nothing and logs nothing.
     */
    private void changeState(ConnectionState newState) {
        ConnectionState previousState = sessionState;
        if (previousState != newState) {
            sessionState = newState;
            logDebug("changeState", "Broker session state changed from %s to %s", previousState, sessionState);
        }
    }

    private void logSessionState(String method) {
        if (loggingEnabled) {
            String isInterruptedStr = sessionInterrupted ? "Y" : "N";
            String sessionEndingStr = sessionEnding ? "Y" : "N";

            String exitCodeStr = "null";
            String cmdStr = "null";
            if (sessionSummary != null) {
                exitCodeStr = String.format(Locale.US, "%X", sessionSummary.exitCode);
                cmdStr = String.format(Locale.US, "%X", sessionSummary.lastCommand);
            }

            String cbStr = "null";
            if (brokerResponseDelegateHolder != null) {
                cbStr = brokerResponseDelegateHolder.getClass().getName();
            }

            String connStateStr = "null";
            UUPeripheral.ConnectionState connectionState = getCurrentConnectionState();
            if (connectionState != null) {
                connStateStr = connectionState.toString();
            }

            String lockedStr = sessionLocked ? "Y" : "N";
            logDebug("logSessionState." + method,
                    "State: %s, ConnectionState: %s, IsLocked: %s, ExitCode: %s, LastCommand: %s, brokerResponseDelegate: %s, isInterrupted: %s, sessionEnding: %s",
                    sessionState, connStateStr, lockedStr, exitCodeStr, cmdStr, cbStr, isInterruptedStr, sessionEndingStr);
        }
    }

    /**
     * Once the session is ending the incoming code is dropped, so the first error recorded wins.
     */
    private void endSessionWithErrorCode(int errorCode) {
        logSessionState("endSessionWithErrorCode");

        if (sessionEnding) {
            logDebug("endSessionWithErrorCode", "Session is already ending, nothing to do, incoming errorCode: %X", errorCode);
            return;
        }

        sessionSummary.exitCode = errorCode;
        endSession();
    }

    /**
     * Ends the session once: when the protocol is connected and the link is up, a CloseConnection
     * command goes out first and its result is ignored; teardown then continues in
     * disconnectFromBroker.
     */
    void endSession() {
        logSessionState("endSession");

        if (sessionEnding) {
            logDebug("endSession", "Session is already ending, nothing to do, existing errorCode: %X", sessionSummary.exitCode);
            return;
        }

        sessionEnding = true;
        logDebug("endSession", "Session is ending now");

        // If another command is still awaiting its reply, sendBrokerCommand reports 39462 at once
        // and teardown goes on without the close command being sent.
        if (shouldDisconnectFromBroker()) {
            logDebug("endSession", "closing connection to broker");
            closeConnection(new BrokerErrorDelegate() {

                @Override
                public void onComplete(int errorCode) {
                    // The result of closing the connection is ignored
                    disconnectFromBroker("endSession.closeConnection.onComplete");
                }
            });
        } else {
            disconnectFromBroker("endSession");
        }
    }

    private Context currentContext() {
        // Every path that needs the Android context goes through here; a missing request or
        // context yields null.
        if (sessionSummary == null || sessionSummary.request == null) {
            return null;
        }

        if (sessionSummary.request.context != null) {
            return sessionSummary.request.context;
        }

        return null;
    }

    /**
     * A null link state counts as not connected.
     */
    private boolean isConnected() {
        UUPeripheral.ConnectionState currentState = getCurrentConnectionState();

        return currentState != null
                && currentState == UUPeripheral.ConnectionState.Connected;
    }

    private UUPeripheral.ConnectionState getCurrentConnectionState() {
        Context context = currentContext();
        if (context != null) {
            return peripheral.getConnectionState(context);
        }

        return null;
    }

    /**
     * On a live link, notifications are turned off and the link is closed, and the end or restart
     * is then decided by the onDisconnected callback in doConnect. Otherwise the decision is made
     * here directly.
     */
    private void disconnectFromBroker(final String method) {
        logSessionState("disconnectFromBroker");

        UUPeripheral.ConnectionState currentConnectionState = getCurrentConnectionState();
        if (currentConnectionState == UUPeripheral.ConnectionState.Connected) {
            sessionSummary.metrics.disconnectProgress();
            changeState(ConnectionState.CharNotificationTeardown);

            updateCharNotifications(peripheral, sessionSummary.request.connectionTimeout, false, new PeripheralListener() {

                @Override
                public void onComplete(UUPeripheral p, OperationResult error) {
                    // Any teardown error is only recorded; the disconnect goes ahead regardless.
                    sessionSummary.charTeardownError = error;
                    sessionSummary.metrics.disconnectProgress();
                    changeState(ConnectionState.Disconnecting);

                    PeripheralConnector.disconnect(p);
                }
            });
        } else {
            // The link may still be connecting, so a disconnect is issued anyway before deciding
            // between restart and end.
            PeripheralConnector.disconnect(peripheral); // just in case, ensure it disconnects
            if (shouldRestartSession("disconnectFromBroker")) {
                restartSession("disconnectFromBroker");
            } else {
                notifySessionEnded("disconnectFromBroker");
            }
        }
    }

    private boolean shouldDisconnectFromBroker() {
        // Only states after notifySessionStarted warrant a close command; earlier states,
        // WaitForRestart and teardown states skip it.
        switch (sessionState) {

            case Connected:
            case Authenticating:
            case Authenticated:
                return isConnected();
            default:
                return false;
        }
    }

    private boolean findBrokerService(List<BluetoothGattService> servicesList) {
        // Reset first so a failed search does not leave the service from an earlier connection in
        // place; the first service with the broker UUID wins and an empty list yields false.
        gattService = null;

        for (BluetoothGattService service : servicesList) {
            if (serviceUuid.equals(service.getUuid())) {
                gattService = service;
                break;
            }
        }

        return gattService != null;
    }

    private boolean discoverCharacteristics() {

        // All five characteristics must be found; any missing one fails the connection with 39470.
        if (gattService != null) {
            commandCharacteristic = gattService.getCharacteristic(commandCharUuid);
            rxStatusCharacteristic = gattService.getCharacteristic(rxStatusCharUuid);
            txBufferCharacteristic = gattService.getCharacteristic(txBufferCharUuid);
            missingPacketCharacteristic = gattService.getCharacteristic(missingPacketCharUuid);
            writeCharacteristic = gattService.getCharacteristic(writeCharUuid);
        }

        return missingPacketCharacteristic != null
                && txBufferCharacteristic != null
                && rxStatusCharacteristic != null
                && commandCharacteristic != null
                && writeCharacteristic != null;
    }

    /**
     * Switches notifications for the tx buffer characteristic and then the missing packet
     * characteristic, one after the other. An error on the first skips the second, and the
     * delegate receives that error.
     */
    private void updateCharNotifications(final UUPeripheral p, final long connectionTimeout,
                                         final boolean setNotifications, final PeripheralListener delegate) {
        CharacteristicListener txBufferCharListener = new CharacteristicListener() {

            @Override
            public void onCharacteristicEvent(UUPeripheral p, BluetoothGattCharacteristic characteristic, OperationResult error) {
                handleTxBufferCharChanged(p, characteristic, error);
            }
        };

        CharacteristicListener txStatusBufferCharListener = new CharacteristicListener() {

            @Override
            public void onCharacteristicEvent(UUPeripheral p, BluetoothGattCharacteristic characteristic, OperationResult error) {
                handleTxStatusCharChanged(p, characteristic, error);
            }
        };

        // The listeners are passed even when disabling, since updateCharNotifyState hands the same
        // arguments to setNotifyState for both cases.
        updateCharNotifyState(p, txBufferCharacteristic, connectionTimeout, setNotifications, txBufferCharListener, new PeripheralListener() {

            @Override
            public void onComplete(UUPeripheral p, OperationResult error) {
                if (error != null) {
                    delegate.onComplete(p, error);
                    return;
                }

                updateCharNotifyState(p, missingPacketCharacteristic, connectionTimeout, setNotifications, txStatusBufferCharListener, new PeripheralListener() {

                    @Override
                    public void onComplete(UUPeripheral p, OperationResult error) {
                        delegate.onComplete(p, error);
                    }
                });
            }
        });
    }

    /**
     * Any read error discards the partly received reply and asks the broker to resend via
     * rejectReceivedPacket.
     */
    private void handleTxBufferCharChanged(UUPeripheral p, BluetoothGattCharacteristic c, OperationResult error) {
        logDebug("handleTxBufferCharChanged", "peripheral: %s, error: %s, state: %s", HexUtil.describe(p), HexUtil.describe(error), sessionState);

        if (error != null) {
            logDebug("handleTxBufferCharChanged", "Errors for read/update value for characteristic %s = %s", HexUtil.describe(c.getUuid()), HexUtil.describe(error));
            rejectReceivedPacket();
            return;
        }

        byte[] rawData = c.getValue();
        logDebug("handleTxBufferCharDataChanged", "Characteristic %s contains data %s", HexUtil.describe(c.getUuid()), HexUtil.describe(rawData));

        // Other characteristics may route here; only values from the tx buffer characteristic are
        // treated as reply packets.
        if (txBufferCharUuid.equals(c.getUuid())) {
            receiveNextBytes(rawData);
        }
    }

    /**
     * Throttles broker resend requests: the first indication starts a timer of resendDelay ms, and
     * later ones within that window only update pendingStatus. When the timer fires, the packets
     * missing from the latest mask are resent. The error argument is not consulted.
     */
    private void handleTxStatusCharChanged(UUPeripheral p, BluetoothGattCharacteristic c, OperationResult error) {
        byte[] statusData = c.getValue();
        // A status value needs two bytes; shorter or missing values are dropped without a resend.
        if (statusData == null || statusData.length < 2) {
            logDebug("handleTxStatusCharChanged", "Ignoring status indication with invalid length: %s", HexUtil.describe(statusData));
            return;
        }

        pendingStatus = BinaryCodec.readShort(0, statusData, 0);

        // Counted before the throttle check, so indications absorbed by the throttle still count.
        sessionSummary.metrics.txMissedPacketRequestCount++;

        String throttleTimerName = resendThrottleName();
        UUTimer timer = UUTimer.findActiveTimer(throttleTimerName);
        if (timer == null) {
            logDebug("handleTxStatusCharChanged", "Kicking packet resend timer");
            UUTimer.TimerDelegate timerDelegate = new UUTimer.TimerDelegate() {

                @Override
                public void onTimer(UUTimer timer, Object context) {
                    logDebug("handleTxStatusCharChanged", "Resending missing packets after delay");
                    sendNextBytes(true, pendingStatus);
                }
            };

            UUTimer.startTimer(throttleTimerName, sessionSummary.request.resendDelay, null, timerDelegate);

        } else {
            logDebug("handleTxStatusCharChanged", "Waiting for broker re-send, ignoring indication from broker for more packets.");
        }
    }

    private void updateCharNotifyState(final UUPeripheral p, BluetoothGattCharacteristic c, long connectionTimeout,
                                       final boolean setNotifications,
                                       final CharacteristicListener notifyListener,
                                       final PeripheralListener delegate) {
        // A missing characteristic counts as success so the chain in updateCharNotifications can
        // continue.
        if (c == null) {
            delegate.onComplete(p, null);
            return;
        }

        // An interrupted session ends here and the delegate is not called, so the chain above
        // stops.
        if (sessionInterrupted) {
            logDebug("updateCharNotifyState", "Session has been interrupted, aborting connection");
            endSession();
            return;
        }

        // notifyListener receives later value changes; the last listener only reports completion
        // of the notify state change.
        p.setNotifyState(c, setNotifications, connectionTimeout, notifyListener, new CharacteristicListener() {

            @Override
            public void onCharacteristicEvent(UUPeripheral p, BluetoothGattCharacteristic c, OperationResult result) {
                delegate.onComplete(p, result);
            }
        });
    }

    /**
     * Writes the database message timeout as a two-byte value before the first command. Nothing in
     * this class resets messageTimeoutSent, so the write happens once per Connection, and a
     * timeout of 0 or less skips it.
     */
    private void setMessageTimeout(final VoidDelegate delegate) {
        if (sessionInterrupted) {
            logDebug("setMessageTimeout", "Session has been interrupted, aborting connection");
            endSession();
            return;
        }

        int timeout = TRDatabase.getInstance().getBtleMessageTimeout();
        if (timeout > 0 && !vars.messageTimeoutSent) {
            byte[] timeoutData = new byte[2];
            BinaryCodec.writeShort(0, timeoutData, 0, timeout);

            Logger.debug(getClass(), "setMessageTimeout", "Sending Message Timeout: " + timeout + ", data: " + StringUtil.toHex(timeoutData));

            peripheral.writeCharacteristic(writeCharacteristic, timeoutData, sessionSummary.request.responseTimeout, new CharacteristicListener() {

                @Override
                public void onCharacteristicEvent(UUPeripheral p, BluetoothGattCharacteristic c, OperationResult error) {
                    // The flag is set and the send continues whether the write succeeded or
                    // failed.
                    vars.messageTimeoutSent = true;
                    notifyVoidDelegate(delegate);
                }
            });

        } else {
            notifyVoidDelegate(delegate);
        }
    }

    /**
     * Drops everything received for the current reply and reports an empty mask to the broker
     * through requestMissedPackets.
     */
    private void rejectReceivedPacket() {
        logDebug("rejectReceivedPacket", "\n\n\n\n ************ ERROR ERROR ****** Rejecting received packet ************ \n\n\n\n");

        receivedLength = 0;
        receivedPacketsMask = 0;

        cancelMissingPacketTimer();
        requestMissedPackets();
    }

    private void cancelMissingPacketTimer() {
        logDebug("cancelMissingPacketTimer", "Cancelling missing packet timer");
        UUTimer.cancelActiveTimer(missingPacketTimerName());
    }

    private void kickMissingPacketTimer() {
        logDebug("kickMissingPacketTimer", "Kicking missing packet timer");

        UUTimer.TimerDelegate timerDelegate = new UUTimer.TimerDelegate() {

            @Override
            public void onTimer(UUTimer timer, Object context) {
                requestMissedPackets();
            }
        };

        // Fires after 10 * 1000 = 10000 ms without a new packet and then asks the broker for the
        // missing packets.
        UUTimer.startTimer(missingPacketTimerName(), 10 * 1000, null, timerDelegate);
    }

    /**
     * Writes the current received mask to the rx status characteristic. A successful write re-arms
     * the 10 s timer, so requests repeat until a packet arrives or the timer is cancelled; a
     * failed write does not re-arm it.
     */
    private void requestMissedPackets() {
        logDebug("requestMissedPackets", "Request missed packets. Packets received so far: %d (%s), State: %s", receivedPacketsMask, StringUtil.toBinary(receivedPacketsMask), sessionState);

        sessionSummary.metrics.rxMissedPacketRequestCount++;
        byte[] statusBuffer = new byte[2];
        BinaryCodec.writeShort(0, statusBuffer, 0, receivedPacketsMask);
        logDebug("requestMissedPackets", "Set status byte to %d (%s)", receivedPacketsMask, HexUtil.describe(statusBuffer));
        peripheral.writeCharacteristicWithoutResponse(rxStatusCharacteristic, statusBuffer, sessionSummary.request.writeTimeout, new CharacteristicListener() {

            @Override
            public void onCharacteristicEvent(UUPeripheral p, BluetoothGattCharacteristic c, OperationResult error) {
                logDebug("requestMissedPackets", "Write value without response finished, error: %s", HexUtil.describe(error));

                if (error == null) {
                    kickMissingPacketTimer();
                }

            }
        });
    }

    /**
     * Final step of the connect phase: stops the connect watchdog, marks the session Connected,
     * registers it and fires the one-shot started delegate.
     */
    void notifySessionStarted() {
        if (sessionInterrupted) {
            logDebug("notifySessionStarted", "Session has been interrupted, aborting connection");
            endSession();
            return;
        }

        logDebug("notifySessionStarted", "Session Started for %s", peripheral.getName());
        // The connect watchdog only covers the connect phase; command replies are covered by the
        // receive watchdog.
        cancelConnectWatchdog();

        changeState(ConnectionState.Connected);
        addSession(this);
        // The field is cleared before the call so a delegate that installs a new started delegate
        // is not overwritten afterwards.
        SessionStartedDelegate delegate = sessionStartedDelegate;
        sessionStartedDelegate = null;
        notifySessionStartDelegate(delegate, this);
    }

    /**
     * Like the other notify helpers, any exception thrown by the delegate is caught and logged so
     * it cannot break the session's callback chain.
     */
    private static void notifySessionStartDelegate(SessionStartedDelegate delegate, Connection session) {
        try {
            if (delegate != null && session != null) {
                delegate.onSessionStarted(session);
            } else {
                logDebug("safeNotify.sessionStartDelegate", " **** WARNING **** Session Started and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logError("safeNotify.sessionStartDelegate", ex);
        }
    }

    private static void notifySessionAuthDelegate(SessionAuthenticatedDelegate delegate, Connection session) {
        try {
            if (delegate != null && session != null) {
                delegate.onSessionAuthenticated(session);
            } else {
                logDebug("safeNotify.sessionAuthenticatedDelegate", " **** WARNING **** Session Authenticated and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logError("safeNotify.sessionStartDelegate", ex);
        }
    }

    private static void notifySessionEndedDelegate(SessionEndedDelegate delegate, Connection session, TrSession sessionSummary) {
        try {
            if (delegate != null && session != null) {

                logDebug("safeNotify.sessionEndedDelegate", "Notifying session end, delegate: " + delegate.getClass().getName());
                delegate.onSessionEnded(session, sessionSummary);

            } else {

                if (delegate == null) {
                    logDebug("safeNotify.sessionEndedDelegate", " **** WARNING **** Session Ended and no delegate set! Nobody will know!!! ");
                }

                if (session == null) {
                    logDebug("safeNotify.sessionEndedDelegate", " **** WARNING **** Session Ended and session is null! How did this happen? ");
                }
            }
        } catch (Exception ex) {
            logError("safeNotify.sessionEndedDelegate", ex);
        }
    }

    private static void notifyBrokerResponseDelegate(BrokerResponseDelegate delegate, TRError error, byte[] frame) {
        try {
            if (delegate != null) {
                delegate.onResponse(error, frame);
            } else {
                logDebug("safeNotify.brokerResponseDelegate", " **** WARNING **** Broker response and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logError("safeNotify.brokerResponseDelegate", ex);
        }
    }

    private static void notifyPrepareCommandDelegate(PrepareCommandDelegate delegate, int errorCode, BrokerCommand cmd) {
        if (delegate != null) {
            try {
                delegate.onCommandPrepared(errorCode, cmd);
            } catch (Exception ex) {
                logError("safeNotify.prepareCommandDelegate", ex);
            }
        }
    }

    private static void notifyParseFrameDelegate(ParseFrameDelegate delegate, int error, byte[] frame) {
        if (delegate != null) {
            try {
                delegate.onFrameParsed(error, frame);
            } catch (Exception ex) {
                logError("safeNotify.parseFrameDelegate", ex);
            }
        }
    }

    private static void notifyBrokerErrorDelegate(BrokerErrorDelegate delegate, int error) {
        if (delegate != null) {
            try {
                delegate.onComplete(error);
            } catch (Exception ex) {
                logError("safeNotify.brokerErrorDelegate", ex);
            }
        }
    }

    private static void notifyErrorDelegate(ErrorDelegate delegate, TRError error) {
        if (delegate != null) {
            try {
                delegate.onComplete(error);
            } catch (Exception ex) {
                logError("safeNotify.errorDelegate", ex);
            }
        }
    }

    private static void notifyBrokerFrameDelegate(BrokerFrameResponseDelegate delegate, int errorCode, byte[] frame) {
        if (delegate != null) {
            try {
                delegate.onResponse(errorCode, frame);
            } catch (Exception ex) {
                logError("safeNotify.brokerFrameResponseDelegate", ex);
            }
        }
    }

    private static void notifyVoidDelegate(VoidDelegate delegate) {
        if (delegate != null) {
            try {
                delegate.onComplete();
            } catch (Exception ex) {
                logError("safeNotify.voidDelegate", ex);
            }
        }
    }

    private static void notifyInterruptDelegate(InterruptCompleteDelegate delegate, Connection session) {
        if (delegate != null) {
            try {
                delegate.onInterruptComplete(session);
            } catch (Exception ex) {
                logError("safeNotify.interruptCompleteDelegate", ex);
            }
        }
    }

    private static void notifyDeviceActionDelegate(DeviceActionDelegate delegate, TRDevice device, TRError error) {
        if (delegate != null) {
            try {
                delegate.onComplete(device, error);
            } catch (Exception ex) {
                logError("safeNotify.deviceActionDelegate", ex);
            }
        }
    }

    /**
     * Keeps an exit code already set. Otherwise it maps the protocol state: a drop while
     * Connected, Authenticating or Authenticated gives 39447; a drop during connect, discovery or
     * notification setup gives 39457 for a timeout and 39471 otherwise.
     */
    private int errorFromDisconnect(TrSession summary) {
        int errorCode = summary.exitCode;
        if (summary.exitCode != 0) {
            logDebug("errorFromDisconnect", "Error code already set to 0x%X upon disconnect", errorCode);
            return errorCode;
        }

        switch (sessionState) {
            case Connected:
            case Authenticating:
            case Authenticated:
                errorCode = 39447;
                break;

            case Disconnected:
            case Connecting:
            case ServiceDiscovery:
            case CharNotificationSetup:
                // For example, a timeout result while in ServiceDiscovery gives 39457, and any
                // other disconnect result there gives 39471.
                if (summary.disconnectError != null && summary.disconnectError.getCode() == ResultCode.Timeout) {
                    errorCode = 39457;
                } else {
                    errorCode = 39471;
                }
                break;
            // Other states, such as WaitForRestart, ClosingConnection and the teardown states,
            // leave the code at 0.
            default:
                break;
        }

        return errorCode;
    }

    /**
     * Marks the end of authentication and fires the one-shot authenticated delegate, which decides
     * the next flow.
     */
    private void notifySessionAuthenticated() {
        changeState(ConnectionState.Authenticated);

        sessionSummary.metrics.authenticationFinished();
        SessionAuthenticatedDelegate delegate = sessionAuthenticatedDelegate;
        sessionAuthenticatedDelegate = null;
        notifySessionAuthDelegate(delegate, this);
    }

    /**
     * Reports the end of the session once: the registry check makes later calls, for example from
     * both disconnectFromBroker and onDisconnected, return early. It saves the tracking record,
     * unregisters, releases the lock, then notifies the ended delegate and lastly the interrupt
     * delegate.
     */
    private void notifySessionEnded(String method) {
        if (sessionFor(peripheral) == null) {
            logDebug("notifySessionEnded." + method, "Session has already ended, nothing to do.");
            return;
        }

        // Clean up
        cancelMissingPacketTimer();
        cancelConnectWatchdog();

        // The exit code passes through adjustErrorCode, so a fired watchdog or an interrupt
        // overrides the code recorded by the session.
        int exitCode = sessionSummary.exitCode;
        sessionSummary.exitCode = adjustErrorCode(sessionSummary.exitCode);
        logDebug("notifySessionEnded." + method, "Session summary exit code changed from %X to %X", exitCode, sessionSummary.exitCode);

        sessionSummary.end();

        logDebug("notifySessionEnded." + method, "Session Ended for %s, currentState: %s, exitCode: 0x%X, disconnectError: %s",
                peripheral.getName(), sessionState, sessionSummary.exitCode, HexUtil.describe(sessionSummary.disconnectError));

        // A session with a host session id is recorded as the end of that host session, whatever
        // operation it ran.
        if (!StringUtil.isEmpty(sessionSummary.hostSessionId)) {
            sessionSummary.operation = HostSessionOperation.EndHostSession;
        }

        sessionSummary.prepareForSave();
        TRDatabase.getInstance().saveTracking(sessionSummary);

        // Removed before notifying, so the ended delegate can start a new session on this
        // peripheral through the registry; sessionState is left as it is and doConnect resyncs it.
        removeSession(this);

        SessionEndedDelegate delegate = sessionEndedDelegate;
        sessionEndedDelegate = null;
        sessionLocked = false;

        // Timers of the peripheral are cancelled before the delegates run, so timers they start
        // are not affected.
        peripheral.cancelAllTimers();
        notifySessionEndedDelegate(delegate, this, sessionSummary);

        InterruptCompleteDelegate interruptDelegate = this.interruptDelegate;
        this.interruptDelegate = null;
        notifyInterruptDelegate(interruptDelegate, this);
    }

    private void completeBrokerResponse(TRError error, byte[] rxFrame) {
        // The frame is fully received, stop the receive watchdog and
        // notify the delegate with the completed frame
        stopReceiveWatchdog();

        // Cleared before notifying, so the callback can send the next command without hitting the
        // in-flight check in sendBrokerCommand.
        BrokerResponseDelegate delegate = brokerResponseDelegateHolder;
        brokerResponseDelegateHolder = null;

        notifyBrokerResponseDelegate(delegate, error, rxFrame);
    }

    /**
     * Waits connectionAttempts * 500 ms before reconnecting; for example, after 3 attempts the
     * delay is 1500 ms.
     */
    private void restartSession(final String method) {
        changeState(ConnectionState.WaitForRestart);

        long timerDelay = sessionSummary.metrics.connectionAttempts * 500;
        logDebug("restartSession." + method, "Kicking restart timer with delay %d", timerDelay);
        UUTimer.TimerDelegate restartDelegate = new UUTimer.TimerDelegate() {

            @Override
            public void onTimer(UUTimer sender, Object context) {
                logDebug("restartSession." + method, "Restarting session");
                // Restarting with the same request keeps the summary and skips the prerequisite
                // check and watchdog setup.
                doConnect(sessionSummary.request, true);
            }
        };

        UUTimer.startTimer(restartTimerName(), timerDelay, null, restartDelegate);
    }

    private boolean shouldRestartSession(final String method) {
        // Checked first, so the attempt limit applies even to connection failures.
        if (sessionSummary.metrics.connectionAttempts >= sessionSummary.request.maxConnectionAttempts) {
            logDebug("shouldRestartSession." + method, "Max connection attempts reached, skipping session restart, state %s", sessionState);
            return false;
        }

        if (sessionInterrupted) {
            logDebug("shouldRestartSession." + method, "Session interrupted, restart not allowed");
            return false;
        }

        // Only a failed connection allows a restart
        TRFrameworkError frameworkError = TRError.frameworkErrorFromCode(sessionSummary.exitCode);
        // Only exit codes whose framework error is a device connection failure allow a restart;
        // all other codes end the session.
        switch (frameworkError) {

            case TRFrameworkErrorDeviceConnectionFailure:
                logDebug("shouldRestartSession." + method, "Session failed to connect, allowing restart");
                return true;
            default:
                logDebug("shouldRestartSession." + method, "Session ended with error: %X, restart not allowed", sessionSummary.exitCode);
                return false;
        }
    }

    /**
     * Keeps the frame for resends, makes sure the message timeout has been written, then sends all
     * packets.
     */
    private void sendFrame(byte[] frame) {
        byte[] data = ByteArrayUtils.copy(frame);

        // Hold on to the frame to send
        cancelMissingPacketTimer();
        // The missing packet timer is cancelled before the buffer changes so a pending request for
        // the previous exchange does not fire during the new one.
        encryptedCommandBuffer = data;
        setMessageTimeout(new VoidDelegate() {
            @Override
            public void onComplete() {
                sendNextBytes(false, 0);
            }
        });
    }

    /**
     * Splits encryptedCommandBuffer into packets of up to 18 payload bytes, each with a two-byte
     * header. When resending, only packets whose bit is clear in the broker's mask are rebuilt;
     * for example, mask 0b101 with three packets resends only packet 1.
     */
    private void sendNextBytes(boolean sendMissingPackets, int receivedBitMask) {
        // For a 45-byte frame: 45 / 18 = 2 full packets and a remainder of 9, so the last index is
        // 2. A 36-byte frame gives last index 1, and an empty frame gives -1, so no packet is
        // sent.
        int fullPacketCount = encryptedCommandBuffer.length / 18;
        int lastPacketIndex = encryptedCommandBuffer.length % 18 == 0 ? fullPacketCount - 1 : fullPacketCount;

        if (sendMissingPackets) {
            logDebug("sendNextBytes", "Re-sending over packets due to packets lost. Packets received by box: %d (%s)", receivedBitMask, StringUtil.toBinary(receivedBitMask));
        }

        ArrayList<byte[]> bytes = new ArrayList<>();

        for (int i = 0; i <= lastPacketIndex; i++) {
            // A set bit means the broker already holds that packet.
            if (sendMissingPackets && (receivedBitMask & (1 << i)) != 0) {
                continue;
            }

            // The first header byte holds the low 8 bits of the total frame length; for 45 bytes
            // this is 0x2D in every packet.
            int lblength = encryptedCommandBuffer.length & 0xFF;

            // High nibble of the length combined with the packet index
            int hblength = encryptedCommandBuffer.length >> 8 & 0x0F | i << 4;

            // The second header byte puts length bits 8 to 11 in its low nibble and the packet
            // index in its high nibble; packet 2 of a 45-byte frame gets 0x20. Index values above
            // 15 do not fit the nibble.
            int payloadLen = i * 18;
            // Every packet carries 18 bytes except the last, which carries the rest: 9 bytes for
            // packet 2 of a 45-byte frame.
            int txBufferLen = encryptedCommandBuffer.length > ((i + 1) * 18) ? 18 : encryptedCommandBuffer.length - payloadLen;

            byte[] bytesToSend = new byte[txBufferLen + 2];  // 2 bytes to encode the length, on top of the payloadLength

            BinaryCodec.writeUnsignedByte(bytesToSend, 0, lblength);
            BinaryCodec.writeUnsignedByte(bytesToSend, 1, hblength);

            BinaryCodec.copyBytes(encryptedCommandBuffer, payloadLen, bytesToSend, 2, txBufferLen);

            logDebug("sendNextBytes", "Sending next bytes: %s", HexUtil.describe(bytesToSend));
            bytes.add(bytesToSend);

            if (sendMissingPackets) {
                sessionSummary.metrics.txRetryPackets++;
            } else {
                sessionSummary.metrics.txTotalPackets++;
            }
        }

        // A new send starts a new reply, so the receive state is reset before packets go out.
        receivedLength = 0;
        receivedPacketsMask = 0;

        // The timer is armed before transmission so that a reply which never arrives still leads
        // to a missed-packet request after 10 s.
        kickMissingPacketTimer();
        transmitPackets(bytes);
    }

    /**
     * Writes packets strictly one after another: the next write starts from the callback of the
     * previous one. A failed write stops the loop and leaves the remaining packets unsent.
     */
    private void transmitPackets(final ArrayList<byte[]> packets) {
        if (sessionInterrupted) {
            logDebug("transmitPackets", "Session has been interrupted, aborting send.");
            endSession();
            return;
        }

        if (packets.size() > 0) {
            peripheral.writeCharacteristicWithoutResponse(commandCharacteristic, packets.get(0), sessionSummary.request.writeTimeout, new CharacteristicListener() {

                @Override
                public void onCharacteristicEvent(UUPeripheral p, BluetoothGattCharacteristic c, OperationResult error) {
                    if (error == null) {
                        // Removing the head of the shared list lets each recursive call send the
                        // next packet.
                        packets.remove(0);
                        transmitPackets(packets);
                    }
                }
            });
        }
    }

    /**
     * Places one reply packet into receiveBuffer by its index and completes the response when
     * every expected packet has arrived; malformed or out-of-range packets reset the reply and ask
     * for a resend.
     */
    private void receiveNextBytes(byte[] src) {
        if (src == null || src.length < 2) {
            logDebug("receiveNextBytes", "Rejecting packet because it is shorter than the packet header: %s", HexUtil.describe(src));
            rejectReceivedPacket();
            return;
        }

        int srcLen = src.length;
        // Inverse of the send header: bytes 0x2D and 0x20 give length 45 and index 2.
        int txBufferLength = (src[0] & 0xFF) + ((src[1] & 0x0F) << 8);

        int index = (src[1] & 0xF0) >> 4;

        // Replies longer than 320 bytes are rejected, still counted as received packets.
        if (txBufferLength > 320) {
            logDebug("receiveNextBytes", "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the command length over the defined max frame length. Got %d, max is %d \n\n\n\n", txBufferLength, 320);
            sessionSummary.metrics.rxTotalPackets++;
            rejectReceivedPacket();
            return;
        }

        // packetsToReceive
        int totalBytesExpected = txBufferLength;

        // The integer division happens before widening to double. A 45-byte frame gives 45/18 = 2,
        // the remainder 9 adds one, so 3 packets are expected and the mask is 2^3 - 1 = 0b111.
        double numberOfPackets = totalBytesExpected / 18;
        int remainder = totalBytesExpected % 18;
        if (remainder != 0) {
            numberOfPackets++;
        }

        // Expected mask has one bit per packet: an 18-byte frame needs 1 packet and mask 1, and a
        // 36-byte frame needs 2 and mask 0b11. It is recomputed from each packet's header.
        int expectedPacketsBitMask = (int) (Math.pow(2.0, numberOfPackets) - 1);

        // Only decides whether the packet counts toward rxTotalPackets; a duplicate is still
        // copied into the buffer below.
        int hasReceivedThisPacket = (((expectedPacketsBitMask & receivedPacketsMask) >> index) & 1) == 1 ? 1 : 0;
        int prevBitMask = receivedPacketsMask;
        receivedPacketsMask = receivedPacketsMask | (1 << index);

        if (hasReceivedThisPacket == 0) {
            sessionSummary.metrics.rxTotalPackets++;
        }

        logDebug("receiveNextBytes", "\nReceivedPacketsBitMask: %d (%s)\n           PrevBitmask: %d (%s)\n ExpectedPacketBitmask: %d (%s)\n    TotalBytesExpected: %d, TotalPacketsExpected: %d, hasReceivedThisPacket: %d", receivedPacketsMask, StringUtil.toBinary(receivedPacketsMask), prevBitMask, StringUtil.toBinary(prevBitMask), expectedPacketsBitMask, StringUtil.toBinary(expectedPacketsBitMask), totalBytesExpected, (int) numberOfPackets, hasReceivedThisPacket);

        // The first packet of a reply sizes the buffer from its header; later packets reuse it.
        if (receivedLength == 0) {
            receiveBuffer = new byte[txBufferLength + 1];
        }

        // Offset 1 leaves byte 0 of the buffer free; packet 2 of a 45-byte reply lands at 2 * 18 +
        // 1 = 37 with 9 bytes, ending exactly at the buffer length 46.
        int destOffset = index * 18 + 1;
        int responseLength = srcLen - 2;

        // A payload that would run past the announced length discards the whole reply.
        if (destOffset + responseLength > receiveBuffer.length) {
            logDebug("receiveNextBytes", "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the range is out of bounds of the destination buffer. Range: %d to %d, rxBufferLength: %d\n\n\n\n", destOffset, responseLength, receiveBuffer.length);
            rejectReceivedPacket();
            return;
        }

        byte[] srcBuffer = ByteArrayUtils.subArray(src, 2, responseLength);
        BinaryCodec.copyBytes(srcBuffer, 0, receiveBuffer, destOffset, responseLength);
        receivedLength += responseLength;

        // The timer is cancelled first and re-armed below only when packets are still missing.
        cancelMissingPacketTimer();

        // Have we received all that we need to, complete the broker response, otherwise
        // reset the resend timer.
        if (receivedPacketsMask == expectedPacketsBitMask) {
            // The mask must match exactly, so a packet with an index outside the expected range
            // keeps the reply incomplete until it is rejected or resent.
            completeBrokerResponse(null, receiveBuffer);
        } else {
            kickMissingPacketTimer();
        }
    }

    private int fetchPdaEncryptionKey(long serialNumber, long systemCode) {
        // A system code of 0 returns 39677, which prepareStartConnectionCommand treats as a fallback to
        // mode 4 rather than a failure.
        if (systemCode == 0) {
            return adjustErrorCode(39677);
        }

        // No cookies for this system code and serial gives 39443, and a key that cannot be built
        // gives 39459; each return passes through adjustErrorCode, so a watchdog or interrupt can
        // replace even 0.
        ArrayList<CookieEntry> entities = TRDatabase.getInstance().getAuthenticationCookies(systemCode, serialNumber);
        if (entities == null || entities.size() == 0) {
            return adjustErrorCode(39443);
        }

        byte[] pdaKey = TRDatabase.getInstance().buildKeyFromCookies(entities);
        if (pdaKey == null) {
            return adjustErrorCode(39459);
        }

        vars.pdaEncryptionKey = pdaKey;
        return adjustErrorCode(0);
    }

    /**
     * Works in ticks of one sixteenth of a minute, that is 3.75 s. Each timestamp is turned into
     * whole ticks before subtracting, and the difference is clamped to a signed byte range of plus
     * or minus 127.
     */
    private void calculateTicksToAdjust(long frameRefTime) {
        sessionSummary.brokerTimeAdjustment = 0.0d;

        // Clock adjustment is only computed when trustKeyTime is set. Otherwise brokerTimeAdjustment
        // stays 0 and clockTicksToAdjust keeps its previous value.
        if (vars.trustKeyTime) {
            long utcPhone = sessionSummary.phoneTime;
            long utcBox = frameRefTime;

            // The second and minute differences are only used for the log line below.
            double secondsDiffExact = (utcPhone - utcBox) / 1000.0f;
            double minutesDiffExact = secondsDiffExact / 60.0;

            // For example, a phone clock 2 minutes ahead of the box gives 32 ticks, so
            // clockTicksToAdjust is 32 and brokerTimeAdjustment is 32 * 60 / 16 = 120 seconds.
            long ticksDiffExact = (long) (utcPhone / 1000.0 / 60.0 * 16.0) - (long) (utcBox / 1000.0 / 60.0 * 16.0);
            int ticksDiff = (int) ticksDiffExact;

            if (ticksDiff > 127) {
                ticksDiff = 127;
            } else if (ticksDiff < -127) {
                ticksDiff = -127;
            }

            // brokerTimeAdjustment holds seconds, not ticks: 127 ticks * 60 / 16 = 476.25 s.
            sessionSummary.brokerTimeAdjustment = (ticksDiff * 60.0f) / 16.0f;
            // The clamp above keeps the value within byte range, so the cast does not wrap.
            vars.clockTicksToAdjust = (byte) ticksDiff;

            logDebug("calculateTicksToAdjust", "utcPhone: %s, utcBox: %s, secondsDiff %f, minutesDiff: %f, ticksDiff: %d", DateTimeUtil.formatUtcIso(utcPhone), DateTimeUtil.formatUtcIso(utcBox), secondsDiffExact, minutesDiffExact, ticksDiffExact);
        }

        logDebug("calculateTicksToAdjust", "TrustKeyTime: %d, ClockTicksToAdjust: %d, self.sessionSummary.brokerTimeAdjustment %f",
                vars.trustKeyTime ? 1 : 0, vars.clockTicksToAdjust, sessionSummary.brokerTimeAdjustment);
    }

    /**
     * Encrypts a frame with the session key and vars.iv. With a frame code, byte 0 stays in clear
     * and the rest is encrypted; mode 6 turns this off, so the whole frame is encrypted.
     */
    private byte[] encryptFrame(byte[] input, boolean includeFrameCode) {
        if (vars.encryptionMode == 6) {
            includeFrameCode = false;
        }

        byte[] encrypted;

        // A frame code with no payload is returned as is, without touching the key or iv.
        if (includeFrameCode && !(input.length > 1)) {
            encrypted = input;
        } else {
            encrypted = new byte[input.length];

            int offset = 0;

            if (includeFrameCode) {
                encrypted[0] = input[0];
                offset = 1; // because of frame code
            }

            // The working key is vars.key XORed with a fixed 16-byte ASCII mask; only its first 16
            // bytes are used, so vars.key must hold at least 16 bytes.
            byte[] maskedKey = new byte[vars.key.length];
            BinaryCodec.copyBytes(vars.key, 0, maskedKey, 0, maskedKey.length);

            byte[] encKey1String = StringUtil.toBytes("Enc Key1Enc Key2");
            for (int j = 0; j < 16; j++) {
                maskedKey[j] = (byte) (maskedKey[j] ^ encKey1String[j]);
            }
            byte[] key = new byte[16];
            BinaryCodec.copyBytes(maskedKey, 0, key, 0, key.length);

            int inputLength = includeFrameCode ? input.length - 1 : input.length;
            byte[] usedInput = new byte[inputLength];
            BinaryCodec.copyBytes(input, offset, usedInput, 0, usedInput.length);

            String ivBefore = StringUtil.toHex(vars.iv);
            // vars.iv is shared by both directions and starts as a copy of the nonce from the
            // start connection reply.
            byte[] encryptedData = CryptoHelper.keystreamEncrypt(key, vars.iv, usedInput, usedInput.length);

            logDebug("encryptFrame", "key: %s, ivBefore: %s, ivAfter: %s, plain: %s, encrypted: %s", StringUtil.toHex(key), ivBefore, StringUtil.toHex(vars.iv), StringUtil.toHex(usedInput), StringUtil.toHex(encryptedData));

            BinaryCodec.copyBytes(encryptedData, 0, encrypted, offset, encryptedData.length);
        }
        return encrypted;
    }

    /**
     * Decrypts a reply body. In mode 4 it goes through encryptFrame with the same frame code
     * handling; otherwise the whole input is decrypted and includeFrameCode is ignored. Input of
     * one byte or less is returned unchanged.
     */
    private byte[] decryptFrame(byte[] input, boolean includeFrameCode) {
        if (input == null) {
            return null;
        }

        if (vars.encryptionMode == 4) {
            return encryptFrame(input, includeFrameCode);
        }

        byte[] decrypted;
        if (!(input.length > 1)) {
            decrypted = input;
        } else {
            decrypted = new byte[input.length];

            // Builds the working key exactly as encryptFrame does, so both directions use the same
            // key.
            byte[] maskedKey = new byte[vars.key.length];
            BinaryCodec.copyBytes(vars.key, 0, maskedKey, 0, maskedKey.length);

            byte[] encKey1String = StringUtil.toBytes("Enc Key1Enc Key2");
            for (int j = 0; j < 16; j++) {
                maskedKey[j] = (byte) (maskedKey[j] ^ encKey1String[j]);
            }
            byte[] key = new byte[16];
            BinaryCodec.copyBytes(maskedKey, 0, key, 0, key.length);

            byte[] dataToDecrypt = new byte[input.length];
            BinaryCodec.copyBytes(input, 0, dataToDecrypt, 0, dataToDecrypt.length);

            String ivBefore = StringUtil.toHex(vars.iv);
            byte[] decryptedData = CryptoHelper.keystreamDecrypt(key, vars.iv, dataToDecrypt, dataToDecrypt.length);
            logDebug("decryptFrame", "key: %s, ivBefore: %s, ivAfter: %s, encrypted: %s, decrypted: %s",
                    StringUtil.toHex(key), ivBefore, StringUtil.toHex(vars.iv), StringUtil.toHex(dataToDecrypt), StringUtil.toHex(decryptedData));

            BinaryCodec.copyBytes(decryptedData, 0, decrypted, 0, decryptedData.length);
        }

        return decrypted;
    }

    /**
     * encryptionActive is set by parseStartConnectionReply in mode 6 and by
     * parseSendConfigurationReply in mode 4, so the start connection command goes out before
     * either point and, in mode 4, identity and configuration as well.
     */
    private byte[] prepareEncryptedFrame(byte[] txBuffer) {
        byte[] cmdToSend;
        if (!vars.encryptionActive) {
            logDebug("prepareEncryptedFrame", "Non-encrypted TX: %s", HexUtil.describe(txBuffer));
            cmdToSend = txBuffer;
        } else {
            logDebug("prepareEncryptedFrame", "Pre-encrypted TX: %s", HexUtil.describe(txBuffer));
            // Outgoing frames keep their command byte in clear unless mode 6 is active.
            cmdToSend = encryptFrame(txBuffer, true);
        }

        return cmdToSend;
    }

    /**
     * Builds the StartConnection command. It tries mode 6 and falls back to mode 4 when the system
     * code is missing or any key has the wrong length; mode 6 adds the encrypted KPin and the PDA
     * encryption key to the payload.
     */
    private void prepareStartConnectionCommand(final PrepareCommandDelegate delegate) {
        long serialNumber = peripheral.getSerialNumber();
        long systemCode = peripheral.getProductCode();

        // If a watchdog or interrupt flag is set, fetchPdaEncryptionKey returns the override code instead
        // of 39677. The mode 4 fallback is then skipped and the command fails.
        int errorCode = fetchPdaEncryptionKey(serialNumber, systemCode);
        // 39677 is the only non-zero code treated as a fallback; every other non-zero code fails
        // the command.
        if (errorCode == 39677) {
            logDebug("prepareStartConnectionCommand", "System code not available from advertisement, can't use fully encrypted mode");
            vars.encryptionMode = 4;
            vars.key = null;
        } else if (errorCode != 0) {
            notifyPrepareCommandDelegate(delegate, errorCode, null);
            return;
        }

        // Mode 6 needs a 16-byte KPin token, an 18-byte PDA key and, if present, a 16-byte
        // encrypted KPin; each check can drop the mode to 4.
        if (vars.encryptionMode == 6) {
            vars.key = TRDatabase.getInstance().getKpinToken();

            if (vars.key.length != 16) {
                logDebug("prepareStartConnectionCommand", "KPin is not 16 bytes, can't use fully encrypted mode");
                vars.encryptionMode = 4;
                vars.key = null;
            }

            if (vars.pdaEncryptionKey.length != 18) {
                logDebug("prepareStartConnectionCommand", "PDA Encryption key is not 18 bytes, can't use fully encrypted mode");
                vars.encryptionMode = 4;
                vars.key = null;
            }

            if (vars.encryptionMode == 6) {
                vars.encryptedKPin = TRDatabase.getInstance().getEncryptedKpin();

                if (vars.encryptedKPin != null && vars.encryptedKPin.length != 16) {
                    logDebug("prepareStartConnectionCommand", "Encrypted KPin is not 16 bytes, can't use fully encrypted mode");
                    vars.encryptionMode = 4;
                    vars.key = null;
                }
            }
        }

        // The payload starts with the chosen mode so the broker knows which layout follows.
        BrokerCommand cmd = new BrokerCommand(CommandId.StartConnection);
        cmd.writeInt(vars.encryptionMode);

        if (vars.encryptionMode == 6) {
            logDebug("prepareStartConnectionCommand", "Decrypted KPin: %s", HexUtil.describe(vars.key));
            logDebug("prepareStartConnectionCommand", "Encrypted KPin: %s", HexUtil.describe(vars.encryptedKPin));
            logDebug("prepareStartConnectionCommand", "PDAEncryptionKey: %s", HexUtil.describe(vars.pdaEncryptionKey));
            cmd.writeBytes(vars.encryptedKPin);
            cmd.writeBytes(vars.pdaEncryptionKey);
        }

        notifyPrepareCommandDelegate(delegate, 0, cmd);
    }

    private void prepareSendIdentity(final PrepareCommandDelegate delegate) {
        // Identity comes from cookie slot 0; a missing cookie fails with 39435.
        byte[] identity = TRDatabase.getInstance().getCookieData(0);
        if (identity == null) {
            notifyPrepareCommandDelegate(delegate, 39435, null);
            return;
        }

        BrokerCommand cmd = new BrokerCommand(CommandId.SendIdentity);
        cmd.writeBytes(identity);

        notifyPrepareCommandDelegate(delegate, 0, cmd);
    }

    /**
     * Builds SendConfiguration from cookie slot 1 followed by the PDA encryption key.
     */
    private void prepareSendConfiguration(final PrepareCommandDelegate delegate) {
        byte[] configuration = TRDatabase.getInstance().getCookieData(1);
        if (configuration == null) {
            notifyPrepareCommandDelegate(delegate, 39435, null);
            return;
        }

        // The key is fetched again with the serial number and system code from the start
        // connection reply, so a mode 4 fallback caused by a missing advertised system code can
        // still get a key here.
        if (vars.accessCookies != null) {
            int errorCode = fetchPdaEncryptionKey(sessionSummary.serialNumber, sessionSummary.systemCode);
            if (errorCode != 0) {
                notifyPrepareCommandDelegate(delegate, errorCode, null);
                return;
            }
        }

        BrokerCommand cmd = new BrokerCommand(CommandId.SendConfiguration);
        cmd.writeBytes(configuration);
        cmd.writeBytes(vars.pdaEncryptionKey);

        notifyPrepareCommandDelegate(delegate, 0, cmd);
    }

    /**
     * The pin is masked with the nonce from the start reply and the current key; the result is
     * cached in vars.encryptedCode.
     */
    private int encryptPinCode() {
        vars.encryptedCode = CryptoHelper.computeMask(vars.nonce, vars.key, vars.pinCode);
        return adjustErrorCode(0);
    }

    /**
     * Payload layout: the masked pin code, four zero bytes, then the one-byte clock tick
     * adjustment from calculateTicksToAdjust.
     */
    private void prepareObtainKeyCommand(final PrepareCommandDelegate delegate) {
        logDebug("prepareObtainKeyCommand", "vars.encryptedCode: %s, vars.clockTicksToAdjust: %d", HexUtil.describe(vars.encryptedCode), vars.clockTicksToAdjust);
        // An already computed code is reused rather than recomputed.
        if (vars.encryptedCode == null) {
            int errorCode = encryptPinCode();
            if (errorCode != 0) {
                notifyPrepareCommandDelegate(delegate, errorCode, null);
                return;
            }
        }

        BrokerCommand cmd = new BrokerCommand(CommandId.ObtainKey);
        cmd.writeBytes(vars.encryptedCode);
        cmd.writeBytes(new byte[4]);
        cmd.writeByte(vars.clockTicksToAdjust);

        notifyPrepareCommandDelegate(delegate, 0, cmd);
    }

    private BrokerCommand buildVerifyCommand() {
        BrokerCommand cmd = new BrokerCommand(CommandId.ObtainKeyAuthorize);
        // Only the first access cookie is sent; authenticate stores exactly one.
        cmd.writeBytes(vars.accessCookies.get(0));

        return cmd;
    }

    private BrokerCommand buildExecuteCommand() {
        return new BrokerCommand(CommandId.ObtainKeyExecute);
    }

    private BrokerCommand buildCloseCommand() {
        return new BrokerCommand(CommandId.CloseConnection);
    }

    private BrokerCommand buildRtcCookieCommand() {
        // The time in session is only logged; the command is the downloaded cookie as received.
        long timeInSession = System.currentTimeMillis() - sessionSummary.brokerTime;
        logDebug("prepareProgramDeviceRtcCookie", "Time in session: %d", timeInSession);

        return new BrokerCommand(vars.rtcCookie);
    }

    /**
     * Checks a decrypted reply whose byte 0 is the command id and byte 1 a status. Null gives
     * 39441, fewer than 2 bytes gives 39426, and an unexpected id gives 39427.
     */
    private int adjustErrorCode(byte[] responseData) {
        if (responseData == null) {
            return adjustErrorCode(39441);
        }

        if (responseData.length < 2) {
            return adjustErrorCode(39426);
        }

        int cmd = BinaryCodec.readUnsignedByte(responseData, 0);
        if (cmd != vars.currentCommand.commandId && cmd != vars.currentCommand.ackErrorId) {
            return adjustErrorCode(39427);
        }

        int errorCode = BinaryCodec.readUnsignedByte(responseData, 1);

        // Only the ack-error id carries an error, for example status 5 gives 36869; this result
        // skips the watchdog and interrupt override. The command's own id with a non-zero status
        // counts as success.
        if (cmd == vars.currentCommand.ackErrorId && errorCode != 0) {
            return 36864 + errorCode;
        } else {
            return adjustErrorCode(0);
        }
    }

    private byte[] decryptReply(byte[] frame) {
        byte[] data = null;

        if (frame != null) {
            // Drops byte 0 of receiveBuffer, which no packet writes, then decrypts when encryption
            // is active.
            data = ByteArrayUtils.subArray(frame, 1, frame.length - 1);

            if (data != null) {
                logDebug("decryptFrame", "RX: %s", HexUtil.describe(frame));

                if (vars.encryptionActive) {
                    data = decryptFrame(data, true);
                }
            }
        }

        return data;
    }

    private void handleReply(byte[] frame, ParseFrameDelegate delegate) {
        // The error check runs on the decrypted data, so the command id is compared after
        // decryption.
        byte[] data = decryptReply(frame);
        int error = adjustErrorCode(data);
        notifyParseFrameDelegate(delegate, error, data);

    }

    /**
     * Reads the start connection reply and sets up the session: broker identity, clock, nonce and
     * iv. The layout covers offsets 0 to 49, so fewer than 50 bytes is rejected with 39426.
     */
    private int parseStartConnectionReply(byte[] frame) {
        if (frame == null) {
            logDebug("parseStartConnectionReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return adjustErrorCode(39679);
        }

        if (frame.length < 50) {
            logDebug("parseStartConnectionReply", "Start connection reply is too short: %d bytes", frame.length);
            return adjustErrorCode(39426);
        }

        sessionSummary.brokerType = (short) BinaryCodec.readUnsignedByte(frame, 2);
        sessionSummary.hardwareVersion = (short) BinaryCodec.readUnsignedByte(frame, 3);
        sessionSummary.firmwareVersion = (short) BinaryCodec.readUnsignedByte(frame, 4);
        // Serial number at offsets 5 to 8 and system code at 9 to 12, as unsigned 32-bit values.
        sessionSummary.serialNumber = BinaryCodec.readUnsignedInt(1, frame, 5);
        sessionSummary.systemCode = BinaryCodec.readUnsignedInt(1, frame, 9);

        sessionSummary.machineId = BinaryCodec.readShort(1, frame, 13);
        sessionSummary.businessId = BinaryCodec.readShort(1, frame, 15);

        sessionSummary.brokerTime = BinaryCodec.readDateTime(frame, 17);
        // The 11 time bytes at offsets 23 to 33 are kept; firmware 4 and later reads a timestamp
        // from their offset 7.
        sessionSummary.timeData = ByteArrayUtils.subArray(frame, 23, 11);

        logDebug("decryptFrame", "SerialNumber: %d, FWVersion: %d", sessionSummary.serialNumber, sessionSummary.firmwareVersion);
        if (sessionSummary.firmwareVersion >= 4) {

            long boxDateTime = BinaryCodec.readTimestamp(sessionSummary.timeData, 7);
            logDebug("decryptFrame", "\n\nOLD TIME: %s\n\nNEW TIME: %s\n\n", DateTimeUtil.formatUtcIso(sessionSummary.brokerTime), DateTimeUtil.formatUtcIso(boxDateTime));
            sessionSummary.brokerTime = boxDateTime;
        }

        // The 16-byte nonce at offsets 34 to 49 feeds pin masking, server RTC requests and the iv.
        vars.nonce = ByteArrayUtils.subArray(frame, 34, 16);
        // The iv starts as a separate array so that changes to it do not alter vars.nonce.
        vars.iv = ByteArrayUtils.copy(vars.nonce);
        // Phone time is taken after the broker time is read, and calculateTicksToAdjust compares
        // the two.
        sessionSummary.phoneTime = System.currentTimeMillis();

        // Clears any RTC cookie from an earlier session so updateRtcFlow downloads a fresh one for
        // this nonce.
        vars.rtcCookie = null;
        vars.rtcUtcTicks = 0;

        calculateTicksToAdjust(sessionSummary.brokerTime);

        if (vars.encryptionMode == 6) {
            vars.encryptionActive = true;
        }

        return adjustErrorCode(0);
    }

    /**
     * Reads the KPin address from bytes 2 to 5 of the reply and loads the matching key, which is
     * used by later encryption and pin masking.
     */
    private int parseSendConfigurationReply(byte[] frame) {
        if (frame == null) {
            logDebug("parseStartConnectionReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return adjustErrorCode(39679);
        }

        if (frame.length < 6) {
            logDebug("parseSendConfigurationReply", "Send configuration reply is too short: %d bytes", frame.length);
            return adjustErrorCode(39426);
        }

        // In mode 4 encryption starts here, so later commands such as obtain key are encrypted.
        if (vars.encryptionMode == 4) {
            vars.encryptionActive = true;
        }

        vars.kPinAddress = BinaryCodec.readUnsignedInt(1, frame, 2);

        vars.key = TRDatabase.getInstance().getKpinForAddress(vars.kPinAddress);

        logDebug("parseSendConfigurationReply", "kPinAddress: 0x%x", vars.kPinAddress);

        return adjustErrorCode(0);
    }

    /**
     * Reads optional reference time fields: with 8 or more bytes a date time at offset 2, and with
     * 12 or more a timestamp at offset 8 that replaces it. A 10-byte reply sets only the date
     * time.
     */
    private int parseObtainKeyExecute(byte[] frame) {
        if (frame == null) {
            logDebug("parseStartConnectionReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return adjustErrorCode(39679);
        }
        sessionSummary.brokerReferenceTime = 0;

        int timeBytesLen = frame.length - 2;
        if (timeBytesLen >= 6) {
            sessionSummary.brokerReferenceTime = BinaryCodec.readDateTime(frame, 2);

            int fullBytesLen = frame.length - 8;
            if (fullBytesLen >= 4) {
                sessionSummary.brokerReferenceTime = BinaryCodec.readTimestamp(frame, 8);
            }
        }

        logDebug("parseObtainKeyExecute", "Broker Reference Time: %s", DateTimeUtil.formatUtcIso(sessionSummary.brokerReferenceTime));
        return adjustErrorCode(0);
    }

    private void sendHostCommand(final byte[] cmd, BrokerResponseDelegate delegate) {
        // The delegate is stored before sending, so a reply cannot arrive while the holder is
        // still empty.
        brokerResponseDelegateHolder = delegate;
        sendFrame(cmd);
        // The watchdog starts after sendFrame returns and covers the message timeout write, every
        // packet and the reply.
        startReceiveWatchdog();
    }

    /**
     * Fires after responseTimeout ms without a complete reply; it marks the watchdog as fired and
     * interrupts, which disconnects even after interruptible is cleared.
     */
    private void startReceiveWatchdog() {
        receiveWatchdogFired = false;
        UUTimer.TimerDelegate timerDelegate = new UUTimer.TimerDelegate() {

            @Override
            public void onTimer(UUTimer sender, Object context) {
                receiveWatchdogFired = true;
                interrupt(new InterruptCompleteDelegate() {

                    @Override
                    public void onInterruptComplete(Connection session) {
                        logDebug("receiveWatchdogTimer.onTimer", "Interrupt has finished for a receive watchdog timeout.");
                    }
                });
            }
        };

        // completeBrokerResponse cancels this timer by name once a reply is complete.
        UUTimer.startTimer(receiveWatchdogName(), sessionSummary.request.responseTimeout, null, timerDelegate);
    }

    private void stopReceiveWatchdog() {
        UUTimer.cancelActiveTimer(receiveWatchdogName());
    }

    /**
     * Limits the whole connect phase, including restarts, to connectWatchdogTimeout ms;
     * notifySessionStarted and notifySessionEnded cancel it.
     */
    private void startConnectWatchdog() {
        connectWatchdogFired = false;
        UUTimer.TimerDelegate timerDelegate = new UUTimer.TimerDelegate() {

            @Override
            public void onTimer(UUTimer sender, Object context) {
                connectWatchdogFired = true;
                interrupt(new InterruptCompleteDelegate() {

                    @Override
                    public void onInterruptComplete(Connection session) {
                        logDebug("connectWatchdogTimer.onTimer", "Interrupt has finished for a connect watchdog timeout.");
                    }
                });
            }
        };

        UUTimer.startTimer(connectWatchdogName(), sessionSummary.request.connectWatchdogTimeout, null, timerDelegate);
    }

    private void cancelConnectWatchdog() {
        UUTimer.cancelActiveTimer(connectWatchdogName());
    }

    // Broker Command

    private void sendBrokerCommand(final BrokerCommand cmd, final BrokerFrameResponseDelegate delegate) {
        if (cmd == null) {
            logDebug("sendBrokerCommand", " ******** COMMAND IS NULL!!! This is a developer error! ******** ");
            notifyBrokerFrameDelegate(delegate, 39679, null);
            return;
        }

        // Only one command can be in flight per Connection.
        if (brokerResponseDelegateHolder != null) {
            notifyBrokerFrameDelegate(delegate, 39462, null);
            return;
        }

        sessionSummary.metrics.commandStarted();
        // Kept so that adjustErrorCode can check the reply's command id and saveObtainKeyRecord
        // can tell which command finished.
        vars.currentCommand = cmd;

        // CloseConnection is left out so the summary keeps the last meaningful command.
        if (vars.currentCommand.commandId != CommandId.CloseConnection.code) {
            sessionSummary.lastCommand = vars.currentCommand.commandId;
        }

        BrokerResponseDelegate brokerDelegate = new BrokerResponseDelegate() {

            @Override
            public void onResponse(TRError errorObject, byte[] frame) {
                // A transport error is reported as 39428 without parsing the frame.
                if (errorObject != null) {
                    sessionSummary.metrics.commandFinished();
                    notifyBrokerFrameDelegate(delegate, 39428, null);
                } else {
                    handleReply(frame, new ParseFrameDelegate() {

                        @Override
                        public void onFrameParsed(int error, byte[] frame) {
                            sessionSummary.metrics.commandFinished();
                            notifyBrokerFrameDelegate(delegate, error, frame);
                        }
                    });
                }
            }
        };

        // The frame is built and encrypted now, using the encryption state at the moment of
        // sending.
        sendHostCommand(prepareEncryptedFrame(cmd.toByteArray()), brokerDelegate);
    }

    private void sendCommandWithError(BrokerCommand cmd, final BrokerErrorDelegate delegate) {
        // Keeps only the error code of the reply; the frame is discarded.
        sendBrokerCommand(cmd, new BrokerFrameResponseDelegate() {

            @Override
            public void onResponse(int errorCode, byte[] frame) {
                notifyBrokerErrorDelegate(delegate, errorCode);
            }
        });
    }

    // Broker Command Chain

    private void startSession(final BrokerErrorDelegate delegate) {
        // Each start tries the fully encrypted mode first, and prepareStartConnectionCommand may
        // lower it.
        vars.encryptionMode = 6;

        prepareStartConnectionCommand(new PrepareCommandDelegate() {

            @Override
            public void onCommandPrepared(int errorCode, BrokerCommand cmd) {
                if (errorCode != 0) {
                    notifyBrokerErrorDelegate(delegate, errorCode);
                    return;
                }

                sendBrokerCommand(cmd, new BrokerFrameResponseDelegate() {

                    @Override
                    public void onResponse(int errorCode, byte[] frame) {
                        if (errorCode != 0) {
                            notifyBrokerErrorDelegate(delegate, errorCode);
                            return;
                        }

                        // A success status still fails if the reply cannot be parsed, for example
                        // when it is too short.
                        errorCode = parseStartConnectionReply(frame);
                        notifyBrokerErrorDelegate(delegate, errorCode);
                    }
                });
            }
        });
    }

    private void sendIdentity(final BrokerErrorDelegate delegate) {
        prepareSendIdentity(new PrepareCommandDelegate() {

            @Override
            public void onCommandPrepared(int errorCode, BrokerCommand cmd) {
                if (errorCode != 0) {
                    notifyBrokerErrorDelegate(delegate, errorCode);
                    return;
                }

                sendCommandWithError(cmd, delegate);
            }
        });
    }

    private void sendConfiguration(final BrokerErrorDelegate delegate) {
        prepareSendConfiguration(new PrepareCommandDelegate() {

            @Override
            public void onCommandPrepared(int errorCode, BrokerCommand cmd) {
                if (errorCode != 0) {
                    notifyBrokerErrorDelegate(delegate, errorCode);
                    return;
                }

                sendBrokerCommand(cmd, new BrokerFrameResponseDelegate() {

                    @Override
                    public void onResponse(int errorCode, byte[] frame) {
                        if (errorCode != 0) {
                            notifyBrokerErrorDelegate(delegate, errorCode);
                            return;
                        }

                        errorCode = parseSendConfigurationReply(frame);
                        notifyBrokerErrorDelegate(delegate, errorCode);
                    }
                });
            }
        });
    }

    private void obtainKey(final BrokerErrorDelegate delegate) {
        prepareObtainKeyCommand(new PrepareCommandDelegate() {

            @Override
            public void onCommandPrepared(int errorCode, BrokerCommand cmd) {
                if (errorCode != 0) {
                    notifyBrokerErrorDelegate(delegate, errorCode);
                    return;
                }

                sendCommandWithError(cmd, delegate);
            }
        });
    }

    private void authorizeCommand(final BrokerErrorDelegate delegate) {
        // Runs after obtainKey in authenticate, sending the stored access cookie.
        sendCommandWithError(buildVerifyCommand(), delegate);
    }

    private void executeObtainKey(final BrokerErrorDelegate delegate) {
        BrokerCommand cmd = buildExecuteCommand();
        // Cleared before sending, so from this point an interrupt only records its delegate unless
        // the receive watchdog has fired.
        interruptible = false;

        sendBrokerCommand(cmd, new BrokerFrameResponseDelegate() {

            @Override
            public void onResponse(int errorCode, byte[] frame) {
                if (errorCode != 0) {
                    notifyBrokerErrorDelegate(delegate, errorCode);
                    return;
                }

                errorCode = parseObtainKeyExecute(frame);
                notifyBrokerErrorDelegate(delegate, errorCode);
            }
        });
    }

    private void closeConnection(final BrokerErrorDelegate delegate) {
        changeState(ConnectionState.ClosingConnection);
        // Its result goes to endSession, which disconnects regardless.
        sendCommandWithError(buildCloseCommand(), delegate);
    }

    // Callback Handlers

    void authenticate(final String _pinCode, final byte[] _accessCookie) {
        // Invalid arguments end the session with 39465 and an invalid parameter error before any
        // command is sent.
        if (StringUtil.isEmpty(_pinCode)) {
            TRError errorObject = TRError.invalidParameter("pinCode", "Pin code must not be null.");
            sessionSummary.exitCode = 39465;
            sessionSummary.error = errorObject;

            endSession();
            return;
        }

        if (_pinCode.length() > 12) {
            TRError errorObject = TRError.invalidParameter("pinCode", "Pin code length must not exceed twelve digits.");
            sessionSummary.exitCode = 39465;
            sessionSummary.error = errorObject;

            endSession();
            return;
        }

        // An empty cookie fails here.
        if (_accessCookie.length <= 0) {
            TRError errorObject = TRError.invalidParameter("authCookie", "No permission for this device.");
            sessionSummary.exitCode = 39465;
            sessionSummary.error = errorObject;

            endSession();
            return;
        }

        // Runs the command chain in order: start connection, identity, configuration, obtain key
        // and authorize. Each step needs the state left by the previous reply, and the first
        // failure ends the session with its code.
        changeState(ConnectionState.Authenticating);

        vars.pinCode = _pinCode;
        // A new list each time, so only this cookie is sent by buildVerifyCommand.
        vars.accessCookies = new ArrayList<>();
        vars.accessCookies.add(_accessCookie);

        sessionSummary.metrics.authenticationStarted();

        startSession(new BrokerErrorDelegate() {

            @Override
            public void onComplete(int errorCode) {
                if (errorCode != 0) {
                    endSessionWithErrorCode(errorCode);
                    return;
                }

                sendIdentity(new BrokerErrorDelegate() {

                    @Override
                    public void onComplete(int errorCode) {
                        if (errorCode != 0) {
                            endSessionWithErrorCode(errorCode);
                            return;
                        }

                        sendConfiguration(new BrokerErrorDelegate() {

                            @Override
                            public void onComplete(int errorCode) {
                                if (errorCode != 0) {
                                    endSessionWithErrorCode(errorCode);
                                    return;
                                }

                                obtainKey(new BrokerErrorDelegate() {

                                    @Override
                                    public void onComplete(int errorCode) {
                                        if (errorCode != 0) {
                                            endSessionWithErrorCode(errorCode);
                                            return;
                                        }

                                        authorizeCommand(new BrokerErrorDelegate() {

                                            @Override
                                            public void onComplete(int errorCode) {
                                                if (errorCode != 0) {
                                                    endSessionWithErrorCode(errorCode);
                                                    return;
                                                }

                                                // Only a full chain without errors reaches the
                                                // authenticated delegate.
                                                notifySessionAuthenticated();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private void obtainKeyFlow() {
        sessionSummary.operation = HostSessionOperation.ObtainKey;

        sessionSummary.metrics.obtainKeyStarted();
        // The session ends after the execute reply whatever its code; a 0 code sets exit code 0,
        // which adjustErrorCode can still override.
        executeObtainKey(new BrokerErrorDelegate() {

            @Override
            public void onComplete(int errorCode) {
                sessionSummary.metrics.obtainKeyFinished();

                // Complete OpenKey. Always end session in order to clear everything out
                endSessionWithErrorCode(errorCode);
            }
        });
    }

    /**
     * Shorter authentication used by remoteUpdateRtc: only start connection and identity, with no
     * configuration, key or authorize step.
     */
    private void authenticateFlow() {
        changeState(ConnectionState.Authenticating);
        sessionSummary.metrics.authenticationStarted();

        startSession(new BrokerErrorDelegate() {

            @Override
            public void onComplete(int errorCode) {
                if (errorCode != 0) {
                    endSessionWithErrorCode(errorCode);
                    return;
                }

                sendIdentity(new BrokerErrorDelegate() {

                    @Override
                    public void onComplete(int errorCode) {
                        if (errorCode != 0) {
                            endSessionWithErrorCode(errorCode);
                            return;
                        }

                        notifySessionAuthenticated();
                    }
                });
            }
        });
    }

    private void updateRtcFlow() {
        // Downloads the RTC cookie for the current nonce and sends it to the broker; the session
        // ends after the second step whatever its result.
        downloadRtcCookie(new BrokerErrorDelegate() {

            @Override
            public void onComplete(int errorCode) {
                if (errorCode != 0) {
                    endSessionWithErrorCode(errorCode);
                    return;
                }

                syncRtcCookie(new BrokerErrorDelegate() {

                    @Override
                    public void onComplete(int errorCode) {
                        // End session always
                        endSessionWithErrorCode(errorCode);
                    }
                });
            }
        });
    }

    private void downloadRtcCookie(final BrokerErrorDelegate delegate) {
        String serialNo = String.format(Locale.US, "%d", sessionSummary.serialNumber);

        // The server request carries the nonce from this session's start reply and the serial
        // number in decimal; any server error becomes 39461.
        TRServer.getInstance().requestRtcUpdateCookie(vars.nonce, serialNo, new TRServer.TRRtcUpdateCookieDelegate() {

            @Override
            public void onComplete(TRError error, byte[] cookie, long utcTicks) {
                if (error == null) {
                    vars.rtcCookie = cookie;
                    vars.rtcUtcTicks = utcTicks;

                    logDebug("downloadDeviceRtcCookie.onComplete", "RTC Update Cookie: %s", HexUtil.describe(vars.rtcCookie));
                    notifyBrokerErrorDelegate(delegate, 0);
                } else {
                    notifyBrokerErrorDelegate(delegate, 39461);
                }
            }
        });
    }

    private void syncRtcCookie(final BrokerErrorDelegate delegate) {
        sendCommandWithError(buildRtcCookieCommand(), new BrokerErrorDelegate() {

            @Override
            public void onComplete(int errorCode) {
                // Only a successful sync moves the recorded broker time to the cookie's UTC ticks.
                if (errorCode == 0) {
                    sessionSummary.brokerTime = vars.rtcUtcTicks;
                }

                notifyBrokerErrorDelegate(delegate, errorCode);
            }
        });
    }

    void connectPeripheral(Context context, long connectTimeout, ConnectionCallback delegate) {
        peripheral.connect(context, connectTimeout, delegate);
    }

    void disconnectPeripheral() {
        peripheral.disconnect();
    }

    /**
     * Wraps caller bytes in a HostCommand and sends it on the open session. Every result is saved
     * as a tracking record, and a success returns the reply without its id and status bytes.
     */
    void sendHostCommandRaw(byte[] cmd, final BrokerResponseDelegate delegate) {
        BrokerCommand command = new BrokerCommand(CommandId.HostCommand);
        command.writeBytes(cmd);

        sendBrokerCommand(command, new BrokerFrameResponseDelegate() {

            @Override
            public void onResponse(int errorCode, byte[] frame) {
                saveHostCommandRecord(errorCode);

                if (errorCode != 0) {
                    TRError error = TRError.fromErrorCode(errorCode);
                    notifyBrokerResponseDelegate(delegate, error, null);
                } else {
                    // A 0 code from the reply check implies at least 2 bytes, so the trimmed
                    // length is 0 or more.
                    if (frame != null) {
                        byte[] trimmed = new byte[frame.length - 2];
                        BinaryCodec.copyBytes(frame, 2, trimmed, 0, trimmed.length);

                        notifyBrokerResponseDelegate(delegate, null, trimmed);
                    } else {
                        TRError error = TRError.fromErrorCode(39441);
                        notifyBrokerResponseDelegate(delegate, error, null);
                    }
                }
            }
        });
    }

    /**
     * Saves a record for this host command and then resets the exit code to 0, so the later
     * end-of-session record is not marked with this command's error.
     */
    private void saveHostCommandRecord(int errorCode) {
        sessionSummary.operation = HostSessionOperation.HostCommand;
        sessionSummary.exitCode = errorCode;
        sessionSummary.prepareForSave();
        TRDatabase.getInstance().saveTracking(sessionSummary);

        sessionSummary.exitCode = 0;
    }

    /**
     * Runs the execute step on an authenticated session without ending it; the result goes to the
     * delegate and a record is saved.
     */
    void requestOpenSession(final ErrorDelegate delegate) {
        sessionSummary.operation = HostSessionOperation.ObtainKey;

        executeObtainKey(new BrokerErrorDelegate() {

            @Override
            public void onComplete(int errorCode) {
                saveObtainKeyRecord(errorCode);

                TRError error = null;
                if (errorCode != 0) {
                    error = TRError.fromErrorCode(errorCode);
                }

                notifyErrorDelegate(delegate, error);
            }
        });
    }

    /**
     * Gives the session a new host session id and saves a start record; notifySessionEnded later
     * records the end as EndHostSession because the id is set.
     */
    void finishStartHostSession() {
        sessionSummary.hostSessionId = StringUtil.newId();
        sessionSummary.operation = HostSessionOperation.StartHostSession;

        sessionSummary.prepareForSave();
        TRDatabase.getInstance().saveTracking(sessionSummary);
    }

    private void saveObtainKeyRecord(int errorCode) {
        // A record is only written when the finished command is still the execute command.
        if (vars.currentCommand.commandId == CommandId.ObtainKeyExecute.code) {
            sessionSummary.operation = HostSessionOperation.ObtainKey;
            sessionSummary.exitCode = errorCode;
            sessionSummary.prepareForSave();
            TRDatabase.getInstance().saveTracking(sessionSummary);

            sessionSummary.exitCode = 0;
        }
    }

    // Public APIs

    static void requestConnection(final SessionObserver scanner, TRDevice device, SessionRequest request) {
        // Missing peripheral or a locked session makes this return without calling the observer.
        if (device.getPeripheral() == null) {
            logDebug("requestConnection", "Device has no peripheral.");
            return;
        }

        Connection session = sessionWithPeripheral(device.getPeripheral());
        if (session.sessionLocked) {
            logDebug("requestConnection", "Skipping quick connect because session is locked.");
            return;
        }

        request.device = device;
        request.type = RequestType.Connect;

        // An already connected session is handed over at once; otherwise the started and ended
        // delegates replace any set earlier.
        if (session.sessionState == ConnectionState.Connected) {
            scanner.onSessionReady(session);
        } else {
            session.sessionStartedDelegate = new SessionStartedDelegate() {

                @Override
                public void onSessionStarted(Connection connection) {
                    scanner.onSessionReady(connection);
                }
            };

            session.sessionEndedDelegate = new SessionEndedDelegate() {

                @Override
                public void onSessionEnded(Connection connection, TrSession summary) {
                    logDebug("requestConnection", "Session has ended");
                    scanner.onSessionEnded(connection, summary);
                }
            };

            // In a busy state other than Connected, doConnect refuses unless the link is down, and
            // the new delegates fire when the running attempt finishes.
            session.connect(request);
        }
    }

    /**
     * Like requestConnection, but the started delegate authenticates with the device permission
     * cookie before reporting ready.
     */
    static void requestAuthenticate(final SessionObserver scanner, final TRDevice device, final String pinCode, final SessionRequest request) {
        if (device.getPeripheral() == null) {
            logDebug("requestAuthenticate", "Device has no peripheral.");
            return;
        }

        Connection session = sessionWithPeripheral(device.getPeripheral());

        if (session.sessionLocked) {
            logDebug("requestAuthenticate", "Skipping quick authenticate because session is locked.");
            return;
        }

        request.device = device;
        request.type = RequestType.Authenticate;
        request.pinCode = pinCode;

        // Delegates are installed before the state check, so they are replaced even when the
        // session is already connected.
        session.sessionStartedDelegate = new SessionStartedDelegate() {

            @Override
            public void onSessionStarted(Connection session) {
                session.authenticate(pinCode, device.getPermission().getData());
            }
        };

        session.sessionAuthenticatedDelegate = new SessionAuthenticatedDelegate() {

            @Override
            public void onSessionAuthenticated(Connection connection) {
                scanner.onSessionReady(connection);
            }
        };

        session.sessionEndedDelegate = new SessionEndedDelegate() {

            @Override
            public void onSessionEnded(Connection connection, TrSession summary) {
                logDebug("requestAuthenticate", "Session has ended");
                scanner.onSessionEnded(connection, summary);
            }
        };

        // A Connected session is reported ready without authenticating.
        if (session.sessionState == ConnectionState.Connected) {
            scanner.onSessionReady(session);
        } else if (session.sessionState == ConnectionState.Disconnected) {
            session.connect(request);
        } else {
            // In a busy state the observer hears ready at once and connect is tried anyway.
            scanner.onSessionReady(session);
            session.connect(request);
        }
    }

    static boolean interruptSession(TRDevice device, InterruptCompleteDelegate delegate) {
        if (device.getPeripheral() == null) {
            logDebug("interrupt", "Device has no peripheral.");
            return false;
        }

        // Creates and registers a Connection if none exists for the peripheral.
        Connection session = sessionWithPeripheral(device.getPeripheral());
        return session.interrupt(delegate);
    }

    /**
     * Records the delegate, then disconnects only while the session is interruptible or the
     * receive watchdog has fired. The return value is interruptible, not whether a disconnect
     * happened.
     */
    boolean interrupt(InterruptCompleteDelegate delegate) {
        logDebug("interrupt", " **** INTERRUPTING SESSION **** ");
        logSessionState("interrupt");

        interruptDelegate = delegate;

        // Once the execute command has gone out, a caller interrupt no longer aborts the link. The
        // session ends through the normal reply path instead, or the receive watchdog's disconnect
        // when no reply comes.
        if (interruptible || receiveWatchdogFired) {
            sessionInterrupted = true;
            PeripheralConnector.disconnect(peripheral);
        }

        // An idle session with no pending started or ended delegate will not reach
        // notifySessionEnded, so the caller is notified at once.
        if (sessionState == ConnectionState.Disconnected && sessionStartedDelegate == null && sessionEndedDelegate == null) {
            interruptDelegate = null;
            logDebug("interrupt", "State is disconnected and no session end delegate, immediately notify interrupted.");
            notifyInterruptDelegate(delegate, this);
        }

        return interruptible;
    }

    private static byte[] authCookieOf(TRDevice device) {
        // Null when there is no device or no permission; Arrays.equals treats two nulls as equal.
        byte[] authCookie = null;

        if (device != null) {
            CookieEntry cookieObject = device.getPermission();
            if (cookieObject != null) {
                authCookie = cookieObject.getData();
            }
        }

        return authCookie;
    }

    private void logMetrics() {
        try {
            if (sessionSummary != null && sessionSummary.metrics != null) {
                sessionSummary.metrics.log();
            }
        } catch (Exception ex) {
            // just in case
            logError("logMetrics", ex);
        }
    }

    /**
     * Opens the device: authenticate, then execute, then end. It refuses with 39463 when another
     * caller's session is authenticating or authenticated with a different cookie, and with 39464
     * when the session is locked.
     */
    static void requestOpen(final TRDevice device, final SessionRequest request, final String pinCode, final DeviceActionDelegate delegate) {
        if (device.getPeripheral() == null) {
            notifyDeviceActionDelegate(delegate, device, TRError.invalidParameter("device", "Must obtain device object from scanning."));
            return;
        }

        final Connection session = sessionWithPeripheral(device.getPeripheral());

        // Only Authenticating and Authenticated sessions are checked for a cookie mismatch; a
        // connected but unauthenticated session is reused as is.
        if ((session.sessionState == ConnectionState.Authenticating) || (session.sessionState == ConnectionState.Authenticated)) {
            byte[] authCookie = authCookieOf(session.getDevice());
            byte[] accessCookie = authCookieOf(device);
            if (!Arrays.equals(authCookie, accessCookie)) {
                long permissionId = -1;
                if (session.getDevice() != null) {
                    permissionId = session.getDevice().getPermissionId();
                }

                logDebug("requestOpen", String.format(Locale.US, "Another session is active with a different auth cookie, terminating session, \nsession auth cookie: %s,\n device auth cookie: %s,\nsession permission id: %d\n device permission id: %d",
                        HexUtil.describe(authCookie), HexUtil.describe(accessCookie), permissionId, device.getPermissionId()));
                notifyDeviceActionDelegate(delegate, device, TRError.fromErrorCode(39463));
                return;
            }
        }

        session.logSessionState("requestOpen");

        if (session.sessionLocked) {
            logDebug("requestOpen", "Session locked by another caller, cannot proceed with requestOpen");
            session.logMetrics();
            notifyDeviceActionDelegate(delegate, device, TRError.fromErrorCode(39464));
            return;
        }

        // Locked from here until notifySessionEnded releases it.
        session.sessionLocked = true;

        request.operation = HostSessionOperation.ObtainKey;
        if (session.sessionSummary != null) {
            session.sessionSummary.operation = request.operation;
        }

        request.device = device;
        request.type = RequestType.RequestOpen;
        request.pinCode = pinCode;

        logDebug("requestOpen", "Setting session started callback for %s for openKeyContainer", session.peripheral.getName());
        session.sessionStartedDelegate = new SessionStartedDelegate() {

            @Override
            public void onSessionStarted(Connection session) {
                session.authenticate(pinCode, device.getPermission().getData());
            }
        };

        session.sessionAuthenticatedDelegate = new SessionAuthenticatedDelegate() {

            @Override
            public void onSessionAuthenticated(Connection connection) {
                connection.obtainKeyFlow();
            }
        };

        // Reports the outcome through the device: its session summary is set and the error is
        // derived from the summary.
        session.sessionEndedDelegate = new SessionEndedDelegate() {

            @Override
            public void onSessionEnded(Connection connection, TrSession summary) {
                logDebug("requestOpen", "Session has ended");

                device.setSession(summary);

                TRError error = TRError.fromSession(summary);
                notifyDeviceActionDelegate(delegate, device, error);
            }
        };

        // recordSessionRequest writes the initial state into the previous summary's request, and
        // the next line writes it into the new request.
        session.recordSessionRequest();
        request.initialState = session.sessionState.value;

        // Dispatch by state: Authenticated goes straight to execute, Disconnected connects,
        // Connected authenticates now, and any other state relies on the attempt already running
        // to fire the new delegates.
        if (session.sessionState == ConnectionState.Authenticated) {
            session.obtainKeyFlow();
        } else if (session.sessionState == ConnectionState.Disconnected) {
            session.connect(request);
        } else if (session.sessionState == ConnectionState.Connected) {
            session.sessionStartedDelegate.onSessionStarted(session);
        }
    }

    /**
     * Same pattern as requestOpen, for an RTC update after the short authentication; no cookie
     * comparison is made.
     */
    static void remoteUpdateRtc(final TRDevice device, final SessionRequest request, final DeviceActionDelegate delegate) {
        if (device.getPeripheral() == null) {
            notifyDeviceActionDelegate(delegate, device, TRError.invalidParameter("device", "Must obtain device object from scanning."));
            return;
        }

        final Connection session = sessionWithPeripheral(device.getPeripheral());
        session.logSessionState("remoteUpdateRtc");

        if (session.sessionLocked) {
            logDebug("remoteUpdateRtc", "Session locked by another caller, cannot proceed with requestOpen");
            notifyDeviceActionDelegate(delegate, device, TRError.fromErrorCode(39464));
            return;
        }

        session.sessionLocked = true;

        request.operation = HostSessionOperation.RemoteRtcUpdate;
        if (session.sessionSummary != null) {
            session.sessionSummary.operation = request.operation;
        }

        request.device = device;
        request.type = RequestType.UpdateRtc;

        logDebug("remoteUpdateRtc", "Setting session started callback for %s for updateRtc", session.peripheral.getName());
        session.sessionStartedDelegate = new SessionStartedDelegate() {

            @Override
            public void onSessionStarted(Connection session) {
                session.authenticateFlow();
            }
        };

        session.sessionAuthenticatedDelegate = new SessionAuthenticatedDelegate() {

            @Override
            public void onSessionAuthenticated(Connection connection) {
                connection.updateRtcFlow();
            }
        };

        session.sessionEndedDelegate = new SessionEndedDelegate() {

            @Override
            public void onSessionEnded(Connection connection, TrSession summary) {
                logDebug("remoteUpdateRtc", "Session has ended");

                device.setSession(summary);
                TRError error = TRError.fromSession(summary);
                notifyDeviceActionDelegate(delegate, device, error);
            }
        };

        session.recordSessionRequest();
        request.initialState = session.sessionState.value;

        // An already authenticated session skips authentication and updates the RTC directly.
        if (session.sessionState == ConnectionState.Authenticated) {
            session.updateRtcFlow();
        } else if (session.sessionState == ConnectionState.Disconnected) {
            session.connect(request);
        } else if (session.sessionState == ConnectionState.Connected) {
            session.sessionStartedDelegate.onSessionStarted(session);
        }
    }

    /**
     * Records the request in the metrics and stores the current state as the
     * request's initial state.
     */
    void recordSessionRequest() {
        if (sessionSummary != null && sessionSummary.metrics != null) {
            sessionSummary.metrics.sessionRequested();
        }

        if (sessionSummary != null) {
            sessionSummary.request.initialState = sessionState.value;
        }
    }

    /**
     * Hands the session back to normal discovery: stops RSSI polling. The session goes on.
     */
    void resumeSession() {
        peripheral.stopRssiPolling();
    }

    /**
     * Polls the peripheral's signal strength every interval ms while the session is up.
     */
    void pollRssi(Context context, long interval, PeripheralListener listener) {
        peripheral.startRssiPolling(context, interval, listener);
    }

    String getHostSessionId() {
        // Null until a summary exists or until finishStartHostSession has set an id.
        return sessionSummary != null ? sessionSummary.hostSessionId : null;
    }

    /**
     * Override order: connect watchdog 39457, receive watchdog 39442, interrupt 39678. A receive
     * watchdog timeout also sets the interrupt flag, so it reports 39442.
     */
    private int adjustErrorCode(int errorCode) {
        if (connectWatchdogFired) {
            return 39457;
        }

        if (receiveWatchdogFired) {
            return 39442;
        }

        if (sessionInterrupted) {
            return 39678;
        }
        return errorCode;
    }

    static ArrayList<Connection> activeSessions() {
        // Returns a new list, so changes to the registry afterwards do not affect the caller.
        return new ArrayList<>(sessionsByKey.values());
    }

    static Connection sessionFor(BrokerPeripheral peripheral) {
        // Null for a null peripheral or an address with no entry.
        if (peripheral != null && sessionsByKey.containsKey(peripheral.getAddress())) {
            return sessionsByKey.get(peripheral.getAddress());
        }

        return null;
    }

    /**
     * Always returns a Connection, creating and registering one if needed, so the registry also
     * holds idle sessions.
     */
    static Connection sessionWithPeripheral(BrokerPeripheral peripheral) {
        logDebug("sessionWithPeripheral", "Getting session with peripheral: %s - %s", peripheral.getAddress(), peripheral.getName());

        Connection session = sessionFor(peripheral);
        if (session == null) {
            session = new Connection(peripheral);
            addSession(session);
        }

        return session;
    }

    private static void addSession(Connection actualSession) {
        try {
            synchronized (sessionsByKey) {
                // A put for an address that already has an entry replaces that entry.
                sessionsByKey.put(actualSession.peripheral.getAddress(), actualSession);
            }
        } catch (Exception ex) {
            Logger.error(Connection.class, "addSession", ex);
        }
    }

    private static void removeSession(Connection actualSession) {
        try {
            synchronized (sessionsByKey) {
                sessionsByKey.remove(actualSession.peripheral.getAddress());
            }
        } catch (Exception ex) {
            Logger.error(Connection.class, "removeSession", ex);
        }
    }
}
