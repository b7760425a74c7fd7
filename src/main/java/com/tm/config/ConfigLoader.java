/*
 * Loads and validates the core configuration. A config blob comes from an app asset or from the
 * string ConfigKeyResolver returns. It is Base64-decoded and unpacked by decodePayload according
 * to a 4-byte header: XOR, RSA-wrapped AES, or signed AES, with optional gzip. The result is
 * parsed as JSON and checked by parseConfig for OS, key loading and SDK version. applyConfig then
 * lets a cached remote config replace the embedded one. loadRemoteConfig downloads a config by id,
 * applies it to an existing CoreConfig and writes the raw bytes to that cache for the next load.
 */
package com.tm.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.tm.common.DataCodec;
import com.tm.common.FileStore;
import com.tm.common.Logger;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ConfigLoader {

	/**
	 * Written by fetchRemoteConfig and read back through FileStore.readAndDelete in
	 * readRemoteFile.
	 */
	private static final String CONFIG_CACHE_FILE_NAME = "ro_core_rem.cfg";

	/**
	 * Set from the embedded config before any cached remote config replaces it, so it always
	 * reports the embedded id.
	 */
	private static long	loadedConfigId	= 0;

	/**
	 * Loads core configuration by assetName
	 * 
	 * @param ctx
	 *            Application context
	 * @param assetName
	 *            The asset file name of the config
	 * @return Core config
	 * @throws Exception
	 *             An exception
	 */
	public static CoreConfig loadConfigByName(Context ctx,
			String assetName) throws Exception {
		// A missing or unreadable asset throws from readAssetConfig; an invalid embedded config
		// propagates from parseConfig.
		final JSONObject configObject = readAssetConfig(ctx, assetName);
		return applyConfig(ctx, configObject);
	}

	/**
	 * Loads core config by environment
	 *
	 * @param ctx Application context
	 * @param environment An environment targeted by the fetched config
	 * @return Core config
	 * @throws Exception An exception
	 */
	public static CoreConfig loadConfigByEnvironment(Context ctx, NetPerformContext.NetPerformEnvironment environment) throws Exception {
		final ConfigKeyResolver configKeyResolver = new ConfigKeyResolver();

		final String configKey = configKeyResolver.resolveKey(ctx, environment);
		// A null or empty key, for example for an unhandled environment, makes this method return
		// null instead of throwing.
		final JSONObject configObject = configKey != null && configKey.length() > 0
				? parseJson(configKey.getBytes())
				: null;

		return configObject != null ? applyConfig(ctx, configObject) : null;
	}

	private static CoreConfig applyConfig(Context ctx, JSONObject jsonObject) {
		// Failures of the embedded config propagate to the caller. Failures of the cached remote
		// config below are only reported, and the embedded config is kept.
		CoreConfig config = parseConfig(jsonObject);
		Logger.logVerbose("RO.Config",
				"Successfully loaded embedded config.");

		loadedConfigId = config.getConfigId();

		// check for remote config overload
		try {
			final JSONObject cachedConfig = readRemoteFile(ctx);
			if (cachedConfig != null) {
				config = parseConfig(cachedConfig);
				Logger.logVerbose("RO.Config",
						"Successfully loaded remote config file"
								+ " and updated local config.");
			}

		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}

		return config;
	}

	/**
	 * Checks run in order: OS, then loading keys into a fresh CoreConfig, then version
	 * compatibility, which needs the sdk-compat and version name that loading filled in. Each
	 * failure throws with its own message.
	 */
	static CoreConfig parseConfig(JSONObject json) throws NetPerformException {
		int configVersion = readVersion(json);

		CoreConfig config = new CoreConfig();
		if (!isOsValid(json, configVersion)) {
			throw new NetPerformException("Invalid OS for config.");
		} else if (!config.loadConfig(json)) {
			throw new NetPerformException("Could not successfully load all keys of embedded config file.");
		} else if (!isVersionValid(configVersion, config)) {
			throw new NetPerformException("Invalid config file version for NetPerform SDK");
		}
		return config;
	}

	/**
	 * Checks if the config version is suitable for the SDK
	 * @param configVersion configuration version
	 * @param config Core config
	 * @return true if version is valid, false otherwise
	 */
	static boolean isVersionValid(int configVersion, CoreConfig config) {
		if (config == null) {
			return false;
		}
		// Example: header.version 3 with sdk compat "2.1" and version name "2.1.4" is valid;
		// compat "" or version name "2.0.9" is not. Versions below 3 are always rejected. Any
		// exception, such as a null getter result, is reported and returns false.
		if (configVersion >= 3) {
			try {
				final String sdkCompatVersion = config.getSdkCompat().trim();
				final String configFileVersion = config.getVersionName().trim();

				final boolean valid = sdkCompatVersion.length() > 0
						&& configFileVersion.startsWith(sdkCompatVersion);
				return valid;
			} catch (Exception e) {
				TMCoreMediator.reportException(e);
				return false;
			}
		} else { // configVersion < 3
			return false;
		}
	}

	/**
	 * Checks if the config is suitable for android
	 *
	 * @param json	json config
	 * @param configVersion	version
	 */
	static boolean isOsValid(JSONObject json, int configVersion) {

		// optString returns "" for a missing key, so a config without an OS field fails
		// equalsIgnoreCase rather than passing.
		if ((json != null) && (configVersion >= 2)) {
			final String os = json.optString("header.os");
			if (os != null) {
				return os.trim().equalsIgnoreCase("android");
			}
		}
		return false;
	}

	/**
	 * Parses version info
	 *
	 * @param json Json config
	 */
	private static int readVersion(JSONObject json) {
		int version = 0;

		if (json != null) {
			// optInt gives 0 for a missing or non-numeric value, which fails both the OS and the
			// version checks.
			version = json.optInt("header.version");
		}

		return version;
	}

	/**
	 * Returns the id of the last loaded embedded config
	 */
	public static long getLoadedConfigId() {
		return loadedConfigId;
	}

	/**
	 * Parses json object from byte array
	 *
	 * @param rawdata	Raws bytes
	 * @return			Json object
	 * @throws Exception	If the data invalid
	 */
	public static JSONObject parseJson(byte[] rawdata) throws Exception {
		// If decodePayload returns null, constructing the String throws, so bad input ends in an
		// exception rather than a null result.
		String json = new String(decodePayload(rawdata));
		return new JSONObject(json);
	}

	/**
	 * Decodes json config
	 *
	 * @param data	The encrypted data
	 * @return 	Decrypted data
	 * @throws Exception	If the config invalid
	 */
	private static byte[] decodePayload(byte[] data) throws Exception {
		// The header is a big-endian int: the low 16 bits select the operation and the high 16
		// bits carry flags.
		final int HEADER_LENGTH = 4;
		final int FLAG_BINARY = 1; // 00000001
		final int FLAG_MASK = 0x0000FFFF;

		final long XOR_SEED = -8526607216885045059L;

		byte[] encryptedData = null;
		byte[] header = new byte[HEADER_LENGTH];
		int operation = -1;
		int flags = 0;

		if (null != data && data.length > 0) {
			data = Base64.decode(data, Base64.NO_WRAP);

			int encryptedLen = data.length - HEADER_LENGTH;

			System.arraycopy(data, 0, header, 0, HEADER_LENGTH);
			int headval = readInt(header, 0);
			// A negative header leaves operation at -1 and flags at 0. No branch below matches, so
			// the payload is returned without decryption or gzip.
			if (headval >= 0) {
				operation = (headval & FLAG_MASK);

				// Flags are read only for operations 1 to 3. Example: header 0x00010003 gives
				// operation 3 and flags 1, so the output is gunzipped after decryption.
				if (operation >= 0x01 && operation <= 0x3) {
					flags = (headval & ~FLAG_MASK) >> 16;
				}
			}

			encryptedData = new byte[encryptedLen];
			System.arraycopy(data, HEADER_LENGTH, encryptedData, 0, encryptedLen);
		}

		// An empty payload after the 4-byte header gives null.
		if ((null == encryptedData) || (0 >= encryptedData.length)) {
			return null;
		}

		// Operations 0 and 1 both XOR the whole payload in place with the fixed seed.
		if ((operation >= 0x00) && (operation <= 0x01)) {
			// XOR
			final int keylen = encryptedData.length;
			DataCodec.crcXorBytes(encryptedData, 0, keylen, XOR_SEED);

		} else if (operation == 0x02) {
			// RSA
			final int RSA_LENGTH = 256;
			// Operation 2 layout: 256-byte RSA-wrapped AES key, 16-byte IV, then AES-CBC
			// ciphertext. The AES key is unwrapped with the built-in public key.
			byte[] keyAesEnc = new byte[RSA_LENGTH];
			System.arraycopy(encryptedData, 0, keyAesEnc, 0, keyAesEnc.length);

			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.UNWRAP_MODE, getPublicKey());
			Key keyAES = rsaCipher.unwrap(keyAesEnc, "AES",
					Cipher.SECRET_KEY);

			final int nostart = RSA_LENGTH;
			final int datalen = encryptedData.length - RSA_LENGTH;

			if (datalen > 16) {
				final int ivlength = 16;

				try {
					Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
					byte[] iv = new byte[ivlength];
					System.arraycopy(encryptedData, nostart, iv, 0, iv.length);
					aesCipher.init(Cipher.DECRYPT_MODE, keyAES, new IvParameterSpec(iv));
					// Decrypts the bytes after the IV. Example: a 300-byte payload gives datalen
					// 44, 16 of which are IV, leaving 28 bytes of ciphertext.
					encryptedData = aesCipher.doFinal(encryptedData, nostart + ivlength, datalen - ivlength);
				} catch (Exception e) {
					Logger.logException("RO.Config", e);
				}
			}
		} else if (operation == 0x3) {
			// Signed AES

			final int RSA_LENGTH = 256;
			final int AES_LENGTH = 32;
			final int IV_LENGTH = 16;
			// Signature (256 bytes, SHA-256 with RSA)
			// Payload:
			// AES key (32 bytes, XOR scrambled)
			// IV (16 bytes)
			// data

			final int offset = RSA_LENGTH + AES_LENGTH + IV_LENGTH;
			// With offset 304, a payload shorter than 304 bytes gives a negative datalength.
			final int datalength = encryptedData.length - offset;

			// check authenticity
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(getPublicKey());
			// The signature covers everything after the first 256 bytes: the scrambled key, the IV
			// and the data. A failed check returns null before the key is used.
			s.update(encryptedData, RSA_LENGTH, AES_LENGTH + IV_LENGTH + datalength);
			if (!s.verify(encryptedData, 0, RSA_LENGTH)) {
				return null;
			}

			// decode AES key
			byte[] keyAES = new byte[AES_LENGTH];
			System.arraycopy(encryptedData, RSA_LENGTH, keyAES, 0, keyAES.length);
			// The AES key is stored XOR-scrambled with the same seed as operations 0 and 1, and is
			// unscrambled in place before building the key spec.
			DataCodec.crcXorBytes(keyAES, 0, keyAES.length, XOR_SEED);
			SecretKeySpec keySpec = new SecretKeySpec(keyAES, "AES");

			if (datalength > 0) {
				try {
					Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
					byte[] iv = new byte[IV_LENGTH];
					System.arraycopy(encryptedData, RSA_LENGTH + AES_LENGTH, iv, 0, iv.length);
					aesCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
					encryptedData = aesCipher.doFinal(encryptedData, offset, datalength);
				} catch (Exception e) {
					Logger.logException("RO.Config", e);
					// In the signed format a decryption failure returns null, so parseJson throws.
					return null;
				}
			}
		}

		// Decompression runs after decryption and only when flag bit 0 is set.
		final boolean isBinary = ((flags & FLAG_BINARY) != 0);
		if (isBinary) {
			encryptedData = DataCodec.gzipDecompress(encryptedData);
		}

		return encryptedData;
	}

	/**
	 * Builds an RSA public key from the Base64 modulus and exponent below. Any failure is logged
	 * and null is returned, which makes the later init calls throw.
	 */
	private static PublicKey getPublicKey() {
		PublicKey pubKey = null;
		try {
			final String DATA = "AQAB";
			final String MODULUS = "7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtg"
					+ "METN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7"
					+ "ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvY"
					+ "u+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055"
					+ "dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cv"
					+ "DgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==";
			byte[] keyData = Base64.decode(DATA, Base64.NO_WRAP);
			byte[] modulusData = Base64.decode(MODULUS, Base64.NO_WRAP);

			// Signum 1 reads each byte array as an unsigned big-endian magnitude, so a leading
			// byte with its top bit set does not give a negative number.
			BigInteger n = new BigInteger(1, modulusData);
			BigInteger e = new BigInteger(1, keyData);

			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(n, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			pubKey = fact.generatePublic(pubKeySpec);

		} catch (Exception e) {
			Logger.logException("RO.Config", e);
		}
		return pubKey;
	}

	private static int readInt(byte[] data, int offset) {
		int value = 0;
		// Big-endian: bytes 00 01 00 03 give 0x00010003. The loop stops early if fewer than four
		// bytes remain after the offset.
		for (int i = 0; i < 4 && i + offset < data.length; i++) {
			value = value << 8 | data[i] & 0x000000FF;
		}
		return value;
	}

	private static JSONObject readAssetConfig(Context ctx, String assetName) throws Exception {
		AssetManager assetManager = ctx.getAssets();
		InputStream input = assetManager.open(assetName);

		byte[] bytes = FileStore.readStream(input);
		if (null != bytes) {
			return parseJson(bytes);
		} else {
			// A null read result becomes an IOException, so loadConfigByName fails rather than
			// parsing nothing.
			throw new IOException();
		}
	}

	/**
	 * Any read or parse failure is reported and gives null, so applyConfig keeps the embedded
	 * config.
	 */
	private static JSONObject readRemoteFile(Context ctx) {
		try {
			byte[] data = FileStore.readAndDelete(ctx, CONFIG_CACHE_FILE_NAME);

			if (null != data) {
				return parseJson(data);
			}

		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		return null;
	}

	/**
	 * Loads remote config
	 *
	 * @param ctx		Application context
	 * @param configId	remote config id
	 * @param config	Core config
	 * @return			Json config
	 */
	protected static JSONObject loadRemoteConfig(Context ctx, long configId, CoreConfig config) {
		// Loads the downloaded JSON into the given config in place. It returns the JSON even when
		// not every key loaded, but returns null on any exception.
		JSONObject json = null;
		try {
			json = fetchRemoteConfig(ctx, configId);
			if (json != null && json.length() > 0) {
				if (config.loadConfig(json)) {
					Logger.logVerbose("RO.Config",
							"Successfully loaded remote config file"
							+ " and updated local config.");
				} else {
					Logger.logDebug("RO.Config",
							"Could not successfully load all keys of remote config file.");
				}
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
			return null;
		}
		return json;
	}

	private static JSONObject fetchRemoteConfig(Context ctx, long id) {
		JSONObject json = null;

		try {
			byte[] data = downloadConfig(id);

			if (data != null && data.length != 0) {
				json = parseJson(data);

				// The raw, still-encoded download is cached only after it parses, so
				// readRemoteFile can decode it the same way.
				if (json != null) {
					FileStore.writeFileWithMode(ctx, data, CONFIG_CACHE_FILE_NAME, Context.MODE_PRIVATE);
				}

			} else {
				TMCoreMediator.reportException(new Exception("Invalid config length."));
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}

		return json;
	}

	/**
	 * Passes the base URL plus a task path to DataCodec.decryptHex; task id 42 gives
	 * ".../mobile_clients/tasks/android/42.task". It returns null before settings exist.
	 */
	static byte[] downloadTask(long taskid) {
		CoreConfig config = TMCoreMediator.getSettings();

		if (null == config) {
			return null;
		}
		return DataCodec.decryptHex(config.getUrlCfg()
				+ "/mobile_clients/tasks/android/" + taskid + ".task");
	}

	/**
	 * Same as downloadTask but for config files ending in ".cfg".
	 */
	private static byte[] downloadConfig(long configId) {
		CoreConfig config = TMCoreMediator.getSettings();

		if (null == config) {
			return null;
		}
		return DataCodec.decryptHex(config.getUrlCfg()
				+ "/mobile_clients/configs/android/" + configId + ".cfg");
	}
}
