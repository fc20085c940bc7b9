/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel a download or delete the cached file. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them, so most service calls here first check for a null reference. The
 * episode on screen is the playlist item at trackIndex, and getCurrentFileUrl turns it into the
 * uri that incoming broadcasts are matched against. Broadcast handlers, the two service
 * connections and showTrack all feed the same helpers, which set the status text, seek bar,
 * play/pause buttons and menu item visibility.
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

import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Extends the app's base activity and overrides its hooks for detail mode, toolbar, parent
 * navigation, content view, analytics names and the toolbar color swatch.
 */
public class Podcast11958_Episode extends AndromoActivity
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static ParentChecker parentReachability = new ParentChecker();
    /**
     * Static switch that gates the download, cancel and delete options menu items and the two
     * download entries of the context menu; while it is true those items depend only on cache
     * state.
     */
    private static boolean downloadFeatureEnabled = true;
    /**
     * Stays -1 until onCreate looks up this podcast's activity index; in the shown code it only
     * feeds the analytics label built in showTrack.
     */
    int podcastResId = -1;

    /**
     * Obtained in onCreate and used to register and unregister the three receivers, so it must be
     * set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * May be null; it is recovered from Podcast11958_PlaylistManager in onStart and onNewIntent,
     * or taken over from the bound audio service when this screen has none.
     */
    private Playlist playlist;

    /**
     * Index into playlist of the episode being shown; -1 means nothing is shown. Only showTrack
     * changes it, and only after checking that the playlist has an item there. It survives
     * recreation through the "Track" key.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * the share item is removed from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Last swatch color passed to onToolbarSwatchReady, reused as the background of the controls
     * and header layouts.
     */
    private int toolbarColor;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Follows download broadcasts for the episode on screen: progress updates the status text and
     * bar, cancel and error clear the bar. A broadcast for any other uri is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Progress broadcasts can arrive many times per download, so this branch only touches
            // views and asks for a menu refresh when something changed.
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // getCurrentFileUrl returns an empty string when no track is shown, so the
                // emptiness check keeps a broadcast without a uri from matching that empty value.
                if ((fromUri != null) && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        long bytesDownloaded = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                        // A positive total means the size is known: the text reads "x of y" and
                        // the bar is shown, e.g. 512000 of 1024000 bytes. With an unknown total
                        // only the running byte count is shown and the bar is left as it was.
                        if (bytesTotal > 0)
                        {
                            setStatusMessage(TimeFormatter.formatByteProgress(context,
                                    bytesDownloaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both counts pass through toProgressUnits so the bar's max and
                            // progress are on the same scale before they reach the int-based
                            // ProgressBar.
                            showDownloadProgress(TimeFormatter.toProgressUnits(bytesDownloaded), TimeFormatter.toProgressUnits(bytesTotal));
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatByteCount(context,
                                    bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // A running download changes which of download, cancel and delete should
                        // be visible.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // Cancelling ends the download, so the status shows the CANCELLED label
                        // and the bar is hidden.
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // A non-empty error message from the downloader is shown inside the
                        // error_message string; otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        // Any download error ends the progress display for this file.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows cache service broadcasts for the episode on screen and keeps the status text,
     * progress bar, menu items and the stored cache status in step with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // LOADED can report any cache file; only the shared audio cache file and this
                // podcast's cache file, which onStart and cacheConnection load, should trigger a
                // menu refresh.
                if ((filename != null) && (filename.equals("audio_cache.dat") || (filename.equals("Podcast11958_cache.dat"))))
                {
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // A download starting for this episode swaps the download item for the cancel
                    // item.
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                // Both actions mean the file is now on the device, so they share one handler.
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);
                        // Stores DOWNLOADED for this uri, together with the playback position when
                        // the service is on this track (see saveCacheStatus).
                        saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        // The "deleted" message stays for 4500 ms, then the runnable below
                        // replaces it with the current playback or cache status.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Priority inside the runnable: playing, then paused, then the
                                    // cache status. If neither service is bound when it runs, the
                                    // deleted message stays on screen, but the menu is still
                                    // refreshed.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null)
                                        {
                                            setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, while the delayed status change happens
                        // later.
                        Toast.makeText(Podcast11958_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (fromUri.equals(getCurrentFileUrl()))
                    {
                        String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Unlike the other actions, STATUS_CHANGE names the file in the FILE extra rather
                // than FROM_URI.
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if ((filename != null) && (filename.length() > 0))
                {
                    if (filename.equals(getCurrentFileUrl()))
                    {
                        String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                        if (statusString != null)
                        {
                            // valueOf needs the exact name of a CacheStatus constant; any other
                            // string makes it throw IllegalArgumentException.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service's playback broadcasts: state changes drive the buttons and status,
     * position changes drive the seek bar and stored position, and track changes move the screen
     * to the new track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                // The player type defaults to 0 when the extra is absent, so such broadcasts take
                // the reset branch below.
                int playerTypeId = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // The state applies to this screen only when the broadcast comes from player type
                // 2, the playlist's current index is the shown track and the broadcast item is the
                // same as the playlist's current item. Anything else resets the controls to idle.
                if ((playerTypeId == 2) &&
                    (Podcast11958_Episode.this.playlist != null) &&
                    (currentItem != null) &&
                    (Podcast11958_Episode.this.playlist.getCurrentIndex() == trackIndex) &&
                    currentItem.isSameAs(Podcast11958_Episode.this.playlist.getCurrentItem()))
                {
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateString));
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                    {
                        // Once playback starts, the goto-current-track item may need to appear or
                        // disappear.
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Another track or player changed state, so this screen shows position 0, the
                    // play button and the blinking time text.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // isCurrentFile rejects null and empty names, so a broadcast without a file cannot
                // match an empty current url.
                if (isCurrentFile(filename))
                {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        // getSeekBar above has looked the bar up if needed, so the field is set at
                        // this point.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null)
                    {
                        // Passes the position to setCacheSize, as the seek, play and rewind paths
                        // do, so the cache service holds the latest position for this uri.
                        cacheService.setCacheSize(filename, position);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                // The screen only follows a track change when its playlist is the one the service
                // is playing and the index actually differs.
                if (newTrackIndex != trackIndex && isPlaylistPlaying())
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                // An error broadcast changes the status only while the audio service is bound.
                if (Podcast11958_Episode.this.audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Non-null only between the matching onServiceConnected and onStop or onServiceDisconnected.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable when the shared checker says so for the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    private ProgressBar downloadProgress;
    private MenuItem gotoTrackItem;

    /**
     * statusView and seekBar are cleared in onStop, so the lazy lookups below find them again
     * after a restart.
     */
    private TextView statusView;

    /**
     * Finds the seek bar on first use and caches it; callers that get a non-null result then use
     * the seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Each receiver is non-null exactly while it is registered; onStart creates and registers it,
     * onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Default tint for the controls until applyColorTheme resolves a color from the toolbar theme
     * or receives one from the swatch callback.
     */
    private int textColor = -536870913;

    /**
     * Created when the activity is constructed, on the main thread, so the delayed runnable in the
     * DELETED branch runs there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Play mode used by the play button and AUDIO_PLAY; onStart replaces it with the user's
     * default from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set the content view here (see setContentView below),
        // which must happen before any findViewById.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar title
        setToolbarTitle(R.string.Podcast11958_activity_title);

        // ViewStub for the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the episode controls; with NO_ID the inflated root keeps the
        // id its own layout gives it instead of taking one from the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // If inflation gives no view, the stub is hidden so no empty space is left.
            if (inflatedView == null)
            {
                // Something failed
                stub.setVisibility(View.GONE);
            }
        }

        // Get UI references
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each control gets its click listener and a context menu, so a long press opens the menu
        // built in onCreateContextMenu.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looks the podcast's activity index up once; the -1 check leaves an existing value alone.
        if (podcastResId == -1)
        {
            podcastResId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11958");
        }

        // Restores the index saved by onSaveInstanceState; the track can be shown only if a
        // playlist is already present.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
            {
                showTrack(trackIndex);
            }
        }

        // If we're given a playlist and track index to play, try that
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11958_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        // The content ad is loaded into its layout at creation; onDelayedAdLoad repeats this
        // later.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // We want the music volume control to adjust the volume of the media player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the color theme to the UI elements
        int toolbarTextColorRefId = -1;
        applyColorTheme(toolbarTextColorRefId);
    }

    /**
     * Runs on each start: restores the playlist and track, reads the play mode, binds the
     * services, registers the receivers and refreshes the seek bar. Everything done here is undone
     * in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            // If we lost our playlist, try restoring from the manager
            playlist = Podcast11958_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // Local variable shadowing the field; the field itself is only changed through
            // showTrack.
            int trackIndex = -1;
            if (this.trackIndex != -1)
            {
                // A known track (from saved state or an earlier showTrack) takes priority over the
                // intent's TRACK_INDEX.
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Look up the playback mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested keeps a second bindService from being issued while a bind is still
        // pending; onStop resets both flags after unbinding.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value the receivers and connection test for when deciding
            // whether a playback belongs to this kind of screen.
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // When already bound, onServiceConnected will not run again, so the cache files are
            // selected here instead.
            if (cacheService != null)
            {
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11958_cache.dat");
            }
        }

        // All three receivers are local broadcast receivers with the DEFAULT category and are
        // created only when not already registered.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // If the audio service is not connected yet, this only finds the seek bar; the connection
        // callback calls it again once connected.
        updateSeekBar();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again once the base class signals its delayed ad load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the shown track index; onCreate reads it back under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent newIntent)
    {
        if (newIntent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(newIntent);
            Playlist searchPlaylist = Podcast11958_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, so a null result keeps the
            // current playlist.
            if (searchPlaylist != null)
            {
                playlist = searchPlaylist;
            }

            int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
            {
                // -1 means the intent names no track, and the current track stays on screen.
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Asks the cache service to save before unbinding, while cacheService may still be set.
        AudioCacheService.requestSave(this, cacheService);

        if (audioBound)
        {
            // Unbinding clears the requested flag as well, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are removed so no broadcast reaches this stopped screen's views.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached status and seek bar views are dropped; the lazy lookups find them again, and
        // the progress updater stops because it checks seekBar.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /** Updates the seekbar while
     * the service is playing audio
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // A null seekBar (after onStop) or a paused or stopped service ends the loop here.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playlistIsPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistIsPlaying && (audioService.currentIndex == trackIndex))
                {
                    int position = audioService.getPosition();
                    // Positions are in milliseconds; 0 or less shows the bar at the start with
                    // "0:00".
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    //Keep updating the progress bar after 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts playback of the shown episode in the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses playback, and only does so when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the playlist the bound audio service holds, then
     * refreshes the menu and blinking state.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // An empty reference leaves audioBound false, so the screen behaves as if no audio
            // service were bound.
            if (audioService == null)
            {
                return;
            }
            audioBound = true;
            updateSeekBar();

            if (playlist != null)
            {
                // Three cases: the service has no playlist (give it ours), the same playlist
                // (adopt the service's instance), or a different one (replace it only when it is
                // idle).
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // If there is no playlist, set the intended playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Use the service's instance of the same playlist
                    playlist = servicePlaylist;
                }
                else
                {
                    // Only replace the current playlist if the current playlist isn't being played or paused
                    if ((servicePlaylist.state == AudioService.PlaybackState.Preparing) ||
                        (servicePlaylist.state == AudioService.PlaybackState.Playing) ||
                        (servicePlaylist.state == AudioService.PlaybackState.Paused))
                    {
                        // Other playlist is currently the active content, so don't interrupt it
                    }
                    else
                    {
                        // Replace the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so the goto and download items match the new service
                // state.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // When the service is paused on the shown track, the time text stops blinking.
                    if ((playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.state == AudioService.PlaybackState.Paused))
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && item.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's playlist if it is
                // a type 2 playback that belongs to this activity, then shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String ourClassName = getClass().getName();
                        // Ownership matches on the exact class name or on the class name
                        // containing the playlist's activity name.
                        if (ourClassName.equals(servicePlaylist.activityClassName) || ourClassName.contains(servicePlaylist.activityName))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Called when the service process goes away; the screen then treats the service as
            // unbound.
            audioBound = false;
            audioService = null;
        }
    };
    private boolean audioBound;
    private boolean audioBindRequested;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            //We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound becomes true even when the reference is empty; the calls below then check
            // for null.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null)
            {
                // Selects the shared audio cache file and preloads this podcast's cache file;
                // their LOADED broadcasts refresh the menu.
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11958_cache.dat");

                if (playlist != null)
                {
                    // The shown item's cache status is displayed once the cache service is
                    // available.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

                        // If audio is playing, the progress updater will handle updating to the correct position
                        boolean playlistIsPlaying = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean trackIsPlaying = playlistIsPlaying && (audioService.currentIndex == trackIndex);
                        // When the service is not on this track, the seek bar shows the saved
                        // position; when it is, the progress updater sets the position.
                        if (!trackIsPlaying)
                        {
                            // Update the seek bar to the correct restore position
                            restoreSavedProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheService = null;
        }
    };
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Pauses only when the audio service is on this playlist and track, so pressing pause on
     * another episode does nothing. The cache status is set to PAUSED before the PAUSE intent goes
     * to the service.
     */
    private void pausePlayback()
    {
        // Pause the currently playing track
        boolean playlistIsPlaying = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean trackIsPlaying = playlistIsPlaying && (audioService.currentIndex == trackIndex);
        if (trackIsPlaying)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }

            // Pause it
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the seek bar position in milliseconds, or 0 when there is no bar; playTrack sends it
     * as SEEK_TO.
     */
    private int getSeekPosition()
    {
        int retVal = 0;

        if (getSeekBar() != null)
        {
            retVal = seekBar.getProgress();
        }

        return retVal;
    }

    /**
     * Stores a status for a file in the cache service. When the service is on the current track,
     * the playback position is stored with it through setItemState; otherwise only the status
     * changes. Nothing happens without a filename, cache service or playlist.
     */
    private void saveCacheStatus(String filename, CacheStatus status)
    {
        if ((filename != null) && (cacheService != null) && (playlist != null))
        {
            // Find the playback position
            int position = -1;
            if (isCurrentTrackPlaying())
            {
                position = audioService.getPosition();
            }
            // A position of -1 means no player is on this track; then only the status is stored
            // and any saved position is kept.
            if (position != -1)
            {
                // Store the state
                cacheService.setItemState(filename, position, status);
            }
            else
            {
                cacheService.setStatus(filename, status);
            }
        }
    }

    /**
     * Maps a playback state reported for this track onto the screen. Playing refreshes the seek
     * bar, blinks and shows the cache status (PLAYING if the cache has none); Paused stops
     * blinking; Stopped resets to 0; Preparing shows "buffering" only for a remote file not yet
     * cached.
     */
    private void applyPlaybackState(AudioService.PlaybackState state)
    {
        // The pause button shows only in Playing; Preparing, Paused and Stopped show the play
        // button.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlinking();
            // resolveCacheState prefers the cache's own status, e.g. a DOWNLOADED file being
            // played shows the DOWNLOADED label.
            setStatusText(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            setStatusText(CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            startBlinking();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote())
                {
                    boolean fileAlreadyCached = ((cacheService != null) && (cacheService.isFileCached(item.uri)));
                    if (!fileAlreadyCached)
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Same mapping as applyPlaybackState, but reads the state directly from the service, which
     * showTrack needs after switching tracks. When the service is on another track, the screen
     * shows the play button and stops blinking.
     */
    private void syncWithService()
    {
        if (audioService != null)
        {
            if (!isCurrentTrackPlaying())
            {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlinking();
                setStatusText(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlinking();
                setStatusText(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote())
                    {
                        boolean fileAlreadyCached = ((cacheService != null) && (cacheService.isFileCached(item.uri)));
                        if (!fileAlreadyCached)
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache service's status for the url, or the given fallback when it is NONE or the
     * service is unbound. Example: not bound and fallback STOPPED gives STOPPED, which
     * setStatusText shows as empty text.
     */
    private CacheStatus resolveCacheState(String fileUrl, CacheStatus nonCachedState)
    {
        CacheStatus cacheState = CacheStatus.NONE;
        if (cacheService != null)
        {
            cacheState = cacheService.getStatus(fileUrl);
        }
        if (cacheState == CacheStatus.NONE)
        {
            // The cache knows nothing about the file, so fall back to the given state
            cacheState = nonCachedState;
        }
        return cacheState;
    }

    /**
     * Puts the bar and current time at zero; the lookup here fetches the bar even if the field was
     * cleared.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again and fills it. If the prepared service is on this track, the
     * service's duration and position are used and the updater starts; otherwise the bar shows the
     * saved position for the shown item. It then installs the drag listener and sets the buttons.
     * Without a bound audio service it only looks the bar up.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            boolean playlistIsPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean trackIsPlaying = playlistIsPlaying && (audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && trackIsPlaying)
            {
                // The service's duration replaces the max that showTrack derived from the item's
                // duration in seconds.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the progress loop, which reschedules itself while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                if ((cacheService != null) && (item != null))
                {
                    // A saved position above 0, e.g. 90000 ms, puts the bar there so the next play
                    // resumes from it through getSeekPosition.
                    int cachePos = cacheService.getCacheIndex(item.uri);
                    if (cachePos > 0)
                    {
                        seekBar.setProgress(cachePos);
                        setCurrentTimeText(TimeFormatter.formatTime(cachePos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // Without a cache service or item, only the bar is zeroed; the time text keeps
                    // its value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags act; programmatic setProgress calls also reach this listener
                    // and must not seek.
                    if (fromUser && (audioService != null))
                    {
                        boolean playlistIsPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        // The service seeks only when it is on this track; otherwise the drag just
                        // sets where the next play will start.
                        if (playlistIsPlaying && (audioService.currentIndex == trackIndex))
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null)
                        {
                            // Stores the dragged position for the shown file so it is restored
                            // after leaving the screen.
                            cacheService.setCacheSize(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            // trackIsPlaying is computed in the prepared branch above and reused here.
            updatePlayPauseButtons(audioService.isPlaying() && trackIsPlaying);
        }
    }

    /**
     * Sets the download bar's range and shows it only while unfinished: 40 of 100 shows it, 100 of
     * 100 hides it.
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows free text in the status line, unlike setStatusText, which shows a CacheStatus label.
     */
    private void setStatusMessage(String text)
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            statusView.setText(text);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible, and clicks on the surrounding buttons area go to
     * the matching action, so tapping anywhere on the controls toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the cache service's status for the file; without a bound cache service the status line
     * is left unchanged.
     */
    private void updateCacheStatus(String fileUrl)
    {
        if (cacheService != null)
        {
            CacheStatus cacheStatus = cacheService.getStatus(fileUrl);
            setStatusText(cacheStatus);
        }
    }

    private void setStatusText(CacheStatus status)
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null)
        {
            // STOPPED and READY blank the status line; every other status shows its label.
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
            {
                statusView.setText("");
            }
            else
            {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The uri of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers compare incoming uris to this value.
     */
    private String getCurrentFileUrl()
    {
        String filename = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                filename = item.uri;
            }
        }
        return filename;
    }

    /**
     * True only for a non-empty name equal to the shown item's uri.
     */
    private boolean isCurrentFile(String filename)
    {
        return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUrl())));
    }

    /**
     * Moves the bar to the saved position only when one above 0 exists; a zero or missing value
     * leaves the bar as it is.
     */
    private void restoreSavedProgress(String filename)
    {
        if (cacheService != null)
        {
            int cacheIndex = cacheService.getCacheIndex(filename);
            if ((cacheIndex > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(cacheIndex);
                setCurrentTimeText(TimeFormatter.formatTime(cacheIndex));
            }
        }
    }

    /**
     * Shows the goto item only when the service plays this playlist but the playlist's current
     * index is a different track. The menu is invalidated only when visibility actually flips.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from cache state: download for a remote,
     * uncached file that canDownload allows; cancel while it is DOWNLOADING; delete for a remote,
     * cached file. Without a cache service or playlist all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if ((cacheService != null) && (playlist != null))
        {
            String audioFilePath = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);

            boolean downloadable = (item != null) && item.isRemote() && !cacheService.isFileCached(audioFilePath);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownload(audioFilePath);
                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(audioFilePath);
                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null) && item.isRemote() && cacheService.isFileCached(getCurrentFileUrl());
                if (visible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        }
        else
        {
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        // Invalidating only on change keeps frequent progress broadcasts from rebuilding the menu
        // each time.
        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, producing the blink
     * while playback is idle or running.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Blinking needs the time view already looked up; the view is made visible when the blinker
     * starts.
     */
    private void startBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer only; the time view keeps whatever visibility the last tick left.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Compares the playlist's own current index with the shown track, without asking the audio
     * service.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist, in any playback state.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True when the service is on this playlist and its current index is the shown track,
     * including while paused or stopped.
     */
    private boolean isCurrentTrackPlaying()
    {
        boolean playlistIsPlaying = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return playlistIsPlaying && (audioService.currentIndex == trackIndex);
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheStatus getCacheState(String filename)
    {
        CacheStatus state = CacheStatus.NONE;
        if (cacheService != null)
        {
            state = cacheService.getStatus(filename);
        }
        return state;
    }

    /**
     * Used for the cancel entries of the options and context menus; both queued and running
     * downloads count.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        boolean isQueuedOrDownloading = false;
        if (cacheService != null)
        {
            CacheStatus state = cacheService.getStatus(filename);
            isQueuedOrDownloading = (state == CacheStatus.QUEUED) || (state == CacheStatus.DOWNLOADING);
        }
        return isQueuedOrDownloading;
    }

    private boolean isDownloading(String filename)
    {
        boolean isDownloading = false;
        if (cacheService != null)
        {
            CacheStatus state = cacheService.getStatus(filename);
            isDownloading = (state == CacheStatus.DOWNLOADING);
        }
        return isDownloading;
    }

    /**
     * False when unbound, and while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any
     * other status, such as STREAMING or PAUSED, allows a download.
     */
    private boolean canDownload(String filename)
    {
        boolean canDownload = (cacheService != null);
        if (canDownload)
        {
            CacheStatus state = cacheService.getStatus(filename);
            canDownload = (state != CacheStatus.QUEUED) &&
                    (state != CacheStatus.DOWNLOADING) &&
                    (state != CacheStatus.DOWNLOADED) &&
                    (state != CacheStatus.PLAYING);
        }
        return canDownload;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps references to the items whose visibility changes at runtime, for updateMenuItems
        // and onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        {
            // The goto item shows when the service plays this playlist and its current index is
            // set and differs from the shown track.
            if (gotoTrackItem != null)
            {
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    boolean playlistIsPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    gotoTrackItem.setVisible(playlistIsPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
                }
                else
                {
                    gotoTrackItem.setVisible(false);
                }
            }
        }
        // Download items need the feature flag, a bound cache service and a playlist; any missing
        // condition hides all three.
        if (downloadFeatureEnabled)
        {
            if (cacheService != null)
            {
                if (playlist != null)
                {
                    String audioFilePath = getCurrentFileUrl();
                    AudioItem item = playlist.getItem(trackIndex);

                    // A file is downloadable when it is remote and not yet cached; both the
                    // download and cancel items require this.
                    boolean downloadable = (item != null) && item.isRemote() && !cacheService.isFileCached(audioFilePath);
                    if (downloadItem != null)
                    {
                        downloadItem.setVisible(downloadable && canDownload(audioFilePath));
                    }
                    if (cancelDownloadItem != null)
                    {
                        // Unlike updateMenuItems, this pass also shows cancel while the file is
                        // still QUEUED.
                        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(audioFilePath));
                    }
                    if (deleteItem != null)
                    {
                        deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isFileCached(getCurrentFileUrl()));
                    }
                }
                else
                {
                    if (downloadItem != null)
                    {
                        downloadItem.setVisible(false);
                    }
                    if (cancelDownloadItem != null)
                    {
                        cancelDownloadItem.setVisible(false);
                    }
                    if (deleteItem != null)
                    {
                        deleteItem.setVisible(false);
                    }
                }
            }
            else
            {
                if (downloadItem != null)
                {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null)
                {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null)
                {
                    deleteItem.setVisible(false);
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // The context menu for the playback controls - long press on them for this
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if ((menu == null))
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);

                if ((item != null) && item.isRemote() && !cacheService.isFileCached(getCurrentFileUrl()))
                {
                    if (downloadFeatureEnabled && canDownload(getCurrentFileUrl()))
                    {
                        addMenuItem(menu, AUDIO_DL_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, AUDIO_DL_ONLY, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileUrl()))
                    {
                        addMenuItem(menu, AUDIO_CANCEL_DL, R.string.audio_context_menu_cancel_download);
                    }

                    CacheStatus cacheState = getCacheState(getCurrentFileUrl());
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream =
                            (cacheState != CacheStatus.STREAMING) &&
                            (cacheState != CacheStatus.DOWNLOADING) &&
                            (cacheState != CacheStatus.DOWNLOADED) &&
                            (cacheState != CacheStatus.PLAYING) &&
                            (cacheState != CacheStatus.PAUSED);
                    if (canStream)
                    {
                        addMenuItem(menu, AUDIO_STREAM, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService == null)
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                    else
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind appears only when the bar is past the start.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() > 0)
                    {
                        addMenuItem(menu, AUDIO_REWIND, R.string.audio_context_menu_rewind);
                    }
                }

                if (cacheService.isFileCached(getCurrentFileUrl()))
                {
                    addMenuItem(menu, AUDIO_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds an entry once; a second request with the same id leaves the menu unchanged.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Item ids for the context menu, handled in onContextItemSelected.
     */
    private static final int AUDIO_STREAM = 14;
    private static final int AUDIO_PLAY = 15;
    private static final int AUDIO_PAUSE = 16;
    private static final int AUDIO_STOP = 17;
    private static final int AUDIO_REWIND = 18;
    private static final int AUDIO_DELETE = 19;

    private static final int AUDIO_DL_AND_PLAY = 11;
    private static final int AUDIO_DL_ONLY = 12;
    private static final int AUDIO_CANCEL_DL = 13;

    /**
     * Runs the chosen context menu action. Download, cancel, pause, stop, rewind and delete return
     * at once; stream and play break out of the switch to the analytics call at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case AUDIO_DL_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps this pending intent apart from earlier ones,
                        // since PendingIntents with equal intents and request codes are treated as
                        // the same.
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = Podcast11958.buildPlaybackPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null)
                        {
                            // The cache service gets the playback pending intent so playback can
                            // start when the download finishes.
                            cacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else
                        {
                            // When unbound, the same request goes to the cache service as a
                            // DOWNLOAD intent carrying the autoplay flag and pending intent.
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case AUDIO_DL_ONLY:
            {
                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case AUDIO_CANCEL_DL:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case AUDIO_STREAM:
            {
                // Streams regardless of the preferred play mode.
                playTrack(PlayerType.STREAM);
                break;
            }
            case AUDIO_PLAY:
            {
                playTrack(playerType);
                break;
            }
            case AUDIO_PAUSE:
            {
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            }
            case AUDIO_STOP:
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case AUDIO_REWIND:
            {
                if (isPlaylistPlaying())
                {
                    // Rewinds the service's current item and clears its saved position; the bar is
                    // zeroed only if that item is the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                            {
                                cacheService.setCacheSize(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            }
            case AUDIO_DELETE:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCached(getCurrentFileUrl());
                }
                else
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Handles the toolbar and overflow items; handled items return true, others go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            }
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCached(getCurrentFileUrl());
                }
                else
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;
            }
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(Podcast11958_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                            {
                                cacheService.setCacheSize(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            }
            case R.id.share:
            {
                String itemText = "";
                // Falls back to the activity title when there is no playlist.
                String shareBody = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String titleText = audioItem.title;
                        String artistText = audioItem.artist;
                        String albumText = audioItem.album;
                        String createdText = audioItem.date;
                        boolean artistNotEmpty = (artistText != null) && (artistText.length() > 0);
                        boolean albumNotEmpty = (albumText != null) && (albumText.length() > 0);
                        boolean createdNotEmpty = (createdText != null) && (createdText.length() > 0);
                        // Appends a parenthesised subtitle from the available fields, e.g. title
                        // T, artist A, album B and a parsable date give "T (A, B, date)". An
                        // unparsable date is dropped.
                        if (artistNotEmpty || albumNotEmpty || createdNotEmpty)
                        {
                            String subtitleText = titleText + " (";
                            Date parsedDate;
                            if (artistNotEmpty)
                            {
                                subtitleText += artistText;
                                if (albumNotEmpty)
                                {
                                    subtitleText += ", " + albumText;
                                }
                                if (createdNotEmpty)
                                {
                                    parsedDate = DateParser.parse(createdText);
                                    if (parsedDate != null)
                                    {
                                        subtitleText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (albumNotEmpty)
                            {
                                subtitleText += albumText;
                                if (createdNotEmpty)
                                {
                                    parsedDate = DateParser.parse(createdText);
                                    if (parsedDate != null)
                                    {
                                        subtitleText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (createdNotEmpty)
                            {
                                parsedDate = DateParser.parse(createdText);
                                if (parsedDate != null)
                                {
                                    subtitleText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            titleText = subtitleText + ")";
                        }
                        // The share text ends with the item's uri after a space.
                        itemText = titleText + " " + audioItem.uri;
                    }
                    shareBody = itemText;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Sends the text through the system share chooser, wrapped in the listening_to
                // string.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareBody));
                startActivity(share);
                break;
            }
            case R.id.stop:
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    // Analytics name of current activity
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11958_activity_title);
    }

    // Analytics type of current activity
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent navigation candidates come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Makes the playlist item at the given index the shown episode and fills the title, track
     * position, date, description, status, seek bar and menu from it, then syncs with the audio
     * service. An index with no item changes nothing, trackIndex included.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                this.trackIndex = trackIndex;

                String titleText = item.title;
                String artistText = "";
                String descriptionText = item.description;

                String createdText = null;
                if ((item.date != null) && (item.date.length() > 0))
                {
                    Date parsedDate = DateParser.parse(item.date);
                    Date today = new Date();
                    if (parsedDate != null)
                    {
                        // A parsable date is shown relative to now with abbreviated units; an
                        // unparsable one is shown as the raw string.
                        createdText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        createdText = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(titleText);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null))
                {
                    // The position is 1-based, e.g. index 0 in a 10-item playlist passes 1 and 10
                    // to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null)
                    {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackView != null)
                    {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if ((createdText != null) && (createdText.length() > 0))
                {
                    if (dateView != null)
                    {
                        dateView.setText(createdText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    // An item without a description shows the no_description string.
                    descriptionView.setText((descriptionText != null) ? descriptionText : getString(R.string.no_description));
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artistText.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                // The download bar stays only while this file is downloading.
                if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Item duration is in seconds, so 300 s gives a bar max of 300000; a duration of 0
                // or less keeps the previous max and total time.
                if (item.duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        // Duration is in seconds, the seek bar works in milliseconds
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The bar shows the saved position before syncWithService adjusts it for a playing
                // track.
                restoreSavedProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();

                // We might need to sync with the service if we just updated what is playing
                syncWithService();

                String analyticsTitle = getActivityTitleForAnalytics();
                String label = "Podcast (" + ActivityUtils.getAppName(Podcast11958_Episode.this, podcastResId) + ")";
            }
        }
    }

    /**
     * Sets textColor and applies it to the play/pause tints and the time, status, track and date
     * texts. -1 means the color is resolved from the toolbar theme; any other value is used as
     * given.
     */
    private void applyColorTheme(int toolbarTextColorRefId)
    {
        if (toolbarTextColorRefId == -1)
        {
            // Resolve the text color from the toolbar theme
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // An unresolved attribute (0) leaves textColor at its previous value.
            if (attrId != 0)
            {
                toolbarTextColorRefId = ThemeUtils.getThemeColor(this, attrId);
                textColor = toolbarTextColorRefId;
            }
        }
        else
        {
            textColor = toolbarTextColorRefId;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon shape and replaces its color with textColor.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
        {
            statusView.setTextColor(textColor);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(textColor);
        }
        TextView titleView = (TextView) findViewById(R.id.track_text);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
        {
            dateView.setTextColor(textColor);
        }
    }

    /**
     * Receives the toolbar's palette colors. A swatch of -1 means none, so backgrounds stay
     * unchanged, but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // If there is no swatch color, keep the toolbar color the same, but set the text color
        if (swatchColor != -1)
        {
            // Remember the toolbar color
            this.toolbarColor = swatchColor;

            // Update the controls background
            LinearLayout statusLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (statusLayout != null)
            {
                statusLayout.setBackgroundColor(toolbarColor);
            }
            // Update the header view background
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        // Layout that holds the music_controls stub, header, texts and ad layout looked up in this
        // class.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Sends the intent so the service handles the command, then binds if not yet bound; when
     * already bound it only refreshes the seek bar.
     */
    private void startAndBindAudio(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Plays the shown episode. Local and asset files start at once; a remote, non-live file plays
     * from the cache if present, streams in STREAM mode or starts a cached download otherwise.
     * Nothing happens without a playlist or a valid trackIndex.
     */
    private void playTrack(PlayerType playerType)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // Tell the service to play the playlist
            if (audioService != null)
            {
                // Handing the playlist to a bound service and activating it lets the PLAY intent
                // play from it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Playlist requests should automatically start playing
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local and asset items are played directly; a remote item that is not a live
                // stream is played from the cache, streamed or downloaded.
                if (item.isAsset() || item.isLocalFile())
                {
                    // If the service isn't running, start it. This will cause it to load and play the playlist.
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

                    // Playback starts at the bar's position, and the same value is stored as the
                    // file's saved position.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);

                    if (cacheService != null)
                    {
                        cacheService.setCacheSize(item.uri, seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    // Otherwise play from the cache, stream it, or download it, depending on the play mode
                    if (cacheService != null)
                    {
                        if (cacheService.isFileCached(item.uri))
                        {
                            // If the file is on local storage, play it locally.
                            // If the service isn't running, start it. This will cause it to load and play the playlist.
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);

                            cacheService.setCacheSize(item.uri, seekPosition);

                            // A cached file shows STREAMING when the service's current item is
                            // this file and the service reports streaming; otherwise PLAYING.
                            CacheStatus newCacheState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            setStatusText(newCacheState);
                            startAndBindAudio(intent);
                        }
                        else if (playerType == PlayerType.STREAM)
                        {
                            // If we should be streaming, start the audio service of this file
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);

                            cacheService.setCacheSize(item.uri, seekPosition);

                            // The inverse check: PLAYING when the service is already playing this
                            // file locally, otherwise STREAMING.
                            CacheStatus newCacheState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                            setStatusText(newCacheState);
                            startAndBindAudio(intent);
                        }
                        else if (canDownload(item.uri))
                        {
                            // If we should be caching the file locally, queue a cache request
                            String url = item.uri;
                            if ((url != null) && (url.length() > 0))
                            {
                                // A download needs device storage; without it the user gets a
                                // toast and nothing is queued.
                                boolean externalAvailable = StorageUtils.isStorageAvailable();
                                if (externalAvailable)
                                {
                                    // Download the file to device storage
                                    int seekPosition = getSeekPosition();
                                    cacheService.setCacheSize(item.uri, seekPosition);
                                    // Passes true where the download-only paths pass false, and
                                    // shows a toast when the cache service refuses to start.
                                    boolean started = cacheService.startDownload(url, true);
                                    if (!started)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Remote files cannot play without the cache service, so the user is told
                        // it is unavailable.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
