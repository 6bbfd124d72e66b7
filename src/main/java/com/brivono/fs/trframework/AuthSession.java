/*
 * Runs one authentication exchange with the server. It builds request headers (a plain JSON ID
 * header and an AES-encrypted JSON Auth header), checks the decrypted Auth header of the response,
 * and decrypts the response body into this.body. buildRequestHeaders comes before
 * parseAuthResponse and parseResponseBody. Both parse methods return null on success or a TRError,
 * and all three share encryptionKey, sessionSecret and the client challenge made at construction.
 */
package com.brivono.fs.trframework;

import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

class AuthSession {
	/**
	 * Only initialised to 2 in this class, so supportsEncryptionV2() is true and the compressed
	 * and gzip-streamed paths below are taken.
	 */
	private int encryptionVersion = 2;
	private int apiVersion = 7;
	
	boolean serverSupportsVersionInfo = false;
	final boolean supportsEncryptionV2() {
		return encryptionVersion >= 2;
	}

	String syncCode;
	String clientChallenge;
	String serverSyncCode;

	/**
	 * Neither key is assigned in this class; encryptionKey must hold the AES key before headers
	 * are built or responses parsed.
	 */
	byte[] encryptionKey;
	byte[] authorizationKey;
	private String authorizationId;

	private byte[] sessionSecret;
	private String hardwareInfo;
	private String serverChallenge;

	Object body;

	AuthSession(byte[] secret, String hwInfo) {
		sessionSecret = secret;
		hardwareInfo = hwInfo;
		// 16 random bytes in unwrapped Base64 give 24 characters. The server must echo it back,
		// and under version 2 its decoded 16 bytes also serve as the body IV.
		clientChallenge = generateClientChallenge();
		syncCode = "0000";
	}

	private String generateClientChallenge() {
		return Base64.encodeToString(CryptoHelper.randomBytes(16), Base64.NO_WRAP);
	}

	/**
	 * Create dictionary format for ID header.
	 */
	private String buildIdHeader() {
		// With no key, the previous authorizationId, possibly null, is sent again.
		if (authorizationKey != null) {
			authorizationId = Base64.encodeToString(authorizationKey, Base64.NO_WRAP);
		}

		HashMap<String, Object> idHeader = new HashMap<String, Object>();
		idHeader.put("AuthorizationID", authorizationId);
		idHeader.put("EncryptionVersion", encryptionVersion);

		return JsonUtil.toJson(idHeader);
	}

	private String buildAuthPayload() {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("AuthorizationID", authorizationId);
		payload.put("SyncCode", syncCode);
		payload.put("HardwareInfo", hardwareInfo);
		payload.put("ClientChallenge", clientChallenge);

		return JsonUtil.toJson(payload);
	}

	final HashMap<String, String> buildRequestHeaders() {
		// Must run before buildAuthPayload, because it sets the authorizationId that the payload
		// carries.
		String idHeader = buildIdHeader();
		String authHeaderJson = buildAuthPayload();
		// Uses sessionSecret as the IV and compresses the JSON before encryption when version 2 is
		// supported.
		String encryptedAuthHeader = CryptoHelper.encryptText(encryptionKey, sessionSecret, authHeaderJson, supportsEncryptionV2());

		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("ID", idHeader);
		headers.put("Auth", encryptedAuthHeader);
		headers.put("apiVersion", String.valueOf(apiVersion));

		return headers;
	}

	final TRError parseAuthResponse(BrokerResponse res) {
		TRError error = null;

		try {
			String encryptedAuth = res.getHeader("Auth");
			if (encryptedAuth != null) {
				String decryptedString = CryptoHelper.decryptText(encryptionKey, sessionSecret, encryptedAuth, supportsEncryptionV2());
				// A null result means AES decryption or decompression failed, so it is reported as
				// a decrypt error.
				if (decryptedString == null) {
					error = TRError.create(ServerErrorCode.TRServerErrorCodeDecryptFailed, res, null);
				} else {
					Logger.debug(this.getClass(), "parseResponse", "Auth Header JSON: " + decryptedString);
					JSONObject json = new JSONObject(decryptedString);
					serverSyncCode = JsonUtil.getString(json, "SyncCode");
					serverChallenge = JsonUtil.getString(json, "ClientChallenge");
					serverSupportsVersionInfo = JsonUtil.getBoolean(json, "ServerSupportsVersionInfo", false);

					// Checked in this order, so a response missing both fields reports the
					// challenge first, and a mismatch with our own challenge fails last.
					if (serverChallenge == null) {
						error = TRError.create("Auth.ClientChallenge", res);
					} else if (serverSyncCode == null) {
						error = TRError.create("Auth.SyncCode", res);
					} else if (!clientChallengeMatches()) {
						error = TRError.create(ServerErrorCode.TRServerErrorCodeClientChallengeMismatch, res, null);
					}
				}
			} else {
				error = TRError.create("Auth", res);
			}
		} catch (Exception e) {
			// Any exception, such as malformed JSON, becomes an undefined framework error instead
			// of propagating.
			error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
		}

		return error;
	}

	final TRError parseResponseBody(BrokerResponse res, boolean compress) {
		TRError error = null;

		try {
			byte[] ivb = sessionSecret;

			// With encryption version 2 the response is encrypted with the initial
			// vector set to the client challenge (base64 decoded) instead of the
			// session secret
			if (supportsEncryptionV2()) {
				ivb = Base64.decode(clientChallenge, Base64.DEFAULT);
			}

			Object body = res.getBody();
			// A body that is not a byte array, or is empty, leaves this.body unchanged.
			if (body != null && (body instanceof byte[])) {
				byte[] bd = (byte[]) body;
				if (bd.length > 0) {
					byte[] encryptedData = Base64.decode(bd, Base64.DEFAULT);
					if (compress) {
						String decryptedString = CryptoHelper.decryptBytesToText(encryptionKey, ivb, encryptedData, supportsEncryptionV2());
						this.body = parseBodyJson(decryptedString);
						Logger.debug(this.getClass(), "parseBody", "Body JSON: " + decryptedString);
					} else {
						// Under version 2 this is unpadded CBC followed by gunzip; otherwise it is
						// zero-byte-padded CBC. The body is left as a JsonReader for the caller to
						// stream.
						byte[] transformedData = CryptoHelper.aesCbcTransform(encryptionKey, ivb, encryptedData, !supportsEncryptionV2());

						InputStream is = new ByteArrayInputStream(transformedData);

						InputStreamReader reader;
						if (supportsEncryptionV2()) {
							is = new BufferedInputStream(is);
							is = new GZIPInputStream(is);
							reader = new InputStreamReader(is);
						} else {
							reader = new InputStreamReader(is);
						}
						this.body = new JsonReader(reader);
					}
				}
			}

			// Before encryption version 2 the raw body is used as is.
			if (encryptionVersion < 2 && this.body == null && res.getBody() != null) {
				this.body = res.getBody();
			}

		} catch (Exception e) {
			error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
		}

		return error;
	}

	private Object parseBodyJson(String bodyJson) {
		Object parsedObject = JsonUtil.parseObject(bodyJson);
		if (parsedObject == null) {
			parsedObject = JsonUtil.parseValue(bodyJson);
		}
		return parsedObject;
	}

	private boolean clientChallengeMatches() {
		boolean hasClientChallenge = clientChallenge != null;
		boolean hasServerChallenge = serverChallenge != null;
		return hasClientChallenge && hasServerChallenge && clientChallenge.equals(serverChallenge);
	}
}
