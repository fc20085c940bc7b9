/*
 * Lets the adapter read cache status and resume positions through an interface, so it can be given
 * the cache service or null; StatusListener reports a key's new status.
 */
package com.zalnodor.murottalalquran.quranmp3;

/**
 * What the playlist rows read from the audio cache: each track's cache status and its saved
 * playback position, both keyed by the track uri.
 */
public interface PlaylistSource {
	/** The saved playback position in ms, or -1 when none is known. */
	int getCacheIndex(String key);

	/** NONE when the key is unknown. */
	CacheItem.CacheStatus getStatus(String key);

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
