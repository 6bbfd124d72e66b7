/*
 * Stand-in for a hotel door lock: the Bluetooth LE device ("broker") the lock framework opens. A
 * plain stand-in on Robolectric's Bluetooth shadows: it advertises, takes the phone's GATT
 * connection, reassembles the phone's packets, answers each command of the framework's exchange with
 * the key material the credential server stand-in issued for it (standin.lockserver.LockKeys), opens
 * on the open command and counts its openings. It speaks the fully encrypted mode (6) only.
 *
 * Advertisement (what UUPeripheral, BrokerPeripheral and DataElementParser read): flags; the 16-bit
 * service UUID list with the AD bytes A7 FE; manufacturer data = 2 status bytes, then data elements
 * framed [length = 1 + payload length][type][payload], type 1 being the server time message: serial
 * (u32 big-endian), battery (BCD), state flags (128 = clock not set); the complete local name
 * "<serial>.<system code as 8 hex digits>".
 * GATT: the service and its five characteristics (Connection 83-88). Packets both ways are
 * [length low byte][length high nibble | packet index << 4][up to 18 bytes]. Replies are
 * [command][status] + data, status 0 = done; 0x27 (clock not set) makes the phone update the clock.
 */
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import standin.lockserver.LockKeys;

public class DoorLock {
    static final UUID SERVICE = UUID.fromString("1BC5D5A5-0200-9CA5-E311-770E2068DC76");
    static final UUID COMMAND = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
    static final UUID TIMEOUT = UUID.fromString("1BC5D5A5-0200-A786-E411-0FC9E0F8F25B");
    static final UUID REPLY = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
    static final UUID RECEIVED = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
    static final UUID RESEND = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int BAD_REQUEST = 0x01, WRONG_SYSTEM = 0x03, WRONG_PIN = 0x04, NO_ACCESS = 0x05, BAD_CLOCK = 0x06,
            CLOCK_NOT_SET = 0x27;
    /** The lock's clock counts from 2000-01-01 UTC; an unset clock stands there. */
    static final long Y2000 = 946684800000L;

