/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. Playback goes through a bound AudioService, and downloads and
 * saved positions go through a bound AudioCacheService. Three local broadcast receivers keep the
 * status text, seek bar, play/pause buttons and menus in step with both services. The playlist,
 * trackIndex and the two service references are shared state that almost every method reads.
 * onStart loads the playlist, binds both services and registers the receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so service references are only
 * non-null between those two calls.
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
 * This activity is used to listen to podcast episodes.
 */
public class Podcast11959_Episode extends AndromoActivity {
    /**
     * Static, so every instance shares it; when false, the download entries are left out of the
     * context menu and all three download-related options items are hidden in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadAllowed = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it whether up-navigation has
     * a parent to go to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private View buttonsView;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The visibility the blinker applies on its next tick; each tick applies it and then flips it,
     * so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private AudioService audioService;
    /**
     * Set when bindService is called for the audio service and cleared in onStop, so onStart does
     * not issue a second bind while the first connection is still pending.
     */
    private boolean bindRequested;
    private boolean audioServiceConnected;
    /**
     * Same role as bindRequested, but for the cache service binding made in onStart.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    /**
     * Toolbar background remembered from onToolbarSwatchReady and copied to the controls and
     * header layouts.
     */
    private int toolbarColor;
    /**
     * Tint for the play/pause images and color for the time, status, track and date texts; it
     * keeps this initial value until applyToolbarColor replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Broadcast receiver for the following events:
     * -Download progress
     * -Download cancelled
     * -Download failed
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles downloader broadcasts; every branch first compares the FROM_URI extra with the
         * shown episode's URL, so events for other episodes, and a null or empty URI, are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get information about the file that is being downloaded.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                // getCurrentUrl returns an empty string when no episode is shown, and the length
                // check keeps an empty extra from ever counting as a match.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    final long progress = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

                    // A positive total means the size is known: show "x of y" and the progress
                    // bar. A total of 0 means unknown size, so only the bytes received so far are
                    // shown and the bar is left as is.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are converted the same way, so the bar's max and
                        // progress stay on one scale.
                        final int progressInt = TimeFormatter.toProgressUnits(progress);
                        final int totalInt = TimeFormatter.toProgressUnits(total);
                        
                        // Looked up lazily because the bar may not have been found yet when the
                        // first progress event arrives.
                        if (downloadProgress == null) {
                            downloadProgress =
                                (ProgressBar) findViewById(R.id.download_progress);
                        }
                        
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar is hidden once progress reaches the total; for example, 500
                            // of 500 units gives GONE, while 499 of 500 gives VISIBLE.
                            downloadProgress.setVisibility((progressInt < totalInt)?View.VISIBLE:View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(
                                context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // A running download changes which options items apply, such as cancel instead
                    // of download.
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get information about the file whose download was cancelled.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    // A cancelled download clears the bar and shows the CANCELLED label in place
                    // of the byte count.
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get information about the file whose download failed.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                    // The service's own error text is preferred; without one, the generic ERROR
                    // label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    
                    // The bar is hidden for errors in both branches, so a failed download leaves
                    // no stale progress.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Broadcast receiver for the following events:
     * -Status change.
     * -Download.
     * -Download already in cache.
     * -Cache file loaded.
     * -File deleted.
     * -Download cancelled.
     * -Download failed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles cache-service broadcasts. Most branches act only when the URI extra matches the
         * shown episode; the LOADED branch checks the cache file name instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                
                // These are the two cache files the cache connection switches to and preloads; a
                // load of either can change whether the episode counts as cached.
                if (cacheFilename != null &&
                    (cacheFilename.equals("audio_cache.dat") ||
                     cacheFilename.equals("Podcast11959_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Get information about the file that is being downloaded.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                // Entering the downloading state only needs a menu refresh here; the byte progress
                // comes through FileDownloaderReceiver.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Get information about the file that has completed downloading.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are treated the same way: hide the bar,
                    // refresh the menus and show the DOWNLOADED label.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);
                    // The finished download is recorded together with the current play position,
                    // so a later start resumes from it. A position of -1, or a service on another
                    // track, means only the status is stored.
                    if (audioCacheService != null && playlist != null) {
                        // isPlayingCurrentTrack also proves audioService is non-null, which the
                        // getPosition call on the next line depends on.
                        if (isPlayingCurrentTrack()) {
                            final int progress = audioService.getPosition();
                            if (progress != -1) {
                                audioCacheService.setItemState(fileUri, progress, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
                            }
                        } else {
                            audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Get information about the file that was deleted.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    // The "deleted" text is shown at once and replaced by the live status after
                    // the delay below.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The 4500 ms delay keeps the deleted message readable. The runnable then
                        // picks the label in this order: playing, paused, then the cache status.
                        // It rechecks both service references, because onStop may have cleared
                        // them in the meantime.
                        handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            },
                            4500);
                    }

                    // The toast is shown even when the delayed status update is not posted.
                    Toast.makeText(
                        Podcast11959_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Get information about the file whose download was cancelled.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    // Unlike the downloader's CANCELLED event, this one does not hide the download
                    // bar.
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Get information about the file whose download failed.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Same error handling as FileDownloaderReceiver, but the download bar is
                        // left untouched.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file under the FILE extra, not FROM_URI.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUrl())) {
                    final String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");

                    if (statusString != null) {
                        // valueOf needs an exact CacheStatus constant name; any other string
                        // throws IllegalArgumentException.
                        final CacheStatus status = CacheStatus.valueOf(statusString);
                        showCacheStatus(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the following events:
     * -Media player position change.
     * -'Now Playing' text change.
     * -Play track change.
     * -Play status change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts: state changes, position ticks, track changes and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // Get information about the player whose state changed.
                final String stateString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                // The type defaults to 0 when the extra is missing, which sends the broadcast to
                // the reset branch below.
                final int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // Player type 2 is the podcast episode player.
                if (playerType == 2 &&
                    playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex
                    && audioItem.isSameAs(playlist.getCurrentItem())) {

                    // A null or unknown STATE extra makes valueOf throw, so the service must
                    // always send a constant name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    
                    CacheStatus status;

                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        // The cache status wins over PLAYING when it is set; for example, a
                        // DOWNLOADED episode keeps its DOWNLOADED label while it plays.
                        status = resolveCacheState(getCurrentUrl(), CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == PlaybackState.Paused) {
                        // Paused is shown by blinking the current time instead of freezing it.
                        startBlinking();
                        status = CacheStatus.PAUSED;
                        showCacheStatus(status);
                    } else if (state == PlaybackState.Stopped) {
                        // A stopped player rewinds the display to 0:00, and the cache status or
                        // STOPPED is shown (STOPPED shows as blank text).
                        resetProgress();
                        stopBlinking();
                        status = resolveCacheState(getCurrentUrl(), CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        
                        // Buffering is only announced for remote items not in the cache; local or
                        // cached items keep whatever text they had.
                        if (playlist != null) {
                            final AudioItem playlistItem = playlist.getItem(trackIndex);
    
                            if (playlistItem != null && playlistItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isFileCached(playlistItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    
                    // The go-to-track item is only rechecked on Playing, the state in which the
                    // service's current track can differ from the shown one.
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Get information about the file whose position changed.
                final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                // Position ticks for other files are ignored, so a different episode playing in
                // the background does not move this seek bar.
                if (isCurrentFile(filename)) {
                    final int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // getSeekBar proved the field non-null, so the field is used directly.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        // The position is stored with the cache service under the file's URI;
                        // restoreProgress and setupSeekBar later read a saved position back
                        // through getCacheIndex.
                        audioCacheService.setCacheSize(filename, position);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore this event - not used when playing a podcast episode.
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field; the comparison below reaches the field through the
                // outer instance.
                final int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track only when the service's playlist
                // is this one; a change to the track already shown is ignored.
                if (trackIndex != Podcast11959_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Errors carry no file, so any playback error is shown while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Click listener for the Play button.
     */
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Called when the Play button is pressed. This method is called by Android.
         *
         * @param view The view (i.e. button) that was clicked.
         */
        @Override
        public void onClick(View view) {
            // playMode comes from the podcast preferences read in onStart, and is STREAM before
            // the first onStart.
            startPlayback(playMode); // User-selected mode.
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click listener for the Pause button.
     */
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Called when the Pause button is pressed. This method is called by Android.
         *
         * @param view The view (i.e. button) that was clicked.
         */
        @Override
        public void onClick(View view) {
            // pausePlayback ignores the click unless the service is on this screen's track.
            pausePlayback();
        }
    }

