/*
 * Turns milliseconds or seconds into minute:second text, byte counts into the system's file size
 * text inside a caller's format, and bytes into kilobyte progress units.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of play times and download sizes.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as "m:ss"; a negative time (none) shows as "0:00". */
	static String formatTime(int ms)
	{
		// Integer division drops the remainder: 125999 ms gives 125 s, "2:05". Minutes never roll
		// over into hours, so one hour shows "60:00".
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Seconds (AudioItem.duration) as "m:ss". */
	static String formatDuration(int seconds)
	{
		return formatTime(seconds * 1000);
	}

	/** fmt takes the received and the total size, e.g. "Downloading %1$s of %2$s". */
	static String formatByteProgress(Context context, long bytes, long total, String fmt)
	{
		return String.format(fmt, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
	}

	/** fmt takes the received size, e.g. "Downloading %1$s". */
	static String formatByteCount(Context context, long bytes, String fmt)
	{
		return String.format(fmt, Formatter.formatFileSize(context, bytes));
	}

	/** Kilobytes, for a ProgressBar; progress and max go through it alike. */
	static int toProgressUnits(long bytes)
	{
		// Truncated: 1,048,576 bytes give 1024, and 1500 bytes give 1.
		return (int)(bytes / 1024);
	}
}
