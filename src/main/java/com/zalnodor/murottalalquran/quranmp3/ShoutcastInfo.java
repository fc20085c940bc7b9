/*
 * A plain mutable holder of one status reading, with one shared instance meaning no information;
 * StreamInfoTask fills a fresh instance for each reading.
 */
package com.zalnodor.murottalalquran.quranmp3;

/**
 * Server figures of a live (Shoutcast) stream, filled by StreamInfoTask. empty() is the
 * "no information" value, which callers detect by identity.
 */
public class ShoutcastInfo
{
	/**
	 * Shared by every empty() call, so writing its public fields would change it for all callers.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	// Non-zero when the stream is online.
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The song now playing; "" when unknown, never null. */
	String getSongTitle()
	{
		return songTitle;
	}
}
