/*
 * Background service that loads, expands and saves the app's playlist one request at a time on an
 * IntentService worker thread. The playlist in memory lives in a static field shared by all three
 * actions, so EXPAND and SAVE work on whatever the last LOAD, EXPAND or setLoadedPlaylist put
 * there. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through the static status helpers without a running service. Results go
 * out as local broadcasts, while CANCEL is caught in onStartCommand on the main thread and flags
 * the active loader or expander, which the worker checks after each step.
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

public class Podcast12069_PlaylistManager extends IntentService {
	
	/**
	 * <p/>Current playlist status; {@link #setStatus} also saves it
	 * to the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so any later request in this instance also
	 * sees it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast method can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast12069_PlaylistManager() {
		super("Podcast12069_PlaylistManager");
	}

	
	
	/**
	 * Builds an explicit intent aimed at this service class, so only it receives the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.LOAD", null, context, Podcast12069_PlaylistManager.class);
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		//	Tell PlaylistManager to load the file, regardless of how old it is
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns a playlist only when the file reads without failure or cancel and is fresh enough;
	 * other paths return null after setting a status, except a cancelled read that has not failed,
	 * which sets none here and is left to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field before reading, so a CANCEL arriving during readFile can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when the load began rather
				// than when reading finished.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: with the one-day default of 86400000 ms, a file loaded 25 hours ago
					// has age 90000000 and is STALE. It is not read, so the caller gets null. A
					// negative age (timestamp in the future) also counts as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						// FRESH is saved before AudioService is told; the caller then publishes
						// the playlist in the static field.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, of which it is a subclass, so a missing file
				// reports NOT_FOUND and prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * <p/>Reads the last status saved to the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been saved yet; valueOf throws
		// IllegalArgumentException for text that is not a constant name, while setStatus only
		// stores name() values.
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		// Same file name as saveStatus, so any component's context reads what the service wrote.
		SharedPreferences prefs = context.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			state = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}
	
	/**
	 * Action and broadcast names begin with this prefix; the extra keys do not, as they lack the
	 * Podcast12069 segment.
	 */
	public static String getPrefix() {
		return "com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.";
	}
	
	/**
	 * <p/>Static instance variable for the playlist in memory.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Puts a playlist in place for a later EXPAND or SAVE; being static, it outlives any one
	 * service instance.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Ends in SAVED plus a PLAYLIST_SAVED broadcast, or in ERROR_SAVING plus an ERROR broadcast
	 * for a null playlist, a null or empty filename, or a failed write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// This loader replaces the field, and onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts; the saved copy is what readStatus and the
	 * is... helpers see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * <p/>Broadcast telling all local listeners that a playlist has been
	 * saved. The filename extra holds the filename that was used to save
	 * the playlist.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				e.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so each caller sets its error status first; a null
	 * filename or id is left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the saved status, so it answers even when no service instance is running.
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

	
	
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING so a write is not cut short; a loading or waiting
		// one is marked cancelled directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isWaiting()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isExpanding() || expander.isWaiting()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is saved before the filename check, so pollers see the request as started.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
			// A missing extra falls back to one day; the 0 from createLoadIntent skips the age
			// check, since loadPlaylist tests it only when positive.
			final long maxAgeMillis = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after the load, so a cancel that came in during reading wins over any
			// result; the expander test also counts an expander kept from an earlier EXPAND in
			// this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getLoadedPlaylist get this
					// playlist.
					loadedPlaylist = playlist;
					i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers why nothing loaded, such as STALE or NOT_FOUND as set in
				// loadPlaylist.
				i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local, so a later change to the static field does not alter what
			// gets expanded.
			final Playlist current = loadedPlaylist;
			
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String oldPlaylistId = current.id;
			
			// Each ID is 0 when its extra is missing, and getStringArray throws
			// Resources.NotFoundException for an ID that does not exist, so callers must send all
			// four.
			final int filesRId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesRId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsRId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesRId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
			// A name with the flag true saves; an empty filename never saves; a null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			} else if (current != null) {
				Resources res = getResources();
				
				if (res != null) {
					// Kept in the field so CANCEL or onDestroy can stop it while tracks are added;
					// it starts from the current playlist's id and title.
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					
					if (expander != null) {
						String[] files = res.getStringArray(filesRId);
						String[] titles = res.getStringArray(titlesRId);
						String[] descriptions = res.getStringArray(descriptionsRId);
						String[] trackTypes = res.getStringArray(trackTypesRId);
						
						// The expander copies these fields, so the expanded playlist keeps the
						// current one's feed metadata.
						expander.link = current.link;
						expander.imageUrl = current.imageUrl;
						expander.author = current.author;
						expander.description = current.description;
						
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during building discards the result, even when build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			if (playlist != null) {
				// AudioService is handed the pre-expansion playlist, before the static field
				// switches to the new one below.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(current);
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is loaded or the
			// filename is null or empty.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(loadedPlaylist, intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME"));
		} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.CANCEL".equals(action)) {
			//	Cancelling is handled in onStartCommand
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would reach it only after the
			// running request finished.
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping runs onDestroy, which again cancels a loader or expander still active.
				stopSelf();
			}
		}

		// The CANCEL intent still goes to super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
}
