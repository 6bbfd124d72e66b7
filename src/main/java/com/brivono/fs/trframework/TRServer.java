package com.brivono.fs.trframework;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework's link to the lock credential server: the token exchange after
 * setAuthorizationCode, the credential sync, the status ping and the RTC update cookie.
 * <p>
 * Requests run one at a time on the server's own thread. The callbacks of ensureReady, sync and
 * executeServerStatusRequest come on that thread (TRFramework hands them on to the main thread);
 * the RTC cookie comes on the main thread, where the lock session runs.
 * <p>
 * What the rest of the code leaves open is decided here (the credential server follows it):
 * <ul>
 * <li>The stored sync URL is used as it is when it has a scheme; a bare host, as the app passes
 * it, gets "https://". Each request is a POST to that URL plus "/status", "/authorize", "/sync",
 * "/credentials" or "/rtc".</li>
 * <li>Every request but the status ping goes in AuthSession's envelope. The Auth header's IV (the
 * session secret) is the 16-byte authorization id, which both sides know. HardwareInfo is the
 * platform, OS version and device name. The sync code sent is the stored sync token, the code
 * the server returned last ("0000" before the first reply).</li>
 * <li>A request body is its JSON object encrypted like a reply body: compressed, AES-CBC with the
 * encryption key and the client challenge as IV, then Base64.</li>
 * <li>HTTP 401 means the server does not know the authorization
 * (TRServerErrorCodeAuthorizationIdMismatch); any other refusal is TRServerErrorCodeAppError,
 * a failed connection TRServerErrorCodeNetworkFailure (TRServerErrorCodeTimeout when it timed
 * out), a reply lacking a field TRServerErrorCodeMissingBodyField.</li>
 * <li>authorize replies {"KPinToken", "SerialNumber"}; sync sends the owners it holds and the
 * pending tracking records and debug logs, and replies {"Owners"} and, when the server sets it,
 * {"DebugLogging"}, which switches the debug log on or off; a credential sync then
 * streams {"Cookies": [...]}, the whole set, which replaces every stored cookie; rtc sends
 * {"Nonce", "SerialNumber"} and replies {"Cookie", "UtcTicks"}; status replies a JSON object in
 * clear.</li>
 * </ul>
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
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    private TRServer(Context context) {
        this.context = context.getApplicationContext();
    }

    static void initialize(Context context) {
        instance = new TRServer(context);
    }

    static TRServer getInstance() {
        return instance;
    }

    /**
     * The token exchange: on success the database holds the kpin token and the phone's serial
     * number, so it is ready. Nothing is sent when it already is.
     */
    void ensureReady(final TRFramework.TRErrorDelegate delegate) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                TRDatabase db = TRDatabase.getInstance();
                TRError error = null;
                if (!db.isReady()) {
                    AuthSession session = newSession();
                    error = exchange(session, "authorize", null, true);
                    JSONObject reply = replyOf(session);
                    if (error == null && (reply.optString("KPinToken", null) == null || JsonUtil.getLong(reply, "SerialNumber") == null)) {
                        error = TRError.create(ServerErrorCode.TRServerErrorCodeMissingBodyField, null, null);
                    }
                    if (error == null) {
                        db.setKpinToken(JsonUtil.getBytes(reply, "KPinToken"));
                        db.setSerialNumber(JsonUtil.getLong(reply, "SerialNumber"));
                    }
                }
                delegate.onComplete(error);
            }
        });
    }

    /**
     * Syncs with the server; a credential sync replaces the downloaded cookies.
     */
    void sync(final TRSyncRequest request, final TRFramework.TRErrorDelegate delegate) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                TRDatabase db = TRDatabase.getInstance();
                ArrayList<TrackingRecord> records = db.getTrackingRecords(100);
                ArrayList<DebugLogEntry> logs = db.getPendingDebugLogs(100);
                JSONArray owners = new JSONArray();
                JSONArray tracking = new JSONArray();
                JSONArray debugLogs = new JSONArray();
                for (OwnerRecord owner : db.getOwners()) {
                    owners.put(owner.toJson());
                }
                for (TrackingRecord record : records) {
                    tracking.put(record.toJson(false));
                }
                for (DebugLogEntry log : logs) {
                    debugLogs.put(log.toJson());
                }
                JSONObject upload = new JSONObject();
                JsonUtil.put(upload, "SyncType", request.getSyncType().name());
                JsonUtil.put(upload, "Owners", owners);
                JsonUtil.put(upload, "TrackingRecords", tracking);
                JsonUtil.put(upload, "DebugLogs", debugLogs);
                AuthSession session = newSession();
                TRError error = exchange(session, "sync", upload, true);
                if (error == null) {
                    db.deleteTrackingRecords(records);
                    db.deleteDebugLogs(logs);
                    Boolean debugLogging = JsonUtil.safeGetBoolean(replyOf(session), "DebugLogging");
                    if (debugLogging != null) {
                        db.setDebugLoggingEnabled(debugLogging);
                    }
                    ArrayList<OwnerRecord> received = JsonUtil.parseList(context, OwnerRecord.class, JsonUtil.getJsonArray(replyOf(session), "Owners"));
                    for (OwnerRecord owner : received != null ? received : new ArrayList<OwnerRecord>()) {
                        db.replaceEntity(OwnerRecord.class, owner);
                        for (OwnerImageRecord image : owner.images != null ? owner.images : new ArrayList<OwnerImageRecord>()) {
                            db.replaceEntity(OwnerImageRecord.class, image);
                        }
                    }
                }
                if (error == null && request.shouldDownloadCookies()) {
                    session = newSession();
                    error = exchange(session, "credentials", null, false);
                    if (error == null && session.body instanceof JsonReader) {
                        db.clearTable("tr_cookie");
                        db.clearTable("tr_cookie_meta_data");
                        db.bulkInsertCookies((JsonReader) session.body);
                    }
                }
                delegate.onComplete(error);
            }
        });
    }

    void executeServerStatusRequest(final TRJsonDelegate delegate) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                TRError error = null;
                JSONObject status = null;
                String dns = TRDatabase.getInstance().getDns();
                if (StringUtil.isEmpty(dns)) {
                    error = new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
                } else {
                    try {
                        BrokerResponse response = post("status", new HashMap<String, String>(), new byte[0]);
                        status = JsonUtil.parse(new String((byte[]) response.getBody(), StandardCharsets.UTF_8));
                        if (response.statusCode != 200 || status == null) {
                            error = TRError.create(ServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, null);
                        }
                    } catch (IOException e) {
                        error = networkError(e);
                    } catch (RuntimeException e) {
                        error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
                    }
                }
                delegate.onComplete(error, status);
            }
        });
    }

    /**
     * The RTC update cookie for a lock session, bound to its nonce and the lock's decimal serial.
     */
    void requestRtcUpdateCookie(final byte[] nonce, final String serialNumber, final TRRtcUpdateCookieDelegate delegate) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject upload = new JSONObject();
                JsonUtil.put(upload, "Nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
                JsonUtil.put(upload, "SerialNumber", serialNumber);
                AuthSession session = newSession();
                TRError error = exchange(session, "rtc", upload, true);
                final JSONObject reply = replyOf(session);
                if (error == null && (reply.optString("Cookie", null) == null || JsonUtil.getLong(reply, "UtcTicks") == null)) {
                    error = TRError.create(ServerErrorCode.TRServerErrorCodeMissingBodyField, null, null);
                }
                final TRError result = error;
                DispatchUtil.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            delegate.onComplete(null, JsonUtil.getBytes(reply, "Cookie"), JsonUtil.getLong(reply, "UtcTicks"));
                        } else {
                            delegate.onComplete(result, null, 0L);
                        }
                    }
                });
            }
        });
    }

    private AuthSession newSession() {
        TRDatabase db = TRDatabase.getInstance();
        AuthSession session = new AuthSession(db.getAuthorizationId(), DeviceInfo.getPlatform() + " " + DeviceInfo.getOsVersion() + ", " + DeviceInfo.getDeviceName(context));
        session.encryptionKey = db.getEncryptionKey();
        session.authorizationKey = db.getAuthorizationId();
        String syncToken = db.getSyncToken();
        if (syncToken != null) {
            session.syncCode = syncToken;
        }
        return session;
    }

    private static JSONObject replyOf(AuthSession session) {
        return session.body instanceof JSONObject ? (JSONObject) session.body : new JSONObject();
    }

    /**
     * Sends one request in the envelope and leaves the reply in session.body: a JSON value when
     * compressed, else a JsonReader over the streamed body. The server's sync code is kept as the
     * sync token.
     */
    private TRError exchange(AuthSession session, String path, JSONObject upload, boolean compressed) {
        TRDatabase db = TRDatabase.getInstance();
        if (!db.isConfigured()) {
            return new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized);
        }
        try {
            byte[] body = new byte[0];
            if (upload != null) {
                byte[] iv = Base64.decode(session.clientChallenge, Base64.DEFAULT);
                body = StringUtil.toBytes(CryptoHelper.encryptText(session.encryptionKey, iv, upload.toString(), true));
            }
            BrokerResponse response = post(path, session.buildRequestHeaders(), body);
            if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return TRError.create(ServerErrorCode.TRServerErrorCodeAuthorizationIdMismatch, response, null);
            }
            if (response.statusCode != HttpURLConnection.HTTP_OK) {
                return TRError.create(ServerErrorCode.TRServerErrorCodeAppError, response, null);
            }
            TRError error = session.parseAuthResponse(response);
            if (error == null) {
                error = session.parseResponseBody(response, compressed);
            }
            if (error == null) {
                db.setSyncToken(session.serverSyncCode);
            }
            return error;
        } catch (IOException e) {
            return networkError(e);
        } catch (RuntimeException e) {
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
        }
    }

    private static TRError networkError(IOException e) {
        ServerErrorCode code = e instanceof SocketTimeoutException ? ServerErrorCode.TRServerErrorCodeTimeout : ServerErrorCode.TRServerErrorCodeNetworkFailure;
        return TRError.create(code, null, e);
    }

    private BrokerResponse post(String path, Map<String, String> headers, byte[] body) throws IOException {
        TRDatabase db = TRDatabase.getInstance();
        String dns = db.getDns();
        String url = dns.contains("://") ? dns : "https://" + dns;
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/" + path).openConnection();
        try {
            connection.setConnectTimeout((int) db.getSyncTimeout());
            connection.setReadTimeout((int) db.getSyncTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            HashMap<String, String> replyHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    replyHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new BrokerResponse(status, replyHeaders, bytes.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
