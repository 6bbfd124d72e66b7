/*
 * Stand-in for the lock vendor's credential server (with CredentialServer): the key material it
 * issues for each door lock, shared with the door lock stand-in (standin.lock). A plain scheme of
 * this stand-in, not the vendor's formats. All integers are unsigned 32-bit big-endian.
 *
 * Per lock (one lock per hotel room, all locks in one lock system):
 * - serial number: lockSerial(room) = 100000 + the digits of the room ("412" gives 100412).
 *   The lock advertises the name "<serial>.<system code as 8 hex digits>", e.g. "100412.4c4e5601".
 * - system code: SYSTEM_CODE. System key: systemKey(), shared by every lock of the system.
 * - lock key: lockKey(serial), one per lock.
 *
 * What the phone sends in an open and how the lock checks it:
 * - StartConnection 30 06 encKPin[16] pdaKey[18]: the kpin token (the mode-6 session key) is
 *   kpin(encKPin) = AES-128-ECB decrypt of encKPin with systemKey(); pdaKey must equal pdaKey().
 * - SendIdentity 31 identity: the type-0 cookie, keySerial || authorization id[0..11] (16 bytes).
 * - SendConfiguration 32 configuration pdaKey: the type-1 cookie (32 bytes),
 *   keySerial || SYSTEM_CODE || encKPin[16] || start || end (epoch seconds).
 * - ObtainKeyAuthorize 4B access: the type-52 cookie of the lock (32 bytes), lock serial ||
 *   permission id || start || end (epoch seconds) || mac, mac = AES-128-ECB(lockKey(serial), the
 *   first 16 bytes). The lock checks its serial, the mac and that now lies in [start, end].
 * - The RTC update cookie, sent to the lock as one frame (17 bytes): 49 || AES-128-CBC(lockKey(serial),
 *   iv = the nonce of the lock's StartConnection reply, serial || utc epoch seconds || 8 zero bytes).
 *   The lock decrypts it, checks its serial and sets its clock.
 * The type-49 cookie of the system (33 bytes): SYSTEM_CODE || keySerial || 7 zero bytes || pdaKey()
 * (the framework reads the PDA key at offset 15).
 */
package standin.lockserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LockKeys {
    public static final long SYSTEM_CODE = 0x4C4E5601L;

    private LockKeys() {
    }

    public static long lockSerial(String room) {
        return 100000 + Long.parseLong(room.replaceAll("\\D", ""));
    }

    public static byte[] systemKey() {
        return Arrays.copyOf(sha256(bytes("system"), u32(SYSTEM_CODE)), 16);
    }

    public static byte[] lockKey(long serial) {
        return Arrays.copyOf(sha256(bytes("lock"), systemKey(), u32(serial)), 16);
    }

    public static byte[] pdaKey() {
        return Arrays.copyOf(sha256(systemKey(), u32(SYSTEM_CODE)), 18);
    }

    public static byte[] kpin(byte[] encKPin) {
        return aes(Cipher.DECRYPT_MODE, systemKey(), null, encKPin);
    }

    static byte[] identity(long keySerial, byte[] authorizationId) {
        return concat(u32(keySerial), Arrays.copyOf(authorizationId, 12));
    }

    static byte[] configuration(long keySerial, byte[] kpin, long start, long end) {
        return concat(u32(keySerial), u32(SYSTEM_CODE), aes(Cipher.ENCRYPT_MODE, systemKey(), null, kpin), u32(start / 1000), u32(end / 1000));
    }

    static byte[] system(long keySerial) {
        return concat(u32(SYSTEM_CODE), u32(keySerial), new byte[7], pdaKey());
    }

    static byte[] access(long serial, long permissionId, long start, long end) {
        byte[] grant = concat(u32(serial), u32(permissionId), u32(start / 1000), u32(end / 1000));
        return concat(grant, aes(Cipher.ENCRYPT_MODE, lockKey(serial), null, grant));
    }

    static byte[] rtc(long serial, byte[] nonce, long utcMillis) {
        byte[] clock = concat(u32(serial), u32(utcMillis / 1000), new byte[8]);
        return concat(new byte[]{0x49}, aes(Cipher.ENCRYPT_MODE, lockKey(serial), nonce, clock));
    }

    /** AES-128 without padding: ECB when iv is null, else CBC. */
    public static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] u32(long value) {
        return ByteBuffer.allocate(4).putInt((int) value).array();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }
}
