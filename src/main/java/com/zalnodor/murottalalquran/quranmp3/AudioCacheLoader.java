/*
 * Runs on the IntentService worker thread, one request at a time. It deserializes the map from the
 * app-private file named in EXTRA_FILENAME, hands it to AudioCacheService, and then broadcasts the
 * outcome locally together with the file name, so receivers can tell which load finished.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored in the app file FILENAME and registers it under that name in
 * AudioCacheService before reporting LOADED, so that the service finds it. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * The result word is appended to this prefix, so receivers must match the full action ending
	 * in LOADED, FILE_NOT_FOUND or ERROR.
	 */
	private static final String BROADCAST = "com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// registerCache runs only when readFrom succeeds, so a failed load leaves any map
			// already registered under that name as it was.
			AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(getFileStreamPath(fileName)));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
