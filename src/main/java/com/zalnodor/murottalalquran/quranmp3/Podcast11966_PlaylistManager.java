/*
 * A background service that loads, expands, saves and cancels playlists, handling queued intents
 * one at a time on the IntentService worker thread. onHandleIntent dispatches on the action. LOAD
 * reads a stored playlist through a Playlist.PlaylistLoader and checks its age, EXPAND builds a
 * fuller playlist from string-array resources on top of the last loaded one, and SAVE writes a
 * playlist to a file. CANCEL is caught in onStartCommand on the main thread and sets volatile
 * state that the worker checks. Each step persists a PlaylistStatus in shared preferences for the
 * static query helpers, results go out as local broadcasts, and the static loadedPlaylist carries
 * a LOAD result into a later EXPAND or SAVE.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11966_PlaylistManager extends IntentService {

	/**
	 * Set by broadcastLoaded, broadcastExpanded and setLoadedPlaylist, and read by EXPAND and
	 * SAVE, so a SAVE after an EXPAND writes the expanded playlist; being static, it outlives each
	 * service instance.
	 */
	private static Playlist loadedPlaylist = null;

	public Podcast11966_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Podcast11966_PlaylistManager");
	}
	
	/**
	 * Shared by every action and broadcast name below, so changing it changes what senders and
	 * receivers must match.
	 */
	public static String getActionPrefix() {
		return "com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.";
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// Ignore
		}
		else {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null filename sends an error with no filename extra, while an empty one sends
				// the empty string, because broadcastError only skips null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loading, so a cancel overrides even a playlist that was read;
					// the expander field may still hold one from an earlier EXPAND in this
					// instance.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// broadcastLoaded also stores the playlist in loadedPlaylist for later
						// EXPAND and SAVE intents.
						broadcastLoaded(playlist, filename);
					}
					else {
						// Reached for stale, missing, failed or unreadable files; the status
						// loadPlaylist set is sent with the broadcast.
						broadcastNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// We expand a playlist loaded previously by a LOAD action.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					// We can't expand unless we have loaded a playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist expandedPlaylist = null;
					// Kept in a local so every error broadcast below carries the source playlist's
					// id.
					String errorPlaylistId = playlist.id;
					// Absent extras default to 0; each id must name a string-array resource, since
					// getStringArray throws Resources.NotFoundException otherwise.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist runs and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						// With no resources expandedPlaylist stays null, which leads to
						// ERROR_EXPANDING below.
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy, on the main
							// thread, can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypeDescriptions = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								// The expanded playlist inherits the loaded playlist's metadata;
								// only the tracks come from resources.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypeDescriptions).build();
							}
						}
					}
					// This is checked again after build() returns, so a CANCEL that arrived
					// during expansion wins over a result that was produced.
					if (this.expander != null &&
							this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(expandedPlaylist);
						// A save here moves the status on to SAVED or ERROR_SAVING, so EXPANDED is
						// not the final stored status.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL reaches
	 * work the worker is still doing. cancelled is never reset, so any LOAD or EXPAND this
	 * instance handles afterwards reports a cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* Saving state */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Loader for the current load or save; written on the worker thread and read on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The field feeds the status extra of broadcasts; commit writes the preference synchronously,
	 * so readStatus sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
							Podcast11966_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * now is taken before reading. Example with the default age of 86,400,000 ms: a file stamped
	 * 90,000,000 ms ago gives STALE and null, and a future stamp (negative deltaT) is also stale
	 * unless maxAgeMillis is 0 or less. A cancelled read sets no status and returns null, leaving
	 * the caller to report the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rval = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.readFile(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long deltaT = now - storage.timestamp;
					if (maxAgeMillis <= 0L || (deltaT >= 0L && deltaT <= maxAgeMillis)) {
						rval = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rval);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return rval;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored value must be a PlaylistStatus name,
	 * because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		String key = STATUS_KEY;
		SharedPreferences prefs;
		prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
								Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(key)) {
				rval = PlaylistStatus.valueOf(
					prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return rval;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
										Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Lets other classes supply the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist)  {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The status lives in preferences, so these helpers answer from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/* Actions */
	
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	
	/**
	 * Extras use a fixed prefix that differs from getActionPrefix; senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	
	private static final String PREFS_NAME =
		"com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Carries the current status name so receivers can tell a cancel from an error; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * loadedPlaylist is set before sending, so a receiver calling getLoadedPlaylist sees this
	 * playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra tells receivers why, for example STALE or NOT_FOUND.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces the storage field with a writing loader, so a CANCEL during the write targets it.
	 * Only a completed write returns early; a null playlist, null or empty filename, or
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null ||
				"".equals(filename)) {
			// nothing to do
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					// Failure, see below.
					e.printStackTrace();
				}
			}
		}
		// Failed for any reason
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* Lifecycle */

	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still reading or waiting is cancelled, but not while SAVING, so a write in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING &&
				storage != null && (storage.isLoading() || storage.isWaiting())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// An expander still building or waiting is cancelled before super.onDestroy stops the
		// worker.
		if (expander != null &&
				(expander.isExpanding() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
