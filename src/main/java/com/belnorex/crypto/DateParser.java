package com.belnorex.crypto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateParser {

	/** Reads Drive's RFC 3339 UTC times, e.g. 2024-05-01T12:34:56.789Z; null when malformed. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};
		for (String f : formats) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(f, Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse(text);
			} catch (ParseException e) {
				// next form
			}
		}
		return null;
	}
}
