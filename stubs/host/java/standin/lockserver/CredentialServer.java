/*
 * Stand-in for the lock vendor's credential server that the lock framework's TRServer talks to:
 * a plain HTTP server on 127.0.0.1. It knows the authorizations the hotel backend stand-in hands
 * out (standin.backend.Llaves: code, pin, permission id, room, stay; forget() drops one), checks
 * the framework's envelope and issues the records an open needs: the kpin token, the cookies
 * (types 0, 1, 49 and one 52 per lock) and the owner. The key material is described in LockKeys.
 *
 * Requests (POST <url>/<path>, as TRServer sends them):
 * - status: no envelope; replies {"Status", "ServerTime", "ApiVersion"} in clear.
 * - authorize, sync, credentials, rtc: headers ID = {"AuthorizationID": Base64 id, "EncryptionVersion": 2},
 *   apiVersion = 7, Auth = Base64(AES-128-CBC(key, iv = the authorization id, zero padded gzip of
 *   {"AuthorizationID", "SyncCode", "HardwareInfo", "ClientChallenge"})). A body, when present, is
 *   Base64(AES-128-CBC(key, iv = the client challenge, zero padded gzip of a JSON object)).
 *   The reply carries Auth (the same way, with {"ClientChallenge" echoed, "SyncCode",
 *   "ServerSupportsVersionInfo"}) and a body encrypted like a request body.
 *   authorize -> {"KPinToken", "SerialNumber"}; sync -> {"Owners": [...], "DebugLogging"} (the
 *   setDebugLogging setting, off by default: it switches the framework's debug log on or off);
 *   credentials -> {"Cookies": [...]}; rtc {"Nonce", "SerialNumber"} -> {"Cookie", "UtcTicks"}.
 * An unknown authorization or a bad Auth header gets 401, other refusals 400/403/409, with the
 * reason as plain text.
 */
package standin.lockserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.backend.Llaves;

public final class CredentialServer {
    static final String OWNER = "LanleVo Hotels";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static CredentialServer server;
    private static final Set<String> forgotten = ConcurrentHashMap.newKeySet();
    private static volatile boolean debugLogging;

