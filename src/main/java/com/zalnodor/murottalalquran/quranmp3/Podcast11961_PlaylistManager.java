/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action. A load reads a file through Playlist.PlaylistLoader. An
 * expand builds a fuller playlist from four string-array resources with Playlist.PlaylistExpander.
 * A save writes the current playlist back to a file. The static currentPlaylist is shared between
 * requests: a successful load or expand replaces it, and expand and save read it, so those two
 * need a prior load or setCurrentPlaylist. Each status change is stored in private
 * SharedPreferences for the static checks, results go out through LocalBroadcastManager, and a
 * CANCEL intent is acted on in onStartCommand on the calling thread.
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

public class Podcast11961_PlaylistManager extends IntentService
{
  /**
   * Loader of the request in progress; volatile because onStartCommand and onDestroy set its state
   * to CANCELLED from the main thread while the worker thread is reading or writing with it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  
  /**
   * Expander of the current EXPAND request; volatile for the same reason, since onStartCommand and
   * onDestroy call cancel on it from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set only by a CANCEL intent in onStartCommand and not reset in this class; load checks it
   * after reading and expand checks it before building.
   */
  private volatile boolean cancelled;
  
  /**
   * Last status passed to setStatus; ERROR and PLAYLIST_NOT_LOADED broadcasts report its name, and
   * onDestroy leaves the loader running while it is SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Obtained in onCreate, which runs before any intent is handled, so every broadcast path can use
   * it.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so it outlives each service instance and is read by callers through getCurrentPlaylist
   * as well as by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  
  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the 86400000
   * ms (24 hour) default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.LOAD", null, context, Podcast11961_PlaylistManager.class);
    loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  public Podcast11961_PlaylistManager()
  {
    super("Podcast11961_PlaylistManager");
  }
  
  /**
   * Returns the built playlist or null; on null the stored status (STALE, NOT_FOUND or
   * ERROR_LOADING) says why, and a success also passes the playlist to
   * AudioService.onPlaylistLoaded.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try
      {
        long age = System.currentTimeMillis();
        playlistStore.readFile(this, fileName);
        if ((!playlistStore.isCancelled()) && (!playlistStore.isFailed()))
        {
          // Now was taken before the read, so this leaves milliseconds since the file's timestamp;
          // e.g. now 100000 and timestamp 40000 give age 60000, which is STALE under a max age of
          // 50000.
          age -= playlistStore.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = playlistStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled read reaches here with no status change and returns null; onHandleIntent
        // then sees isCancelled and reports CANCELLED_LOADING.
        if (playlistStore.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status last persisted by setStatus, so it works from any context even with no
   * running instance; UNKNOWN when nothing is stored, and a stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * Shared prefix of this service's action and broadcast names; the extra keys use a different
   * prefix.
   */
  public static String getActionPrefix()
  {
    return "com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.";
  }
  
  /**
   * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty name fails before any write; otherwise the status goes
   * SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast
   * when writeFile throws.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore != null) {
      try
      {
        playlistStore.writeFile(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
      }
    }
  }
  
  /**
   * Keeps the field and the stored copy in step so the static checks see every transition made by
   * any request.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(savedIntent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is already
        // current when the broadcast that follows a setStatus call is received.
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is the field's current value, so callers set the status first; the file name
   * and playlist id extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Like the two checks beside it, this reads the persisted status rather than the instance field,
   * so it can be asked without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * The loader is left alone during SAVING so a write in progress can finish; a loading or waiting
   * loader is marked CANCELLED, and a busy expander is cancelled whatever the status.
   */
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING) {
      if ((playlistStore != null) && ((playlistStore.isLoading()) || (playlistStore.isWaiting()))) {
        playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isExpanding()) || (expander.isWaiting()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService hands intents to this method one at a time in the order they were started; a
   * null intent is ignored.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so isLoadingOrExpanding is true for the
      // whole request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the read because CANCEL arrives on the main thread meanwhile; a cancelled
      // load sends ERROR with CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
      if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before sending so receivers calling getCurrentPlaylist get
          // the new playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached after STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells receivers which
      // one.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        // The four extras must name string-array resources; a missing one gives id 0, which is not
        // a valid resource id, so getStringArray throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name still passes this test, and savePlaylist then ends with ERROR_SAVING;
        // only an empty name or an unset flag skips the save.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL that arrived before this point stops the request without building anything.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the current playlist's id and title, and the other metadata
            // is copied in before tracks are added so the built playlist keeps it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = expander;
              playlistExpander.author = playlist.author;
              playlistExpander.link = playlist.link;
              playlistExpander.imageUrl = playlist.imageUrl;
              playlistExpander.description = playlist.description;
              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Checked after building because CANCEL or onDestroy can cancel the expander from the main
        // thread while tracks are being added.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the playlist as it was before expansion, while currentPlaylist
          // becomes the expanded one.
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // Saves the expanded playlist, so the status moves on from EXPANDED to SAVED or
            // ERROR_SAVING.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // No current playlist means nothing to expand, so the ERROR broadcast carries no playlist
      // id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is stored before savePlaylist checks its arguments; that method then sets SAVING
      // again or replaces it with ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.CANCEL".equals(action);
  }
  
  /**
   * CANCEL is acted on here, before it is queued, since onHandleIntent would only reach it after
   * the running request ends; the intent is still passed to super and queued like any other.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stops the service, which runs onDestroy and its cancellation of any busy loader or
      // expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
