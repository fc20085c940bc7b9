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
 * The playlist manager manages a single playlist at a time.
 * 
 */
public class Podcast11949_PlaylistManager extends IntentService {

	/**
	 * Also names the IntentService worker thread, through the constructor's super call.
	 */
	private static final String LOGTAG = "Podcast11949_PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and replace these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Has this service been cancelled
	private volatile boolean cancelled;

	// Will be assigned to an instance of the broadcaster manager.
	private LocalBroadcastManager broadcastManager;

	////////////////////////////////////////////////////////////////////////
	// The currently loaded media playlist.
	//
	private static Playlist loadedPlaylist;

	//
	// Base string used to create various action intents as well.
	//
	private static final String ACTION_PREFIX
	= "com.zalnodor.murottalalquran.quranmp3.Podcast11949.PlaylistManager.";

	// Load a playlist from a file. The filename is an extra.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// Expand the currently loaded playlist. The resource ids of the track arrays are extras.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Save the given playlist. The filename is an extra
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Cancel the current request.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Prefix for various broadcast intents
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";

	// Report that a playlist has been loaded successfully.
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	// Report that a playlist has not been loaded.
	private static final String BROADCAST_PLAYLIST_NOT_FOUND = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Report that a playlist has been expanded successfully.
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Report that a playlist has been saved successfully.
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Report that the requested operation ended with an error.
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	////////////////////////////////////////////////////////////////////////
	// Keys for extras
	//
	private static final String EXTRA_PREFIX
	= "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";

	private static final String KEY_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String KEY_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String KEY_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String KEY_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String KEY_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Extras used in broadcasts
	private static final String KEY_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	////////////////////////////////////////////////////////////////////////
	// Preference files, names and values.
	//

