package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Podcast12068_PlaylistManager loads, expands and saves playlists. It runs as an
 * IntentService, so the work is done on a worker thread in onHandleIntent(), and
 * the results are reported back to the calling activity through local broadcasts.
 * 
 * The current status is kept in shared preferences; the static isLoadingOrExpanding(),
 * isExpanding() and isSavingOrExpanding() methods read it.
 * 
 * To cancel a loading or expanding operation, send an intent to the playlist manager 
 * with the ACTION_CANCEL action.
 */

public class Podcast12068_PlaylistManager extends IntentService {
	/* 
	 * Action strings.
	 */
	private static final String ACTION_PREFIX  = "com.zalnodor.murottalalquran.quranmp3.Podcast12068.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // receiver only
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD"; // receiver only
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; // receiver only
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE"; // receiver only
	public static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // sender only
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // sender only
	public static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; // sender only
	public static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; // sender only
	public static final String BROADCAST_ERROR             = ACTION_PREFIX+ "broadcast.ERROR"; // sender only
	
	// Name of the shared preferences file holding the status
	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast12068.PlaylistManager";
	
	// Extra keys
	public static final String EXTRA_STATUS              = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS"; // sender only
	public static final String EXTRA_FILENAME            = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID         = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID"; // sender only
	public static final String EXTRA_FILES_RES_ID        = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS   = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static so it outlives each service instance. Load and expand replace it, and expand and save
	 * read it, so a playlist must be loaded or set before either.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader store; // has to be volatile so other threads can access it
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled; // flag indicates if client has cancelled current operation
	private android.support.v4.content.LocalBroadcastManager broadcaster; // broadcaster used to send messages back to our client
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // this field stores what we're currently doing in the service (e.g. EXPANDING)
	
	public Podcast12068_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent. Intents are handled one at a time in
		// arrival order.
		super("Podcast12068_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12068_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		return intent;
	}

