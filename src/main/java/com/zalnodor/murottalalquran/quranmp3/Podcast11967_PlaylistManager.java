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
 * Handles load, expand, save and cancel requests, one intent at a time on the IntentService worker
 * thread. Results go out as local broadcasts, and the last status is kept in shared preferences so
 * other components can read it through readStatus.
 */
public class Podcast11967_PlaylistManager extends IntentService {

	/**
	 * Also used as the name of the shared preferences file that holds the status.
	 */
	private static final String PACKAGE_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    // The extras use a prefix without "Podcast11967".
    private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded playlist outlives a single service instance; ACTION_EXPAND and
     * ACTION_SAVE work on whatever is stored here.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a cancel arrives every later intent handled by this instance
     * takes the cancelled path.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the age check in loadPlaylist. The one-day default applies only
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename){
        // Construct an intent that will load the playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11967_PlaylistManager.class);

        // Add the filename as an extra to the intent.
        intent.putExtra(EXTRA_FILENAME, filename);

        // Add the playlist's age limit as an extra to the intent.
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);

        return intent;
    }

    public Podcast11967_PlaylistManager(){
        super("Podcast11967_PlaylistManager");
    }

	@Override
	public void onCreate(){
        super.onCreate();

        // Create a broadcaster so that we can broadcast status when it
        // changes.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone, so a write in progress is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy(){
        // Cancel any active file load or download.
        if(this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.isLoading()
                || this.playlistStore.isWaiting())){
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel any active playlist expansion.
        if(this.playlistExpander != null
                && (this.playlistExpander.isExpanding()
                || this.playlistExpander.isWaiting())){
            this.playlistExpander.cancel();
        }

        super.onDestroy();
	}

    /**
     * IntentService queues intents and handles them one at a time, so a cancel would otherwise
     * wait behind the running load. Handling it here on the main thread reaches the active loader
     * and expander at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // If playlist loading is cancelled.
        if(intent != null
                && ACTION_CANCEL.equals(intent.getAction())){

            // Indicate that the process has been cancelled.
            this.cancelled = true;

            // Cancel any active file load or download.
            if(this.playlistStore != null){
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // Cancel any active playlist expansion.
            if(this.playlistExpander != null){
                this.playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent){

        if(intent != null){
            String action = intent.getAction();

            // If the action is for a load.
            if(ACTION_LOAD.equals(action)){
                Playlist playlist;

                // Set the load status.
                this.setStatus(PlaylistStatus.LOADING);

                // Get the filename as an extra for the intent.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the playlist's age limit from the extra in the intent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        DEFAULT_MAX_AGE_MILLIS);

                // If a filename was specified.
                if(filename != null && ! "".equals(filename)){

                    // Load the playlist.
                    playlist = loadPlaylist(filename, maxAge);

                    // If the cancelled flag is set or the loader or expander
                    // was cancelled.
                    if(this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())){
                                // Broadcast that the playlist load is
                                // cancelled.
                                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                // Cancellation is reported through ACTION_ERROR; receivers tell it
                                // apart from a failure by the STATUS extra.
                                this.broadcastError(filename, null);
                    } else {

                        // If the playlist was loaded.
                        if(playlist != null){
                            // loadPlaylist returns non-null only after setting FRESH.
                            this.broadcastLoaded(playlist, filename);
                        } else {

                            // Broadcast that the playlist was not loaded.
                            Intent broadcastIntent = new Intent();
                            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {

                    // Indicate that loading the playlist failed.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty filename fails without any read being attempted.
                    this.broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)){

                // Set the expander status.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                String playlistID = null;

                // Get the playlist to expand.
                Playlist playlist = loadedPlaylist;
                // The static is read once into a local, so a later setLoadedPlaylist does not
                // change the playlist mid-expansion.
                if(playlist != null){
                    playlistID = playlist.id;
                } else {

                    // Indicate that expanding the playlist failed.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Get the resource IDs of the track arrays.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the filename for the extra from the intent.
                String extra = EXTRA_FILENAME;
                String filename = intent.getStringExtra(extra);

                // Indicate whether the expanded playlist should be saved after
                //   expanding.
                extra = EXTRA_SAVE_AFTER_EXPANDING;
                boolean saveAfterExpanding = false;
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if(!"".equals(filename)){
                    saveAfterExpanding = intent.getBooleanExtra(extra, false);
                }

                // If the cancelled flag is set.
                if(this.cancelled){

                    // Broadcast that the playlist expansion is cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;

                } else {

                    // If the playlist is loaded.
                    Resources resources = null;
                    if(playlist != null && (resources = getResources()) != null){
                        // Stored in the field so onStartCommand and onDestroy can cancel it from
                        // the main thread.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        // If the expander was created.
                        if(this.playlistExpander != null) {
                            // Each of the four extras must name a string-array resource. The
                            // default 0 names none, and getStringArray throws
                            // Resources.NotFoundException for it.
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }

                    }
                }

                // If the expander was cancelled.
                if(this.playlistExpander != null && this.playlistExpander.isCancelled()){

                    // Broadcast that the playlist expansion is cancelled.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                } else {

                    // If the playlist was expanded.
                    if(expandedPlaylist != null){

                        // Indicate that the expansion process has completed.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist that was expanded to the audio
                        //   service.
                        AudioService.onPlaylistExpanded(playlist);

                        // If the playlist was expanded.
                        if(expandedPlaylist != null){

                            // Broadcast that the playlist was expanded.
                            this.broadcastExpanded(expandedPlaylist);
                        }

                        // If we should save the expanded file.
                        if(saveAfterExpanding){

                            // Save the expanded playlist to filename.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {

                        // Indicate that expanding the playlist failed.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
            } else if(ACTION_SAVE.equals(action)){

                // Set the save status.
                this.setStatus(PlaylistStatus.SAVING);

                // Get the filename to save the playlist to.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist to the specified filename.
                savePlaylist(loadedPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The trailing dot lets callers append a name such as "action.LOAD" directly.
     */
    public static String getPackagePrefix(){
        // Return the package prefix.
        return PACKAGE_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist){

        // Store the loaded Playlist in playlist manager.
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist(){

        return loadedPlaylist;
    }

    /**
     * Reads the status written by setStatus, so code outside the service can check progress
     * without binding to it.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper){

        // Initialize the status to indicate it is initialized but no load
        // or expand has been performed.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the shared preferences of the playlist manager.
        SharedPreferences settings = wrapper.getSharedPreferences(
                PACKAGE_PREFIX, MODE_PRIVATE);

        // If the shared preferences exists and hold a status.
        if(settings != null && settings.contains(STATUS_KEY)){
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);

        // If the expander is running.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These reflect the last persisted status, not whether the service is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);

        // If the loader or expander are running.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);

        // If the playlist is being saved or expanded.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null unless the status ends as FRESH; on every other outcome the reason is left in
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();

        if(this.playlistStore != null){
            long timeFromPlaylistLoad;

            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // the other order the compiler rejects the unreachable catch.
            try {
                // Taken before the read, so the age is measured from when loading began.
                long startTime = System.currentTimeMillis();
                this.playlistStore.readFile(this, filename);

                // If the load was neither cancelled nor failed.
                if(!this.playlistStore.isCancelled()
                        && ! this.playlistStore.isFailed()){
                    // Example: a start of 1,000,000,000 and a stored timestamp of 999,000,000 give
                    // 1,000,000 ms, well within the one-day limit of 86,400,000.
                    timeFromPlaylistLoad = startTime
                            - this.playlistStore.timestamp;

                    // If a maximum age was given.
                    if(maxAge > 0){

                        // A negative age means the stored timestamp is later than the start time,
                        // and that also counts as stale.
                        if(timeFromPlaylistLoad < 0
                                || timeFromPlaylistLoad > maxAge){
                            this.setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // Get the loaded playlist as a Playlist structure.
                    playlist = this.playlistStore.createPlaylist(this);

                    // Indicate that the loader was successful.
                    this.setStatus(PlaylistStatus.FRESH);

                    // Pass the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                } else if(this.playlistStore.isFailed()){
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfe){

                // Indicate that the playlist file was not found.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe){
                ioe.printStackTrace();

                // Indicate that there was an error loading the playlist data.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        // If the playlist and filename were specified.
        if(playlist != null && filename != null
                && ! "".equals(filename)){

            // Indicate that the playlist is being saved.
            this.setStatus(PlaylistStatus.SAVING);

            // Create the playlist loader using the playlist that was
            //   modified.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if(this.playlistStore == null){
                return;
            }

            try {

                // Write the playlist to the file.
                this.playlistStore.writeFile(this, filename);

                // Indicate that the save was successful.
                this.setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved.
                this.broadcastSaved(filename);
                // Returning here skips the failure report below.
                return;
            } catch(IOException ioe){
                ioe.printStackTrace();
            }
        }

        // Indicate that the save failed.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy the same; callers must set the status
     * before any broadcast that carries it.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        this.writeStatus(STATUS_KEY, status);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the file name matches readStatus so both use the same
     * preferences.
     */
    private void writeStatus(String key, PlaylistStatus status){

        // Get the named shared preferences.
        SharedPreferences settings = getSharedPreferences(
                PACKAGE_PREFIX, MODE_PRIVATE);

        // If the preferences object exists.
        if(settings != null){

            // Get an editor.
            SharedPreferences.Editor editor = settings.edit();

            // If the editor exists.
            if(editor != null){

                // Store the status under the key.
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the status is on disk before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename){

        // Broadcast that the playlist was saved.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra takes the current status, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlistID){

        // Broadcast that a playlist manager error occurred.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                status.name());

        // If the filename was specified.
        if(filename != null){
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }

        // If the playlist ID was specified.
        if(playlistID != null){
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The playlist is stored before the broadcast goes out, so a receiver calling
     * getLoadedPlaylist gets this one.
     */
    private void broadcastLoaded(Playlist playlist, String filename){

        // Broadcast that the playlist load is done.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the loaded Playlist in playlist manager.
        setLoadedPlaylist(playlist);

        intent.putExtra(EXTRA_FILENAME,
                filename);
        intent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces the loaded playlist with the expanded one, so a later save or expand works on the
     * expanded version.
     */
    private void broadcastExpanded(Playlist expandedPlaylist){

        // Broadcast that the playlist was expanded.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Store the expanded Playlist in playlist manager.
        setLoadedPlaylist(expandedPlaylist);

        intent.putExtra(EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }
}
