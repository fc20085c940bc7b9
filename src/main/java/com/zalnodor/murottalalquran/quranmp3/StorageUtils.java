/*
 * Both checks rest on the external storage state, so the queue is enabled exactly when storage is.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.os.Environment;

/**
 * Whether the download cache on external storage can be used.
 */
final class StorageUtils
{
	private StorageUtils()
	{
	}

	/** External storage is mounted read-write. */
	static boolean isStorageAvailable()
	{
		// The constant comes first, so a null state gives false; read-only media also counts as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads restart only where their files can be stored. */
	static boolean isDownloadQueueEnabled()
	{
		return isStorageAvailable();
	}
}
