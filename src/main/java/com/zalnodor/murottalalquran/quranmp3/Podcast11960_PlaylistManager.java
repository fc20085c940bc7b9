/*
 * IntentService that loads, expands and saves one playlist on its worker thread and reports each
 * outcome as a local broadcast. Every phase change goes through setStatus, which stores it in a
 * volatile field and also commits it to SharedPreferences. That lets the static helpers getStatus,
 * isLoading, isExpanding and isSaving answer for other components without a service instance. The
 * result of a load or expand is kept in the static currentPlaylist, and a later EXPAND or SAVE
 * intent works on it, so EXPAND and SAVE need a prior successful LOAD. CANCEL is acted on in
 * onStartCommand, ahead of the queue, by flagging the running loader or expander.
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

public class Podcast11960_PlaylistManager extends IntentService {
    /**
     * Intent actions accepted by onHandleIntent and onStartCommand; each starts with the string
     * returned by getActionPrefix.
     */
    static final String ACTION_LOAD = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.SAVE";

    /**
     * Actions of the local broadcasts that report results; a failure of any kind is sent as
     * BROADCAST_ERROR carrying STATUS_KEY.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both in incoming intents and in the outgoing broadcasts.
     */
    static final String PLAYLIST_ID_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILENAME_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
    static final String FILES_RES_ID_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String MAX_AGE_MILLISECS_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String STATUS_KEY = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * Latest phase of this instance; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy may set its state to CANCELLED
     * from the main thread while the worker thread is still reading the file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Once set by ACTION_CANCEL it stays true for the rest of this instance's life, because
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; a LOAD or EXPAND sets it, and the next
     * EXPAND or SAVE reads it.
     */
    private static Playlist currentPlaylist;

    private static final String SHARED_PREFERENCES_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    public Podcast11960_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Podcast11960_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11960_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);

        return intent;
    }

    /**
     * Reads the file and returns a playlist only when the loader neither failed nor was cancelled
     * and the age check passes; otherwise it returns null. If the loader was cancelled, the status
     * is left as LOADING here and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        PlaylistStatus status;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {

                // Taken before the file is read, so the time spent reading does not count toward
                // the playlist's age.
                long timestampNow = System.currentTimeMillis();

                playlistLoader.readFile(this, filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Check to see that the playlist isn't too old
                    final long playlistAgeMilliseconds = timestampNow - playlistLoader.timestamp;
                    // Example: now 10,000 and saved timestamp 4,000 give age 6,000, which is STALE
                    // with a max of 5,000. A negative age (timestamp in the future) is also STALE,
                    // and a max of 0 or less skips the check.
                    if(maxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before any broadcast is
                        // sent, so it already holds the playlist when receivers react.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                // Only the local variable is set in the catch blocks; setStatus after the try
                // stores it, because the successful path has already returned.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even one that
     * has since been destroyed; UNKNOWN if nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains(STATUS_PREFERENCE)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.";
    }

    /**
     * Lets other code swap in the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and goes straight to
     * ERROR_SAVING with an error broadcast; SAVED is set only after writeFile returns without an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // The error broadcast carries the filename, which may be null, and no playlist id.
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is persisted, so the static query methods always see the latest phase.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(STATUS_PREFERENCE, status);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * reads the new value.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was last set; callers set the specific error or cancel status first.
     * Null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(FILENAME_KEY, filename);
        }
        if(id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_KEY, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so a caller sees the service as busy for the whole
     * load-then-expand sequence.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because each broadcast in onHandleIntent goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any running loader and expander when the service is torn down. A loader is left alone
     * while the status is SAVING, because marking it cancelled would stop the write.
     */
    @Override
    public void onDestroy() {

        // Don't cancel the loader while the playlist is being saved,
        // otherwise it won't be saved.

        if(this.status != PlaylistStatus.SAVING) {
    		if(this.playlistLoader != null) {
    			if(this.playlistLoader.isLoading() || this.playlistLoader.isWaiting()) {
    				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    		}
        }
        // The expander is cancelled whatever the status is, as long as it is waiting or expanding.
        if(this.playlistExpander != null) {
            if(this.playlistExpander.isWaiting() || this.playlistExpander.isExpanding()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
     * EXPAND has finished and set currentPlaylist by the time the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_KEY);
                // When the extra is missing the maximum age defaults to one day in milliseconds;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // the loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // If cancelled, then don't broadcast the newly-loaded playlist

                    if(cancelled ||
                            (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                        		broadcastIntent.putExtra(FILENAME_KEY, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Sent when loadPlaylist returned null without a cancellation, so
                            // receivers can tell a stale or missing file apart from a cancel.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(STATUS_KEY, status.name());
                            broadcastIntent.putExtra(FILENAME_KEY, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String id = null;
                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                // Expansion works on the playlist left by the last LOAD or EXPAND; with none, it
                // fails with ERROR_EXPANDING and no id.
                playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = playlist.id;
                // All four resource ids must be supplied, since each one is looked up as a string
                // array below.
                final int fileNamesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);

                final String filename = intent.getStringExtra(FILENAME_KEY);
                // Example: a null filename makes the empty-string test pass, so with
                // SAVE_AFTER_EXPANDING set, savePlaylist still runs and ends in ERROR_SAVING; an
                // empty filename disables saving.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before expansion began stops here and sends the source
                // playlist's id.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if(playlist != null) {
                    final Resources resources = getResources();
                    if(resources != null) {

                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(playlistExpander != null) {

                            // The four arrays are passed to addTracks together.
                            final String[] fileNames = resources.getStringArray(fileNamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander gets a new id and title from the source; link, image,
                            // description and author are copied so the expanded playlist keeps
                            // them.
                            playlistExpander.link = playlist.link;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;

                            expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks/build is checked before success, so a partly built
                // playlist is never published.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as currentPlaylist before the
                        // broadcast, so a later SAVE writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving happens only after the EXPANDED broadcast has gone out; savePlaylist
                    // then moves the status to SAVING and SAVED or ERROR_SAVING.
                    if(saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if(ACTION_SAVE.equals(action)) {

                // Set here as well as inside savePlaylist, so the status already reads SAVING
                // before the filename is checked.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final String filename = intent.getStringExtra(FILENAME_KEY);

                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. This
     * lets CANCEL reach a load or expand that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
               // Raised before the loader and expander are flagged, so an intent still waiting in
               // the queue also sees the cancel.
               cancelled = true;
               if(playlistLoader != null) {
                   playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
               }
               if(playlistExpander != null) {
                   playlistExpander.cancel();
               }
               // Stops the service after the cancel; the CANCEL intent is still passed to super
               // and queued, where onHandleIntent ignores it.
               stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
