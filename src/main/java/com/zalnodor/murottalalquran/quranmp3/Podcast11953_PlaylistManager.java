/*
 * Runs one playlist job at a time on an IntentService worker thread and reports each outcome as a
 * local broadcast. A load intent reads a file through a PlaylistLoader, checks its age and stores
 * the result in the static currentPlaylist. An expand intent builds a new playlist from four
 * string-array resources plus the current playlist's metadata, replaces currentPlaylist with it
 * and can save it. A save intent writes currentPlaylist to a file. The status field is only
 * assigned through setStatus, which also persists it to shared preferences so other components can
 * query it through readStatus and the is... helpers; a cancel intent is handled in onStartCommand
 * by flagging the running loader and expander.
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

public class Podcast11953_PlaylistManager extends IntentService {

	/**
	 * Volatile because it is replaced on the worker thread by loadPlaylist and savePlaylist but
	 * read on the main thread by onStartCommand and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Replaced for each expand request on the worker thread and cancelled from the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save requests work on whatever the
	 * last load, expansion or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last value given to setStatus; broadcasts read it for their
	 * EXTRA_STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent on the main thread; onHandleIntent checks it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Podcast11953_PlaylistManager() {
		super("Podcast11953_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they rely on onCreate having run first.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops pending work when the service goes away, but leaves the loader alone while the status
	 * is SAVING so a file write is not cut off.
	 */
	@Override
	public void onDestroy() {
		// Leave the loader alone while a save is in progress
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isLoading() || this.loader.isWaiting())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null) {
			if (this.expander.isExpanding() || this.expander.isWaiting()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast11953_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Podcast11953_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
						Podcast11953_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename fails before any loader is made; broadcastError then
				// adds no filename extra when it is null.
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even when loadPlaylist returned a playlist.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(
									Podcast11953_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load; receivers
							// get just the id and can fetch the object through getCurrentPlaylist.
							Podcast11953_PlaylistManager.currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(
									Podcast11953_PlaylistManager.EXTRA_FILENAME,
									filename);
							playlistLoadedIntent.putExtra(
									Podcast11953_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							this.localBroadcastManager.sendBroadcast(
									playlistLoadedIntent);
						}
					} else {
						// The status set by loadPlaylist tells receivers why: STALE when the file
						// was too old, NOT_FOUND when it was missing, ERROR_LOADING on a read
						// failure.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(
								Podcast11953_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(
								Podcast11953_PlaylistManager.EXTRA_STATUS,
								this.status.name());
						playlistNotLoadedIntent.putExtra(
								Podcast11953_PlaylistManager.EXTRA_FILENAME,
								filename);
						this.localBroadcastManager.sendBroadcast(
								playlistNotLoadedIntent);
					}
				}
			} else if (Podcast11953_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so a later setCurrentPlaylist cannot swap
				// the playlist in the middle of this expansion.
				final Playlist currentPlaylist = Podcast11953_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					final String playlistId = currentPlaylist.id;
					// Each id defaults to 0 when its extra is missing; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(
							Podcast11953_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Podcast11953_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Podcast11953_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Podcast11953_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							Podcast11953_PlaylistManager.EXTRA_FILENAME);
					// Saving is requested only when the flag is true and the filename is not
					// empty; a null filename still passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && 
							intent.getBooleanExtra(
							Podcast11953_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false
					);
					// A cancel that arrived before expansion starts ends the request without
					// building anything.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// A fresh expander is made for each request, so onStartCommand and
							// onDestroy cancel only the current expansion.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the metadata so the expanded playlist keeps description,
								// link, author and image.
								this.expander.description = currentPlaylist.description;
								this.expander.link = currentPlaylist.link;
								this.expander.author = currentPlaylist.author;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = this.expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled while addTracks or build was running,
					// so this is checked before the result is used.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expandedPlaylist != null) {
								final Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(
										Podcast11953_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the expanded one.
								Podcast11953_PlaylistManager.currentPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra(
										Podcast11953_PlaylistManager.EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								this.localBroadcastManager.sendBroadcast(
										playlistExpandedIntent);
							}
							// The save runs after the expanded broadcast, so the persisted status
							// moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
			} else if (Podcast11953_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; with no playlist or no filename, savePlaylist reports
				// ERROR_SAVING instead.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						Podcast11953_PlaylistManager.currentPlaylist, 
						intent.getStringExtra(
								Podcast11953_PlaylistManager.EXTRA_FILENAME
				));
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if (Podcast11953_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(startIntent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the file's age
	 * fits maxAge; otherwise it returns null and the status tells why, except after a cancel,
	 * which leaves the status at LOADING. With maxAge 86400000 and a file written two hours
	 * earlier, age is 7200000 and the playlist is FRESH; two days earlier, or a timestamp in the
	 * future (negative age), gives STALE. A maxAge of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				this.loader.readFile(this, filename);
				// If cancelled we must (probably want to) stop loading and not
				// return the partially loaded playlist
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long age = (now - this.loader.timestamp);
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || 
				"".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist to write it; it also replaces the loader field, and
			// the SAVING status keeps onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.writeFile(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11953.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(
				Podcast11953_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Podcast11953_PlaylistManager.PREF_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				Podcast11953_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Podcast11953_PlaylistManager.PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
					prefs.getString(
							Podcast11953_PlaylistManager.PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return Podcast11953_PlaylistManager.currentPlaylist;
	}
	
	private static final String PACKAGE = "com.zalnodor.murottalalquran.quranmp3.Podcast11953";
	
	/**
	 * Shared by the four request actions and, through ACTION_BROADCAST_PREFIX, by every broadcast
	 * action.
	 */
	private static final String ACTION_PREFIX = Podcast11953_PlaylistManager.PACKAGE + 
			".PlaylistManager.";

	// Extras use a prefix without the "Podcast11953" part
	private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";

	private static final String ACTION_LOAD = Podcast11953_PlaylistManager.ACTION_PREFIX + 
			"action.LOAD";

	private static final String ACTION_EXPAND = Podcast11953_PlaylistManager.ACTION_PREFIX + 
			"action.EXPAND";

	private static final String ACTION_SAVE = Podcast11953_PlaylistManager.ACTION_PREFIX +
			"action.SAVE";
	
	private static final String ACTION_CANCEL = Podcast11953_PlaylistManager.ACTION_PREFIX +
			"action.CANCEL";

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(
				Podcast11953_PlaylistManager.ACTION_LOAD, null, context, 
				Podcast11953_PlaylistManager.class);
		loadIntent.putExtra(
				Podcast11953_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(
				Podcast11953_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private static final String EXTRA_FILENAME = Podcast11953_PlaylistManager.EXTRA_PREFIX + 
			"extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = Podcast11953_PlaylistManager.EXTRA_PREFIX +
			"extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = Podcast11953_PlaylistManager.EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Podcast11953_PlaylistManager.EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = Podcast11953_PlaylistManager.EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = Podcast11953_PlaylistManager.EXTRA_PREFIX + 
			"extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = Podcast11953_PlaylistManager.EXTRA_PREFIX +
			"extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = Podcast11953_PlaylistManager.EXTRA_PREFIX + 
			"extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = Podcast11953_PlaylistManager.EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_BROADCAST_PREFIX = Podcast11953_PlaylistManager.ACTION_PREFIX + 
			"broadcast.";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = Podcast11953_PlaylistManager.ACTION_BROADCAST_PREFIX +
			"PLAYLIST_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = Podcast11953_PlaylistManager.ACTION_BROADCAST_PREFIX +
			"PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = Podcast11953_PlaylistManager.ACTION_BROADCAST_PREFIX +
			"PLAYLIST_SAVED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = Podcast11953_PlaylistManager.ACTION_BROADCAST_PREFIX +
			"PLAYLIST_EXPANDED";
	
	private static final String ACTION_BROADCAST_ERROR = Podcast11953_PlaylistManager.ACTION_BROADCAST_PREFIX +
			"ERROR";
	
	/**
	 * These helpers read the persisted status, not the field, so they work from other components;
	 * a status written before the service stopped stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Podcast11953_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Podcast11953_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (Podcast11953_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(
				Podcast11953_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(Podcast11953_PlaylistManager.EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * The status is always included; the filename and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(
				Podcast11953_PlaylistManager.ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Podcast11953_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Podcast11953_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Podcast11953_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Replaces the shared playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast11953_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Gives outside code the prefix that every request and broadcast action of this service starts
	 * with.
	 */
	public static String getActionPrefix() {
		return Podcast11953_PlaylistManager.ACTION_PREFIX;
	}

}
