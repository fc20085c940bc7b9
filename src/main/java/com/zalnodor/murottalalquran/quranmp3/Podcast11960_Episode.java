/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy through two
 * bound services: a playback service and an audio cache service. onStart fetches the playlist,
 * loads the shown track into the views, binds both services and registers three local broadcast
 * receivers, and onStop undoes all of that. Button and menu actions become calls on the bound
 * services, or service intents when a service is not bound. Broadcasts from the services feed
 * playback state, position, download progress and cache status back into the buttons, seek bar,
 * status text and menu items.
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

import java.util.Date;

/**
 * A detail screen built on AndromoActivity. It overrides that base class's hooks for the content
 * view, toolbar, parent lookup, analytics names, delayed ads and toolbar swatch colors. Most state
 * below is shared between the lifecycle methods, the two service connections and the broadcast
 * receivers, so each of them checks for null before use.
 */
public class Podcast11960_Episode extends AndromoActivity {

    /**
     * Cache file for this screen. Both service-connection paths first switch the cache service to
     * "audio_cache.dat" and then preload this file. The cache receiver's LOADED branch compares
     * incoming file names against both names.
     */
    private final static String AUDIO_EPISODE_CACHE_FILE = "Podcast11960_cache.dat";

    /**
     * Static, so its value is shared by every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu skips the two download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays -1 until onCreate looks it up with ActivityUtils.getActivityIndex. loadTrack passes it
     * to ActivityUtils.getAppName.
     */
    int podcastIndex = -1;

