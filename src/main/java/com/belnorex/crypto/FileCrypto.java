/*
 * Turns a synced file record into a readable local file, and encrypts or decrypts files with AES
 * in CBC mode. resolveFile first reuses a non-empty plaintext file under the given parent.
 * Otherwise it fetches the encrypted copy into the app folder through the sync manager and
 * decrypts it to that path. Each of encrypt and decrypt has a short overload that passes a fresh
 * flag; the flag versions stream 8192-byte chunks and poll that cancel flag between chunks.
 */
package com.belnorex.crypto;

import android.annotation.SuppressLint;

import com.belnorex.model.SyncedFile;
import com.belnorex.sync.SyncManager;
import com.belnorex.sync.error.NullTokenException;
import com.belnorex.sync.error.SyncFailureException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCrypto extends CipherUtils {

	/**
	 * Returns the plaintext path only when a non-empty file ends up there. Folders, names that
	 * resolve outside parent, failed downloads and failed decryption all yield null.
	 */
	public static String resolveFile(SyncedFile file, String parent) {
		String path = parent.concat("/").concat(file.name);
		File f = new File(path);
		try {
			// Rejects names such as "../x" whose canonical path falls outside parent, and an error
			// while resolving canonical paths is also treated as rejection.
			if (!isInside(new File(parent.concat("/")), f)) return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// A non-empty local file counts as already decrypted, so no download or decryption
		// happens.
		if (f.exists() && f.length() > 0) return path;

		if (file.type != null && file.type.equals("folder")) return null;

		// The encrypted copy is cached under the record's textId, so later calls skip the download
		// while that cached file stays non-empty.
		File enc = new File(FileUtils.getAppFolderPath(), file.textId);
		if (!enc.exists() || enc.length() < 1) {
			try {
				// Download errors are only printed; the length check below decides whether to go
				// on.
				SyncManager.getInstance().downloadCloudFile(file.cloudFileId, enc.getAbsolutePath());
			} catch (NullTokenException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SyncFailureException e) {
				e.printStackTrace();
			}
		}

		if (!enc.exists() || enc.length() < 1) return null;

		try {
			// Records without an IV go through the DigestUtils routine; otherwise the IV string's
			// bytes feed the CBC decrypt.
			if (file.iv == null || file.iv.length() < 1) {
				DigestUtils.decrypt(enc.getAbsolutePath(), path, file.key);
			} else {
				decrypt(enc, path, file.key, file.iv.getBytes());
			}

			if (f.exists() && f.length() > 0) return path;

			// Removes a zero-length output so no empty file is left at path.
			if (f.exists()) f.delete();
		} catch (Exception ex) { ex.printStackTrace(); if (f.exists()) f.delete(); }

		return null;
	}

	private static boolean isInside(File base, File child) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/app2 from matching a base of
		// /data/app.
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return child.getCanonicalPath().startsWith(basePath);
	}

    @SuppressLint("TrulyRandom")
	public static File encrypt(File source, String outPath, String key, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException {
    	return encrypt(source, outPath, key, iv, new ThreadSafeFlag());
    }

	@SuppressLint("TrulyRandom")
	public static File encrypt(File source, String outPath, String key, byte[] iv, ThreadSafeFlag cancel)
			throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// HexUtils turns the key string into raw key bytes, and AES init accepts only 16, 24 or 32
		// of them, throwing InvalidKeyException otherwise.
		byte[] securekey = HexUtils.hexToBytes(key);
		byte[] serverIv = new byte[16];
		for (int i = 0; i < 16; i++) serverIv[i] = 0;
		// Fits the IV to the 16-byte block: an 8-byte IV leaves bytes 8 to 15 zero, and a 20-byte
		// IV is cut to its first 16.
		if (iv != null) System.arraycopy(iv, 0, serverIv, 0, Math.min(iv.length, serverIv.length));

		BufferedInputStream input = new BufferedInputStream(new FileInputStream(source));

		Cipher chiper = Cipher.getInstance("AES/CBC/PKCS7Padding");
		chiper.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(securekey, "AES"), new IvParameterSpec(serverIv));

		CipherInputStream cipherInputStream = new CipherInputStream(input, chiper);

		File file = new File(outPath);
		file.getParentFile().mkdirs();
		BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

		byte buffer[] = new byte[8192];
		int read = 0;
		// Encryption happens as the cipher stream is read, and the cancel flag is checked after
		// each read, so cancelling stops within one chunk.
		while ((read = cipherInputStream.read(buffer)) != -1 && !cancel.getFlag()) {
			output.write(buffer, 0, read);
		}

		cipherInputStream.close();
		output.close();

		// Null tells callers the run was cancelled.
		return cancel.getFlag() ? null : file;
	}

	public static File decrypt(File source, String outPath, String key, byte[] iv)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
		return decrypt(source, outPath, key, iv, new ThreadSafeFlag());
	}

	/**
	 * Decrypts with {@code AES/CBC/PKCS7Padding}. A {@code null} IV is
	 * treated as all zeros; a shorter one is zero-padded to 16 bytes.
	 */
	public static File decrypt(File targetFile, String outPath, String keyMaterial, byte[] iv, ThreadSafeFlag cancel)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
		byte[] securekey = HexUtils.hexToBytes(keyMaterial);
		byte[] serverIv = new byte[16];
		for (int i = 0; i < 16; i++) serverIv[i] = 0;
		if (iv != null) System.arraycopy(iv, 0, serverIv, 0, Math.min(iv.length, serverIv.length));

		BufferedInputStream targetStream = new BufferedInputStream(new FileInputStream(targetFile));

		// Get a cipher object.
		Cipher chiper = Cipher.getInstance("AES/CBC/PKCS7Padding");

		chiper.init(Cipher.DECRYPT_MODE, new SecretKeySpec(securekey, "AES"), new IvParameterSpec(serverIv));

		File outFile = new File(outPath);
		File parent = outFile.getParentFile();
		// Unlike encrypt, an output path with no parent directory is allowed here.
		if (parent != null && !parent.exists()) parent.mkdirs();

		BufferedOutputStream strangers = new BufferedOutputStream(new FileOutputStream(outFile));

		// now attach the cipher to the cipher stream
		CipherOutputStream cipherOutputStream = new CipherOutputStream(strangers, chiper);

		byte[] buffer = new byte[8192];
		int read = 0;

		// Ciphertext is pushed into the cipher stream, which writes plaintext to outFile as whole
		// blocks become available.
		while ((read = targetStream.read(buffer)) != -1 && !cancel.getFlag()) {
			cipherOutputStream.write(buffer, 0, read);
		}

		// Closing the cipher stream finishes the cipher, writing the last block without its PKCS7
		// padding, and also closes the file stream; without it the output would be cut short.
		cipherOutputStream.close();
		targetStream.close();

		return cancel.getFlag() ? null : outFile;
	}
}
