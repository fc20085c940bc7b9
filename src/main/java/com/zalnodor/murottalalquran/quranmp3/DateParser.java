/*
 * Strips a leading day name, then tries each pattern in order with a strict US-locale
 * SimpleDateFormat. It returns the first date that consumes the whole remaining text.
 */
package com.zalnodor.murottalalquran.quranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feed items: RFC-822 pubDates ("Tue, 02 Jan 2024 10:00:00 GMT", with or
 * without the day name and seconds), plain dates and years. The day name is optional in RFC 822
 * and feeds get it wrong, so it is skipped and the date and time alone are read.
 */
final class DateParser
{
	private static final String[] PATTERNS = {
		"d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm z",
		"yyyy-MM-dd",
		"yyyy",
	};

	private DateParser()
	{
	}

	/** Null when the text is none of the formats. */
	static Date parse(String text)
	{
		// A prefix such as "Tue, " is dropped, so "d MMM yyyy ..." patterns see the day number
		// first.
		String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
		for (String pattern : PATTERNS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// Requiring the parse position to reach the end rejects partial matches, so a pattern
			// that reads only a prefix of the text cannot win.
			if (date != null && position.getIndex() == trimmed.length())
			{
				return date;
			}
		}
		return null;
	}
}
