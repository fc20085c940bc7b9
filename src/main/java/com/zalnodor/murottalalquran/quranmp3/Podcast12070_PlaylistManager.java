/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every status change is also written to
 * shared preferences, so other components can query progress through readStatus and the is*
 * helpers without binding to the service. The loaded or expanded playlist is kept in a static
 * field: LOAD and EXPAND set it, and EXPAND and SAVE read it, so an expand or save needs an
 * earlier successful load in the same process. Cancel requests are handled in onStartCommand on
 * the main thread. There they mark the loader and expander that the worker thread is using as
 * cancelled, and the worker thread checks for this after its work returns.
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

public class Podcast12070_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes; the extra keys
     * below use a different prefix.
     */
    final public static String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.";

    final public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final public static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final public static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final public static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final public static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final public static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    final public static String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
    final public static String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    final public static String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
    final public static String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final public static String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    final private static String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager";
    final private static String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a LOAD intent without EXTRA_MAX_AGE_MILLISECS
     * uses this limit.
     */
    final public static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static so the playlist outlives a single intent and a single service instance within the
     * process; getCurrentPlaylist and setCurrentPlaylist share it with other classes.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel intent sets this to true, nothing shown resets it, so any later LOAD or EXPAND
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Podcast12070_PlaylistManager() {
        super("Podcast12070_PlaylistManager");
    }

    // Builds an intent that makes this service load the given playlist file.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
        // when maxAgeMillis > 0.
        Intent intent = new Intent(
            ACTION_LOAD,
            null, context, Podcast12070_PlaylistManager.class);

        intent
            .putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Loads the playlist from the given file, unless it is older than maxAgeMillis.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in a field so a cancel in onStartCommand or onDestroy can reach it
        // while readFile is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so the file's age is measured from the moment
                // the load began.
                long timeMillis = System.currentTimeMillis();
                loader.readFile(this, filename);

                // A cancelled or failed open returns null. A cancel sets no status; the caller
                // checks for cancellation afterwards. A failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with the default limit of 86,400,000 and a timestamp 90,000,000
                    // ms before now, fileAge exceeds the limit: the status becomes STALE and null
                    // is returned. A negative age, meaning a timestamp in the future, is also
                    // treated as stale.
                    long fileAge = timeMillis - loader.timestamp;

                    if (maxAgeMillis > 0 &&
                        (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);;
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND and a null result; onHandleIntent then sends
                // NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);;
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);;
            }
        }

        return playlist;
    }

    // Read the status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // If no status has been stored yet, the result is UNKNOWN. Stored values come only from
        // writeStatus, which stores enum names, so valueOf can map them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status =
                    PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus
                            .UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save the playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, and the error
        // broadcast carries the filename even when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing. Because the status is SAVING at
            // this point, onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The in-memory copy serves broadcasts from this instance, and the stored copy serves
     * readStatus callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

	// Broadcast the fact that a playlist has been saved.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    // Save the status to shared preferences.
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status as EXTRA_STATUS, so callers set the status first;
     * receivers tell errors apart by that status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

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

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager; it is created here, before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is not cancelled; a loader that is still reading
        // or waiting is marked CANCELLED so its read stops.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isWaiting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isExpanding() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading returns true while the read runs.
                setStatus(PlaylistStatus.LOADING);;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is one day; createLoadIntent passes 0, which
                // disables the check.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as an error with CANCELLED_LOADING rather than as NOT_LOADED.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Without a cancellation, a null playlist means loadPlaylist has already
                        // set STALE, NOT_FOUND or ERROR_LOADING, and that status is passed on in
                        // EXTRA_STATUS.
                        Intent responseIntent = new Intent();

                        responseIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        responseIntent
                            .putExtra(EXTRA_STATUS, status.name())
                            .putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent responseIntent = new Intent();

                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is updated before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            responseIntent
                                .putExtra(EXTRA_FILENAME, filename)
                                .putExtra(EXTRA_PLAYLIST_ID,
                                              playlist.id);

                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The current playlist serves as a template: its metadata is copied, and its
                // tracks are built from four string-array resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);;
                Playlist playlistTemplate = Podcast12070_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistTemplate != null) {
                    String playlistTemplateId = playlistTemplate.id;
                    Resources resources;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // A missing extra yields 0, which is not a valid resource id, so the matching
                    // getStringArray call would throw Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                    // The expanded playlist is saved only when the extra asks for it and the
                    // filename is not empty. A null filename passes this test but then fails in
                    // savePlaylist with ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(
                            expandedPlaylistFilename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    }
                    else if (playlistTemplate != null &&
                             (resources = getResources()) != null &&
                             (expander = new Playlist.PlaylistExpander(
                                 playlistTemplate.id,
                                 playlistTemplate.title)) != null) {

                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources
                                    .getStringArray(descriptionsResId);
                            trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            expander.author = playlistTemplate.author;
                            expander.imageUrl = playlistTemplate.imageUrl;
                            expander.description = playlistTemplate.description;
                            expander.link = playlistTemplate.link;

                            expandedPlaylist = expander.addTracks(
                                files, titles, descriptions, trackTypes)
                                .build();
                    }

                    // A cancellation takes precedence even when a playlist was built, and the
                    // built result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);;
                        // AudioService receives the template playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playlistTemplate);

                        if (expandedPlaylist != null) {
                            Intent responseIntent = new Intent();

                            responseIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);

                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced with the expanded one, so a later
                            // SAVE writes the expanded playlist.
                            Podcast12070_PlaylistManager.currentPlaylist = expandedPlaylist;

                            responseIntent
                                .putExtra(EXTRA_PLAYLIST_ID,
                                              expandedPlaylist.id);

                            broadcastManager.sendBroadcast(responseIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist,
                                         expandedPlaylistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistTemplateId);
                    }
                }
                else {
                    // When no playlist has been loaded, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if its input is rejected.
                setStatus(PlaylistStatus.SAVING);;
                Playlist playlist = Podcast12070_PlaylistManager.currentPlaylist;

                savePlaylist(playlist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Not being handled here, since the IntentService enqueues
                // requests and services them in order, so a received
                // cancellation intent needs to be handled immediately.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches the load
                // or expand that is already running rather than waiting behind it.
                cancelled = true;;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel intents included, for onHandleIntent; a
        // queued cancel intent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
