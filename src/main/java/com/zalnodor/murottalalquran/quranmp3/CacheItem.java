/*
 * Holds the per-track cache record and the statuses it can be in, each tied to a string resource
 * for the status line. Because the class is Serializable, an item can be written out whole and
 * read back.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;

import java.io.Serializable;

/**
 * One track's entry in the audio cache: its status, the name of its file inside the cache
 * directory, whether that file is downloaded, and the saved playback position.
 */
public class CacheItem implements Serializable {
	/**
	 * A fixed value lets items that were already serialized still deserialize after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 1L;

	public CacheStatus status = CacheStatus.NONE;
	public String fileName = "";
	/** The file is downloaded into the cache. */
	public boolean autoSave;
	/** Saved playback position in ms, -1 when none. */
	int position = -1;

	/**
	 * A fresh item has status NONE, an empty file name, autoSave false and position −1.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheStatus {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		READY(R.string.status_ready);

		private final int labelRes;

		CacheStatus(int labelRes) {
			this.labelRes = labelRes;
		}

		/** The status-line text. */
		public String getLabel(Context context) {
			return context.getString(labelRes);
		}
	}
}
