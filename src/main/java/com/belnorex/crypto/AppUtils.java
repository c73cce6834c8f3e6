/*
 * Gathers static helpers that gate features on licence state and database row counts, tell which
 * packaged build is running, keep a PasswordRow's plain and encrypted values in step, and launch
 * Android intents for shortcuts, store pages, email and rating. The value helpers call CipherUtils
 * with the key from DigestUtils, so both directions must use that same key. The rating helper
 * keeps a launch counter in shared preferences and finishes the calling activity on every path.
 */
package com.belnorex.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.belnorex.BigDApp;
import com.belnorex.SecureBrowserActivity;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.data.PasswordRowDao;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.license.LicenseChecker;
import com.belnorex.license.Logger;
import com.belnorex.model.PasswordRow;

import norvania.rarzip7ziptar.R;

import java.util.List;

public class AppUtils {
	private static final String TAG = AppUtils.class.getSimpleName();

	/**
	 * The licence is checked with the primary (signed licence) check, so the package-name
	 * fallback of LicenseChecker is never used.
	 */
	public static boolean usesPrimaryCheck() {
		return true;
	}

	public static boolean usesSecondaryCheck() {
		return false;
	}

	/**
	 * Returns true only for an unlicensed install whose synced-file table holds 15 or more files;
	 * a licensed install, or any database error, gives false, so a failure never triggers the
	 * limit.
	 */
	public static boolean hasMinimumVersion() {
		if (LicenseChecker.isLicensed()) {
			return false;
		}

		try {
			return new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).countFiles() >= 15;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Three cases: licensed with a valid signature gives false; licensed with a failed signature
	 * gives true at 8 or more password rows; unlicensed gives true at 4 or more. For example, 4
	 * rows while unlicensed gives true, but 4 rows with a failed signature gives false. Database
	 * errors give false.
	 */
	public static boolean meetsVersionRequirement() {
		if (LicenseChecker.isLicensed()) {
			// the row limit only applies when the signature check fails
			if (!DigestUtils.verifySignature(BigDApp.getAppContext())) {
				try {
					return new PasswordRowDao(VaultDatabaseManager.getInstance().getLocalDatabase()).count() >= 8;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return false;
		}
		try {
			return new PasswordRowDao(VaultDatabaseManager.getInstance().getLocalDatabase()).count() >= 4;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Compares the running package name; before the application object exists, this and
	 * isPrivateVaultApp both return false.
	 */
	public static boolean isRarZipApp() {
		if (BigDApp.getApplication() != null) {
			return "norvania.rarzip7ziptar".equals(BigDApp.getApplication().getPackageName());
		}

		return false;
	}

	public static boolean isPrivateVaultApp() {
		if (BigDApp.getApplication() != null) {
			return "com.private.vault".equals(BigDApp.getApplication().getPackageName());
		}

		return false;
	}

	/**
	 * Stores the ciphertext and derives the plain value from it, so the two fields stay
	 * consistent; null or empty ciphertext clears the plain value. A decryption failure propagates
	 * with encryptedValue already overwritten.
	 */
	public static void applyEncryptedValue(PasswordRow row, String encryptedValue) throws Exception {
		row.encryptedValue = encryptedValue;
		if (!TextUtils.isEmpty(encryptedValue)) {
			row.value = CipherUtils.decryptString(encryptedValue, DigestUtils.getKey());
		} else {
			row.value = null;
		}
	}

	/**
	 * Mirror of applyEncryptedValue: an encryption failure propagates with value already set but
	 * encryptedValue unchanged.
	 */
	public static void applyPlainValue(PasswordRow row, String value) throws Exception {
		row.value = value;
		if (!TextUtils.isEmpty(value)) {
			row.encryptedValue = CipherUtils.encryptString(value, DigestUtils.getKey());
		} else {
			row.encryptedValue = null;
		}
	}

	/**
	 * Returns true whenever the launcher supports pin requests, once the request has been made;
	 * whether the user accepts it is not reflected. The shortcut id is fixed, so every call
	 * requests the same shortcut.
	 */
	public static boolean createBrowserShortcut(Context context) {
		boolean result = false;
		if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
			int drawableId = R.drawable.home_browser;

			if (isPrivateVaultApp()) {
				drawableId = R.drawable.home_browser_vault;
			}

			Intent shortcutIntent = new Intent(context, SecureBrowserActivity.class).setAction(Intent.ACTION_VIEW);
			shortcutIntent.putExtra("startedFromShortcut", true);
			ShortcutInfoCompat.Builder pinShortcutInfo = new ShortcutInfoCompat.Builder(context, "#1");
			pinShortcutInfo.setIntent(shortcutIntent);
			pinShortcutInfo.setShortLabel(context.getString(R.string.browser));
			pinShortcutInfo.setIcon(IconCompat.createWithResource(context, drawableId));

			ShortcutManagerCompat.requestPinShortcut(context, pinShortcutInfo.build(),
					null);
			result = true;
		}

		return result;
	}

	/**
	 * The two-digit prefix records the source: ANDROID_ID "abc" gives "01abc". Without it the
	 * serial is used with "02", and with neither a constant string is returned, so such devices
	 * share one id.
	 */
	public static String getDeviceId(Context context) {
		String device_unique_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String device_serial = null;

		// FROYO is API 8, so the serial is read only on API 9 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			device_serial = Build.SERIAL;
		}

		String deviceId = null;

		if (device_unique_id != null) {
			deviceId = "01" + device_unique_id;
		} else if (device_serial != null) {
			deviceId = "02" + device_serial;
		} else {
			deviceId = "0123456789";
		}

		Logger.logDebug(TAG, "deviceId=" + deviceId);
		return deviceId;
	}

	/**
	 * Starts the package's launcher activity, or its store page if there is none. True means an
	 * activity was started; any throwable, such as no app handling the market URI, gives false.
	 */
	public static boolean openApp(Context context, String packageName) {
		try {
			Intent localIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (localIntent == null) {
				localIntent = new Intent(Intent.ACTION_VIEW);
				localIntent.setData(Uri.parse("market://details?id=" + packageName));
			}

			// Required when context is not an activity, such as the application context.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(localIntent);

			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The subject names the app build; both builds send to the same address.
	 */
	public static void sendFeedback(Activity activity, String feedback) {
		String[] to = new String[] { "support@mail.example" };

		if (isPrivateVaultApp()) {
			sendEmail(activity, to, "Private Vault feedback", feedback);
		} else {
			sendEmail(activity, to, "Private Zip feedback", feedback);
		}
	}

	public static void sendEmail(Activity activity, String[] emailTo, String subject,
			String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		// The rfc822 type narrows the chooser to email-capable apps.
		emailIntent.setType("message/rfc822");
		if (emailTo != null && emailTo.length > 0) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		// check whether this device has at least one application that can send email
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(emailIntent, 0);
		// With no matching app the method returns without starting anything or telling the user.
		if (resolveInfo != null && resolveInfo.size() > 0) {
			activity.startActivityForResult(
					Intent.createChooser(emailIntent, activity.getString(R.string.send_via)), 0);
		}
	}

	/**
	 * Counts every call in shared preferences and offers the rating dialog when the new count
	 * leaves remainder 2 modulo 5, that is on calls 2, 7, 12 and so on, unless the user has rated
	 * or hidden it. Every path finishes the activity, so callers use this as their exit step.
	 */
	public static void showRateDialog(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
		boolean rated = prefs.getBoolean("ratedApp", false);
		boolean hideRatingDialog = prefs.getBoolean("hideRatingDialog", false);

		int count = prefs.getInt("openAppCount", 0);
		Logger.logDebug(TAG, "rated=" + rated + ", count=" + count);
		count++;

		// commit writes synchronously, so the count is stored before the finish that follows.
		prefs.edit().putInt("openAppCount", count).commit();

		if (!hideRatingDialog && !rated && count % 5 == 2) {
			Dialogs.showChoiceDialog(activity, isPrivateVaultApp() ? activity.getString(R.string.private_vault) : activity.getString(R.string.app_name),
					activity.getString(R.string.rate_app_msg),
					new Dialogs.ConfirmListener() {

						@Override
						public void onPositive(DialogInterface dialog) {
							try {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW);
								goToMarket.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
								activity.startActivity(goToMarket);
								// Set only after the store activity starts; if it fails, a toast
								// shows and the prompt can return on a later matching count.
								prefs.edit().putBoolean("ratedApp", true).commit();
							} catch (Exception e) {
								e.printStackTrace();

								Toast.makeText(activity, activity.getString(R.string.not_found), Toast.LENGTH_SHORT).show();
							}

							activity.finish();
						}

						@Override
						public void onNegative(DialogInterface dialog) {
							activity.finish();
						}
					}).show();
		} else {
			activity.finish();
		}
	}
}
