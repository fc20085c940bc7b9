/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus in
 * a field and in SharedPreferences, so the static helpers can query it without a service instance.
 * Results go out as local broadcasts. EXPAND and SAVE read the playlist kept in a static field, so
 * a successful LOAD or a setLoadedPlaylist call must come first. CANCEL is handled in
 * onStartCommand, which flags the running loader and expander.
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

public class Podcast11956_PlaylistManager extends IntentService {

    /**
     * Sends every result broadcast, which LocalBroadcastManager delivers only to receivers in this
     * app's process; it is set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions share the action prefix so receivers can filter on it; of these, only
     * PLAYLIST_NOT_LOADED is public.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * In-memory copy of the status, kept in step with the persisted one by setStatus; volatile
     * because onHandleIntent writes it on the worker thread while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_PLAYLIST_MANAGER = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager";

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Loader and expander of the request in progress; volatile so cancellation from onStartCommand
     * or onDestroy on the main thread acts on the object the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance and is shared
     * with getLoadedPlaylist and setLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a CANCEL request in onStartCommand and not cleared in this class; LOAD checks it
     * after loading, EXPAND before building.
     */
    private volatile boolean cancelled;

    public Podcast11956_PlaylistManager() {
        super(Podcast11956_PlaylistManager.class.getSimpleName());
    }

    
    /**
     * Builds the start intent for a LOAD of the given file; passing it to startService queues it
     * for onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Podcast11956_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        /* A maximum age of 0 disables the staleness check */
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;

    }

    /**
     * Returns null when the file is missing, unreadable or too old, or the loader is cancelled or
     * failed; when cancelled the status stays as the caller set it (LOADING), when failed it
     * becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

          try {

            /* Record the 'now' timestamp */
            long nowTimestamp = System.currentTimeMillis();

            /* First up, read the timestamp from the data */
            playlistLoader.readFile(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                // Age check, e.g. maxAgeMillis 86400000 with a file stamped 3600000 ms ago gives
                // difference 3600000 and is accepted as FRESH; a stamp in the future makes
                // difference negative and STALE; maxAgeMillis of 0 or below accepts any age.
                long difference = nowTimestamp - playlistLoader.timestamp;
                if ((maxAgeMillis <= 0)
                        || ((difference >= 0) && (difference <= maxAgeMillis))) {
                    // Status becomes FRESH only after createPlaylist returns, and AudioService is
                    // told of the playlist before onHandleIntent sends the loaded broadcast.
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
               
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

        
         } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {

            e.printStackTrace();

            /* Error loading file */
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
        
        return playlist;

    }

  
   /**
    * Reads the persisted status and returns UNKNOWN when none has been saved yet, so any component
    * can query it without a service instance.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE will use, replacing whatever LOAD
     * stored.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Podcast11956_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and falls through to
     * ERROR_SAVING with an error broadcast, e.g. a SAVE sent before any LOAD, when loadedPlaylist
     * is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean savedOk = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Storing the writer in playlistLoader exposes it to onStartCommand and onDestroy;
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {

                playlistLoader.writeFile(this, filename);

                savedOk = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Only a write that returned without an IOException counts as saved.
        if (savedOk) {

            /*
             * Note - setStatus() also saves the status value to persistent
             * storage
             */
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then persists it; commit writes synchronously, so a readStatus call that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell which step failed, e.g. CANCELLED_EXPANDING
     * or ERROR_SAVING; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component and reflect the latest setStatus of any instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * IntentService calls onCreate before any intent reaches onHandleIntent, so the broadcast
     * manager exists for every broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags a loader still waiting or loading, unless a save is under way, and cancels an expander
     * still waiting or expanding.
     */
    @Override
    public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isWaiting() || playlistLoader.isLoading())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isWaiting() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    
    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND finishes first and its playlist becomes the expansion's source.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole request, even one that fails on an empty filename.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /* Defaults to one day */
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);

                // A null or empty filename reports ERROR_LOADING without touching the file system.
                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading because it can be flagged from the
                    // main thread at any time during it; any of the three signals wins over a
                    // result, and a loaded playlist is then dropped.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent playlistBroadcastIntent = new Intent();
                            playlistBroadcastIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent playlistBroadcastIntent = new Intent();
                                playlistBroadcastIntent
                                        .setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is replaced only by a successful, uncancelled
                                // load; the broadcast carries the playlist id, not the playlist.
                                loadedPlaylist = playlist;

                                playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(playlistBroadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Reads the static reference once so the whole expansion works from one source
                // playlist.
                final Playlist sourcePlaylist = loadedPlaylist;

                if (sourcePlaylist != null) {

                    String playlistId = sourcePlaylist.id;

                    // All four ids are needed: getStringArray throws Resources.NotFoundException
                    // for an id that names no array, such as the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, e.g. the flag true with no filename
                    // still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this step stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata the constructor does not take is copied from the source
                                // so the expanded playlist keeps it.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.link = sourcePlaylist.link;
                                
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As in LOAD, a cancelled expander wins over a built playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives sourcePlaylist here, while loadedPlaylist is
                        // replaced by the expanded playlist below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent playlistBroadcastIntent = new Intent();
                            playlistBroadcastIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;

                            playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistBroadcastIntent);
                        }

                        // The save runs inside this same request after the EXPANDED broadcast and
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist neither filename nor id is known, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set here as well as in savePlaylist, so it is recorded even for a save
                // that savePlaylist rejects at once.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand() */
            }
        }
    }

    /*
     * A cancel request flags the service as cancelled, stops any running
     * load or expansion and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
            // still be busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is flagged by setting its state directly; the expander has its
                    // own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to IntentService, which queues it for onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
