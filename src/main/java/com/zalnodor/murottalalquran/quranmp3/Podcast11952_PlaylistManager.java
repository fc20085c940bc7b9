/*
 * Loads, expands and saves a playlist on a background worker thread, one request at a time, and
 * reports each outcome through local broadcasts. The intent's action picks the operation. LOAD
 * reads a file through Playlist.PlaylistLoader and keeps the result as the static current
 * playlist. EXPAND builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander and may then save it, and SAVE writes the current playlist. Every step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so static helpers
 * can report progress to other components. Cancel intents are caught in onStartCommand on the main
 * thread, where they flip flags that the worker checks.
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

public class Podcast11952_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share the prefix returned by getActionPrefix; the extras below use a
     * different prefix without the Podcast11952 segment.
     */
    private static final String ACTION_LOAD = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager";
    /**
     * Static, so the playlist outlives each service instance; EXPAND and SAVE read it, and LOAD
     * and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;

    public Podcast11952_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Podcast11952_PlaylistManager");
    }

    // Create the intent for a LoadPlaylist operation.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11952_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file
        // counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Attempt to load a playlist from the given filename.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for every outcome except FRESH: STALE, NOT_FOUND and ERROR_LOADING only set
        // the status, and a cancelled read sets nothing, leaving LOADING for onHandleIntent to
        // turn into CANCELLED_LOADING.
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark the read cancelled while it
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // Example: maxAge 86,400,000 and a file stamped 90,000,000 ms ago give age
                    // 90,000,000 > maxAge, so STALE and a null result; a timestamp in the future
                    // gives a negative age and is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set and AudioService notified only after createPlaylist succeeds.
                        // A read failure lands in the IOException branch instead.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Return the last status stored by the playlist manager.
    static PlaylistStatus loadStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing is stored yet; the stored text is the enum name
        // written by saveStatus, and valueOf throws IllegalArgumentException for any other text.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Return the prefix for PlaylistManager actions.
    public static String getActionPrefix() {
        // Cuts the trailing action.LOAD, leaving the text that ends in PlaylistManager. and starts
        // every action and broadcast constant.
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
    }

    // Save Playlist instance as the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapper; a null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load-time loader in the field; onDestroy leaves it alone while status
            // is SAVING, but a cancel intent still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    // SAVED is set only when writeFile returns normally; any IOException leads to
                    // ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Return Playlist instance of current playlist or null.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not interrupted when the service is destroyed; only a waiting or
        // running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isWaiting() || loader.isLoading())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isWaiting() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD queued before an EXPAND finishes first.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted at once, so other components see LOADING through loadStatus and
                // isLoadingOrExpanding.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) only when the extra is absent;
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Also checks an expander left from an earlier EXPAND in this instance, so a
                    // cancelled expansion makes this load report CANCELLED_LOADING even if the
                    // file was read.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means STALE, NOT_FOUND or ERROR_LOADING; the status name
                        // is sent so receivers can tell them apart.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; without
                // one it ends as ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistId = playlistToExpand.id;
                    // Each of the four ids must name a string-array resource; the default 0 is not
                    // a valid id, and getStringArray would throw Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // Checked before building, so a cancel that arrived earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources res = null;

                        if (playlistToExpand != null && (res = getResources()) != null) {
                            // Kept in the field so a cancel intent or onDestroy can stop it during
                            // addTracks or build.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the metadata so the expanded playlist keeps the original
                                // description, link, author and image.
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins over any result: the new playlist is dropped
                    // and currentPlaylist keeps the old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced, and it receives the playlist that was expanded.
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs on this same worker thread after the broadcast, so its
                            // SAVED or ERROR_SAVING status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets its own status afterwards, and a missing current playlist ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with earlier work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The superclass still queues the cancel intent, which reaches the empty ACTION_CANCEL
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Keeps the in-memory status used by broadcasts and the persisted copy read by loadStatus
        // in step.
        status = newStatus;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed, for example ERROR_EXPANDING or
        // CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when known; LOAD and SAVE errors carry the
        // filename, and EXPAND errors carry the id when a playlist existed.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the last persisted status, which may have been written by an earlier service
        // instance.
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pmStatus = loadStatus(context);

        return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pmStatus = loadStatus(context);

        // SAVING together with EXPANDING covers both ways a save can start, since EXPAND may save
        // afterwards.
        return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
    }
}
