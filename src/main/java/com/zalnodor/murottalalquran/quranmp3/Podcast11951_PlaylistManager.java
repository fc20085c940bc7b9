/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action built on ACTION_PREFIX. Each step records its progress
 * through setStatus, which keeps it in a field and also writes it to private SharedPreferences, so
 * the static status checks can read it from any ContextWrapper without a reference to the service.
 * Results go out as local broadcasts whose extras carry the filename, playlist id or status name.
 * The playlist from the last successful LOAD or EXPAND sits in the static shared slot; EXPAND
 * reads it as its source and SAVE writes it to a file. A CANCEL action is caught in onStartCommand
 * on the main thread, where it flags the running loader and expander.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11951_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.";
    /**
     * 86,400,000 ms is 24 hours; it applies only when a LOAD intent has no max-age extra, since
     * createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Static so it outlives a single service instance; each successful LOAD or EXPAND replaces it.
     */
    private static Playlist sSharedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or write these fields.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean mCancelled;
    /**
     * Replaced by every load and save, so CANCEL or onDestroy acts on whichever file operation was
     * started last.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * In-memory copy of the last status; broadcastError reads it, so setStatus must be called
     * before every broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a new service instance
     */
    public Podcast11951_PlaylistManager() {
        super("Podcast11951_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, ctx, Podcast11951_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Load the playlist
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return playlist;
        try {
            // Get current time for comparison
            final long now = System.currentTimeMillis();
            // readFile may throw FileNotFoundException or IOException, which the catches below
            // turn into NOT_FOUND or ERROR_LOADING.
            playlistFile.readFile(this, filename);
            // Stop if loading was cancelled or failed
            if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;
            // Check if playlist is too old
            final long age = now - playlistFile.timestamp;
            // Example: a file stamped 3,600,000 ms ago with the 86,400,000 ms default gives an age
            // inside the window, so it is FRESH; an age over the limit, or a negative age from a
            // timestamp ahead of now, gives STALE unless maxAgeMillis is 0 or less.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in the
                // shared slot and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Returns null when the load was cancelled, failed, stale or threw. A cancelled load
        // leaves the status at LOADING.
        return playlist;
    }

    /**
     * Retrieve the saved status value
     *
     * @param ctx
     * @return the saved status value or <code>PlaylistStatus.UNKNOWN</code> if no previously set value exists
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // Falls back to UNKNOWN when nothing has been saved yet; otherwise the stored text is the
        // enum name written by saveStatus and is turned back into the enum with valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Retrieve the ACTION_PREFIX
     *
     * @return the ACTION_PREFIX (with its trailing dot)
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the shared Playlist
     *
     * @param playlist
     */
    static void setSharedPlaylist(Playlist playlist) {
        sSharedPlaylist = playlist;
    }

    /**
     * Save the playlist to a file
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a SAVE with nothing shared yet, or a null or empty filename
        // skips the write and falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            // Check if playlist loader exists
            if (playlistFile == null) return;
            try {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and broadcast below, which are reached
                // only on bad input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Sent after ERROR_SAVING is set, so its STATUS extra reads ERROR_SAVING.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves the broadcasts of this instance; the preference serves the static
        // status checks made from other components.
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the given status as a default preference so it can be retrieved asynchronously
     *
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a static status check made after setStatus
                // returns sees the new value.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, which is how receivers tell ERROR_LOADING,
        // CANCELLED_EXPANDING and the other outcomes apart.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        // A null filename or playlist id leaves that extra out, so receivers must handle its
        // absence.
        if (filename != null) intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null) intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the shared Playlist
     *
     * @return the shared Playlist
     */
    static Playlist getSharedPlaylist() {
        return sSharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other static checks, this reads preferences, so it reflects the last status written
     * by any instance, including one already destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // onCreate runs before any intent is handled, so broadcastManager is set before any of the
        // broadcast helpers use it.
        super.onCreate();
        // Initialize broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // SAVING cannot be canceled
        if (status != PlaylistStatus.SAVING) {
            // Cancel a load that is still pending or running
            if (playlistFile != null && (playlistFile.isWaiting() || playlistFile.isLoading())) {
                // Marks the loader cancelled instead of stopping its thread; the load sees this
                // through isCancelled, and onHandleIntent then reports CANCELLED_LOADING.
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel an expansion that is still pending or running
        if (expander != null && (expander.isWaiting() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        // A null intent is ignored.
        if (intent != null) {
            action = intent.getAction();
        } else {
            return;
        }
        // Load playlist file
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
            // until loadPlaylist or the error branch replaces it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Falls back to 24 hours only when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // If canceled
                if (mCancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before CANCEL arrived is still dropped and reported as
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Podcast11951_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getSharedPlaylist see
                        // the new playlist.
                        setSharedPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent errorIntent = new Intent();
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    errorIntent.setAction(Podcast11951_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else {
                // Reached for a missing or empty filename; a null filename means the error
                // broadcast carries no FILENAME extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        // Expand playlist
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a prior successful LOAD or EXPAND; with an empty shared slot it ends in
            // ERROR_EXPANDING with neither a filename nor an id.
            final Playlist origPlaylist = getSharedPlaylist();
            if (origPlaylist != null) {
                final String sourcePlaylistId = origPlaylist.id;
                Playlist playlist = null;
                // Each resource id is 0 when its extra is missing; all four arrays are read and
                // passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A missing filename extra gives null, which does not equal the empty string, so
                // the flag then depends only on SAVE_AFTER_EXPANDING, and savePlaylist reports
                // ERROR_SAVING for the null name.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                // Check if playlist has been canceled
                if (mCancelled) {
                    // Only a CANCEL received before this point is seen here; one arriving during
                    // expansion is caught through expander.isCancelled after build.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else
                // Expand the playlist
                if (origPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A new expander for each request, kept in the field so CANCEL and
                        // onDestroy can reach it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy the source playlist's details to the expander
                            expander.author = origPlaylist.author;
                            expander.link = origPlaylist.link;
                            expander.description = origPlaylist.description;
                            expander.imageUrl = origPlaylist.imageUrl;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while the broadcast and the
                    // shared slot receive the expanded one.
                    AudioService.onPlaylistExpanded(origPlaylist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Podcast11951_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setSharedPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        // Save playlist
        if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently shared; with none, savePlaylist ends in
            // ERROR_SAVING.
            savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so
        // CANCEL can reach a load or expansion already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel playlist loading or expansion
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                mCancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // waiting.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on; it matches none of onHandleIntent's actions, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
