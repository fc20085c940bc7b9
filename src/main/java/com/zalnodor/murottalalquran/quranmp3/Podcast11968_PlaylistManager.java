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
 * This class loads/saves and expands a particular type
 * of playlist.  It is implemented as a service so that it
 * can do its work in the background.
 * <p/>
 * # Loading
 * <p/>
 * Requests to load a playlist return immediately with a status indicator
 * of LOADING, and the loading is done in a background service.
 * Upon completion, the service broadcasts a notice to any activities
 * listening.
 * <p/>
 * # Expanding
 * <p/>
 * When instructed to expand, this service creates a new playlist
 * from the currently loaded one, filling in its files, titles,
 * descriptions and track types from string array resources.
 * <p/>
 * # Saving
 * <p/>
 * Again, a save request returns immediately, with the actual
 * saving work taking place in the background.
 */
public class Podcast11968_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared here, so later LOAD and
     * EXPAND intents on this instance are also treated as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /** the singleton that holds the currently loaded playlist */
    private static Playlist currentPlaylist;

    public Podcast11968_PlaylistManager() {
        super("Podcast11968_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so the file loads however old it is;
     * without this extra the 24 hour default would apply.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11968_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This method should only be called from within the
     * IntentService's onHandleIntent handler.
     * <p/>
     * Upon successful completion, the loaded playlist is
     * returned and its status is set to FRESH.
     * <p/>
     * The playlist is not broadcast here!
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // get a timestamp we can use to see if the playlist file is new enough
                long now = System.currentTimeMillis();
                // The timestamp is taken before opening, so time spent opening the file does not
                // count toward its age.
                loader.readFile(this, playlistFilename);
                // If the loader was cancelled or failed, null is returned. A cancel leaves the
                // status as it was; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // to verify the file's possible staleness
                    // yes, i know this is clumsy, but: if we've not
                    // been told to look for a specific age, then maxAge
                    // will be zero and we won't look to see how "old"
                    // this thing really is...
                    long ageInMilliseconds = now - loader.timestamp;
                    // Example: a file saved two hours ago has an age of 7,200,000 ms, which is
                    // within the 86,400,000 ms default, so it is FRESH. A negative age (timestamp
                    // in the future) counts as STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAge)) {
                        // load the playlist and pass it back from here
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent makes it the
                        // current one and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // This catch must stay ahead of IOException; FileNotFoundException is a subclass
                // and would otherwise end up as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING with
     * an error broadcast. An IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            // While the status is SAVING, onDestroy leaves the loader alone so the write can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in memory for this instance and also persisted, so other components can
     * read it through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. Because this runs on the worker thread, the new
                // status is visible to readStatus before the next step starts.
                editor.commit();
            }
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN if no status has been written. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path relies on this being set, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we've been asked to go down, try to cancel anything
        // that's currently in process so we are responsive (unless
        // in the middle of saving a playlist in which case we *must*
        // finish saving before we go down)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isWaiting()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled even during a save; only the loader is protected by the SAVING
        // check.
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
            // if asked to load, load the playlist,
            // update our singleton copy of the currently
            // loaded playlist, and broadcast a notice
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The maxAge default is 86,400,000 ms (24 hours) and applies only when the extra
                // is absent; createLoadIntent always sets it to 0.
                if ((filename != null)
                        && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // if we were asked to cancel, override
                    // anything done above and set a new status,
                    // and broadcast an error notice
                    if (cancelRequested
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        // This replaces whatever status loadPlaylist set, including FRESH. A
                        // playlist loaded despite the cancel is not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            setCurrentPlaylist(playlist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // if asked to expand the currently loaded playlist,
            // expand it and update our singleton copy of the
            // playlist to point at the newly expanded version
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change which playlist is expanded.
                final Playlist currentPlaylist = Podcast11968_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // All four IDs must name string-array resources. A missing extra yields 0,
                    // which is not a valid resource ID, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started skips the resource reads
                    // entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.link = currentPlaylist.link;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // if we were asked to stop expanding, set
                    // status accordingly and broadcast an error
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is called with the pre-expansion playlist, before the singleton is
                        // replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            // update our singleton playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The singleton is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // broadcast that the playlist has been expanded and is now current
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // by default, we do NOT save after expanding,
                        // but someone may well want to replace the existing
                        // playlist and save it
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites the EXPANDED status with SAVING, then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand and no ID to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // if asked to save the currently loaded (or expanded) playlist,
            // do so and broadcast a notification
            else if (ACTION_SAVE.equals(action)) {
                // This saves the static current playlist, which may be the expanded one if EXPAND
                // ran earlier.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            // cancellation requests are handled in onStartCommand
            // so here we just need to ignore an incoming cancel
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel can take effect while
            // onHandleIntent is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // set a flag so that any work in progress is treated
                // as cancelled, cancel the loader and expander, then stop
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent receives it and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the common prefix of the intent actions for this class.
     */
    public static String getActionPrefix() {
        // The extra keys below use a different prefix without "Podcast11968", so this prefix does
        // not match them.
        return "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
