package com.brivono.fs.trframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Contains helper methods for dealing with encryption. */
final class CryptoHelper {
	private CryptoHelper() {}

	// -----------------------------------------------------------------------
	// Statics
	// -----------------------------------------------------------------------
	/**
	 * Returns the SHA-256 hash of an array of bytes.
	 * @param bytes  Bytes to hash.
	 * @return The SHA-256 hash of an array of bytes.
	 */
	static byte[] sha256(byte[] bytes) {
		byte[] returnedBytes = null;

		try {
			if (bytes != null) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				returnedBytes = md.digest(bytes);
			}
		} 
		catch (Exception e) {
			Logger.log(CryptoHelper.class, "sha256", e);
		}

		return returnedBytes;
	}

	/**
	 * Converts a string to UTF-16 Little-Endian bytes without a BOM.
	 * @param content  String to convert to bytes.
	 * @return An array of UTF-16 bytes without a BOM.
	 */
	static byte[] unicodeBytes(String content) {
		byte[] returnBytes = null;

		try {	
			byte[] bytesWithBom = content.getBytes("UTF-16LE");
			returnBytes = new byte[bytesWithBom.length];
			BinaryCodec.copyBytes(bytesWithBom, 0, returnBytes, 0, returnBytes.length);
		}
		catch (Exception e) {
			Logger.log(CryptoHelper.class, "unicodeBytesWithoutBom", e);
		}

		return returnBytes;
	}

	/**
	 * Computes the SHA256 hash of a string of text by first converting it to a byte
	 * array using little-endian 2-byte unicode.
	 * @param content  Content to compute SHA256 hash.
	 * @return The SHA256 hash of a string of text.
	 */
	static byte[] unicodeSha256(String content) {
		byte[] returnBytes = null;

		try {
			returnBytes = CryptoHelper.sha256(unicodeBytes(content));
		}
		catch (Exception e) {
			Logger.log(CryptoHelper.class, "unicodeSha256", e);
		}

		return returnBytes;
	}
	
	/**
	 * Uses the key stream approach to encrypt array of bytes using AES.
	 * Allows data passed to it to have a length that is not a multiple of the
	 * AES block length of 16 bytes.
	 * @param key   Encryption key.
	 * @param iv    Initial vector to use with encryption. Should be 16 bytes long.
	 * @param data  Data to encrypt.
	 * @param dataSize  Number of bytes to read from <code>data</code> buffer.
	 * @return An array of encrypted bytes.
	 */
	static byte[] keystreamEncrypt(byte[] key, byte[] iv, byte[] data, int dataSize) {
		int keyStreamBlockSize = 8; // number of bytes to skip

		int initialVectorLength = iv.length;
		int inputSize = dataSize;
		byte[] returnedBuffer = new byte[inputSize];

		int numBlocks = inputSize / keyStreamBlockSize;
		if ((inputSize % keyStreamBlockSize) == 0) {
			numBlocks--;
		}

		// For each 8-byte segment of the data to encrypt, we encrypt a clone of the initial vector, XOR the first
		// 8 bytes of the result with the input data, then put the encrypted segment into bytes 8 - 15 of the
		// internal initial vector, and keep track of these encrypted segments to form our return value.
		for (int i = 0; i <= numBlocks; i++) {
			byte[] initialVector = new byte[initialVectorLength];
			BinaryCodec.copyBytes(iv, 0, initialVector, 0, initialVectorLength);

			byte[] encryptedBytes = aesBlockEncrypt(key,initialVector);

			for (int j = 0; j < keyStreamBlockSize; j++) {
				iv[j] = encryptedBytes[j + keyStreamBlockSize]; // After initial pass through the loop, the initial vector will have
																// bytes from a previous iteration stored at its front (bytes 0-7).

				int idx = (i * keyStreamBlockSize) + j;
				if (idx < inputSize) {
					iv[j + keyStreamBlockSize] = (byte) (data[idx] ^ encryptedBytes[j]);
					returnedBuffer[idx] = iv[j + keyStreamBlockSize];
				} else {
					iv[j + keyStreamBlockSize] = 0; // Zero-fill the rest of the last segment
				}
			}
		}

		return returnedBuffer;
	}

	/**
	 * Uses the key stream approach to decrypt array of bytes using AES. Allows data
	 * passed to it to have a length that is not a multiple of the AES block length
	 * of 16 bytes.
	 * @param key	Encryption key.
	 * @param iv	Initial vector to use with decryption. Should be 16 bytes long.
	 * @param encryptedBytes  Data from server to decrypt.
	 * @param dataSize  Number of bytes to read from <code>data</code> buffer.
	 * @return An array of decrypted bytes.
	 */
	static byte[] keystreamDecrypt(byte[] key, byte[] iv, byte[] encryptedBytes, int dataSize) {
		int keyStreamBlockSize = 8; // number of bytes to skip

		int initialVectorLength = iv.length;
		int inputSize = dataSize;
		byte[] returnedBuffer = new byte[inputSize];

		int numBlocks = inputSize / keyStreamBlockSize;
		if ((inputSize % keyStreamBlockSize) == 0) {
			numBlocks--;
		}

		// For each 8-byte segment of the data to decrypt, we encrypt a clone of the initial vector, XOR the first
		// 8 bytes of the result with the input data, then put the encrypted input segment into bytes 8 - 15 of the
		// internal initial vector, and keep track of the decrypted segments to form our return value.
		for (int i = 0; i <= numBlocks; i++) {
			byte[] initialVector = new byte[initialVectorLength];
			BinaryCodec.copyBytes(iv, 0, initialVector, 0, initialVectorLength);

			byte[] decipherBytes = aesBlockEncrypt(key, initialVector);

			for (int j = 0; j < keyStreamBlockSize; j++) {
				byte b = 0;	// Go with <code>byte</code> of zero as the default value to XOR with (only for the last segment)
				
				int idx = (i * keyStreamBlockSize) + j;
				if (idx < inputSize) {
					b = encryptedBytes[idx];
					returnedBuffer[idx] = (byte) (decipherBytes[j] ^ b);
				}

				iv[j] = decipherBytes[j + keyStreamBlockSize];	// After initial pass through the loop, the initial vector will have
																// bytes from a previous iteration stored at its front (bytes 0-7).
				iv[j + keyStreamBlockSize] = b;
			}
		}

		return returnedBuffer;
	}

	/**
	 * Encrypts a single block of bytes using AES (with a block size of 16
	 * bytes, and using electronic codebook).
	 * @param key   Encryption key. Should be 16 bytes long for AES.
	 * @param data  Data to encrypt. Should be 16 bytes long.
	 * @return A single block of bytes of encrypted content.
	 */
	private static byte[] aesBlockEncrypt(byte[] key, byte[] data) {
		byte[] returnedBytes = null;

		try {
			SecretKeySpec skspec = new SecretKeySpec(key, 0, key.length, "AES");
			Cipher cipher = Cipher.getInstance("AES"); // by default, "AES" uses
														// electronic codebook
														// mode - since our
														// input size should
														// match the block size,
														// we shouldn't have to
														// worry about
														// incomplete blocks in
														// the final 8 bytes
			cipher.init(Cipher.ENCRYPT_MODE, skspec);
			byte[] finalBytes = cipher.doFinal(data);

			returnedBytes = new byte[data.length];
			System.arraycopy(finalBytes, 0, returnedBytes, 0, returnedBytes.length);	// Only the first 16 bytes returned by
																						// the cipher are valid in our case.
		} 
		catch (Exception e) {
			Logger.log(CryptoHelper.class, "aesBlockEncrypt", e);
		}

		return returnedBytes;
	}

	static String encryptText(byte[] encryptionKey, byte[] initialVector, String contentText, boolean compress) {
		byte[] unencryptedBytes = StringUtil.toBytes(contentText);
		byte[] encryptBytes = unencryptedBytes;
		if (compress) {
			encryptBytes = CompressionTools.compress(unencryptedBytes);
		}
		return encryptToBase64(encryptionKey, initialVector, encryptBytes);
	}

	static String decryptText(byte[] encryptionKey, byte[] initialVector, String base64EncryptedContent, boolean decompress) {
		byte[] encryptedBytes = Base64.decode(base64EncryptedContent, Base64.NO_WRAP);
		return decryptBytesToText(encryptionKey, initialVector, encryptedBytes, decompress);
	}

	static String decryptBytesToText(byte[] encryptionKey, byte[] initialVector, byte[] encryptedBytes, boolean decompress) {
		byte[] decryptedBytes = aesCbcTransform(encryptionKey, initialVector, encryptedBytes, !decompress);

		if (decompress) {
			decryptedBytes = CompressionTools.decompress(decryptedBytes);
		}

		// A failed decryption or decompression gives null, as the callers expect.
		return decryptedBytes != null ? StringUtil.toText(decryptedBytes, 0, decryptedBytes.length) : null;
	}
	
	static String encryptToBase64(byte[] encryptionKey, byte[] initialVector, byte[] unencryptedBytes) {
		byte[] encryptedBytes = encryptBytes(encryptionKey, initialVector, unencryptedBytes);

		return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
	}

	static byte[] encryptBytes(byte[] encryptionKey, byte[] initialVector, byte[] unencryptedBytes) {
		return aesCbcZeroPadCrypt(encryptionKey, initialVector, unencryptedBytes, Cipher.ENCRYPT_MODE);
	}

	static byte[] aesCbcTransform(byte[] encryptionKey, byte[] initialVector, byte[] inputBytes, boolean use16ByteBlocks) {
		if (use16ByteBlocks) {
			return aesCbcZeroPadCrypt(encryptionKey, initialVector, inputBytes, Cipher.DECRYPT_MODE);
		}
		else {
			return aesCipherCrypt(encryptionKey, initialVector, inputBytes, Cipher.DECRYPT_MODE, "AES/CBC/NoPadding");
		}
	}
	
	private static byte[] aesCbcZeroPadCrypt(byte[] encryptionKey, byte[] initialVector, byte[] inputBytes, int cipherMode) {
		return aesCipherCrypt(encryptionKey, initialVector, inputBytes, cipherMode, "AES/CBC/ZeroBytePadding");
	}
	
	private static byte[] aesCipherCrypt(byte[] encryptionKey, byte[] initialVector, byte[] inputBytes, int cipherMode, String name) {
		byte[] encryptedBytes = null;

		try {
			SecretKeySpec skspec = new SecretKeySpec(encryptionKey, 0, encryptionKey.length, "AES");
			IvParameterSpec blockCipherIV = new IvParameterSpec(initialVector, 0, initialVector.length);

			Cipher cipher = Cipher.getInstance(name);
			cipher.init(cipherMode, skspec, blockCipherIV);

			encryptedBytes = cipher.doFinal(inputBytes);
		}
		catch (Exception e) {
			Logger.log(CryptoHelper.class, "aesCrypto", e);
		}

		return encryptedBytes;
	}

	/**
	 * Computes CBC-MAC of a byte array.<br>
	 *   1.) The data is encrypted in a block cipher using the
	 *   <code>encryptionKey</code> parameter.<br>
	 *   2.) The last key-length bytes of the encrypted data are then used as
	 *   the CBC-MAC.<br>
	 * Note that the input data size is assumed to be a multiple of the key
	 * length, and the encryption key size is assumed to equal the
	 * <code>initialVector</code> size. If these assumptions are not met, null
	 * is returned.
	 * @param data  Data to process.
	 * @param encryptionKey  Encryption key to use to process <code>data</code>.
	 * @param initialVector  Initial vector to use in processing the
	 *   <code>data</code>.
	 * @return Computed CBC-MAC.
	 */
	static byte[] cbcMac(byte[] data, byte[] encryptionKey, byte[] initialVector) {
		// ------------------------------------------------------------------------
		// Validate inputs.
		// ------------------------------------------------------------------------
		if (encryptionKey == null || initialVector == null || data == null) {
			Logger.debug(CryptoHelper.class, "cbcMac", " **** ALERT **** CBC-MAC assumes non nil key and initial vector!");
			return null;
		}
		
		if (encryptionKey.length > 0 && data.length > 0) {
			if (data.length % encryptionKey.length != 0) {
				String msg = String.format(Locale.US,
					" **** ALERT **** CBC-MAC assumes input data to be non-zero and a multiple of the key length, key length: %d, input length: %d",
					encryptionKey.length,
					data.length
				);

				Logger.debug(CryptoHelper.class, "cbcMac", msg);

				return null;
			}
		}
		
		if (encryptionKey.length != initialVector.length) {
			String msg = String.format(Locale.US,
				" **** ALERT **** CBC-MAC assumes key length and iv length to be the same, key length: %d, iv length: %d",
				encryptionKey.length,
				initialVector.length
			);

			Logger.debug(CryptoHelper.class, "cbcMac", msg);

			return null;
		}
		
		// ------------------------------------------------------------------------
		// Encrypt.
		// ------------------------------------------------------------------------
		byte[] buffer = encryptBytes(encryptionKey, initialVector, data);
		if (buffer == null) {
			return null;
		}
		
		// ------------------------------------------------------------------------
		// Hash.
		// ------------------------------------------------------------------------
		int sourceKeyLength = encryptionKey.length;
		byte[] cbcMac = new byte[sourceKeyLength];

		BinaryCodec.copyBytes(buffer, buffer.length - sourceKeyLength, cbcMac, 0, sourceKeyLength);

		return cbcMac;
	}

	/**
	 * Computes key from prefix, device ID and installation GUID.
	 * @param context  Android context to get device info from, as well as the
	 *   installation GUID, if it needs to be generated.
	 * @param prefix  Prefix to use for key computation.
	 * @return A 16-byte long key which can be used in encryption.
	 */
	static byte[] deriveKey(Context context, String prefix) {
		byte[] secondaryGuid = CryptoHelper.decodeAndTruncate(secondaryGuid(), 16);
		byte[] secondaryIv = CryptoHelper.decodeAndTruncate(getInstallationGuid(context), 16);
		String deviceCodeWithDeviceID = prefix + DeviceInfo.getDeviceId(context);

		byte[] bytesToEncrypt = StringUtil.decodeBytes(deviceCodeWithDeviceID);

		byte[] paddedBytesToEncrypt = BinaryCodec.padToBlockSize(bytesToEncrypt, secondaryGuid);

		return cbcMac(paddedBytesToEncrypt, secondaryGuid, secondaryIv);
	}

	/**
	 * Creates the default key, using the primary GUID as the prefix.
	 * @param context  Android context to get device info from, as well as the
	 *   installation GUID, if it needs to be generated.
	 * @return A 16-byte long default key which can be used in encryption.
	 */
	static byte[] deriveDefaultKey(Context context) {
		return deriveKey(context, primaryGuid());
	}

	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	private static final String TRFrameworkInternalPrefsName = "TRFrameworkInternalPrefs";
	private static final String TRFrameworkGuidKey = "TRFrameworkInstallationGuid";

	private static String getInstallationGuid(Context context) {
		String guid = null;

		try {
			SharedPreferences prefs = context.getSharedPreferences(TRFrameworkInternalPrefsName, Context.MODE_PRIVATE);

			String storedGuid = prefs.contains(TRFrameworkGuidKey) ? prefs.getString(TRFrameworkGuidKey, null) : null;
			if (storedGuid == null) {
				UUID uuid = UUID.randomUUID();
				storedGuid = uuid.toString();

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(TRFrameworkGuidKey, storedGuid);
				editor.commit();
			}
			guid = storedGuid;
		} 
		catch (Exception e) {
			Logger.log(CryptoHelper.class, "installationGuid", e);
		}

		return guid;
	}
	
	/**
	 * Decodes the input GUID to bytes and truncate to the output <code>length</code>.
	 * @param guid	String GUID to process.
	 * @param length  Number of bytes to keep.
	 * @return The first <code>length</code> bytes, or null if the decoded GUID
	 *   is not longer than <code>length</code>.
	 */
	private static byte[] decodeAndTruncate(String guid, int length) {
		byte[] keyBytes = StringUtil.decodeBytes(guid);
		if (keyBytes != null && keyBytes.length > length) {
			byte[] result = new byte[length];
			BinaryCodec.copyBytes(keyBytes, 0, result, 0, length);

			return result;
		}
		return null;
	}

	/**
	 * Initializes <code>byte[]</code> so it is completely filled with random data.
	 */
	static byte[] randomBytes(int size) {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Computes a 16-byte mask from the backing, the session key and the
	 * protocol version.
	 */
	static byte[] computeMask(byte[] backing, byte[] sessionKey, String protocolVersion) {
		// Generate the initial rotation.
		int totalBits = 0;

		for (byte b : sessionKey) {
			totalBits += b;
		}

		for (byte b : backing) {
			totalBits += b;
		}

		// Rotate the key by that many bits.
		byte[] initialMask = BinaryCodec.rotateBits(sessionKey, totalBits & 0x7F);

		// Build a secondary mask from a zero byte, the protocol version length and the protocol version string.
		byte[] secondaryMask = new byte[16];
		int writeIndex = 0;

		writeIndex += BinaryCodec.writeUnsignedByte(secondaryMask, writeIndex, 0);
		writeIndex += BinaryCodec.writeUnsignedByte(secondaryMask, writeIndex, protocolVersion.length());
		writeIndex += BinaryCodec.writeString(secondaryMask, writeIndex, protocolVersion, secondaryMask.length - 2);

		// Xor the random backing with the mask and secondary mask.
		for (int i = 0; i < sessionKey.length; ++i) {
			initialMask[i] = (byte) (initialMask[i] ^ backing[i]);
			initialMask[i] = (byte) (initialMask[i] ^ secondaryMask[i]);
		}

		byte[] finalMask = new byte[16];
		System.arraycopy(initialMask, 0, finalMask, 0, finalMask.length);
		return finalMask;
	}

	private static String primaryGuid() {
		return "905A9545-63A0-45D2-B29B-6AF3BBCD5EC5";
	}

	private static String secondaryGuid() {
		return "AC44F0A1-1B35-455F-8141-123785934C69";
	}
}