    /**
     * Index into the playlist of the episode on screen. -1 means no track is loaded yet.
     * onSaveInstanceState stores it under "Track". Many checks compare it with the playback
     * service's currentIndex to decide whether the service is playing this episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareButton = true;

    // Parent activity helper
    private static AndromoActivity.ParentChecker parentHelper =
            new AndromoActivity.ParentChecker();

    // Play mode
    private PlayerType playMode = PlayerType.STREAM;

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Handler
    private final Handler handler = new Handler();

    // Audio service connection
    private boolean audioServiceBinding;
    /**
     * audioServiceBinding turns true when bindService is requested. audioServiceConnected turns
     * true only after the callback yields a non-null service. onStart binds only when both flags
     * are false, which prevents a second bind while one is pending.
     */
    private boolean audioServiceConnected;
    private AudioService audioService;
    /**
     * Receives the bound playback service. It then reconciles this screen's playlist with the one
     * the service holds, in one of two directions depending on whether this screen already has a
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder returned by the service must be a ServiceBinder. The service instance is
            // read from its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // Service reference could be null (it should not)
            if (audioService == null)
                return;

            // Set only after a non-null service is obtained. Code that calls audioService methods
            // relies on this order.
            audioServiceConnected = true;
            // setupSeekBar returns early while audioService is null. Calling it here fills in the
            // slider once the service is available.
            setupSeekBar();

            // No playlist yet, take the one from the audio service
            if (playlist == null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist is adopted only if it is non-empty and the service
                // reports player type 2, the type this screen sends with every play intent.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Only use playlist if it came from this class
                    String instanceName = Podcast11960_Episode.this.getClass().getName();
                    // Adopted only when the playlist was recorded by this activity class, either
                    // by its full class name or by a name that the class name contains. This keeps
                    // a playlist from another screen off this one.
                    if (instanceName.equals(servicePlaylist.activityClassName) || instanceName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        // Then, load it at the current track's index
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
            // There is a current playlist, sync it with the audio service
            else {
                // Is there a playlist from the playback service?
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist, so this screen's playlist and player type are given
                // to it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // If it is the same playlist, take the service's instance
                else if (playlist.isSamePlaylist(servicePlaylist))  {
                    // Both lists describe the same playlist. Taking the service's instance keeps
                    // this screen's current index in step with the playing one.
                    playlist = servicePlaylist;
                }
                // Else load it, unless the service's playlist is in use
                else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                        (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                        (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                    // A different list is replaced only when it is not preparing, playing or
                    // paused. This avoids cutting off audio that is in progress for another
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on the service's playlist, so the options
                // menu is rebuilt through onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();
                // When the service is paused on this very item, blinking stops so the elapsed time
                // stays steady instead of flashing.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopTimeBlink();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding flag is left as it is. onStop resets both flags only when a connection
            // was made.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Audio Cache service connection
    private boolean cacheServiceBinding;
    private boolean cacheServiceConnected;
    private AudioCacheService audioCacheService;
    /**
     * Receives the bound cache service, selects its cache files and then refreshes the status
     * text, the saved position and the menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Set before the null check, so the flag can be true while the reference is null.
            // Later code therefore checks audioCacheService itself.
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // The shared cache file is switched in first, and then this screen's file is
                // preloaded. Later status lookups read from these files.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile(AUDIO_EPISODE_CACHE_FILE);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the cached status of the shown track as soon as the cache is
                        // reachable.
                        updateCacheStatus(item.uri);
                        // Restore the cached position unless the service is playing this track
                        if (audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentIndex != trackIndex) {
                            // A stored position is applied only when the playback service is not
                            // on this track. Otherwise the live position from setupSeekBar and the
                            // progress updater would be overwritten by an older stored value.
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on the cache service, so the
                    // menu items are re-evaluated now that it is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Flipped on every blink tick. It decides whether the next tick shows or hides the
     * elapsed-time text.
     */
    private boolean timeBlinkVisible;
    /**
     * Each tick applies the current flag to the elapsed-time view and then inverts it, so the text
     * alternates between visible and invisible. If timeCurrentText has not been looked up yet, the
     * ticks do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });


/////////////// Click listeners ////////////////////

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the mode loaded from preferences in onStart, so a tap may stream, play the
            // cached copy or start a download, as playWithMode decides.
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A single listener instance is reused. updatePlayPauseButtons swaps it in and out on the
     * buttons area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();


    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pausePlayback does nothing unless the service is on this playlist and track.
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();


/////////////// Code ////////////////////

    private void stopTimeBlink() {
        // Blinking is driven by blinkTimer, so stopping the timer ends the alternation. The text
        // keeps whatever visibility the last tick left.
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    private void startTimeBlink() {
        // Blinking starts only if the time view was already found by setCurrentTime. The view is
        // shown at once, so the blink begins from a visible state.
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.start();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Points the slider at either the live playback or the stored position and attaches the
     * user-seek listener. It needs audioService to be bound and does nothing otherwise. It runs
     * from onStart, on service connection, on starting playback when already bound, and on Playing
     * state updates.
     */
    private void setupSeekBar() {
        // Looked up again on every call because onStop clears the seekBar field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Set up seekbar
        if (seekBar != null && audioService != null) {

            // Check for the episode's current track
            boolean currentTrackLoaded = (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex);

            // Check for track loaded in the player
            if (audioService.isActive() && currentTrackLoaded) {
                // Set total time and progress, then animate the progress
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
                // Starts the once-a-second progressUpdater chain. The chain keeps itself going
                // only while playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }

            // No media is loaded into the player, restore cached position
            else {

                // The player is not on this track, so the slider shows the position stored by the
                // cache service for this URI. With no stored position, no cache service or no
                // item, it shows 0.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getCacheIndex(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Set seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean isUser) {
                    // Only user drags act here. Programmatic setProgress calls from the updater
                    // and receivers arrive with isUser false, so they do not trigger a seek back
                    // into the service.
                    if (isUser && audioService != null) {

                        boolean currentTrackLoaded = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex);
                        // Seeks the service only when it holds this track. Otherwise the dragged
                        // value stays on the slider, where getSeekProgress picks it up as the
                        // start position for the next play.
                        if (currentTrackLoaded)
                            audioService.seekTo(i);
                        setCurrentTime(TimeFormatter.formatTime(i));

                        // setCacheSize receives the dragged position for the current URI.
                        // restoreProgress and setupSeekBar read positions back through
                        // getCacheIndex.
                        if (audioCacheService != null)
                            audioCacheService.setCacheSize(getCurrentUrl(), i);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons show Pause only when the service is playing and the loaded item is this
            // track. A different track playing still shows Play here.
            boolean itemIsPlaying = audioService.isPlaying() && currentTrackLoaded;
            updatePlayPauseButtons(itemIsPlaying);

        }
    }

    /**
     * Vibrant color from the toolbar swatch. onToolbarSwatchReady stores it and paints the
     * controls and header backgrounds with it.
     */
    private int toolbarColor;
    /**
     * Default accent used until applyAccentColor stores a theme color or a swatch text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * A color of -1 means no swatch color, so the toolbar theme attribute is resolved instead. If
     * that attribute resolves to 0, the previous accentColor is kept. The chosen color tints the
     * play and pause icons and colors the five text views that exist in the layout.
     */
    private void applyAccentColor(int color) {

        // Without a color from the Palette Swatch, get the color from the theme
        if (color == -1) {

            // Get theme value
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getThemeColor(this, attrId);
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        // Colorize icons and text views
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the accent color.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(accentColor);
        }
    }

    private void startAudioService(Intent serviceIntent) {

        // Each play intent is delivered through startService. Binding is requested only when not
        // yet connected; otherwise the slider is refreshed at once against the already bound
        // service.
        startService(serviceIntent);
        if (audioServiceConnected == false) {
            audioServiceBinding = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }

    }

    /**
     * Adds an entry only if its id is not in the menu yet, so the same id is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resid) {
        if (menu.findItem(id) == null)
            menu.add(ContextMenu.NONE, id, ContextMenu.NONE, resid);
    }

    /**
     * The bar is looked up lazily and stays visible only while progress is below max. For example,
     * 40 of 100 shows the bar, while 100 of 100 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state from the service onto the buttons, slider, time blinking and status
     * text. It mirrors the state branch of syncWithService but takes the state from a broadcast.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            // The cache's own status wins over PLAYING, for example STREAMING or DOWNLOADED.
            // PLAYING is shown only when the cache reports NONE.
            showCacheState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            showCacheState(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped puts the slider and time back to zero, and the zero time then blinks.
            resetProgress();
            startTimeBlink();
            showCacheState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // The "buffering" message appears only for a remote item that the cache does not
                // hold, since a cached copy plays from storage.
                if (item != null && item.isRemote()
                        && (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Needs a URL, the cache service and a playlist, or nothing is stored. -1 marks "no audio
     * service on this track". In that case only the status is saved, without a position.
     */
    private void saveCacheState(String url, CacheItem.CacheStatus status) {
        if (url != null && audioCacheService != null && playlist != null) {
            int seekPosition;
            if (isPlayingCurrentTrack()) {
                seekPosition = audioService.getPosition();
            } else {
                seekPosition = -1;
            }
            if (seekPosition != -1) {
                audioCacheService.setItemState(url, seekPosition, status);
                return;
            }
            audioCacheService.setStatus(url, status);
        }
    }

    /**
     * Starts playback of the shown track. Local files and assets play directly. A remote, non-live
     * item plays from the cache if a copy exists, streams if the mode is STREAM, or else starts a
     * download when the cache is idle. Nothing happens when the playlist is null or trackIndex is
     * not a valid index.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this screen's playlist to the service before any play intent, so the
                // TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Only non-local, non-asset items take the remote path. Local files and assets go
                // to the direct-play branch further down.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // Play the cached file
                            if (audioCacheService.isFileCached(item.uri)) {
                                Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setCacheSize(item.uri, seekPosition);
                                // Shows STREAMING when the service is already streaming this same
                                // URI, and PLAYING otherwise.
                                showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(serviceIntent);
                                return;
                            }
                            // Stream the remote file
                            if (mode == PlayerType.STREAM) {
                                Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setCacheSize(item.uri, seekPosition);
                                showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(serviceIntent);
                                return;
                            }
                            // Download the file first
                            if (isCacheIdle(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        // The slider position is stored before the download, so a
                                        // later play can resume from it.
                                        audioCacheService.setCacheSize(item.uri, getSeekProgress());
                                        if (!audioCacheService.startDownload(url, true)) {
                                            // startDownload returned false, so the user is told
                                            // the download could not start.
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // External storage is not available. Nothing is queued and a
                                    // toast explains why.
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else {
                            // Without a bound cache service, a remote track cannot be checked or
                            // downloaded, so a toast reports it instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Play the local file
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(item.uri, seekPosition);
                    }
                    showCacheState(CacheItem.CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }

    /**
     * Makes the item at index the shown track and fills the title, track counter, date,
     * description, time and status views. It then refreshes the menus and syncs with the service.
     * An index with no item (getItem returns null) leaves trackIndex and all views unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parsable date is shown relative to now, at minute resolution, with
                        // abbreviated units and month. An unparsable date string is shown as it
                        // stands.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is 0-based while the text is 1-based. For index 2 in a 10-item
                    // playlist, the values passed to x_of_y are 3 and 10.
                    String trackText = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string. An empty description is
                    // shown empty.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // The download bar is hidden unless this URI is currently downloading. It stays
                // visible for an in-progress download so the next progress broadcast can update
                // it.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    // item.duration is multiplied by 1000 for the slider maximum. A duration of 90
                    // gives a maximum of 90000, which keeps slider positions on the same scale as
                    // the playback service's positions.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Applies the stored position after the maximum is set, so a stored value above 0
                // lands within the new range.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // syncWithService then overrides buttons and status from the live player if the
                // service is on this track.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, podcastIndex)).append(")");
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Show/hide items based on cache state
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote tracks without a cached copy get download, cancel, stream, pause and stop
            // entries, depending on their state.
            if (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentUrl())) {
                // Download entries appear only when downloads are enabled and no download is
                // queued, running, finished or playing for this URI.
                if (downloadEnabled && isCacheIdle(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                    // Stream is offered only when the URI is not already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    // With audioService null, isPlayingCurrentTrack is false and the && stops
                    // before audioService is used, so Play is always added here.
                    if ( ! (isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if ( ! (isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the slider shows progress above 0, whether or not the
            // service is playing this track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any URI with a cached copy. audioCacheService is non-null
            // inside this block.
            if (audioCacheService.isFileCached(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }

    }

    // Handle context menu item selections from onCreateContextMenu()
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that return handle the item directly. Stream, Play and a successful
        // Download-and-play break out of the switch and fall through to the common code after it.
        switch (item.getItemId()) {

            // Download and playback
            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem toPlay = playlist.getItem(trackIndex);
                    if (toPlay != null) {
                        int requestCode = RequestCodes.next();
                        // The PendingIntent from Podcast11960.createPlayPendingIntent, with a
                        // request code from RequestCodes.next(), is passed to the cache service so
                        // it can start playback of this track once the download ends.
                        PendingIntent intent = Podcast11960.createPlayPendingIntent(this,
                                playlist, trackIndex, toPlay.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentUrl(),
                                    false, true, intent);
                            break;
                        }
                        // Send intent to service to start download
                        Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", intent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex. The item counts
                // as handled with no action.
                return true;

            // Download without playback
            case CONTEXT_MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                    return true;
                }
                else {
                    // Send intent to service to start download
                    Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }

            // Cancel download
            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            // Play stream immediately
            case CONTEXT_MENU_ITEM_STREAM:
                playWithMode(PlayerType.STREAM);
                break;

            // Play with the preferred mode
            case CONTEXT_MENU_ITEM_PLAY:
                playWithMode(playMode);
                break;

            // Pause playback
            case CONTEXT_MENU_ITEM_PAUSE:
                // pausePlayback checks the same condition again, so this test only skips the call
                // early.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Stop playback
            case CONTEXT_MENU_ITEM_STOP:
                // A STOP intent is sent only when the service holds this screen's playlist. The
                // selection is reported as handled either way.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                    return true;
                }
                return true;

            // Rewind to beginning
            case CONTEXT_MENU_ITEM_REWIND:
                // Seeks the service to 0 and stores 0 for the playlist's current item, which may
                // differ from the shown track. The slider is reset only when the service is on the
                // shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem cacheItem = playlist.getCurrentItem();
                        if (cacheItem != null) {
                            audioCacheService.setCacheSize(cacheItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            // Delete cached file
            case CONTEXT_MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUrl());
                    return true;
                }
                else {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                    return true;
                }

            default:
                return super.onContextItemSelected(item);
        }
        // Reached after Stream, Play and Download-and-play. getActivityTitleForAnalytics returns
        // the screen title.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Ids of the context menu entries (11 to 19), kept distinct so onContextItemSelected can tell
     * them apart.
     */
    private static final int CONTEXT_MENU_ITEM_PLAY = 15;
    private static final int CONTEXT_MENU_ITEM_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    /**
     * Cached view references, filled lazily by the helper methods. onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;

    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Set in onStart or onNewIntent from Podcast11960_PlaylistManager, or adopted from the
     * playback service on connection. Every method guards against it being null.
     */
    private Playlist playlist;

    /**
     * Options menu items stored by onCreateOptionsMenu. They stay null until the menu is created,
     * so the update methods check them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * True when the bound service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Prefers the cache service's status for url and returns defaultState only when that status is
     * NONE or no cache service is bound. For example, a DOWNLOADED url with default PLAYING gives
     * DOWNLOADED, while a NONE url gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus cacheState = ((audioCacheService != null) ?
                audioCacheService.getStatus(url) :
                CacheItem.CacheStatus.NONE);
        if (cacheState != CacheItem.CacheStatus.NONE) {
            return cacheState;
        }
        return defaultState;
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * True only when the service holds this playlist and its currentIndex is the shown track. Most
     * pause, stop and seek decisions depend on this.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex);
    }

    /**
     * An unbound cache counts as not idle, so no download is offered. QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING are busy. Any other status, such as NONE, CANCELLED or ERROR, counts
     * as idle.
     */
    private boolean isCacheIdle(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only DOWNLOADING counts here. A queued download returns false.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used where a queued download should also be cancellable.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED) {
                return true;
            }
            if (status == CacheItem.CacheStatus.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against the playlist's own current index, not the service's. updateGotoTrackItem
     * uses it to hide the goto item when the shown track is already current.
     */
    private boolean isCurrentTrack() {
        return (playlist != null &&
                playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * A null or empty uri never matches. This also keeps a broadcast from matching when
     * getCurrentUrl returns "" because no track is loaded.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()));
    }

    /**
     * Marks the URI as PAUSED in the cache before asking the service to pause, so the status is
     * recorded even before the service broadcasts its new state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == this.trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the slider view cannot be found. Every play intent uses this value as its
     * SEEK_TO.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its old value.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            showCacheState(status);
        }
    }

    /**
     * Shows exactly one of play or pause. It also swaps which listener the buttons area runs, so a
     * tap anywhere in it either plays or pauses to match.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the goto item only when the service holds this playlist and the playlist's current
     * track is not the shown one. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean needsVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && ! isCurrentTrack());
            if (needsVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }

    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the episode layout.
        setContentView(R.layout.audio_episode_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar
        setToolbarTitle(R.string.Podcast11960_activity_title);

        // Init playback controls UI
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from episode_controls instead of giving
            // it a new one.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Set reference to play button, add click listener and context menu
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons area opens the
            // context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Set reference to pause button, add click listener and context menu
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        if (podcastIndex == -1) {
            // Looks up the index by the class name of the parent podcast screen. It is done only
            // once per instance.
            podcastIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11960");
        }

        // Load track if persisted
        if (savedInstanceState != null) {
            // getInt returns 0 when "Track" is missing. onStart calls loadTrack for any index
            // other than -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Load track from intent
        if (playlist != null && trackIndex == -1) {

            Intent intent = getIntent();
            if (intent != null) {
                // The local shadows the field. loadTrack sets the field only when the index has an
                // item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11960_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Initialize banner ad
        LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Also reloaded in onDelayedAdLoad.
        AdLoader.loadContentAd(this, adContainerLayout);

        // Default volume control type to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default accent color to colorize icons, text views
        applyAccentColor(-1);

    }

    /**
     * Looks the view up on first use and does nothing if the layout lacks it.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    /**
     * The view found here is also the one the blink timer toggles.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void showStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void showCacheState(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }


    /**
     * Pulls the live state from the bound service instead of waiting for a broadcast. When the
     * service is on another track, the buttons show Play and blinking stops. Otherwise the
     * buttons, slider and status follow the service's state the same way updatePlaybackState does.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopTimeBlink();
            return;
        }
        // Update play/pause button image based on isPlaying()
        updatePlayPauseButtons(audioService.isPlaying());

        // Get state and update seekbar, times and status
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            showCacheState(cacheState);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.PAUSED;
            showCacheState(cacheState);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            CacheItem.CacheStatus cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            showCacheState(cacheState);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isFileCached(item.uri)) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }

        }
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the options menu only if one
     * of them changed. Without a cache service or playlist, all three are hidden. This differs
     * from onPrepareOptionsMenu, which sets them unconditionally whenever the menu is prepared.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        else {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached. Download and cancel are offered only then.
            boolean isRemote = (item != null && item.isRemote() && ! audioCacheService.isFileCached(url));
            if (downloadItem != null) {
                boolean needsVisible = downloadItem.isVisible();
                boolean newVisible = (isRemote && isCacheIdle(url));
                if (needsVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean needsVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (isRemote && isDownloading(url));
                if (needsVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean needsVisible = deleteItem.isVisible();
                // Delete needs a remote item with a cached copy.
                boolean newVisible = (item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentUrl()));
                if (needsVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the slider to 0 and the time to "0:00". The stored cache position is left unchanged.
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
     * A stored position of 0 or below leaves the slider as it is. An earlier position is therefore
     * not reset when nothing was stored.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getCacheIndex(url);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
            }
        }
    }

    /**
     * Finds the slider again after onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Refreshes the slider and time from the service once per second. It reposts itself only while
     * playing, so after a pause it updates once more and stops. setupSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentTrackLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == trackIndex);

                // If the service has moved to another track, the slider is left alone, but the
                // chain continues while playback goes on.
                if (isCurrentTrackLoaded) {
                    int progress = audioService.getPosition();
                    String time;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                }
                // Keep updating if playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles cache-service broadcasts. Each branch compares the broadcast's URL or file with the
     * shown track before touching the views, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Called when a cache file is loaded
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals(AUDIO_EPISODE_CACHE_FILE)) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {

                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheState(CacheItem.CacheStatus.DOWNLOADED);
                    // Saves the status together with the live position when the service is on this
                    // track, and only the status otherwise.
                    saveCacheState(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    // The deleted message is shown at once. 4500 ms later the runnable replaces it
                    // with the current playback or cache status and refreshes the menus.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Show the current state again after a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playback state comes before cache status, so a file that is
                                // still playing shows PLAYING rather than the cache status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheState(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    showCacheState(audioCacheService.getStatus(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast11960_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    showCacheState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE extra is shown through the error_message format.
                // Otherwise the ERROR label from the cache status is used.
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    String displayText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (displayText != null && displayText.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, displayText));
                    } else {
                        showCacheState(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file with the FILE extra rather than FROM_URI. It is
                // compared with the current URL all the same.
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl())) {
                    String statusText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (statusText != null) {
                        // STATUS must be the exact name of a CacheStatus constant, since valueOf
                        // throws for any other text.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        showCacheState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Handles downloader broadcasts for the shown URL: byte progress, cancellation and errors.
     * Each one ends by refreshing the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows progress as "x of y" and the bar is
                    // updated in progress units. An unknown total of 0 shows only the bytes
                    // received.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                                TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        showStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    showCacheState(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled download hides the bar so it does not keep showing stale
                    // progress.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    String displayText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (displayText != null && displayText.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, displayText));
                    } else {
                        showCacheState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles playback-service broadcasts: state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // The state applies only to player type 2, when the playlist's current index is
                // the shown track and the broadcast item matches that current item. Any other
                // state broadcast resets this screen to an idle, blinking zero with the Play
                // button shown.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // STATE must be the name of a PlaybackState constant, since valueOf throws
                    // otherwise.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(stateText));
                    if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
                        // When playback starts, the goto item is rechecked because the current
                        // track may have changed.
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fromFile = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // Only position updates for the shown URL move the slider. The new position is
                // also stored, so it can be restored after the service stops.
                if (isCurrentFile(fromFile)) {
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(fromFile, seekPosition);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service holds this playlist,
                // so another playlist's track changes leave the screen alone.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Playback errors show the ERROR label only while the service is bound.
                    showCacheState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Returns "" rather than null when nothing is loaded. Callers compare it with broadcast URLs
     * and pass it to the cache service.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base class.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The base class uses the shared parentHelper for this check.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent screen class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restore current playlist
        if (playlist == null) {
            playlist = Podcast11960_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // A track kept from onCreate or an earlier start is reloaded. The intent's
                // TRACK_INDEX is used only when no track is set.
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Check for play mode preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect audio service
        if (audioServiceConnected == false && audioServiceBinding == false) {
            // Only binds here. The service is also started through startService in
            // startAudioService when a play intent goes out.
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect cache service
        if (cacheServiceConnected == false && cacheServiceBinding == false) {
            // The cache service is started as well as bound, with BIND_IMPORTANT added to the bind
            // flags.
            cacheServiceBinding = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null) {
            // If the cache service is still connected, the same file switch and preload done on
            // connection are repeated.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile(AUDIO_EPISODE_CACHE_FILE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Does nothing until the audio service connects, at which point the connection callback
        // calls it again.
        setupSeekBar();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Called before audioCacheService is cleared below, so the reference passed in is still
        // the bound one.
        AudioCacheService.requestSave(this, audioCacheService);

        // Disconnect services
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceConnected) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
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

        // Clearing these makes the lazy getters and setupSeekBar look them up again after a
        // restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "Track" in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentList = Podcast11960_PlaylistManager.getCurrentPlaylist();
            if (intentList != null) {
                playlist = intentList;
            }

            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                loadTrack(intentTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        // Stored so updateMenuItems and updateGotoTrackItem can change visibility without waiting
        // for the next prepare pass.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Init Share menu item
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Passes the inflater on to the base class's three-argument version.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /* Called whenever supportInvalidateOptionsMenu() is called */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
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
        else {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = (item != null && item.isRemote() && ! audioCacheService.isFileCached(url));
            if (downloadItem != null) {
                downloadItem.setVisible(isRemote && isCacheIdle(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentUrl()));
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUrl());
                }
                else {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                }
                else {
                    Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Preferences
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.rewind:
                // Same rewind steps as the context menu's Rewind entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem cacheItem = playlist.getCurrentItem();
                        if (cacheItem != null) {
                            audioCacheService.setCacheSize(cacheItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share: {
                // Build the text to share
                String shareText = "";
                // Falls back to the screen title when there is no playlist. With a playlist but no
                // item, the text becomes empty.
                String messageText = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String title = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String time = shareItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasTime = (time != null && time.length() > 0);
                        // Adds artist, album and a short date in parentheses after the title. For
                        // example, title "T", artist "A" and album "B" give "T (A, B)", followed
                        // by a space and the URI. A date that cannot be parsed is skipped.
                        if (hasArtist || hasAlbum || hasTime) {
                            String details = title + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasTime) {
                                    Date date = DateParser.parse(time);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasTime) {
                                    Date date = DateParser.parse(time);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTime) {
                                Date date = DateParser.parse(time);
                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + shareItem.uri;
                    }
                    messageText = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string and sent as plain text
                // through an ACTION_SEND intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
                break;
            }

            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Only preferences and share reach here, and both set intent.
        startActivity(intent);
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string the toolbar is set to in onCreate.
        return getString(R.string.Podcast11960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class calls this later, and the content ad is loaded into the same container as
        // in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adContainerLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // Recolor any icons, text views
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(textColor);
    }

}
