/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent picks the path by
 * intent action: loadPlaylist, the inline expansion, or savePlaylist. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, so the static
 * readStatus helpers can check progress from outside. Cancel intents are handled on the main
 * thread in onStartCommand, so they reach the job already running. The static currentPlaylist is
 * set by a successful load or expand and is what expand and save act on, so one of those or
 * setCurrentPlaylist must come first.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static com.zalnodor.murottalalquran.quranmp3.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11969_PlaylistManager extends IntentService {
    /**
     * Set only through setStatus. onDestroy reads it on the main thread to leave a save in
     * progress alone, which is why it is volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set to true by a cancel intent and never reset in this class, so every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each load and save and kept afterwards, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Created for each expand and not cleared afterwards. The cancel check after a load also looks
     * at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared between service instances and with callers of getCurrentPlaylist;
     * expand and save read it, and successful load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    public Podcast11969_PlaylistManager() {
        super("Podcast11969_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is delivered, so the broadcast methods use the manager without a
        // null check.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts on
        // the job the worker is running now rather than waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // Queues every intent, including a cancel, for onHandleIntent, which ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A store that is writing a save is left alone; only a load that is still loading or
        // waiting is cancelled.
        if (status != SAVING) {
            if (store != null) {
                if (store.isLoading() || store.isWaiting()) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isWaiting() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Android may pass a null intent when it restarts the service; such a call does nothing.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the maximum age defaults to 86400000 ms (24 hours);
            // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
            final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty name skips the loader entirely and reports ERROR_LOADING.
            if ((fileName != null) && !"".equals(fileName)) {
                final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSeconds);
                // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
                // even when the read finished.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(loadedPlaylist, fileName);
                }
                else {
                    // A null result without a cancel leaves the status that loadPlaylist set:
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(fileName);
                }
            }
            else {
                setStatus(ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // The static playlist is copied into a local, so a setCurrentPlaylist call during the
            // expansion does not change what is expanded.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                final String originalPlaylistID = originalPlaylist.id;
                // All four resource ids must be supplied; a missing extra yields 0, which
                // getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, so with the flag set, savePlaylist receives
                // null and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // An earlier cancel ends the expansion before any expander is built.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The field is assigned before tracks are added, so a cancel or onDestroy
                        // on the main thread can reach it during addTracks.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.link = originalPlaylist.link;
                            // The original playlist's description, image, author and link are
                            // copied onto the expander before the tracks are added, so the built
                            // playlist keeps them.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, cancellation wins over a built result.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistID);
                }
                else if (expandedPlaylist != null) {
                    // The broadcast makes the expanded playlist current before the optional save,
                    // and savePlaylist then moves the status on from EXPANDED to SAVING.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistID);
                }
            }
            else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // The save uses whatever playlist is current when this intent runs; if it is null, the
            // result is ERROR_SAVING.
            final Playlist playlistToSave = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
// Cancel actions are handled in onStartCommand()
        }
    }
    
    /**
     * Checks its inputs, wraps the playlist in a new loader and writes it. The status ends as
     * SAVED with a saved broadcast, or as ERROR_SAVING with an error broadcast; an IOException is
     * printed and falls through to the error tail.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        if ((playlistToSave == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING must be set before store is replaced, or onDestroy could mark the new store
        // CANCELLED.
        setStatus(SAVING);
        store = new Playlist.PlaylistLoader(playlistToSave);
        if (store == null) {
            return;
        }
        try {
            store.writeFile(this, fileName);
            setStatus(SAVED);
            broadcastPlaylistSaved(fileName);
            // Returning here skips the error status and broadcast below.
            return;
        }
        catch (final IOException e) {
// Fall through
            e.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Reads the file into a new loader and returns a playlist only when the status ends as FRESH;
     * every other outcome returns null with the status recording why.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSeconds) {
        Playlist newPlaylist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the playlist's age.
                final long now = System.currentTimeMillis();
                store.readFile(this, fileName);
                // After a cancel the status stays LOADING and null is returned. onHandleIntent
                // then reports CANCELLED_LOADING. A failed read sets ERROR_LOADING.
                if (store.isCancelled() || (store.isFailed())) {
                    if (store.isFailed()) setStatus(ERROR_LOADING);
                }
                else {
                    // For example, now = 1,000,000 and timestamp = 900,000 give an age of 100,000,
                    // which is fresh under the 86,400,000 default. A negative age (timestamp in
                    // the future) counts as stale, and a maximum of 0 or less turns the check off.
                    final long playlistAgeMilliSeconds = now - store.timestamp;
                    if ((maxAgeMilliSeconds > 0) && ((playlistAgeMilliSeconds < 0) || (playlistAgeMilliSeconds > maxAgeMilliSeconds))) {
// The playlist is stale
                        setStatus(STALE);
                    }
                    else {
                        newPlaylist = store.createPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    /**
     * Updates the field for this instance and the preference that readStatus uses.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            // In this class, only saveStatus writes this key, and it always writes an enum name,
            // so valueOf can parse it.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, UNKNOWN.name()));
        }
        return status;
    }
    
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus from other
                // components sees the new value.
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast11969_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String fileName) {
        if (loadedPlaylist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent, so receivers that call
        // getCurrentPlaylist get this one.
        setCurrentPlaylist(loadedPlaylist);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
        // loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The reason travels as the current status name; the file name and playlist id are added only
     * when non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == SAVING || status == EXPANDING;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so senders and receivers must use these
     * constants, not build the keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private SharedPreferences file that holds the status.
     */
    private static final String MANAGER_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check, so any readable file loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
