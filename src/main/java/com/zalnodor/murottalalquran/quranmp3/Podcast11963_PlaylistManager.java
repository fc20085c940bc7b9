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
 * Intents are handled one at a time on a single worker thread, so a queued intent waits for the
 * running one. CANCEL is therefore acted on in onStartCommand, on the main thread, while another
 * intent may still be running.
 */
public class Podcast11963_PlaylistManager extends IntentService {
	
	// Intent actions
	public static final String ACTION_LOAD = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.ERROR";
	
	// Extras of intent actions
	public static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	
	// Status for storing in SharedPreferences
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager";
	/**
	 * The status is kept in SharedPreferences, so the static isXxx checks can read it from any
	 * context without a running service. The static lastPlaylist outlives a single service
	 * instance.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Last Playlist that has been loaded or expanded
	private static Playlist lastPlaylist = null;
	
	// Operation processing status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local broadcast manager for sending Intents
	private LocalBroadcastManager broadcastManager;
	
	// Flag that indicates whether the process is cancelled
	private volatile boolean cancelled;

	// Used to load and store a Playlist
	private volatile Playlist.PlaylistLoader playlistStore;

	// Used to expand a Playlist
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy, and read
	 * on the worker thread.
	 */
	public Podcast11963_PlaylistManager() {
		super("Podcast11963_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns the staleness check off. An intent without this extra gets one day
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast11963_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// default = don't check age
		
		return i;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Status is set only for
	 * stale, fresh, not found, failed and IO errors; on cancel it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		
		// Load a Playlist
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return pl;
		
		// FileNotFoundException is a subclass of IOException, so its catch must come first or it
		// will not compile.
		try {
			// Get the current time so that its age can be checked
			long now = System.currentTimeMillis();
			
			// Load the Playlist from the playlist access file
			playlistStore.readFile(this, filename);
			
			// Stop if loading was cancelled or failed
			if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if ((playlistStore.isCancelled()) || (playlistStore.isFailed())) return pl;
			
			// Check to see if the Playlist is too old. If max age is specified, and either its timestamp
			//   is in the future or is older than the max age, it shall be deemed to be too old.
			long ageMillis = now - playlistStore.timestamp;
			// Example: with a max age of 86,400,000 ms, a playlist written 25 hours ago has an age
			// of 90,000,000 and is stale. A timestamp later than now gives a negative age and is
			// also stale.
			if ((maxAgeMillisecs > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return pl;
			}
			
			// Get the playlist
			pl = playlistStore.createPlaylist(this);
			// FRESH is set before handing over, so a later failure still leaves FRESH stored.
			setStatus(PlaylistStatus.FRESH);
			// Pass the playlist to the audio service
			AudioService.onPlaylistLoaded(pl);
		}
	    catch (FileNotFoundException fex) { setStatus(PlaylistStatus.NOT_FOUND); }
	    catch (IOException ioex) {
	    	ioex.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		
		return pl;
	}
	
	/**
	 * valueOf throws if the stored string is not a constant name, so renaming a PlaylistStatus
	 * constant breaks statuses that are already stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_KEY_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * This matches the ACTION_ constants. The EXTRA_ keys use a different prefix without
	 * "Podcast11963".
	 */
	public static String getActionPrefix() {
		return "com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}
	
	/**
	 * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// Check that a filename and Playlist have been specified
		if ((pl == null) || (filename == null) || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before writing, because onDestroy leaves the loader running only
		// while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistLoader(pl);
		if (playlistStore == null) return;
		
		try {
			playlistStore.writeFile(this, filename);

	    	setStatus(PlaylistStatus.SAVED);
    			// Notify Podcast11963 Activity
    			broadcastPlaylistSaved(filename);

		}
		catch (IOException ioex) {
			ioex.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each change is committed synchronously, so readStatus in other components sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Remember locally
		status = newStatus;
		
		// Store to SharedPreferences
		storeStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		// Store a state value to SharedPreferences
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				
				editor.putString(key, value.name());
				
				// Commit the edits!
				editor.commit();
			}
		}		
		
	}
	
	/**
	 * EXTRA_STATUS takes the status current at send time, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Reads the stored status, which holds the last value written even after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast11963_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast11963_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Podcast11963_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get instance of local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// Do NOT cancel the loader if Playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			// If the loader is busy, cancel it
			if ((playlistStore != null) && (playlistStore.isLoading() || playlistStore.isWaiting()))
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// If the expander is transforming or retrying, cancel it
		if ((expander != null) && (expander.isExpanding() || expander.isWaiting()))
			expander.cancel();
		
		super.onDestroy();
	}
		
	/**
	 * Each branch sets its in-progress status first, so the isXxx checks report it while work
	 * runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Do not proceed if Intent is null 
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// Process an intent action LOAD
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			Playlist pl = null;
					
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			
			// Do not proceed if no filename was specified
	    	if ((filename == null) || ("".equals(filename))) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
	    		return;
	    	}
			
			pl = loadPlaylist(filename, maxAgeMillisecs);
			
			// If the Service is being cancelled, cancel the operation
			if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
				// Reached when onStartCommand set the flag or the loader or expander was
				// cancelled, even if a playlist was read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			 
			if (pl != null) {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is set before broadcasting, so receivers calling
					// getLastPlaylist get this playlist.
					lastPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// EXTRA_STATUS tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
				Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		// Process an intent action EXPAND
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expands whatever the last LOAD or EXPAND left, so a LOAD must have succeeded first.
			Playlist pl = lastPlaylist;
			
			// Do not proceed if there is no Playlist to expand
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
						
			final String playlistId = pl.id;
			
			// All four resource ids must be supplied. Id 0 is not a valid resource, and
			// getStringArray throws for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is only requested for a non-empty filename.
			boolean saveAfterExpanding = false;
			if (!"".equals(filename)) 
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			}
			else if (pl != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Copy the Playlist's settings to the expander
						expander.author = pl.author;
						expander.description = pl.description;
						expander.imageUrl = pl.imageUrl;
						expander.link = pl.link;
						// Expand the Playlist
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
						
			// The expander can be cancelled from the main thread while expand runs, so this is
			// checked after it returns.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			 
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Pass the Playlist to the audio service
				AudioService.onPlaylistExpanded(pl);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source, so a later SAVE or EXPAND uses
					// it.
					lastPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// Saving runs after the EXPANDED broadcast, and the status then moves on to SAVING
				// and SAVED.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pl.id);
			}
			
		}
		// Process an intent action SAVE
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if the inputs are missing.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		}
		// Process an intent action CANCEL
		else if (ACTION_CANCEL.equals(action)) {
			
			// Nothing to be done
			
		}
			
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set a flag that indicates that the process is cancelled
				cancelled = true;

				// Cancel the loader, if any
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				// Cancel the expander, if any
				if (expander != null) expander.cancel();
				
				// Stopping leads to onDestroy, which cancels a busy loader unless it is saving.
				stopSelf();
			}
		}

		// CANCEL intents are still queued here, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

}