    private final HttpServer http;
    /** By authorization id (Base64). */
    private final Map<String, Issued> issued = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private CredentialServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server once (per class loader) and returns its URL, "http://127.0.0.1:port": the
     * lock server host setting to give the app.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = new CredentialServer();
        }
        return "http://127.0.0.1:" + server.http.getAddress().getPort();
    }

    /** One key the backend handed out (standin.backend.Llaves), as this server knows it. */
    static final class Grant {
        final long permissionId;
        final String room;
        final long start;
        final long end;
        final byte[] key;
        final byte[] id;

        Grant(Llaves.Llave llave) throws ParseException {
            permissionId = llave.permiso;
            room = llave.habitacion;
            // Valid for the stay: from the start of the check-in day to the end of the check-out day, in the
            // local time zone, as the backend reckons its days.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            start = day.parse(llave.inicio).getTime();
            end = day.parse(llave.fin).getTime() + DAY - 1000;
            // The framework's derivation (TRFramework.setAuthorizationCode): SHA-256 over the decoded code,
            // the digest of the fixed interface name and the digest of the pin, all text in UTF-16LE.
            byte[] key32 = LockKeys.sha256(new Base32().decode(llave.codigo), utf16Sha("ElectronicKeyWebApplicationInterface"), utf16Sha(llave.pin));
            key = Arrays.copyOf(key32, 16);
            id = Arrays.copyOf(LockKeys.sha256(key32), 16);
        }
    }

    /** What this server issued to one authorization: the key's serial number, its kpin token, its exchanges. */
    static final class Issued {
        final long keySerial;
        byte[] kpin;
        int exchanges;

        Issued(long keySerial) {
            this.keySerial = keySerial;
        }
    }

    /** Forgets the key with this authorization code, as when its pin is changed elsewhere: its code and pin are then unknown here. */
    public static void forget(String code) {
        forgotten.add(code);
    }

    /** Whether every sync reply turns the framework's debug log on or off. */
    public static void setDebugLogging(boolean on) {
        debugLogging = on;
    }

    private Grant find(String authorizationId) throws ParseException {
        for (Llaves.Llave llave : Llaves.entregadas()) {
            if (forgotten.contains(llave.codigo)) {
                continue;
            }
            Grant grant = new Grant(llave);
            if (Base64.getEncoder().encodeToString(grant.id).equals(authorizationId)) {
                return grant;
            }
        }
        return null;
    }

    private synchronized Issued issued(String authorizationId) {
        Issued state = issued.get(authorizationId);
        if (state == null) {
            state = new Issued(1000001 + issued.size());
            issued.put(authorizationId, state);
        }
        return state;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.endsWith("/status")) {
                JSONObject status = new JSONObject().put("Status", "OK").put("ServerTime", iso(System.currentTimeMillis())).put("ApiVersion", 7);
                send(exchange, 200, status.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String apiVersion = exchange.getRequestHeaders().getFirst("apiVersion");
            String idHeader = exchange.getRequestHeaders().getFirst("ID");
            String authHeader = exchange.getRequestHeaders().getFirst("Auth");
            if (!"7".equals(apiVersion) || idHeader == null || authHeader == null) {
                refuse(exchange, 400, "Missing ID, Auth or apiVersion 7");
                return;
            }
            JSONObject id = new JSONObject(idHeader);
            if (id.optInt("EncryptionVersion") != 2) {
                refuse(exchange, 400, "Encryption version 2 expected");
                return;
            }
            String authorizationId = id.optString("AuthorizationID");
            Grant grant = find(authorizationId);
            if (grant == null) {
                refuse(exchange, 401, "Unknown authorization");
                return;
            }
            JSONObject auth;
            try {
                auth = new JSONObject(open(grant.key, grant.id, Base64.getDecoder().decode(authHeader)));
            } catch (Exception e) {
                auth = null;
            }
            if (auth == null || !authorizationId.equals(auth.optString("AuthorizationID")) || !auth.has("SyncCode")) {
                refuse(exchange, 401, "Bad Auth header");
                return;
            }
            String challenge = auth.optString("ClientChallenge");
            byte[] iv = Base64.getDecoder().decode(challenge);
            if (iv.length != 16) {
                refuse(exchange, 400, "Client challenge of 16 bytes expected");
                return;
            }
            Issued state = issued(authorizationId);
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(open(grant.key, iv, Base64.getMimeDecoder().decode(body)));
            JSONObject reply;
            if (path.endsWith("/authorize")) {
                // 16 random bytes, the last one not 0: the framework stores the token zero-padded.
                state.kpin = new byte[16];
                do {
                    random.nextBytes(state.kpin);
                } while (state.kpin[15] == 0);
                reply = new JSONObject().put("KPinToken", Base64.getEncoder().encodeToString(state.kpin)).put("SerialNumber", state.keySerial);
            } else if (state.kpin == null) {
                refuse(exchange, 409, "Not authorized: authorize first");
                return;
            } else if (path.endsWith("/sync")) {
                reply = new JSONObject().put("Owners", new JSONArray().put(new JSONObject()
                        .put("ID", 1).put("Name", OWNER).put("SystemCode", Long.toHexString(LockKeys.SYSTEM_CODE).toUpperCase(Locale.US))))
                        .put("DebugLogging", debugLogging);
            } else if (path.endsWith("/credentials")) {
                reply = new JSONObject().put("Cookies", cookies(grant, state));
            } else if (path.endsWith("/rtc")) {
                long serial = Long.parseLong(request.getString("SerialNumber"));
                byte[] nonce = Base64.getDecoder().decode(request.getString("Nonce"));
                if (serial != LockKeys.lockSerial(grant.room) || nonce.length != 16) {
                    refuse(exchange, 403, "No permission for lock " + serial);
                    return;
                }
                long now = System.currentTimeMillis();
                reply = new JSONObject().put("Cookie", Base64.getEncoder().encodeToString(LockKeys.rtc(serial, nonce, now))).put("UtcTicks", now);
            } else {
                refuse(exchange, 404, "Unknown request " + path);
                return;
            }
            state.exchanges++;
            JSONObject authReply = new JSONObject().put("ClientChallenge", challenge)
                    .put("SyncCode", String.format(Locale.US, "%04d", state.exchanges)).put("ServerSupportsVersionInfo", true);
            exchange.getResponseHeaders().set("Auth", Base64.getEncoder().encodeToString(seal(grant.key, grant.id, authReply)));
            send(exchange, 200, Base64.getEncoder().encode(seal(grant.key, iv, reply)));
        } catch (Exception e) {
            refuse(exchange, 400, String.valueOf(e));
        }
    }

    /** Identity, configuration and system cookies of the key, and the access cookie of the room's lock. */
    private JSONArray cookies(Grant grant, Issued state) throws JSONException {
        long start = grant.start;
        long end = grant.end;
        long serial = LockKeys.lockSerial(grant.room);
        JSONArray cookies = new JSONArray();
        cookies.put(cookie(1, 0, LockKeys.identity(state.keySerial, grant.id), state.keySerial, 0, start, end));
        cookies.put(cookie(2, 1, LockKeys.configuration(state.keySerial, state.kpin, start, end), state.keySerial, LockKeys.SYSTEM_CODE, start, end));
        cookies.put(cookie(3, 49, LockKeys.system(state.keySerial), 0, LockKeys.SYSTEM_CODE, start, end));
        cookies.put(cookie(4, 52, LockKeys.access(serial, grant.permissionId, start, end), serial, LockKeys.SYSTEM_CODE, start, end)
                .put("PermissionID", grant.permissionId).put("PermissionName", "Room " + grant.room)
                .put("DeviceName", "Room " + grant.room).put("OwnerName", OWNER)
                .put("AccessStartDate", iso(start)).put("AccessEndDate", iso(end)));
        return cookies;
    }

    private static JSONObject cookie(long number, int type, byte[] data, long serial, long systemCode, long start, long end) throws JSONException {
        return new JSONObject().put("Number", number).put("Type", type).put("Data", Base64.getEncoder().encodeToString(data))
                .put("SerialNumber", serial).put("SystemCode", systemCode).put("StartDate", iso(start)).put("EndDate", iso(end));
    }

    /** Decrypts (AES-128-CBC, no padding), then gunzips: the zero padding after the gzip trailer is ignored. */
    private static String open(byte[] key, byte[] iv, byte[] sealed) throws IOException {
        byte[] zipped = LockKeys.aes(Cipher.DECRYPT_MODE, key, iv, sealed);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Gzips the JSON, pads it with zero bytes to whole blocks and encrypts it (AES-128-CBC). */
    private static byte[] seal(byte[] key, byte[] iv, JSONObject json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] padded = Arrays.copyOf(zipped.toByteArray(), (zipped.size() + 15) / 16 * 16);
        return LockKeys.aes(Cipher.ENCRYPT_MODE, key, iv, padded);
    }

    private static byte[] utf16Sha(String text) {
        return LockKeys.sha256(text.getBytes(StandardCharsets.UTF_16LE));
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void refuse(HttpExchange exchange, int status, String reason) throws IOException {
        send(exchange, status, reason.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
