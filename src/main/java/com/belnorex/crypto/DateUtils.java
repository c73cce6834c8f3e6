package com.belnorex.crypto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	private static final String FORMAT = "HH:mm dd/MM/yyyy";

	public static String formatDate(Date date) {
		return new SimpleDateFormat(FORMAT, Locale.US).format(date);
	}

	/** Reads "HH:mm dd/MM/yyyy"; null when the text is missing or malformed. */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
