package com.belnorex.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.Normalizer;
import java.util.Locale;

public class FeedbackUtils {

	/** E-mail body: app version and device. */
	public static String buildFeedbackMessage(Context context) {
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "\n\n---\nApp: " + context.getPackageName() + " " + version
				+ "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nAndroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

	/** The package that receives feedback: this app. */
	public static String getFeedbackUrl(Context context) {
		return context.getPackageName();
	}

	/** Lower case, accents removed, for searching names. */
	public static String normalize(String text) {
		if (text == null) {
			return "";
		}
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
