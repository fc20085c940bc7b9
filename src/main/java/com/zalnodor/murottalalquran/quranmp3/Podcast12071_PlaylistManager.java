/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result through local broadcasts. A load reads a file with
 * Playlist.PlaylistLoader, rejects it as stale when a positive max age is exceeded, and otherwise
 * stores the result in the static loadedPlaylist and tells AudioService. An expand takes that
 * loaded playlist and rebuilds it from four string-array resources with Playlist.PlaylistExpander,
 * then replaces loadedPlaylist and can save it. Each status change is kept in a field and also
 * committed to private SharedPreferences, so readStatus, isLoading, isExpanding and isSaving work
 * from any component. A cancel request is caught in onStartCommand on the main thread, so it can
 * stop work already running on the worker thread.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12071_PlaylistManager extends IntentService {
    /**
     * Ends with a dot; the preferences file name at PLAYLIST_MANAGER_PREFERENCES is this prefix
     * with that trailing dot removed.
     */
    private static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.";

    public static final String EXTRA_PREFIX                 = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; when the extra is absent, the load defaults to one day, and a value of 0
     * turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";

    public static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFX          = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                  = BROADCAST_PREFX + "ERROR";

    /**
     * Shared by readStatus and saveStatus, so the static queries and the service read and write
     * the same file.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES    = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREFERENCE_STATUS               = "STATUS";


    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the current job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives this service instance, which stops when its queue empties;
     * an expand or save in a later instance reads it back through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on a cancel request and never cleared in this instance, so any
     * load or expand that checks it afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so any file that reads without
     * failing is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast12071_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the header read is cancelled or fails, if the header is stale, if the file
     * is not found, or on an IOException. A cancelled read leaves the status as it was; a failed
     * one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // this is run on background thread

        Playlist playlist = null;

        // Stored in the field before readFile starts, so a cancel arriving during the read reaches
        // this loader.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before the read. Example: with a max age of one day (86,400,000 ms) and a
                // file timestamp 90,000,000 ms earlier, age is 90,000,000, so the file is STALE; a
                // timestamp 5 ms ahead gives age -5, which is also STALE.
                long ts = System.currentTimeMillis();
                this.playlistLoader.readFile(this, filename);

                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = ts - this.playlistLoader.timestamp;
                    // too old, or saved with a timestamp in the future
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        // No playlist is built, so onHandleIntent sends PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told on the worker thread before onHandleIntent stores
                        // the playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the committed status rather than a service field, so it works even when the service is
     * not running. A missing key gives UNKNOWN, and valueOf accepts only names written by
     * saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. On success the early return skips that error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // this is run from a background thread

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field loader with one that wraps the playlist. onDestroy does not
            // cancel a loader while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.writeFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Every transition goes through here so the in-memory status and the stored status stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(result);
    }

    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which stage failed. The filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(result);
    }


    public Podcast12071_PlaylistManager() {
        super("Podcast12071_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller waiting on either
     * sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All the broadcast helpers use this manager; the framework calls onCreate before any
        // intent is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is allowed to complete

        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
                (this.playlistLoader.isLoading() || this.playlistLoader.isWaiting())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isWaiting() || this.playlistExpander.isExpanding())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the read, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checks three cancel sources: the flag from onStartCommand, the loader, and
                    // any expander left from an earlier expand in this instance. Any of them being
                    // cancelled turns the result into CANCELLED_LOADING.
                    if (!this.cancelled &&
                            (this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
                            (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                setLoadedPlaylist(loadedPlaylist);

                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                this.broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load gave no playlist, for
                            // example STALE, NOT_FOUND or ERROR_LOADING.
                            result.putExtra(EXTRA_STATUS, this.status.name());
                            result.putExtra(EXTRA_FILENAME, filename);

                            this.broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; no read is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // An expand needs a playlist loaded earlier; without one it ends with
                // ERROR_EXPANDING and an error broadcast that has neither a filename nor an id.
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four ids for getStringArray to succeed.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!this.cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander gets the id and title here; the description, image,
                                // author and link are copied next, and the tracks come only from
                                // the resources.
                                this.playlistExpander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);
                                if (this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                    Playlist.PlaylistExpander expander = this.playlistExpander;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Catches a cancel from onStartCommand or onDestroy that arrived while
                    // addTracks or build was running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion;
                            // loadedPlaylist is replaced with the expanded one just below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);

                                setLoadedPlaylist(expandedPlaylist);

                                result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                this.broadcastManager.sendBroadcast(result);
                            }

                            if (save) {
                                // savePlaylist changes the status from EXPANDED to SAVING, then to
                                // SAVED or ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(expandedPlaylist, filename);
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; if nothing is loaded, or the filename is
                // missing, the result is ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
