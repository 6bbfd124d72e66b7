/*
 * Keeps one GATT link per device address in a static map, so every later operation on a peripheral
 * finds its device's link by address. connect gets or creates the Link and hands over to it. The
 * Link is also the GATT callback, so Android's replies come back to the object that asked. Each
 * operation stores its callback, starts a timer named after the address and operation, and ends
 * through a finish method that takes the callback out and cancels the timer. Whichever of result,
 * timeout or teardown comes first delivers, and closed() ends every waiting operation with
 * Disconnected before reporting the disconnect.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects and disconnects peripherals, and holds each connected device's GATT link, by address. A
 * link reports its connection once it is up, and its end on any later drop or a failed connect:
 * with a Timeout result when the connect timed out, null when the phone asked for the disconnect.
 * Each GATT operation reports to its callback once: its result, a Timeout after its timeout (when
 * the timeout is above zero), or NotConnected/Disconnected when there is no link.
 */
final class PeripheralConnector {

    /**
     * Client characteristic configuration descriptor from the Bluetooth standard: setNotifyState
     * writes it to switch the device's notifications or indications on or off.
     */
    private static final UUID clientConfigurationUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Guarded by synchronizing on the map itself; connect puts a Link in and closed() takes it out
     * again only if that same Link is still mapped.
     */
    private static final HashMap<String, Link> links = new HashMap<>();

    private PeripheralConnector() {
    }

    /**
     * Connects; legacyMode asks Android to connect automatically when the device is seen.
     * connectionStateTimeout bounds the wait for a disconnect to be confirmed.
     */
    static void connect(Context context, UUPeripheral peripheral, boolean legacyMode, long connectionTimeout,
                        long connectionStateTimeout, ConnectionCallback callback) {
        Link link;
        // Lookup and insert happen under one lock, so two connects for the same address end up
        // sharing one Link instead of each making its own.
        synchronized (links) {
            link = links.get(peripheral.getAddress());
            if (link == null) {
                link = new Link(peripheral.getAddress());
                links.put(peripheral.getAddress(), link);
            }
        }
        // Runs outside the map lock, so connectGatt does not hold up lookups for other devices.
        link.connect(context, peripheral, legacyMode, connectionTimeout, connectionStateTimeout, callback);
    }

    static void disconnect(UUPeripheral peripheral) {
        // A null reason marks a disconnect the phone asked for. With no stored link, link()
        // returns a Link with no gatt, and its disconnect returns at once.
        link(peripheral).disconnect(null);
    }

    /** The link of the peripheral's device; an unconnected one when there is none. */
    static Link link(UUPeripheral peripheral) {
        synchronized (links) {
            Link link = links.get(peripheral.getAddress());
            // The fresh Link is not stored. Its gatt is null, so operations on it report
            // NotConnected and disconnect does nothing.
            return link != null ? link : new Link(peripheral.getAddress());
        }
    }

    /**
     * State moves Disconnected to Connecting in connect, to Connected on the up event, to
     * Disconnecting in disconnect, and back to Disconnected in closed(). gatt, state and
     * peripheral are volatile because operations read them without taking the Link's lock.
     */
    static final class Link extends BluetoothGattCallback {
        private final String address;
        private volatile UUPeripheral peripheral;
        private volatile BluetoothGatt gatt;
        private volatile UUPeripheral.ConnectionState state = UUPeripheral.ConnectionState.Disconnected;
        private ConnectionCallback connectionCallback;
        private OperationResult disconnectReason;
        private long disconnectTimeout;
        private PeripheralListener discoverCallback;
        private PeripheralListener rssiListener;
        /**
         * Keyed by characteristic UUID, so each characteristic holds at most one waiting write and
         * one waiting notify change; a second put for the same UUID replaces the earlier callback.
         */
        private final Map<UUID, CharacteristicListener> writeCallbacks = new ConcurrentHashMap<>();
        private final Map<UUID, CharacteristicListener> notifyStateCallbacks = new ConcurrentHashMap<>();
        private final Map<UUID, CharacteristicListener> notifyListeners = new ConcurrentHashMap<>();

        Link(String address) {
            this.address = address;
        }

        UUPeripheral.ConnectionState state() {
            return state;
        }

