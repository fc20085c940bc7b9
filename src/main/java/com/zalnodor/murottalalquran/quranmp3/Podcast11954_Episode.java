/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays tracks and a cache service that
 * downloads and stores them. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds, unregisters and
 * drops cached views, so service references are only usable between those two calls. loadTrack
 * fills the episode views and then aligns the controls with the audio service. Broadcasts and
 * connection callbacks keep the play/pause buttons, seek bar, status line and download menu items
 * in step with service state. User actions call a connected service directly or, when the cache
 * service is not connected, send it an intent instead.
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

public class Podcast11954_Episode extends AndromoActivity
{
    /**
     * Static, so it is shared by all instances; it gates the download entries in both the context
     * menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker used by isParentReachable to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks it up by class name; loadTrack passes it to
     * ActivityUtils.getAppName.
     */
    int activityIndex = -1;
    private ProgressBar downloadProgressBar;
    /**
     * These four menu items are captured in onCreateOptionsMenu and are null until the menu
     * exists, which is why every visibility update checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean showShareItem = true;

    /**
     * Set from the service binder in onServiceConnected and cleared in onServiceDisconnected and
     * onStop, so any use must tolerate null.
     */
    private AudioService audioService;
    private boolean audioServiceConnected;
    /**
     * Set as soon as a bind is issued so onStart does not bind twice while a connection is still
     * pending; onStop resets it only after an actual connection.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * May be replaced by the audio service's own Playlist object when both describe the same
     * playlist, after which this screen and the service share index and state.
     */
    private Playlist playlist;
    /**
     * Index of the track shown on screen, -1 when none is loaded; it is saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int currentTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences; playTrack uses it to decide whether an uncached
     * remote item is streamed or downloaded.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;
    private boolean audioCacheConnected;
    private boolean audioCacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private int toolbarColor;
    /**
     * Text and icon tint for the controls; applyToolbarColor overwrites it with a supplied color
     * or the toolbar theme's title color.
     */
    private int toolbarTextColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private TextView timeCurrentText;
    /**
     * Toggled on each blinker tick so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean timeVisible;
    private TextView statusText;

    private TextView timeTotalText;
    private SeekBar seekBar;
    /**
     * Main-thread handler used to restore the status line a few seconds after a deletion message.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the bound audio service and reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if that reference yields null the
            // method returns before marking the service connected, so audioServiceConnected stays
            // false.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            updateSeekBar();

            // When the service holds the same playlist, its instance is adopted so both share the
            // current index; when it holds a different one, it is replaced only if that playlist
            // is not preparing, playing or paused, so playback started elsewhere keeps running; an
            // empty or missing service playlist is simply replaced.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        PlaybackState state = serviceList.state;
                        if (state != PlaybackState.Preparing &&
                            state != PlaybackState.Playing &&
                            state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the newly
                // connected service.
                supportInvalidateOptionsMenu();
                // On reconnecting to a paused service that is on the displayed track, the time
                // text resumes blinking to show the paused state.
                if (audioService != null &&
                    playlist.getCurrentIndex() == currentTrackIndex &&
                    audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // Adopt the service's playlist if it was started from this activity
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                    // The service playlist is adopted when its recorded activity class name equals
                    // this class, or this class name contains its activity name; the service's
                    // current index is then loaded as the displayed track.
                    String activityName = getClass().getName();
                    if (activityName.equals(serviceList.activityClassName) ||
                        activityName.contains(serviceList.activityName)) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Unlike the audio connection, this marks the cache service connected even when the
            // binder's reference yields null.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            audioCacheConnected = true;
            if (audioCacheService != null) {
                // Switches to the shared cache file and preloads this podcast's file; onStart
                // repeats the same pair when the service is already connected.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11954_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The saved position is restored only when the audio service is not on
                        // this playlist and track; otherwise updateSeekBar and progressUpdater
                        // show the live position instead.
                        boolean isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
                        if (!isActiveTrack) {
                            updateProgressFromCache(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text's visibility; because the tick can stop on the
     * invisible phase, stopTimeBlink forces the view visible afterwards.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the audio service and reposts itself every 1000 ms on the seek bar while the service
     * is playing; once playback pauses or stops the chain ends and only updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }
            // The seek bar is moved only for the service's own playlist and track, but polling
            // continues while anything plays so the chain survives switching back to that track.
            boolean isActiveTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
            if (isActiveTrack) {
                int timePosition = audioService.getPosition();
                // Zero or negative positions are shown as 0:00 with the bar at the start.
                if (timePosition > 0) {
                    seekBar.setProgress(timePosition);
                    setCurrentTimeText(TimeFormatter.formatTime(timePosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reacts to cache service broadcasts; apart from LOADED, each branch acts only when the
     * broadcast URI equals the displayed item's URI, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is matched by cache file name against the two files selected in the cache
            // connection callback.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast11954_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // Requiring a non-empty URI keeps an empty extra from matching the empty string
                // getCurrentFileUri returns when no item is loaded.
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                    updateMenuItems();
                    setStatusForState(CacheStatus.DOWNLOADED);

                    // Record the new status with the playback position when the audio service is
                    // on this track. Otherwise only the status is stored.
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that no live position is available, which selects setStatus
                        // instead of setItemState below.
                        int position = -1;
                        if (isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }

                        if (position != -1) {
                            audioCacheService.setItemState(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    // Shows a temporary deleted message; the runnable posted below replaces it
                    // after 4500 ms with the current playback or cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore the regular status text after the "deleted" message has been shown
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Priority is playing, then paused, then the status stored in the
                                // cache for the displayed file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusForState(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusForState(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusForState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusForState(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast is shown at once, while the status line keeps the deleted message
                    // until the delayed runnable runs.
                    Toast.makeText(Podcast11954_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    setStatusForState(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty error text from the service is formatted into the status
                        // line; otherwise the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusForState(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                    filename.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (status != null) {
                        // CacheStatus.valueOf throws IllegalArgumentException if the extra names
                        // no constant of that enum.
                        CacheStatus cacheStatus = CacheStatus.valueOf(status);

                        setStatusForState(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts about state, position, track and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                // A missing player type extra defaults to 0, which fails the check below and
                // resets the controls to the not-playing state.
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // State changes apply only when the broadcast comes from player type 2, its item
                // is the playlist's current item and that item is the displayed track; anything
                // else resets progress and shows the play button.
                if (playerType == 2 &&
                    playlist != null && item != null &&
                    playlist.getCurrentIndex() == currentTrackIndex &&
                    item.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the state extra is absent or not a PlaybackState
                    // name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);

                    CacheStatus cacheStatus = null;
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();

                        // A stored cache status wins over PLAYING; for example a file recorded as
                        // DOWNLOADED keeps showing the downloaded label while it plays, and only
                        // NONE falls back to PLAYING.
                        cacheStatus = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        startTimeBlink();

                        // Paused is shown directly, without consulting the cache status.
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlink();

                        cacheStatus = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        stopTimeBlink();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                boolean isCached = audioCacheService != null && audioCacheService.isFileCached(currentItem.uri);
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (cacheStatus != null) {
                        setStatusForState(cacheStatus);
                    }
                    // A new playing state may mean the service moved tracks, so the
                    // go-to-current-track item is rechecked.
                    if (state == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // The position update is matched by the FILE extra against the displayed item's
                // URI.
                if (isCurrentFile(fromUri)) {
                    final int timePosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(timePosition);
                        setCurrentTimeText(TimeFormatter.formatTime(timePosition));
                    }

                    if (audioCacheService != null) {
                        // The live position is also stored in the cache so updateProgressFromCache
                        // can restore it when the episode is shown again.
                        audioCacheService.setCacheSize(fromUri, timePosition);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The episode screen does not show the now-playing text
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when it is showing the
                // playlist the service is playing.
                if (newTrackIndex != currentTrackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // The error label is shown only while a service is connected; the broadcast
                // carries no file check here.
                if (audioService != null) {
                    setStatusForState(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to file downloader progress, cancellation and error broadcasts for the displayed
     * item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    long transferredBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total the status shows transferred of total and the progress
                    // bar is updated; with a total of 0 or less only the transferred count is
                    // shown and the bar is left unchanged.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, transferredBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values go through toProgressUnits because ProgressBar takes int
                        // values while byte counts are long.
                        int transferredInt = TimeFormatter.toProgressUnits(transferredBytes);
                        int totalInt = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalInt);
                            downloadProgressBar.setProgress(transferredInt);
                            // The bar hides itself once transferred reaches total; for example
                            // 5000000 of 5000000 bytes gives equal units and GONE.
                            downloadProgressBar.setVisibility(transferredInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, transferredBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    setStatusForState(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusForState(CacheStatus.ERROR);
                    }

                        hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Plays with the player type from preferences; the analytics title call's result is discarded.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the displayed track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looks the seek bar up lazily and caches it; onStop clears the cache so the next call looks
     * it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the stored cache status unless it is NONE or no cache service is connected. Example:
     * with status NONE and default STOPPED the result is STOPPED, which setStatusForState shows as
     * empty text.
     */
    private CacheStatus resolveCacheState(String filename, CacheStatus defaultState) {
        CacheStatus lastState = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
        return lastState != CacheStatus.NONE ? lastState : defaultState;
    }

