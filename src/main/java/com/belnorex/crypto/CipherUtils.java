/*
 * Provides SHA-1 hex hashing and AES-CBC string encryption with PKCS7 padding. encryptString and
 * decryptString are inverses: text becomes UTF-8 bytes, the key string is fitted to 32 bytes by
 * toFixedKeyBytes, a fixed 16-byte IV is used, and ciphertext travels as Base64. Both sides must
 * therefore pass the same key string.
 */
package com.belnorex.crypto;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {


	/**
	 * Each byte is masked to 0..255 and offset by 0x100, so toString always gives three hex digits
	 * before the leading 1 is dropped; byte 0x0a becomes "10a", then "0a". getBytes uses the
	 * platform default charset.
	 */
	public static String sha1Hex(String input) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] buffer = md.digest(input.getBytes());
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			hexString.append(Integer.toString((buffer[i] & 0xff) + 0x100, 16)
					.substring(1));
		}
		return hexString.toString().toLowerCase();
	}

	/**
	 * authKey is passed as the CBC IV and must be 16 bytes; encKey must be 16, 24 or 32 bytes for
	 * AES.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encryptAes(byte[] data, byte[] encKey, byte[] authKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		SecretKeySpec key = new SecretKeySpec(encKey, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(authKey));

		data = cipher.doFinal(data);
		return data;
	}

	/**
	 * Null or empty content is returned unchanged rather than encrypted. Base64.DEFAULT inserts
	 * line breaks, which the decode in decryptString accepts.
	 */
	public static String encryptString(String content, String encryptKey)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		if (content != null && content.length() >= 1) {
			final byte[] data = content.getBytes("UTF-8");
			byte[] encKey = CipherUtils.toFixedKeyBytes(encryptKey, 32);
			// fixed all-zero IV
			final byte[] authKey = new byte[16];
			for (int i = 0; i < authKey.length; i++) {
				authKey[i] = 0;
			}
			
			content = Base64.encodeToString(
					CipherUtils.encryptAes(data, encKey, authKey),
					Base64.DEFAULT);
		}

		return content;
	}

	/**
	 * Needs the same key and IV that encryptAes used; a wrong key usually surfaces as
	 * BadPaddingException.
	 */
	public static byte[] decryptAes(byte[] data, byte[] encKey, byte[] authKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		SecretKeySpec key = new SecretKeySpec(encKey, "AES");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(authKey));
		data = cipher.doFinal(data);
		return data;
	}
	
	/**
	 * Right-pads with zero bytes or truncates: "abc" at size 32 gives 3 bytes followed by 29
	 * zeros, and a 40-byte key keeps its first 32 bytes. A null original throws
	 * NullPointerException.
	 */
	public static byte[] toFixedKeyBytes(String original, int keySize) throws UnsupportedEncodingException {
		byte[] data = new byte[keySize];
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		final byte[] tmp = original.getBytes("UTF-8");
		System.arraycopy(tmp, 0, data, 0, Math.min(tmp.length, data.length));
		
		return data;
	}
	
	/**
	 * Unlike encryptString, empty input returns null, not the input. Malformed Base64 raises
	 * IllegalArgumentException, which is rethrown unchanged; other failures propagate through the
	 * throws clause.
	 */
	public static String decryptString(String encryptedData, String encryptKey) throws Exception {
		try {
			String orgValue = null;
			if (!TextUtils.isEmpty(encryptedData)) {
				byte[] data = Base64.decode(encryptedData, Base64.DEFAULT);
				byte[] encKey = CipherUtils.toFixedKeyBytes(encryptKey, 32);
				// fixed all-zero IV
				final byte[] authKey = new byte[16];
				for (int i = 0; i < authKey.length; i++) {
					authKey[i] = 0;
				}
				byte[] result = CipherUtils.decryptAes(data, encKey, authKey);
				orgValue = new String(result, "UTF-8");
			}
			
			return orgValue;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
}
