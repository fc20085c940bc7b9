/*
 * Records a finished download for a playlist whose map may not be in memory, on the IntentService
 * worker thread. It uses the map registered in AudioCacheService first, so the in-memory state and
 * the file agree; otherwise it reads the stored file, and with no file it starts a new map. The
 * updated map is written at once, and the result broadcast carries the request's extras, so the
 * receiver can act on AUTOPLAY without keeping state of its own.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: a download finished for a playlist file that is no longer current. KEY is
 * marked downloaded to PATH in that file's map (the registered one, else the stored one, else a
 * new one), and the map is written back to the app file AUDIO_CACHE_FILENAME. Reports SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zalnodor.murottalalquran.quranmp3.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.zalnodor.murottalalquran.quranmp3.extra.KEY";
	private static final String EXTRA_PATH = "com.zalnodor.murottalalquran.quranmp3.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showSavingNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These extras are used without null checks, so every request must carry the file name,
		// the key and the path.
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		File file = getFileStreamPath(fileName);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.readFrom(file);
				} catch (FileNotFoundException e) {
					// Only a missing file starts a fresh map; a corrupt file throws IOException,
					// and the request ends as ERROR without the file being touched.
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// Only the file name is kept, and getFilePath later joins it to the map's shared
			// directory, so the download must have been saved there.
			map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
			map.setCached(key, true);
			// setStatus calls a status listener only if the map has one, and maps from readFrom or
			// from the constructor above have none.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.writeTo(file);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, including any not listed above.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
