package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Podcast11962_PlaylistManager extends IntentService {
    /**
     * Receivers match these strings exactly, so changing either prefix renames every action or
     * extra built from it.
     */
    private static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";

    /**
     * An intent with this action will cause the PlaylistManager to load a playlist
     * from a local file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An intent with this action will cause the PlaylistManager to save the current
     * playlist to a local file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An intent with this action will cause the PlaylistManager to expand the
     * current playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * An intent with this action will cause the PlaylistManager to cancel its
     * current task and stop itself.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent extra for the ACTION_LOAD intent: The name of the playlist file when loading
     * or saving a playlist <br/>
     * <b>Data type: </b>java.lang.String
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Intent extra for the ACTION_LOAD intent: The maximum age in milliseconds
     * before an existing file is considered too old and is discarded (only applied
     * when loading from disk)<br/>
     * <b>Data type: </b>long
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Default maximum age: 24 hours (86400000ms)<br/>
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * (60*60*1000);

    /**
     * Intent extra for the ACTION_EXPAND intent: The ID of the resource that
     * holds an array of file names <br/>
     * <b>Data type: </b>int
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Intent extra for the ACTION_EXPAND intent: The ID of the resource that
     * holds an ordered array of the track titles <br/>
     * <b>Data type: </b>int
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Intent extra for the ACTION_EXPAND intent: The ID of the resource that
     * holds an ordered array of the track descriptions <br/>
     * <b>Data type: </b>int
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra for the ACTION_EXPAND intent: The ID of the resource that
     * holds an ordered array of the track types <br/>
     * <b>Data type: </b>int
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra for the ACTION_EXPAND intent: True if the expanded playlist should be saved after expanding. <br/>
     * <b>Data type: </b>boolean
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Intent extra for the PLAYLIST_NOT_LOADED and ERROR broadcast intents: a string
     * corresponding to one of the possible values of the PlaylistStatus enum
     * (also stored in shared preferences) <br/>
     * <b>Data type: </b>java.lang.String
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Intent extra for the PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR
     * broadcast intents: the playlist ID<br/>
     * <b>Data type: </b>java.lang.String
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * This broadcast intent indicates that a playlist has been loaded
     */
    public static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * This broadcast intent indicates that a playlist could not be loaded
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * This broadcast intent indicates that a playlist has been saved
     */
    public static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * This broadcast intent indicates that a playlist has been expanded
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * This broadcast intent indicates an error condition
     */
    public static final String ACTION_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * The status is kept in preferences so other components can read it through readStatus without
     * a service instance.
     */
    private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /** A {@link LocalBroadcastManager} instance */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the playlist outlives this service, which stops between intents; all instances and
     * the static accessors share it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // Flag used to keep track of a cancel request
    private volatile boolean cancelled;

    /**
     * Creates a new intent to load a local file. This intent can be passed to the
     * {@link #startService(Intent)} method.
     *
     * @param context the parent {@link android.content.Context}; for instance, the calling activity
     * @param filename the name of the file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11962_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load from this intent never
        // ends STALE. The 24-hour default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Synchronously loads a playlist from the given local file. This results in
     * the current thread blocking while the file is read! Unless loading was
     * cancelled, this method sets #status to indicate the final state
     * of the operation.
     * 
     * @param filename the local filename to load
     * @param maxAge the maximum age in milliseconds of the cached file
     * 
     * @return the loaded playlist, or null if a playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so time spent loading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                
                loader.readFile(this, filename);
                // A cancelled load returns without setting a status; onHandleIntent checks the
                // cancel flags itself afterwards.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                // See if our cached file is still new enough
                long age = now - loader.timestamp;
                // A timestamp in the future gives a negative age and also counts as stale.
                // Example: maxAge 86400000 and a file written 25 hours ago gives age 90000000, so
                // STALE.
                if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } // fi
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the PLAYLIST_LOADED broadcast, which onHandleIntent
                // sends only after this returns.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // Obviously the local file isn't there or can't be accessed
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Save the passed playlist to the specified local file.
     * 
     * @param playlist the playlist to save
     * @param filename the local filename to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING. A null name is
        // then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } // fi
        
        // SAVING is stored before the write so onDestroy leaves this loader running instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null) {
            return;
        } // fi
        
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
     * Return the last stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            // The stored value is an enum constant name, so renaming a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException for a status already stored.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } // fi
        
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast11962_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Update the status, both locally and in persistent storage.
     * @param newStatus the status to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance, and the preference serves the static is* queries from
        // other components.
        this.status = newStatus;
        storeStatus(PREFS_KEY_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus right after
                // setStatus sees the new value.
                prefsEd.commit();
            } // fi
        } // fi
    }
    
    /**
     * Copies the current status into EXTRA_STATUS, so callers set the status before calling this.
     * Filename and ID are added only when non-null, so receivers may find either missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)       intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)     intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Podcast11962_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Return true if expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if loading a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING also counts as loading, since it replaces the current playlist.
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if saving a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING also counts as saving, since an expand can end with a save.
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public Podcast11962_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Podcast11962_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // Every broadcast goes through broadcastManager, so it is set here, before any intent
        // reaches onHandleIntent.
        super.onCreate();
        
        // Obtain an instance of the local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During SAVING the loader is left alone so a write is not cut short.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isWaiting()) {
                // Try to stop loading
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        } // fi
        if (expander != null) {
            if (expander.isExpanding() || expander.isWaiting()) {
                expander.cancel(); // Stop expanding
            }
        } // fi
        
        // Cancellation is requested before super.onDestroy() so the running task can see it.
        super.onDestroy();
    }

   /**
     * Handles the following actions on the worker thread:
     * <ul>
     * <li>ACTION_LOAD
     * <li>ACTION_SAVE
     * <li>ACTION_EXPAND
     * <li>ACTION_CANCEL
     * </ul>
     * 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time. A queued CANCEL would only arrive after
        // the current task, which is why onStartCommand handles it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports the load
                // as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                // In this case, we're loading a playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                
                // See if loading has been cancelled
                final boolean loadCancelled = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());
                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } // fi
                
                if (p != null) {
                    // Here we can send a broadcast intent to notify the caller
                    // that we've loaded the playlist:
                    if (p != null) {
                        // notify the calling activity
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The static playlist is replaced only on a successful load that was not
                        // cancelled.
                        currentPlaylist = p;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    } // fi
                } else {
                    // notify the calling activity
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // This is the status set in loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // We'll replace currentPlaylist with the expanded version
                Playlist p = null;
                
                // Expanding needs a playlist already set by a load or by setCurrentPlaylist.
                // Without one it fails at once.
                final Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } // fi
                final String origPlaylistId = original.id;
                
                // In this case, we're expanding a playlist into its components.
                
                // Get the arrays from resources
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing extra gives ID 0, which getStringArray cannot resolve, so all four
                // resource IDs are required.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Do we need to save the new playlist?
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename; an empty name turns it off.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // A cancel that arrived before this point skips creating the expander.
                if (cancelled) {
                    p = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    // Create the playlist expander
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                original.id, original.title);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = original.title;
                            expander.author = original.author;
                            expander.description = original.description;
                            expander.imageUrl = original.imageUrl;

                            // Expand
                            p = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        } // fi
                    } // fi
                } // fi
                
                // Checked before p, so a cancelled expansion reports CANCELLED_EXPANDING even if
                // it produced a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                // Here we can send a broadcast intent to notify the caller
                // that the original playlist has been expanded
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist; the static reference is
                    // switched to the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(original);
                    
                    // notify the calling activity
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Replace currentPlaylist with the expanded one
                    currentPlaylist = p;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                    
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist later replaces SAVING with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // In this case, we're saving a playlist.
                final String filename = intent.getStringExtra(Podcast11962_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever is current, which may be an expanded playlist; a null playlist
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                ;
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, ahead of the worker's queue, so it can cancel the task
            // already in progress.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancel flag
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                } // fi
                if (expander != null) {
                    expander.cancel();
                } // fi
                // Stop our service
                stopSelf();
            }
        }

        // The superclass queues every intent, this CANCEL one included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
