/*
 * Shows a list of audio tracks and lets the user play, stream, download, rewind, delete or share
 * each one, from a context menu or from the transport buttons. The Playlist is built straight from
 * string-array resources, or, when it is expandable, requested from the playlist-manager service.
 * That service answers with local broadcasts and hands the result over through its shared static
 * playlist slot. onStart binds an audio playback service and an audio cache service and registers
 * four local receivers, and onStop undoes all of it, so the service references are normally null
 * while the screen is stopped. Once the services connect, a background CacheSyncTask brings each
 * track's cache record into line with the files on disk and with playback, and the list is redrawn
 * when anything changed. Track details are fetched by background tasks behind a progress dialog
 * and shown in a second managed dialog whose texts are saved across recreation.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast11951 extends    AndromoActivity
                     implements View.OnClickListener,
                                PlaylistAdapter.EpisodeClickListener,
                                PlaylistAdapter.ContextMenuListener
{
   /**
    * Hands the base activity the string-array resource of class names it uses for parent
    * navigation.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * A single static checker shared by every instance; isParentReachable asks it with the key
    * "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * -1 marks the theme color as not yet resolved; onCreate reads it from the theme once, and it
    * is later passed when building the fallback share text.
    */
   int themeColor = -1;

   /**
    * IDs of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
    * track-info view and the indeterminate progress dialog shown while info loads. They share
    * numeric values with the permission request codes below, but dialog IDs and request codes are
    * separate spaces.
    */
   private static final int dialogTrackInfo = 2;
   private static final int dialogGetInfo = 3;

   /**
    * Track whose info is being fetched. It is set before showDialog(dialogGetInfo) and read in
    * onPrepareDialog. It is cleared when the result is shown or the fetch is cancelled, and it is
    * saved in the instance state so that the fetch starts again after recreation.
    */
   AudioItem pendingInfoItem;

   /**
    * Request codes for the storage permission request; each one also names the sound slot to set,
    * so onRequestPermissionsResult maps the code straight back to a RingtoneManager type.
    */
   private static final int READ_EXTERNAL_STORAGE_RINGTONE = 1;
   private static final int READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
   private static final int READ_EXTERNAL_STORAGE_ALARM = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult checks for it.
    */
   private static final int MODIFY_SYSTEM_SETTINGS = 50;
   /**
    * Sound slot and list position kept while a permission dialog or the settings screen is open.
    * -1 in either means nothing is pending, and each way out of the flow resets both.
    */
   private int pendingRingtoneType = -1;
   private int pendingPosition = -1;

   /**
    * Read from PodcastPreferences each time the activity starts.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Static, so every instance shares it; it gates the download entries of the item context menu.
    */
   private static boolean showDownloadOptions = true;

   /**
    * Created once and reused by setRepeatMode, so a new message replaces the text of the toast
    * already on screen instead of queuing more toasts.
    */
   private Toast toast = null;

   private int lastSeekPosition = -536870913;
   private int lastDuration     = -536870913;
   private SeekBar seekBar;
   private TextView currentTimeView;
   /**
    * trackTitleView is looked up lazily in setTrackTitle and dropped in playTrack and onStop, so
    * the next call finds it again. statusText keeps the last title text and goes into the instance
    * state.
    */
   private TextView trackTitleView;
   private String statusText;

   /**
    * serviceBound becomes true only in onServiceConnected. serviceBindRequested keeps onStart from
    * binding a second time while a bind is still in flight. The cache pair below follows the same
    * rule.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean configChanging;

   /**
    * Taken from the service binders; null until the connection is made. onStop clears
    * audioCacheService after unbinding, while audioService is kept until onDestroy.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private PlaylistSource cacheSource;
   private CacheSyncTask cacheSyncTask;

   /**
    * Running info fetch; the progress dialog's cancel listener or onDestroy cancels it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last live stream whose info fetch returned null. isNewBadHtml compares against it
    * so the same stream is not fetched again. Volatile because it is written from the fetch
    * callback.
    */
   volatile String lastBadHtml;
   /**
    * True while the info dialog is open; it survives recreation and makes onCreate load the saved
    * playlist with a max age of 0.
    */
   boolean showingTrackInfo;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Process-local broadcast bus; all four receivers are registered on it in onStart and
    * unregistered in onStop.
    */
   private LocalBroadcastManager localBroadcasts;

   /**
    * Each receiver field is non-null exactly while it is registered; onStart creates one only when
    * its field is null, so repeated starts do not register twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Gate the set-ringtone, set-notification and set-alarm cases of onContextItemSelected; all
    * three start false.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   /**
    * Refresh toolbar action whose expanded action view serves as a spinner. It is null before the
    * menu is built or when the menu has no refresh item.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
    * it is saved in the instance state.
    */
   private boolean progressPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
    * playlists.
    */
   private boolean needRefresh;
   /**
    * Current playlist. It is built from resources, replaced by the manager's shared playlist after
    * a load or expansion, or swapped for the service's own instance when both describe the same
    * playlist.
    */
   private Playlist playlist;
   private boolean playlistExpandable;
   /**
    * Track index taken from the launching intent, -1 for none. It is played once the service
    * connects or the adapter is set up, then reset so that it fires only once.
    */
   private int autoPlayTrack = -1;
   /**
    * Request to play track 0 once the service is ready; cleared after use.
    */
   private boolean autoPlayFirst;
   /**
    * Last swatch color reported for the toolbar; white reports are ignored.
    */
   private int toolbarColor;

   /**
    * shareEnabled adds a share entry to every row's context menu; showShareItem keeps the share
    * action in the toolbar.
    */
   private boolean shareEnabled = true;
   private boolean showShareItem = true;

   private boolean timeVisible = false;
   /**
    * Runnable driven by BlinkTimer. Each call shows or hides the current-time text and then flips
    * timeVisible, so successive ticks alternate. It does nothing until the time view has been
    * looked up.
    */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
   {
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   // Updates the seek bar and time text while audio is playing
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // getPosition reports -1 when there is no position; in that case the bar still
               // receives the value and the text falls back to 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatTime(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               // Reposts itself on the seek bar once a second only while playing, so the loop
               // stops on its own when playback pauses or stops.
               if (audioService.isPlaying())
                  seekBar.postDelayed(Podcast11951.this.progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the dialog's
    * ScrollView, onPrepareDialog applies it again, and each newly shown track resets it to 0.
    */
   int trackInfoScrollY;

   /**
    * Created with the activity on the main thread, so runnables posted to it touch dialogs on the
    * UI thread even when a fetch callback arrives elsewhere.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation captured at the end of onCreate; it stays -1 if no display is available.
    */
   private int initialRotation = -1;

   /**
    * Sets up the list, restores track-info and spinner state from a saved bundle, and chooses how
    * to get the playlist. It either waits for a manager operation already running, asks the
    * manager to load the saved copy, or builds the list straight from resources. Services are not
    * bound here; onStart does that, so auto-play has to wait for the connection.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcasts = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast11951_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved only once; -1 marks it unset.
      if (themeColor == -1)
         themeColor = ActivityUtils.getThemeColor(this);

      // True when an info dialog was open or an info fetch was pending; further down this gives
      // the playlist load a max age of 0 instead of a day.
      boolean showingMetadata = false;
      if (savedInstanceState != null)
      {
         showingMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingMetadata;
         // Key spelling must match the one used in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch counts as showing metadata, so onPrepareDialog can restart it once the
         // dialog is shown again.
         if (pendingInfoItem != null)
            showingMetadata = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts the saved status text back into the title view.
         if (statusText != null)
            setTrackTitle(statusText);
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Only a fresh launch reads the auto-play extra. After recreation the saved state is used
      // instead, so a rotation does not start the track again.
      if ((intent != null) && (savedInstanceState == null))
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // While the manager is already loading or expanding, no new request is sent, because its
      // broadcast will deliver the playlist. A fresh start still works out whether the playlist is
      // expandable, and needRefresh follows that so the refresh item appears.
      if (Podcast11951_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
            playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Podcast11951_track_types, R.array.Podcast11951_track_files);
         // Only an expansion shows the spinner; a plain load does not.
         if (Podcast11951_PlaylistManager.isExpanding(this))
            showRefreshSpinner();
      }
      else
      {
         // Load the track listing
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11951_track_types, R.array.Podcast11951_track_files);
         // Expandable playlists are loaded by the manager service from the saved JSON file, and
         // the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age is 0 while
         // track info is involved, and 86400000 ms, which is 24 hours, otherwise.
         if (playlistExpandable)
         {
            // load expandable playlist
            long maxAge = (showingTrackInfo || showingMetadata) ? 0L : 86400000L;
            // Keeps the refresh action in the toolbar for expandable playlists.
            needRefresh = true;
            loadPlaylistIfStale(maxAge);
         }
         else
         {
            // A non-expandable playlist is built at once from the four string arrays. It uses
            // manual expansion, repeat off and the Episode activity as its detail screen, and it
            // is shown without any service round trip.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // refreshPlaylist uses the same playlist id.
            builder.playlistId = "Podcast11951/podcast_playlist_10";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                                                             R.array.Podcast11951_track_files,
                                                                             R.array.Podcast11951_track_titles,
                                                                             R.array.Podcast11951_track_descriptions,
                                                                             R.array.Podcast11951_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
            resourceBuilder.shuffleMode = currentPlayOrder();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11951_Episode";
            playlist = resourceBuilder.build();

            // Attaches the adapter now. The audio service is still unbound, so setupAdapter skips
            // auto-play here and onServiceConnected handles it.
            setupAdapter();
         }
      }

      // Initialize media volume capability
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load/refresh ads
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // Fills the content ad area; onDelayedAdLoad repeats the same call.
      AdLoader.loadContentAd(this, layout);

      // Initialize rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The rotation is recorded only when a display is available.
      if (display != null)
         initialRotation = display.getRotation();
   }

   /**
    * Asks the playlist-manager service to load the saved playlist file, passing the max age in
    * milliseconds. The result arrives later through PlaylistManagerReceiver, not as a return
    * value.
    */
   private void loadPlaylistIfStale(long maxAge)
   {
      Intent service = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.action.LOAD", null, this, Podcast11951_PlaylistManager.class);
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11951_playlist.json");
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(service);
   }

   /**
    * On connect, takes the service from the binder and lines up the two playlists. A service with
    * an empty or missing playlist receives this one. A service that already holds the same
    * playlist lends its instance to the activity and the adapter, so both follow one state. A
    * service holding a different playlist is left alone. A cache sync and any pending auto-play
    * follow, and the menu is rebuilt so go-to-current-track can appear.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      // Called when the connection with the service is established
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            {
               audioService.setPlaylist(playlist);
               // 2 is the player type that this screen passes in every play and start intent it
               // sends.
               audioService.playerType = 2;
               audioService.setActive(true);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
               // Adopts the service's instance so the current index and state seen by the list
               // follow playback.
               playlist = servicePlaylist;
               audioService.playerType = 2;
               audioService.setActive(true);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }

            startCacheSync();

            // An explicit track wins over autoPlayFirst; both requests are cleared so they fire
            // only once.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         supportInvalidateOptionsMenu();
      }

      // Called when the connection with the service disconnects unexpectedly
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag changes; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Opens the episode detail screen for the tapped row. The playlist travels through the
    * manager's shared static slot rather than in the intent, and the launch waits until
    * AdLoader.showThen runs its callback. Negative positions are ignored.
    */
   @Override
   public void onEpisodeClick(int position)
   {
      if (position < 0)
         return;

      Intent intent = new Intent(this, com.zalnodor.murottalalquran.quranmp3.Podcast11951_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast11951_PlaylistManager.setSharedPlaylist(playlist);
      AdLoader.showThen(this, new AdLoadCallback(this, intent));
   }

   /**
    * Builds the menu for one row. The item id is the row position and the group id is the action,
    * which is the pair onContextItemSelected switches on. Remote items not yet cached get
    * download, cancel, stream and transport entries chosen from their cache status. Other items
    * get play, pause, stop, rewind and delete chosen from the playlist's playback state. With the
    * cache service unbound, only share is added.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
            menu.setHeaderTitle(item.title);
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (audioCacheService != null)
         {
            // Remote item with no cached copy: the entries depend on its download status.
            if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri))
            {
               // item can be downloaded and is not cached yet
               if (showDownloadOptions)
               {
                  boolean canDownload = canDownload(audioCacheService, item.uri);

                  if (canDownload)
                  {
                     // Download-and-play is hidden while the item is already streaming, but plain
                     // download stays available.
                     if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                     menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                  }
               }

               // Cancel appears only while the status is DOWNLOADING, not while the item is merely
               // queued.
               if (isDownloading(audioCacheService, item.uri))
                  menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

               // Stream appears unless the item is already streaming, downloading, downloaded or
               // playing.
               if (canStream(audioCacheService, item.uri))
                  menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);

               // The row counts as playing only when the service holds this same playlist and this
               // row is its current index.
               boolean isPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

               if (isPlaying && audioService.isPlaying())
                  menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
               // Stop and rewind need the row to be playing or paused. For any other row, a saved
               // cache position above 0 still offers rewind.
               if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
               {
                  menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                  if ((audioService != null) && (audioService.getPosition() > 0))
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
               else if (audioCacheService.getCacheIndex(item.uri) > 0)
                  menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
            else
            {
               // The same test as above, but the branch below reads the playlist's own state
               // field, which replacePlaylist copies from the service.
               boolean isPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

               AudioService.PlaybackState state = playlist.state;
               // Play shows unless this row is the current one and is actively playing; so a
               // paused current row offers both play and stop.
               if (!isPlaying || (state != AudioService.PlaybackState.Playing))
                  menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
               if (isPlaying)
               {
                  if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                     menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);

                  if (state != AudioService.PlaybackState.Stopped)
                     menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                  if ((audioService != null) && (audioService.getPosition() > 0))
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
               else
               {
                  // Not playing this file
                  if (audioCacheService.getCacheIndex(item.uri) > 0)
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }

               // Delete appears only when a cached file exists for the uri.
               if ((item != null) && audioCacheService.isFileCached(item.uri))
                  menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
         }

         // Share is offered for every valid row while enabled, whatever its cache state.
         if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   /**
    * Routes a context-menu choice using the group id as the action and the item id as the row
    * position, the encoding chosen in onCreateItemContextMenu. An id of -1 or an unknown group
    * falls through to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();

      if (position == -1)
         return super.onContextItemSelected(item);

      Intent intent;
      boolean handled = true;
      switch (item.getGroupId())
      {
         // Groups 1 to 3 first make sure system settings may be written, then check storage
         // permission. The request code doubles as the sound slot, so the later callbacks know
         // which sound to set.
         case 1: // Set Ringtone
         {
            if (canSetRingtone)
            {
               if (canWriteSettings())
                  applySoundWithPermission(READ_EXTERNAL_STORAGE_RINGTONE, position);
               else
                  requestSettingsPermission(READ_EXTERNAL_STORAGE_RINGTONE, position);
            }
         }
         break;

         case 2: // Set Notification Sound
         {
            if (canSetNotificationSound)
            {
               if (canWriteSettings())
                  applySoundWithPermission(READ_EXTERNAL_STORAGE_NOTIFICATION, position);
               else
                  requestSettingsPermission(READ_EXTERNAL_STORAGE_NOTIFICATION, position);
            }
         }
         break;

         case 3: // Set Alarm Sound
         {
            if (canSetAlarmSound)
            {
               if (canWriteSettings())
                  applySoundWithPermission(READ_EXTERNAL_STORAGE_ALARM, position);
               else
                  requestSettingsPermission(READ_EXTERNAL_STORAGE_ALARM, position);
            }
         }
         break;

         case 4: // Share
         {
            if (shareEnabled)
            {
               // intent stays null on any failure, so after the toast nothing is launched.
               intent = null;
               if (playlist != null)
               {
                  AudioItem playitem = playlist.getItem(position);
                  if (playitem != null)
                  {
                     String message = describeTrack(playitem);
                     if (message.length() == 0)
                        message = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (intent != null)
                  startActivity(intent);
            }
         }
         break;

         // Group 6 only parks the item and shows the progress dialog; onPrepareDialog then starts
         // the fetch for pendingInfoItem.
         case 6: // Track info
         {
            if (playlist != null)
            {
               AudioItem playitem = playlist.getItem(position);
               if (playitem != null)
               {
                  pendingInfoItem = playitem;
                  showDialog(dialogGetInfo);
               }
            }
         }
         break;

         // Download and play. A PendingIntent that plays this row is given to the cache service as
         // its autoplay intent. It is passed by direct call when the service is bound, or inside a
         // DOWNLOAD intent that starts the service otherwise. Local items and live streams are
         // skipped.
         case 11: // Download and play
         {
            boolean createdService = false;

            if (playlist != null)
            {
               AudioItem playitem = playlist.getItem(position);
               if ((playitem != null) && playitem.isRemote() && !playitem.type.isLiveStream())
               {
                  // A fresh request code per download keeps each PendingIntent distinct, so one
                  // download's play intent does not replace another's.
                  int requestCode = RequestCodes.next();
                  PendingIntent completeIntent = buildPlayPendingIntent(this, playlist, position, playitem.title, requestCode);
                  if (completeIntent != null)
                  {
                     if (audioCacheService != null)
                        audioCacheService.startDownloadWithOptions(playitem.uri, false, true, completeIntent);
                     else
                     {
                        intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", playitem.uri);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", completeIntent);
                        startService(intent);
                     }

                     createdService = true;
                  }
                  else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }

            if (createdService)
            {
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         break;

         // Plain download: the same two routes as above, but with autoplay off and no completion
         // intent.
         case 12: // Download
         {
            if (playlist != null)
            {
               AudioItem playitem = playlist.getItem(position);
               if ((playitem != null) && playitem.isRemote() && !playitem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                     audioCacheService.startDownload(playitem.uri, false);
                  else
                  {
                     intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", playitem.uri);
                     intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
         }
         break;

         // Cancelling needs the bound cache service; there is no intent route for it.
         case 13: // Cancel download
         {
            if ((playlist != null) && (audioCacheService != null))
            {
               AudioItem playitem = playlist.getItem(position);
               if (playitem != null)
                  audioCacheService.cancelDownload(playitem.uri);
            }
         }
         break;

         // Stream and play both go through playTrack, which resumes from the cache's saved
         // position when there is one.
         case 14: // Stream
         case 15: // Play
         {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
         }
         break;

         // Pause and stop act only when this row is the service's current track. The command goes
         // to the service as a started intent using the service's own action string.
         case 16: // Pause
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isPlaying && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
         }
         break;

         case 17: // Stop
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isPlaying && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
         }
         break;

         // Rewind seeks to 0 when this row is playing, and clears the saved cache position to 0
         // whenever the cache service is bound. It then redraws the list so the progress markers
         // update.
         case 18: // Rewind
         {
            boolean changedCache = false;

            // Nothing happens while the audio service is unbound, even for a row that is not
            // playing.
            if ((audioService != null) && (playlist != null))
            {
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isPlaying && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setCacheSize(playlist.getUri(position), 0);
                  changedCache = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setCacheSize(playlist.getUri(position), 0);
                  changedCache = true;
               }

               if (changedCache)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
         }
         break;

         // Delete goes to the bound cache service directly, or as a DELETE intent that starts it;
         // the DELETED broadcast later shows a toast for rows of this list.
         case 19: // Delete
         {
            if (playlist != null)
            {
               AudioItem playitem = playlist.getItem(position);
               if (playitem != null)
               {
                  if (audioCacheService != null)
                     audioCacheService.deleteCached(playitem.uri);
                  else
                  {
                     intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", playitem.uri);
                     startService(intent);
                  }
               }
            }
         }
         break;

         default:
            handled = false;
      }

      return (handled) ? true : super.onContextItemSelected(item);
   }

   /**
    * True only with a bound cache service and a status other than STREAMING, DOWNLOADING,
    * DOWNLOADED or PLAYING; a QUEUED or NONE item can therefore be streamed.
    */
   private static boolean canStream(AudioCacheService cacheService, String uri)
   {
      boolean result = false;
      if (cacheService != null)
      {
         CacheItem.CacheStatus status = cacheService.getStatus(uri);
         result = (status != CacheItem.CacheStatus.STREAMING) &&
                  (status != CacheItem.CacheStatus.DOWNLOADING) &&
                  (status != CacheItem.CacheStatus.DOWNLOADED) &&
                  (status != CacheItem.CacheStatus.PLAYING);
      }
      return result;
   }

   /**
    * Same shape as canStream, except that QUEUED blocks a download while STREAMING allows one, so
    * a track being streamed can still be downloaded.
    */
   private static boolean canDownload(AudioCacheService cacheService, String uri)
   {
      boolean result = false;
      if (cacheService != null)
      {
         CacheItem.CacheStatus status = cacheService.getStatus(uri);
         result = (status != CacheItem.CacheStatus.QUEUED) &&
            (status != CacheItem.CacheStatus.DOWNLOADING) &&
            (status != CacheItem.CacheStatus.DOWNLOADED) &&
            (status != CacheItem.CacheStatus.PLAYING);
      }
      return result;
   }

   /**
    * False whenever the cache service is unbound.
    */
   private static boolean isDownloading(AudioCacheService cacheService, String uri)
   {
      return (cacheService != null) && (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
   }

   /**
    * Wraps the play intent in a service PendingIntent with no flags. Callers pass a new request
    * code each time so that separate intents stay distinct.
    */
   static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position,
                                               String description, int requestCode)
   {
      return PendingIntent.getService(context, requestCode,
                                      buildPlayIntent(context, playlist, position, description), 0);
   }

   /**
    * Builds the service intent that plays one row. It carries the track index, player type 2, the
    * playlist id when there is a playlist, the manager's action prefix and an optional title. It
    * also nests a PendingIntent that asks the manager to load the saved playlist file.
    */
   private static Intent buildPlayIntent(Context context, Playlist playlist, int position,
                                         String description)
   {
      Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", position);
      intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
      if (playlist != null)
         intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
      intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11951_PlaylistManager.getActionPrefix());
      // An empty title is left out rather than sent.
      if ((description != null) && !description.isEmpty())
         intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", description);
      Intent loadIntent = Podcast11951_PlaylistManager.createLoadIntent(context, "Podcast11951_playlist.json");
      // Its own request code keeps this nested load intent separate from other pending intents.
      PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
      intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
      return intent;
   }

   /**
    * Builds share text in the shape "Title (Artist, Album, Date) uri", wrapped in the listening_to
    * string, and leaves out any empty part. For example, title "Track 1" with album "Vol 1" and no
    * artist or date gives "Track 1 (Vol 1) " followed by the uri. With no title only the uri is
    * used, and a null item gives an empty description.
    */
   private String describeTrack(AudioItem audioItem)
   {
      String description = "";
      if (audioItem != null)
      {
         String title = audioItem.title;
         if ((title != null) && (title.length() > 0))
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);
            // Without artist, album or date, the heading is the bare title with no parentheses.
            String heading = title;
            if (hasArtist || hasAlbum || hasDate)
            {
               heading = title + " (";
               if (hasArtist)
               {
                  heading += artist;
                  if (hasAlbum)
                     heading += ", " + album;
                  if (hasDate)
                  {
                     Date dateTime = DateParser.parse(date);
                     heading += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                  }
               }
               else if (hasAlbum)
               {
                  heading += album;
                  if (hasDate)
                  {
                     Date dateTime = DateParser.parse(date);
                     heading += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                  }
               }
               else if (hasDate)
               {
                  Date dateTime = DateParser.parse(date);
                  // With only a date there is nothing before it, so no comma is added.
                  heading += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
               }
               heading += ")";
            }

            // The heading always starts with the non-empty title, so a space always separates it
            // from the uri.
            if (heading.length() > 0)
               heading += " ";
            description = heading + audioItem.uri;
         }
         else
         {
            String fileName = audioItem.uri;
            if ((fileName != null) && (fileName.length() > 0))
               description = audioItem.uri;
         }
      }

      // Always wrapped in the listening_to string, even when the description is empty.
      return getString(R.string.listening_to, description);
   }

   /**
    * Second stage of setting a sound, reached once write-settings access is granted; it checks
    * WRITE_EXTERNAL_STORAGE. Without that permission it parks the slot and position and asks for
    * it, after a rationale dialog when the platform suggests one, and onRequestPermissionsResult
    * finishes the job. With the permission it calls setAsSound at once and clears the parked
    * values.
    */
   private void applySoundWithPermission(int ringtoneType, int position)
   {
      pendingRingtoneType = ringtoneType;
      pendingPosition = position;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionRationale(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The parked slot is the request code, so the result callback knows
                           // which sound to set.
                           ActivityCompat.requestPermissions(Podcast11951.this,
                                                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                             pendingRingtoneType);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                           // fall through
                        default:
                        {
                           // Declining, or any other button, drops the parked request.
                           pendingRingtoneType = -1;
                           pendingPosition = -1;
                        }
                        break;
                     }
                  }
               },
                                    new DialogInterface.OnCancelListener()
                                    {
                                       public void onCancel(DialogInterface dialog)
                                       {
                                          pendingRingtoneType = -1;
                                          pendingPosition = -1;
                                       }
                                    });
         }
         else
         {
            ActivityCompat.requestPermissions(Podcast11951.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         }
         // Returns without clearing, so the parked values survive until the permission callback.
         return;
      }

      switch (ringtoneType)
      {
         case READ_EXTERNAL_STORAGE_RINGTONE:
         {
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
         }
         break;

         case READ_EXTERNAL_STORAGE_NOTIFICATION:
         {
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

         case READ_EXTERNAL_STORAGE_ALARM:
         {
            setAsSound(position, RingtoneManager.TYPE_ALARM);
         }
         break;
      }

      pendingRingtoneType = -1;
      pendingPosition = -1;
   }

   /**
    * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by its
    * which argument; dismissing by back or outside touch goes to the cancel listener.
    */
   private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener,
                                        DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(rationale);

      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);

      builder.setOnCancelListener(cancelListener);

      Dialog dialog = builder.create();
      dialog.show();
   }

   /**
    * True when the uri is non-null and differs from the last stream whose info fetch failed. A
    * stream that failed before is answered with empty info instead of another fetch.
    */
   private boolean isNewBadHtml(String html)
   {
      return (html != null) && (!html.equals(lastBadHtml));
   }

   /**
    * First stage of setting a sound when write-settings access is missing. It parks the request
    * and explains the need. On OK it opens the system write-settings screen for this app's
    * package, and onActivityResult continues with applySoundWithPermission if access was granted.
    */
   private void requestSettingsPermission(final int ringtoneType, final int position)
   {
      pendingRingtoneType = ringtoneType;
      pendingPosition = position;
      showPermissionRationale(getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                  startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS);
               }
               break;

               case DialogInterface.BUTTON_NEGATIVE:
                  // fall through
               default:
               {
                  pendingRingtoneType = -1;
                  pendingPosition = -1;
               }
               break;
            }
         }
      },
                              new DialogInterface.OnCancelListener()
                              {
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    pendingRingtoneType = -1;
                                    pendingPosition = -1;
                                 }
                              });
   }

   /**
    * Texts shown by the info dialog. fillTrackInfo fills them, and they are saved and restored
    * with the instance state so the dialog can be rebuilt after rotation; a null or empty text
    * hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState reuse it to fill the
    * fields and read the scroll offset.
    */
   private View trackInfoView;

   /**
    * Records the text in statusText first, so it survives recreation even when the view is not
    * found; the view is looked up once and cached.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Looks the time view up lazily and caches it, so the blink runnable can use it too.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Plays one row through the service. It marks the row current in the playlist, hands the
    * playlist to the service, and sends a play intent with the index and, when the cache has one,
    * the saved position to seek to. Nothing is sent when the adapter has no item at that row or
    * audioService is null.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter, so without an adapter nothing plays.
      AudioItem playitem = (adapter != null) ? adapter.getItem(position) : null;
      if ((playitem != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);

         Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         service.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", position);
         if (audioCacheService != null)
         {
            int savePosition = audioCacheService.getCacheIndex(playitem.uri);
            // Zero is a valid resume point; only a negative value means there is no saved
            // position.
            if (savePosition >= 0)
               service.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", savePosition);
         }
         startService(service);

         // Drops the cached title view so the next setTrackTitle looks it up again.
         trackTitleView = null;

         // If the connection dropped while the service reference remained, the same play intent is
         // used to bind again.
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Compares with the literal value of Environment.MEDIA_MOUNTED.
    */
   private static boolean isStorageMounted()
   {
      return ("mounted".equals(Environment.getExternalStorageState()));
   }

   /**
    * Final stage of setting a sound. It checks for mounted storage, a valid row and a non-live
    * item, then hands the item, the playlist folder and the RingtoneManager type to
    * SetRingtoneService. Each failed check shows its own toast.
    */
   private void setAsSound(int position, int ringtoneType)
   {
      if (isStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               else
               {
                  // Only a ringtone needs a phone radio; notification and alarm sounds can be set
                  // on any device.
                  if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
                  else
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
    * IllegalArgumentException, so callers must pass one of the three types.
    */
   private String soundTypeName(int type)
   {
      int resId;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(resId);
   }

   /**
    * Lower-cases the fixed prefix, giving "podcast_event".
    */
   private static String getEventName()
   {
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Applies the mode to the service and to the activity's playlist and stores its enum name under
    * REPEAT_MODE in a private preferences file. A message, when given, is shown in the reused
    * toast; the menu items pass null and stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;

      SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            // commit writes synchronously on the calling thread and returns only when the value is
            // stored.
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         // A single toast is kept and its text replaced, so rapid repeat toggles update one
         // message instead of queuing several.
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Builds the info dialog texts. With real stream info, the title gains the current song after a
    * blank line, and a block lists online status, current and unique listeners, peak, max and
    * bitrate. Otherwise only the item title is used. For example, title "Live" with song "Song A"
    * becomes "Live", a blank line, then "Song A". Artist, album and year are always emptied here,
    * so those sections stay hidden.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String shoutcast;
      if ((info != null) && (info != ShoutcastInfo.empty()))
      {
         String newline = System.getProperty("line.separator");
         trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
         // A status of 0 reads as offline and any other value as online.
         shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                     getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline +
                     getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
                     getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
                     getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Called from a fetch callback. It clears the task and pending item at once, then on the UI
    * thread replaces the progress dialog with the info dialog, starting at scroll 0.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(dialogGetInfo);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(dialogTrackInfo);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Reacts to playback broadcasts, but only while the service holds this playlist. State changes
    * redraw the list, position changes move the seek bar and time text, and errors replace the
    * title text with the message.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts about any other playlist are ignored.
         if (!isPlayingThisPlaylist())
            return;

         if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
            intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

            // A redraw lets each row show the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.formatTime(position));
            }
         }
         else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
         {
            // The error text stays in statusText and survives recreation.
            String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
         }
      }
   }

   /**
    * False while the service is unbound or there is no playlist.
    */
   private boolean isPlayingThisPlaylist()
   {
      return (audioService != null) && (playlist != null) &&
             playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Reacts to cache broadcasts. Status changes redraw the list, a delete of a uri in this list
    * shows a toast, a finished load of either cache file triggers a resync and a redraw, and an
    * error with a non-empty message is toasted.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
             "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
               playlist.indexOfUri(fromUri);
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0))
            {
               // The toast appears only for uris that belong to this playlist.
               if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                  Toast.makeText(Podcast11951.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
            if (filename != null)
            {
               // Either the shared cache file or this screen's own file counts; these are the two
               // files named in switchFile and preloadFile.
               if (filename.equals("audio_cache.dat") ||
                   filename.equals("Podcast11951_cache.dat"))
               {
                  startCacheSync();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
         {
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
            if ((message != null) && (message.length() > 0))
               Toast.makeText(Podcast11951.this, message, Toast.LENGTH_LONG).show();
         }
      }
   }

   /**
    * Starts a new task on every call, since an AsyncTask can run only once. The field keeps only
    * the latest task, which onStop cancels.
    */
   private void startCacheSync()
   {
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
         cacheSyncTask.execute();
   }

   /**
    * Checks that the path the cache service builds from the file name exists on disk; a null or
    * empty name counts as missing.
    */
   private boolean cachedFileExists(AudioCacheService cacheService, String fileName)
   {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
             (new File(cacheService.getFilePath(fileName))).exists();
   }

   /**
    * Reconciles the cache records of every playlist track with the files on disk and with what the
    * audio service is doing. It runs on a background thread and keeps its own reference to
    * audioCacheService, since onStop only asks it to cancel before clearing the field.
    * isCancelled() is checked on every iteration so a cancelled run stops early. The result says
    * whether any record changed, so the list is redrawn only when needed.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      @Override
      protected Boolean doInBackground(Void... params)
      {
         boolean changed = false;
         final AudioCacheService audioCacheService = Podcast11951.this.audioCacheService;

         if ((playlist != null) && (audioCacheService != null))
         {
            // Without available storage every cached file counts as missing, so auto-save marks
            // are dropped and downloaded records fall back to NONE.
            boolean canSave = StorageUtils.isStorageAvailable();
            // QUEUED items are started only when the download queue is enabled.
            boolean canDownload = StorageUtils.isDownloadQueueEnabled();

            if (audioService != null)
            {
               boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service plays another playlist, the comparison is against an empty item,
               // so no row is treated as current.
               AudioItem currentItem = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
               int playlistTracks = playlist.size();
               for (int i = 0; (i < playlistTracks) && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isPlayingCurrent = item.isSameAs(currentItem);
                     if (audioCacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // A record marked auto-save loses the mark when its file is gone.
                        if (cacheItem.autoSave)
                        {
                           boolean exists = canSave && cachedFileExists(audioCacheService, cacheItem.fileName);
                           if (!exists)
                           {
                              audioCacheService.setAutoSave(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                           // A downloaded record without the mark gains it if the file exists, or
                           // falls back to NONE if not; either way it counts as a change.
                           boolean exists = canSave && cachedFileExists(audioCacheService, cacheItem.fileName);
                           if (exists)
                              audioCacheService.setAutoSave(uri, true);
                           else
                              audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                           changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // Queued remote, non-live items are handed to the download queue.
                        if (canDownload && (status == CacheItem.CacheStatus.QUEUED))
                        {
                           if (item.isRemote() && !item.type.isLiveStream())
                              audioCacheService.startDownload(item.uri, false);
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                        {
                           // A PLAYING or STREAMING mark on any row other than the service's
                           // current track is lowered to STOPPED.
                           if (!isPlayingPlaylist || !isPlayingCurrent)
                           {
                              audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current track's record is set from the live service state. When the
                     // service is neither playing nor paused, continue skips the update and the
                     // change flag.
                     if (isPlayingPlaylist && isPlayingCurrent)
                     {
                        CacheItem.CacheStatus status;
                        // STREAMING or PLAYING depends on whether the service streams the item or
                        // plays a local copy.
                        if (audioService.isPlaying())
                           status = (audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        else if (audioService.isPaused())
                           status = CacheItem.CacheStatus.PAUSED;
                        else
                           continue;
                        audioCacheService.setStatus(uri, status);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the file checks run, and rows whose records need
               // no change are skipped with continue, so they do not set the change flag.
               int playlistTracks = playlist.size();
               for (int i = 0; (i < playlistTracks) && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (audioCacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        boolean exists;
                        if (cacheItem.autoSave)
                        {
                           exists = canSave && cachedFileExists(audioCacheService, cacheItem.fileName);
                           if (!exists)
                              audioCacheService.setAutoSave(uri, false);
                           else
                              continue;
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                           exists = canSave && cachedFileExists(audioCacheService, cacheItem.fileName);
                           if (exists)
                              audioCacheService.setAutoSave(uri, true);
                           else
                              audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        else
                           continue;
                        changed = true;
                     }
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Boolean changed)
      {
         // A cancelled task or an unchanged set of records leaves the list as it is.
         if (!isCancelled() && changed && (recyclerView != null))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * On connect, takes the cache service, points it at the shared cache file and preloads this
    * screen's file, reactivates the audio service if it holds this playlist, gives the adapter the
    * cache as its source, and starts a sync. An unexpected disconnect only removes the adapter's
    * source.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;

         // The file chosen here is the one named again in onStart and matched in the LOADED
         // broadcast.
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.preloadFile("Podcast11951_cache.dat");

         if ((audioService != null) && (playlist != null))
         {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
               audioService.setActive(true);
         }

         // The adapter reads cache status through this source to draw each row.
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setCacheSource(audioCacheService);

         startCacheSync();
      }

      // audioCacheService keeps its reference here; onStop clears it after unbinding.
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheSource = null;

         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setCacheSource((PlaylistSource)null);
      }
   };

   /**
    * Moves the service onto a new instance of the playlist. If the service holds a different
    * playlist, nothing changes. If it holds an earlier copy of the same playlist, the current
    * index is carried over and the service's state is copied. An empty service simply receives the
    * new list.
    */
   private void replacePlaylist(Playlist newPlaylist)
   {
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.getDefaults();
            // When the service's list equals the activity's, only the state is copied and the
            // index is left as it is.
            if (!servicePlaylist.isEqualTo((Object) playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // The old index is kept while it still points at the item the service plays.
               // Otherwise the item is looked up again in the new list; for example, an old index
               // of 3 that no longer matches, with the playing item at 5 in the new list, becomes
               // 5.
               int index = servicePlaylist.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     // Falls back to matching by uri when the item itself is not found.
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     index = -1;
               }
               // -1 or an out-of-range index leaves the new list's current index unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new list takes over the service's playback state, which the context menu reads.
            newPlaylist.state = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * Takes the manager's replies. A loaded or expanded playlist is taken from the shared static
    * slot, given this screen's repeat and shuffle modes, and handed to the service and to the
    * adapter; a loaded one is also saved again. When no saved playlist could be loaded, an
    * expansion from resources is started. An expansion, or an error while expanding, hides the
    * spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before playlist is replaced, while the comparison is still against the old
            // list; a service with no playlist also counts.
            boolean serviceIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = playlistRepeatMode();
            Playlist.ShuffleMode playOrder = currentPlayOrder();

            // The manager hands over the result through this static slot rather than in the
            // broadcast.
            Playlist loadedPlaylist = Podcast11951_PlaylistManager.getSharedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playOrder;

               replacePlaylist(playlist);

               setupAdapter();
               // Writes the list back so the saved copy carries the modes just applied.
               savePlaylist();

               // Repeats the hand-over for a service that held the old list or none.
               if (serviceIsPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy, so the playlist is rebuilt by expansion.
            refreshPlaylist();
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean serviceIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = playlistRepeatMode();
            Playlist.ShuffleMode playOrder = currentPlayOrder();

            Playlist loadedPlaylist = Podcast11951_PlaylistManager.getSharedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playOrder;

               replacePlaylist(playlist);

               setupAdapter();

               if (serviceIsPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }

            // Hidden whether or not a playlist came back.
            hideRefreshSpinner();
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else
         if ("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshSpinner();
                  }
                  break;

                  default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Collapses the refresh action view and clears any pending spinner request.
    */
   private void hideRefreshSpinner()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      progressPending = false;
   }

   /**
    * Expands the refresh action as a spinner. Before the menu exists it only sets progressPending,
    * and onCreateOptionsMenu expands it later.
    */
   private void showRefreshSpinner()
   {
      progressPending = (refreshMenuItem == null);
      if (refreshMenuItem != null)
         MenuItemCompat.expandActionView(refreshMenuItem);
   }

   /**
    * Asks the manager to write the current playlist to the JSON file.
    */
   private void savePlaylist()
   {
      Intent service = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.action.SAVE", null, this, Podcast11951_PlaylistManager.class);
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11951_playlist.json");
      // Put in the shared slot before the service is started.
      Podcast11951_PlaylistManager.setSharedPlaylist(playlist);
      startService(service);
   }

   /**
    * Repeat mode given to every playlist taken from the manager. It is always OFF, so a loaded or
    * expanded list does not keep a repeat mode chosen earlier.
    */
   private static Playlist.RepeatMode playlistRepeatMode()
   {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Shuffle mode given to built, loaded and expanded playlists; the result is SEQUENTIAL.
    */
   private Playlist.ShuffleMode currentPlayOrder()
   {
      Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      if (playOrder == null)
      {
         if (playlist != null)
            playOrder = playlist.shuffleMode;
         else if (audioService != null)
            playOrder = audioService.getShuffleMode();
         else
            playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return playOrder;
   }

   /**
    * Creates the list adapter once; later calls only swap in the playlist and cache source. It
    * then restores the saved scroll position and, when the service is bound, carries out a pending
    * auto-play.
    */
   private void setupAdapter()
   {
      if (recyclerView == null)
         return;

      // The adapter gets this activity as click and context-menu listener, so taps arrive in
      // onEpisodeClick and onCreateItemContextMenu.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                                                     R.layout.podcast_list_row_podcast11951));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null)
               adapter.setCacheSource(audioCacheService);
         }
      }

      // Restored on every setup, including after a reload or expansion.
      restoreScrollPosition();

      if ((playlist != null) && (audioService != null))
      {
         if (autoPlayTrack >= 0)
         {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so an ongoing session on this list is not restarted. The request is
            // dropped either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            // Without a request for the first track, nothing else is done.
            if (!autoPlayFirst)
               return;
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
               playTrack(0);
         }
         autoPlayFirst = false;
      }
   }

   /**
    * Reads listIndex from the activity's private preferences; 0 when nothing was saved.
    */
   private void restoreScrollPosition()
   {
      // restore previous saved settings
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int savePosition = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(savePosition);
      }
   }

   /**
    * Saves the first fully visible row, the playback state name and the current index. It is
    * called from onPause and before a manual refresh.
    */
   private void saveScrollPosition()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         // Falls back to 0 when no row is fully visible, for example while the list is empty.
         if (position == RecyclerView.NO_POSITION)
            position = 0;

         SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if (settings != null)
         {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);

               if (playlist != null)
               {
                  // The state enum is stored by name.
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Binds the audio service, and starts and binds the cache service. Each is guarded by its bound
    * and requested flags, so a second start while a bind is pending does nothing. A cache that is
    * still bound is just pointed back at this screen's files. The four receivers are then
    * registered on the local bus.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Read again on every start, so a change made in the preferences screen applies on return.
      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
      // finishes the setup.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;

         // Bind to the service
         Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested)
      {
         cacheBindRequested = true;
         Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // Started as well as bound, so the cache service keeps running after onStop unbinds it.
         startService(serviceIntent);
         // BIND_IMPORTANT raises the service's priority to match this screen's.
         bindService(serviceIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
      }
      else if (cacheBound && (audioCacheService != null))
      {
         // Selects this screen's cache files again while the connection is still up.
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.preloadFile("Podcast11951_cache.dat");
      }

      // Register broadcast receivers
      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
         // Each filter adds the default category alongside its actions.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null)
            localBroadcasts.registerReceiver(cacheReceiver, filter);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcasts.registerReceiver(audioServiceReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcasts.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcasts.registerReceiver(playlistReceiver, filter);
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Coming back from the background refreshes an expandable playlist. An already expanded one is
    * expanded again, and a saved one is reloaded if it is older than 86400000 ms, which is 24
    * hours.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Non-expandable playlists come from resources and need no refresh.
      if (playlistExpandable)
      {
         AdLoader.onActivityRestart();

         PlaylistStatus status = Podcast11951_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            refreshPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylistIfStale(86400000L);
      }
   }

   /**
    * Asks the manager to expand the playlist from the four resource arrays and then save it. A
    * fresh base playlist with this screen's id and modes is placed in the shared slot first, then
    * the service is started and the spinner shown; PLAYLIST_EXPANDED or an expansion error hides
    * it again.
    */
   private void refreshPlaylist()
   {
      Intent service = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11951.PlaylistManager.action.EXPAND", null,
                                  getApplicationContext(), Podcast11951_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.playlistId = "Podcast11951/podcast_playlist_10";
      builder.expandMode = Playlist.ExpandMode.MANUAL;
      builder.shuffleMode = currentPlayOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11951_Episode";
      // The base playlist goes into the slot before the service starts.
      Podcast11951_PlaylistManager.setSharedPlaylist(builder.build());
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11951_track_files);
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11951_track_titles);
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11951_track_descriptions);
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11951_track_types);
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11951_playlist.json");
      // Tells the manager to write the expanded list to the JSON file afterwards.
      service.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(service);

      showRefreshSpinner();
   }

   /**
    * Saves everything onCreate reads back: the pending info item, the failed stream uri, whether
    * the info dialog is open and its scroll offset, its texts, the spinner and refresh flags,
    * expandability and the status text. The keys must match the ones onCreate reads.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise the
      // last stored value is kept but not written.
      if (showingTrackInfo && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that the activity is being recreated for a configuration change; onPause resets the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the scroll position on every pause, so it survives rotation and process loss.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveScrollPosition();

      configChanging = false;
   }

   /**
    * Tears down in order. It saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the sync task, and unbinds the audio service. It then detaches the cache
    * from the adapter, asks the cache service to save, unbinds it and drops the reference, and
    * finally unregisters the receivers.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // Skipped while the manager is busy, since its own save follows the expansion.
      if (playlistExpandable &&
          (!Podcast11951_PlaylistManager.isSavingOrExpanding(this)))
         savePlaylist();

      // The task keeps its own copy of the cache reference, so cancelling before the field is
      // cleared below lets a running pass stop early.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Clearing both flags lets the next onStart bind again.
      if (serviceBound)
      {
         // Detach our existing connection.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
         adapter.setCacheSource((PlaylistSource)null);

      // Runs before the reference is cleared below, so the bound instance is passed when there is
      // one.
      AudioCacheService.requestSave(this, audioCacheService);

      if (cacheBound)
      {
         // Detach our existing connection.
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBindRequested = false;
         // The reference is dropped so code running while the screen is stopped treats the cache
         // as unbound.
         audioCacheService = null;
      }

      // Unregister broadcast receivers
      if (cacheReceiver != null)
      {
         localBroadcasts.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcasts.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcasts.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcasts.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Views are looked up again after the next start.
      trackTitleView = null;

      seekBar = null;

      hideRefreshSpinner();
   }

   /**
    * Cancels an info fetch that is still running and drops the pending item and the service
    * reference.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * White swatches are ignored, so toolbarColor keeps its previous value.
    */
   @Override
   protected void onToolbarSwatchReady(int deviceColor, int mainPhotoColor)
   {
      if (deviceColor != Color.WHITE)
         toolbarColor = deviceColor;
   }

   /**
    * Handles the transport buttons. Play hands this playlist to the service and plays its current
    * index, or 0 without a playlist. Previous and next go to the service only while it holds this
    * playlist; otherwise they just move the list's own current index and redraw. The repeat
    * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      // A null view maps to id 0, which matches no case.
      switch ((view != null) ? view.getId() : 0)
      {
         case R.id.play:
         {
            // Play replaces whatever playlist the service held with this one.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;

               Intent intent = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         break;

         case R.id.pause:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

         case R.id.prev:
         {
            // Commands go to the service only when it plays this list, so the buttons cannot skip
            // another screen's playlist.
            if (isPlayingThisPlaylist())
            {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // Moves only the highlighted row; nothing starts playing.
               playlist.moveToPrevious();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         break;

         case R.id.next:
         {
            if (isPlayingThisPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         break;

         case R.id.indicator_shuffle:
         {
            if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
               getString(R.string.audio_shuffle_is_on);
            else
               getString(R.string.audio_shuffle_is_off);
         }
         break;

         case R.id.indicator_repeat:
         {
            // Without a playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
         break;
      }
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast11951_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Loads the content ad again once the base class reports a delayed load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdLoader.loadContentAd(this, layout);
   }

   /**
    * Creates the two managed dialogs. The info dialog inflates trackInfoView and clears
    * showingTrackInfo on OK or cancel. The progress dialog cancels a running fetch on back press
    * and is then removed, so it is rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case dialogTrackInfo:
         {
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialogInterface, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
         break;

         case dialogGetInfo:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialogInterface)
               {
                  // The dialog is removed only when a task was running; otherwise the cancel just
                  // dismisses it.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingInfoItem = null;
                     removeDialog(dialogGetInfo);
                  }
               }
            });
         }
         break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
    * fills each section from the stored texts, hides the heading, line and text of empty ones, and
    * restores the scroll offset. For the progress dialog it starts the fetch that fits
    * pendingInfoItem: a stream task for live streams, an asset task for bundled files, and a
    * metadata task otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case dialogTrackInfo:
         {
            // Fills the view only while the dialog is meant to be open; a missing title shows the
            // no-title string.
            if (showingTrackInfo && (trackInfoView != null))
            {
               TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (text != null)
                  text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               text = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Each section shows heading, line and text together or hides all three with GONE
               // so no gap is left.
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoArtist);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               text = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoAlbum);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               text = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoYear);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoShoutcast);
                     text.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               text = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (text != null)
                  {
                     text.setText(trackInfoDescription);
                     text.setVisibility(View.VISIBLE);

                     // The saved scroll offset is applied only when there is a description to
                     // scroll.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
                        scrollView.post(new Runnable()
                        {
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (text != null)
                     text.setVisibility(View.GONE);
               }
            }
         }
         break;

         case dialogGetInfo:
         {
            // Restored from the instance state after recreation, so the fetch starts again when
            // the dialog is rebuilt.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
               // Live streams ask the stream itself for its status and current song.
               if (item.type.isLiveStream())  // stream
               {
                  // A stream that failed before skips the request and shows an empty result at
                  // once.
                  if (isNewBadHtml(item.uri))
                  {
                     pendingInfoItem = item;
                     TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                     {
                        public void onTrackInfo(ShoutcastInfo info)
                        {
                           // A null result records this uri as failed, so the next request for it
                           // is answered without a fetch.
                           if (info == null)
                              lastBadHtml = item.uri;
                           showTrackInfo(item, (info != null) ? info : ShoutcastInfo.empty());
                        }
                     };
                     StreamInfoTask streamTask = new StreamInfoTask(callback);
                     trackInfoTask = streamTask;
                     streamTask.execute(new String[] { item.uri });
                  }
                  else
                     showTrackInfo(item, ShoutcastInfo.empty());
               }
               else
               {
                  pendingInfoItem = item;
                  TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                  {
                     public void onTrackInfo(ShoutcastInfo info)
                     {
                        showTrackInfo(item, info);
                     }
                  };
                  // Bundled files are read through an asset file descriptor; all other items go by
                  // uri to the metadata task.
                  if (item.isAsset())
                  {
                     AssetInfoTask assetTask = new AssetInfoTask(callback);
                     trackInfoTask = assetTask;
                     try
                     {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is folder/name when the playlist has a non-empty folder,
                        // and the bare name otherwise.
                        String path = ((folder != null) && !("".equals(folder))) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                     }
                     catch (IOException ioe)
                     {
                        ioe.printStackTrace();

                        // Opening the asset failed, so the fetch is dropped and, on the UI thread,
                        // the progress dialog closes with an error toast.
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                           handler.post(new Runnable()
                           {
                              public void run()
                              {
                                 removeDialog(dialogGetInfo);
                                 Toast.makeText(Podcast11951.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                              }
                           });
                     }
                  }
                  else
                  {
                     MetadataTask task = new MetadataTask(callback);
                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            }
            else if (handler != null)
            {
               // With no pending item the progress dialog closes with a no-current-track toast.
               handler.post(new Runnable()
               {
                  public void run()
                  {
                     removeDialog(dialogGetInfo);
                     Toast.makeText(Podcast11951.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
         break;
      }
   }

   /**
    * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
      }
   }

   /**
    * Back from the write-settings screen. If access is now granted and a request is parked, it
    * moves on to the storage permission stage; otherwise the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == MODIFY_SYSTEM_SETTINGS)
      {
         if (canWriteSettings())
         {
            // Both parked values must be set; a request cleared by a dialog meanwhile is not
            // resumed.
            if ((pendingRingtoneType != -1) && (pendingPosition != -1))
               applySoundWithPermission(pendingRingtoneType, pendingPosition);
         }
         else
         {
            pendingRingtoneType = -1;
            pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Storage permission reply. The request code names the sound slot, and a grant sets the parked
    * position as that sound; an empty result array, which comes from an interrupted request,
    * counts as a refusal.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case READ_EXTERNAL_STORAGE_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            break;

         case READ_EXTERNAL_STORAGE_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case READ_EXTERNAL_STORAGE_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The parked request is cleared whatever the code or result.
      pendingRingtoneType = -1;
      pendingPosition = -1;
   }

   /**
    * Below Android 6.0 (API 23) there is no runtime grant for writing system settings, so access
    * counts as granted.
    */
   private boolean canWriteSettings()
   {
      boolean result;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         result = Settings.System.canWrite(this);
      else
         result = true;
      return result;
   }

   /**
    * A device that returns no telephony service counts as having one; otherwise the phone type
    * must not be NONE.
    */
   private boolean hasPhoneService()
   {
      boolean result = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
         result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return result;
   }

   /**
    * Shows go-to-current-track only while the service holds this playlist and the playlist has a
    * current index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null)
      {
         boolean validTrack = false;
         if ((playlist != null) && (audioService != null))
         {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            if (isPlaying && (currentTrack != -1))
               validTrack = true;
         }
         item.setVisible(validTrack);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Builds the toolbar menu. The share action is either pinned with its icon or removed, and the
    * refresh item stays only while needRefresh is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (showShareItem)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // Keeping the refresh item also replays a spinner request made before the menu existed.
      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
            showRefreshSpinner();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflater and menu on to the base class's menu setup.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Handles the toolbar items. Go-to-current-track opens the detail screen on the playing row,
    * handing the playlist through the shared slot. Refresh saves the scroll position before
    * expanding. The repeat items set a mode without a toast. Share builds its text from the
    * service while it is active, and from the list otherwise.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;
      boolean handled = true;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            // Same test as onPrepareOptionsMenu; a toast covers the case where the item was tapped
            // after the state changed.
            boolean validTrack = false;
            if ((playlist != null) && (audioService != null))
            {
               boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
               int currentTrack = playlist.getCurrentIndex();
               if (isPlaying && (currentTrack != -1))
               {
                  intent = new Intent(this, com.zalnodor.murottalalquran.quranmp3.Podcast11951_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", currentTrack);
                  Podcast11951_PlaylistManager.setSharedPlaylist(playlist);
                  startActivity(intent);
                  validTrack = true;
               }
            }
            if (!validTrack)
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         break;

         case R.id.preferences:
         {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
         }
         break;

         case R.id.stop:
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

         // The position is saved first so setupAdapter can restore it after the expanded list
         // arrives.
         case R.id.refresh:
         {
            saveScrollPosition();
            refreshPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
         }
         break;

         // Without a playlist the repeat items fall to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         case R.id.shuffle_mode_off:
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            handled = false;
            break;

         case R.id.share:
         {
            String message = "";
            // While the service is active, the text is its now-playing line, unless that equals
            // the no_track string, followed by the current item's uri.
            if ((audioService != null) && audioService.isActive())
            {
               String nowPlaying = audioService.getNowPlayingText();
               if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                   !nowPlaying.equals(getString(R.string.no_track)))
                  message = getString(R.string.listening_to, nowPlaying);

               // The uri is added even when there is no now-playing text.
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null)
               {
                  if (message.length() > 0)
                     message += " ";
                  message += audioItem.uri;
               }
            }
            else
            {
               // Otherwise the list's current track is described in the same format as the per-row
               // share.
               if ((playlist != null) && (playlist.getCurrentIndex() != -1))
               {
                  AudioItem audioItem = playlist.getCurrentItem();
                  message = describeTrack(audioItem);
               }
            }
            // Falls back to a generic message that names the app.
            if (message.length() == 0)
               message = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
         }
         break;

         default:
            handled = false;
      }

      return (handled) ? true : super.onOptionsItemSelected(item);
   }
}