	// Reads the last saved PlaylistStatus from shared preferences.
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		// Static readers use the preferences rather than the status field, so they work without a
		// running service instance.
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, for example after a constant is renamed.
				newStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;
	}
	
	/*
	 * Returns true if the saved status says the playlist manager is loading 
	 * or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = readStatus(ctx);	
		return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Returns true if the saved status says the playlist manager is expanding 
	 * a playlist.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = readStatus(ctx);
		return (sts == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Returns true if the saved status says the playlist manager is saving 
	 * or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus sts = readStatus(ctx);
		return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Returns the prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* 
	 * Makes the passed playlist the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/*
	 * Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * Method called during service shutdown. The IntentService stops this object
	 * after intent processing is complete; our overridden onDestroy will be 
	 * invoked at that time.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load (unless we are saving) and a running expansion
		// so they don't continue doing their work unnecessarily.
		if ((status != PlaylistStatus.SAVING) 
				&& (store != null) && (store.isWaiting() || store.isLoading())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((builder != null) && (builder.isWaiting() || builder.isExpanding())) {
			builder.cancel();
		}
	
        super.onDestroy();
	}
	
	/*
	 * Override the default method that gets called when we receive an intent. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// With a null intent nothing is done, and no status is saved or broadcast.
		if (intent == null) { return; }
		
	    // Get the action code of the incoming intent
		String action = intent.getAction();
	    
	    // Now do whatever the caller asked us to do
	    if (ACTION_LOAD.equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      	// Used only when the extra is absent: 86,400,000 ms is 24 h. buildLoadIntent always
	      	// passes 0, which turns the age check off.
	      	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	      	
	      	// Null and empty check
	      	if ((filename == null) || "".equals(filename)) {
		      	setStatus(PlaylistStatus.ERROR_LOADING);
	      		broadcastError(filename, null);
	      		return;
	      	}
	      	
	  		// Loads the playlist synchronously because this already *is* the separate thread
	  		Playlist p = loadPlaylist(filename, maxAgeMillisecs);
	  		
	  		// If we were cancelled during the loading operation, we don't do anything 
	  		// with the loaded playlist (if any) and instead send a "cancelled" 
	  		// response to the client
	  		if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
	  			setStatus(PlaylistStatus.CANCELLED_LOADING);
	  	        broadcastError(filename, null);
	  	        return;
	  		}
	  		
	  		// Let the client Activity know whether the playlist was loaded
	  		if (p != null) {
	  			broadcastPlaylistLoaded(p, filename); 
	  		} else {
	  			broadcastPlaylistNotLoaded(filename);
	  		}  		
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Expanding needs a current playlist. Without one it reports ERROR_EXPANDING with
	    	// neither filename nor id.
	    	Playlist p = currentPlaylist;
	    	if (p == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	String playlistId = p.id;

	    	// All four ids must be supplied. The default 0 is not a valid resource id, and
	    	// getStringArray(0) throws Resources.NotFoundException.
	    	final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	
	    	// If a filename is supplied, and the flag is set, we save the playlist after expanding it.
	    	final boolean saveAfterExpanding =  !("".equals(filename))
	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	Playlist expanded;
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);	  
	    		broadcastError(null, p.id);
	    		expanded = null;
	    		return;
	    	} else {	
	    		Resources res = this.getResources();
	    		
	    		if (res != null) {
	    			builder = new Playlist.PlaylistExpander(p.id, p.title);
	  
	    			if (builder != null) {      
	    				String[] mediaFiles = res.getStringArray(filesResId);
	    				String[] trackTitles = res.getStringArray(titlesResId);
	    				String[] descriptions = res.getStringArray(descriptionsResId);
	    				String[] trackTypes = res.getStringArray(trackTypesResId);					

	    				Playlist.PlaylistExpander expander = builder;
	    				expander.author = p.author;
	    				expander.link = p.link;
	    				expander.description = p.description;
	    				expander.imageUrl = p.imageUrl;
	    				expanded = expander.addTracks(mediaFiles, trackTitles, descriptions, 
	    						trackTypes)
	    						.build();
	    			} else { // could not create builder
	    				expanded = null;
	    			}
	    		} else {  // could not get resources
	    			expanded = null;
	    		}
	    	}
	    	// If we were cancelled during the expanding operation, we don't do anything 
	  		// with the expanded playlist (if any) and instead send a "cancelled" 
	  		// response to the client
	  		if ((builder != null) && (builder.isCancelled())) {
	  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  	        broadcastError(null, playlistId);
	  	        return;
	  		}

	    	// Let the audio service know about the playlist, then 
	    	// report the expanded playlist and save it if asked to.
	    	if (expanded != null) {
	    		// broadcastPlaylistExpanded also makes the expanded playlist current, so a later
	    		// SAVE writes the expanded version.
	    		setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(p);
	    		broadcastPlaylistExpanded(expanded);
	    		
	    		if (saveAfterExpanding) {
	    			savePlaylist(expanded, filename);
	    		}
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	    	}
	    } else if (ACTION_SAVE.equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME); 
	    	// Saves whatever is current. With no current playlist, savePlaylist reports
	    	// ERROR_SAVING.
	    	savePlaylist(currentPlaylist, filename);	    		
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// Cancelling is handled in onStartCommand()
	    }
	}

	
	/*
	 * Handles a cancel request before the intent is queued, then passes 
	 * the intent on to the IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the user has cancelled the operation, we set the cancelled flag
		// so the loading or expand operation knows it should stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it reaches a worker
			// that is busy with an earlier intent. That is why these fields are volatile. Once
			// set, cancelled stays true for the life of this service instance.
			cancelled = true;
			// Cancel both because we don't know if loading or expanding
			// is happening.
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * This method loads a playlist and saves the status and playlist object.
	 * It is called from onHandleIntent, so it already runs on the worker thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return p;
		}
    	
		try {
	    	// Taken before load() so the time spent loading does not count toward the playlist's
	    	// age.
	    	long now = System.currentTimeMillis();
	    	store.readFile(this, filename);
			
			// Returns null; only an error sets the status. onHandleIntent then tells a cancel
			// apart through store.isCancelled().
			if (store.isCancelled() || store.isFailed()) {  // cancelled or error
				if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}
			
			// If max age is positive, check the playlist's age against it
			long age = now - store.timestamp;
			// Stale if fetched too long ago or if the fetch time lies in the future. With maxAge
			// 86,400,000, a fetch 25 h old (age 90,000,000) is stale. p stays null, so the client
			// gets PLAYLIST_NOT_LOADED with status STALE.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return p;
			}		
			
			// Load the playlist
			p = store.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}
	
	/*
	 * Save the playlist to the given file.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Rejects a missing playlist or filename before any file is touched, and reports
		// ERROR_SAVING with the filename if there is one.
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any earlier loader. onDestroy skips cancelling it because the status is
    		// SAVING.
    		store = new Playlist.PlaylistLoader(p); 
    		
    		if (store == null) {
    			return;
    		}  	
    		
    		try {
    			store.writeFile(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
	}
	
	/*
	 * Send a local broadcast intent to the calling activity with extra information
	 * about the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers compare this with PlaylistStatus names, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_STATUS, this.status.name());      
		if (filename != null)   intent.putExtra(Podcast12068_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Podcast12068_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
		
	}
	
	/*
	 * Make the loaded playlist the current one and send a local broadcast 
	 * intent with its filename and id.
	 */
	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * Send a local broadcast intent to indicate that the playlist 
	 * was not loaded, with the current status.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_STATUS, this.status.name()); 
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * Make the expanded playlist the current one and send a local broadcast 
	 * intent with its id.
	 */
	private void broadcastPlaylistExpanded(Playlist p) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
      
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * Send a local broadcast intent with the filename we saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast12068_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
    
    /**
     * The field is set first because the broadcasts sent next read status from it. The preferences
     * then serve the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// First save the new status in the instance variable 
    	// and then in our shared preferences
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }
    
	// Stores the status under the given key in this service's shared preferences.
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously before returning. setStatus is only called from
				// the worker thread, so the wait does not block the UI.
				ed.commit();
			}
		}
	}

}