	// Name of the shared preferenes file for the playlist manager.
	private static final String MANAGER_PREFERENCES = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length() - 1);

	// Name of the preference used to indicate this playlist manager's status.
	private static final String PREFERENCE_STATUS = "STATUS";

	////////////////////////////////////////////////////////////////////////
	// Intent creators
	//

	/**
	 * Create an intent for loading a playlist.
	 * 
	 * @param context         A context
	 * @param playlistFile    A playlist filename
	 * 
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast11949_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, playlistFile);
		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
		// back to one day, so a load intent built here never reports STALE.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Podcast11949_PlaylistManager() {
		// IntentService handles queued intents one at a time on a single worker thread.
		super(LOGTAG);
	}

	/**
	 * Get various action prefixes so that clients can register receivers. 
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Every broadcast action starts with this prefix plus "broadcast.", so one prefix covers
		// all of them.
		return ACTION_PREFIX;
	}

	/**
	 * Get the currently loaded playlist.
	 * 
	 * @return the currently loaded playlist's details
	 */
	static Playlist getLoadedPlaylist() {
		// Static, so the playlist outlives each service instance. IntentService stops itself once
		// its queue drains.
		return loadedPlaylist;
	}

	/**
	 * Set the currently loaded playlist.
	 * 
	 * @param newLoadedPlaylist  The newly loaded playlist
	 */
	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

	/**
	 * Is this playlist manager currently expanding a playlist.
	 * 
	 * @param context  A context
	 * 
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Status comes from shared preferences, not the live field, so callers need no service
		// instance. It keeps the last written value even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is this playlist manager currently loading or expanding a playlist.
	 * 
	 * @param context  A context
	 * 
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is this playlist manager currently saving or expanding a playlist.
	 * 
	 * @param context  A context
	 * 
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Read the current status from preferences.
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// With no stored status the answer is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string matches no
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short. Expansions are always
		// cancelled below.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
					(playlistFile.isLoading() || playlistFile.isWaiting())) {
				// Still busy, so cancel
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Cancel any playlist expansions.
		if (playlistExpander != null &&
				(playlistExpander.isExpanding() || playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handle incoming requests. This method will be called on a background (worker)
	 * thread.
	 * 
	 * @param intent              An intent to load, expand or save a playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			/////////////////////////////////////////////////////////////////////////
			// Load the supplied playlist.
			/////////////////////////////////////////////////////////////////////////
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so observers may see LOADING
				// followed by ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(KEY_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;

				// Try to load the playlist.
				if (filename == null || "".equals(filename)) {

					// Haven't been given a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					// Blocks the worker thread. A cancel from onStartCommand can arrive meanwhile
					// and is checked next.
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Make sure it didn't get cancelled during loading.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {

							// Assign as currently loaded and report it.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Assigned before the broadcast goes out, so receivers calling
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(KEY_FILENAME, filename);
							broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_FOUND);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader was cancelled without
						// throwing.
						broadcastIntent.putExtra(KEY_STATUS, status.name());
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);	
					}
				}

				/////////////////////////////////////////////////////////////////////////
				// Expand the currently loaded playlist, using the supplied arguments.
				/////////////////////////////////////////////////////////////////////////					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Make sure we're currently holding a playlist.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id must be supplied. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(
							KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							KEY_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(KEY_FILENAME);
					// An empty filename turns off saving. A null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);	

					// Expand the playlist and assign as currently loaded.
					Playlist expandedPlaylist = null;
					// Checked only once before expanding. A cancel during addTracks shows up
					// through the expander's isCancelled instead.
					if (cancelled) {

						// Expanding has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);

							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionResId);
								final String[] tracktypes =
										resources.getStringArray(trackTypesResId);
								// The expanded playlist takes its author, description, link and
								// artwork from the loaded playlist.
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}

					// Was this expansion cancelled?
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {

						// Notify of the new currently loaded playlist.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called before loadedPlaylist is replaced, with the playlist that was
							// expanded from.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(KEY_PLAYLIST_ID,
										expandedPlaylist.id);	
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast. The status then moves on to
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {

							// We tried to expand but failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

				} else {

					// We can't expand, since we don't have a currently loaded playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no loaded playlist, the error carries neither a filename nor an id.
					broadcastError(null, null);
				}

				/////////////////////////////////////////////////////////////////////////
				// Save the currently loaded playlist.
				/////////////////////////////////////////////////////////////////////////					
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is loaded when this intent is handled. The intent carries only
				// the filename.
				savePlaylist(loadedPlaylist, intent.getStringExtra(KEY_FILENAME));	

				/////////////////////////////////////////////////////////////////////////
				// The cancel action is handled by onStartCommand instead of this method.
				/////////////////////////////////////////////////////////////////////////					
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel loading and expanding here rather than queueing the command.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {	
			// Set on the main thread, so it takes effect while the worker is still busy. Nothing
			// clears it on this instance.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}		
			stopSelf();
		}

		// The cancel intent is still queued. It reaches onHandleIntent, whose cancel branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist.
	 * 
	 * @param playlistToSave  The playlist to save
	 * @param filename        The filename to which to save the playlist
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {

		// The filename, even if null, is echoed in the error broadcast.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while status is SAVING, so onDestroy leaves this write alone.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Broadcast that a playlist has been saved.
	 *
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(KEY_FILENAME, filename);		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Load the playlist.
	 * 
	 * @param filename         The filename to load
	 * @param maxAgeMillisecs  The maximum age of the file, or 0 for any age
	 * 
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		final PlaylistStatus result;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.readFile(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

					// The playlist file was read.
					final long fileAge = currentTime - playlistFile.timestamp;
					// Example: with a one-day limit, a file changed 25 hours ago has age 90000000
					// > 86400000 and is STALE. A negative age, meaning a modification time in the
					// future, is also STALE.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						// Returns null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
						// status STALE.
						return loadedPlaylist;
					}
					loadedPlaylist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(loadedPlaylist);		
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;

			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				result = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}

			// Loading failed.
			setStatus(result);
		}
		return loadedPlaylist;
	}

	// Set the current status.
	private void setStatus(final PlaylistStatus newStatus) {
		// Kept in memory for broadcasts and in preferences for readStatus.
		status = newStatus;
		
		// Put it into the shared preferences.
		putStatus(PREFERENCE_STATUS, status);
	}

	// Send a non-completion broadcast
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		// Sends the current status, so callers set the status before calling this.
		broadcastIntent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Saves a preference for the specified key and value.
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs =
				this.getSharedPreferences(MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the value
				// before any following broadcast is sent.
				editor.commit();
			}
		}
	}
}
