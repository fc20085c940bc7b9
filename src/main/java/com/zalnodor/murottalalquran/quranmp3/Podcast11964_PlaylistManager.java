/*
 * Runs playlist jobs on an IntentService worker thread, choosing by intent action: load a playlist
 * file, expand the current playlist with tracks from string-array resources, or save the current
 * playlist to a file. Each job moves a status through setStatus, which keeps it in a volatile
 * field and also commits it to a private preferences file, so the static is... helpers can read it
 * from any context. Results go out as local broadcasts (loaded, not loaded, expanded, saved,
 * error). The loaded or expanded playlist is kept in a static field that ACTION_SAVE later writes
 * out. A cancel intent is caught in onStartCommand on the main thread; it flags the loader and
 * expander the worker is using and stops the service, and onDestroy repeats this unless a save is
 * running.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so a
 * load, expand and save sent together run in the order they were sent.
 */
public class Podcast11964_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist. The two success broadcasts replace it before announcing, and
     * ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it; the
     * lasting copy lives in preferences through storeStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander the
     * worker thread created and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent; the worker checks it after a load and before an expand.
     */
    private volatile boolean cancelled;

    public Podcast11964_PlaylistManager() {
        super("Podcast11964_PlaylistManager");
    }

    /**
     * Builds a load request. A max age of 0 turns off the staleness test in loadPlaylist, so a
     * readable file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctxt, String idFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctxt, Podcast11964_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, idFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String EXTRA_FILENAME =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Reads the file and builds a playlist only if the read was neither cancelled nor failed and
     * the file is not too old; otherwise returns null. In that case status is left as STALE,
     * NOT_FOUND or ERROR_LOADING, or unchanged when the read was cancelled.
     */
    private Playlist loadPlaylist(String idFilename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the file, so the time spent reading is not counted in
                // the age.
                long now = System.currentTimeMillis();

                playlistLoader.readFile(this, idFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age 90,000,000 exceeds maxAge, so the result is STALE and null.
                    // A timestamp in the future gives a negative age and is also stale. A maxAge
                    // of 0 or less skips this test.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager" +
                    ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager" +
                    ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager" +
                    ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager" +
                    ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager" +
                    ".extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist or a null or
     * empty name fails at once with ERROR_SAVING and an error broadcast. An IOException from the
     * write falls through to the same ending, and success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String idFilename) {
        if (playlist == null || idFilename == null || "".equals(idFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(idFilename, null);
            return;
        }

        // While SAVING is set, onDestroy leaves the loader alone, so the write below is not
        // flagged cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try
        {
            playlistLoader.writeFile(this, idFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(idFilename);
            // Returning here keeps a successful save from reaching the error lines below.
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(idFilename, null);
    }

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These checks read the stored status, not the field, so they work without a reference to the
     * service and report the last stored status even when no service is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus eachStatus = readStatus(ctx);
        return eachStatus == PlaylistStatus.LOADING ||
                eachStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus eachStatus = readStatus(ctx);
        return eachStatus == PlaylistStatus.SAVING ||
                eachStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.zalnodor.murottalalquran.quranmp3.Podcast11964.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it turns the stored enum name
     * back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        SharedPreferences prefs;
        String statusName;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusKey = "STATUS";

        // This must use the same preference file and key as storeStatus.
        prefs = ctx.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11964.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusKey)) {
            statusName = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the writer, so it is not touched. Otherwise a loader still
        // loading or waiting is marked CANCELLED, which loadPlaylist and onHandleIntent then see
        // through isCancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isLoading() || playlistLoader.isWaiting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ( expander != null && (expander.isExpanding() || expander.isWaiting()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long ONE_DAY =
                        24L * 60L * 60L * 1000L; /* in milliseconds */
                // Without the extra, the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0, which disables the test.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
                Playlist resultPlaylist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                resultPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: a playlist that finished loading is still
                // dropped if a cancel arrived in the meantime.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (resultPlaylist != null) {
                    broadcastPlaylistLoaded(filename, resultPlaylist);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set, so receivers can tell STALE
                    // from NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources clientResources;
                // Expanding builds a new playlist with the current playlist's id and title, taking
                // its tracks from four string arrays whose resource ids come in the intent. It
                // then announces the new playlist and, if asked, saves it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = getCurrentPlaylist();
                String loadedId = null;
                String[] resultFiles = null;
                String[] resultTitles = null;
                String[] resultDescriptions = null;
                String[] resultTypes = null;
                String expanderFilename = null;
                boolean saveAfterExpanding = false;
                Playlist resultPlaylist = null;

                // Expanding needs a current playlist; with none set, the error broadcast carries
                // neither a filename nor an id.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    loadedId = loadedPlaylist.id;
                }

                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                expanderFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the flag is true and the name is not empty. A
                // missing name still passes this test, and savePlaylist then ends with
                // ERROR_SAVING.
                if (!"".equals(expanderFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                {
                    saveAfterExpanding = true;
                }

                // A cancel that arrived before this point ends the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    clientResources = getResources();
                    if (clientResources != null) {
                        expander = new Playlist.PlaylistExpander(
                                loadedPlaylist.id,
                                loadedPlaylist.title);

                        if (expander != null) {
                            resultFiles = clientResources.getStringArray(filesResourceId);
                            resultTitles = clientResources.getStringArray(titlesResourceId);
                            resultDescriptions = clientResources.getStringArray(descResourceId);
                            resultTypes = clientResources.getStringArray(typesResourceId);

                            // The expanded playlist takes its author, description, image and
                            // link from the loaded one.
                            expander.author =
                                    loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.link = loadedPlaylist.link;

                            resultPlaylist = expander.addTracks(resultFiles,
                                    resultTitles, resultDescriptions, resultTypes).build();
                        }
                    }
                }

                // A cancel sent while the expander ran is checked first, so even a built playlist
                // is then reported as CANCELLED_EXPANDING.
                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                } else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the loaded playlist; the broadcast below then makes
                    // the expanded one current.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    broadcastPlaylistExpanded(resultPlaylist);

                    if (saveAfterExpanding) {
                        // The save runs within this same call, so SAVED or ERROR_SAVING follows
                        // EXPANDED before the next queued intent starts.
                        savePlaylist(resultPlaylist, expanderFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String saveFilename;
                Playlist expandedPlaylist;

                // Saves whatever playlist is current: the last one loaded or expanded in this
                // process, or one set through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                expandedPlaylist = getCurrentPlaylist();
                savePlaylist(expandedPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancellation for a
                // loader or expander that is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String EXTRA_STATUS =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED = getActionPrefix() +
            "broadcast" + '.' + "PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID =
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current playlist is replaced before the broadcast goes out, so a receiver that calls
     * getCurrentPlaylist gets the one just loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast;

        broadcast = new Intent();
        if (broadcast != null && playlist != null) {
            broadcast.setAction(PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast" + '.' + "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast" + '.' + "PLAYLIST_EXPANDED";

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast;

        broadcast = new Intent();
        if (broadcast != null && playlist != null) {
            broadcast.setAction(PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes current before receivers hear of it.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private static final String PLAYLIST_SAVED = getActionPrefix() +
            "broadcast" + '.' + "PLAYLIST_SAVED";

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast;

        broadcast = new Intent();
        if (broadcast != null) {
            broadcast.setAction(PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private static final String ERROR = Podcast11964_PlaylistManager.getActionPrefix() +
            "broadcast" + '.' + "ERROR";

    /**
     * Every error carries the current status name, so receivers learn which step failed. The
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;

        broadcast = new Intent();
        if (broadcast != null) {
            broadcast.setAction(ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                broadcast.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Updates the in-memory status and the stored copy together; readStatus only ever reads the
     * stored one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * commit writes to disk before returning. Every setStatus call in this class runs on the
     * worker thread, so the wait does not hold up the main thread.
     */
    private void storeStatus(String statusKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.zalnodor.murottalalquran.quranmp3.Podcast11964.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, value.name());
                editor.commit();
            }
        }
    }
}
