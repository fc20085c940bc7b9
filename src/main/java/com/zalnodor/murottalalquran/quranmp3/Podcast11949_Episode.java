/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, delete or share it. The activity binds to AudioService for playback and to
 * AudioCacheService for download status and stored seek positions, and it follows both through
 * three inner broadcast receivers on the local broadcast manager. onStart binds the services and
 * registers the receivers, and onStop unbinds and unregisters them. Binding completes after
 * onStart returns, so showTrack and the two ServiceConnection callbacks each redo the status, seek
 * bar and menu work that the other could not do without a service. The playlist, trackIndex and
 * the two service references are the state that every handler reads to decide whether a broadcast
 * or a click concerns the episode on screen.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.murottalalquran.quranmp3.AudioService.PlaybackState;
import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Shows a single podcast episode and controls its playback and download.
 */
public class Podcast11949_Episode extends AndromoActivity {

    /*
     * Class info
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and from which onCreate reads
     * it back when the activity is recreated.
     */
    private static final String KEY_TRACK_INDEX = "Track";

    /*
     * Context menu item ids
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * The context menu ids run from 11 to 19 and are distinct, which onContextItemSelected needs
     * because it dispatches on them with a switch; any other id goes to the superclass.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_STREAM_PODCAST = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_PODCAST = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE_PODCAST = 16;
    private static final int CONTEXT_MENU_ITEM_STOP_PODCAST = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE_DOWNLOAD = 19;

    /*
     * Configuration
     */
    private static boolean downloadEnabled = true;

    /*
     * State
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it through ActivityUtils.getActivityIndex; showTrack passes
     * it to ActivityUtils.getAppName.
     */
    int themeId = -1;
    /**
     * Index into playlist of the episode on screen; it stays -1 until showTrack finds an item at a
     * requested index, and it is compared with the service's index to tell whether playback
     * concerns this page.
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu: when false the share item is removed from the inflated
     * menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context item; onStart overwrites it from
     * PodcastPreferences.getDefaultPlayMode, so STREAM holds only until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared on disconnect and in onStop;
     * every use checks for null because calls can run before binding completes or after onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceConnected and serviceBindingStarted together keep onStart from binding twice while a
     * bind is still in flight; onStop resets both so the next onStart binds again.
     */
    private boolean serviceConnected;
    private boolean serviceBindingStarted;              // Track if we've started service binding
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same lifecycle as audioService, but for the cache service: set by cacheServiceConnection and
     * cleared by its disconnect callback and by onStop.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * cacheServiceBound and cacheBindingStarted guard the cache binding the same way the two audio
     * flags guard the playback binding.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindingStarted;                // Track if we've started cache service binding
    /**
     * Created with the activity and used only to post the delayed status restore after a DELETED
     * broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blink runnable applies on its next tick; it is flipped after each application
     * so the time alternates between shown and hidden.
     */
    private boolean timeVisible;
    /**
     * Tint for the play and pause icons and colour for the text views; applyColor replaces this
     * starting value whenever it receives a colour other than -1 or the theme supplies one.
     */
    private int currentColor = -536870913;

