/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file with an
 * age check, expanding the current playlist with tracks from string-array resources, and saving
 * the current playlist to a file. Requests arrive as intents. onStartCommand acts on cancel
 * requests at once on the main thread, while onHandleIntent processes load, expand and save
 * requests one at a time. Progress goes through setStatus, which stores the status both in status_
 * and in shared preferences, so static helpers such as isLoadingOrExpanding can read it without a
 * service instance. Results go out as local broadcasts named with BROADCAST_PREFIX, and a loaded
 * or expanded playlist becomes the static currentPlaylist_.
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

public class Podcast11959_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names. The intent extras use a different prefix, spelled out
     * at each use, so senders and receivers must use those exact literal keys.
     */
    static final String PACKAGE_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.";
    /**
     * Name of the private shared-preferences file that holds the status under STATUS_KEY;
     * writeStatus writes it and readStatus reads it.
     */
    static final String PREFERENCES = "com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String STATUS_KEY = "STATUS";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";

    /**
     * Obtained in onCreate and used by every broadcast, so it is only valid once the service has
     * been created.
     */
    private LocalBroadcastManager broadcastManager_;

    // Status of the current operation
    private volatile PlaylistStatus status_ = PlaylistStatus.UNKNOWN;

    // Playlist which has been loaded and can now be used
    private static Playlist currentPlaylist_ = null;

    // Task for loading and saving playlists
    private volatile Playlist.PlaylistLoader playlistStore_ = null;

    // Task for expanding playlists
    private volatile Playlist.PlaylistExpander playlistBuilder_ = null;

    // Are we cancelling what we are doing?
    private volatile boolean cancelling_ = false;

    /**
     * Create a new {@link Intent} that can be sent to the
     * {@link Podcast11959_PlaylistManager} to load a playlist.
     * 
     * @param context
     *            The {@link Context}.
     * @param filename
     *            The name of the file from which the playlist will be loaded
     *            (maximum age will be ignored).
     * @return The {@link Intent}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent: the class targets this service, and the action selects the ACTION_LOAD
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11959_PlaylistManager.class);

        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because maxAge
        // <= 0 skips the age test. Without this extra, onHandleIntent would fall back to its
        // one-day default.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    // The default constructor is required - never change its signature
    public Podcast11959_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast11959_PlaylistManager");
    }

    /**
     * Reads the status last stored by setStatus, so callers outside this service, or after it has
     * stopped, see the latest state. Returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                // The stored string is the enum name written by writeStatus, so valueOf maps it
                // back to the same constant.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The field is static, so it is shared by every instance of this service and stays set after
     * the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist_;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist_ = playlist;
    }

    /**
     * These checks read the persisted status rather than status_, so they work from static context
     * and reflect only the single most recent status value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager_ = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only interrupt loading if there is no saving happening (otherwise we risk
        // interrupting a write to the file system). It should be relatively fast if there is
        // so the saving task can be allowed to finish gracefully
        if (status_ != PlaylistStatus.SAVING) {
            if (playlistStore_ != null) {
                if (playlistStore_.isWaiting() || playlistStore_.isLoading()) {
                    playlistStore_.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike loading, an expansion in progress is cancelled even while a save is running.
        if (playlistBuilder_ != null) {
            if (playlistBuilder_.isWaiting() || playlistBuilder_.isExpanding()) {
                playlistBuilder_.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so a long load or expansion delays later
     * queued requests. For that reason cancellation is acted on in onStartCommand, not here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final Resources resources;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // If the playlist is older than this number of milliseconds, it is
                // deemed stale
                final long defaultMaxAge = 86400000; // 1 day

                // Update status
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent. createLoadIntent always sets
                // the extra to 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);

                Playlist playlist = null;

                // A missing or empty filename fails at once with ERROR_LOADING. The error
                // broadcast leaves out the filename extra when filename is null.
                if (filename == null || "".equals(filename)) {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading returns, so a cancel that arrives
                    // during the read replaces any result, even a loaded playlist, with
                    // CANCELLED_LOADING.
                    if (cancelling_ ||
                            playlistStore_ != null && playlistStore_.isCancelled() ||
                            playlistBuilder_ != null && playlistBuilder_.isCancelled()) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Playlist could not be loaded

                        // Broadcast actual reason back
                        Intent localIntent = new Intent();
    
                        // Kept separate from the generic ERROR broadcast; receivers learn the
                        // reason from the STATUS extra.
                        localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                        // loadPlaylist has set the status to STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status_.name());
                        localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
    
                        broadcastManager_.sendBroadcast(localIntent);
                    }
                    else {
                        // Loaded - set as current playlist and broadcast success
                        if (playlist != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist_ = playlist;

                            localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager_.sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one. The description, author,
                // image URL and link are copied, the id and title go to the expander, and the
                // tracks come from four string-array resources whose ids arrive as int extras.
                Playlist playlist = null,
                        initialPlaylist = null;
                final String newPlaylistId,
                        filename;
                int filesArrayId,
                titlesArrayId,
                descriptionsArrayId,
                trackTypesArrayId;
                boolean saving;

                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static playlist. When no playlist is loaded, the branch
                // reports ERROR_EXPANDING with no id.
                initialPlaylist = currentPlaylist_;

                if (initialPlaylist != null) {
                    // Get details of the initial playlist
                    newPlaylistId = initialPlaylist.id;

                    // Get details of the new playlist to expand to
                    filesArrayId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing extra yields resource id 0 for that array.
                    titlesArrayId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsArrayId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesArrayId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Filename to save to
                    filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");

                    // Save expanded playlist afterwards?
                    saving = !"".equals(filename) &&
                            intent.getBooleanExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand initial playlist into a new one
                    if (cancelling_) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // A cancel received before expansion starts ends the request here, without
                        // building anything or touching currentPlaylist_.
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else {
                        if (initialPlaylist != null) {
                            resources = getResources();

                            if (resources != null) {
                                // Kept in the field rather than only in a local, so onStartCommand
                                // and onDestroy can cancel it while addTracks runs.
                                playlistBuilder_ = new Playlist.PlaylistExpander(
                                        initialPlaylist.id,
                                        initialPlaylist.title);
                                if (playlistBuilder_ != null) {
                                    String[] files = resources.getStringArray(filesArrayId),
                                            titles = resources.getStringArray(titlesArrayId),
                                            descriptions = resources.getStringArray(descriptionsArrayId),
                                            trackTypes = resources.getStringArray(trackTypesArrayId);

                                    final Playlist.PlaylistExpander builder = playlistBuilder_;
                                    builder.description = initialPlaylist.description;
                                    builder.author = initialPlaylist.author;
                                    builder.imageUrl = initialPlaylist.imageUrl;
                                    builder.link = initialPlaylist.link;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                    }

                    // Checked before the result, so a cancel during addTracks or build wins even
                    // if a playlist was produced.
                    if (playlistBuilder_ != null && playlistBuilder_.isCancelled()) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // newPlaylistId was taken from the initial playlist, so this reports the
                        // id of the playlist that was being expanded.
                        broadcastError(null, newPlaylistId);
                    }
                    else if (playlist != null) {
                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the initial playlist, not the expanded one, and
                        // does so before currentPlaylist_ is replaced below.
                        AudioService.onPlaylistExpanded(initialPlaylist);

                        // Expanded - set as current playlist and broadcast success
                        if (playlist != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist_ = playlist;

                            localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager_.sendBroadcast(localIntent);
                        }

                        // Saving runs on this same worker thread after the EXPANDED broadcast and
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING. A null
                        // filename passes the earlier saving test, but savePlaylist then reports
                        // ERROR_SAVING.
                        if (saving) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Update status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, newPlaylistId);
                    }
                }
                else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so the stored status reads SAVING even when
                // savePlaylist rejects its inputs and goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");

                // Saves whichever playlist is current when this intent is handled, not when it was
                // sent. A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist_, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as each intent arrives, before it is queued, so a cancel
            // reaches a running load or expansion at once. The worker sees these changes because
            // the fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelling_ = true;
                if (playlistStore_ != null) {
                    playlistStore_.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder_ != null) {
                    playlistBuilder_.cancel();
                }

                // Stopping leads to onDestroy, which also cancels the expander and, unless saving,
                // the loader.
                stopSelf();
            }
        }

        // The cancel intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every failure and cancellation uses this one ERROR action, and the STATUS extra, carrying
     * status_, tells them apart. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PREFIX + "ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status_.name());

        if (filename != null) {
            localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager_.sendBroadcast(localIntent);
    }

    private void broadcastSaved(final String filename) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);

        broadcastManager_.sendBroadcast(localIntent);
    }

    /**
     * Returns a playlist only when the file reads without cancel or failure and is fresh enough.
     * Every other outcome returns null and leaves the reason in the status; a cancel leaves the
     * status at LOADING until onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        final long now = System.currentTimeMillis();
        long fileAge;
        Playlist playlist = null;

        // Stored in the field so a cancel can mark it while readFile is running.
        playlistStore_ = new Playlist.PlaylistLoader();
        if (playlistStore_ != null) {
            try {
                // Get age of file
                playlistStore_.readFile(this, filename);

                // If the header read was cancelled or failed, null is returned. A failed read
                // sets ERROR_LOADING; a cancel is reported by onHandleIntent.
                if (!playlistStore_.isCancelled() && !playlistStore_.isFailed()) {
                    // Example: with maxAge 86400000 (one day), a file stamped two hours ago has a
                    // fileAge of 7200000 and is FRESH, while one stamped 25 hours ago is STALE. A
                    // timestamp in the future gives a negative age, which is STALE unless maxAge
                    // <= 0.
                    fileAge = now - playlistStore_.timestamp;
                    if (maxAge <= 0 || fileAge >= 0 && fileAge <= maxAge) {
                        // Recent enough - load it and pass it to the audio service
                        playlist = playlistStore_.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service receives the playlist here, before onHandleIntent
                        // checks for a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // File was too old to use
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore_.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound) {
                // Caught before the general IOException handler because FileNotFoundException is a
                // subclass of IOException; a missing file therefore maps to NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or a write failure sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The writer goes in playlistStore_, the same field the loader uses. onDestroy leaves
            // it alone while status_ is SAVING, so the write is not interrupted.
            playlistStore_ = new Playlist.PlaylistLoader(playlist);
            if (playlistStore_ != null) {
                try {
                    playlistStore_.writeFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Always updates both copies together: status_ for this instance's broadcasts and the
     * preference for the static readers.
     */
    private void setStatus(final PlaylistStatus status) {
        status_ = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Exposes the same prefix from which the ACTION_ constants are built.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
}
