/*
 * Loads, expands and saves playlists on the IntentService worker thread, records each step's
 * status in shared preferences and reports results through local broadcasts. LOAD reads a stored
 * file with a PlaylistLoader and treats it as stale when it is older than the requested age.
 * EXPAND builds a new playlist from the static last playlist plus four string-array resources with
 * a PlaylistExpander. SAVE writes the last playlist to a file. Load and expand store their result
 * in the static last playlist when they broadcast it, which later EXPAND and SAVE requests read.
 * CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker checks.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnodor.murottalalquran.quranmp3.Playlist.PlaylistExpander;
import com.zalnodor.murottalalquran.quranmp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11955_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance within the process; it is set by the loaded and
	 * expanded broadcasts and by setLastPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * the worker thread replaces them.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in step with the shared-preferences copy by setStatus; the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled = false;

	public Podcast11955_PlaylistManager() {
		super("Podcast11955_PlaylistManager");
	}

	/**
	 * Creates an Intent for Playlist Loading
	 * 
	 * @param context
	 *            Context from which to load
	 * @param filename
	 *            Filename of stored Playlist data
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.LOAD", null, context, Podcast11955_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a readable file is accepted
		// however old it is; only an intent without this extra gets the one-day default.
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed. When cancelled, the status is left as the caller set it; when failed,
	 * it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before reading so that a CANCEL or onDestroy can mark this loader
		// cancelled while readFile runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.readFile(Podcast11955_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					// With maxAge 86400000 and a file stamped 90000000 ms before currentTime, age
					// exceeds maxAge and the result is STALE with a null playlist; a stamp later
					// than currentTime gives a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get status of last PlaylistManager action
	 * 
	 * @return Status of last PlaylistManager action
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values come from saveStatus, which writes enum names, so valueOf can map them
			// back.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Get the prefix used for PlaylistManager-related broadcasts, intent
	 * actions, etc...
	 */
	public static String getActionPrefix() {
		return "com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.";
	}

	/**
	 * Set the last (most recently loaded) Playlist.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips writing and goes straight to
		// ERROR_SAVING and the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist; while status is SAVING,
			// onDestroy leaves it alone.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling into the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus stat) {
		status = stat;
		// Each change is committed to shared preferences, so the static status checks see it from
		// other components, even when no service is running.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, stat.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed and how, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the most recently loaded Playlist
	 * 
	 * @return The most recently loaded Playlist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the stored status, not the instance field, so they need only a
		// context.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when not saving and only while it is loading or
		// waiting; the expander is cancelled whenever it is expanding or waiting.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isWaiting())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isExpanding() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request still moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three signals ends a load as cancelled: the service flag, the
					// loader's own state, or an expander left cancelled by an earlier request. A
					// CANCEL during readFile makes loadPlaylist return null without a status
					// change, and this branch then records CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// At this point the status is normally STALE, NOT_FOUND or
							// ERROR_LOADING, which the broadcast carries.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = getLastPlaylist();
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistID = oldPlaylist.id;
				// Each of the four IDs must name a string-array resource; 0 is not a valid
				// resource ID, and getStringArray throws Resources.NotFoundException for it.
				int filesID = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesID = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsID = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesID = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
				// Only an empty filename disables saving; a null filename still passes here, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that a CANCEL can reach the expander while
						// addTracks and build run; the new playlist keeps the old ID and title.
						expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] fileArray = res.getStringArray(filesID);
							String[] titleArray = res.getStringArray(titlesID);
							String[] descrArray = res.getStringArray(descriptionsID);
							String[] typeArray = res.getStringArray(trackTypesID);
							// The expander takes over the old playlist's feed details.
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.link = oldPlaylist.link;
							playlist = expander.addTracks(fileArray, titleArray, descrArray, typeArray).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist; the broadcast that follows makes the
					// new one the last playlist, so a later SAVE writes the expanded one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					broadcastPlaylistExpanded(playlist);
					// Save the expanded playlist if requested
					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null last playlist, from no earlier load or expand, ends in ERROR_SAVING.
				final Playlist playlist = getLastPlaylist();
				final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// lastPlaylist is set before sending, so receivers that call getLastPlaylist get the new
		// playlist.
		lastPlaylist = playlist;
		if (playlist != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, lastPlaylist is updated before receivers are notified.
			lastPlaylist = playlist;
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Handles cancel requests at once, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a CANCEL takes effect at once, not after the intents
		// queued before it.
		if (intent != null) {
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks
				// on the loader and expander.
				Podcast11955_PlaylistManager.this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where a
		// CANCEL does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
