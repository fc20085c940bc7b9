/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each result through local broadcasts. A successful load or expand puts the playlist in a
 * static field that other components read through getLoadedPlaylist(), and expanding starts from
 * that playlist. Every status change is kept in memory and also written to shared preferences, so
 * the static status helpers work even when the service is not running. A cancel request is caught
 * in onStartCommand on the main thread, so it can flag a loader or expander that is still running
 * on the worker.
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

public class Podcast11957_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances and callers. A successful load or expand sets it;
	 * ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	// NOTE should only use LoadState.CANCELLED for cancellation (from
	// onDestroy() or onStartCommand())
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only onStartCommand sets this, when it sees ACTION_CANCEL. No method here sets it back to
	 * false, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast read it,
	 * so callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Prefixes the actions and broadcasts. getActionPrefix exposes it so receivers can match them;
	 * the extras use the separate EXTRA_BASE prefix.
	 */
	private static final String BASE = "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.";
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager";
	private static final String EXTRA_BASE = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";

	public static final String ACTION_LOAD = BASE + "action.LOAD";
	public static final String ACTION_EXPAND = BASE + "action.EXPAND";
	public static final String ACTION_SAVE = BASE + "action.SAVE";
	public static final String ACTION_CANCEL = BASE + "action.CANCEL";

	public static final String BROADCAST_LOAD_ERROR = BASE + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BASE
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE
			+ "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name(), which a receiver can turn back into an enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	public Podcast11957_PlaylistManager() {

		super("Podcast11957_PlaylistManager");

	}

	/**
	 * Passing a max age of 0 turns off the staleness check, because loadPlaylist compares ages
	 * only when maxAge > 0. Without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast11957_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;

	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when open() was cancelled or
	 * failed. When cancelled the status is left as it was; when failed it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {

			try {

				// The time is taken before the read, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();

				playlistLoader.readFile(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					// Example: with maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms
					// before now, age is greater than maxAge, so the status becomes STALE and null
					// is returned. A timestamp in the future gives a negative age, which also
					// counts as stale.
					long age = now - playlistLoader.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);

					}

				} else if (playlistLoader.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;

	}

	/**
	 * Reads the persisted status, so it works from any component. It returns UNKNOWN if no status
	 * has ever been written, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		}

		return status;

	}

	static Playlist getLoadedPlaylist() {

		return loadedPlaylist;

	}

	static void setLoadedPlaylist(final Playlist playlist) {

		Podcast11957_PlaylistManager.loadedPlaylist = playlist;

	}

	static boolean isExpanding(final ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	public static String getActionPrefix() {

		return BASE;

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast helper uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// The loader is not cancelled while the status is SAVING, so a file write that is in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isWaiting())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		}

		if (playlistExpander != null
				&& (playlistExpander.isExpanding() || playlistExpander.isWaiting())) {

			playlistExpander.cancel();

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		boolean save;
		String filename;

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				Playlist playlist = null;

				// Set first, so isLoadingOrExpanding reports true to other components for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 1000*60*60*24 = 86,400,000 ms, one day.
				// This fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);

				// A null or empty filename fails straight away with ERROR_LOADING, and no loader
				// is created.
				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);

					// A cancel can arrive from the main thread at any moment, so all three flags
					// are checked before a result is reported.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {

								Intent broadcast = new Intent();

								broadcast
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// a receiver that calls getLoadedPlaylist sees the new one.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);

							}

						} else {

							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);

						}

					} else {

						// The error broadcast carries CANCELLED_LOADING, because the status is set
						// before broadcastError reads it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expansion needs a playlist that is already loaded. Without one, it goes to
				// ERROR_EXPANDING further down.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist loaded = getLoadedPlaylist();

				if (loaded != null) {

					final String playlistId = loaded.id;

					Playlist playlist = null;

					// The four resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that is not an array resource. Callers
					// must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a missing filename gives null, and "".equals(null) is false, so
					// save can still be true. savePlaylist then rejects the null with
					// ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;

					} else {

						Resources res = getResources();

						if (res != null) {

							// The expander is seeded with the id, title and metadata of the loaded
							// playlist, and build() returns the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									loaded.id, loaded.title);

							if (playlistExpander != null) {

								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								playlistExpander.title = loaded.title;
								playlistExpander.author = loaded.author;
								playlistExpander.description = loaded.description;
								playlistExpander.imageUrl = loaded.imageUrl;

								playlist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();

							}

						}

					}

					// a cancelled expansion still falls through to the checks below
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						// A cancel that arrived while the tracks were being added is reported with
						// the id captured before expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist as it was before expanding. The
							// static field gets the expanded one just below.
							AudioService.onPlaylistExpanded(loaded);

							if (playlist != null) {

								Intent broadcast = new Intent();

								broadcast
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);

							}

							// The save runs after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (save) {

								savePlaylist(playlist, filename);

							}

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						}

					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever playlist is currently static. savePlaylist reports ERROR_SAVING
				// if there is none.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getLoadedPlaylist();

				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancellation is handled in onStartCommand()

			}

		}

		return;

	}

	/**
	 * A null playlist, or a null or empty filename, fails with an error broadcast that omits the
	 * filename when it is null. Otherwise the loader is reused as a writer wrapped around the
	 * playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// Storing the writer in the shared field lets onDestroy see it. onDestroy leaves it
			// running because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {

				try {

					playlistLoader.writeFile(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				} catch (IOException e) {

					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}

			}

		}

	}

	/**
	 * commit() writes synchronously, so a getStatus call made right afterwards sees the new value.
	 * Blocking here is acceptable because this runs on the worker thread.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null) {

			SharedPreferences.Editor spe = sp.edit();

			if (spe != null) {

				spe.putString(key, status.name());
				spe.commit();

			}

		}

	}

	/**
	 * Every status change goes through here, which keeps the field and the preference in step.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		saveStatus("STATUS", status);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so it can flag work that
		// onHandleIntent is still running. The cancel intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (playlistLoader != null) {

				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}

	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_LOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at the moment of the call, so callers set the error status first.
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
	 * Sent only after writeFile has returned without an exception.
	 */
	private void broadcastPlaylistSaved(final String filename) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}

}
