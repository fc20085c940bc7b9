/*
 * Keeps the in-memory catalogue of downloaded recitation audio for the selected cache file and
 * drives downloads, saves and loads of that catalogue through other services and local broadcasts.
 * Callers either bind to the service or send it action intents. Downloads go to FileDownloader,
 * whose DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts come back to
 * FileDownloaderReceiver and update the catalogue. Catalogues pass to AudioCacheSaver and come
 * back from AudioCacheLoader through the static name-to-map registry, and one receiver per helper
 * service finishes each job. A count of active downloads keeps the service in the foreground with
 * a progress notification until the last one ends, and then unsaved changes are written out.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistSource {
	/**
	 * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM do nothing beyond
	 * starting the service.
	 */
	public static final String ACTION_START = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE";

	/**
	 * Local broadcasts sent to observers; each carries the DEFAULT category, so a receiving filter
	 * must include that category.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_CANCELLED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_LOADED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR";

	/**
	 * Extra keys shared with the downloader, saver, loader and updater services and with
	 * observers; the same keys are read back from their broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.zalnodor.murottalalquran.quranmp3.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.zalnodor.murottalalquran.quranmp3.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.zalnodor.murottalalquran.quranmp3.extra.MERGE_AND_DELETE";

	public static final String EXTRA_PROGRESS_BYTES = "com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES";

	protected static final String EXTRA_ACCEPT_HEADER = "com.zalnodor.murottalalquran.quranmp3.extra.ACCEPT_HEADER";
	protected static final String EXTRA_ERROR_MESSAGE = "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE";
	protected static final String EXTRA_OVERWRITE = "com.zalnodor.murottalalquran.quranmp3.extra.OVERWRITE";
	protected static final String EXTRA_AUTOPLAY = "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY";
	protected static final String EXTRA_AUTOPLAY_INTENT = "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT";

	protected static final String EXTRA_TIMESTAMP = "com.zalnodor.murottalalquran.quranmp3.extra.TIMESTAMP";
	public static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.extra.STATUS";

	public static final String EXTRA_FILE = "com.zalnodor.murottalalquran.quranmp3.extra.FILE";

	/**
	 * Static registry from cache file name to catalogue, created on first registration. startSaver
	 * registers a map before starting AudioCacheSaver with only its name, and loader results are
	 * looked up here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMap;
  
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zalnodor.murottalalquran.quranmp3.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.zalnodor.murottalalquran.quranmp3.extra.KEY";
	private static final String EXTRA_PATH = "com.zalnodor.murottalalquran.quranmp3.extra.PATH";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalnodor.murottalalquran.quranmp3.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String NOTIFICATION_CHANNEL = "audio_cache";

	/**
	 * One receiver per helper service; onCreate registers each one once, and onDestroy unregisters
	 * it and clears the field.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file whose save is in flight, or empty. A second save of the same name is
	 * refused while it is set, and only saver broadcasts naming it are acted on.
	 */
	private String savingFile;
	/**
	 * Name of the cache file being loaded, or empty; it blocks a duplicate load of that name and
	 * filters the loader's cancel, not-found and error broadcasts.
	 */
	private String loadingFile;
	/**
	 * Cache file that cache belongs to. Downloads are tagged with it, so their broadcasts can tell
	 * whether they belong to the current catalogue.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the in-flight save ends; it is emptied when that load starts.
	 */
	private String queuedFileName = "";

	/**
	 * Millisecond stamps. changeTime is set on each status change or load, saveStartTime when a
	 * save is sent, and saveTime takes saveStartTime once that save reports success. Example: a
	 * save sent at 100 and a change at 150 leave saveTime at 100 after success, so the change
	 * still counts as unsaved.
	 */
	private long changeTime;
	private long saveTime;
	private long saveStartTime;

	/**
	 * Counts downloads handed to FileDownloader; each final result takes the count back down,
	 * never below zero.
	 */
	private int activeDownloads;
	/**
	 * Keys of pending downloads; set to null when it becomes empty, so null means none are
	 * pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * Called by the map after a deletion. When it reports that a media rescan is required, the
	 * deletion is broadcast; otherwise an error naming the path is sent.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean mediaRescanRequired) {
			if (mediaRescanRequired) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Starts as a blank map so the accessors work before any cache file is chosen; switchFile
	 * merges its items into the first file selected.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

	/**
	 * Attached to the current map. Each status change stamps changeTime, which hasUnsavedChanges
	 * compares with the last save. The change is then broadcast with the item key and status name,
	 * and passed on to listener when one is set.
	 */
	private PlaylistSource.StatusListener statusListener = new PlaylistSource.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			changeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);

			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	private PlaylistSource.StatusListener listener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private final static int NOTIFICATION = R.id.audio_download_notification;

	LocalBroadcastManager broadcastManager;

	/**
	 * Saves only if something changed. With a service instance in hand it calls saveIfChanged
	 * directly; otherwise it starts the service with ACTION_SAVE_CACHE and ONLY_IF_CHANGED, using
	 * the application context.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null){
			service.saveIfChanged();
		} else {
			Intent saveCacheIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
					AudioCacheService.class);
			saveCacheIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);

			context.startService(saveCacheIntent);
		}
	}

	/**
	 * Puts the map under the name, or removes the name when map is null; null or empty names are
	 * ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap map) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (cacheMap == null) {
				cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMap != null) {
				if (map != null) {
					cacheMap.put(fileName, map);
				} else {
					cacheMap.remove(fileName);
				}
			}
		}
	}

	/**
	 * Records in the private preferences, under "notfound_" plus the name, that the cache file
	 * should not be preloaded again; preloadFile reads the same key.
	 */
	private static void markNotFound(Context context, String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putBoolean("notfound_" + fileName, true);
					spe.apply();
				}
			}
		}
	}

	/**
	 * Skipped for an empty name, a null map, or a name already being saved. The map is registered
	 * before the saver starts because the saver is given only the name. The recorded start time
	 * becomes saveTime when SAVED arrives.
	 */
	private void startSaver(String fileName, AudioCacheMap saveableCache) {
		if ((fileName != null && fileName.length() > 0) && (saveableCache != null) && !(fileName.equals(savingFile))) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(fileName, saveableCache);

			saveIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFile = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Makes the named catalogue current. If nothing is registered under the name, a fresh map is
	 * registered and a load is started; its LOADED broadcast calls back here with preserve set. If
	 * a map is registered, it takes this service's listeners, and with preserve the items held now
	 * are merged into it before it replaces cache. Without preserve the old items stay behind.
	 */
	private void setCurrentFile(String fileName, boolean preserve) {
		AudioCacheMap existingMap = findCache(fileName);
		if (existingMap == null) {
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
			cache.statusListener = statusListener;
			registerCache(fileName, cache);
			loadFile(fileName);
		} else {
			existingMap.deleteListener = deleteListener;
			existingMap.statusListener = statusListener;

			if (preserve && (cache != null) && (existingMap != cache)) {
				existingMap.merge(cache);
			}
			cache = existingMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Folds a catalogue loaded by preloadFile into the current one, for any name but the current
	 * file. The current items are merged into the loaded map, which becomes cache and is
	 * registered under currentFileName. The old file is deleted in the background, marked not
	 * found and dropped from the registry. Returns false when nothing is registered under the
	 * name.
	 */
	private boolean mergeLoadedFile(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && !(fileName.equals(currentFileName))) {
			AudioCacheMap loadedMap = findCache(fileName);
			if (loadedMap != null) {
				if (loadedMap != null) {
					loadedMap.deleteListener = deleteListener;
					loadedMap.statusListener = statusListener;
					if ((loadedMap != cache) && (cache != null)) {
						loadedMap.merge(cache);
					}
					cache = loadedMap;
					registerCache(currentFileName, cache);
				}
				// The name resolves inside the app's private files directory.
				File currentCacheFile = getFileStreamPath(fileName);
				String currentCache = currentCacheFile.getAbsolutePath();
				if (currentCacheFile.exists()) {
					// The callback is empty, so the outcome of the delete is not acted on.
					FileDeleteTask.FileDeleteTaskCallback callback = new FileDeleteTask.FileDeleteTaskCallback() {
						@Override
						public final void onFinished(boolean success) {
						}
					};
					FileDeleteTask fileDelete = new FileDeleteTask(callback);
					fileDelete.execute(currentCache);
				}
				markNotFound(this, fileName);

				if ((fileName != null) && (fileName.length() > 0)) {
					if (cacheMap != null) {
						cacheMap.remove(fileName);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the name is empty or nothing has been registered yet.
	 */
	public static AudioCacheMap findCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
			return cacheMap.get(fileName);
		} else {
			return null;
		}
	}

	/**
	 * Saves under currentFileName only when a change came after the last successful save;
	 * startSaver still refuses an empty name.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long currentTime = System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Tells observers that a requested download is already on disk at the given path.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ALREADY_IN_CACHE);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both stamps start at zero, so nothing counts as unsaved until a change is stamped.
	 */
	private boolean hasUnsavedChanges() {
		return (changeTime > saveTime);
	}

	/**
	 * Built once and reused, so progress updates change only the text and the bar.
	 * setOnlyAlertOnce keeps updates silent after the first, and setOngoing keeps the notification
	 * in place while downloads run.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();

			notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Each call counts one more download. The same notification id is used each time, so all
	 * downloads share one notification.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(NOTIFICATION, notification);
	}

	/**
	 * Follows FileDownloader results. A broadcast updates the catalogue when its download was
	 * tagged with the current file name or its key is in the current map. isCurrent also decides
	 * whether a final result takes the active count down.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// The cache file name the download was tagged with when it started; a download begun
			// under another file is not current.
			boolean isCurrent = (fileName != null) && fileName.equals(currentFileName);

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache.contains(from)) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);

						// Marks the item, records the key as pending (this also adds keys started
						// elsewhere) and relays the event.
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);

						markDownloading(from);
						broadcastDownloading(from, to);
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean processItem = true;

				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache.contains(from)) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);

						// The item is marked as stored on disk and downloaded.
						cache.setCached(from, true);
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

						// The caller's pending intent is sent, if one came along; a cancelled
						// pending intent is ignored.
						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent pi = (PendingIntent) intent
									.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// This check must come before the key is removed from pendingDownloads
						// below. A download that is neither current nor pending was not counted
						// here, so it must not lower the count.
						if (!(isCurrent) && !isDownloading(from)) {
							processItem = false;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(from, to);

						// When the last counted download ends, the count is reset to zero, unsaved
						// changes are saved and the foreground notification is removed.
						if (processItem) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged with another cache file is recorded in that file by
					// AudioCacheUpdater. The updater gets all of the downloader's extras plus the
					// file name, key and path, and its SAVED broadcast comes back to
					// AudioCacheUpdaterReceiver. This runs even when the key is not in the current
					// map.
					if (!isCurrent) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (fileName != null && !fileName.isEmpty()
								&& from != null && !from.isEmpty()
								&& path != null && !path.isEmpty()) {
							Intent saveIntent = new Intent(
									"com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								saveIntent.putExtras(intent.getExtras());
							}
							saveIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
							saveIntent.putExtra(EXTRA_KEY, from);
							saveIntent.putExtra(EXTRA_PATH, path);

							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}

				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache.contains(from)) {
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

						// Shows only the last path part. "/x/y/a.mp3" gives "a.mp3"; a path with
						// only backslashes, such as "d\a.mp3", is split at the last backslash;
						// "a.mp3" is shown whole.
						String fileNameTemp = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path != null) {
							int pos = path.lastIndexOf('/');
							if (pos < 0) {
								pos = path.lastIndexOf('\\');
							}
							if (pos >= 0) {
								fileNameTemp = path.substring(pos + 1);
							} else {
								fileNameTemp = path;
							}
						}

						// Byte counts are cast to int for the progress bar. The notification
						// replaces the foreground one because it uses the same id.
						Notification notification = getNotificationBuilder().setContentText(fileNameTemp).setProgress(
								(int) total, (int) progress, false).build();

						notificationManager.notify(NOTIFICATION, notification);
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				boolean processItem = true;

				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache.contains(from)) {
						cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
					}

					// Unlike DOWNLOADED, the count goes down when the item is current or still
					// pending, and the pending entry is removed.
					if ((isCurrent) || isDownloading(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					} else {
						processItem = false;
					}

					if (processItem) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				boolean processItem = true;

				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if ((from != null) && (from.length() > 0)) {
					if (isCurrent || cache.contains(from)) {
						cache.setStatus(from, CacheItem.CacheStatus.ERROR);
						String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A message from the downloader is passed on with the key; without one,
						// only a generic error is broadcast.
						if (error != null && error.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FROM_URI, from);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);

							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}

					if ((isCurrent) || isDownloading(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					} else {
						processItem = false;
					}

					if (processItem) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes a save started by startSaver; only broadcasts naming savingFile count. Success
	 * moves saveTime to when the save started, while cancel or error leave saveTime alone, so the
	 * changes stay unsaved. In every case savingFile is cleared and any queued load is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(savingFile)) {
					saveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFile = "";

					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";

					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Finishes loads. MERGE_AND_DELETE marks loads started by preloadFile, whose results are
	 * merged into the current catalogue. Other loads matter only for the current or in-flight
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if ((fileName != null) && (fileName.length() > 0)) {
					// We need to merge this other cache with the current one
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					if (mergeAndDelete) {
						if (mergeLoadedFile(fileName)) {
							// Stamped so the merged catalogue counts as unsaved and is written by
							// the next save.
							changeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						changeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// We need to merge this other cache with the current one
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// A missing preload file is recorded, so preloadFile will not ask for it again.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else if ((fileName != null) && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from preload loads are dropped without a broadcast.
				if (!(mergeAndDelete) && (fileName != null) && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. The active
	 * count goes down only for keys still pending, because the DOWNLOADED handler may already have
	 * counted them.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra(EXTRA_PATH);

					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoPlay) {
						PendingIntent pi = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// SAVED always broadcasts the download; only a key that is still pending is
					// also removed from pendingDownloads and lowers the count.
					if (!isDownloading(key)) {
						broadcastDownloaded(key, path);
					} else {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Creates the notification channel on Android 8 and later: low importance, hidden on the
		// lock screen, with no badge, lights or vibration. It then makes sure a map exists with
		// the status listener attached and registers the four receivers with the local broadcast
		// manager.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map or the shared EMPTY map is replaced with a fresh one before the listener is
		// attached.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
		}

		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first. Unsaved changes are then handed to the saver, before the
		// map is detached from this service's listeners and dropped. The map remains in the
		// registry if it was registered there.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Requests arrive on the main thread, and START_NOT_STICKY means the system does not
		// restart the service after killing it.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no name given, the current file's name is used.
			if ((fileName == null || (fileName.length() == 0)) && (currentFileName != null && currentFileName
					.length() > 0)) {
				fileName = currentFileName;
			}

			// Save the cache for the current file
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Always saves unless ONLY_IF_CHANGED is set, in which case it saves only when changes
			// are pending. The current map is saved under the resolved name.
			if ((onlyIfChanged && hasUnsavedChanges()) || (!(onlyIfChanged))) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// Load the cache for a specific file
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || (fileName.length() == 0)) && (currentFileName != null && currentFileName
					.length() > 0)) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			// DOWNLOAD takes its options from the extras and follows the same path as a bound
			// caller.
			startDownloadWithOptions(from, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String from = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(from);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public final int getCacheIndex(String key) {
		if (cache != null) {
			return cache.getIndex(key);
		}
		return -1;
	}

	public final void setCacheSize(String key, int size) {
		if (cache != null) {
			cache.setSize(key, size);
		}
	}

	public final void setItemState(String key, int size, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setItemState(key, size, status);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_CANCELLED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_LOADED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no message or key is at hand.
	 */
	final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from, String message) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FROM_URI, from);

		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DOWNLOADING);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_DELETED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader for a name unless that name is already loading. queuedFileName is
	 * cleared when it matches, so the saver receiver does not start the same load again.
	 */
	final void loadFile(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && !(fileName.equals(loadingFile))) {
			// load the overall cache map
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, fileName);

			loadingFile = fileName;
			startService(loadIntent);
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Asks the loader to bring in another cache file to merge into the current one, with
	 * MERGE_AND_DELETE set. It is skipped for empty names, files marked not found and the current
	 * file. Unlike loadFile, it does not set loadingFile.
	 */
	public final void preloadFile(String file) {
		if (!(file.length() > 0)) {
			return;
		}

		boolean fileNotFound = false;
		if (file.length() > 0) {
			SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				fileNotFound = sp.getBoolean("notfound_" + file, false);
			}
		}

		if ((fileNotFound) || (file.equals(currentFileName))) {
			return;
		}

		Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, file);
		loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

		startService(loadIntent);
	}

	/**
	 * Moves to another cache file; nothing happens for an empty name or the current file. With a
	 * current name, the current map is registered and saved under that name, then the new file
	 * becomes current without carrying items over. With no current name yet, the items gathered so
	 * far are merged into the new file's map.
	 */
	public final void switchFile(String file) {
		if (!(file.length() > 0)) {
			return;
		}

		if (cache != null) {
			if (file.equals(currentFileName)) {
				return;
			}

			if ((currentFileName != null) && (currentFileName.length() > 0)) {
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			} else {
				setCurrentFile(file, true);
				return;
			}
		}
		setCurrentFile(file, false);
	}

	public final void setAutoSave(String key, boolean enabled) {
		// Sets the item's cached flag directly, without touching any file.
		if (cache != null) {
			cache.setCached(key, enabled);
		}
	}

	private void markDownloading(String key) {
		// Creates the set on first use; adding the same key twice has no effect.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(key);
	}

	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	final boolean isDownloading(String key) {
		// False for a null key or when nothing is pending.
		boolean downloading = false;
		if (pendingDownloads != null && (key != null)) {
			downloading = pendingDownloads.contains(key);
		}
		return downloading;
	}

	public final boolean startDownload(String key, boolean play) {
		// Download without overwrite and without an autoplay intent.
		return startDownloadWithOptions(key, false, play, null);
	}

	public final boolean startDownloadWithOptions(String key, boolean overwrite, boolean autoPlay,
			PendingIntent autoPlayIntent) {
		// Returns true without a second request when the key is already pending. It also returns
		// true when the file is cached and still on disk, or when a download was handed to
		// FileDownloader. It returns false when there is no map, the key is empty or storage is
		// unavailable. overwrite only skips the cache check.
		if (isDownloading(key)) {
			return true;
		}

		boolean downloadStarted = false;
		if ((cache != null) && (key != null) && ((key.length() > 0))) {
			boolean alreadyInCache = (overwrite) ? false : cache.isCached(key);
			if (alreadyInCache) {
				String path = cache.getFilePath(key);
				// A cached entry whose file has vanished is downloaded again.
				if (new File(path).exists()) {
					cache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, path);

					downloadStarted = true;
				} else {
					alreadyInCache = false;
				}
			}

			if (!(alreadyInCache)) {
				if (StorageUtils.isStorageAvailable()) {
					// Only a download handed to FileDownloader is counted, so that its result
					// takes the count back down.
					Notification notification = getNotificationBuilder().setContentText("").build();
					startForegroundNotification(notification);

					cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
					// The target folder is created before the downloader runs. The new file name
					// is stored on the item, so getFilePath gives the destination.
					File currentCacheDirRef = new File(cache.getDirectory());
					if (currentCacheDirRef != null) {
						currentCacheDirRef.mkdirs();
					}

					String fileName = cache.createFileName(key);
					cache.setFileName(key, fileName);

					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					if (intent != null) {
						intent.putExtra(EXTRA_FROM_URI, key);
						intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
						intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
						// Tags the download with the current file name, so a result arriving after
						// switchFile is routed to AudioCacheUpdater.
						intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
						intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

						if (autoPlayIntent != null) {
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
						}

						// The downloader is always sent overwrite false, whatever this call's
						// overwrite was.
						intent.putExtra(EXTRA_OVERWRITE, false);

						// Audio is requested, and text/html is listed as unacceptable to the
						// downloader.
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
					}
					startService(intent);

					// Recorded as pending, so repeat requests return early and the download's
					// result lowers the count.
					markDownloading(key);

					downloadStarted = true;
				}
			}
		}

		return downloadStarted;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		return (cache != null) ? cache.getStatus(key) : CacheItem.CacheStatus.NONE;
	}

	public final String getCacheDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}

	public final void cancelDownload(String key) {
		// Only QUEUED or DOWNLOADING items get a cancel request. The result comes back as a
		// CANCELLED broadcast, which lowers the active count.
		if ((cache != null) && (key != null && key.length() > 0)) {
			CacheItem.CacheStatus status = cache.getStatus(key);
			if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

				startService(intent);
			}
		}
	}

	public final boolean deleteCached(String key) {
		// Returns true as soon as a cached item is found, before the background delete finishes.
		// An empty stored path leaves the item unchanged.
		boolean deleted = false;
		if ((cache != null) && (key != null) && (key.length() > 0) && StorageUtils.isStorageAvailable()) {
			boolean alreadyInCache = cache.isCached(key);
			if (alreadyInCache) {
				deleted = true;

				String path = cache.getFilePath(key);
				if (path != null && path.length() > 0) {
					// When the file exists, the callback clears the cached flag, sets READY and
					// broadcasts DELETED, or broadcasts an error naming the path. When the file is
					// already gone, the flags are reset at once with no broadcast.
					if (new File(path).exists()) {
						FileDeleteTask.FileDeleteTaskCallback fileDeleteCallback = new FileDeleteTask.FileDeleteTaskCallback() {
							@Override
							public final void onFinished(boolean success) {
								if (success) {
									// cache may have been set to null by onDestroy before the
									// callback runs.
									if (cache != null) {
										cache.setCached(key, false);
										cache.setStatus(key, CacheItem.CacheStatus.READY);
									}
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						FileDeleteTask fileDelete = new FileDeleteTask(fileDeleteCallback);
						fileDelete.execute(path);
					} else {
						cache.setCached(key, false);
						cache.setStatus(key, CacheItem.CacheStatus.READY);
					}
				}
			}
		}
		return deleted;
	}

	public final CacheItem getCacheItem(String key) {
		// Returns CacheItem.empty() when there is no map.
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isFileCached(String from) {
		if (cache != null) {
			return cache.isCached(from);
		}
		return false;
	}

	public final String getFilePath(String from) {
		if (cache != null) {
			return cache.getFilePath(from);
		}
		return "";
	}

	public final String getCachedFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

}