    /**
     * Service connection for the Media Player Service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called by Android when connection to the media service is complete and we have the binder.
         *
         * @param className The component name of the service whose binding was requested earlier.
         * @param binder A reference to IBinder of the media service.
         */
        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder binder) {

            // The binder carries a reference to the service; if it yields null, the method returns
            // with audioServiceConnected still false.
            final ServiceBinder selectedBinder = (ServiceBinder) binder;
            audioService = (AudioService) selectedBinder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;

            // The seek bar can now read the live duration and position if this track is already
            // playing.
            setupSeekBar();

            // Three cases are reconciled. If the service holds the same playlist, its instance is
            // adopted so its current index and state drive the screen. If it holds a different,
            // idle playlist, it is given ours. If it holds a different, busy playlist, it is left
            // alone, so another playlist keeps playing.
            if (playlist != null) {
                final Playlist serviceList = audioService.getPlaylist();

                // A missing or empty service playlist is treated like an idle one, and the
                // screen's playlist is handed over.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Update the playlist to match the service's current playlist:
                        playlist = serviceList;
                    } else if (serviceList.state != PlaybackState.Preparing &&
                               serviceList.state != PlaybackState.Playing &&
                               serviceList.state != PlaybackState.Paused) {
                        // Hand our playlist to the idle service:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Hand our playlist to the service:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                
                // This rebuilds the options menu so onPrepareOptionsMenu can show go-to-track and
                // the download items against the new playlist.
                supportInvalidateOptionsMenu(); // A playlist is now available.
                
                // Reopening the screen while this exact item is paused restarts the blinking,
                // which the activity would otherwise not show.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // No playlist was provided: take the service's playlist if it
                // belongs to this activity.
                final Playlist servicePlaylist = audioService.getPlaylist();

                // The service's playlist is only taken when it was set by a podcast episode player
                // (type 2) and names this activity, either by exact class name or by a contained
                // activity name.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                    final String activityClassName = Podcast11959_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Called by Android when our connection to the media service dies.
         *
         * @param className The component name of the service whose binding was requested earlier.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service died unexpectedly; clearing the reference makes every null check treat
            // playback as unavailable.
            audioServiceConnected = false;
            audioService = null;
        }
    };


    /**
     * Service connection for the Audio Cache Service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called by Android when connection to the audio cache service is complete and we have the binder.
         *
         * @param className The component name of the service whose binding was requested earlier.
         * @param binder A reference to IBinder of the audio cache service.
         */
        @Override
        public void onServiceConnected(
            ComponentName className,
            IBinder binder) {

            // cacheServiceConnected becomes true even when the reference is null, so onStart will
            // not bind again until onStop resets the flag.
            final ServiceBinder selectedBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) selectedBinder.serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // The shared cache file is switched to, and the podcast's own cache file is
                // preloaded; AudioCacheServiceReceiver's LOADED branch refreshes the menus when
                // either finishes loading.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11959_cache.dat");

                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);

                    if (playlistItem != null) {
                        // The status can only be read now, since showTrack ran in onStart before
                        // this service was bound.
                        updateStatus(playlistItem.uri);

                        // When the service is already playing this track, setupSeekBar shows the
                        // live position; restoring the saved one here would overwrite it.
                        final boolean isThisPlaying =
                            (audioService != null &&
                             playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             audioService.currentIndex == trackIndex);
                        
                        if (!isThisPlaying) {
                            restoreProgress(playlistItem.uri);
                        }
                    }

                    // The download, cancel and delete items depend on cache state that was unknown
                    // until now.
                    updateMenuItems();
                }
            }
        }

        /**
         * Called by Android when our connection to the audio cache service dies.
         *
         * @param className The component name of the service whose binding was requested earlier.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinks the current position text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Nothing is toggled until the time text has been looked up by setCurrentTime.
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    private ImageButton.OnClickListener playClickListener = new PlayClickListener();
    private ImageButton.OnClickListener pauseClickListener = new PauseClickListener();
    
    @Override
    protected boolean isParentReachable() {
        // The helper is asked with the string "material" as it stands.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background color was found; the layouts then keep their own, but the title
        // color is still applied below.
        if (backgroundColor != -1) {
            // Remember the color of the toolbar so we can also set it as the
            // background color for the two buttons layout.
            toolbarColor = backgroundColor;
            
            // The controls row and the episode header take the toolbar background so they read as
            // one band with it.
            LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (buttonsLayout != null) {
                buttonsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout statusLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (statusLayout != null) {
                statusLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Use the title color as the accent color.
        applyToolbarColor(titleColor);
    }

    /**
     * Applies a color to the play/pause buttons and the text elements.
     *
     * @param color The color provided by the toolbar, or -1 to use the theme's color.
     */
    private void applyToolbarColor(int color) {
        // A color of -1 falls back to the toolbar theme's color. If the theme attribute does not
        // resolve (id 0), accentColor keeps its previous value, which is the initial default on
        // the first call.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // Set color to be the color of the theme:
                color = ThemeUtils.getThemeColor(this, toolbarThemeId);
                
                accentColor = color;
            }
        } else {
            // Remember color so it can be used when changing the images:
            accentColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        
        if (playImage != null) {
            // SRC_IN paints the accent color only where the drawable has pixels, so the icon
            // shapes stay and only their color changes.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);

        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);

        if (dateView != null) {
            dateView.setTextColor(accentColor);
        }
    }

    /**
     * In-process broadcast manager, obtained in onCreate and used to register the receivers in
     * onStart and unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast receiver for media service events.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver to handle file downloader related events.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Audio Cache Service receiver.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Starts playback of the current track, streaming, playing from the cache
     * or downloading it first depending on the item and the play mode.
     *
     * @param playMode The mode to use for remote files that are not cached.
     */
    private void startPlayback(PlayerType playMode) {
        // Nothing happens without a playlist or for an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service is given this playlist before the play intent is built, so the TRACK_INDEX
        // sent with the intent points into the same list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // The checks run in a fixed order: local items play; live streams and other non-remote
        // items are ignored; without a cache service a toast is shown; cached files play; STREAM
        // mode streams; otherwise the file is downloaded.
        if (item.isAsset() || item.isLocalFile()) {
            // Local items are played right away:
            final Intent intent = createPlayIntent(item);
            showCacheStatus(CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isFileCached(item.uri)) {
            // Play the cached file:
            final Intent intent = createPlayIntent(item);
            // A cached file normally shows PLAYING, but STREAMING is kept if the service is
            // already streaming this same file.
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (playMode == PlayerType.STREAM) {
            final Intent intent = createPlayIntent(item);
            // The mirror case: streaming shows STREAMING unless the service is already playing
            // this file from a local copy.
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAudioService(intent);
            return;
        }

        // When canDownload is false (already queued, downloading, downloaded or playing), the call
        // ends without any message.
        if (canDownload(item.uri)) {
            // Download the file first and play it when it is ready:
            final String url = item.uri;

            if (url != null && url.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    // The current seek position is saved first, so playback after the download can
                    // start where the bar was.
                    audioCacheService.setCacheSize(item.uri, getSeekPosition());

                    // The second argument is true here and false in the download-only menu
                    // entries.
                    if (!audioCacheService.startDownload(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Reached only when storage is missing; an empty URL ends the method silently
                // instead.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the intent that asks the audio service to play the given item
     * from the current seek position, and remembers that position in the cache.
     *
     * @param item The item to play.
     *
     * @return The play intent.
     */
    private Intent createPlayIntent(AudioItem item) {
        // Explicit intent, so only AudioService receives the PLAY action.
        final Intent intent = new Intent(
            "com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
            null,
            getApplicationContext(),
            AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

        // The bar's position becomes the start offset; for example, a bar at 90000 sends SEEK_TO
        // 90000 and stores 90000 with the cache service for this URI.
        final int seekPosition = getSeekPosition();
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);

        if (audioCacheService != null) {
            audioCacheService.setCacheSize(item.uri, seekPosition);
        }

        return intent;
    }

    /**
     * Starts the audio service we want to use for this episode.
     *
     * @param intent The intent for the service.
     */
    private void startAudioService(Intent intent) {
        // startService keeps the service running on its own, so playback continues after onStop
        // unbinds.
        startService(intent);
        
        // Start listening for audio playback events:
        if (!audioServiceConnected) {
            // The flag stops onStart from binding again while this bind is still pending.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound: only the seek bar needs to pick up the new track's duration and
            // position.
            setupSeekBar();
        }
    }
    
    /**
     * -1 until onCreate looks up the podcast activity's index; showTrack passes it to
     * ActivityUtils.getAppName.
     */
    int themeIndex = -1;
    /**
     * Index of the shown episode in the playlist, or -1 when none. Only showTrack sets it, and
     * only for an index that resolves to an item; it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Default mode for remote, uncached items; onStart overwrites it from the preferences.
     */
    private PlayerType playMode = PlayerType.STREAM;

    // Handler for delayed UI updates:
    private final Handler handler = new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart registers receivers, and the controls
        // must be inflated before their listeners and context menus can be set.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11959_activity_title);

        // Inflate the stub containing the two button views to make them
        // visible right away to be able to register for their menu events.

        // Get the stub view:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
                
        if (stub != null) {
            // Specify the layout:
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(ViewStub.NO_ID);

            // Inflate the view and hide the stub if that fails.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Look up the index of the podcast activity.
        if (themeIndex == -1) {
            // Only looked up once; a re-created instance starts at -1 again and repeats it.
            themeIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11959");
        }

        // Restore state if the activity is being re-initialized:
        if (savedInstanceState != null) {
            // The restored index is displayed by onStart once the playlist has been loaded from
            // the playlist manager.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        
        if (playlist != null && trackIndex == -1) {
            // Figure out which episode to load.
            final Intent launchIntent = getIntent();

            if (launchIntent != null) {
                int selectedIndex = launchIntent.getIntExtra(
                    "TRACK_INDEX",
                    -1);

                playlist = Podcast11959_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedIndex);
            }
        }

        // Maybe load ad:
        AdLoader.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Uses the theme color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1); // Default color.
    }
    
    /**
     * Adds an entry only if its id is not already in the menu, so each id appears at most once
     * even when two branches would add it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        final MenuItem item = menu.findItem(id);
        
        if (item == null) {
            menu.add(Menu.NONE, id, 0, resourceId);
        }
    }
    
    /**
     * Shows context menu.
     *
     * @param menu The context menu.
     * @param v The view that was clicked.
     * @param menuInfo Menu information.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Ids 11 to 19 built here are the ones onContextItemSelected handles.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        
        // Without a cache service or playlist, the menu has only its header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Show items based on current state:
        if (audioCacheService == null || playlist == null) {
            return;
        }
        
        final AudioItem selectedItem = playlist.getItem(trackIndex);
        // Non-remote items, and remote items already cached, get playback entries; other remote
        // items get download and stream entries.
        final boolean isDownloadable = (selectedItem != null && selectedItem.isRemote());
        
        if (!isDownloadable || audioCacheService.isFileCached(getCurrentUrl())) {
            // The file can be played directly:
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play shows unless this track is playing; Pause only while playing; Stop while
                // playing or paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries need both the global switch and a cache state that allows a new
            // download.
            if (downloadAllowed && canDownload(getCurrentUrl())) {
                // If download is allowed, we can download, or download and then play the file:
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            
            // Cancel is offered for queued downloads as well as running ones.
            if (isQueuedOrDownloading(getCurrentUrl())) {
                // If a file is queued or being downloaded, we can cancel it:
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            
            // Offer streaming unless the file is already streaming, downloading, downloaded or playing:
            final CacheStatus streamState = audioCacheService.getStatus(getCurrentUrl());
            if (streamState != CacheStatus.STREAMING &&
                streamState != CacheStatus.DOWNLOADING &&
                streamState != CacheStatus.DOWNLOADED &&
                streamState != CacheStatus.PLAYING &&
                streamState != CacheStatus.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack ensures audioService is non-null before isPlaying is called.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        
        // Rewind only makes sense once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        
        // Offer deleting files that are in the cache:
        if (audioCacheService.isFileCached(getCurrentUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Called by Android when a specific menu item of the context menu is selected.
     * We use selected items to start one of the available players.
     *
     * @param item The menu item.
     *
     * @return Boolean value indicating whether the menu item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases 11, 14 and 15 break out to the analytics call after the switch; the others return
        // directly.
        switch (item.getItemId()) {
            case 11: {
                if (playlist == null) {
                    return true;
                }

                // Download the file first, then play it:
                final AudioItem selectedItem = playlist.getItem(trackIndex);
                
                if (selectedItem == null) {
                    return true;
                }

                final String title = selectedItem.title;
                // A fresh request code keeps this PendingIntent from being matched with, and
                // replacing, one made for another request.
                final int requestCode = RequestCodes.next();
                final PendingIntent autoPlayPendingIntent =
                    Podcast11959.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

                if (audioCacheService != null) {
                    // When the service is bound it is called directly; otherwise the same request
                    // goes out as an intent that starts the service.
                    audioCacheService.startDownloadWithOptions(
                        getCurrentUrl(), false, true, autoPlayPendingIntent);
                } else {
                    // The fallback intent carries the URI, the autoplay flag and the PendingIntent
                    // to run once the file is ready.
                    final Intent downloadIntent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    // Tell the service to start playing the file after it has downloaded.
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    startService(downloadIntent); // Proceed with download.
                }

                break;
            }
            case 12: {
                // Download the file using an Audio Cache Service:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else { // If the Audio Cache service could not be initialized, use local intent:
                    final Intent downloadIntent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    // Specify that we don't want the file played when it has finished downloading.
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent); // Proceed with download.
                }
                
                return true;
            }
            case 13: {
                // Cancel download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl()); // Stop downloading this item.
                }
                
                return true;
            }
            case 14: {
                // Streams even when the preferred mode is download.
                startPlayback(PlayerType.STREAM);
                break;
            }
            case 15: {
                startPlayback(playMode); // User-selected mode.
                break;
            }
            case 16: {
                // Pausing is limited to the track this screen shows.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop playback:
                if (isPlaylistActive()) {
                    // Stop goes through an intent, so it also works while the service is running
                    // another track of this playlist.
                    Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                
                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    // The position is stored under the playlist's current item, which is the
                    // service's track when the playlists are the same, not necessarily the shown
                    // one.
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }
                    
                    // Reset the seek bar if this track is the one playing.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                return true;
            }
            case 19: {
                // Delete file from cache.
                if (audioCacheService != null) {
                    // Without a bound service, the DELETE intent starts the service to do the
                    // deletion.
                    audioCacheService.deleteCached(getCurrentUrl());
                } else {
                    final Intent deleteIntent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    // Specify the file to delete.
                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent); // Proceed with deletion.
                }

                return true;
            }
            default: return super.onContextItemSelected(item);
        }

        // Reached only by the entries that start playback or downloading.
        getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * Lazy lookup; onStop clears the field, so the next use finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }
    
    private boolean isCurrentFile(String filename) {
        // A null or empty name never matches, even though getCurrentUrl returns an empty string
        // when nothing is shown.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl()));
    }
    
    private boolean isCurrentTrack() {
        // Compares the playlist's current index with the shown one; after the service's playlist
        // is adopted, that index is the service's track.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whichever track it is on.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isPlaylistActive: the service must also be on the shown track.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
    }

    /**
     * Example: a cache status of DOWNLOADED with default PLAYING returns DOWNLOADED; a status of
     * NONE, or no cache service, returns PLAYING.
     */
    private CacheStatus resolveCacheState(String filename, CacheStatus defaultStatus) {
        // Prefer the cache status and fall back to the given default:
        final CacheStatus state =
            (audioCacheService != null
                ? audioCacheService.getStatus(filename)
                : CacheStatus.NONE);
            
        return (state != CacheStatus.NONE ? state : defaultStatus);
    }
    
    /**
     * Used for the cancel entries in the context menu and options menu, so a queued file can be
     * cancelled too.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        final CacheStatus state = audioCacheService.getStatus(filename);
        
        return (state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading: queued files do not count.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        
        return (audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING);
    }
    
    /**
     * Reports NONE while the cache service is not bound.
     */
    private CacheStatus getCacheState(String filename) {
        return
            (audioCacheService != null
                ? audioCacheService.getStatus(filename)
                : CacheStatus.NONE);
    }

    /**
     * Returns false without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
     * Any other status, such as NONE, PAUSED, STREAMING or ERROR, allows a download.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        
        final CacheStatus state = audioCacheService.getStatus(filename);
        
        return !(state == CacheStatus.QUEUED ||
            state == CacheStatus.DOWNLOADING ||
            state == CacheStatus.DOWNLOADED ||
            state == CacheStatus.PLAYING);
    }
    
    /**
     * Returns 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }
    
    /**
     * An empty string means no playlist or no item at trackIndex.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            
            if (item != null) {
                return item.uri;
            }
        }
        
        return "";
    }
    
    /**
     * Exactly one of play and pause is visible, and the buttons area runs whichever action
     * matches.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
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
    
    private void setupSeekBar() {
        // Always looked up again instead of using the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // Check whether the service is currently playing this track:
            boolean isThisPlaying =
                ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  audioService.currentIndex == trackIndex));

            // The live path needs a prepared player on this track; otherwise the bar shows the
            // position saved in the cache.
            if (audioService.isPrepared() && isThisPlaying) {
                // The bar's max is the service's duration, so positions from the service and the
                // bar share one scale.
                seekBar.setMax(audioService.getDuration());

                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total.
                setTotalTime((duration > 0 ? TimeFormatter.formatTime(duration) : "0:00"));

                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop in progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem playlistItem = null;
                if (playlist != null) {
                    playlistItem = playlist.getItem(trackIndex);
                }
                
                if (audioCacheService != null && playlistItem != null) {
                    // Saved positions above 0 are shown; 0 or less resets to 0:00.
                    final int cacheSize = audioCacheService.getCacheIndex(playlistItem.uri);

                    if (cacheSize > 0) {
                        seekBar.setProgress(cacheSize);
                        setCurrentTime(TimeFormatter.formatTime(cacheSize));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item, only the bar is reset; the time text keeps
                    // its old value.
                    seekBar.setProgress(0);
                }
            }

            // A new listener is set on every call; only one is kept by the bar.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act; setProgress calls from this code come
                        // through with fromUser false, so the refresh loop does not seek the
                        // player.
                        if (fromUser && audioService != null) {
                            if (((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                 audioService.currentIndex == trackIndex))) {
                                // The player is only moved when it is on this track; otherwise
                                // only the display and the saved position change.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                // The dragged position is saved, so starting playback later, or
                                // reopening the episode, picks it up.
                                audioCacheService.setCacheSize(getCurrentUrl(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

            // The buttons show pause only when the service is playing and is on this track.
            boolean isPlaying = audioService.isPlaying() && isThisPlaying;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Runs once a second while the service is playing: it copies the live position to the bar and
     * time text, then posts itself again. When paused it updates once and stops; it stops as well
     * if the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Update the seek bar, but only if the service is still running and is playing:
                if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    // Update the seek bar, but only if the service is still running
                    // and if it is playing this particular track:
                    if (((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         audioService.currentIndex == trackIndex))) {
                        final int currentPos = audioService.getPosition();
                            
                        // Positions of 0 or less reset the display to 0:00.
                        if (currentPos > 0) {
                            seekBar.setProgress(currentPos);
                            setCurrentTime(TimeFormatter.formatTime(currentPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Re-posting is tied to isPlaying only, so after a pause or stop the loop ends
                    // until setupSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    
    /**
     * Lazy lookup, as in the downloader receiver, then hide.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                (ProgressBar) findViewById(R.id.download_progress);
        }
        
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void pausePlayback() {
        // The pause is only sent when the service is on the shown track.
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentIndex == trackIndex) {
            
            // Remember the paused state in the cache:
            if (audioCacheService != null) {
                // PAUSED is recorded with the cache service before the PAUSE intent is sent.
                audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }
            
            startService(
                new Intent(
                    "com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Lazy lookup; onStop clears the field.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    private void showTrack(int selectedIndex) {
        // A missing playlist, or an index with no item, leaves trackIndex and the whole display
        // unchanged.
        if (playlist == null) {
            return;
        }
        
        // Show track:
        final AudioItem item = playlist.getItem(selectedIndex);
        if (item != null) {
            this.trackIndex = selectedIndex;

            // Update UI:

            final String title = item.title;
            final String description = item.description;
            String date = "";

            if (item.date != null && item.date.length() > 0) {
                // A parsed date is shown relative to now, abbreviated, at minute granularity; an
                // unparsable date is shown as its raw text.
                final Date pubDate = DateParser.parse(item.date);
                final Date now = new Date();

                if (pubDate != null) {
                    // Show the publication date as a difference between now and the pubDate:
                    date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // The date was invalid, so show the original:
                    date = item.date;
                }
            }

            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }

            TextView trackText = (TextView) findViewById(R.id.track_text);
            String trackAndCount = "";
            if (trackIndex != -1 && playlist != null) {
                // The position is shown one-based; for example, index 0 in a list of 12 passes 1
                // and 12 to the format string.
                trackAndCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                if (trackText != null) {
                    trackText.setText(trackAndCount);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }

            TextView dateText = (TextView) findViewById(R.id.date_text);
            // An empty date hides the date line.
            if (date != null && date.length() > 0) {
                if (dateText != null) {
                    dateText.setText(date);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }

            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
                // A null description shows the no-description text; an empty one is shown as
                // empty.
                descriptionText.setText(
                    (description == null) ? getString(R.string.no_description) : description);
            }

            final TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
            final View lineView = (View) findViewById(R.id.artist_line);
            final TextView artistText = (TextView) findViewById(R.id.artist_text);

            // artistName is empty here, so the hidden branch is the one taken.
            String artistName = "";
            if (artistName.length() > 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(artistName);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            
            // Show the cache status of this file:
            updateStatus(item.uri);

            // Hide the progress bar if this file isn't being downloaded:
            if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }

            // A positive duration sets the total text and the bar's max at 1000 times that value;
            // for example, 240 gives 240000. A duration of 0 keeps the previous max.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(item.duration));

                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // Restore the saved play position:
            restoreProgress(item.uri);

            updateGotoTrackItem();
            updateMenuItems();
            // Runs last so the playback state overrides the cache label set above when the service
            // is on this track.
            syncWithService(); // Sync service state with our UI.

            getActivityTitleForAnalytics();
            
            final String message =
                "Podcast"
                + " (" + ActivityUtils.getAppName(this, themeIndex) + ")";
        }
    }
    
    /**
     * The item changes only when its visibility differs, so the menu is rebuilt only on a real
     * change.
     */
    private void updateGotoTrackItem() {
        // Show/hide the Goto Current Track menu item:
        if (gotoTrackItem != null) {
            final boolean isEnabled = gotoTrackItem.isVisible();
            // Visible when the service is playing this playlist but on a track other than the
            // shown one.
            final boolean requestedState =
                (audioService != null &&
                 trackIndex != -1 &&
                 isPlaylistActive() &&
                 !isCurrentTrack());
            
            if (isEnabled != requestedState) {
                gotoTrackItem.setVisible(requestedState);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * A saved position of 0 or less leaves the bar and time text as they are.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            final int cacheSize = audioCacheService.getCacheIndex(filename);

            if (cacheSize > 0 && getSeekBar() != null) {
                seekBar.setProgress(cacheSize);
                setCurrentTime(TimeFormatter.formatTime(cacheSize));
            }
        }
    }
    
    /**
     * The time text is reset even when the bar view is missing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
                
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    /**
     * Lazy lookup of the total time text.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }
    
    /**
     * Lazy lookup; once found, the blinker can toggle this view too.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }
    
    /**
     * Updates the menu items' visibility depending on the current state.
     */
    private void updateMenuItems() {
        // Each item's wanted visibility is compared with its current one, and the menu is rebuilt
        // once at the end if any item changed.
        boolean neededRefresh = false;
        
        if (audioCacheService != null && playlist != null) {
            final String uri = getCurrentUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            // A remote item counts as downloadable only while it is not in the cache.
            boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isFileCached(uri));
            
            if (downloadItem != null) {
                final boolean isEnabled = downloadItem.isVisible();
                final boolean requestedState =
                    (isDownloadable && canDownload(uri));
                
                if (isEnabled != requestedState) {
                    downloadItem.setVisible(requestedState);
                    neededRefresh = true;
                }
            }
            
            if (cancelDownloadItem != null) {
                final boolean isEnabled = cancelDownloadItem.isVisible();
                // Cancel is shown only for a running download; a queued one does not count here.
                final boolean requestedState =
                    (isDownloadable && isDownloading(uri));
                
                if (isEnabled != requestedState) {
                    cancelDownloadItem.setVisible(requestedState);
                    neededRefresh = true;
                }
            }

            if (deleteItem != null) {
                final boolean isEnabled = deleteItem.isVisible();
                // Delete applies to remote items that are cached.
                final boolean requestedState =
                    (item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentUrl()));
                
                if (isEnabled != requestedState) {
                    deleteItem.setVisible(requestedState);
                    neededRefresh = true;
                }
            }
            
        } else {
            // Without a cache service or playlist, all three items are hidden.
            if (downloadItem != null) {
                final boolean isEnabled = downloadItem.isVisible();
                
                if (isEnabled) {
                    downloadItem.setVisible(false);
                    neededRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean isEnabled = cancelDownloadItem.isVisible();
                
                if (isEnabled) {
                    cancelDownloadItem.setVisible(false);
                    neededRefresh = true;
                }
            }

            if (deleteItem!= null) {
                final boolean isEnabled = deleteItem.isVisible();
                
                if (isEnabled) {
                    deleteItem.setVisible(false);
                    neededRefresh = true;
                }
            }
        }
        
        if (neededRefresh) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Sets the UI to show the state of the service if it is active.
     */
    private void syncWithService() {
        // Pulls the service's current state and applies it the same way the STATE_CHANGED
        // broadcast does; showTrack calls it so a newly shown track reflects playback at once.
        if (audioService != null) {
            // Another track, or another playlist, leaves this screen idle: play button shown and
            // no blinking.
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();

            if (state == PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();

                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlinking();

                showCacheStatus(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();

                showCacheStatus(resolveCacheState(getCurrentUrl(), CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(trackIndex);

                    // Same buffering rule as the broadcast: only for remote, uncached items.
                    if (playlistItem != null && playlistItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.isFileCached(playlistItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Show 'Cached' or whatever string is associated with the given CacheStatus value, if any.
     */
    private void showCacheStatus(CacheStatus status) {
        // Lazy lookup of the status view.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null) {
            // STOPPED and READY blank the text; every other status shows its label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        
        // Read back in onCreate under the same key.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Creates the options menu.
     *
     * @param menu The menu passed on to the activity by Android.
     *
     * @return A boolean value indicating whether the menu has been created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The items are kept so updateMenuItems and onPrepareOptionsMenu can show or hide them
        // later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Remember the menu items so we can modify them later:
        gotoTrackItem =
            (MenuItem) menu.findItem(R.id.goto_current_track);
        
        downloadItem =
            (MenuItem) menu.findItem(R.id.download);
        
        cancelDownloadItem =
            (MenuItem) menu.findItem(R.id.cancel_download);
        
        deleteItem =
            (MenuItem) menu.findItem(R.id.delete);
        
        // With sharing enabled, the share item is always shown in the toolbar with its icon.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Sharing is disabled, so remove the action from the menu.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu items.
     *
     * @param item The selected menu item.
     *
     * @return Boolean value indicating whether the menu item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Preferences and share break out to the startActivity call after the switch, which needs
        // intent to be set; every other case returns directly.
        switch (item.getItemId()) {
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUrl());
                } else {
                    final Intent deleteIntent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }

                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    final Intent downloadIntent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }
            case R.id.goto_current_track: {
                int messageId;

                if (playlist != null) {
                    // Shows the playlist's current track. -1 shows a no-current-track toast; a
                    // missing playlist shows a no-playlist toast.
                    final int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }

                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Same rewind as the context menu entry: seek to 0, save 0 for the playlist's
                    // current item, and reset the bar if that is the shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case R.id.share: {
                // The default text is the activity title, used only when there is no playlist.
                String shareText = "";
                String sharedText = getTitle().toString();

                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null) {
                        String title = selectedItem.title;
                        final String artist = selectedItem.artist;
                        final String album = selectedItem.album;
                        final String pubDate = selectedItem.date;

                        final boolean hasArtist = (artist != null && artist.length() > 0);
                        final boolean hasAlbum = (album != null && album.length() > 0);
                        final boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        // Details go in parentheses after the title. For example, title "Ep",
                        // artist "A", album "B" and a parsable date give "Ep (A, B, <date>)"; with
                        // no artist, the album comes first.
                        if (hasArtist || hasAlbum || hasDate) {
                            // Append the details in parentheses after the title:
                            String details = title + " (";

                            if (hasArtist) {
                                details = details + artist;

                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", "
                                            + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;

                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", "
                                            + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                final Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details
                                        + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title = details + ")";
                        }

                        // The share text is the title followed by the episode's URI; with no item
                        // at trackIndex it stays empty.
                        shareText = title + " " + selectedItem.uri;
                    }

                    sharedText = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
                break;
            }
            case R.id.stop: {
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    startService(new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Prepares the options menu according to the current state and the last played track.
     *
     * @param menu The options menu.
     *
     * @return boolean value indicating whether all is OK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed every time the menu is prepared; go-to-track shows only when the service
        // shares this playlist and its current index is set and differs from the shown one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                int currentTrack =
                    playlist.isSamePlaylist(audioService.getPlaylist())
                    ? playlist.getCurrentIndex()
                    : -1;
            
                gotoTrackItem.setVisible(currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The same rules as updateMenuItems, except that cancel also shows for queued files, and
        // all three items are hidden when downloads are not allowed.
        if (downloadAllowed && audioCacheService != null && playlist != null) {
            String uri = getCurrentUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable =
                (item != null && item.isRemote() && !audioCacheService.isFileCached(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentUrl()));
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
    public String[] getParentClassNamesArray() {
        // The activity classes that count as parents are read from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called by Android when the activity is started again with a new intent.
     *
     * @param newIntent New intent containing new information.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        // Reusing this instance: the playlist is refreshed from the manager when it has one, and a
        // given track index is shown; -1 leaves the current episode in place.
        if (newIntent != null) {
            setIntent(newIntent);

            final Playlist newPlaylist = Podcast11959_PlaylistManager.getCurrentPlaylist();
            // Take the playlist from the playlist manager if it was set there:
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrack = newIntent.getIntExtra("TRACK_INDEX", -1);

            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    /**
     * Called by Android when it enters the Started state.
     */
    @Override
    public void onStart() {
        // Loading the playlist and showing the track come first; the services bound below fill in
        // status, progress and menus when their connections arrive.
        super.onStart();

        // Take the playlist from the playlist manager if we have none yet:
        if (playlist == null) {
            playlist = Podcast11959_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track kept from before, or restored from saved state, wins over the launch
            // intent's index.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int launchTrackIndex = intent.getIntExtra(
                        "TRACK_INDEX", -1);
                    
                    if (launchTrackIndex != -1) {
                        showTrack(launchTrackIndex);
                    }
                }
            }
        }

        // Get the playback mode to be used:
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Connect to the audio service:
        if (!audioServiceConnected && !bindRequested) {
            bindRequested = true;
            // The audio service is only bound here, with auto-create; it is started for real when
            // playback begins in startAudioService.
            final Intent intent = new Intent(
                "com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent(
                "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running once this
            // activity unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11959_cache.dat");
        }

        // Start listening for audio playback events:
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop nulls it after
            // unregistering, so a start/stop cycle never registers it twice.
            IntentFilter audioServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        
        // Start listening for file downloader events:
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        
        // Start listening for audio cache service events:
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }
        
        // Covers the case where the audio service stayed connected, since its connection callback
        // will not run again.
        setupSeekBar();
    }
    
    /**
     * Called by Android when the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Updates the Status indicator based on the cache state of the given file.
     */
    private void updateStatus(String filename) {
        // Does nothing while the cache service is not bound.
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Called by Android when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Called by Android when the application is no longer visible to the user.
     */
    @Override
    public void onStop() {
        // The save is requested before the service reference is cleared below.
        super.onStop();

        // Ask the audio cache service to save its data:
        AudioCacheService.requestSave(this, audioCacheService);
        
        // The flags are reset along with the references, so the next onStart binds again.
        if (audioServiceConnected) {
            // Let go of the Audio Service and release the local reference:
            unbindService(audioConnection);
            audioServiceConnected = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            // Let go of the Audio Cache Service and release the local reference:
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Stop listening for audio playback events:
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Stop listening for file downloader events:
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        // Stop listening for audio cache service events:
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release the GUI references to avoid memory leaks.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout onCreate uses.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));        
    }
    
    private void startBlinking() {
        // Starts the timer that toggles the current time text.
        if (blinker != null) {
            blinker.start();
        }
    }
    
    private void stopBlinking() {
        // The time text is forced visible, since a tick may have left it hidden; nothing happens
        // before the view has been looked up.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE); // Keep playing position visible.
        }
    }
    
    /**
     * Returns the activity type used for analytics.
     *
     * @return Activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type string reported to analytics.
        return "Podcast Episode";
    }
    
    /**
     * Returns the activity's title used for analytics.
     *
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is the analytics title.
        return this.getString(R.string.Podcast11959_activity_title);
    }
    
    /**
     * Returns a boolean value indicating whether the activity handles a
     * custom window color.
     *
     * @return Boolean value.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // False: this activity does not handle a custom window color.
        return false;
    }

    /**
     * Returns a boolean value indicating whether the activity is a detail activity.
     *
     * @return Boolean value.
     */
    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Returns a boolean value indicating whether the toolbar is enabled.
     *
     * @return Boolean value.
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    /**
     * Supplies the episode screen's layout.
     */
    @Override
    protected void setContentView() {
        // Set the layout:
        setContentView(R.layout.audio_episode_main);
    }
}
