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

/**
 * The adapter reports row taps through onEpisodeClick and builds row context menus through
 * onCreateItemContextMenu, while onClick serves the player buttons; refreshAdapter passes this
 * activity as both adapter listeners.
 */
@SuppressWarnings("unused")
public class Podcast11961 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Player kind that this screen assigns to audioService.playerType and writes into every
   * PLAYER_TYPE extra, so intents and direct service calls name the same kind.
   */
  private static final int PLAYER_CUSTOM = 2;

  /**
   * Dialog ids for showDialog and onCreateDialog: the progress dialog stays up while a lookup runs
   * and is replaced by the info dialog when the result arrives.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  /**
   * Group ids of the row context menu. Each entry is added with the row position as its item id,
   * and onContextItemSelected switches on the group and reads the position back from getItemId.
   */
  private static final int GROUP_CONTEXT_RINGTONE = 1;
  private static final int GROUP_CONTEXT_NOTIFICATION = 2;
  private static final int GROUP_CONTEXT_ALARM = 3;
  private static final int GROUP_CONTEXT_SHARE = 4;
  private static final int GROUP_CONTEXT_TRACK_INFO = 6;
  private static final int GROUP_CONTEXT_PLAY_AND_DOWNLOAD = 11;
  private static final int GROUP_CONTEXT_DOWNLOAD = 12;
  private static final int GROUP_CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_CONTEXT_STREAM = 14;
  private static final int GROUP_CONTEXT_PLAY = 15;
  private static final int GROUP_CONTEXT_PAUSE = 16;
  private static final int GROUP_CONTEXT_STOP = 17;
  private static final int GROUP_CONTEXT_REWIND = 18;
  private static final int GROUP_CONTEXT_DELETE = 19;

  /**
   * Static, so one value is shared by every instance; when false, the Download and
   * Download-and-play entries are left out of the context menu.
   */
  private static boolean downloadOptionsEnabled = true;
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

  /**
   * Each receiver is created and registered in onStart only while it is null, then unregistered
   * and set back to null in onStop, so a second onStart does not register it again.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Both stay null until their connection callback runs; audioService is set back to null in
   * onDestroy and audioCacheService in onStop.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * audioBound marks a live connection to AudioService, and bindRequested marks a bindService call
   * whose callback may still be pending, so onStart and playTrack don't bind twice; onStop resets
   * both after unbinding.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  /**
   * The same pair of flags, for AudioCacheService.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;

  /**
   * The latest background cache sync. Each cache service connection, each audio service connection
   * with a list, and each cache LOADED broadcast starts a new one, and onStop cancels it.
   */
  private CacheSyncTask cacheTask;

  /**
   * Text shown in the track title view; saved as StatusText and put back on recreation.
   */
  private String trackTitle;
  private TextView titleView;
  private View infoView;

  /**
   * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
   * view, and onPrepareDialog scrolls back to it after layout.
   */
  int infoScrollY;

  /**
   * Texts shown by the track info dialog. showTrackInfo, the metadata callback or the asset
   * failure path fill them on the main thread before showDialog, and they survive recreation
   * through the instance state so onPrepareDialog can rebuild the dialog.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;

  /**
   * Item whose info lookup is running; non-null while the progress dialog waits. It is saved as
   * GettingTrackInfo, which makes onCreate request a playlist load with a max age of zero.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;

  /* Last URI that returned bad HTML; such URIs skip the stream info lookup. */
  volatile String lastBadHtml;

  /**
   * With these three flags false, the ringtone, notification and alarm groups in
   * onContextItemSelected stop at their first check. shareEnabled gates the Share entry and its
   * handler, and shareMenuVisible gates the toolbar share item.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * True when the resource arrays describe a list that must go through the playlist manager. It
   * selects loading over direct building in onCreate, reloading in onRestart and saving in onStop,
   * and it is kept in the instance state.
   */
  private boolean playlistExpandable;
  private boolean reloadPending;
  private boolean nonConfigRetained;
  /**
   * Toggled on every blinkTimer tick; the time view's visibility is taken from it before it flips.
   */
  private boolean blinkVisible = false;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * refreshMenuItem is set only while the options menu holds a refresh entry. progressWhenReady
   * remembers a request to show refresh progress made before that item existed, and refreshNeeded
   * says whether the refresh entry belongs in the menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is open. A restored true makes onCreate load with max age
   * zero and lets onPrepareDialog fill the dialog.
   */
  boolean showingTrackInfo;

  /**
   * List shown by the adapter. It can be replaced by the service's own instance in
   * onServiceConnected and by the manager's instance on its broadcasts, so the screen and the
   * service then share one object.
   */
  private Playlist playlist;
  private PlaylistSource playlistSource;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private int toolbarColor;

  /**
   * -1 means not read yet; onCreate fills it from ActivityUtils.getThemeColor.
   */
  int accentColor = -1;
  /**
   * Request being resumed across a permission dialog or the settings screen: the code (1 ringtone,
   * 2 notification, 3 alarm) and the row position. -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  /**
   * Reread from PodcastPreferences in every onStart.
   */
  private PlayerType audioMode = PlayerType.STREAM;
  /**
   * One toast reused for repeat-mode messages, so a quick second tap replaces the text instead of
   * queuing another toast.
   */
  private Toast repeatToast = null;

  /**
   * Created during construction, so it posts to the thread that built the activity; task callbacks
   * use it to bring dialog work onto that thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Row to play on open, taken from the launch intent's AutoPlayTrack extra; -1 means none.
   * Whichever of onServiceConnected or refreshAdapter first sees both the service and the list
   * consumes it and resets it to -1.
   */
  private int autoPlayIndex = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service, read once here and cast to AudioService;
      // the check below allows for it being null.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;
      // Three cases. The service holds no list, so it gets this one. It holds the same playlist,
      // so this screen adopts the service's instance to share its current index and state, and
      // points the adapter at it. Or it plays another list, which is left untouched.
      if (playlist != null && audioService != null) {
        Playlist currentlyPlaying = audioService.getPlaylist();
        if (currentlyPlaying == null || currentlyPlaying.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_CUSTOM;
          audioService.setActive(true);
        } else if (playlist.isSamePlaylist(currentlyPlaying)) {
          playlist = currentlyPlaying;
          audioService.playerType = PLAYER_CUSTOM;
          audioService.setActive(true);

          PlaylistAdapter adapter = (PlaylistAdapter) Podcast11961.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currentlyPlaying);
          }
        }

        // The service is now known, so a fresh cache sync can match the playing item against each
        // row.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
          cacheTask.execute();
        }

        // An AutoPlayTrack of 3 plays row 3 here and resets the field to -1, so a later connection
        // or refreshAdapter does not start it again; reloadPending instead starts row 0.
        int autoPlayIndex = Podcast11961.this.autoPlayIndex;
        if (autoPlayIndex >= 0) {
          Podcast11961.this.playTrack(autoPlayIndex);
          Podcast11961.this.autoPlayIndex = -1;
          Podcast11961.this.reloadPending = false;
        } else if (Podcast11961.this.reloadPending) {
          Podcast11961.this.playTrack(0);
          Podcast11961.this.reloadPending = false;
        }
      }

      // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track item
      // now that the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      audioBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service reference is read from the binder, as for the audio service.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Selects the shared cache file and then preloads this screen's own file. onStart repeats
      // the same pair when already bound, and the LOADED broadcast handler reacts to either name.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast11961_cache.dat");

      // Marks the audio service active again only when it is playing this same playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // The adapter reads download states from the cache service, so the service is attached once
      // it is there.
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast11961.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(audioCacheService);
      }

      cacheTask = new CacheSyncTask();
      if (cacheTask != null) {
        cacheTask.execute();
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Drops the cache source from the adapter so rows stop reading from a service that has gone.
      cacheBound = false;
      playlistSource = null;

      PlaylistAdapter adapter = (PlaylistAdapter) Podcast11961.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource((PlaylistSource) null);
      }
    }
  };

  /**
   * Alternates the current time view between visible and invisible on each timer tick; nothing
   * happens until that view has been found.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Podcast11961.this.currentTimeView != null) {
        Podcast11961.this.currentTimeView.setVisibility(Podcast11961.this.blinkVisible
                ? View.VISIBLE
                : View.INVISIBLE);
        Podcast11961.this.blinkVisible = !Podcast11961.this.blinkVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time label, then posts itself again one
   * second later while the service is playing; once playback stops, the loop ends by itself.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int seekPosition = audioService.getPosition();
        // A position of -1 means the service has none, and the label then reads 0:00 instead of a
        // formatted time.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
          }
        } else {
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
   * count as the same, so callers pass a fresh request code, as the play-and-download handler does
   * with RequestCodes.next, to keep one track's intent from being matched with another's.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                              String title, int requestCode) {
    return PendingIntent
        .getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
  }

  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                        String title) {
    // Explicit PLAY intent to AudioService carrying the row index, the player kind, the playlist
    // id when a list is given, and the manager's action prefix.
    Intent playIntent =
        new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PLAYER_CUSTOM);
    if (playlist != null) {
      playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
    }
    playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast11961_PlaylistManager.getActionPrefix());
    // A null or empty title adds no TITLE extra.
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
    }
    // Also packs a PendingIntent for the intent that createLoadIntent builds for the playlist
    // file, with its own fresh request code so it does not collide with other pending intents.
    Intent checkIntent =
        Podcast11961_PlaylistManager.createLoadIntent(context, "Podcast11961_playlist.json");
    int rc = RequestCodes.next();
    PendingIntent pendingIntent = PendingIntent.getService(context, rc, checkIntent, 0);
    playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    return playIntent;
  }

  /**
   * Builds the share text as title (artist, album, date) followed by the uri, inside the
   * listening_to string. With title T and album L only, the inner text is "T (L) uri"; with a
   * title and nothing else, "T uri"; without a title, only the uri; for a null item, empty. The
   * return is the formatted resource, so it holds that resource's fixed words even when the inner
   * text is empty.
   */
  private String describeItem(AudioItem audioItem) {
    String statusText = "";
    if (audioItem != null) {
      String trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = audioItem.artist;
        String trackAlbum = audioItem.album;
        String trackYear = audioItem.date;
        boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
        boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean haveYear = trackYear != null && trackYear.length() > 0;
        // With no artist, album or date, the title stands alone with no parentheses.
        if (!(haveArtist || haveAlbum || haveYear)) {
          statusText = trackTitle;
        } else {
          String trackText = trackTitle + " (";
          if (haveArtist) {
            trackText += trackArtist;
            if (haveAlbum) {
              trackText += ", " + trackAlbum;
            }
            if (haveYear) {
              // The date text is parsed by DateParser and shown as an abbreviated date in the
              // device locale; each branch below repeats the same formatting.
              Date trackDate = DateParser.parse(trackYear);
              trackText += (", " + DateUtils
                      .formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            }
          } else if (haveAlbum) {
            trackText += trackAlbum;
            if (haveYear) {
              Date trackDate = DateParser.parse(trackYear);
              trackText += (", " + DateUtils
                      .formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            }
          } else if (haveYear) {
            Date trackDate = DateParser.parse(trackYear);
            trackText += DateUtils
                    .formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          trackText += ")";
          statusText = trackText;
        }
        // A space separates the description from the uri.
        if (statusText.length() > 0) {
          statusText += " ";
        }
        statusText += audioItem.uri;
      } else {
        String trackUri = audioItem.uri;
        if (trackUri != null && trackUri.length() > 0) {
          statusText = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, statusText);
  }

  /* rtType is the permission request code: 1 ringtone, 2 notification, 3 alarm. */
  private void setAsSoundWithPermission(int rtType, int pos) {
    // Kept so the rationale dialog's buttons and onRequestPermissionsResult know which sound type
    // and row to resume or clear.
    pendingRequestCode = rtType;
    pendingPosition = pos;
    // Without WRITE_EXTERNAL_STORAGE, the method asks for it and returns. A rationale dialog comes
    // first when the system says one should be shown. The sound is then set from
    // onRequestPermissionsResult, which receives the same code as its request code.
    int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (rc != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        // showPermissionDialog routes both OK and Cancel here, so only the positive button
        // requests the permission and every other button clears the pending state.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Podcast11961.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }
        };
        // Dismissing the dialog without a button also clears the pending state.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            rtType);
      }
      return;
    }

    // The permission is already granted, so the code maps straight to a RingtoneManager type; any
    // other code sets nothing.
    switch (rtType) {
      case 1:
        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(pos, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    // This path finished at once, so nothing remains pending.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds; the
   * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies. Callers pass 1000 * 60 *
   * 60 * 24 = 86,400,000 ms, one day, or 0 when a track info dialog must be restored.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadPlaylistIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.LOAD",
        null, this, Podcast11961_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
            "Podcast11961_playlist.json");
    loadPlaylistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadPlaylistIntent);
  }

  /**
   * Called from the stream lookup callback, so the dialog work is posted to the handler. The
   * lookup fields are cleared first so that a state save in between does not record a finished
   * lookup as pending.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo scinfo) {
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Podcast11961.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

          String lineSeparator = System.getProperty("line.separator");
          // ShoutcastInfo.empty() is compared by reference; that instance, like null, means there
          // are no server details.
          if (scinfo != null && scinfo != ShoutcastInfo.empty()) {
            // With a server song title, the dialog title reads item title, blank line, song title;
            // otherwise it is just the item title.
            infoTitle = scinfo.getSongTitle().length() > 0 ? (audioItem.title + lineSeparator
                    + lineSeparator + scinfo.getSongTitle()) : audioItem.title;
            // A nonzero status shows the server as online. The five lines below are joined with
            // the platform line separator into the stream section.
            String serverStatus = getString(scinfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    scinfo.currentListeners, scinfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, scinfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, scinfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, scinfo.bitrate);
            String statusText = serverStatus + lineSeparator + currentListeners + lineSeparator + peakListeners +
                    lineSeparator + maxListeners + lineSeparator + bitrate;
            infoShoutcast = statusText;
          } else {
            infoTitle = audioItem.title;
            infoShoutcast = "";
          }

          // Streams have no tag fields, so artist, album and year are blanked and their sections
          // stay hidden.
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = audioItem.description;

          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the repeat mode to the service and to the list, and stores its name under REPEAT_MODE
   * in a shared preferences file. It shows message as a toast only when the message is non-empty;
   * the options menu passes null to change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences =
        getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously before returning.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (repeatToast == null) {
        repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (repeatToast != null) {
        repeatToast.setText(message);
        repeatToast.show();
      }
    }
  }

  /**
   * Both buttons share one click listener, so the listener must tell them apart by the button id
   * it receives; dismissing without a button calls the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * False for a null service or a null or empty file name; otherwise checks on disk the path the
   * cache service gives for that name.
   */
  private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * True when the string is non-null and differs from lastBadHtml; while lastBadHtml is null, any
   * non-null uri counts as new.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used when WRITE_SETTINGS is not granted. It explains the need, then opens the system screen
   * with request code 50. onActivityResult checks the grant again and, if it was given, continues
   * with setAsSoundWithPermission using the stored pending values.
   */
  private void requestWriteSettingsPermission(int rtType, int pos) {
    // The pending values outlive the settings screen and are read back in onActivityResult under
    // request code 50.
    pendingRequestCode = rtType;
    pendingPosition = pos;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system write-settings page for this app's package; only the positive
            // button leads there.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
            Podcast11961.this.startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  /* Hands the loaded playlist to the audio service, keeping the service's current track. */
  private void mergeServicePlaylist(Playlist loadedList) {
    // Nothing happens without a service or a loaded list.
    if (audioService != null && loadedList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.getDefaults();
        // When the service already holds a list equal to the current one, the index repair is
        // skipped and only the state is copied. Otherwise, if the service holds a list other than
        // the loaded one, the service is left unchanged.
        if (!serviceList.isEqualTo(playlist)) {
          if (!serviceList.isSamePlaylist(loadedList)) {
            return;
          }
          // The service index is kept only while it still points at the service's current item.
          // Otherwise the item is looked up in the loaded list, first as the same item and then by
          // uri. For example, if the current item moved to row 6 after a refresh, row 6 becomes
          // the loaded list's current index.
          int playPosition = serviceList.getCurrentIndex();
          if (playPosition == -1 ||
              !AudioItem.areSame(serviceList.getItem(playPosition), audioService.getCurrentItem())) {
            AudioItem playItem = audioService.getCurrentItem();
            if (playItem != null) {
              playPosition = loadedList.indexOf(playItem);
              if (playPosition == -1) {
                playPosition = loadedList.indexOfUri(playItem.uri);
              }
            } else {
              playPosition = -1;
            }
          }
          // A position of -1 or one out of range leaves the loaded list's own index alone.
          if (loadedList.isValidIndex(playPosition)) {
            loadedList.setCurrentIndex(playPosition);
          }
        }
        // Copies the playback state so menus built from the list match the service.
        loadedList.state = audioService.getState();
      }
      // Also reached when the service held no list, which then simply receives the loaded one.
      audioService.setPlaylist(loadedList);
      audioService.playerType = PLAYER_CUSTOM;
    }
  }

  /**
   * The view lookup is cached; onStop and playTrack set it back to null so the next call finds the
   * view again.
   */
  private void setTrackTitle(String text) {
    trackTitle = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Moves the list's current index even when nothing is sent to the service; a play command needs
   * both an adapter row and a bound service.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem audioItem = adapter == null ? null : adapter.getItem(pos);

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_CUSTOM;

      audioService.setActive(true);

      // Sends the service's own play action with the row index; a non-negative value from
      // getCacheIndex for the item's uri goes along as SEEK_TO.
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", pos);
      if (audioCacheService != null) {
        int cachePos = audioCacheService.getCacheIndex(audioItem.uri);
        if (cachePos >= 0) {
          serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", cachePos);
        }
      }
      startService(serviceIntent);
      // Forces setTrackTitle to look the view up again.
      titleView = null;

      // Also binds when no connection exists, so onServiceConnected can finish the hand-over.
      if (!audioBound) {
        bindRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks, in order, that storage is mounted, a list exists, the row is valid, the item is not a
   * live stream and, for ringtones, the device has telephony. Each failure shows its own toast and
   * stops. Only then does SetRingtoneService receive the item, the list's folder and the type.
   */
  private void setAsSound(int pos, int type) {
    if (!isExternalStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
      return;
    }
    if (audioItem.type.isLiveStream()) {
      String format = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
      Toast.makeText(this, format, Toast.LENGTH_LONG).show();
      return;
    }
    // Also true when no TelephonyManager is available, so only a device reporting PHONE_TYPE_NONE
    // is refused a ringtone.
    boolean hasTelephony = hasTelephony();
    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
          .show();
      return;
    }
    Intent intent = new Intent(Podcast11961.this, SetRingtoneService.class);
    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Maps the three RingtoneManager types to their display names and throws
   * IllegalArgumentException for any other value; setAsSound is only called here with those three.
   */
  private String soundTypeName(int type) {
    int resId;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Gives the lower-cased type name plus a suffix: "podcast_event".
   */
  private static String buildEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Stores an expander configuration through setCurrentPlaylist, then starts the EXPAND action
   * with the four resource array ids, the file name and SAVE_AFTER_EXPANDING set. The refresh
   * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent manageIntent =
        new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast11961_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Podcast11961/podcast_playlist_19";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11961_Episode";
    Podcast11961_PlaylistManager.setCurrentPlaylist(builder.build());
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast11961_track_files);
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast11961_track_titles);
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast11961_track_descriptions);
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast11961_track_types);
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
        "Podcast11961_playlist.json");
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(manageIntent);

    showRefreshProgress();
  }

  /**
   * The first call creates the adapter with this activity as both listeners, plus the current list
   * and cache service. Later calls swap the list in and attach the cache service when there is
   * one.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, audioCacheService, R.layout.podcast_list_row_podcast11961));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheSource(audioCacheService);
        }
      }
    }

    // Scrolls to the row saved by savePlaybackState.
    restoreScroll();

    // Autoplay or a pending reload starts a track only when the service is stopped, or is paused
    // on another list, so playback already under way is not cut off; autoPlayIndex is consumed
    // either way.
    if (playlist != null && audioService != null) {
      int autoPlayIndex = this.autoPlayIndex;
      if (autoPlayIndex >= 0) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
          playTrack(autoPlayIndex);
        }
        this.autoPlayIndex = -1;
      } else if (reloadPending) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
          playTrack(0);
        }
      } else {
        // Neither request is set, so reloadPending stays as it is.
        return;
      }

      reloadPending = false;
    }
  }

  /**
   * Callers get the value the local is first given, SEQUENTIAL; the fallbacks to the list, the
   * service and a default run only when that value is null.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void restoreScroll() {
    // These are activity-private preferences, the same store savePlaybackState writes; with no
    // saved value, the list opens at row 0.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void savePlaybackState() {
    LinearLayoutManager layoutManager = this.layoutManager;
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
      // stored as 0.
      int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (startIndex == -1) {
        startIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", startIndex);
          if (playlist != null) {
            // The list's state name and current index are saved next to the scroll row, but only
            // when a list exists.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only with a bound service whose list is the same playlist as this screen's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android M, apps could write system settings without this page, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony being present.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request so
   * onCreateOptionsMenu applies it.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears a deferred request, so a later menu build does not show progress.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * The list is handed over through setCurrentPlaylist before the SAVE intent, which names the
   * JSON file in its extra.
   */
  private void savePlaylist() {
    Intent manageIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.action.SAVE",
        null, this, Podcast11961_PlaylistManager.class);
    manageIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
        "Podcast11961_playlist.json");
    Podcast11961_PlaylistManager.setCurrentPlaylist(playlist);
    startService(manageIntent);
  }

  @Override
  public final void onEpisodeClick(int pos) {
    // Negative positions are ignored. The list goes out through setCurrentPlaylist and the episode
    // screen gets only the index; it is started through AdLoader.showThen with a callback that
    // holds the intent.
    if (pos >= 0) {
      Intent episodeIntent = new Intent(Podcast11961.this, Podcast11961_Episode.class);
      episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeIntent.putExtra("TRACK_INDEX", pos);
      Podcast11961_PlaylistManager.setCurrentPlaylist(playlist);
      AdLoader.showThen(this, new AdLoadCallback(this, episodeIntent));
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {
    // An invalid position adds nothing, not even the Share entry.
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem audioItem = playlist.getItem(pos);
      boolean playingThisList;
      AudioService.PlaybackState playbackState;

      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Without a bound cache service, only the Share entry can be added.
      if (audioCacheService != null) {
        // Remote items not yet in the cache get download, stream and transport entries; other
        // items go to the branch below.
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                !audioCacheService.isFileCached(audioItem.uri)) {
          if (downloadOptionsEnabled) {
            CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
            // Download entries appear only when the item is not queued, downloading, downloaded or
            // playing, and Download-and-play is also left out while the item streams.
            if (downloadStatus != CacheItem.CacheStatus.QUEUED && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED && downloadStatus != CacheItem.CacheStatus.PLAYING) {
              if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                contextMenu.add(GROUP_CONTEXT_PLAY_AND_DOWNLOAD, pos, 0,
                    R.string.audio_context_menu_download_and_play);
              }
              contextMenu.add(GROUP_CONTEXT_DOWNLOAD, pos, 0,
                  R.string.audio_context_menu_download);
            }
          }
          if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            contextMenu
                .add(GROUP_CONTEXT_CANCEL_DOWNLOAD, pos, 0,
                    R.string.audio_context_menu_cancel_download);
          }
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
          if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
              && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
            contextMenu.add(GROUP_CONTEXT_STREAM, pos, 0, R.string.audio_context_menu_stream);
          }

          // Transport entries apply only when the service plays this list and this row is its
          // current index.
          playingThisList =
              audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(pos);
          if (playingThisList && audioService.isPlaying()) {
            contextMenu.add(GROUP_CONTEXT_PAUSE, pos, 0,
                R.string.audio_context_menu_pause);
          }
          // Stop appears while the row plays or is paused, and Rewind only past position 0; for
          // other rows, Rewind depends on a cache index above 0.
          if (playingThisList && (audioService.isPlaying() || audioService.isPaused())) {
            contextMenu.add(GROUP_CONTEXT_STOP, pos, 0,
                R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              contextMenu.add(GROUP_CONTEXT_REWIND, pos, 0,
                  R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
            contextMenu.add(GROUP_CONTEXT_REWIND, pos, 0,
                R.string.audio_context_menu_rewind);
          }
        } else {
          // For these items, the playback state is read from the list rather than the service.
          // Play is offered unless this row is current and the list reports Playing; Pause while
          // Playing or Preparing; Stop unless Stopped.
          playingThisList =
              audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(pos);
          playbackState = playlist.state;
          if (!playingThisList || playbackState != AudioService.PlaybackState.Playing) {
            contextMenu.add(GROUP_CONTEXT_PLAY, pos, 0, R.string.audio_context_menu_play);
          }

          if (playingThisList) {
            if (playbackState == AudioService.PlaybackState.Playing ||
                playbackState == AudioService.PlaybackState.Preparing) {
              contextMenu.add(GROUP_CONTEXT_PAUSE, pos, 0,
                  R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              contextMenu.add(GROUP_CONTEXT_STOP, pos, 0,
                  R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              contextMenu.add(GROUP_CONTEXT_REWIND, pos, 0,
                  R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
            contextMenu.add(GROUP_CONTEXT_REWIND, pos, 0,
                R.string.audio_context_menu_rewind);
          }

          // Delete is offered only for items whose file is in the cache.
          if (audioItem != null && audioCacheService.isFileCached(audioItem.uri)) {
            contextMenu.add(GROUP_CONTEXT_DELETE, pos, 0,
                R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareEnabled) {
        contextMenu.add(GROUP_CONTEXT_SHARE, pos, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast11961_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes back from the write-settings page. If the permission is now granted
    // and a request is pending, the storage-permission step resumes; if not, the pending state is
    // dropped. super runs for every code.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingPosition != -1) {
            setAsSoundWithPermission(pendingRequestCode, pendingPosition);
          }
        } else {
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    return;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      boolean playingThisList;
      int viewId = view.getId();
      // Play hands this list to the service and sends its play action with the list's current
      // index, or 0 when there is no list.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(this.playlist);
          audioService.playerType = PLAYER_CUSTOM;

          Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
              audioService.getClass());
          serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
              this.playlist == null ? 0 : this.playlist.getCurrentIndex());
          serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PLAYER_CUSTOM);
          this.startService(serviceIntent);

          Podcast11961.buildEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        // Pause and stop send the service's actions without checking which list it plays.
        if (audioService != null) {
          Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(serviceIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(serviceIntent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list, the service moves to the previous or next track.
        // Otherwise only the list's cursor moves and the rows redraw, with no playback started.
        playingThisList = isPlayingThisPlaylist();
        if (playingThisList) {
          Intent serviceIntent = new Intent(this.audioService.getPrevAction(), null, this,
              audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        playingThisList = isPlayingThisPlaylist();
        if (playingThisList) {
          Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list, the cycle
        // starts from OFF, so the first tap picks ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
    }

    return;
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Every row entry carries its position as item id; an id of -1 goes straight to super.
    int pos = menuItem.getItemId();
    if (pos == -1) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {
      case GROUP_CONTEXT_RINGTONE:
        // Ringtone, notification and alarm pass the write-settings check first, then the storage
        // permission. The codes 1, 2 and 3 match setAsSoundWithPermission and
        // onRequestPermissionsResult.
        if (!ringtoneEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setAsSoundWithPermission(1, pos);
        } else {
          requestWriteSettingsPermission(1, pos);
        }
        break;
      case GROUP_CONTEXT_NOTIFICATION:
        if (!notificationEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setAsSoundWithPermission(2, pos);
        } else {
          requestWriteSettingsPermission(2, pos);
        }
        break;
      case GROUP_CONTEXT_ALARM:
        if (!alarmEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setAsSoundWithPermission(3, pos);
        } else {
          requestWriteSettingsPermission(3, pos);
        }
        break;
      case GROUP_CONTEXT_SHARE:
        // Builds a text/plain send intent from describeItem; a missing list or item gives a toast,
        // and nothing is sent.
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              String statusText = describeItem(audioItem);
              if (statusText.length() == 0) {
                String appName = ActivityUtils.getAppName(this, accentColor);
                statusText = getString(R.string.listening_to, appName);
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case GROUP_CONTEXT_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          // Only remote items that are not live streams are downloaded. Without a bound cache
          // service, a DOWNLOAD intent starts the service with AUTOPLAY false; otherwise the
          // service is called directly.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            Intent downloadIntent;
            if (audioCacheService == null) {
              downloadIntent =
                  new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.startDownload(audioItem.uri, false);
            }
          }
        }
        break;
      }
      case GROUP_CONTEXT_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; without it, nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case GROUP_CONTEXT_PLAY_AND_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // A fresh request code gives this row its own play PendingIntent. That intent goes to
            // the cache service with the autoplay option set, either through a direct call or
            // inside a DOWNLOAD intent with AUTOPLAY true.
            int rc = RequestCodes.next();
            PendingIntent autoPlayIntent =
                Podcast11961.buildPlayPendingIntent(this, playlist, pos, audioItem.title, rc);
            if (autoPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownloadWithOptions(audioItem.uri, false, true,
                        autoPlayIntent);
              } else {
                Intent downloadIntent =
                    new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              Podcast11961.buildEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                      .show();
            }
          }
        }
        break;
      }
      // Stream and play share playTrack; the cache lookup inside it can add a seek position.
      case GROUP_CONTEXT_STREAM:
      case GROUP_CONTEXT_PLAY:
        playTrack(pos);
        Podcast11961.buildEventName();
        getActivityTitleForAnalytics();
        break;
      case GROUP_CONTEXT_PAUSE: {
        // Pause and stop act only when the service plays this list and the row is its current one;
        // other rows are ignored but still reported as handled.
        if (audioService != null && playlist != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playingThisList && playlist.isCurrentIndex(pos)) {
            audioService.playerType = PLAYER_CUSTOM;

            audioService.setActive(true);

            Intent serviceIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;
      }
      case GROUP_CONTEXT_STOP: {
        if (audioService != null && playlist != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playingThisList && playlist.isCurrentIndex(pos)) {
            audioService.playerType = PLAYER_CUSTOM;

            audioService.setActive(true);

            Intent serviceIntent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;
      }
      case GROUP_CONTEXT_REWIND: {
        // On the current row, the service seeks to 0 and the item's cache size is set to 0. On
        // another row, only the cache size is reset, which needs the cache service. Either way,
        // the rows redraw.
        if (audioService != null && playlist != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean invalidateList = false;
          if (playingThisList && playlist.isCurrentIndex(pos)) {
            audioService.playerType = PLAYER_CUSTOM;

            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setCacheSize(playlist.getUri(pos), 0);
            }
            invalidateList = true;
          } else if (audioCacheService != null) {
            audioCacheService.setCacheSize(playlist.getUri(pos), 0);
            invalidateList = true;
          }
          if (invalidateList) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case GROUP_CONTEXT_DELETE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            // Without a bound cache service, the delete goes out as a DELETE intent; the DELETED
            // broadcast then shows a toast for rows of this list.
            if (audioCacheService == null) {
              Intent deleteIntent =
                  new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCached(audioItem.uri);
            }
          }
        }
        break;
      }
      case GROUP_CONTEXT_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // lookup that fills the info dialog.
            trackInfoItem = audioItem;
            showDialog(TRACK_INFO_PROGRESS_DIALOG);
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(menuItem);
    }

    // Every listed group reports the item as handled, even when its flag or a missing service made
    // it do nothing.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast11961_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The RecyclerView's size does not depend on adapter contents, so it can skip some layout
    // passes.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Read once; the value is later passed to ActivityUtils.getAppName for share texts.
    if (accentColor == -1) {
      accentColor = ActivityUtils.getThemeColor(this);
    }

    boolean gettingTrackInfo = false;

    if (savedInstanceState != null) {
      // The keys here must match the ones written in onSaveInstanceState, including LastBad7Html.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored item means a lookup was running when the activity went away.
      gettingTrackInfo = trackInfoItem != null;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      trackTitle = savedInstanceState.getString("StatusText");
      if (trackTitle != null) {
        setTrackTitle(trackTitle);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent thisIntent = getIntent();
    // Read only on a fresh start, so recreating the activity does not play the track again.
    if (thisIntent != null && savedInstanceState == null) {
      autoPlayIndex = thisIntent.getIntExtra("AutoPlayTrack", -1);
      thisIntent.getBooleanExtra("fromNotification", false);
    }

    reloadPending = false;

    // If the manager is not already loading or expanding, an expandable list is loaded, with max
    // age 0 when a track info dialog must come back and one day otherwise. A fixed list is built
    // straight from the four resource arrays and shown. If the manager is busy, the list comes
    // later by broadcast, and the refresh progress shows only during an expand.
    if (!Podcast11961_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11961_track_types,
          R.array.Podcast11961_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Podcast11961/podcast_playlist_19";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast11961_track_files,
            R.array.Podcast11961_track_titles, R.array.Podcast11961_track_descriptions,
            R.array.Podcast11961_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11961_Episode";
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is still worked out so the
      // refresh entry appears; on recreation, the restored flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11961_track_types,
            R.array.Podcast11961_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Podcast11961_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, contentAdLayout);
    // The display rotation is read once at creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case TRACK_INFO_PROGRESS_DIALOG:
        // The progress dialog has no fixed duration. Cancelling it stops the lookup and removes
        // the dialog, so the next showDialog creates it anew.
        dialog = new ProgressDialog(this);
        ProgressDialog progressDialog = (ProgressDialog) dialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        });
        break;
      case TRACK_INFO_DIALOG: {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The inflated view is kept in infoView, where onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // OK and cancel both mark the dialog closed, so a later recreation does not show
                // it again.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share item is shown as an action with its icon; with shareMenuVisible false, it is
    // removed.
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(
                  R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Refresh stays in the menu only when refreshNeeded is set, and a progress request made
    // earlier is applied now that the item exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // A delayed ad load refills the same content ad container that onCreate fills.
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, contentAdLayout);
    return;
  }

  @Override
  public void onDestroy() {
    // Cancels any running lookup before the activity goes away.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;

    switch (menuItem.getItemId()) {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll row and playback state before the expand replaces the list.
        savePlaybackState();
        expandPlaylist();
        Podcast11961.buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        // Opens the episode screen for the current row only when the service plays this list and a
        // current index exists; otherwise a toast says there is no current track.
        if (playlist != null && audioService != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrack = playlist.getCurrentIndex();
          if (!playingThisList || currentTrack == -1) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          } else {
            Intent episodeIntent = new Intent(this, Podcast11961_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", currentTrack);
            Podcast11961_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(episodeIntent);
          }
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      // Both shuffle entries report the item as not handled, so super receives them.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        handled = false;
        break;
      }
      // Repeat entries change the mode only when a list exists, and they show no toast.
      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.share:
        // With an active service, the text is its now-playing text, unless that equals the
        // no_track string, followed by the current item's uri. Otherwise it is the list's current
        // item through describeItem. An empty text falls back to the app name.
        String statusText = "";
        if (audioService != null && audioService.isActive()) {
          String titleText = audioService.getNowPlayingText();
          if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
            statusText = getString(R.string.listening_to, titleText);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (statusText.length() > 0) {
              statusText += " ";
            }
            statusText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          statusText = describeItem(audioItem);
        }
        if (statusText.length() == 0) {
          String appName = ActivityUtils.getAppName(this, accentColor);
          statusText = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
        this.startActivity(shareIntent);
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    // Items left unhandled here go to super.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll row and playback state each time the screen leaves the front.
    savePlaybackState();
    nonConfigRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      // Nothing is filled unless the dialog is meant to be visible and its view exists.
      if (!showingTrackInfo || infoView == null) {
        return;
      }

      TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
      if (titleText != null) {
        String infoTitle = this.infoTitle;
        // An empty title falls back to the track_has_no_title string.
        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                : this.getString(R.string.track_has_no_title));
      }

      View artistHeading = infoView.findViewById(R.id.artist_heading);
      View artistLine = infoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
      // Each section (artist, album, year, stream details, description) shows its heading, divider
      // and text only when its text is non-empty, and hides all three with GONE otherwise; the
      // blocks below repeat this pattern.
      if (infoArtist != null && infoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(infoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = infoView.findViewById(R.id.album_heading);
      View albumLine = infoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
      if (infoAlbum != null && infoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(infoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = infoView.findViewById(R.id.year_heading);
      View yearLine = infoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
      if (infoYear != null && infoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(infoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
      if (infoShoutcast != null && infoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastView != null) {
          shoutcastView.setText(infoShoutcast);
          shoutcastView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastView != null) {
          shoutcastView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = infoView.findViewById(R.id.description_heading);
      View descriptionLine = infoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
      if (infoDescription != null && infoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(infoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Scrolling is posted so it runs after the pending layout pass, once the description's
            // height is known.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, infoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
      // Starts the lookup for trackInfoItem. Live streams use StreamInfoTask unless their uri
      // equals lastBadHtml, in which case empty server info is shown at once. Assets use
      // AssetInfoTask, and other items use MetadataTask on the uri.
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            trackInfoItem = audioItem;
            StreamInfoInfoTaskCallback callback = new StreamInfoInfoTaskCallback(audioItem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            infoTask = streamInfoTask;
            streamInfoTask.execute(audioItem.uri);
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          trackInfoItem = audioItem;
          MetadataOrAssetInfoTaskCallback callback = new MetadataOrAssetInfoTaskCallback(audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            infoTask = assetInfoTask;

            try {
              String assetPath = audioItem.uri;
              // An asset in a list folder is opened under that folder; for folder "a" and uri
              // "b.mp3", the path is "a/b.mp3".
              String playlistFolder = playlist != null ? playlist.folder : null;
              if (playlistFolder != null && !"".equals(playlistFolder)) {
                assetPath = playlistFolder + "/" + assetPath;
              }

              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              assetInfoTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    infoTitle = audioItem.title;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoShoutcast = "";

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          } else {
            MetadataTask metadataTask = new MetadataTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(audioItem.uri);
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            trackInfoItem = null;
            infoTask = null;
            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shows go-to-current-track only when the service plays this list and the list has a current
    // index.
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      boolean showMenuItem = false;
      if (playlist != null && audioService != null) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        showMenuItem = playingThisList && currentTrack != -1;
      }
      menuItem.setVisible(showMenuItem);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 come from setAsSoundWithPermission. An empty grantResults, which a cancelled
   * request produces, counts as a denial. The pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists reload on restart. An EXPANDED status runs the expand again, a SAVED
    // status loads the file with a one-day max age, and other statuses do nothing.
    if (playlistExpandable) {
      AdLoader.onActivityRestart();

      PlaylistStatus playlistStatus =
          Podcast11961_PlaylistManager.getStoredStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24);
      }
    }
    return;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a retained configuration change; onPause clears the mark.
    nonConfigRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is written only while a lookup runs, so onCreate can tell an interrupted lookup
    // from none.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is shown; otherwise no
    // offset is written.
    if (showingTrackInfo && infoView != null) {
      View infoScrollView = infoView.findViewById(R.id.scrollview);
      if (infoScrollView != null) {
        infoScrollY = infoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", trackTitle);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The default play mode is reread each time the screen starts.
    this.audioMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds without starting; BIND_AUTO_CREATE creates the service for as long as the binding
    // exists.
    if (!audioBound && !bindRequested) {
      bindRequested = true;

      Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PLAYER_CUSTOM);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound, so unbinding in onStop alone does not end it;
    // BIND_IMPORTANT raises its importance to that of this client. When it is already bound, only
    // the cache files are selected again.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent cacheServiceIntent =
          new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
              getApplicationContext(), AudioCacheService.class);
      startService(cacheServiceIntent);
      bindService(cacheServiceIntent, cacheServiceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast11961_cache.dat");
    }

    // Cache broadcasts: download done, status change, already cached, deleted, file loaded,
    // cancelled and error.
    if (audioCacheReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    // Player broadcasts; AudioServiceReceiver ignores them unless the service plays this list.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Playlist manager broadcasts carry no list; the receiver reads it through getCurrentPlaylist.
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Podcast11961_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling lets the loop in doInBackground stop at its next check and keeps onPostExecute
    // from redrawing.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      bindRequested = false;
    }

    // The adapter lets go of the cache service before the save request and the unbind clear the
    // reference.
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheSource((PlaylistSource) null);
    }
    // Runs before audioCacheService is set to null below, so the save request still receives the
    // bound instance.
    AudioCacheService.requestSave(this, audioCacheService);

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so they are looked up again after the next start.
    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchTitleColor, int swatchRgb) {
    // -1 means no title colour came with the swatch, and the last colour is kept.
    if (swatchTitleColor != -1) {
      toolbarColor = swatchTitleColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Redraws rows on status changes, restarts the cache sync when one of this screen's two cache
   * files has loaded, and shows toasts for deleted files and errors.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
        RecyclerView.Adapter adapter = Podcast11961.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
          "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
        String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && playlist != null) {
          playlist.indexOfUri(fromUri);
        }
      } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(intentAction)) {
        String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
        // The deleted-file toast appears only when the uri belongs to this list.
        if (fromUri != null && fromUri.length() > 0 && playlist != null) {
          if (playlist.indexOfUri(fromUri) != -1) {
            Toast.makeText(Podcast11961.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(intentAction)) {
        String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
        // Only the two cache file names this screen selects trigger a sync.
        if (fileName != null &&
                (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast11961_cache.dat"))) {
          cacheTask = new CacheSyncTask();
          if (cacheTask != null) {
            cacheTask.execute();
          }

          RecyclerView.Adapter adapter = Podcast11961.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
      } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(intentAction)) {
        String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast11961.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Skips every broadcast unless the service plays this list. The rest redraw rows on state
   * changes, move the seek bar and time label on position changes, and show error messages as the
   * track title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      boolean playlistActive = isPlayingThisPlaylist();

      if (!playlistActive) {
        return;
      }

      if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(intentAction)) {
        String extraState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
        int extraPlayerType = intent
            .getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast11961.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED"
          .equals(intentAction)) {
        // Position updates are dropped while no seek bar is set.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra(
              "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter
                .formatTime(seekPosition));
          }
        }
      } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(intentAction)) {
        return;
      } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(intentAction)) {
        String errorMessage = intent
            .getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Applies lists delivered by the manager. A loaded or expanded list replaces the current one, a
   * missing saved list starts an expand, and errors during an expand hide the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(intentAction)) {
        // Worked out against the old list before it is replaced, and also true when the service
        // has no list, so the service then receives the new one below.
        boolean playingThisPlaylist =
            audioService == null ? false : (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        // The new list is set to repeat OFF and to the current shuffle mode, whatever it held
        // before.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast11961.this.currentShuffleMode();

        Playlist loadedList = Podcast11961_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshAdapter();
          // The merged list is saved back at once.
          savePlaylist();
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_CUSTOM;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(intentAction)) {
        // There is no saved list, so the list is built again through an expand.
        expandPlaylist();
      } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(intentAction)) {
        boolean playingThisPlaylist =
            audioService == null ? false : (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast11961.this.currentShuffleMode();

        Playlist loadedList = Podcast11961_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeServicePlaylist(playlist);
          refreshAdapter();
          // Same steps as a load, except that the list is not saved here; expandPlaylist sets
          // SAVE_AFTER_EXPANDING in its request.
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_CUSTOM;
          }
          supportInvalidateOptionsMenu();
        }
        // The progress is hidden even when no list arrived.
        hideRefreshProgress();
      } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(intentAction)) {
      } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11961.PlaylistManager.broadcast.ERROR"
          .equals(intentAction)) {
        String status =
            intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not one of
          // its constants.
          PlaylistStatus playlistStatus =
              PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Both the set and the error broadcasts are received, but neither changes anything on this
      // screen.
      String intentAction = intent.getAction();

      if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }

  /* Receives the stream server details for a live stream item. */
  final class StreamInfoInfoTaskCallback implements TrackInfoTask.Listener {
    private final AudioItem audioItem;

    StreamInfoInfoTaskCallback(AudioItem audioItem) {
      this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(ShoutcastInfo info) {
      // showTrackInfo posts its own work to the handler, so this can run on any thread.
      showTrackInfo(audioItem, info);
    }
  }

  /* Receives the tags read from a local asset or a remote file. */
  final class MetadataOrAssetInfoTaskCallback implements TrackInfoTask.Listener {
    private final AudioItem audioItem;

    MetadataOrAssetInfoTaskCallback(AudioItem audioItem) {
      this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
      // Cleared at once so a state save after this point does not record the lookup as still
      // pending; the dialog work is posted to the main thread.
      infoTask = null;
      trackInfoItem = null;
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

            // An empty tag title falls back to the item's title. Album, artist and year are shown
            // as given, and empty ones hide their sections.
            infoTitle = title != null && title.length() > 0 ? title : audioItem.title;
            infoAlbum = album;
            infoArtist = artist;
            infoYear = year;
            infoShoutcast = "";
            infoDescription = audioItem.description;

            infoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
          }
        });
      }
    }
  }

  /* Brings the cache status of every playlist item in line with the files and the player. */
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    /**
     * Runs off the main thread and reads the two fields once into locals, so the loop keeps
     * working with the same objects. Each pass checks isCancelled so that the cancel in onStop
     * ends it early, and the returned Boolean says whether any status changed.
     */
    @Override
    protected final Object doInBackground(Object[] objs) {
      boolean updated = false;
      AudioCacheService audioCacheService = Podcast11961.this.audioCacheService;
      Playlist playlist = Podcast11961.this.playlist;

      if (playlist != null && audioCacheService != null) {
        boolean storageAvailable = StorageUtils.isStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadQueueEnabled();

        // With the player bound, the file checks are joined by queue restarts and by statuses
        // taken from the player.
        if (audioService != null) {
          boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
          // For another list the empty item is used, so no row counts as playing.
          AudioItem playItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = playlist.size();
          for (int ix = 0; ix < trackCount && !isCancelled(); ix++) {
            AudioItem audioItem = playlist.getItem(ix);
            if (audioItem == null) {
              continue;
            }

            String uri = audioItem.uri;
            boolean alreadyPlaying = audioItem.isSameAs(playItem);
            if (audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(uri);
              // An autoSave item loses autoSave when storage is unavailable or its file is
              // missing. A DOWNLOADED item without autoSave gains it when its file is there, and
              // otherwise drops to NONE.
              if (cacheItem.autoSave) {
                if (!(storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                  audioCacheService.setAutoSave(uri, false);
                  updated = true;
                }
              } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                  audioCacheService.setAutoSave(uri, true);
                } else {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                }
                updated = true;
              }
              CacheItem.CacheStatus saveStatus = cacheItem.status;
              // With the download queue enabled, a QUEUED remote item that is not a live stream is
              // downloaded again. A PLAYING or STREAMING item that is not the player's current one
              // is marked STOPPED.
              if (downloadAllowed && saveStatus == CacheItem.CacheStatus.QUEUED) {
                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  audioCacheService.startDownload(audioItem.uri, false);
                }
              } else if ((saveStatus == CacheItem.CacheStatus.PLAYING ||
                  saveStatus == CacheItem.CacheStatus.STREAMING) && (!playingThisList || !alreadyPlaying)) {
                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                updated = true;
              }
            }
            // The player's current row gets STREAMING or PLAYING while it plays and PAUSED while
            // paused; other player states leave it as set above.
            if (playingThisList && alreadyPlaying) {
              if (audioService.isPlaying()) {
                audioCacheService.setStatus(uri, audioService.isStreaming() ?
                    CacheItem.CacheStatus.STREAMING :
                    CacheItem.CacheStatus.PLAYING);
                updated = true;
              } else if (audioService.isPaused()) {
                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                updated = true;
              }
            }
          }
        } else {
          // Without the player, only the file checks run. An autoSave item whose file is present,
          // and any item that is neither autoSave nor DOWNLOADED, is skipped without counting as a
          // change.
          int trackCount = playlist.size();
          for (int ix = 0; ix < trackCount && !isCancelled(); ix++) {
            AudioItem audioItem = playlist.getItem(ix);
            if (audioItem == null) {
              continue;
            }

            String uri = audioItem.uri;
            if (audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(uri);
              if (cacheItem.autoSave) {
                if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                  continue;
                }
                audioCacheService.setAutoSave(uri, false);
              } else {
                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                  continue;
                }
                if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                  audioCacheService.setAutoSave(uri, true);
                } else {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                }
              }
              updated = true;
            }
          }
        }
      } else if (playlist != null) {
      }

      return updated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;

      // Rows redraw only when the task was not cancelled, something changed and the list view
      // exists.
      if (!isCancelled() && updated.booleanValue() && Podcast11961.this.recyclerView != null) {
        RecyclerView.Adapter adapter = Podcast11961.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
