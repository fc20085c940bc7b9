/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: a load reads
 * a saved playlist file and checks its age, an expand builds full track lists from string-array
 * resources, and a save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through the
 * static readStatus helpers, and each outcome is sent as a local broadcast. The current playlist
 * lives in a static field that load and expand replace and that expand and save read, so an expand
 * needs a prior successful load. Cancelling is handled in onStartCommand, on the main thread, so
 * it can reach a load or expand already running on the worker thread.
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

/** 
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results through local broadcasts.
 */
public class Podcast11950_PlaylistManager extends IntentService {

	/**
	 * Actions are matched only with getActionPrefix() in front, so a load intent's action is the
	 * prefix followed by "action.LOAD".
	 */
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	/**
	 * Broadcast actions also carry the prefix, so receivers must register the full prefixed
	 * string.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms is 24 hours, applied only when a load intent carries no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	/**
	 * The same preferences file is written by setStatus and read by readStatus, which lets callers
	 * without a service instance see the status.
	 */
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never reset in this instance, so later loads or expands it handles are reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save; each load or save replaces it, and cancelling
	 * marks it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status, used for the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance; load and expand broadcasts replace it, expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist;

	public Podcast11950_PlaylistManager() {
		super("Podcast11950_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * These helpers read only the persisted status, so they report the last status written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME,
				ContextWrapper.MODE_PRIVATE);
		// With no stored status the result stays UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix()
				+ ACTION_LOAD, null, context,
				Podcast11950_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests it only when it
		// is above 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish; only a load that is loading or waiting is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isWaiting()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isWaiting() || playlistExpander.isExpanding()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD)
					.equals(action)) {
				// First, update status
				setStatus(PlaylistStatus.LOADING);

				// Load the file
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default; newLoadIntent always sends 0.
				long maxAge = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any one of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						if (loadedPlaylist != null) // successfully loaded
						{
							broadcastPlaylistLoaded(loadedPlaylist,
									filename);
						} else {
							// The status sent here was set by loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNOTLoadedOK(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + ACTION_EXPAND)
					.equals(action)) {
				// First, update status
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist stored by an earlier load, so without one it
				// fails at once.
				Playlist p = getLoadedPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistId = p.id;
				Playlist expandedPlaylist = null;
				String filename = null;
				boolean shouldSave = false;
				Resources resources = null;

				// All four ids must name string-array resources; the default 0 names none, and
				// getStringArray then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Only an empty name is excluded here; a null name with the flag set reaches
				// savePlaylist, which sets ERROR_SAVING and broadcasts an error.
				shouldSave = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Expand the file
				if (this.cancelled) {
					// A cancel that arrived before this point skips building entirely.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					resources = this.getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// The descriptive fields of the loaded playlist are copied so the
							// expanded playlist keeps them.
							expander.author = p.author;
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.link = p.link;
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked after building so a cancel that arrives during addTracks or build
				// discards the result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					// Status is written before the broadcast so receivers polling readStatus
					// already see EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);

					// The broadcast also makes the expanded playlist the stored one, so a later
					// save action writes it.
					broadcastPlaylistExpanded(expandedPlaylist);

					// Saving moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
			} else if ((getActionPrefix() + ACTION_SAVE)
					.equals(action)) {
				// First, update status
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is stored; if none is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + ACTION_CANCEL)
					.equals(action)) {
				// Nothing to do here; onStartCommand() handles cancelling.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (getActionPrefix() + ACTION_CANCEL)
						.equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, which is how a cancel reaches
			// work already running on the worker thread.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file was read, not cancelled or failed, and is fresh
	 * enough; every other path returns null with the status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			Playlist loadedPlaylist = null;
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistFile.readFile(this, filename);
				// A cancelled or failed load returns null. A cancel leaves the status unchanged; a
				// failure sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// With the 86,400,000 ms default, a file stamped 90,000,000 ms ago is STALE; a
					// timestamp in the future gives a negative age and is STALE too.
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The playlist service is told about the new playlist only on this fresh
						// path.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return loadedPlaylist;
		}
		return null;
	}

	/**
	 * Needs a playlist and a non-empty file name; either missing ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in a loader makes it the current playlistFile, which onDestroy
		// leaves alone while the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when given, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String loadedPlaylistId) {
		final Intent message = new Intent();
		message.setAction(getActionPrefix()
				+ BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (loadedPlaylistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		final Intent message = new Intent();
		message.setAction(getActionPrefix()
				+ BROADCAST_PLAYLIST_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before sending, so a receiver calling getLoadedPlaylist gets this
		// playlist.
		setLoadedPlaylist(p);
		message.putExtra(EXTRA_FILENAME, filename);
		message.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(message);
	}

	private void broadcastPlaylistNOTLoadedOK(String filename) {
		final Intent message = new Intent();
		message.setAction(getActionPrefix()
				+ BROADCAST_PLAYLIST_NOT_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from the status name, such as STALE or NOT_FOUND.
		message.putExtra(EXTRA_STATUS, this.status.name());
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent message = new Intent();
		message.setAction(getActionPrefix()
				+ BROADCAST_PLAYLIST_EXPANDED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the stored playlist with the expanded one before receivers are told.
		setLoadedPlaylist(p);
		message.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(message);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent message = new Intent();
		message.setAction(getActionPrefix()
				+ BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}
}