    public final long serial;
    private final String pin;
    private final BluetoothDevice device;
    private final AtomicInteger openings = new AtomicInteger();
    private volatile boolean clockSet;
    private volatile boolean answersOpen = true;
    private volatile long clockOffset;
    /** The lock's own thread: every event is handled there, one at a time, like its firmware. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "door-lock");
        thread.setDaemon(true);
        return thread;
    });

    // The link with the phone.
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattService service;
    private final Set<UUID> subscribed = new HashSet<>();
    private byte[] frame;
    private int received;
    private List<byte[]> lastReply = new ArrayList<>();
    // The session: the mode-6 cipher, the nonce of the StartConnection reply, the steps passed.
    private byte[] kpin, key, register, nonce;
    private boolean started, pinOk, authorized;

    /**
     * A lock with its Bluetooth address, its serial number (LockKeys.lockSerial of its room), the PIN
     * it accepts and whether its clock is set.
     */
    public DoorLock(String address, long serial, String pin, boolean clockSet) {
        this.serial = serial;
        this.pin = pin;
        this.clockSet = clockSet;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Times the door was opened. */
    public int timesOpened() {
        return openings.get();
    }

    public boolean isClockSet() {
        return clockSet;
    }

    /** From now on the door still opens on the open command, but its reply never reaches the phone. */
    public void loseOpenReplies() {
        answersOpen = false;
    }

    /** Sends the advertisement: phone scans running now hear it, later ones find it when they start. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return; // the phone's Bluetooth is off
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -60, System.nanoTime());
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(result);
        for (ScanCallback callback : shadow.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] scanRecord() {
        byte[] name = String.format(Locale.US, "%d.%08x", serial, LockKeys.SYSTEM_CODE).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(21 + name.length);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put(new byte[]{3, 0x03, (byte) 0xA7, (byte) 0xFE});
        record.put((byte) 11).put((byte) 0xFF).putShort((short) 0);
        record.put((byte) 7).put((byte) 1).putInt((int) serial).put((byte) 0x87).put((byte) (clockSet ? 0 : 128));
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return record.array();
    }

    // --- The link ---

    /** The phone called connectGatt: offer the service, watch its writes, accept the link. */
    private void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService newService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        newService.addCharacteristic(characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        newService.addCharacteristic(characteristic(TIMEOUT, BluetoothGattCharacteristic.PROPERTY_WRITE));
        newService.addCharacteristic(characteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        newService.addCharacteristic(characteristic(RECEIVED, BluetoothGattCharacteristic.PROPERTY_INDICATE));
        newService.addCharacteristic(characteristic(RESEND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadow.addDiscoverableService(newService);
        shadow.allowCharacteristicNotification(newService.getCharacteristic(REPLY));
        shadow.allowCharacteristicNotification(newService.getCharacteristic(RECEIVED));
        BluetoothGattCallback phoneSide = shadow.getGattCallback();
        shadow.setGattCallback(new Antenna(phoneSide));
        radio.schedule(() -> {
            unlink();
            gatt = newGatt;
            phone = phoneSide;
            service = newService;
            shadow.notifyConnection(device.getAddress());
        }, 20, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY || property == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private void unlink() {
        gatt = null;
        subscribed.clear();
        received = 0;
        kpin = key = register = nonce = null;
        started = pinOk = authorized = false;
    }

    /** Sits between the phone's GATT and its callback: what the phone writes reaches the lock. */
    private class Antenna extends BluetoothGattCallback {
        private final BluetoothGattCallback phoneSide;

        Antenna(BluetoothGattCallback phoneSide) {
            this.phoneSide = phoneSide;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                radio.execute(() -> {
                    if (gatt == g) {
                        unlink();
                    }
                });
            }
            phoneSide.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phoneSide.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            boolean on = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            radio.execute(() -> {
                if (on) {
                    subscribed.add(uuid);
                } else {
                    subscribed.remove(uuid);
                }
            });
            phoneSide.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue().clone();
            radio.execute(() -> written(uuid, value));
            phoneSide.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phoneSide.onReadRemoteRssi(g, rssi, status);
        }
    }

    private void written(UUID uuid, byte[] value) {
        if (COMMAND.equals(uuid) && value.length > 2) {
            packet(value);
        } else if (RESEND.equals(uuid) && value.length == 2) {
            int held = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            for (int i = 0; i < lastReply.size(); i++) {
                if ((held & 1 << i) == 0) {
                    notifyPhone(lastReply.get(i));
                }
            }
        }
        // TIMEOUT: the phone's message timeout (2 bytes LE); this lock answers well within it.
    }

    /** Places a command packet; a complete frame is handled as a command. */
    private void packet(byte[] value) {
        int length = (value[0] & 0xFF) | (value[1] & 0x0F) << 8;
        int index = (value[1] & 0xF0) >> 4;
        if (received == 0 || frame.length != length) {
            frame = new byte[length];
            received = 0;
        }
        System.arraycopy(value, 2, frame, index * 18, Math.min(value.length - 2, length - index * 18));
        received |= 1 << index;
        if (received == (1 << (length + 17) / 18) - 1) {
            received = 0;
            command(frame);
        }
    }

    // --- The commands ---

    private void command(byte[] in) {
        byte[] plain = key != null ? crypt(in, true) : in;
        int code = plain[0] & 0xFF;
        byte[] reply;
        switch (code) {
            case 0x30:
                reply = startConnection(plain);
                break;
            case 0x31:
                reply = status(code, started ? 0 : BAD_REQUEST);
                break;
            case 0x32:
                reply = sendConfiguration(plain);
                break;
            case 0x4A:
                reply = obtainKey(plain);
                break;
            case 0x4B:
                reply = authorize(plain);
                break;
            case 0x4C:
                reply = execute();
                break;
            case 0x49:
                reply = writeRtc(plain);
                break;
            case 0x35:
                reply = status(code, 0);
                break;
            default:
                reply = status(code, BAD_REQUEST);
        }
        if (code == 0x4C && !answersOpen) {
            lastReply = new ArrayList<>();
            return;
        }
        byte[] out = key != null ? crypt(reply, false) : reply;
        if (code == 0x30 && started) {
            // From here on every frame is encrypted, the register starting from the nonce.
            key = xor(kpin, "Enc Key1Enc Key2".getBytes(StandardCharsets.US_ASCII));
            register = nonce.clone();
        }
        radio.schedule(() -> send(out), 20, TimeUnit.MILLISECONDS);
    }

    /** 30 06 encKPin[16] pdaKey[18], answered in clear with the lock's identity, clock and a nonce. */
    private byte[] startConnection(byte[] p) {
        if (p.length != 36 || p[1] != 6) {
            return status(0x30, BAD_REQUEST);
        }
        if (!Arrays.equals(Arrays.copyOfRange(p, 18, 36), LockKeys.pdaKey())) {
            return status(0x30, WRONG_SYSTEM);
        }
        kpin = LockKeys.kpin(Arrays.copyOfRange(p, 2, 18));
        nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        long sinceY2000 = clock() - Y2000;
        ByteBuffer reply = ByteBuffer.allocate(50);
        reply.put(new byte[]{0x30, 0, 1, 1, 3}).putInt((int) serial).putInt((int) LockKeys.SYSTEM_CODE).putShort((short) 1).putShort((short) 1);
        reply.order(ByteOrder.LITTLE_ENDIAN).putShort((short) (sinceY2000 % 86400000L / 3750)).putShort((short) (sinceY2000 / 86400000L));
        reply.position(34);
        reply.put(nonce);
        started = true;
        return reply.array();
    }

    /** 32 configuration pdaKey[18] -> 32 00 kPinAddress[4]. */
    private byte[] sendConfiguration(byte[] p) {
        if (!started || p.length < 19) {
            return status(0x32, BAD_REQUEST);
        }
        if (!Arrays.equals(Arrays.copyOfRange(p, p.length - 18, p.length), LockKeys.pdaKey())) {
            return status(0x32, WRONG_SYSTEM);
        }
        return new byte[]{0x32, 0, 0, 0, 0, 0x10};
    }

    /**
     * 4A pinBlock[16] 00 00 00 00 ticks. The PIN block is [0, length, PIN, zeros] XOR the nonce XOR the
     * kpin rotated left by (sum of the kpin's and the nonce's signed bytes) & 127 bits.
     */
    private byte[] obtainKey(byte[] p) {
        if (!started || p.length != 22) {
            return status(0x4A, BAD_REQUEST);
        }
        int bits = 0;
        for (int i = 0; i < 16; i++) {
            bits += kpin[i] + nonce[i];
        }
        byte[] block = xor(xor(Arrays.copyOfRange(p, 1, 17), nonce), rotateLeft(kpin, bits & 0x7F));
        int length = block[1];
        pinOk = block[0] == 0 && length > 0 && length <= 14
                && pin.equals(new String(block, 2, length, StandardCharsets.US_ASCII));
        return status(0x4A, pinOk ? 0 : WRONG_PIN);
    }

    /** 4B access cookie: serial, permission id, start, end (epoch seconds), mac under this lock's key. */
    private byte[] authorize(byte[] p) {
        ByteBuffer cookie = ByteBuffer.wrap(p, 1, p.length - 1).slice();
        authorized = started && p.length == 33 && (cookie.getInt(0) & 0xFFFFFFFFL) == serial
                && Arrays.equals(Arrays.copyOfRange(p, 17, 33),
                LockKeys.aes(Cipher.ENCRYPT_MODE, LockKeys.lockKey(serial), null, Arrays.copyOfRange(p, 1, 17)));
        // Without a clock the dates cannot be checked; the open step then asks for the clock.
        long now = clock() / 1000;
        if (authorized && clockSet) {
            authorized = now >= (cookie.getInt(8) & 0xFFFFFFFFL) && now <= (cookie.getInt(12) & 0xFFFFFFFFL);
        }
        return status(0x4B, authorized ? 0 : NO_ACCESS);
    }

    /** 4C: the door opens. */
    private byte[] execute() {
        if (!pinOk || !authorized) {
            return status(0x4C, BAD_REQUEST);
        }
        if (!clockSet) {
            return status(0x4C, CLOCK_NOT_SET);
        }
        openings.incrementAndGet();
        return status(0x4C, 0);
    }

    /** 49 AES-CBC(lockKey, iv = nonce, serial, utc seconds, 8 zeros): sets the clock. */
    private byte[] writeRtc(byte[] p) {
        if (!started || p.length != 17) {
            return status(0x49, BAD_CLOCK);
        }
        ByteBuffer clock = ByteBuffer.wrap(LockKeys.aes(Cipher.DECRYPT_MODE, LockKeys.lockKey(serial), nonce, Arrays.copyOfRange(p, 1, 17)));
        if ((clock.getInt(0) & 0xFFFFFFFFL) != serial) {
            return status(0x49, BAD_CLOCK);
        }
        clockOffset = (clock.getInt(4) & 0xFFFFFFFFL) * 1000 - System.currentTimeMillis();
        clockSet = true;
        return status(0x49, 0);
    }

    private long clock() {
        return clockSet ? System.currentTimeMillis() + clockOffset : Y2000;
    }

    private static byte[] status(int code, int status) {
        return new byte[]{(byte) code, (byte) status};
    }

    // --- Packets and cipher ---

    private void send(byte[] reply) {
        lastReply = new ArrayList<>();
        for (int i = 0; i * 18 < reply.length; i++) {
            byte[] packet = new byte[2 + Math.min(18, reply.length - i * 18)];
            packet[0] = (byte) reply.length;
            packet[1] = (byte) ((reply.length >> 8) & 0x0F | i << 4);
            System.arraycopy(reply, i * 18, packet, 2, packet.length - 2);
            lastReply.add(packet);
            notifyPhone(packet);
        }
    }

    private void notifyPhone(byte[] packet) {
        if (gatt != null && subscribed.contains(REPLY)) {
            phone.onCharacteristicChanged(gatt, service.getCharacteristic(REPLY), packet);
        }
    }

    /**
     * The frame cipher: per 8 bytes, E = AES(key, register), out = in XOR E, register = E[8..15] then
     * the ciphertext (zero-filled). Commands are decrypted, replies encrypted, one register for both.
     */
    private byte[] crypt(byte[] in, boolean decrypting) {
        byte[] out = new byte[in.length];
        for (int block = 0; block * 8 < in.length; block++) {
            byte[] e = LockKeys.aes(Cipher.ENCRYPT_MODE, key, null, register);
            for (int j = 0; j < 8; j++) {
                int i = block * 8 + j;
                register[j] = e[8 + j];
                if (i < in.length) {
                    out[i] = (byte) (in[i] ^ e[j]);
                    register[8 + j] = decrypting ? in[i] : out[i];
                } else {
                    register[8 + j] = 0;
                }
            }
        }
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] rotateLeft(byte[] in, int bits) {
        byte[] out = new byte[in.length];
        int total = in.length * 8;
        for (int i = 0; i < total; i++) {
            int from = (i + bits) % total;
            if ((in[from / 8] & 0x80 >> from % 8) != 0) {
                out[i / 8] |= 0x80 >> i % 8;
            }
        }
        return out;
    }
}
