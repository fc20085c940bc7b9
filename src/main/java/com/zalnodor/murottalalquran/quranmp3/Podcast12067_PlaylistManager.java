/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a LocalBroadcastManager broadcast named by the constants
 * below. Each status change goes both to the volatile status field and to SharedPreferences, so
 * the static helpers can query progress from any ContextWrapper without a service instance. A
 * loaded or expanded playlist is kept in the static lastPlaylist, which later expand and save
 * intents read, so those depend on an earlier load or setLastPlaylist. A cancel intent is acted on
 * in onStartCommand on the main thread, setting flags that the worker checks after each step.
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

public class Podcast12067_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which differs, so
	 * names must be built from these constants.
	 */
	public static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.";

	/**
	 * Load playlist action
	 **/
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expand action: builds a new playlist from lastPlaylist plus the four string-array resources
	 * named by the *_RES_ID extras, and optionally saves it to EXTRA_FILENAME.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Save playlist action
	 **/
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel loading/expanding/saving playlist action
	 **/
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Status broadcasts
	 **/
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * LOADED carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; NOT_LOADED carries EXTRA_STATUS and
	 * EXTRA_FILENAME; ERROR always carries EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * EXPANDED carries only EXTRA_PLAYLIST_ID, the id of the new playlist; SAVED carries only
	 * EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Maximum file age in milliseconds; 0 or less turns the staleness check off, and a missing
	 * extra means 24 hours.
	 */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Resource ids of the string arrays handed to PlaylistExpander.addTracks; a missing extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file where the status is stored under PREF_STATUS as the enum name.
	 */
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; written by a successful load or expand and by
	 * setLastPlaylist, read by expand and save.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread; it is never
	 * reset, so it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the current load or save, replaced on each call and cancelled from onStartCommand
	 * or onDestroy on another thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast12067_PlaylistManager() {
		super("Podcast12067_PlaylistManager");
	}

	/**
	 * Creates an Intent to load the specified playlist.
	 **/
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast12067_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness check, so a load from this intent accepts a file of
		// any age.
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Returns a playlist only when the read is neither cancelled, failed nor stale; otherwise it
	 * returns null with the status set as described below.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before reading, so a cancel from onStartCommand can mark this loader
		// while readFile runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// The clock is read before readFile, so time spent reading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);

				// A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING;
				// both return null. onHandleIntent then broadcasts either a cancellation or
				// PLAYLIST_NOT_LOADED.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives
					// STALE and a null result; a timestamp later than now (negative age) is also
					// STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of PLAYLIST_NOT_LOADED can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works when no service instance
	 * exists; with nothing stored it returns UNKNOWN. The stored string must be a PlaylistStatus
	 * name, as saveStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the common prefix of the playlist manager's action and
	 * broadcast names.
	 **/
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist used by the expand and save actions.
	 **/
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING,
	 * as does a failed write after printing its trace; success returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader pl = new Playlist.PlaylistLoader(playlist);
			if (pl != null) {
				// Kept in the field so a cancel can reach it; onDestroy leaves the loader alone
				// while the status is SAVING.
				loader = pl;
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null filename is left out of the error broadcast.
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preference write, and broadcastError reads the field, so callers
	 * must call this before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must run first.
	 */
	private void broadcastError(String filename, String lastPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (lastPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers compare the persisted status, so they report whatever was last written, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a write in progress can finish; a load or
		// expansion that is waiting or running is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isWaiting() || loader.isLoading())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isWaiting() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is written before any checks, so isLoadingOrExpanding reports true while
				// this intent runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no
				// EXTRA_MAX_AGE.
				final long MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag wins over the load result, even when a playlist was built,
					// and is reported as CANCELLED_LOADING through BROADCAST_ERROR.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes lastPlaylist before receivers hear of it,
								// so an expand or save they start reads this one.
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
					}
				} else {

					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works on one playlist even if setLastPlaylist
				// runs meanwhile.
				final Playlist sourcePlaylist = lastPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// All four ids must be supplied; a missing one reads as 0, which
					// getStringArray cannot resolve as a resource.
					final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than ""; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander gets id and title in its constructor and the rest
								// of the metadata from the source playlist; build returns the new
								// playlist.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesArrayRes);
									final String[] titles = res.getStringArray(titlesArrayRes);
									final String[] descriptions = res.getStringArray(descriptionsArrayRes);
									final String[] trackTypes = res.getStringArray(trackTypesArrayRes);
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.author = sourcePlaylist.author;
									expander.link = sourcePlaylist.link;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during addTracks or build is reported even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives sourcePlaylist, while lastPlaylist and the
							// broadcast take the expanded playlist.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no lastPlaylist there is nothing to expand, and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist as it stands, so a load, expand or setLastPlaylist must come
				// first.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy
		// on the worker thread, so this reaches a load or expansion in progress. stopSelf leads to
		// onDestroy; the cancel intent is still passed to super and queued, and onHandleIntent
		// does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