    /**
     * A text color of 0xffffffff is taken as no color and replaced by the toolbar theme's title
     * color; if the theme attribute resolves to 0, toolbarTextColor keeps its previous value,
     * starting at 0xdfffffff.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == 0xffffffff) {
            // No color given: take the title text color of the toolbar theme
            int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getThemeColor(this, themeResourceId);
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        // Fresh lookups into local variables are used here, so the cached button and text fields
        // are not filled by this method.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(toolbarTextColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTextColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(toolbarTextColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTextColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTextColor);
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds; binding
     * happens only when not already connected, otherwise the seek bar is refreshed directly
     * because onServiceConnected will not fire again.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
            audioBindRequested = true;

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if the menu has none with that id, so repeated calls do not duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringResourceId);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other status shows its label.
     */
    private void setStatusForState(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED ||
                status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Does nothing without a playlist or a valid displayed index; otherwise hands the playlist to
     * the service and then chooses by item kind: local files and assets play directly, live
     * streams and non-remote items do nothing, and remote items play cached, stream or download.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null ||
            !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        // Registering the playlist and player type with the service first lets later PLAY intents
        // refer to the track by index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        final AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            // The PLAY intent carries the track index, player type 2 and the seek bar position, so
            // playback resumes where the bar stands; that position is also written to the cache
            // for this URI.
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            final int seekPosition = getSeekPosition();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setCacheSize(item.uri, seekPosition);
            }
            setStatusForState(CacheStatus.PLAYING);
            startAndBindService(intent);
        } else if (item.isLiveStream() || !item.isRemote()) {
            // Nothing to play for this item
        } else {
            // Remote items need the cache service to check for a cached copy, so without it the
            // user is told and nothing plays.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            boolean isCached = audioCacheService.isFileCached(item.uri);
            if (isCached) {
                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                audioCacheService.setCacheSize(item.uri, seekPosition);
                boolean isActiveTrack = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                // Shows STREAMING only when the service is already on this file and streaming from
                // the network; otherwise PLAYING.
                CacheStatus cacheStatus = isActiveTrack && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                setStatusForState(cacheStatus);
                startAndBindService(intent);
                return;
            }

            // In stream mode an uncached remote item is played straight from its URI; the status
            // is PLAYING only if the service is already on this file playing a local copy.
            if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                audioCacheService.setCacheSize(item.uri, seekPosition);
                boolean isActiveTrack = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                CacheStatus cacheStatus = isActiveTrack && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                setStatusForState(cacheStatus);
                startAndBindService(intent);
                return;
            }

            // Any other player type downloads instead of playing; canDownload rejects items
            // already queued, downloading, downloaded or playing, and a failed start or missing
            // storage is reported by toast.
            if (canDownload(item.uri)) {
                final String from = item.uri;
                if (from != null && from.length() > 0) {
                    if (StorageUtils.isStorageAvailable()) {
                        final int seekPosition = getSeekPosition();
                        audioCacheService.setCacheSize(item.uri, seekPosition);
                        if (!audioCacheService.startDownload(from, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the whole buttons area toggles
     * between the pause and play listeners to match.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service; otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, including NONE.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(filename);
        return status != CacheStatus.QUEUED &&
                              status != CacheStatus.DOWNLOADING &&
                              status != CacheStatus.DOWNLOADED &&
                              status != CacheStatus.PLAYING;
    }

    /**
     * Returns without change if there is no playlist or no item at the index; the index is stored
     * before any view is updated because getCurrentFileUri and the other helpers read it.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        currentTrackIndex = trackIndex;

        final String title = item.title;
        final String description = item.description;

        String dateString = "";
        // A parseable date is shown relative to now with minute resolution and abbreviated units;
        // a date that does not parse is shown as its raw text, and an empty one hides the date
        // view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.date;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // The position is shown one-based; index 0 in a playlist of 12 gives 1 and 12 to the
            // x_of_y string.
            String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text instead.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        // No artist is configured for this podcast, so the artist section stays hidden
        String bandName = "";
        TextView bandLabel = (TextView)findViewById(R.id.artist_heading);
        View bandDivider = findViewById(R.id.artist_line);
        TextView bandText = (TextView)findViewById(R.id.artist_text);
        if (bandName.length() > 0) {
            if (bandLabel != null) bandLabel.setVisibility(View.VISIBLE);
            if (bandDivider != null) bandDivider.setVisibility(View.VISIBLE);
            if (bandText != null) {
                bandText.setText(bandName);
                bandText.setVisibility(View.VISIBLE);
            }
        } else {
            if (bandLabel != null) bandLabel.setVisibility(View.GONE);
            if (bandDivider != null) bandDivider.setVisibility(View.GONE);
            if (bandText != null) bandText.setVisibility(View.GONE);
        }

        // The cache status is shown first; syncWithService at the end overrides it with the live
        // state when the service is on this track.
        updateCacheStatus(item.uri);
        // The download bar stays visible only while this item is downloading.
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The seek bar maximum is the item duration times 1000, so 300 gives 300000; items without
        // a positive duration keep the previous maximum and total text.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restores the position saved in the cache before syncWithService applies any live
        // position.
        updateProgressFromCache(item.uri);

        updateGotoItem();
        updateMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, activityIndex)).append(")");
    }

    /**
     * Compares the playlist's own current index with the displayed index; it does not check the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True when a service is connected and holds the same playlist as this screen, whichever track
     * it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks only that the service's playlist and index match the displayed track, not whether it
     * is playing, so callers pair it with isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
    }

    /**
     * Rejects null and empty URIs so they cannot match the empty string returned when no item is
     * loaded.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    private CacheStatus getCacheState(String filename) {
        return audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus state = audioCacheService.getStatus(fromUri);
        return state == CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel entries, which apply both to queued and to running downloads.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus state = audioCacheService.getStatus(fromUri);
        return state == CacheStatus.DOWNLOADING || state == CacheStatus.QUEUED;
    }

    /**
     * Acts only when the service is on the displayed track; PAUSED is stored in the cache before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean isActiveTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex;
        if (isActiveTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the seek bar view is not available, so playback then starts from the
     * beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns the displayed item's URI, or an empty string when no playlist or item exists.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheStatus state = audioCacheService.getStatus(filename);
            setStatusForState(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the seek bar; 0 or less leaves it as it was.
     */
    private void updateProgressFromCache(String filename) {
        if (audioCacheService != null) {
            int cacheIndex = audioCacheService.getCacheIndex(filename);
            if (cacheIndex > 0 && getSeekBar() != null) {
                seekBar.setProgress(cacheIndex);
                setCurrentTimeText(TimeFormatter.formatTime(cacheIndex));
            }
        }
    }

    /**
     * The go-to item is shown when the service plays this playlist but its current index differs
     * from the displayed track; the menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(s);
        }
    }

    /**
     * Download and cancel apply only to a remote item with no cached copy, delete only to a remote
     * item with one. The menu is invalidated only if some visibility actually changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUri();

            final AudioItem item = playlist.getItem(currentTrackIndex);
            // isStreaming ends true only for a remote item with no cached copy, which is what the
            // download and cancel items apply to.
            boolean isStreaming = item != null && item.isRemote();
            if (isStreaming) {
                isStreaming = !audioCacheService.isFileCached(fromUri);
            }
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isStreaming && canDownload(fromUri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                // Here the cancel item follows only the DOWNLOADING status.
                boolean shouldBeVisible = isStreaming && isDownloading(fromUri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFileUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist, all three download-related items are hidden.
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
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String s) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(s);
        }
    }

    /**
     * When the service is not on the displayed track the controls show play and stop blinking;
     * otherwise buttons, seek bar, blink and status follow the service's state.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopTimeBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            CacheStatus status = null;

            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlink();

                // As in the broadcast handler, a stored cache status is preferred over the PLAYING
                // default.
                status = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                startTimeBlink();

                status = CacheStatus.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopTimeBlink();

                status = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
            } else if (state == PlaybackState.Preparing) {
                stopTimeBlink();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        boolean isCached = audioCacheService != null && audioCacheService.isFileCached(currentItem.uri);
                        if (!isCached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // Preparing returns early, so the status keeps the buffering text or whatever it
                // showed before.
                return;
            }

            if (status != null) {
                setStatusForState(status);
            }
        }
    }

    /**
     * Sets the seek bar and time text back to the start without touching the cached position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Looked up on every call instead of using the cached field, since onStop clears that
        // field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaylistCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isActiveTrack = isPlaylistCurrent && audioService.currentIndex == currentTrackIndex;

        // For the service's prepared active track the bar uses the service's duration and position
        // and starts the one-second progress polling while playing.
        if (audioService.isPrepared() && isActiveTrack) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // A duration of 0 or less shows 0:00 as the total.
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTimeText(TimeFormatter.formatTime(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Show the position saved in the cache for this item
            AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
            boolean isCached = audioCacheService != null && item != null;
            if (isCached) {
                int position = audioCacheService.getCacheIndex(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on each call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag seeks the service only when it is on the displayed track; the new
                // position is still shown and saved in the cache, so the next play starts from it
                // through getSeekPosition.
                if (fromUser && audioService != null) {
                    boolean isPlaylistCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isActiveTrack = isPlaylistCurrent && audioService.currentIndex == currentTrackIndex;
                    if (isActiveTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatTime(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(getCurrentFileUri(), progress);
                    }
                }
            }
        });

        // Shows pause only when the service is playing the displayed track.
        boolean isPlaying = audioService.isPlaying() && isActiveTrack;
        updatePlayPauseButtons(isPlaying);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Only acts once the time text view has been looked up; forcing it visible undoes a blink that
     * stopped on the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu entries added in onCreateContextMenu; stream, play and
     * download-and-play fall through to the shared tail, the other entries return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        case 14:
            // The stream entry streams regardless of the preferred player type; the play entry
            // uses the preference.
            playTrack(PlayerType.STREAM);
            break;
        case 15:
            playTrack(playerType);
            break;
        // Download-and-play builds a PendingIntent that plays this track and passes it to the
        // cache service with the download request.
        case 11: {
                final AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (currentItem == null) {
                    return true;
                }
                // Each PendingIntent gets its request code from RequestCodes.next.
                final int requestCode = RequestCodes.next();
                PendingIntent autoplayIntent = Podcast11954.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithOptions(getCurrentFileUri(), false, true, autoplayIntent);
                } else {
                    // Without a connected cache service the same request is sent as a DOWNLOAD
                    // intent carrying the URI, the autoplay flag and the PendingIntent.
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
            }
            break;
        case 12:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFileUri(), false);
            } else {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case 13:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        case 19:
            if (audioCacheService != null) {
                audioCacheService.deleteCached(getCurrentFileUri());
            } else {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        case 16:
            // Pause is sent only when the service is on the displayed track; stop below needs only
            // the same playlist.
            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }
            return true;
        case 17:
            if (isPlaylistActive()) {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }
            return true;
        case 18:
            if (isPlaylistActive()) {
                // Rewind resets the service to 0 and stores 0 for the playlist's current item; the
                // visible bar is reset only when that item is the displayed track.
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setCacheSize(audioItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11954_activity_title);

        // The controls stub is inflated with the episode controls layout; with NO_ID as inflated
        // id the inflated view keeps the id from its own layout, and the stub is hidden if
        // inflation returns null.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and buttons views all open the same context menu on long press.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            activityIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11954");
        }

        if (savedInstanceState != null) {
            // The restored index is what onStart loads when it is not -1.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        if (playlist != null &&
            currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast11954_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's title color until onToolbarSwatchReady supplies one.
        applyToolbarColor(0xffffffff);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist only the header title is set.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        // The entries depend on whether the item is a remote file with no cached copy (streaming)
        // or is playable locally.
        boolean isStreaming = audioItem != null && audioItem.isRemote();
        if (isStreaming) {
            isStreaming = !audioCacheService.isFileCached(getCurrentFileUri());
        }

        if (!isStreaming) {
            if (audioService == null) {
                boolean isPlaying = isCurrentTrackPlaying() && audioService.isPlaying();

                if (!isPlaying) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // For a local or cached item: play unless the displayed track is playing, pause
                // while it plays, stop while it plays or is paused.
                boolean isPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
                if (!isPlaying) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // For an uncached remote item the two download entries appear when downloads are
            // enabled and canDownload allows it.
            if (downloadEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered only when the stored status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING and PAUSED.
            boolean canStream = false;
            if (audioCacheService != null) {
                CacheStatus state = audioCacheService.getStatus(getCurrentFileUri());
                canStream = state != CacheStatus.STREAMING &&
                            state != CacheStatus.DOWNLOADING &&
                            state != CacheStatus.DOWNLOADED &&
                            state != CacheStatus.PLAYING &&
                            state != CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears once the seek bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the displayed URI has a cached copy.
        if (audioCacheService.isFileCached(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The four items kept in fields are the ones whose visibility updateMenuItems,
        // updateGotoItem and onPrepareOptionsMenu toggle.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent takes the manager's current playlist if it has one and loads the requested
     * index; without a TRACK_INDEX extra the displayed track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast11954_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Entries that return true do all their work here; share and preferences build an intent and
     * break to the startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        audioCacheService.setCacheSize(audioItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's current index, or tells the user when it is -1.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFileUri(), false);
            } else {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCached(getCurrentFileUri());
            } else {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        case R.id.stop:
            if (isPlaylistActive()) {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                startService(intent);
            }
            return true;
        case R.id.share: {
            String nowPlayingText = "";

            // The activity title is shared when there is no playlist; with a playlist but no item
            // at the index, the empty nowPlayingText is shared instead.
            String title = this.getTitle().toString();

            if (playlist != null) {
                AudioItem track = playlist.getItem(currentTrackIndex);
                if (track != null) {
                    nowPlayingText = track.title;

                    final String artist = track.artist;
                    final String album = track.album;

                    String date = track.date;

                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;

                    // Builds "title (artist, album, date) uri" from whichever parts exist; for
                    // example title T, artist A and album B with a date that does not parse gives
                    // "T (A, B) " followed by the URI.
                    if (hasArtist || hasAlbum || hasDate) {
                        nowPlayingText += " (";

                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasAlbum) {
                                nowPlayingText += ", " + album;
                            }
                            if (hasDate) {
                                Date albumDate = DateParser.parse(date);

                                if (albumDate != null) {
                                    nowPlayingText += ", " + DateUtils.formatDateTime(this, albumDate.getTime(),
                                               DateUtils.FORMAT_SHOW_DATE |
                                               DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasDate) {
                                Date albumDate = DateParser.parse(date);

                                if (albumDate != null) {
                                    nowPlayingText += ", " + DateUtils.formatDateTime(this, albumDate.getTime(),
                                               DateUtils.FORMAT_SHOW_DATE |
                                               DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date albumDate = DateParser.parse(date);

                            if (albumDate != null) {
                                nowPlayingText += DateUtils.formatDateTime(this, albumDate.getTime(),
                                           DateUtils.FORMAT_SHOW_DATE |
                                           DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        nowPlayingText += ")";
                    }

                    nowPlayingText += " ";
                    nowPlayingText += track.uri;
                }

                title = nowPlayingText;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The final text is the listening_to string formatted with that title.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            }
        break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
        break;
        default:
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Recomputes every toggled item each time the menu is prepared, so it corrects any state the
     * incremental updates missed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                // Go-to is visible when the service holds this playlist and its current index is
                // set and differs from the displayed track.
                gotoCurrentTrackItem.setVisible(inPlaylist && trackIndex != -1 && trackIndex != currentTrackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUri();

            final AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isStreaming = item != null && item.isRemote();
            if (isStreaming) {
                isStreaming = !audioCacheService.isFileCached(fromUri);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isStreaming && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                // Here cancel is shown for queued as well as running downloads.
                cancelDownloadItem.setVisible(isStreaming && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                boolean isCached = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFileUri());
                deleteItem.setVisible(isCached);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Picks the playlist from the manager if none is set, loads the saved index or else the
     * intent's index, then binds services and registers receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast11954_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex = -1;
            if (currentTrackIndex != -1) {
                trackIndex = currentTrackIndex;

                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // The player type is read from preferences on every start, so changes made in the
        // preferences screen apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for the
        // binding's lifetime.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheConnected && !audioCacheBindRequested) {
            audioCacheBindRequested = true;

            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding so it keeps running, and finishing
            // downloads, after this screen unbinds.
            startService(intent);

            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheConnected && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11954_cache.dat");
        }

        // Each receiver is registered only if its field is null; onStop unregisters and nulls
        // them, so every start registers exactly once.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Binding completes asynchronously, so unless an earlier bind has already connected,
        // audioService is null and this returns early; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache state is saved before the service reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding resets the connection and request flags so the next onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (audioCacheConnected) {
            unbindService(audioCacheConnection);
            audioCacheConnected = false;
            audioCacheBindRequested = false;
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

        // Cached views are dropped so the lazy lookups find them again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of 0xffffffff leaves the control and header backgrounds as they are; the title
        // text color is applied either way.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