    /**
     * Broadcast receiver for audio updates.
     * This is registered in onStart() and unregistered in onStop().
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action: STATE_CHANGED drives the play and pause controls,
         * POSITION_CHANGED moves the seek bar and records the position, TRACK_CHANGED follows the
         * service to another track of the same playlist, and ERROR shows an error status.
         * Broadcasts that concern another file, track or player type leave this page idle so that
         * another episode playing does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // Retrieve newly selected state
                String newState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                // An intent without the player type extra yields 0, which fails the check below
                // and sends the page to its idle state.
                int sourceType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem nowPlaying = (AudioItem)intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // Only follow the service while it plays our current track in podcast mode
                if (sourceType != 2 || 
                    playlist == null || 
                    nowPlaying == null || 
                    playlist.getCurrentIndex() != trackIndex ||
                    !nowPlaying.isSameAs(playlist.getCurrentItem())) {
                    // Any mismatch resets the page: another player type, no playlist, the
                    // playlist's current index differing from trackIndex, or a different item. For
                    // example, with the service on track 3 and this page on track 5, the page
                    // shows the play button at 0:00 without blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                else {
                    // valueOf needs the state extra to be the exact name of a PlaybackState
                    // constant; a null or unknown name throws instead of being ignored.
                    PlaybackState newPlaybackState = PlaybackState.valueOf(newState);
                    updateForPlaybackState(newPlaybackState);

                    // Playlist may have changed while paused
                    if (PlaybackState.valueOf(newState) == PlaybackState.Playing)
                        Podcast11949_Episode.this.updateGotoTrackItem();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // isCurrentFile rejects null and empty names and compares with the displayed
                // track's URI, so positions for any other file are dropped.
                if (isCurrentFile(fileName)) {
                    // Update control
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up the first time and caches it until onStop
                    // clears the field.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // The position is handed to the cache service through setCacheSize, the call
                    // every seek path in this class uses to record a position, so
                    // restoreSeekProgress can show it again later.
                    if (audioCacheService != null)
                        audioCacheService.setCacheSize(fileName, seekPosition);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We do not show what's playing in this view
            }        
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1; showTrack ignores any index for which the playlist has
                // no item, and the switch is made only while this page's playlist is the one the
                // service holds.
                int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) 
                    showTrack(newTrackIndex);
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Update status
                if (audioService != null) {
                    // Only the status text changes here; STATE_CHANGED broadcasts take care of the
                    // buttons.
                    setStatusFromCache(CacheStatus.ERROR);
                }
            }
        }
    }

    /** 
     * Broadcast receiver for file download updates and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles PROGRESS, CANCELLED and ERROR for the displayed file's URI; DOWNLOADED is part
         * of the registered filter but matches no branch here, so it changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // The empty check matters because getCurrentFileUri returns an empty string when
                // no track is shown, and an empty FROM_URI must not match it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Show status
                    long bytesRead = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows "x of y" and the progress bar is updated;
                    // with a total of 0 or less only the byte count so far is shown and the bar is
                    // left untouched.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, bytesRead, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Update progress bar
                        int progress = TimeFormatter.toProgressUnits(bytesRead);
                        int max = TimeFormatter.toProgressUnits(total);
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusMessage(TimeFormatter.formatByteCount(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    // The download, cancel and delete items depend on the cache status, which a
                    // running download may have just changed.
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusFromCache(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }            
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader takes precedence over the
                    // generic ERROR label from the cache status.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusFromCache(CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Broadcast receiver for handling Cache Service events.
     * This is registered in onStart() and unregistered in onStop().
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache service broadcasts for the displayed file by updating the status
            // text, the download progress bar and the menu items; DELETED also restores the
            // playback or cache status after a delay.
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // Only the two cache files this page switches to and preloads trigger a menu
                // refresh; loads of other cache files are ignored.
                if (cacheFileName != null && 
                   (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast11949_cache.dat")))
                    updateMenuItems();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike:
                // progress hidden, menu refreshed, status set to downloaded and recorded.
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheStatus.DOWNLOADED);
                    // Store the new status in the cache, together with the playback position if known
                    CacheStatus statusToPut = CacheStatus.DOWNLOADED;
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for "no position known", which is the case unless the audio
                        // service is on this track. Then only the status is stored, without a position.
                        int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        // With the service on this track the current playback position is stored
                        // together with the status, so reopening the episode later restores the
                        // seek bar; otherwise only the status is stored.
                        if (seekPosition != -1)
                            audioCacheService.setItemState(fromUri, seekPosition, statusToPut);
                        else
                            audioCacheService.setStatus(fromUri, statusToPut);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Show the playback or cache status again after a while
                        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatusFromCache(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusFromCache(CacheStatus.PAUSED);
                                        else {
                                            if (audioCacheService != null)
                                                setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null)
                                            setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                        },4500);
                    }
                    // The toast confirms the deletion even though the status line already says so,
                    // because the status line is replaced after the delay.
                    Toast.makeText(Podcast11949_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");         
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A cancelled cache download shows the cancelled label; the file downloader
                    // receiver handles its own CANCELLED broadcast separately and also hides the
                    // progress bar.
                    setStatusFromCache(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusFromCache(CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other actions, STATUS_CHANGE carries the file in the FILE extra
                // rather than FROM_URI.
                String forFileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (forFileName != null && forFileName.length() > 0 && forFileName.equals(getCurrentFileUri())) {
                    String newStatus = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (newStatus != null) {
                        // The status extra has to be the exact name of a CacheStatus constant for
                        // valueOf to succeed.
                        CacheStatus status = CacheStatus.valueOf(newStatus);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /*
     * Connection to service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference; if that reference is already empty
        // the callback returns without marking the service connected.
        @Override
        public void onServiceConnected(ComponentName className, IBinder theService) {
            // Get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) theService).serviceReference.get();
            if (audioService == null)
                return;
            serviceConnected = true;

            // Update info
            refreshSeekBar();

            // Decides whose playlist wins. If the service holds the same playlist, this page
            // adopts the service's object so both share one current index; if it holds another
            // playlist that is preparing, playing or paused, it is left alone; in every other case
            // this page's playlist and player type 2 are pushed to the service.
            if (playlist != null) {
                // Set the audio service in podcast mode and load the active track into it
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)  {
                    // Use the service's playlist if it is the same as the one we are displaying
                    if (playlist.isSamePlaylist(serviceList))
                        playlist = serviceList;
                    else {
                        if (serviceList.state == PlaybackState.Preparing ||
                            serviceList.state == PlaybackState.Playing ||
                            serviceList.state == PlaybackState.Paused) {
                            // Keep service playlist while it is in use
                        } else {
                            // Set the service playlist and mode to ours
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // Send our playlist to the service and set podcast mode
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt so onPrepareOptionsMenu sees the now bound service
                // when deciding the go-to-current-track item.
                supportInvalidateOptionsMenu();

                // If this is the current track and it is paused, start blinking the time again
                if (audioService != null) {
                    // Blinking does not survive onStop, so a paused track shown again after a
                    // restart starts blinking here, but only when the service's current item is
                    // the one on this page.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                }
            }
            else {
                // As this page can be started from a notification or from a playlist item, try to access
                // the playlist and the track index of the service
                Playlist serviceList = audioService.getPlaylist();
                // Without a playlist of its own, for example when opened from a notification, the
                // page takes over the service's playlist, but only when it is non-empty, uses
                // player type 2 and was started by this activity.
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    // Only adopt the service's playlist if it was started from this activity
                    Class<?> myActivityClass = Podcast11949_Episode.this.getClass();
                    String myActivityClassName = myActivityClass.getName();

                    // The playlist counts as this activity's if its stored class name is equal to
                    // this class's full name or its activity name is contained in it.
                    if (myActivityClassName.equals(serviceList.activityClassName) ||
                        myActivityClassName.contains(serviceList.activityName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    
        // Clearing the reference makes every later use fall back to its no-service path until the
        // next bind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the audio service unexpectedly disconnects,
            // i.e., it was killed for some reason.
            serviceConnected = false;
            audioService = null;
        }
    };

    /*
     * Connection to cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the cache service, selects this page's cache files and then shows the cached
        // status and position for the displayed track, since the track may have been shown before
        // this connection existed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder theService) {
            // This called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) theService).serviceReference.get();
            cacheServiceBound = true;
            
            if (audioCacheService != null) {
                // Set the cache file to ours
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11949_cache.dat");

                // Show the cache status of the active track, since this connection may complete
                // after the track was displayed
                if (playlist != null) {
                    // If trackIndex is still -1 or has no item, only the menu items are refreshed
                    // below.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // When the service already plays this playlist at this index, the
                        // service's position is current and the stored one is not applied;
                        // otherwise the stored position is shown, for example 125000 from a
                        // previous session.
                        boolean restoreSeekBar = true;
                        // If we are already playing this track, the service has the position
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentIndex == trackIndex)
                                    restoreSeekBar = false;
                            }
                        }
                        if (restoreSeekBar)
                            restoreSeekProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }
    
        // The cache reference is cleared so status lookups fall back to NONE and the download
        // items hide.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the cache service unexpectedly disconnects,
            // i.e., it was killed for some reason.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Toggles the visibility of the current time while blinking.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies timeVisible and then flips it, so consecutive ticks alternate visible
        // and invisible; nothing happens until setCurrentTime or applyColor has looked up nothing,
        // as the field is set only in setCurrentTime and stopBlinking reads it.
        @Override
        public void run() {
            if (timeCurrentView != null) { 
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and copies the position onto the seek bar and
     * time text when the service is on this playlist and track; zero or negative positions show
     * 0:00. It reposts itself only while playing, so pausing or stopping ends the loop until
     * refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                  boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                  if (isSamePlaylist && audioService.currentIndex == trackIndex) {
                      int currentPosition = audioService.getPosition();
                      if (currentPosition > 0) {
                          seekBar.setProgress(currentPosition);
                          setCurrentTime(TimeFormatter.formatTime(currentPosition));
                      } else {
                          seekBar.setProgress(0);
                          setCurrentTime("0:00");
                      }
                  }
                  // Keep updating as long as the music is playing
                  if (audioService.isPlaying()) 
                      seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The play button and the button area use this listener while not playing; it starts the track
     * in the current default mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The pause button and the button area use this listener while playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener exists; updatePlayPauseButtons swaps them on the button area
     * to make it toggle.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /*
     * UI controls
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * The four menu items are looked up in onCreateOptionsMenu and stay null until the options
     * menu is created, which is why each updater checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private ProgressBar downloadProgressBar;
    /**
     * Set from the toolbar swatch and applied as the background of the controls and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * Returns null when the current layout has no seek bar, so callers check the result before
     * using the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cached status of the file, or the given status if the cache has none.
     */
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus ifNotCached) {
        // The cached status takes precedence: for a file the cache marks DOWNLOADED the status
        // stays DOWNLOADED while it plays, and for a file with status NONE, or with no cache
        // service, the passed status such as PLAYING is returned.
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
        if (status != CacheStatus.NONE)
            return status;
        // Else resolve to the passed status
        return ifNotCached;
    }

    /**
     * -1 asks for the colour of the toolbar theme; if the theme attribute does not resolve,
     * currentColor keeps its previous value and that is applied. The colour tints the play and
     * pause icons and colours the current time, total time, status, track and date texts.
     */
    private void applyColor(int newColor) {
        if (newColor == -1) {
            // Get color from theme if it is a valid theme
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                newColor = ThemeUtils.getThemeColor(this, themeResId);
                currentColor = newColor;
            }
        }
        else {
            currentColor = newColor;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
           currentTimeTextView.setTextColor(currentColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(currentColor);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(currentColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(currentColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(currentColor);
        }
    }

    /**
     * Starts the audio service with the given intent and binds to it if not yet connected.
     */
    private void startPlaybackService(Intent serviceIntent) {
        // The service is started before binding so that it keeps running after this activity
        // unbinds in onStop. When already connected no onServiceConnected will follow, so the seek
        // bar is refreshed directly.
        startService(serviceIntent);

        if (!serviceConnected) {
           serviceBindingStarted = true;
           bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
           // Note that the code following this will complete before onServiceConnected() is called.
        }
        else {
            // Already connected, update the seek bar
            refreshSeekBar();
        }
    }

    /**
     * Adds a menu item unless it already exists.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
        // Checks the id first so that one id is never added twice to the same menu.
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
    }

    /**
     * Updates status text from current cache info.
     */
    private void setStatusFromCache(final CacheStatus cacheStatus) {
        // STOPPED and READY are shown as an empty status; every other status shows its label.
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);

        if (statusTextView != null)
            statusTextView.setText(cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY ? "" : cacheStatus.getLabel(Podcast11949_Episode.this));
    }

    /**
     * Plays the current track, streaming it or downloading it first depending on the mode.
     */
    private void playTrack(PlayerType mode) {
        // Picks a way to play in a fixed order: local or asset items play directly; live streams
        // and other non-remote items do nothing; without a cache service a toast is shown; cached
        // files play from the cache; in STREAM mode the file streams; otherwise a download is
        // started if canDownload allows it. Each play path passes the seek bar's position, so
        // playback resumes where the bar shows.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service receives this playlist and player type 2 before the PLAY intent is sent, so
        // the TRACK_INDEX extra refers to this page's playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        if (item.isAsset() || item.isLocalFile()) {
            // Local content, play directly
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            // The seek position comes from the bar and is also recorded in the cache before
            // playback starts, so both agree on where playback began.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setCacheSize(item.uri, seekPosition);
            setStatusFromCache(CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        }

        // Only remote, non-live items reach the cache, stream and download paths below.
        if (item.isLiveStream() || !item.isRemote())
            return;

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isFileCached(item.uri)) {
            // Play from the cache
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setCacheSize(item.uri, seekPosition);
            // STREAMING is shown only when the service is already streaming this same file;
            // otherwise playing from the cache shows PLAYING.
            setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        }

        if (mode == PlayerType.STREAM) {
            // Stream from the network
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setCacheSize(item.uri, seekPosition);
            // The reverse of the cached case: PLAYING is shown only when the service already plays
            // this file from a local file, otherwise STREAMING.
            setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startPlaybackService(intent);
            return;
        }

        // For a file that is queued, downloading, downloaded or playing nothing happens here.
        if (canDownload(item.uri)) {
            // Download first, the cache service starts playback when done
            String fileUri = item.uri;
            if (fileUri != null && fileUri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    audioCacheService.setCacheSize(item.uri, getSeekProgress());
                    // The second argument is true here and false in the plain Download actions of
                    // both menus; a false result from startDownload shows a toast.
                    if (!audioCacheService.startDownload(fileUri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                }
                // The storage toast is reached only when the URI is non-empty and storage is
                // unavailable; an empty URI returns silently.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Updates buttons, seek bar, blinking and status for a new playback state of the current track.
     */
    private void updateForPlaybackState(PlaybackState state) {
        // Exactly one of play and pause shows, and only the Playing state shows pause.
        updatePlayPauseButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            // Playing restarts the seek bar polling and stops blinking; Paused blinks; Stopped
            // resets the bar to 0:00; Preparing shows "buffering" only for a remote file that is
            // not in the cache and otherwise leaves the status text as it was.
            refreshSeekBar();
            stopBlinking();
            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlinking();
            setStatusFromCache(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    boolean buffering = item.isRemote() && !(audioCacheService != null && audioCacheService.isFileCached(item.uri));
                    if (buffering)
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Views are looked up lazily; the button area gets the listener that does the opposite of the
     * current state, so tapping it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Clicking the button area toggles playback
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Without a cache service nothing can be downloaded. Any other status, such as NONE, CANCELLED
     * or ERROR, allows a new download, so a failed or cancelled file can be retried.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        return
            status != CacheStatus.QUEUED &&
            status != CacheStatus.DOWNLOADING &&
            status != CacheStatus.DOWNLOADED && 
            status != CacheStatus.PLAYING;
    }
    /**
     * Called when a new podcast track is selected.
     */
    private void showTrack(int newTrackIndex) {
        // An index without an item leaves trackIndex and every view unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;

                String title = item.title;
                String body = item.description;
                String articleDate = "";
                // A parsed date becomes a relative span measured against now at minute resolution
                // with abbreviated months; a date the parser cannot read is shown as given.
                if (item.date != null && item.date.length() > 0) {
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    if (published != null) {
                        articleDate = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else
                        articleDate = item.date;
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);

                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position text is one-based: index 0 in a playlist of 12 shows as "1 of
                    // 12".
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null ) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null)
                      trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (articleDate != null && articleDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(articleDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null)
                    descriptionTextView.setText(body != null ? body : getString(R.string.no_description));

                // The artist is always empty here, so its views are hidden
                String artistHost = "";
                String artistHostFull = artistHost;
                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                if (artistHostFull.length() > 0) {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artistHostFull);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }            

                // The status is set from the cache only when the cache service is bound; otherwise
                // the cache connection callback sets it later.
                updateStatusFor(item.uri);
                // If the item is actually being downloaded, don't clear progress bar that may be active
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // Set the total time
                if (item.duration > 0) {
                    // The seek bar's max is item.duration multiplied by 1000, so 300 gives a max
                    // of 300000; items with no positive duration leave the total time and max as
                    // they were.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // The stored position is shown first; syncWithService then replaces the controls
                // with the service's live state when the service plays this track.
                restoreSeekProgress(item.uri);

                // Show/hide menu items
                updateGotoTrackItem();
                updateMenuItems();

                // Done after the menu updates so that a service already playing this track sets
                // the buttons, blinking and status last.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getAppName(Podcast11949_Episode.this, themeId)).append(")");
            }
        }
    } 

    /**
     * True only while the service holds the same playlist as this page, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file does not count here.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the displayed index; after onServiceConnected
     * adopts the service's playlist object, that index is the service's.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used to offer "cancel download" in the context menu and the options menu while a file waits
     * or downloads.
     */
    private boolean isQueuedOrDownloading(String fileUri)
    {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns true if the service plays our playlist at the displayed track.
     */
    private boolean isPlayingCurrentTrack() {
        // Stricter than isPlaylistActive: the service must also be at the displayed index.
        return (audioService != null && playlist != null) && 
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentIndex == trackIndex;
    }

    /**
     * Returns true if the passed file URI is the same as the current track's.
     */
    private boolean isCurrentFile(String fileUri) {
        // Null and empty URIs never match, so broadcasts that lack a file never concern this page.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Returns the cache status of the file, or NONE without a cache service.
     */
    private CacheStatus getCacheStatus(String fileUri) {
        // NONE without a cache service lets showTrack hide the download progress bar when the
        // cache is not bound yet.
        return audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
    }

    /**
     * Pauses playback if it is invoked from the active track
     */
    private void pausePlayback() {
        // Only the track the service is on can be paused from this page; the cache records PAUSED
        // before the PAUSE intent is sent to the service.
        if (audioService != null && 
            playlist != null && 
            (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
            // Disk cache
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);

            // Ask the service to pause
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Gets the seek bar's current progress.
     */
    private int getSeekProgress() {
        // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
        int progress = 0;
        if (getSeekBar() != null)
            progress = seekBar.getProgress();
        return progress;
    }

    /**
     * Looks the status view up lazily; onStop clears the cached reference so a new layout is found
     * again.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(statusMessage);
    }

    /**
     * Returns the file URI of the current track.
     */
    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex; callers that
        // match broadcasts reject empty URIs before comparing.
        String fileUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fileUri = item.uri;
        }
        return fileUri;
    }

    /**
     * Without a cache service the status text is left unchanged.
     */
    private void updateStatusFor(String fileUri)
    {
        // Update the status
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            setStatusFromCache(status);
        }
    }

    private void hideDownloadProgress()
    {
        // Hides the download bar; showTrack skips this while the file is downloading so an active
        // bar stays visible.
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    private void restoreSeekProgress(String fileUri)
    {
        // Only a positive stored position is applied; 0 or a negative value leaves the bar where
        // it is.
        if (audioCacheService == null)
            return;
        // Set the seek progress stored in the cache
        int seekPosition = audioCacheService.getCacheIndex(fileUri);
        if (seekPosition > 0 && getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
        }
    }

    /**
     * Shown only with a bound service, a displayed track, this page's playlist in the service and
     * a current index different from the displayed one; the menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    /**
     * Shows or hides the download related menu items for the current track.
     */
    private void updateMenuItems() {
        // Recomputes the download, cancel and delete items from the cache and rebuilds the menu
        // only if at least one visibility changed. Download shows for a remote, uncached file that
        // canDownload allows; cancel only while it is downloading; delete for a remote file that
        // is cached. Without a cache service or playlist all three hide.
        boolean invalidate = false;

        if (audioCacheService == null || playlist == null) {
            // No cache info, hide all
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }    
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }    
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            // Actual state
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isSupportedFileUri = item != null && item.isRemote();
            boolean alreadyInCache = audioCacheService.isFileCached(fileUri);
            boolean downloadable = isSupportedFileUri && !alreadyInCache;

            if (downloadItem != null) {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = downloadable && canDownload(fileUri);
                if (oldValue != newValue) {
                    downloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }    
            if (cancelDownloadItem != null) {
                // Use the following assignment to show the item only if it is downloading
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean newValue = downloadable && isDownloading(fileUri);
                if (oldValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (deleteItem != null ) {
                boolean oldValue = deleteItem.isVisible();
                boolean newValue = isSupportedFileUri && alreadyInCache;
                if (oldValue != newValue) {
                    deleteItem.setVisible(newValue);
                    invalidate = true;
                }
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Looks the time view up lazily; the blink runnable and stopBlinking use the field set here.
     */
    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    /**
     * Sets the UI to the state of the audio service.
     */
    private void syncWithService() {
        // This mirrors updateForPlaybackState, but reads the state from the bound service. When
        // the service is not on this track, the controls are left idle.
        if (audioService == null)
            return;

        // When the service is on another track or playlist, the page shows play and stops blinking
        // without touching the seek bar or status.
        if (!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());

        // Reads the state from the service instead of a broadcast, which lets showTrack and a new
        // page pick up playback that began earlier.
        PlaybackState state = audioService.getState();

        if (state == PlaybackState.Playing) {
            refreshSeekBar();
            stopBlinking();
            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlinking();
            setStatusFromCache(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    boolean buffering = item.isRemote() && !(audioCacheService != null && audioCacheService.isFileCached(item.uri));
                    if (buffering)
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /*
     * Resets the seek bar and the current time to zero.
     */
    private void resetSeekBar() {
        // Used when playback stops or leaves this track, so the bar and time restart at zero.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) 
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /*
     * Requests the current progress from the service.
     */
    private void refreshSeekBar() {
        // The view is looked up on every call because the layout may differ from the one seen
        // before onStop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isPlayingCurrentTrack = false;
        if (playlist != null) {
            isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        }

        // With the service prepared on this track, the bar takes the service's duration and
        // position, and polling starts if it plays. Otherwise the position stored in the cache is
        // shown, or 0 if none is stored or no cache is bound.
        if (audioService.isPrepared() && isPlayingCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatTime(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            
            // progressUpdater reposts itself each second for as long as the service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Get disk cache position if it was preloaded
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int seekPosition = audioCacheService.getCacheIndex(item.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // No seekable content
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on every refresh. User drags seek the service only when it
        // plays this track, but the position is always recorded in the cache, so a later play
        // starts from there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isPlayingCurrentTrack = false;
                    if (playlist != null) {
                        isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                    }
                    if (isPlayingCurrentTrack) {
                        audioService.seekTo(progress);    
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setCacheSize(getCurrentFileUri(), progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The pause button shows only while the service plays this very track.
        updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
    }

   /**
    * Starts blinking the current time.
    */
    private void startBlinking() {
        // The BlinkTimer runs the toggle runnable declared above.
        if (blinkHelper != null)
            blinkHelper.start();
    }

   /**
    * Stops blinking and leaves the current time visible.
    */
    private void stopBlinking() {
        // If the time view was never looked up there is nothing to show again, and the timer is
        // left as it is.
        if (blinkHelper == null || timeCurrentView == null)
            return;

        blinkHelper.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /*
     * Various overrides
     */

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared ParentChecker with the "material"
        // argument.
        return sharedHelper.isReachable(Podcast11949_Episode.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11949_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A colour of -1 leaves the backgrounds unchanged; the body text colour is passed to
        // applyColor either way, where -1 means the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControl = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControl != null)
                musicControl.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }

        applyColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        // Loads the episode layout, which holds the ViewStub for the controls inflated in
        // onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /*
     * Life cycle 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons for clicks and context menus, resolves themeId,
        // restores a saved track index, loads the content ad, routes the volume keys to the music
        // stream and applies the theme colour.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11949_activity_title);

        // Inflate the controls, hide the stub if that fails
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as inflated id the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Menu click support
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (themeId == -1) {
            themeId = ActivityUtils.getActivityIndex(Podcast11949_Episode.this, "com.zalnodor.murottalalquran.quranmp3.Podcast11949");
        }
        if (savedInstanceState != null) {
            // A saved index is shown here only if a playlist is already loaded; otherwise onStart
            // shows it once the playlist is obtained.
            trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Obtain a reference to the playlist.
                playlist = Podcast11949_PlaylistManager.getLoadedPlaylist();
                showTrack(desiredTrackIndex);
            }
        }
        AdLoader.loadContentAd(Podcast11949_Episode.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set; items are added only when the cache service is bound and a
        // playlist exists, because every choice depends on the cache status.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        boolean isSupportedFileUri = item != null && item.isRemote();
        boolean alreadyInCache = audioCacheService.isFileCached(getCurrentFileUri());
        boolean downloadable = isSupportedFileUri && !alreadyInCache;

        // Remote files not yet in the cache get download, cancel, stream, pause and stop choices;
        // other files get play, pause and stop choices.
        if (downloadable) {
            if (downloadEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri()))
                addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            // Stream if possible
            String fileUri = getCurrentFileUri();
            CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED;

            if (canStream)
                addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_STREAM_PODCAST, R.string.audio_context_menu_stream);
            
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PAUSE_PODCAST, R.string.audio_context_menu_pause);

            if (isPlayingCurrentTrack()) {
                // Show "Stop" even if it is paused
                if (audioService.isPlaying() || audioService.isPaused())
                    addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_STOP_PODCAST, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
                    addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PLAY_PODCAST, R.string.audio_context_menu_play);
            } else {
                // Show "Play" only if not playing
                if (!(isPlayingCurrentTrack() && audioService.isPlaying()))
                    addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PLAY_PODCAST, R.string.audio_context_menu_play);

                // Pause is offered only while the service plays this very track.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_PAUSE_PODCAST, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack()) {
                    // Show "Stop" even if it is paused
                    if (audioService.isPlaying() || audioService.isPaused())
                        addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_STOP_PODCAST, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind only when there is progress
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);

        // Delete is offered for any cached file, whether or not it is remote.
        if (audioCacheService.isFileCached(getCurrentFileUri()))
            addMenuItemIfMissing(menu, CONTEXT_MENU_ITEM_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Play, stream and the bound download-and-play path break out of the switch to the shared
        // analytics call and return true; the other cases return directly.
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_PLAY_PODCAST:
                playTrack(playerType);
                break;

            case CONTEXT_MENU_ITEM_PAUSE_PODCAST:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_ITEM_STOP_PODCAST:
                if (isPlaylistActive()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_ITEM_STREAM_PODCAST:
                playTrack(PlayerType.STREAM);
                break;

            case CONTEXT_MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    // Rewinding seeks the service to 0 and records 0 for the playlist's current
                    // item; the bar is reset only if the service is on the displayed track.
                    audioService.seekTo(0);    
                    // Disk cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null)
                            audioCacheService.setCacheSize(currentAudioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case CONTEXT_MENU_ITEM_DOWNLOAD:
                // With a bound cache service the download starts directly; without one a DOWNLOAD
                // intent starts the service with the same URI and autoplay set to false.
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        // Download and auto-start playback from cache
                        int requestCode = RequestCodes.next();
                        // A new request code from RequestCodes.next is passed to
                        // Podcast11949.createPlayIntent together with the playlist, index and
                        // title; the resulting PendingIntent goes to the cache service for use
                        // when the download finishes.
                        PendingIntent startCachedPlaybackPendingIntent = Podcast11949.createPlayIntent(Podcast11949_Episode.this, playlist, trackIndex, currentAudioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentFileUri(), false, true, startCachedPlaybackPendingIntent);
                            break;
                        }
                        // Without a bound cache service the same request goes out as a DOWNLOAD
                        // intent with autoplay true and the PendingIntent as an extra.
                        intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", startCachedPlaybackPendingIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;

            case CONTEXT_MENU_ITEM_DELETE_DOWNLOAD:
                if (audioCacheService != null)
                 audioCacheService.deleteCached(getCurrentFileUri());
                else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and keeps references to the items whose visibility changes
        // with playback and cache state.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to the dyn menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item is always shown as an action with the share icon while sharing is
                // enabled.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The superclass finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(Podcast11949_Episode.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Manage visibility according to state
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // The go-to item shows when the service holds this playlist and its current index
                // is set and differs from the displayed index.
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int service_trackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSamePlaylist && service_trackIndex != -1 && service_trackIndex != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // Without downloads enabled, a cache service or a playlist all three download items hide.
        // Otherwise the rules match updateMenuItems except that cancel also shows for a queued
        // file.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            // No cache info, hide all
            if (downloadItem != null )
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            // Actual state
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isSupportedFileUri = item != null && item.isRemote();
            boolean alreadyInCache = audioCacheService.isFileCached(fileUri);
            boolean downloadable = isSupportedFileUri && !alreadyInCache;

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(fileUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
            if (deleteItem != null)
                deleteItem.setVisible(isSupportedFileUri && alreadyInCache);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu item click events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item returns true; unknown items go to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                String errorMessage = null;

                if (playlist != null) {
                    // The playlist's current index is the track being played; -1 leaves the page
                    // where it is and shows a toast.
                    int service_trackIndex = playlist.getCurrentIndex();
                    if (service_trackIndex != -1) {
                        showTrack(service_trackIndex);
                        return true;
                    }
                    else
                        errorMessage = getString(R.string.no_current_track);
                }
                else
                    errorMessage = getString(R.string.error_no_playlist);

                // Report error and keep current track
                Toast.makeText(Podcast11949_Episode.this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.rewind: {
                // The rewind menu item behaves like the rewind context item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);    
                    // Disk cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null)
                            audioCacheService.setCacheSize(currentAudioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop:
                // Stopping sends a STOP intent only when the service holds this page's playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                 audioCacheService.deleteCached(getCurrentFileUri());
                else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                 audioCacheService.cancelDownload(getCurrentFileUri());
                return true;

            // Preferences
            case R.id.preferences:
                // Opens the podcast preferences, where the default play mode that onStart reads is
                // set.
                intent = new Intent(Podcast11949_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share: {
                // Builds the shared text as the title, a parenthesised part joined from album,
                // artist and formatted date when present, then the URI. For example title "Ep 1",
                // album "Show", no artist and a parseable date give "Ep 1 (Show, <date>) <uri>";
                // with none of the three it is "Ep 1 <uri>". Without a playlist the window title
                // is shared instead.
                String message = getTitle().toString();
                if (playlist != null) {
                    message = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String subtitle = audioItem.album; 
                        String blurb = audioItem.artist;
                        String date = audioItem.date;

                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasBlurb = blurb != null && blurb.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasSubtitle || hasBlurb || hasDate) {
                            itemTitle += " (";
                            if (hasSubtitle) {
                                itemTitle += subtitle;
                                if (hasBlurb)
                                    itemTitle += ", " + blurb;
                                if (hasDate) {
                                    Date dateDisplay = DateParser.parse(date);
                                    if (dateDisplay != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dateDisplay.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                } 
                            } else if (hasBlurb) {
                                itemTitle += blurb;
                                if (hasDate) {
                                    Date dateDisplay = DateParser.parse(date);
                                    if (dateDisplay != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dateDisplay.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date dateDisplay = DateParser.parse(date);
                                if (dateDisplay != null)
                                    itemTitle += DateUtils.formatDateTime(this, dateDisplay.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        itemTitle += audioItem.uri;
                        message = itemTitle;
                    }
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The message is wrapped in the listening_to string before it is sent as plain
                // text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(sendIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the base so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // finish runs before the superclass handles back.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Saves the displayed track index.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    
        // Saved so onCreate can show the same episode after recreation; -1 is saved when no track
        // was shown.
        savedInstanceState.putInt(KEY_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reused activities get the new intent here; the playlist is reloaded if the manager has
        // one, and an index of -1 leaves the shown track as it is.
        if (intent != null) {
            
            setIntent(intent);

            // Reload our playlist that may have changed
            Playlist newPlaylist = Podcast11949_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // Get desired track index and display it
            int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (desiredTrackIndex != -1)
                showTrack(desiredTrackIndex);
        }
    }

    /*
     * Called when the activity starts. Binds to the services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Order matters: the playlist and track are shown first, the play mode is read, then both
        // services are bound and the receivers registered, and finally the seek bar is refreshed.
        // Since binding is asynchronous, showTrack here runs without services and the connection
        // callbacks complete the status, seek and menu state.
        super.onStart();

        if (playlist == null) {
            // Obtain the current playlist set by Manager activity
            playlist = Podcast11949_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                // Get the track index and display it
                Intent intent = getIntent();
                if (intent != null) {
                    int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (desiredTrackIndex != -1)
                        showTrack(desiredTrackIndex);
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(Podcast11949_Episode.this);

        // Bind to the playback service once
        if (!serviceConnected && !serviceBindingStarted) { 
            serviceBindingStarted = true;

            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            // The audio service is bound with BIND_AUTO_CREATE but not started, so it is created
            // for the binding if it is not running yet.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // Note that the code following this will complete before onServiceConnected() is called.
        }

        // Connect to audio cache for status info
        if (!cacheServiceBound && !cacheBindingStarted) {
            // Start the service with a start command
            cacheBindingStarted = true;
            Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound, with BIND_IMPORTANT added to the
            // flags.
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            // Note that the code following this will complete before onServiceConnected() is called.
        } else if (cacheServiceBound && audioCacheService != null) {
            // Set the cache file to ours
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11949_cache.dat");
        }

        // Register event handler for service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            // Each of the three filters adds the default category, as do the receivers'
            // registrations below.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
    
            // Save the receiver for later
            this.audioServiceReceiver = audioServiceReceiver;
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            FileDownloaderReceiver fileDownloaderReceiver = new FileDownloaderReceiver();
            this.fileDownloaderReceiver = fileDownloaderReceiver;
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // This filter does not include LOADED or DOWNLOADING, so those branches of
            // AudioCacheServiceReceiver receive nothing through this registration.
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            // Save the receiver for later
            this.audioCacheServiceReceiver = audioCacheServiceReceiver;
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheIntentFilter);
            }
        }
        // Without a bound service this returns at once; onServiceConnected calls it again.
        refreshSeekBar();

   }

    /*
     * Unbinds from the services and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        // The cache is asked to save before the reference is cleared. Both services are unbound
        // and their references dropped, the three receivers are unregistered, and the binding
        // flags are reset so the next onStart binds again.
        super.onStop();

        // Disk cache
        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindingStarted = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindingStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }    
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }    
        // The status view is looked up afresh after the next start, like the seek bar.
        statusTextView = null;
        // And seekBar may come from a different layout
        seekBar = null;
    }

}
