/*
 * Shows one podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService keeps downloaded or partly played
 * files. onCreate either builds the playlist in place from four resource arrays or asks
 * Podcast11974_PlaylistManager for it, and the manager answers later by local broadcast; the
 * activity and the manager pass playlists through the manager's static current playlist. onStart
 * binds both services and registers four local receivers. The connection callbacks hand the
 * playlist to the audio service, start any pending autoplay and launch CacheSyncTask, and onStop
 * saves, unbinds and unregisters in turn. Buttons, the options menu and per-row context menus
 * become direct service calls or intents to these services, and their broadcasts refresh the rows,
 * seek bar and status text.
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
 * Besides being an activity, this class takes player button clicks through onClick and, as the
 * adapter's episode and context-menu listener, row taps and long presses, which is why
 * setupAdapter passes this three times to the PlaylistAdapter constructor.
 */
public class Podcast11974 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------

    private static final long AUTO_REFRESH_INTERVAL_MILLISECS = 86400000L;

    /**
     * File name of the saved playlist. The same name goes into the manager's load, expand and save
     * intents and into the load PendingIntent built for the audio service, so all of them read and
     * write one file.
     */
    private static final String KEY_SAVED_PLAYLIST_FILENAME = "Podcast11974_playlist.json";
    /**
     * Reported as the analytics activity type and, lowercased, forms the event name
     * "podcast_event".
     */
    private static final String PODCAST_CLASS_NAME = "Podcast";

    /**
     * Launch-intent extra naming a track to start playing; onCreate reads it only on first
     * creation, and -1 means no autoplay.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog, refresh and status state;
     * onCreate reads the same keys back, so a key must match on both sides.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * Permission request codes, also kept in pendingRequestCode. setRingtoneWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm sound
     * types, and onContextItemSelected picks one for each of menu groups 1, 2 and 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Managed dialog ids. Preparing the progress dialog starts the info fetch, and its result
     * removes that dialog and opens the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    // ------------------------------------------------------------------------
    // DATA MEMBERS
    // ------------------------------------------------------------------------

    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable queries it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to showTrackTitle. It is saved with the instance state so onCreate can show
     * it again after recreation.
     */
    private String statusText;

    /**
     * Bound audio service, set in onServiceConnected and cleared in onDestroy. Most uses check it
     * for null first, because binding completes asynchronously some time after onStart.
     */
    private AudioService audioService;
    /**
     * Each of the four receiver fields is non-null exactly while its receiver is registered:
     * onStart creates and registers a receiver only when the field is null, and onStop unregisters
     * it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * audioCacheBound turns true in onServiceConnected. audioCacheStarted turns true as soon as
     * onStart starts and binds, so a second onStart before the connection arrives does not bind
     * again. onStop resets both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started sync task, which is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads the
     * description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog: showTrackInfo sets them and onPrepareDialog shows each
     * non-empty one. The instance state carries them across recreation, together with this scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog opens and cleared
     * when the result arrives, the asset fails to open or the dialog is cancelled. A non-null
     * value in the saved state tells onCreate that a fetch was running.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI checked by isNewBadHtml: a live stream whose URI equals it is not queried again
     * and gets empty info. Being volatile, a write on one thread is seen by reads on other
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager. Then onStop
     * saves the playlist and onRestart reloads or re-expands it; a non-expandable list is built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the service and the playlist are ready. onCreate resets
     * it, and the connection callback and setupAdapter clear it after they act.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being recreated for a configuration change; onPause resets it.
     */
    private boolean pausedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu. It is null until onCreateOptionsMenu finds it, and stays
     * null when the item is removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested while refreshMenuItem was still null; onCreateOptionsMenu
     * then shows the spinner once the item exists. It is saved with the instance state.
     */
    private boolean refreshSpinnerActive;
    /**
     * Keeps the refresh action in the options menu. It is set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it. In onCreate
     * it makes the saved playlist load with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    // The current playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistSource trackSource;

    /**
     * Views used for playback progress and status. onStop nulls seekBar and trackTitleView, and a
     * null seekBar makes the progress updater and position broadcasts skip their work.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;

    // Theme to use. If not set, retrieved from preferences
    int themeIndex = -1;

    /**
     * Ringtone request waiting for a permission: the request code (1 to 3) and the playlist
     * position. -1 means none. Both are reset after the permission result, after a refusal or
     * cancel in a dialog, and after the ringtone step runs.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Replaced in onStart by the default play mode from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by setRepeatMode, so quick repeated taps replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int lastStatusFlags = -536870913;
    private int lastStatusFlagsAlt = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceBindRequested stays true from bindService until onStop unbinds, so onStart does not
     * issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * While these are false, context menu groups 1, 2 and 3 do nothing when selected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * shareEnabled adds Share to each row's context menu and lets group 4 act. shareMenuVisible
     * keeps the toolbar Share action; otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility that the next blink tick applies; every tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there. Task
     * callbacks and dialog preparation use it to update dialogs and fields later.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, played once the service and playlist are ready; -1 means
     * none, and it returns to -1 after use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is read to get the
            // service object itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Nothing is handed over until the activity has a playlist. When the playlist arrives
            // later, PlaylistManagerReceiver and setupAdapter do the hand-off and the autoplay
            // instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty copy of the same playlist, the
                // activity adopts the service's object and shows it, keeping its current index and
                // state. If the service's list is null or empty, the activity's playlist is handed
                // over. If the service plays a different non-empty list, that list is left
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 2 matches the PLAYER_TYPE extra in buildPlayIntent, in
                        // onStart's bind intent and in the play button's intent.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Once the service is known, cache statuses can be matched against its current
                // item, so a sync starts here as well as from the cache connection.
                startCacheSync();
                // An explicit track from the launch intent wins over autoPlayPending, which plays
                // the first track. Both are cleared so a later reconnection does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and
            // serviceBindRequested stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService, which is also handed to the adapter as its cache
     * source.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Selects the shared cache file and preloads the file of this playlist. These are the
            // two names the LOADED broadcast handler accepts before it starts a sync, and onStart
            // repeats both calls when the service is already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11974_cache.dat");
            // The service is re-activated only when it already plays this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter is still null when the playlist has not been built yet, for example
            // while an expandable list is loading; setupAdapter then passes the cache service when
            // it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On a disconnect the adapter loses its cache source, while audioCacheService itself
            // stays set until onStop.
            audioCacheBound = false;
            trackSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible holds the state to apply on this tick, so successive runs alternate the
            // current time between visible and invisible. Nothing happens until the time view has
            // been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops rescheduling when the service is gone, when the seek bar is null (as after
            // onStop) or when playback is not running.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is then set to -1
                    // and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself through the seek bar after 1000 ms while playing, so the bar
                    // and the time update once a second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast11974.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ------------------------------------------------------------------------
    // STATIC FUNCTIONS
    // ------------------------------------------------------------------------

    static PendingIntent makePlayPendingIntent(Context context, Playlist newPlaylist, int index, String trackTitle,
            int requestCode) {
        // Wraps buildPlayIntent in a service PendingIntent. Distinct request codes keep
        // PendingIntents for different tracks apart, because Android treats intents that differ
        // only in extras as the same PendingIntent.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, newPlaylist, index, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type 2, the playlist id
     * when a playlist is given, the manager prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist newPlaylist, int index, String trackTitle) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        if (newPlaylist != null) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", newPlaylist.id);
        }
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11974_PlaylistManager.getPrefix());

        // If a non-null/non-empty title was passed in, use it
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
        }

        // Lets the audio service load the saved playlist itself
        Intent loadPlaylistIntent = Podcast11974_PlaylistManager.createLoadIntent(context, KEY_SAVED_PLAYLIST_FILENAME);
        // A fresh request code from RequestCodes.next() stops this load PendingIntent from
        // matching an earlier one, which Android would otherwise return with its old extras.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return intent;
    }

    /**
     * Returns "podcast_event", derived from PODCAST_CLASS_NAME.
     */
    private static String getAnalyticsEventName() {
        return PODCAST_CLASS_NAME.toLowerCase() + "_event";
    }

    /**
     * True only for MEDIA_MOUNTED. Read-only or absent storage counts as not mounted, and
     * setRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ------------------------------------------------------------------------
    // INTERFACE IMPLEMENTATION - PlaylistAdapter listeners
    // ------------------------------------------------------------------------

    @Override
    public final void onEpisodeClick(int index) {
        // A negative index means the click had no valid row position.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP brings back an existing detail activity in this task and closes the activities
        // above it, instead of stacking another copy.
        Intent intent = new Intent(this, Podcast11974_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist is not put into the intent; it travels through the manager's static current
        // playlist, which is set before the launch.
        Podcast11974_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through AdLoader.showThen with a callback holding the intent, rather
        // than through a direct startActivity call here.
        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    /**
     * Builds a row's context menu. Each item's id is the row position, and its group id names the
     * action onContextItemSelected runs: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. A missing playlist or
     * invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only Share can appear, because every other choice depends
        // on the item's cache status.
        if (audioCacheService != null) {
            // This branch covers remote items that are not local files and not yet cached. The
            // else branch covers cached items, local files and bundled tracks.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri)) {
                if (downloadOptionsEnabled) {
                    // Show the download options only if the file is not queued, downloading, downloaded or playing
                    boolean fileNotInCache = false;
                    CacheItem.CacheStatus status;
                    // Worked cases: status NONE offers both Download and play and Download;
                    // STREAMING offers only Download, since the next check drops Download and
                    // play; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING offer neither.
                    if (audioCacheService != null && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        fileNotInCache = true;
                    }
                    if (fileNotInCache) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Show "Cancel download" only if the file is being downloaded
                boolean downloading = audioCacheService != null
                        && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                // Cancel download appears only for status DOWNLOADING, and then without the two
                // download items.
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Don't show "Stream" if the file is streaming, downloading, downloaded or playing
                boolean canStream = false;
                CacheItem.CacheStatus status;
                // Example: a QUEUED or NONE item can be streamed now; STREAMING, DOWNLOADING,
                // DOWNLOADED and PLAYING items cannot.
                if (audioCacheService != null && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING) {
                    canStream = true;
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // The row is the service's current track only when the service holds the same
                // playlist and the position is that playlist's current index.
                boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (playingThisTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current track while it plays or is paused, with Rewind when
                // its position is past 0. For any other row Rewind appears when the cache service
                // reports an index above 0 for its URI, the same value playTrack sends as SEEK_TO.
                if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // For cached, local and bundled items the state comes from the playlist object
                // rather than from the service.
                AudioService.PlaybackState playbackState = playlist.state;

                // If the current track is playing, hide the Play option
                if (!playingThisTrack || playbackState != AudioService.PlaybackState.Playing) {
                    // Play is offered unless this exact row is the service's current track and is
                    // playing.
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (playingThisTrack) {
                    // Pause is also offered while the track is still preparing.
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the file is in the cache.
                if (item != null && audioCacheService.isFileCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share depends only on shareEnabled, not on the cache service.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // ------------------------------------------------------------------------
    // PROTECTED FUNCTIONS (AndromoActivity implementation)
    // ------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return PODCAST_CLASS_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens come from a string resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ------------------------------------------------------------------------
    // PROTECTED FUNCTIONS (Activity implementation)
    // ------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. The result code is not used; canWriteSettings checks the grant
        // directly, then the waiting ringtone action continues, or is dropped when access is still
        // missing.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and sends PLAY for its current index,
        // or for 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist the service moves itself; otherwise only the
            // local current index moves and the list redraws, and without a playlist a toast
            // appears.
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Mirrors the previous-track branch, advancing with reason MANUAL.
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
            // A missing playlist counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The item id is the row position set by
     * onCreateItemContextMenu, so it indexes the playlist directly; an id of -1 belongs to no row
     * and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 records the item and opens the progress dialog, whose preparation in
        // onPrepareDialog starts the info fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    gettingTrackInfoItem = item;
                    showDialog(DIALOG_PROGRESS_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 each map to one request code. With write-settings access the
                // ringtone step runs now; otherwise the user is sent to the settings screen first
                // and onActivityResult resumes the step.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                break;
            case 4:
                // Shares describeItem's text as plain text; if that text is empty, a line naming
                // the app is used instead.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String listeningText = describeItem(item);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        ActivityUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Download and play applies only to remote items that are not live streams. A
                    // play PendingIntent with its own request code is given to the cache service
                    // as the autoplay intent, through the bound service or, when it is not bound,
                    // through a DOWNLOAD intent.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = makePlayPendingIntent(this, playlist, itemId, item.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithOptions(item.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same item checks as group 11 but with autoplay off; a DOWNLOAD
            // intent is used when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(item.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Stream and Play both call playTrack, which sends a SEEK_TO from the cached index
            // when there is one.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and Stop act only if the row is still the service's current track in the same
            // playlist, since the track may have changed after the menu was built.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: for the current track the service seeks to 0 and the cache entry is reset to
            // 0; for any other row only the cache entry is reset. The list redraws only when one
            // of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Restores saved state, reads autoplay extras on first creation, then either builds the
     * playlist in place or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11974_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView, which lets it skip some layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the current theme
        if (themeIndex == -1) {
            // A theme index set before onCreate is kept; -1 means it is read from the theme
            // preference.
            themeIndex = ActivityUtils.getThemeColor(this);
        }

        // tracking is true when the saved state shows the info dialog open or a fetch running; the
        // saved playlist is then loaded with a max age of 0 instead of one day.
        boolean tracking;
        if (savedInstanceState != null) {
            tracking = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = tracking;

            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);

            // A saved item means a fetch was running when the state was saved.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                tracking = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            refreshSpinnerActive = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            tracking = false;
        }

        // Get the intent that brought us here this time
        Intent intent = getIntent();
        // Extras are read only on first creation, so recreating after a rotation does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared here; the connection callback and setupAdapter only act on it once it is set.
        autoPlayPending = false;

        // When the manager is not already loading or expanding this playlist, the choice is made
        // now: an expandable list is loaded from the saved file, and any other list is built on
        // this thread from the four resource arrays.
        if (!Podcast11974_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11974_track_types,
                    R.array.Podcast11974_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // lists.
                needRefreshAction = true;
                // Refresh at most once every 24 hours, unless track info is being shown
                startPlaylistLoad(!showingTrackInfo && !tracking ? AUTO_REFRESH_INTERVAL_MILLISECS : 0L);
            } else {
                // Build the Playlist on this thread
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id, modes and detail class as expandPlaylist uses, so both paths produce
                // playlists with the same settings.
                expander.playlistId = "Podcast11974/podcast_playlist_27";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Podcast11974_track_files, R.array.Podcast11974_track_titles,
                        R.array.Podcast11974_track_descriptions, R.array.Podcast11974_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = resolveShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11974_Episode";
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            // The manager is busy and will answer by broadcast. On first creation the flags are
            // computed here; after recreation they come from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11974_track_types, R.array.Podcast11974_track_files);
            }
            // Start the progress spinner in the Options menu
            if (Podcast11974_PlaylistManager.isExpanding(this)) {
                // The spinner only appears for an expansion; a plain load runs without it.
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in the layout's ad container.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Android keeps each one for reuse until removeDialog is
     * called, and calls onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // treated as open after a later recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu: Share is pinned to the toolbar or removed, Refresh is kept or
     * removed by needRefreshAction, and a spinner requested earlier is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Go to current track opens the detail screen only when the service plays this
            // playlist and a track is current, the same test onPrepareOptionsMenu uses to show the
            // item; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (usingPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast11974_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11974_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Refresh stores the list position first, then has the manager re-expand the playlist
            // from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The menu variants set the repeat mode without a toast by passing null text.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text, in order of preference: the service's now-playing text plus the current
            // item's URI, so title T and URI u give listening_to(T) followed by " u"; else
            // describeItem of the playlist's current item; else the app name. A now-playing text
            // equal to the no_track string is skipped.
            case R.id.share: {
                String listeningText = "";
                // The service's text is used only while the service is active.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = describeItem(playlist.getCurrentItem());
                }
                // Without a current track, go with generic text
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not marked handled go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the list position, playback state and current index, which
     * restoreScrollPosition later reads back for the position.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        // Cleared after every pause; onRetainCustomNonConfigurationInstance sets it only during
        // recreation.
        pausedForConfigChange = false;
    }

    /**
     * Fills a dialog before each showing: the info dialog from the trackInfo fields, or, for the
     * progress dialog, the start of the fetch that later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title always shows, with the track_has_no_title string when it is null
                    // or empty.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each follow one pattern:
                // heading, divider line and text are shown together when the value is non-empty
                // and all hidden otherwise, so an empty section leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // before layout the view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // Starts the fetch that suits the item: stream info for live streams, asset metadata
            // for bundled files, and metadata from the URI otherwise. Each path ends in
            // showTrackInfo, which removes this dialog.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml is not queried again and gets empty info
                    // at once.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // For items that are not live streams the listener ignores the task result and
                // shows the item's own title and description.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo result) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName
                                : fileName;
                        // openFd hands the task a descriptor for the asset inside the app package.
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset metadata
                MetadataTask metadataTask = new MetadataTask(metadataListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch the progress dialog is removed on a later turn of the main
            // loop rather than from inside its own preparation.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null) {
            boolean currentTrackVisible = false;
            if (playlist != null && audioService != null) {
                boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (usingPlaylist && currentIndex != -1) {
                    currentTrackVisible = true;
                }
            }
            // Visible under the same conditions that the go-to-current-track handler checks.
            gotoTrackItem.setVisible(currentTrackVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission, and the
     * position comes from pendingPosition. Pending state is cleared after every result, including
     * codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED status leads to a fresh
        // expansion, SAVED to a load that accepts a file up to one day old, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load a saved playlist only if it's not too old
                startPlaylistLoad(AUTO_REFRESH_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming recreation as a configuration change before the base class returns its
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, fetch, refresh and status state. The description's scroll offset is read from
     * the view and written only while the info dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerActive);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made in the preferences screen applies when this screen
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it's not bound yet
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so another onStart cannot request a second binding before
            // onServiceConnected runs.
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service
        if (!audioCacheBound && !audioCacheStarted) {
            // Starting the service as well as binding lets it keep running after onStop unbinds,
            // because Android keeps a started service alive until it is stopped. BIND_IMPORTANT
            // raises the service to this activity's priority.
            audioCacheStarted = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // If the service was already running, switch to our cache files again
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11974_cache.dat");
        }

        // Register local broadcast receivers
        if (audioCacheReceiver == null) {
            // Registered through LocalBroadcastManager, so this receiver sees only broadcasts sent
            // inside the app's process; the listed actions are the ones its onReceive checks.
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Order matters: the playlist is saved, the sync task cancelled and the audio service unbound;
     * then the adapter is detached and the cache save requested while audioCacheService is still
     * set, and only then is the cache service unbound and nulled.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && !Podcast11974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the async task if it's not done yet
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unlink the data source
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // Called before audioCacheService is nulled below, so the save request can use the bound
        // instance.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Unsubscribe from receivers
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The lazy lookups in showTrackTitle find the title view again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshSpinnerActive, so a stopped screen carries no
        // pending spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no color was found, and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ------------------------------------------------------------------------
    // PRIVATE FUNCTIONS
    // ------------------------------------------------------------------------

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, date) uri" and wraps it in the listening_to string.
        // Examples: artist A and album B give "T (A, B) u"; album B alone gives "T (B) u"; a date
        // alone gives "T (<date>) u". Without a title only the URI is used, and without either the
        // template receives an empty string.
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            // The date text is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        title += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                // Add a space after a non-empty title
                listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // No title: if we have a non-empty URL, use that
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Records the pending request, then checks storage write permission. If it is missing, a
     * rationale dialog comes first when Android suggests one, then the system request, whose
     * result arrives in onRequestPermissionsResult. If it is granted, the ringtone type is chosen
     * from the request code and set at once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog callback runs later, so it reads
                                        // pendingRequestCode instead of the method parameter.
                                        ActivityCompat.requestPermissions(Podcast11974.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAgeMillisecs.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.LOAD",
                null, this, Podcast11974_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                KEY_SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * May be called from a task callback, so the fetch fields are cleared at once and all dialog
     * and field updates are posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                    String shoutcastInfoText;
                    // The empty result is recognized by identity with the shared empty instance.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Live" and song title "Song" give "Live", two line
                        // separators and "Song"; an empty song title leaves just "Live".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                                : item.title;
                        // The stream info text has five lines: online or offline by status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastInfoText = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shoutcastInfo.currentListeners),
                                        Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named preferences file, and shows the text in the reused toast when any is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save it so it will be kept by the next activity that starts
        SharedPreferences preferences = getSharedPreferences(
                "com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }
        if (repeatModeText != null && repeatModeText.length() > 0) {
            if (repeatModeText != null && repeatModeText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatModeText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null service or an empty name; otherwise true only if a file exists at the path
     * the cache service gives for that name.
     */
    private static boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Opens the system screen that grants this package write-settings access. The return arrives
     * in onActivityResult with code 50, which resumes the pending request; declining or cancelling
     * the prompt drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the current track if the service plays the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.getDefaults();
                // When the service's list differs from the activity's current one, the service
                // takes the new list only if it is the same playlist; a different playlist keeps
                // playing untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when the item there is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as the same item, then by URI. Example: if index 3 of the
                    // service's list no longer holds the playing item and that item sits at 5 in
                    // the new list, 5 is chosen.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Find the current AudioItem, by item or by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for saving and shows it, looking the view up again after onStop dropped
     * it.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then plays through the service only if the adapter has an
     * item at that index and the service is bound; otherwise nothing starts.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
            // Resume from the saved position, if any
            if (audioCacheService != null) {
                // A cache index of 0 or more is sent as SEEK_TO; a negative index sends no
                // SEEK_TO.
                int cacheIndex = audioCacheService.getCacheIndex(item.uri);
                if (cacheIndex >= 0) {
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", cacheIndex);
                }
            }
            startService(intent);
            // Dropped so the title view is looked up again the next time text is shown.
            trackTitleView = null;
            // After a disconnect the same PLAY intent is also used to bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * telephony for ringtones; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the folder and the type, and reports back by broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Callers in this class pass only the ringtone, notification and alarm constants; any other
     * value throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Puts an empty playlist with the fixed id and settings into the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save the result to the
     * playlist file. A PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
     * ERROR_EXPANDING, hides the spinner again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast11974_PlaylistManager.class);

        // An empty playlist that the PlaylistManager expands from resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast11974/podcast_playlist_27";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11974_Episode";
        Podcast11974_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11974_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11974_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11974_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11974_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                KEY_SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call; later calls swap in the current playlist and, if
     * bound, the cache service. Then the saved scroll position is restored and any pending
     * autoplay runs.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast11974));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play only if the service is stopped, or paused on another playlist
            if (autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // Example: the service is playing some other list, so neither holds and nothing
                // starts, yet autoPlayTrack is still cleared.
                boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending request, autoPlayPending is left as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls to the row that savePlaybackState stored under listIndex, or to row 0 when nothing
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays the activity's playlist; several actions use
     * this test to choose between a service call and a local update.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new task; AsyncTask.execute runs tasks one after another on a single
     * background thread, so overlapping calls queue rather than run in parallel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
     * and setRingtone then refuses to set a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present the spinner appears now; without it refreshSpinnerActive is
     * set, and onCreateOptionsMenu shows the spinner when the menu is built.
     */
    private void showRefreshSpinner() {
        boolean spinnerPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
        refreshSpinnerActive = spinnerPending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * The playlist to save is passed through the manager's static current playlist, so it is set
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.action.SAVE",
                null, this, Podcast11974_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                KEY_SAVED_PLAYLIST_FILENAME);
        Podcast11974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ------------------------------------------------------------------------
    // NESTED TYPES
    // ------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one and goes to the service, a missing saved file leads to expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // holds either no playlist or the same one as the old list. Example: with the
                // service unbound it is false and only the activity switches lists.
                boolean servicePlaysPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    servicePlaysPlaylist = false;
                }
                // A loaded playlist is given repeat OFF and the resolved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Podcast11974_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded list is saved again here; an expanded one is not, because
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (servicePlaysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is expanded from resources instead.
                expandPlaylist();
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaysPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    servicePlaysPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Podcast11974_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (servicePlaysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts reach this block. Their status names a PlaylistStatus, and
            // ERROR_EXPANDING hides the spinner; valueOf throws IllegalArgumentException for a
            // name that is not a constant.
            if (!"com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zalnodor.murottalalquran.quranmp3.Podcast11974.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and loaded cache files redraw
     * the rows, while deletions of this playlist's files and errors show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws all rows.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
                return;
            }
            // Only files that belong to this playlist raise the deletion toast.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // If the current playlist contains the URI, alert the user
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast11974.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Only the shared cache file and this playlist's file trigger a new sync and a redraw.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11974_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            // Only ERROR broadcasts with a non-empty message show a toast.
            if (!"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11974.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the screen from audio service broadcasts: state changes redraw the rows, position
     * changes move the seek bar and the time, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the audio service is not playing the current playlist
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int mediaType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates are skipped once onStop has dropped the seek bar.
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Only ERROR broadcasts reach the status text, which also keeps the message in
            // statusText for saving.
            if (!"com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    showTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the audio service
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread while the activity may change its fields, so they are read once
            // here. A cancel from onStop is checked once per item.
            Playlist ourPlaylist = playlist;
            AudioCacheService ourCacheService = audioCacheService;
            AudioService ourAudioService = audioService;
            boolean stateChanged = false;
            // Without both a playlist and a bound cache service there is nothing to sync, and the
            // task reports no change.
            if (ourPlaylist != null && ourCacheService != null) {
                // Storage and download-queue settings are read once for the whole pass.
                boolean isExternalStorageMounted = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isDownloadQueueEnabled();
                if (ourAudioService != null) {
                    // Decides whether any item in this list can be the service's current item.
                    boolean usingPlaylist = ourPlaylist.isSamePlaylist(ourAudioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so no item
                    // in this list counts as the one being played.
                    AudioItem currentItem = usingPlaylist ? ourAudioService.getCurrentItem() : AudioItem.empty();
                    int max = ourPlaylist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = ourPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean usingItem = item.isSameAs(currentItem);
                            // For each item with a cache entry: an autoSave entry keeps autoSave
                            // only while storage is mounted and its file exists; a DOWNLOADED
                            // entry without autoSave gains autoSave if its file exists and is
                            // reset to NONE if not. Example: a downloaded file deleted from
                            // storage ends with status NONE.
                            if (ourCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = ourCacheService.getCacheItem(fromUri);
                                if (cacheItem.autoSave) {
                                    if (!(isExternalStorageMounted && cachedFileExists(ourCacheService, cacheItem.fileName))) {
                                        ourCacheService.setAutoSave(fromUri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isExternalStorageMounted && cachedFileExists(ourCacheService, cacheItem.fileName)) {
                                        ourCacheService.setAutoSave(fromUri, true);
                                    } else {
                                        ourCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    stateChanged = true;
                                }
                                // Queued items are downloaded when the download queue is enabled
                                // and the item is remote and not a live stream; PLAYING or
                                // STREAMING entries that are not the service's current item become
                                // STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        ourCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!usingPlaylist || !usingItem)) {
                                    ourCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The current item's cache status follows the audio service's state
                            if (usingPlaylist && usingItem) {
                                // Streaming playback marks the current item STREAMING, other
                                // playback PLAYING and a pause PAUSED; a stopped service leaves
                                // the status as the rules above set it.
                                if (ourAudioService.isPlaying()) {
                                    if (ourAudioService.isStreaming()) {
                                        ourCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        ourCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (ourAudioService.isPaused()) {
                                    ourCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; any entry they change
                    // sets stateChanged, and unchanged entries skip ahead.
                    int max = ourPlaylist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = ourPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (ourCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = ourCacheService.getCacheItem(fromUri);
                                if (cacheItem.autoSave) {
                                    if (isExternalStorageMounted && cachedFileExists(ourCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    ourCacheService.setAutoSave(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageMounted && cachedFileExists(ourCacheService, cacheItem.fileName)) {
                                        ourCacheService.setAutoSave(fromUri, true);
                                    } else {
                                        ourCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows redraw only when the pass changed something and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean stateChanged = (Boolean) o;
            if (!isCancelled() && stateChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