        List<BluetoothGattService> services() {
            BluetoothGatt g = gatt;
            // Gives an empty list when not connected, so callers can iterate without a null check.
            return g != null ? g.getServices() : new ArrayList<>();
        }

        private String timerId(String operation) {
            // Builds a per-device, per-operation id: address "A1" and operation "Write_" plus a
            // UUID give "A1__Write_" plus that UUID. A finish method can then cancel exactly its
            // own timer.
            return address + "__" + operation;
        }

        private void startTimeout(String operation, long timeout, Runnable onTimeout) {
            // A timeout of zero or less starts no timer, so the operation then ends only on its
            // result or on closed().
            if (timeout > 0) {
                UUTimer.startTimer(timerId(operation), timeout, null, (timer, userInfo) -> onTimeout.run());
            }
        }

        // --- Connection ---

        void connect(Context context, UUPeripheral p, boolean autoConnect, long timeout, long stateTimeout,
                     ConnectionCallback callback) {
            // State and callback are set under the lock before connectGatt, because
            // onConnectionStateChange acts only on a link it finds in Connecting.
            synchronized (this) {
                peripheral = p;
                connectionCallback = callback;
                // Clears any reason left by an earlier connect, so onConnectionStateChange can
                // record why this attempt ends.
                disconnectReason = null;
                // Kept for the later disconnect, which bounds its wait for Android's confirmation
                // with it.
                disconnectTimeout = stateTimeout;
                state = UUPeripheral.ConnectionState.Connecting;
            }
            // If the link is not up in time, the timer disconnects with a Timeout reason; reaching
            // Connected cancels this timer.
            startTimeout("Connect", timeout, () -> disconnect(OperationResult.timeout()));
            BluetoothDevice device = p.getBluetoothDevice();
            // This Link is passed as the callback, so Android's events for the device arrive at
            // the methods below.
            gatt = device.connectGatt(context, autoConnect, this);
        }

        void disconnect(OperationResult reason) {
            BluetoothGatt g;
            boolean wasConnected;
            synchronized (this) {
                g = gatt;
                // With no gatt (never connected or already closed) or a disconnect already under
                // way, nothing happens. A connect timeout that races a requested disconnect
                // therefore sets the reason only once.
                if (g == null || state == UUPeripheral.ConnectionState.Disconnecting) {
                    return;
                }
                // closed() reports this reason: null for a disconnect the phone asked for, Timeout
                // when the connect timer fired.
                disconnectReason = reason;
                wasConnected = state == UUPeripheral.ConnectionState.Connected;
                state = UUPeripheral.ConnectionState.Disconnecting;
            }
            if (wasConnected) {
                // Android confirms the end of a link that is up; the wait for it is bounded.
                startTimeout("Disconnect", disconnectTimeout, this::closed);
                g.disconnect();
            } else {
                // A connect in progress just stops.
                g.disconnect();
                // A connect still in progress gets no confirmation to wait for, so teardown runs
                // at once.
                closed();
            }
        }

