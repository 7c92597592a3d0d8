/*
 * Tries each known pattern in turn on the trimmed text, read as GMT, and returns a GMT Calendar
 * from the first pattern that parses.
 */
package com.dalvera.poikilia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts the dates the content server writes (the tree's "updated" text) into Calendars.
 */
public class ConverterUtil {

	/**
	 * The first pattern that parses wins, so a text with a time is read with its time before the
	 * date-only pattern is tried.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * Returns null for null or empty text; throws ParseException for text in no known format.
	 */
	public static Calendar toCalendar(String text) throws ParseException {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		for (String format : DATE_FORMATS) {
			// A new parser is made for each try, since SimpleDateFormat keeps state between calls;
			// Locale.US keeps the digits plain ASCII.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			parser.setLenient(false);
			try {
				// The Calendar is also set to GMT, so its fields hold the same values as the text.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
				calendar.setTime(parser.parse(text.trim()));
				return calendar;
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw new ParseException("Unknown date: " + text, 0);
	}
}
