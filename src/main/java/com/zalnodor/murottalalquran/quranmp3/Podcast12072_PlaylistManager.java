/*
 * Runs playlist jobs, sent as intents, one at a time on the IntentService worker thread. LOAD
 * reads a playlist file and checks its age, EXPAND builds a larger playlist from string-array
 * resources plus the current playlist's metadata, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus twice: in a volatile field and, with a synchronous commit, in
 * a private SharedPreferences file that other components poll through the static getStatus
 * helpers. Results go out as local broadcasts named from the prefix constants. A static field
 * holds the current playlist for every instance, and onStartCommand catches CANCEL on the main
 * thread while a job is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast12072_PlaylistManager extends IntentService {
    /**
     * Root of the action and broadcast names; with its trailing dot removed it also names the
     * SharedPreferences file that holds the status.
     */
    public static final String PACKAGE_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.";
    public static final String BROADCAST_PACKAGE_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String INTENT_PACKAGE_PREFIX = PACKAGE_PREFIX + "action.";
    /**
     * Lacks the Podcast12072 segment that PACKAGE_PREFIX has, so extra keys must be built from
     * this constant and cannot be derived from PACKAGE_PREFIX.
     */
    public static final String EXTRA_PACKAGE_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit used when a LOAD intent has no
     * MAX_AGE_MILLISECS extra.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;   //  24 hours * 60 minutes * 60 seconds * 1000 milliseconds
    /**
     * Static, so it outlives each service instance and is read by EXPAND, SAVE and
     * getCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Podcast12072_PlaylistManager() {
        super("Podcast12072_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as "no age limit", so a file from such an
     * intent is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(
                INTENT_PACKAGE_PREFIX + "LOAD",
                null, context, Podcast12072_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PACKAGE_PREFIX + "FILENAME", filename);
        loadIntent.putExtra(EXTRA_PACKAGE_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the file
     * is within the age limit. If the loader is cancelled without throwing, the status stays
     * LOADING; if it fails without throwing, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.readFile( this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long delta = now - playlistLoader.timestamp;
                    // A limit of 0 or less skips the check. Otherwise, with the default 86,400,000
                    // ms, a file stamped 25 hours ago gives delta 90,000,000 and becomes STALE. A
                    // timestamp in the future gives a negative delta and is STALE too.
                    if ( maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
                        newPlaylist = playlistLoader.createPlaylist( this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // whether to publish it or to report cancellation.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subtype of IOException, so this handler must stay
                // before the general one or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the status that saveStatus wrote to the same file and returns UNKNOWN if none was
     * saved. valueOf throws if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences( PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains( "STATUS")) {
            status = PlaylistStatus.valueOf( statusPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is still put in the error broadcast; a null one is left out by
        // broadcastError.
        if (playlist == null || filename == null || "".equals( filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field before broadcasting, because broadcastError and the PLAYLIST_NOT_LOADED
     * intent read it for their STATUS extra. The copy in preferences serves other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast( broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences( PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor pfEditor = statusPrefs.edit();
            if (pfEditor != null) {
                pfEditor.putString( key, status.name());
                // commit writes at once, so a getStatus call made after setStatus returns sees the
                // new value. All callers run on the worker thread.
                pfEditor.commit();
            }
        }
    }

    /**
     * Always carries STATUS; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast( broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and also in isSavingOrExpanding, so both are true while
     * expanding.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast path can use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one doing the write, so it is left alone. Otherwise a
        // loader that is still loading or waiting is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isWaiting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isExpanding() || playlistExpander.isWaiting()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((INTENT_PACKAGE_PREFIX + "LOAD").equals(action)) {
                // Set first so that isBusyLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PACKAGE_PREFIX + "FILENAME");
                // Falls back to MAX_AGE_MILLISECS when the extra is absent; buildLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PACKAGE_PREFIX + "MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
                if (filename == null || "".equals( filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel overrides any result. Even if loadPlaylist returned a playlist, it
                    // is not published and currentPlaylist is left unchanged.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a load that succeeded and was not
                            // cancelled.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "FILENAME", filename);
                            broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast( broadcastIntent);
                        }
                    }
                    else {
                        // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast( broadcastIntent);
                    }
                }
            }
            else if ((INTENT_PACKAGE_PREFIX + "EXPAND").equals(action)) {
                // Set before checking for a playlist, so isExpanding is true even on the path that
                // fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource id stays 0, and getStringArray throws for it, so callers
                    // must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PACKAGE_PREFIX + "FILENAME");
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_PACKAGE_PREFIX + "SAVE_AFTER_EXPANDING", false) : false );
                    // Cancellation is checked only once, before the build; the return skips every
                    // later step.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id, title and other
                            // metadata, and its tracks come from the four resource arrays, read
                            // side by side.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray( filesResId);
                                final String[] titles = res.getStringArray( titlesResId);
                                final String[] descriptions = res.getStringArray( descriptionsResId);
                                final String[] trackTypes = res.getStringArray( trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                newPlaylist = playlistExpander.addTracks( files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build leaves newPlaylist unpublished.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist held before expansion;
                        // currentPlaylist switches to the new one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast( broadcastIntent);
                        }
                        // Runs after the PLAYLIST_EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((INTENT_PACKAGE_PREFIX + "SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PACKAGE_PREFIX + "FILENAME");
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((INTENT_PACKAGE_PREFIX + "CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it
        // reaches a job already in progress. cancelled stays true for the rest of this instance's
        // life, so any later LOAD or EXPAND it handles also ends as cancelled.
        if (intent != null && (INTENT_PACKAGE_PREFIX + "CANCEL").equals( intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The super call still queues CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startid);
    }
}
