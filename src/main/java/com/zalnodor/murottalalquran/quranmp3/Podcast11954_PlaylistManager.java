/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time. Callers build a load intent with createLoadIntent, and onHandleIntent
 * dispatches on the action. Each step records a PlaylistStatus through setStatus, which updates
 * the volatile field and also commits it to a private SharedPreferences file that readStatus and
 * the is* helpers read from other components. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The static currentPlaylist links the steps: a successful
 * load sets it, expand reads and replaces it, and save writes it, while cancel is acted on in
 * onStartCommand on the main thread.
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

public class Podcast11954_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast names; without its trailing dot it is also the
     * name of the SharedPreferences file that holds the status.
     */
    private static final String PACKAGE_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use their own prefix, which differs from PACKAGE_PREFIX, so receivers must
     * read them with these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * Key under which the latest status name is stored in the preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so later intents handled by the same instance also see it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current request are kept so that onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * A process-wide playlist shared by all intents: a load sets it, expand reads and replaces it,
     * and save writes it; setCurrentPlaylist and getCurrentPlaylist also reach it.
     */
    private static Playlist currentPlaylist;

    public Podcast11954_PlaylistManager() {
        super("Podcast11954_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11954_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads filename with a new PlaylistLoader and returns the playlist, or null when the file is
     * stale, missing or unreadable, or the loader was cancelled; the outcome is left in status,
     * which onHandleIntent then puts into its broadcast.
     */
    private Playlist loadPlaylist(String filename, long cloudPlaylistMaxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now, age;
            try {
                // now is taken before reading, so the time spent reading the file is not counted
                // in its age.
                now = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a max age of 86400000 with a timestamp 2 days old gives an age of
                    // 172800000, above the limit, so the file is STALE; a timestamp in the future
                    // gives a negative age and also counts as stale.
                    age = (now - loader.timestamp);
                    // if maximum age was passed as argument, then validate the age of this playlist
                    // otherwise it is assumed to be NOT stale
                    if (cloudPlaylistMaxAge > 0 && (age < 0 || age > cloudPlaylistMaxAge)) {
                        // playlist is stale, return null
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    // Only a fresh file is turned into a playlist, and AudioService is told about
                    // it before onHandleIntent broadcasts it.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of PLAYLIST_NOT_LOADED can tell the two apart by the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename through a PlaylistLoader wrapped around it. Success sets SAVED
     * and broadcasts PLAYLIST_SAVED, while a null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the save did not return early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Reads the persisted status, so any component with a context can ask; true when the last
     * written status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; a stored value must be the name of a
     * PlaylistStatus constant because valueOf parses it.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = activity.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every status change goes through here, so the in-memory field used in broadcasts and the
     * persisted copy read by readStatus stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, which is why callers set the specific failure
     * status first; filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get handle to the local broadcast manager
        // (this will be used by this IntentService to send out local broadcasts)
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled only when no save is in progress, so a save is allowed to finish
     * writing; an active expander is cancelled in any case.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Runs on the worker thread one intent at a time, so load, expand and save never overlap; each
     * branch first sets a starting status so that readStatus shows the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // always puts 0, which turns the check off.
                final long cloudPlaylistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, cloudPlaylistMaxAge);

                    // Cancellation wins over any result: even a playlist that did load is dropped
                    // and reported as CANCELLED_LOADING, and an expander cancelled during an
                    // earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intnt = new Intent();
                            intnt.setAction(PLAYLIST_LOADED);
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast so that receivers can
                            // fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intnt.putExtra(EXTRA_FILENAME, filename);
                            intnt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intnt);
                        }
                    } else {
                        Intent intnt = new Intent();
                        intnt.setAction(PLAYLIST_NOT_LOADED);
                        intnt.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        intnt.putExtra(EXTRA_STATUS, status.name());
                        intnt.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intnt);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in currentPlaylist; if
                // there is none, it reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist source = currentPlaylist;
                Playlist target = null;
                if (source != null) {
                    String playlistId = source.id;
                    String filename = null;
                    Resources resources = null;

                    // The four resource ids name string arrays, which are read as parallel lists
                    // of file, title, description and track type for addTracks; each extra
                    // defaults to 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // persist needs SAVE_AFTER_EXPANDING to be true and a filename that is not
                    // empty; savePlaylist itself turns down a null name.
                    boolean persist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (source != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the source's id, title, link,
                                // description, author and image URL.
                                expander.link = source.link;
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                target = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, because onStartCommand may cancel the expander while
                    // addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (target != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded target.
                        AudioService.onPlaylistExpanded(source);
                        if (target != null) {
                            Intent intnt = new Intent();
                            intnt.setAction(PLAYLIST_EXPANDED);
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source before the broadcast, so a
                            // later save or expand uses it.
                            currentPlaylist = target;
                            intnt.putExtra(EXTRA_PLAYLIST_ID, target.id);

                            broadcastManager.sendBroadcast(intnt);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR, and the final
                        // status becomes SAVED or ERROR_SAVING.
                        if (persist) savePlaylist(target, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker; the cancel intent is still passed on and
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // Asks the service to stop; when onDestroy runs, it also cancels any loader or
            // expander that is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