        private void closed() {
            ConnectionCallback callback;
            OperationResult reason;
            BluetoothGatt g;
            synchronized (this) {
                g = gatt;
                // gatt is set to null below, so a second call (the disconnect timer after
                // Android's event, say) returns here and onDisconnected is reported once.
                if (g == null) {
                    return;
                }
                gatt = null;
                state = UUPeripheral.ConnectionState.Disconnected;
                callback = connectionCallback;
                connectionCallback = null;
                reason = disconnectReason;
            }
            synchronized (links) {
                // Removes the entry only while it still maps to this Link, leaving alone any other
                // Link stored for the address.
                if (links.get(address) == this) {
                    links.remove(address);
                }
            }
            // Stops the connect, disconnect and RSSI timers, so none of them acts on the closed
            // link later.
            UUTimer.cancelActiveTimer(timerId("Connect"));
            UUTimer.cancelActiveTimer(timerId("Disconnect"));
            UUTimer.cancelActiveTimer(timerId("RssiPoll"));
            // Releases the GATT client; after this the Link holds no gatt, and operations report
            // NotConnected.
            g.close();
            // Operations still waiting end now.
            OperationResult disconnected = OperationResult.disconnected();
            // Each finish method removes its callback, so each waiting caller gets Disconnected
            // once. ConcurrentHashMap allows those removals during the key iteration.
            finishDiscovery(disconnected);
            for (UUID uuid : writeCallbacks.keySet()) {
                finishWrite(uuid, null, disconnected);
            }
            for (UUID uuid : notifyStateCallbacks.keySet()) {
                finishNotifyState(uuid, null, disconnected);
            }
            // Notification listeners are dropped, so a new connection has to set notify state
            // again.
            notifyListeners.clear();
            if (callback != null) {
                // Reports with the reason: null when the phone asked, Timeout when the connect
                // timer fired, or the failure status when the device dropped the link.
                callback.onDisconnected(peripheral, reason);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ConnectionCallback callback;
                synchronized (this) {
                    // Only a link still in Connecting becomes Connected; an up event that arrives
                    // after a disconnect has started is ignored.
                    if (state != UUPeripheral.ConnectionState.Connecting) {
                        return;
                    }
                    state = UUPeripheral.ConnectionState.Connected;
                    callback = connectionCallback;
                }
                UUTimer.cancelActiveTimer(timerId("Connect"));
                if (callback != null) {
                    callback.onConnected(peripheral);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (this) {
                    // A reason already set (a timeout) or a disconnect the phone started keeps its
                    // reason; only an unasked-for drop records the status.
                    if (disconnectReason == null && state != UUPeripheral.ConnectionState.Disconnecting) {
                        // A drop that reports GATT_SUCCESS is recorded as GATT_FAILURE so the
                        // reason still reads as a failure; any other status is kept as given.
                        disconnectReason = OperationResult.operationFailedWithStatus("onConnectionStateChange", status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
                    }
                }
                closed();
            }
        }

        // --- Operations ---

        void requestHighPriority(UUPeripheral p, BooleanCallback callback) {
            BluetoothGatt g = gatt;
            // False when there is no gatt or Android refuses; the callback is called before this
            // method returns.
            boolean requested = g != null && g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            callback.onComplete(p, requested);
        }

        void discoverServices(UUPeripheral p, long timeout, PeripheralListener callback) {
            BluetoothGatt g = gatt;
            if (g == null) {
                // No link: reports at once without storing the callback or starting a timer.
                callback.onComplete(p, OperationResult.notConnected());
                return;
            }
            // One discovery callback per link; a second call before the first ends replaces it.
            discoverCallback = callback;
            startTimeout("DiscoverServices", timeout, () -> finishDiscovery(OperationResult.timeout()));
            // False means Android did not queue the request, so the caller gets a failure now
            // instead of waiting for the timeout.
            if (!g.discoverServices()) {
                finishDiscovery(OperationResult.operationFailed("discoverServices"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The result is built from the reported status. finishDiscovery takes the callback
            // out, so a later timeout finds nothing to call.
            finishDiscovery(OperationResult.operationFailedWithStatus("onServicesDiscovered", status));
        }

        private void finishDiscovery(OperationResult result) {
            PeripheralListener callback;
            synchronized (this) {
                // The callback is taken and cleared under the lock, so of result, timeout and
                // closed() only the first one delivers.
                callback = discoverCallback;
                discoverCallback = null;
            }
            UUTimer.cancelActiveTimer(timerId("DiscoverServices"));
            if (callback != null) {
                // Reports with the Link's current peripheral, not the one passed to the starting
                // call.
                callback.onComplete(peripheral, result);
            }
        }

        void write(UUPeripheral p, BluetoothGattCharacteristic characteristic, byte[] data, long timeout, int writeType,
                   CharacteristicListener callback) {
            BluetoothGatt g = gatt;
            if (g == null) {
                callback.onCharacteristicEvent(p, characteristic, OperationResult.notConnected());
                return;
            }
            UUID uuid = characteristic.getUuid();
            // The callback and timer are in place before the write is issued, so a quick
            // onCharacteristicWrite finds them.
            writeCallbacks.put(uuid, callback);
            startTimeout("Write_" + uuid, timeout, () -> finishWrite(uuid, characteristic, OperationResult.timeout()));
            // The value and write type are set on the characteristic object that
            // writeCharacteristic sends.
            characteristic.setValue(data);
            characteristic.setWriteType(writeType);
            if (!g.writeCharacteristic(characteristic)) {
                finishWrite(uuid, characteristic, OperationResult.operationFailed("writeCharacteristic"));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            finishWrite(characteristic.getUuid(), characteristic, OperationResult.operationFailedWithStatus("onCharacteristicWrite", status));
        }

        private void finishWrite(UUID uuid, BluetoothGattCharacteristic characteristic, OperationResult result) {
            // Removal from the concurrent map is atomic, so only one of result, timeout and
            // closed() gets the callback.
            CharacteristicListener callback = writeCallbacks.remove(uuid);
            UUTimer.cancelActiveTimer(timerId("Write_" + uuid));
            if (callback != null) {
                callback.onCharacteristicEvent(peripheral, characteristic, result);
            }
        }

        void setNotifyState(UUPeripheral p, BluetoothGattCharacteristic characteristic, boolean enabled, long timeout,
                            CharacteristicListener notifyListener, CharacteristicListener callback) {
            BluetoothGatt g = gatt;
            if (g == null) {
                callback.onCharacteristicEvent(p, characteristic, OperationResult.notConnected());
                return;
            }
            UUID uuid = characteristic.getUuid();
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigurationUuid);
            // Both local notification setup and the descriptor must be present. On failure the
            // caller is told at once, and no listener, callback or timer is left behind.
            if (!g.setCharacteristicNotification(characteristic, enabled) || descriptor == null) {
                callback.onCharacteristicEvent(p, characteristic, OperationResult.operationFailed("setCharacteristicNotification"));
                return;
            }
            if (enabled) {
                // The listener is registered before the descriptor write, so values that arrive
                // soon after enabling reach it.
                notifyListeners.put(uuid, notifyListener);
            } else {
                notifyListeners.remove(uuid);
            }
            // Disabling writes the disable value. Enabling writes the indication value when the
            // characteristic has PROPERTY_INDICATE (even if it also notifies), and otherwise the
            // notification value.
            byte[] value = !enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            // Stored before the write so a fast onDescriptorWrite finds the callback.
            notifyStateCallbacks.put(uuid, callback);
            startTimeout("NotifyState_" + uuid, timeout, () -> finishNotifyState(uuid, characteristic, OperationResult.timeout()));
            descriptor.setValue(value);
            if (!g.writeDescriptor(descriptor)) {
                finishNotifyState(uuid, characteristic, OperationResult.operationFailed("writeDescriptor"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor's characteristic gives the UUID under which setNotifyState stored the
            // callback.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            finishNotifyState(characteristic.getUuid(), characteristic, OperationResult.operationFailedWithStatus("onDescriptorWrite", status));
        }

        private void finishNotifyState(UUID uuid, BluetoothGattCharacteristic characteristic, OperationResult result) {
            CharacteristicListener callback = notifyStateCallbacks.remove(uuid);
            UUTimer.cancelActiveTimer(timerId("NotifyState_" + uuid));
            if (callback != null) {
                callback.onCharacteristicEvent(peripheral, characteristic, result);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // This overload gets the value separately; copying it into the characteristic lets the
            // other overload serve both forms.
            characteristic.setValue(value);
            onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            CharacteristicListener listener = notifyListeners.get(characteristic.getUuid());
            if (listener != null) {
                // A null result marks an incoming value rather than the end of an operation.
                listener.onCharacteristicEvent(peripheral, characteristic, null);
            }
        }

        void startRssiPolling(UUPeripheral p, long interval, PeripheralListener listener) {
            rssiListener = listener;
            // Each tick asks for the RSSI while a gatt exists; the reading comes back through
            // onReadRemoteRssi, and closed() cancels this timer by its id.
            new UUTimer(timerId("RssiPoll"), interval, true, null, (timer, userInfo) -> {
                BluetoothGatt g = gatt;
                if (g != null) {
                    g.readRemoteRssi();
                }
            }).start();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            PeripheralListener listener = rssiListener;
            // Only a successful read updates the peripheral's RSSI and tells the listener.
            if (status == BluetoothGatt.GATT_SUCCESS && listener != null) {
                peripheral.setRssi(rssi);
                listener.onPeripheralEvent(peripheral);
            }
        }
    }
}
