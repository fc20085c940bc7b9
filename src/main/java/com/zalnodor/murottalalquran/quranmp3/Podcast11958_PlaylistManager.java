/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and records each
 * step's status in a volatile field and under "STATUS" in private shared preferences, where
 * readStatus and the is... helpers poll it. onHandleIntent dispatches on the LOAD, EXPAND or SAVE
 * action. LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from four string-array resources and the static currentPlaylist. SAVE writes a
 * playlist to a file. Outcomes go out as local broadcasts, and a loaded or expanded playlist
 * replaces currentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags and cancels the running loader or expander.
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

public class Podcast11958_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are PREFIX plus "action.X" or "broadcast.X"; getPrefix lets other
	 * classes build the same names.
	 */
	private static final String PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.";
	private static final String EXTRAS_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager";
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
	 * main thread while onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after reading, EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; error and not-loaded broadcasts copy its name into their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance: EXPAND and SAVE read it, and a successful load
	 * or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	private void savePlaylist(Playlist pl, String fileName) {

		if (pl == null  ||  fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in playlistFile lets onDestroy see it, and onDestroy leaves it
			// alone while status is SAVING, so the write is not marked cancelled.
			playlistFile = new Playlist.PlaylistLoader(pl);

			if (playlistFile != null) {

				try {
					playlistFile.writeFile(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the read finished without cancel or failure and the age check
	 * passed, otherwise null. A cancelled read leaves the status unchanged and the caller detects
	 * the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		// Stored in the field before reading so a CANCEL or onDestroy on the main thread can mark
		// this loader cancelled mid-read.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {

			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the age. With a one-day limit of 86400000, a file stamped two days ago gives
				// age = 172800000 and is STALE.
				long now = System.currentTimeMillis();
				playlistFile.readFile(this, filename);

				if ( ! playlistFile.isCancelled()  &&  ! playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;

					// a positive maximum age rejects files that are too old or dated in the future
					if (maxAge > 0  &&  (age < 0  ||  age > maxAge)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						// AudioService hears of the playlist here, before the caller sends
						// PLAYLIST_LOADED and makes it currentPlaylist.
						pl = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus in any component sees the
	 * new value.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString(key, value.name());
				settingsEditor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context,
				Podcast11958_PlaylistManager.class);
		intent.putExtra(EXTRAS_PREFIX + "FILENAME", filename);
		// A maximum age of 0 disables the age check because loadPlaylist tests maxAge > 0; without
		// this extra, LOAD would use the one-day default.
		intent.putExtra(EXTRAS_PREFIX + "MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN until a status has been stored, otherwise parses the enum name written by
	 * writeStatus back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null  && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Podcast11958_PlaylistManager() {
		super("Podcast11958_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so receivers must register with
		// LocalBroadcastManager in the same process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is cancelled only if still loading or waiting and no save is under way, since
		// the same field holds the writer during SAVING.
		if (status != PlaylistStatus.SAVING  &&  playlistFile != null) {
			if (playlistFile.isLoading()  ||  playlistFile.isWaiting()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null  &&  (playlistExpander.isExpanding()  ||  playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * CANCEL is acted on here because IntentService queues intents, and one reaching
	 * onHandleIntent would only run after the current job; it is still passed to super, where
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if ((PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ((PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRAS_PREFIX + "FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRAS_PREFIX + "MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);

				} else {
					Playlist pl = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the null result, so a cancelled read is
					// reported as CANCELLED_LOADING through the error broadcast, not as
					// PLAYLIST_NOT_LOADED.
					if (cancelled  ||  (playlistFile != null && playlistFile.isCancelled())  ||
							(playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);

					} else if (pl == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING from loadPlaylist.
						notLoadedIntent.putExtra(EXTRAS_PREFIX + "STATUS", status.name());
						notLoadedIntent.putExtra(EXTRAS_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);

					} else {
						sendLoadedBroadcast(pl, filename);
					}
				}

			} else if ((PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist curPl = currentPlaylist;

				if (curPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);

				} else {
					final String plid = curPl.id;
					// These ids default to 0, which is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for it, so an EXPAND request must carry
					// all four.
					int files = intent.getIntExtra(EXTRAS_PREFIX + "FILES_RES_ID", 0);
					int titles = intent.getIntExtra(EXTRAS_PREFIX + "TITLES_RES_ID", 0);
					int descs = intent.getIntExtra(EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int types = intent.getIntExtra(EXTRAS_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRAS_PREFIX + "FILENAME");
					// A missing name gives null, which passes this test; savePlaylist then ends
					// with ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRAS_PREFIX +
							"SAVE_AFTER_EXPANDING", false) && ! "".equals(filename);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, curPl.id);
						return;

					} else if (curPl != null) {
						Resources res = getResources();

						if (res != null) {
							// The expander starts from the current playlist's id and title and
							// copies its description, image URL, author and link; build returns
							// the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(curPl.id, curPl.title);

							if (playlistExpander != null) {
								String[] filesArray = res.getStringArray(files);
								String[] titlesArray = res.getStringArray(titles);
								String[] descsArray = res.getStringArray(descs);
								String[] trackTypesArray = res.getStringArray(types);
								playlistExpander.description = curPl.description;
								playlistExpander.imageUrl = curPl.imageUrl;
								playlistExpander.author = curPl.author;
								playlistExpander.link = curPl.link;
								pl = playlistExpander.addTracks(filesArray, titlesArray, descsArray,
										trackTypesArray).build();
							}
						}
					}

					// A cancel that arrived during addTracks wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, plid);

					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist before sendExpandedBroadcast replaces
						// currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(curPl);
						sendExpandedBroadcast(pl);

						// When saving follows, the stored status moves on from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, plid);
					}
				}

			} else if ((PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRAS_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Callers set status before any error broadcast because sendErrorBroadcast copies this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Only the id travels in the intent; currentPlaylist is replaced first so receivers can fetch
	 * the playlist through getCurrentPlaylist.
	 */
	private void sendLoadedBroadcast(Playlist pl, String filename) {

		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			intent.putExtra(EXTRAS_PREFIX + "FILENAME", filename);
			intent.putExtra(EXTRAS_PREFIX + "PLAYLIST_ID", pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendExpandedBroadcast(Playlist pl) {

		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			intent.putExtra(EXTRAS_PREFIX + "PLAYLIST_ID", pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRAS_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null: LOAD errors pass the file name,
	 * EXPAND errors the playlist id.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRAS_PREFIX + "STATUS", status.name());

		if (filename != null) {
			intent.putExtra(EXTRAS_PREFIX + "FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRAS_PREFIX + "PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
