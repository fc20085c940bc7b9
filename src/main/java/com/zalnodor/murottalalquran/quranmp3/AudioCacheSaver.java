/*
 * Saves one registered cache map on the IntentService worker thread. Each start first puts the
 * service in the foreground with a saving notification; onHandleIntent then looks the map up in
 * AudioCacheService by file name and writes it with AudioCacheMap.writeTo to the app-private file
 * of that name. The result is broadcast locally with the file name, and AudioCacheUpdater uses the
 * same notification helper.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and reports
 * SAVED, CANCELLED (no map is registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for every start, before the queued request is handled, so
		// the service enters the foreground even while earlier requests are still being written.
		showSavingNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** Started with startForegroundService, so the service must go to the foreground at once. */
	static void showSavingNotification(Service service) {
		// Saver and updater use the same notification id, so while both run they share one
		// notification.
		service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_downloads))
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		String result = "SAVED";
		if (map == null) {
			// With no map there is nothing to write, and the stored file is left untouched.
			result = "CANCELLED";
		} else {
			try {
				map.writeTo(getFileStreamPath(fileName));
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
