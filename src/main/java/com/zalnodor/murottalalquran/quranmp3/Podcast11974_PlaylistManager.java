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
 * Provides access to playlist-related services, such as
 * playlist expansion.  Performs playlist related services
 * in a background thread.
 */
public class Podcast11974_PlaylistManager extends IntentService {

    /** Action for load */
    public static final String ACTION_LOAD = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.LOAD";

    /** Action for save */
    public static final String ACTION_SAVE = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.SAVE";

    /** Action for expand */
    public static final String ACTION_EXPAND = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.EXPAND";

    /** Action for cancel */
    public static final String ACTION_CANCEL = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.CANCEL";

    /** Broadcast action when a playlist is loaded */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action when a playlist fails to load */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action when a playlist is expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action when a playlist is saved */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action when an error related to the playlist occurs */
    public static final String BROADCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.ERROR";

    /** Intent extra key for the file of the playlist */
    public static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";

    /** Intent extra for the maximum age (in milli-seconds) of the load file */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra key for the resource ID for files */
    public static final String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra key for the resource ID for titles */
    public static final String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra key for the resource ID for descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra key for the resource ID for track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra key for the flag indicating whether or not to save the playlist after expansion */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra key for the status code */
    public static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";

    /** Intent extra key for the playlist ID */
    public static final String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    /** Current status of the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist file load and save object */
    private volatile Playlist.PlaylistLoader fileStore;

    /** The playlist expand object */
    private volatile Playlist.PlaylistExpander expander;

    /** The current playlist */
    private static Playlist currentPlaylist;

    /** Flag indicating whether the load or expansion was cancelled */
    private volatile boolean cancelled;

    /** Local broadcaster */
    private LocalBroadcastManager broadcastManager;

    /**
     * Get the global prefix to use for all intent actions
     *
     * @return global prefix
     */
    public static String getPrefix() {
        // This matches the start of the ACTION_ and BROADCAST_ names. The EXTRA_ keys use a
        // different prefix.
        return "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.";
    }

    /**
     * Get the current playlist
     *
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     *
     * @param pl current playlist
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Create an intent to load the playlist
     *
     * @param context context
     * @param filename file to load
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast11974_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit, because loadPlaylist checks the age only when the limit is
        // above 0. Without this extra, onHandleIntent falls back to 86400000 ms (24 h).
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Put the status in the shared preferences
     *
     * @param key key
     * @param status status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in other components sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Set the status and save it for future retrieval
     *
     * @param status status
     */
    private void setStatus(PlaylistStatus status) {
        // Broadcasts read the status field, so setStatus must come before any broadcastError or
        // NOT_LOADED intent that should report the new value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
            fileStore != null && (fileStore.isWaiting() || fileStore.isLoading())) {
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isWaiting() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // IntentService handles queued intents one at a time on its worker thread, so a
                // cancel that waited in the queue would only run after the work it should stop. It
                // is acted on here, on the main thread, straight away. The intent is still queued
                // by super, and onHandleIntent ignores it.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Constructor
     */
    public Podcast11974_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast11974_PlaylistManager");
    }

    /**
     * Load a playlist
     *
     * @param filename file to load
     * @param maxAgeMillisecs maximum age of the file in milliseconds, 0 for no limit
     * @return playlist if loaded, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist loaded = null;

        this.fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before readFile(), so the time spent opening the file is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                fileStore.readFile(this, filename);
                // readFile() can leave the store cancelled or failed without throwing. In that case
                // null is returned; a cancel leaves the status unchanged, a failure sets
                // ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    // Nothing to load
                    if (fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Reject a file older than the maximum age
                    long age = now - fileStore.timestamp;
                    // A negative age means the file's timestamp is later than now, and it is
                    // rejected like an old file. For example, with a limit of 86400000 and a file
                    // saved 90000000 ms ago, the status is STALE and null is returned.
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay
                // first. Otherwise the code does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Save a playlist
     *
     * @param playlist playlist
     * @param filename file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, writes nothing and is reported as
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any load store. While the status is SAVING, onDestroy does not cancel
            // it.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, so a file more than a day old
                // is STALE unless the caller passes another limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                );
                // A null or empty filename is an ERROR_LOADING. broadcastError leaves out the
                // filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the load result: a cancelled load is
                    // reported as BROADCAST_ERROR with CANCELLED_LOADING, not as NOT_LOADED.
                    if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded == null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        } else if (loaded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful load, and
                            // before the broadcast, so receivers see the new playlist.
                            currentPlaylist = loaded;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once here, so the whole expansion uses the same
                // playlist even if currentPlaylist is replaced meanwhile.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = original.id;
                    boolean save = false;
                    // All four resource IDs are required. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so the save flag is still read.
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] tracktypes = null;
                    Playlist expanded = null;

                    // The cancel flag is checked before any resources are read or any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (original != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                files = r.getStringArray(files_res_id);
                                titles = r.getStringArray(titles_res_id);
                                descriptions = r.getStringArray(descriptions_res_id);
                                tracktypes = r.getStringArray(tracktypes_res_id);

                                // Set other properties from original playlist
                                expander.description = original.description;
                                expander.link = original.link;
                                expander.author = original.author;
                                expander.imageUrl = original.imageUrl;

                                expanded = expander.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // Expander cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when a result was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and before the optional save, which writes this same playlist.
                            currentPlaylist = expanded;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist that is saved is whichever one is current when this intent reaches
                // the worker thread.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Broadcast basic error information
     * @param filename file associated with the error
     * @param playlistId playlist associated with the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcast file save status
     *
     * @param filename file that was saved
     */
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Read the status from preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String statusStr;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // If no status has ever been saved, UNKNOWN is returned.
            if (prefs.contains("STATUS")) {
                statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. The stored names and the enum constants must stay the same.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Is a playlist in the process of being expanded?
     *
     * @param context context
     * @return true if yes, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist in the process of being loaded or expanded?
     *
     * @param context context
     * @return true if yes, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the saved status, not the field, so it reflects the last value written even
        // when no service instance is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist in the process of being saved or expanded?
     *
     * @param context context
     * @return true if yes, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
