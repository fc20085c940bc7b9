/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving a playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences under the key "STATUS", so the static readStatus and is... helpers
 * can report progress to any component without binding. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in a
 * static field that later save and expand intents read. Cancellation arrives through
 * onStartCommand on the main thread, which flags the live loader and expander.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11965_PlaylistManager extends IntentService {
	private static final String namePrefix = "com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.";
	private static final String actionPrefix = namePrefix + "action.";
	private static final String broadcastPrefix = namePrefix + "broadcast.";
	/**
	 * Extras use their own prefix, which lacks the Podcast11965 segment, so receivers must read
	 * them through these constants rather than build keys from namePrefix.
	 */
	private static final String extraPrefix = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";
	
	static final String ACTION_LOAD_PLAYLIST = actionPrefix + "LOAD";
	static final String ACTION_EXPAND_PLAYLIST = actionPrefix + "EXPAND";
	static final String ACTION_SAVE_PLAYLIST = actionPrefix + "SAVE";
	static final String ACTION_CANCEL = actionPrefix + "CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";
	
	static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	static final String EXTRA_STATUS = extraPrefix + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Replaced by each loadPlaylist and savePlaylist call; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; broadcastError sends its name, and onDestroy reads it to
	 * avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only on ACTION_CANCEL and not cleared here; load checks it after reading, expand before
	 * building.
	 */
	private volatile boolean cancelled;
	
	private static final String statusPreferenceName = "com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager";
	
	/**
	 * Static, so it outlives a single service instance; set before each loaded or expanded
	 * broadcast so receivers calling getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Returns namePrefix, the common start of both action and broadcast names, so a match on it
	 * covers either kind.
	 */
	public static String getActionPrefix() {
		return namePrefix;
	}
	
	/**
	 * Without EXTRA_MAX_AGE_MILLISECS the load falls back to one day; the 0 set here makes
	 * loadPlaylist's maxAgeMillisecs <= 0 test skip the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast11965_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Podcast11965_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Treat the playlist as fresh no matter how old it is.
		return intent;
	}
	
	private void putStatus(String name, PlaylistStatus s) {
		// Set playlist status so other components can query it after they bind.
		SharedPreferences sp = getSharedPreferences(statusPreferenceName, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(name, s.name());
				// commit writes synchronously, so the status is stored before the caller
				// broadcasts anything.
				e.commit();
			}
		}
	}
	
	private static PlaylistStatus getStatus(ContextWrapper cw, String name) {
		// Read the playlist status stored in preferences.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(statusPreferenceName, Context.MODE_PRIVATE);
		if (sp != null) {
			// contains is checked first, so an absent key yields UNKNOWN; stored values come from
			// s.name(), which valueOf maps back to the same constant.
			if (sp.contains(name)) {
				s = PlaylistStatus.valueOf(sp.getString(name, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// Put in preferences to make it available to UI and expose it to all components.
		putStatus("STATUS", s);
	}
	
	/**
	 * Reads preferences, not the status field, so any activity or service can call it without a
	 * reference to this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		return getStatus(cw, "STATUS");
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		if (s == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each helper compares one snapshot: EXPANDING makes all three true, SAVING only
	 * isSavingOrExpanding, LOADING only isLoadingOrExpanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Callers set status first, since EXTRA_STATUS carries the field's current value; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Playlist p = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails straight away with ERROR_LOADING and no file
				// access.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a cancel that arrived during the read
					// turns even a loaded playlist into CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Broadcast the loaded playlist so other components can use it.
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Playlist not loaded!
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports ERROR_SAVING when no current playlist exists or the
				// filename is null or empty.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null, oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist == null) {
					// Can't expand a missing playlist!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = oldPlaylist.id;
					// All four array ids must be supplied; an id left at 0 is passed to
					// getStringArray unchecked.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name: "" gives false whatever the
					// flag; a null name passes this test and then fails in savePlaylist as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An earlier cancel stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand the playlist synchronously.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] files, titles, descriptions, trackTypes;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The header fields are copied so the expanded playlist keeps the
								// original title, author, description and image.
								expander.title = oldPlaylist.title;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built playlist, and p is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// Broadcast the expanded playlist so other components can use it.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist before currentPlaylist is switched to
						// p below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(i);
							// The save follows the EXPANDED broadcast, so status ends as SAVED or
							// ERROR_SAVING rather than EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						}				
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Technically, this code is unreachable because
				// this method only runs for intents queued up for
				// processing, and the cancellation is handled directly
				// in onStartCommand. But we need ACTION_CANCEL for
				// onStartCommand.
			}
		}
	}
	
	/**
	 * Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when
	 * FRESH; a cancelled, unfailed read returns null with status still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// now is taken before the read, so read time does not add to the age.
				long now = System.currentTimeMillis();
				store.readFile(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// Example: maxAge 86400000 and a file stamped 7200000 ms earlier gives age
					// 7200000, which is fresh; a timestamp later than now gives a negative age,
					// which counts as STALE unless maxAge <= 0.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						p = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			} 
		}
		return p;
	}
	
	/**
	 * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast; a null
	 * playlist or null or empty filename goes straight to the error path.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = false;
		if (p == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps p for writing and replaces store, so onDestroy sees this loader,
			// not the one from the last load.
			store = new Playlist.PlaylistLoader(p);
			if (store == null) {
				return;
			}
			try {
				store.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that we successfully saved the playlist so others can use it.
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	public Podcast11965_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast11965_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it and
		// stays inside the app process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel -- if it has not saved the playlist, aborts loading of playlist.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isWaiting())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would reach this intent only
			// after queued work finished; the flag and state changes let the running load or
			// expand see the cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
