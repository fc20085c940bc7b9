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
 * IntentService: onHandleIntent runs queued intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Podcast11970_PlaylistManager extends IntentService 
{
    /**
     * Also the SharedPreferences file name under which the last status is persisted, so getStatus
     * must read this same name.
     */
    private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11970.PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.";

    /**
     * Action: load an existing playlist. Must include parameter
     * EXTRA_FILENAME; may include EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
    /**
     * Action: expand a previously loaded playlist. Must include
     * parameters EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID; may
     * include parameters EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME.
     */
    public static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
    /**
     * Action: save a previously loaded (and possibly expanded)
     * playlist. Must include parameter EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
    /**
     * Action: cancel any outstanding playlist manager services,
     * i.e. stop loading or expanding.
     */
    public static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";

    /**
     * Broadcast intent: playlist successfully loaded. Includes extras
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast intent: playlist load failed. Includes EXTRA_STATUS
     * and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast intent: playlist successfully saved. Includes extra
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast intent: playlist successfully expanded. Includes extra
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast intent: error loading, expanding or saving a playlist;
     * includes EXTRA_STATUS and, when known, EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";

    /**
     * Sent with ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE, and included
     * in some broadcasts; contents: local path and filename of the playlist.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Included in broadcasts; contents: a playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Sent with ACTION_LOAD; contents: playlist's maximum age in milliseconds
     * (zero for any age).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Sent with ACTION_EXPAND; contents: ID of a string array resource
     * of talk file paths and names.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Sent with ACTION_EXPAND; contents: ID of a string array resource
     * of talk titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Sent with ACTION_EXPAND; contents: ID of a string array resource
     * of talk descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Sent with ACTION_EXPAND; contents: ID of a string array resource
     * of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Sent with ACTION_EXPAND. If its contents are true and EXTRA_FILENAME
     * is not empty, the expanded playlist is saved to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Included in error and "not loaded" broadcasts; contents: the
     * name of the current PlaylistStatus.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread writes it and main-thread callbacks read it.
     */
    private volatile PlaylistStatus status;

    /**
     * Once set by ACTION_CANCEL it stays true for this instance, so any later ACTION_LOAD or
     * ACTION_EXPAND on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by load and save: savePlaylist reassigns it, so during a save it holds the saving
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a stopped service for as long as the process lives; set by a
     * successful load or expand, or by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Podcast11970_PlaylistManager()
    {
        super("Podcast11970_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /*
          Don't interrupt a save in progress:
        */
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isLoading() || playlistFile.isWaiting()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isWaiting()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();

        /* ACTION_LOAD: load a playlist from EXTRA_FILENAME, rejecting it if it is
           older than EXTRA_MAX_AGE_MILLISECS (one day by default; zero for any age).
           Broadcasts BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or
           BROADCAST_ERROR.
        */
        if (ACTION_LOAD.equals(action))
        {
            Playlist playlist = null;
            String filename;
            long maxAgeMillis;
            /*
              Make sure we have all the parts:
            */
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms = 24 * 60 * 60 * 1000, one day; newLoadIntent passes 0 to accept any
            // age.
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) 
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // filename may be null here; broadcastError then omits EXTRA_FILENAME.
                broadcastError(filename, null);
            }
            else
            {
                /*
                  Load the playlist from local storage.
                */
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation checked after loading: a cancel from onStartCommand during the load
                // wins over a successful result.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                    (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        /*
                          Broadcast the local playlist's ID
                        */
                        if (playlist != null)
                        {
                            Intent ii = new Intent();
                            ii.setAction(BROADCAST_PLAYLIST_LOADED);
                            ii.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch it through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            ii.putExtra(EXTRA_FILENAME, filename);
                            ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(ii);
                        }
                    }
                    else
                    {
                        Intent ii = new Intent();
                        ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        ii.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        ii.putExtra(EXTRA_STATUS, status.name());
                        ii.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(ii);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        /* 
           ACTION_EXPAND: build a new playlist from the loaded playlist and the string
           array resources given by EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
           EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID, then broadcast
           BROADCAST_PLAYLIST_EXPANDED. If EXTRA_SAVE_AFTER_EXPANDING is true and
           EXTRA_FILENAME is not empty, the expanded playlist is then saved to that file.
        */
        else if (ACTION_EXPAND.equals(action))
        {
            Playlist sourcePlaylist;
            Playlist expandedPlaylist = null;
            Resources resources;
            // A missing extra stays 0, and getStringArray(0) throws Resources.NotFoundException.
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;

            setStatus(PlaylistStatus.EXPANDING);
            /* 
               The source is the currently loaded playlist.
            */
            sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                String filename;
                boolean saveAfterExpanding;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist == null || 
                    (resources = getResources()) == null)
                {
                    expandedPlaylist = null;
                }
                else 
                {
                    /*
                      Expand the source resource. 
                    */
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) 
                    {
                        String[] sources, titles, descriptions, trackTypes;
                        sources = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        /*
                          Copy the source playlist's details to the expander:
                        */
                        expander.link = sourcePlaylist.link;
                        expander.author = sourcePlaylist.author;
                        expander.description = sourcePlaylist.description;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expandedPlaylist = expander.addTracks(sources, titles, descriptions, 
                                                           trackTypes).build();
                    }
                }
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                /*
                  Broadcast the expanded source playlist's ID
                */
                else
                {
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, before loadedPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent ii = new Intent();
                            ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            ii.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            ii.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(ii);
                        }
                        // Saving runs after the expanded broadcast, so receivers get the new ID
                        // before BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        /*
                          Broadcast the source playlist's ID so observers can tell what was going on
                        */
                        broadcastError(null, sourcePlaylist.id);
                    }
                }
            }
        }
        /*
          ACTION_SAVE: save the loaded playlist to EXTRA_FILENAME.
        */
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // A null loadedPlaylist or missing filename ends in ERROR_SAVING and BROADCAST_ERROR.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        /*
          ACTION_CANCEL: cancel a current loader.
        */
        else if (ACTION_CANCEL.equals(action))
        {
            /*
              Nothing to do here; onStartCommand has already handled it.
            */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here, on the main thread before the intent is queued, because the worker thread
        // may still be busy with a load or expand that must be stopped; the queued CANCEL intent
        // then does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
      Build an ACTION_LOAD intent for the given file that accepts a playlist of any age.
    */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11970_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
      Load a playlist from local storage, unless it is older than maxAgeMillis.
    */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist ret = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) 
        {
            try 
            {
                // Time is taken before loading, so the time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                playlistFile.readFile(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed())
                {
                    /*
                      Cancelled or failed: return null.
                    */
                    if (playlistFile.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = now - playlistFile.timestamp;
                    // maxAgeMillis of 0 or less accepts any age. A negative age (timestamp in the
                    // future) counts as stale. Example: maxAgeMillis 86400000 and a file saved 25
                    // hours ago gives age 90000000, so STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        ret = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } 
            catch (FileNotFoundException fnfe) 
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    
    /*
      Record the status and persist it to SharedPreferences.
    */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // Callers rely on this order: broadcastError reads status, so setStatus must come before
        // it.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /* 
       Get the status persisted in SharedPreferences.
    */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
        {
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
                                                                   PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /* 
       So callers can directly set the loaded playlist.
    */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /*
      Send broadcast BROADCAST_ERROR. Extras EXTRA_FILENAME and
      EXTRA_PLAYLIST_ID are sometimes included, as well as 
      EXTRA_STATUS.
    */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = null;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /*
      Save the playlist to local storage.
    */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Reassigning playlistFile lets onDestroy see that a save is in progress.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) 
            {
                return;
            }
            try 
            {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below, which only an IOException reaches.
                return;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
      Send broadcast BROADCAST_PLAYLIST_SAVED. Extras EXTRA_FILENAME is included.
    */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = null;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
      Returns true if we are waiting for expansion to finish.
    */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted status, so it works from any component; a status left as EXPANDING
        // stays until the next setStatus, even across process restarts.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
      Returns true if we are waiting for a load/expand cycle to finish.
    */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
            final PlaylistStatus status = getStatus(context);

            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
      Returns true if we are waiting for a save/expand cycle to finish.
    */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
            final PlaylistStatus status = getStatus(context);

            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
      Return the loaded playlist object.
    */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /*
      Return the prefix of this service's actions and broadcasts.
    */
    public static String getPrefix()
    {
        return PREFS_PREFIX;
    }
}
