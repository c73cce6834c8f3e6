package com.belnorex.license;

/**
 * This class is used for logging
 */

public class Logger {
	/**
	 * Every method ignores its arguments, so calls to this class produce no output.
	 */
	public static void logDebug(String TAG, String message) {
	}

	public static void logInfo(String TAG, String message) {
	}

	public static void logWarning(String TAG, String message) {
	}

	public static void logError(String TAG, String message) {
	}
}
