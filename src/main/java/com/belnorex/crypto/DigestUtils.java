package com.belnorex.crypto;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Key derivation for the vault databases, the field key, the legacy file decryption and the
 * licence and purchase checks.
 */
public class DigestUtils {

	/**
	 * The database key of a passphrase: SHA-256, hex. It must never change, or existing vaults no
	 * longer open.
	 */
	public static String hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The key of the password items' field values. It does not depend on the passphrase, since a
	 * passphrase change does not re-encrypt the rows.
	 */
	public static String getKey() {
		return hash("password_row");
	}

	/**
	 * Decrypts a vault file stored without an iv: FileCrypto with the all-zero iv that its encrypt
	 * uses when none is given.
	 */
	public static void decrypt(String encPath, String outPath, String key)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException {
		FileCrypto.decrypt(new File(encPath), outPath, key, null);
	}

	/**
	 * Verifies licence material against the publisher's public key. No key ships with this build,
	 * so nothing verifies.
	 */
	public static boolean checkPrimary(String licenseSource) {
		return false;
	}

	public static boolean checkSecondary(String licenseSource) {
		return false;
	}

	/**
	 * True when the APK's signing certificate matches the publisher's. No certificate digest ships
	 * with this build.
	 */
	public static boolean verifySignature(Context context) {
		return false;
	}

	private static boolean owns(Context context, String... skus) {
		BillingClient client = new BillingClient(context);
		for (String sku : skus) {
			if (client.isPurchased(sku)) {
				return true;
			}
		}
		return false;
	}

	/** Holds the pro product already, so the upgrade offers gold. */
	public static boolean isGoldUser(Context context) {
		return owns(context, "private_vault_silver");
	}

	/** Pro or better. */
	public static boolean isUnlocked(Context context) {
		return owns(context, "private_vault_silver", "private_vault_gold", "private_vault_full");
	}

	/** The top tier. */
	public static boolean hasUnlockedVersion(Context context) {
		return owns(context, "private_vault_gold", "private_vault_full");
	}

	public static boolean isPasswordSet(Context context) {
		return hasUnlockedVersion(context);
	}

	/** Entitlements are read from billing each time, so there is nothing cached to drop. */
	public static void resetState() {
	}
}
