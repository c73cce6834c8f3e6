/*
 * Keeps the app's lock settings in PreferenceStore: whether a passphrase is used, whether a
 * pattern is set, and a wrong-attempt counter with a lockout deadline. Passphrase checks hash the
 * input with DigestUtils.hash and hand the hash to VaultDatabaseManager. handleWrongPattern
 * updates the counter and deadline after each attempt, and resetLock clears both lock flags and
 * the app session.
 */
package com.belnorex.crypto;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.belnorex.BigDApp;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.patternlock.util.PreferenceStore;

import norvania.rarzip7ziptar.R;

public class PatternLockManager {

	public static boolean isPassphraseEnabled(Context context) {
		return PreferenceStore.getBoolean(
				"use_passphrase", false, context);
	}

	public static boolean isPatternSet(Context context) {
		String value = PreferenceStore.getString(
				"pref_key_pattern_sha1", null, context);
		// The flag is the literal string "true"; any other stored value, or none, counts as no
		// pattern.
		return (value != null && value
				.equals("true"));
	}

	public static int getWrongPatternCount(Context context) {
		return PreferenceStore.getInt(
				"pref_wrong_pattern_count", 0, context);
	}

	public static void setWrongPatternCount(int count, Context context) {
		PreferenceStore.putInt(
				"pref_wrong_pattern_count", count, context);
	}

	public static long getWaitedTime(Context context) {
		return PreferenceStore.getLong("pref_waited_time",
				0L, context);
	}

	public static void setWaitedTime(long timeInMillis, Context context) {
		PreferenceStore.putLong("pref_waited_time",
				timeInMillis, context);
	}

	public static void setPatternSet(boolean set, Context context) {
		if (set) {
			PreferenceStore.putString("pref_key_pattern_sha1",
					"true", context);
		} else {
			// Clearing removes the key rather than storing a false value.
			PreferenceStore.remove("pref_key_pattern_sha1",
					context);
		}
	}
	
	public static boolean verifyPassphrase(String passphrase){
		// Null or empty input returns false without touching the database.
		if(passphrase != null && passphrase.length() > 0){
			return VaultDatabaseManager.getInstance().verifyLocalPassword(DigestUtils.hash(
					passphrase));
		}else{
			return false;
		}
	}
	
	public static boolean isPassphraseStored(String passphrase) {
		if (passphrase != null && passphrase.length() > 0) {
			// Returns whatever openCloudDatabase reports for the hashed passphrase; null or empty
			// input gives false.
			return VaultDatabaseManager.getInstance().openCloudDatabase(DigestUtils.hash(
					passphrase));
		} else {
			return false;
		}
	}
	
	public static void setPassphraseEnabled(boolean enabled, Context context) {
		PreferenceStore.putBoolean("use_passphrase",
				enabled, context);
	}

	public static void handleWrongPattern(Activity activity, boolean isSuccess,
			boolean finishAcitivity) {
		if (!isSuccess) {
			// The count persists across calls and activities until a success resets it.
			int wrongCount = getWrongPatternCount(activity) + 1;
			setWrongPatternCount(wrongCount, activity);

			if (wrongCount >= 5) {
				// From the fifth failure on, the lockout grows by 5 minutes per extra failure,
				// with a minimum of 1. So 5 failures give 1 minute, 6 give 5 and 7 give 10.
				int requiredWaitedTime = (wrongCount - 5) * 5;
				if (requiredWaitedTime < 1) {
					requiredWaitedTime = 1;
				}
				// Stored as an absolute deadline in epoch milliseconds, not as a duration.
				setWaitedTime(
						System.currentTimeMillis() + 1000l * 60
								* requiredWaitedTime, activity);

				Toast.makeText(
						activity.getApplicationContext(),
						activity.getString(
								R.string.confirm_pattern_time_warning,
								requiredWaitedTime), Toast.LENGTH_SHORT).show();

				if (finishAcitivity) {
					activity.finish();
				}
			}

		} else {
			// A success clears both the counter and the deadline.
			setWrongPatternCount(0, activity);
			setWaitedTime(0l, activity);
		}
	}

	public static void resetLock() {
		PatternLockManager.setPassphraseEnabled(false, BigDApp.getInstance());
		PatternLockManager.setPatternSet(false, BigDApp.getInstance());

		BigDApp.getInstance().clearSession();
	}
}
