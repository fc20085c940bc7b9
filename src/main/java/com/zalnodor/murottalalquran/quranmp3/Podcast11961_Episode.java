/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, delete and share it. In onStart the activity takes the playlist from
 * Podcast11961_PlaylistManager, shows a track with loadTrack, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes all of that.
 * Commands reach the services as intents or direct calls. Results come back through the bound
 * references and through the receivers, which update the seek bar, time labels, status text,
 * buttons and menu items. Every method shares the playlist, currentTrackIndex and the two service
 * fields, and all of these can be null or -1 at any time.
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

public class Podcast11961_Episode extends AndromoActivity {
    /**
     * Set to -1 until onCreate looks it up with ActivityUtils.getActivityIndex, and only when it
     * is still -1. loadTrack then passes it to ActivityUtils.getAppName.
     */
    int activityKey = -1;
    /**
     * Static, so it applies to every instance. It gates the download entries of the context menu
     * and the download, cancel and delete items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Index of the episode on screen, or -1 for none. It can differ from the playlist's own
     * current index and from audioService.currentIndex, which point at the track the service is
     * on. Most checks compare these values. onSaveInstanceState stores it under
     * STATE_CURRENT_TRACK.
     */
    private int currentTrackIndex = -1;
    /**
     * Set when a bind is started, so that onStart does not bind the audio service a second time
     * while a connection is still pending. onStop clears it only if the bind had completed.
     */
    private boolean serviceBindRequested;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of styling it.
     */
    private boolean shareEnabled = true;
    /**
     * Default play mode. onStart replaces it with the value from PodcastPreferences. With STREAM,
     * playWithType plays an uncached remote track straight away; with any other value it downloads
     * the track instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared playlist. It is null until onStart, onNewIntent or the audio service connection
     * supplies one. It may be swapped for the service's own instance when both describe the same
     * playlist, so that both sides see one current index.
     */
    private Playlist playlist;
    /**
     * True only between a successful onServiceConnected and either onServiceDisconnected or
     * onStop. Paired with audioService, which is null whenever this is false.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Tint for the player controls and labels until applyThemeColor replaces it with a theme or
     * toolbar color.
     */
    private int controlColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background color last received in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Cache service reference, plus bound and requested flags that follow the same lifecycle as
     * the audio service fields. It is null outside onServiceConnected..onStop, so every use checks
     * it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The view fields below are found lazily and cached. onStop clears statusTextView and seekBar
     * so that they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Menu items captured in onCreateOptionsMenu. They stay null until the menu is first created,
     * so every helper that touches them checks for null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Handler used to put the normal status back a few seconds after a deletion notice.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Toggled on each blink tick. It decides whether the next tick shows or hides the current
     * time.
     */
    private boolean timeBlinkVisible;
    /**
     * Kept as fields so updatePlayPauseButtons can swap which of the two listeners the shared
     * buttons area uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the flag and then inverts it, so the label alternates between visible
        // and invisible. The null check covers ticks that run before setCurrentTimeText has found
        // the view.
        @Override public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Finds the seek bar on first use and caches it. After onStop clears the field, the next call
     * looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Uses the cache service's status when it reports something other than NONE, and the fallback
     * otherwise, including when the service is unbound. For example, DOWNLOADED from the service
     * wins over a PLAYING fallback, while NONE or no service yields PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatusOr(String fileUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cs = (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
        return (cs != CacheItem.CacheStatus.NONE) ? cs : fallback;
    }

    /**
     * A color of -1 means "use the theme". The toolbar_theme attribute is resolved, and if it
     * resolves to 0 the previous controlColor is kept. Any other value is used as is. The result
     * tints the play and pause icons and colors the five text labels; views missing from the
     * layout are skipped.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int swatchTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                controlColor = ThemeUtils.getThemeColor(this, swatchTheme);
            }
        } else {
            controlColor = color;
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(controlColor);
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(controlColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(controlColor);
        TextView title = (TextView)findViewById(R.id.track_text);
        if (title != null)
            title.setTextColor(controlColor);
        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(controlColor);
    }

    /**
     * Static and shared by every instance. isParentReachable asks it whether a parent activity can
     * be reached.
     */
    static private final ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reconciles the activity's playlist with the one the audio service already holds, so that
     * joining a running session neither interrupts it nor loses this screen's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // The binder holds its service through a reference that can come back empty. In that
            // case the connection is ignored and the activity stays unbound.
            if (audioService == null)
                return;
            serviceBound = true;

            // Syncs the seek bar before the playlist reconciliation below. Later state broadcasts
            // and loadTrack calls refine the display.
            syncSeekBar();

            // When the service's playlist matches, the activity adopts the service's instance so
            // that both share the current index and state. A different playlist is replaced only
            // if the service is not preparing, playing or paused, so an unrelated session that is
            // running keeps playing. An empty or missing service playlist is always replaced.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 matches the PLAYER_TYPE extra on every intent this
                        // activity sends, and the value AudioServiceReceiver accepts in state
                        // broadcasts.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the menu so that the go-to-current-track item reflects the newly shared
                // playlist.
                supportInvalidateOptionsMenu();

                // If the current track is already paused and we're on it, blink the current time
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's playlist only
                // when the service uses player type 2 and the playlist records this activity,
                // matched by full class name or by the stored activity name. It then displays the
                // service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                    && audioService.getPlayerType() == 2) {
                    String playlistFileName = getClass().getName();
                    if (playlistFileName.equals(servicePlaylist.activityClassName) ||
                            playlistFileName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound state is cleared here. serviceBindRequested keeps its value, so
            // onStart does not start another bind until onStop resets it.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound even when the reference turns out null, so that onStop still unbinds
            // the connection.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Points the cache at the shared cache file and preloads this podcast's own file.
                // onStart makes the same pair of calls when the service is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11961_cache.dat");

                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        updateCacheStatus(currentTrack.uri);

                        // The saved position is restored only when the service is not on this
                        // track. Otherwise the live position from syncSeekBar and progressUpdater
                        // is the one shown.
                        boolean _isPlaylistActive = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentIndex == currentTrackIndex);
                        if (!_isPlaylistActive)
                            restoreSavedProgress(currentTrack.uri);
                    }
                    updateMenuItems();
                }

            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Polls the service position once a second while the service is playing. It does nothing
     * without a seek bar or service, or when the service is neither playing nor paused. It moves
     * the seek bar only when the service's current index is the displayed track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                return;

            boolean _isPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean _isCurrentTrackPlaying = _isPlaylistActive && (audioService.currentIndex == currentTrackIndex);

            if (_isCurrentTrackPlaying) {

                int ms = audioService.getPosition();
                // The seek bar and the position both count milliseconds. A position of 0 or less
                // shows 0 and "0:00".
                if (ms > 0) {
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.formatTime(ms));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Reschedules itself on the seek bar's queue only while playing. A pause therefore
            // ends the loop, and syncSeekBar starts it again when playback resumes.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Starts the blink that marks a paused position.
     */
    private void startTimeBlink() {
        if (timeBlinkTimer != null)
            timeBlinkTimer.start();
    }

    private void stopTimeBlink() {
        // Stopping also forces the label visible, so the time is not left hidden if the last tick
        // made it invisible. Nothing happens until the time view has been found.
        if (timeBlinkTimer != null && timeCurrentView != null) {
            timeBlinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its label.
     */
    private void setStatusFromCache(CacheItem.CacheStatus cacheStatus) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            // The two statuses that leave the status line empty.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Applies a state broadcast from the audio service to the buttons, seek bar, blink and status
     * line. AudioServiceReceiver calls it only after confirming that the broadcast concerns the
     * displayed track.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing)
        {
            syncSeekBar();
            stopTimeBlink();

            // A cache status such as STREAMING or DOWNLOADED takes precedence over the plain
            // PLAYING label.
            CacheItem.CacheStatus cacheStatus = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            setStatusFromCache(cacheStatus);
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            startTimeBlink();
            // A paused player shows PAUSED whatever the cache reports.
            setStatusFromCache(CacheItem.CacheStatus.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            // A stop rewinds the seek bar and time text to zero. The status comes from the cache,
            // or STOPPED if the cache has none, which clears the line.
            resetSeekBar();
            stopTimeBlink();

            CacheItem.CacheStatus cacheStatus = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            setStatusFromCache(cacheStatus);
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            stopTimeBlink();

            // "Buffering" appears only for a remote track that is not yet cached. Local and cached
            // tracks keep whatever status was shown before.
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                if (currentTrack != null) {
                    boolean remote = currentTrack.isRemote();
                    boolean notInCache = (audioCacheService == null) || !audioCacheService.isFileCached(currentTrack.uri);
                    if (remote && notInCache)
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Reads the state straight from the bound service instead of waiting for a broadcast.
     * loadTrack uses it after switching tracks. If the service is not on the displayed track, the
     * play button is shown and the blink stops. Otherwise the branches match
     * onPlaybackStateChanged.
     */
    private void updatePlaybackState() {
        if (audioService == null)
            return;

        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            stopTimeBlink();
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            syncSeekBar();
            stopTimeBlink();

            CacheItem.CacheStatus cacheStatus = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            setStatusFromCache(cacheStatus);
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            startTimeBlink();
            setStatusFromCache(CacheItem.CacheStatus.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopTimeBlink();

            CacheItem.CacheStatus cacheStatus = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            setStatusFromCache(cacheStatus);
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            stopTimeBlink();

            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                if (currentTrack != null) {
                    boolean remote = currentTrack.isRemote();
                    boolean notInCache = (audioCacheService == null) || !audioCacheService.isFileCached(currentTrack.uri);
                    if (remote && notInCache)
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }


    /**
     * True when the service holds the same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the displayed index with the playlist's own current index, not with the service's.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex);
    }

    private boolean isCurrentFile(String fileUri) {
        // A null or empty uri is rejected before the comparison with the displayed track's uri.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * True when the service's current index on the same playlist is the displayed track, whether
     * that track is playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentIndex == currentTrackIndex);
    }

    /**
     * False without the cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR or PAUSED, for example, allow a download.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus != CacheItem.CacheStatus.QUEUED &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Matches DOWNLOADING only. A queued download does not count here.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Covers both the waiting and the active stage of a download.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return cacheStatus == CacheItem.CacheStatus.QUEUED ||
               cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Uri of the displayed track. It returns an empty string when there is no playlist or the
     * index does not resolve to an item.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            if (currentTrack != null)
                return currentTrack.uri;
        }
        return "";
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        return (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
    }

    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null)
            setStatusFromCache(audioCacheService.getStatus(fileUri));
    }

    /**
     * Position in milliseconds that play requests send as SEEK_TO, or 0 when the seek bar cannot
     * be found.
     */
    private int getSeekProgress()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Acts only when the service is on the displayed track. The cache is marked PAUSED before the
     * PAUSE intent goes out, so the status is already set when the service's broadcast arrives.
     */
    private void pausePlayback() {
        boolean _isPlaylistActive = (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean _isCurrentTrackPlaying = _isPlaylistActive && (audioService.currentIndex == currentTrackIndex);
        if (_isCurrentTrackPlaying) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            Intent pauseIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Shows the track at trackIndex and refreshes everything derived from it. An unknown playlist
     * or index returns before any change, so currentTrackIndex keeps its old value. The index is
     * set first because getCurrentFileUri, updateMenuItems and updatePlaybackState all read it.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;

        currentTrackIndex = trackIndex;

        String trackTitle = track.title;

        String trackDescription = track.description;

        String trackDate = "";
        // A parsable date is shown relative to now, abbreviated, at minute resolution. A string
        // the parser rejects is shown as is, and a null or empty date hides the date label.
        if (track.date != null && track.date.length() > 0) {
            Date date = DateParser.parse(track.date);
            Date today = new Date();
            if (date != null) {
                trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else
                trackDate = track.date;
        }

        TextView trackView = (TextView)findViewById(R.id.title_text);
        if (trackView != null)
            trackView.setText(trackTitle);

        TextView numberView = (TextView)findViewById(R.id.track_text);
        boolean displayTrackNumber = currentTrackIndex != -1 && playlist != null;
        String trackNumText;
        if (displayTrackNumber) {
            // The shown number is 1-based: index 4 in a playlist of 10 entries fills the x_of_y
            // resource with 5 and 10.
            trackNumText = getString(R.string.x_of_y, (currentTrackIndex + 1), playlist.size());
            if (numberView != null) {
                numberView.setText(trackNumText);
                numberView.setVisibility(View.VISIBLE);
            }
        } else {
            if (numberView != null)
                numberView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (trackDate != null && trackDate.length() > 0) {
            if (dateView != null) {
                dateView.setText(trackDate);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null)
            descriptionView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String trackArtist = "";
        if (trackArtist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
             if (artistTextView != null) {
                artistTextView.setText(trackArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        updateCacheStatus(track.uri);

        // Any other status hides the download bar, so a bar left over from a previous track does
        // not stay on screen.
        CacheItem.CacheStatus cacheStatus = getCacheStatus(track.uri);
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // The duration is in seconds while the seek bar counts milliseconds. A duration of 245
        // sets max to 245000 and total text from formatDuration(245). A zero duration leaves the
        // previous max and total text as they were.
        if (track.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(track.duration));
            // The max is set before restoreSavedProgress, so a saved position is measured against
            // this track's length rather than the previous one.
            if (getSeekBar() != null)
                seekBar.setMax(track.duration * 1000);
        }

        // Shows the saved position for this uri when the cache has one. updatePlaybackState and
        // syncSeekBar may replace it with the live position.
        restoreSavedProgress(track.uri);

        updateGotoTrackItem();

        updateMenuItems();

        // Runs after the menu updates so that the buttons and status reflect whether the service
        // is on this new track.
        updatePlaybackState();

        getActivityTitleForAnalytics();
        ActivityUtils.getAppName(this, activityKey);
    }

    /**
     * Shows the go-to-current-track item when the service plays this playlist but the playlist's
     * current index differs from the displayed one. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean current = goToCurrentTrackItem.isVisible();
            boolean active =  audioService != null && (currentTrackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
            if (current != active) {
                goToCurrentTrackItem.setVisible(active);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items. Only items whose visibility differs are
     * flipped, and the menu is invalidated once at the end if anything changed.
     */
    private void updateMenuItems() {
        boolean change = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem track = playlist.getItem(currentTrackIndex);
            boolean remote = (track != null) && track.isRemote();
            // A remote track not yet in the cache shows download while its status allows it and
            // cancel while DOWNLOADING. A remote track that is cached shows delete instead.
            boolean remoteNotCached = remote && !audioCacheService.isFileCached(fileUri);

            if (downloadItem != null) {
                boolean current = downloadItem.isVisible();
                boolean active = remoteNotCached && isDownloadable(fileUri);
                if (current != active) {
                    downloadItem.setVisible(active);
                    change = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean current = cancelDownloadItem.isVisible();
                boolean active = remoteNotCached && isDownloading(fileUri);
                if (current != active) {
                    cancelDownloadItem.setVisible(active);
                    change = true;
                }
            }
            if (deleteItem != null) {
                boolean current = deleteItem.isVisible();
                boolean active = remote && audioCacheService.isFileCached(getCurrentFileUri());
                if (current != active) {
                    deleteItem.setVisible(active);
                    change = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                change = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                change = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                change = true;
            }
        }

        if (change)
            supportInvalidateOptionsMenu();
    }

    /**
     * Zeroes the seek bar, if one is found, and the current-time text.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar every time, then shows either the live position, when the service is
     * prepared on this track, or the saved cache position, or zero. It also installs a new change
     * listener and updates the buttons.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean _isPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean _isCurrentTrackPlaying = _isPlaylistActive && (audioService.currentIndex == currentTrackIndex);
            if (audioService.isPrepared() && _isCurrentTrackPlaying) {
                // Max and progress both come from the service in milliseconds, which replaces the
                // seconds-based max set in loadTrack.
                seekBar.setMax(audioService.getDuration());
                int ms = audioService.getPosition();

                String currentTime = "";
                if (ms > 0) {
                    seekBar.setProgress(ms);
                    currentTime = TimeFormatter.formatTime(ms);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                // The total comes from the service duration, which replaces the text set from the
                // track metadata.
                int end = audioService.getDuration();
                String totalTime = (end > 0) ? TimeFormatter.formatTime(end) : "0:00";
                setTotalTimeText(totalTime);

                // Starts the one-second polling loop while the service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem track = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
                if (audioCacheService != null &&
                        track != null) {
                    // getCacheIndex returns the saved position in milliseconds for this uri. A
                    // value of 0 or less shows as zero.
                    int ms = audioCacheService.getCacheIndex(track.uri);
                    String s;
                    if (ms > 0) {
                        seekBar.setProgress(ms);
                        s = TimeFormatter.formatTime(ms);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Installed on every sync and replaces the previous listener, so there is one listener
            // at a time.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks when it is on this track. In every
                    // case the new position is saved in the cache, so a later play sends it as
                    // SEEK_TO: dragging to 90000 stores 90000 for the displayed uri.
                    if (fromUser && audioService != null) {
                        boolean _isPlaylistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean _isCurrentTrackPlaying = _isPlaylistActive && (audioService.currentIndex == currentTrackIndex);
                        if (_isCurrentTrackPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setCacheSize(getCurrentFileUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }
            });

            // The pause button shows only when the service is playing and its current track is the
            // displayed one.
            boolean playing = audioService.isPlaying() && _isCurrentTrackPlaying;
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The play and pause buttons sit inside one clickable area. While playing, a tap on that area
     * pauses; otherwise it plays. Only one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The label is found lazily. The same view is what the blink timer shows and hides.
     */
    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String s) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(s);
    }

    /**
     * Sets raw status text, bypassing the cache status labels.
     */
    private void setStatusText(String s) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(s);
    }

    /**
     * Unless the audio service holds this track playing or paused, -1 stands for "no position",
     * so only the status is stored.
     */
    private void updateCacheStatusForFile(String fileUri, CacheItem.CacheStatus cacheStatus) {
        // Nothing is stored without a uri, the cache service or a playlist. For example, if the
        // service is paused on this file at 30000 ms, setItemState stores 30000 together with the
        // status.
        if (fileUri != null &&
                audioCacheService != null &&
                playlist != null) {
            int ms = (audioService != null && isCurrentTrackPlaying() && isCurrentFile(fileUri) &&
                    (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;
            if (ms != -1)
                audioCacheService.setItemState(fileUri, ms, cacheStatus);
            else
                audioCacheService.setStatus(fileUri, cacheStatus);
        }
    }

    /**
     * Only a positive saved position is applied, so a missing position leaves the seek bar as it
     * was.
     */
    private void restoreSavedProgress(String fileUri) {
        if (audioCacheService != null) {
            int ms = audioCacheService.getCacheIndex(fileUri);
            if (ms > 0 && getSeekBar() != null) {
                seekBar.setProgress(ms);
                setCurrentTimeText(TimeFormatter.formatTime(ms));
            }
        }
    }

    /**
     * The bar hides itself once n reaches total: 50 of 100 stays visible, 100 of 100 hides it.
     */
    private void updateDownloadProgress(int n, int total) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(n);
            downloadProgress.setVisibility(n < total ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download bar after finding it lazily.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the stored one and picks up the manager's current playlist if it
        // has one. It then shows the TRACK_INDEX extra, while -1 keeps the current display.
        if (intent != null) {
            setIntent(intent);

            Playlist savedPlaylist = Podcast11961_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null)
                playlist = savedPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Starts the displayed track by one of four routes: play a local or asset file, play a cached
     * remote file, stream an uncached remote file, or download it. A live stream does nothing. It
     * requires a valid currentTrackIndex.
     */
    private void playWithType(PlayerType defaultPlayerType) {
        if (playlist == null)
            return;

        boolean hasTrack = playlist.isValidIndex(currentTrackIndex);
        if (!hasTrack)
            return;

        if (audioService != null) {
            // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
            // extra refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem track = playlist.getItem(currentTrackIndex);
        if (track == null)
            return;

        // Stream local or downloaded file
        if (track.isLocalFile() || track.isAsset()) {
            // The PLAY intent carries the track index, player type 2 and the current seek
            // position. The same position is saved in the cache, so the saved and requested
            // starting points agree.
            Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
            if (audioCacheService != null)
                audioCacheService.setCacheSize(track.uri, seekTo);
            setStatusFromCache(CacheItem.CacheStatus.PLAYING);
            startAndBindService(playIntent);
            return;
        }

        // A live stream goes no further: none of the routes below handles it.
        if (track.isLiveStream())
            return;

        // Play or stream remote file
        if (track.isRemote()) {
            // Remote playback needs the cache service, since every remote route below queries or
            // updates it.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            boolean inCache = audioCacheService != null ? audioCacheService.isFileCached(track.uri) : false;
            if (inCache) {
                Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
                audioCacheService.setCacheSize(track.uri, seekTo);
                // STREAMING is shown if the service is already streaming this very file. Otherwise
                // PLAYING is shown.
                setStatusFromCache((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBindService(playIntent);
                return;
            }

            // Stream mode plays an uncached remote file directly. The status is PLAYING only when
            // the service is already playing this file from a local copy, and STREAMING otherwise.
            if (defaultPlayerType == PlayerType.STREAM) {
                Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
                audioCacheService.setCacheSize(track.uri, seekTo);
                setStatusFromCache((audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBindService(playIntent);
                return;
            }

            // Any other mode downloads first. This needs a downloadable status, a non-empty uri
            // and available storage. The seek position is saved beforehand, so it can be restored
            // when the track is later played. Each failure is reported with a toast.
            if (isDownloadable(track.uri)) {
                String downloadFileUri = track.uri;
                if (downloadFileUri != null && downloadFileUri.length() > 0) {
                    boolean isExternalStorageAvailable = StorageUtils.isStorageAvailable();
                    if (isExternalStorageAvailable) {
                        int seekTo = getSeekProgress();
                        audioCacheService.setCacheSize(track.uri, seekTo);
                        boolean result = audioCacheService.startDownload(downloadFileUri, true);
                        if (!result) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // File is in download queue, cached or downloaded
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after this activity unbinds.
     * When already bound, no new onServiceConnected will arrive, so the seek bar is synced here
     * instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Builds the long-press menu shared by the play button, pause button and buttons area. The
     * header is always set. Every item depends on the cache service and a playlist, and items are
     * chosen by whether the track is remote and not yet cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem track = playlist.getItem(currentTrackIndex);
        boolean remote = (track != null) && track.isRemote();
        boolean remoteNotCached = remote && !audioCacheService.isFileCached(getCurrentFileUri());
        // A local or cached track gets play, pause and stop according to what the service is doing
        // with the displayed track.
        if (!remoteNotCached) {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addContextItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addContextItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addContextItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // An uncached remote track offers the two download entries while downloads are enabled
            // and its status allows one. Cancel is offered while the download is queued or
            // running.
            if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                addContextItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addContextItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri()))
                addContextItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
            // Stream is offered unless the track is already streaming, downloading, downloaded,
            // playing or paused.
            boolean streamable = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                    cacheStatus != CacheItem.CacheStatus.PLAYING &&
                    cacheStatus != CacheItem.CacheStatus.PAUSED;
            if (streamable)
                addContextItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);

            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addContextItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addContextItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
        }

        // Rewind appears once the seek bar is past zero. Delete appears whenever a cached copy
        // exists.
        if (seekBar != null && seekBar.getProgress() > 0)
            addContextItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);

        if (audioCacheService.isFileCached(getCurrentFileUri()))
            addContextItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Only the stream, play and download-and-play branches break out of the switch and reach the
     * code after it. Every other branch returns early. Unknown ids go to the superclass.
     */
    private boolean handleContextItemSelection(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_ID_STREAM:
                // Forces streaming whatever the preferred play mode is.
                playWithType(PlayerType.STREAM);
                break;

            case MENU_ID_PLAY:
                playWithType(playerType);
                break;

            case MENU_ID_PAUSE:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case MENU_ID_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Seeks the service to zero and zeroes the saved position of the playlist's current
            // item, which may differ from the displayed track. The seek bar is reset only when the
            // service is on the displayed track.
            case MENU_ID_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setCacheSize(currentTrack.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case MENU_ID_DOWNLOAD_AND_PLAY: {
                if (playlist == null)
                    return true;
                AudioItem track = playlist.getItem(currentTrackIndex);
                if (track == null)
                    return true;
                // A fresh request code from RequestCodes.next keeps this PendingIntent distinct
                // from earlier ones, so the autoplay target for this track is not merged with a
                // previous one.
                int requestCode = RequestCodes.next();
                PendingIntent playIntent = Podcast11961.buildPlayPendingIntent(this, playlist, currentTrackIndex, track.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithOptions(getCurrentFileUri(), false, true, playIntent);
                } else {
                    // Without a bound cache service, the same request goes out as a DOWNLOAD
                    // intent with the autoplay flag and the pending play intent as extras.
                    Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                    startService(downloadIntent);
                }
                break;
            }
            // Downloads without autoplay, either directly or through a DOWNLOAD intent when the
            // cache service is not bound.
            case MENU_ID_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                    return true;
                } else {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            // Cancelling needs the bound cache service; without it this item does nothing.
            case MENU_ID_CANCEL_DOWNLOAD: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            }
            // Deletes the cached copy directly, or through a DELETE intent to the cache service
            // when it is not bound.
            case MENU_ID_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUri());
                    return true;
                } else {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                    return true;
                }
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        return handleContextItemSelection(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons, registers them for the context menu and
        // restores the displayed index. Binding and track loading happen in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11961_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated controls keep the ids from their own
            // layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons gives them the long-press menu built in onCreateContextMenu.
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

        if (activityKey == -1)
            activityKey = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11961");

        if (savedInstanceState != null) {
            // The restored index is loaded here only if a playlist already exists. Otherwise
            // onStart loads it once the playlist has been fetched.
            currentTrackIndex = savedInstanceState.getInt(STATE_CURRENT_TRACK);
            if (playlist != null && currentTrackIndex != -1)
                loadTrack(currentTrackIndex);
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11961_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyThemeColor to take the tint from the theme until the toolbar swatch
        // arrives.
        applyThemeColor(-1);
    }



    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color. Otherwise the controls bar and the header take the toolbar
        // color. The title color then goes to applyThemeColor, where -1 again means the theme
        // color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerView = (LinearLayout)findViewById(R.id.music_controls);
            if (playerView != null)
                playerView.setBackgroundColor(toolbarColor);
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(titleColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let updateMenuItems and updateGotoTrackItem toggle the items later
        // without the menu being passed in.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned to the toolbar with its own icon when enabled, and removed otherwise.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The local currentTrackIndex holds the playlist's current index and hides the field. The
        // item is visible when the service plays this playlist and that index differs from the
        // displayed one.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean _isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(_isPlaylistActive && (currentTrackIndex != -1) && currentTrackIndex != this.currentTrackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // The download, cancel and delete items are recomputed on every menu preparation. All
        // three are hidden when downloads are disabled, or when the cache service or playlist is
        // missing.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem track = playlist.getItem(currentTrackIndex);
            boolean remote = (track != null) && track.isRemote();
            boolean remoteNotCached = remote && !audioCacheService.isFileCached(fileUri);
            if (downloadItem != null)
                downloadItem.setVisible(remoteNotCached && isDownloadable(fileUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(fileUri));
            if (deleteItem != null)
                deleteItem.setVisible(remote && audioCacheService.isFileCached(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens the podcast preferences. The chosen play mode takes effect in the next
            // onStart.
            case R.id.preferences: {
                // Show Preferences activity
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Same rewind steps as the context menu entry.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setCacheSize(currentTrack.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                // Sends STOP only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Same download handling as the context menu entry, without autoplay.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                    return true;
                } else {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            case R.id.cancel_download: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUri());
                    return true;
                } else {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                    return true;
                }
            }
            case R.id.share: {
                // The shared text is the title, any artist, album and parsed date in parentheses
                // separated by commas, then a space and the file uri, all inside the listening_to
                // string. For example, album "Series" with no artist and an unparsable date yields
                // "Ep 1 (Series)" followed by the uri. Without a playlist, the activity title is
                // shared instead.
                String trackText = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String titleAndExtras = title + " (";
                            Date dateValue;
                            if (hasArtist) {
                                titleAndExtras += artist;
                                if (hasAlbum)
                                    titleAndExtras += ", " + album;
                                if (hasDate) {
                                    dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        titleAndExtras += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                titleAndExtras += album;
                                if (hasDate) {
                                    dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                        titleAndExtras += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                    titleAndExtras += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = titleAndExtras + ")";
                        }
                        // share line: title with artist, album and date when available, followed by the file link
                        trackText = title + " " + track.uri;
                    }
                    shareText = trackText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // for plain text
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the track the playlist marks as current, or shows a toast when
                    // there is none or no playlist.
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1)
                        loadTrack(playlistTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the displayed index. onCreate reads it back under the same key.
        savedInstanceState.putInt(STATE_CURRENT_TRACK, currentTrackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Fetches the playlist and shows a track, preferring an index already set over the
        // intent's TRACK_INDEX. It reads the preferred play mode, binds both services once,
        // registers the three receivers and syncs the seek bar. onStop undoes each step so that
        // the next onStart repeats them.
        super.onStart();

        if (playlist == null)
            playlist = Podcast11961_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
        // needed. play requests start it through startAndBindService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound as important. If it is already bound, only
        // the cache files are re-selected.
        if (!cacheServiceBound && !cacheServiceRequested) {
            cacheServiceRequested = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11961_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so registrations never pile up.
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

        // This first sync can only use saved cache positions. The live position follows when the
        // audio service connects.
        syncSeekBar();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Asks the cache to save before the reference is dropped, then unbinds both services. It
        // resets their flags so that onStart binds again, unregisters the receivers and forgets
        // the views that are looked up lazily.
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceRequested = false;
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

        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Bundle key for the displayed track index.
     */
    final static String STATE_CURRENT_TRACK = "Track";

    /**
     * Context menu ids. They must stay distinct from each other, since addContextItem and
     * handleContextItemSelection tell the items apart by id alone.
     */
    final static int MENU_ID_STREAM = 14;
    final static int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    final static int MENU_ID_DOWNLOAD = 12;
    final static int MENU_ID_CANCEL_DOWNLOAD = 13;
    final static int MENU_ID_PLAY = 15;
    final static int MENU_ID_PAUSE = 16;
    final static int MENU_ID_STOP = 17;
    final static int MENU_ID_REWIND = 18;
    final static int MENU_ID_DELETE = 19;

    /**
     * Adds an item only if its id is not yet in the menu, so a branch that adds pause or stop a
     * second time still leaves a single entry.
     */
    private static void addContextItem(ContextMenu menu, int menuId, int titleId) {
        MenuItem existingItem = menu.findItem(menuId);
        if (existingItem == null)
            menu.add(0, menuId, 0, titleId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Plays the displayed track using the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playWithType(playerType);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses, but only if the service is on the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. A state change counts only when it comes
     * from player type 2 and the playlist's current index and item match the displayed track. Any
     * other state change means this track is not the one playing, so the display resets.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));

                    // Reaching the playing state can make the playlist's current index differ from
                    // the displayed one, so the go-to item is rechecked.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the displayed file move the seek bar and are saved as the
                // track's position in the cache.
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int ms = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.formatTime(ms));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setCacheSize(fileUri, ms);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not supported
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track while it plays this playlist. The same
                // index is ignored, so the screen is not reloaded.
                int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistActive())
                    loadTrack(trackIndex);
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null)
                    setStatusFromCache(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Download progress, cancellation and errors are applied only to the displayed track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long thisSize = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, both the byte text and the bar are updated. With an
                    // unknown total of 0, only the bytes received so far are shown.
                    if (totalSize > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, thisSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(thisSize), TimeFormatter.toProgressUnits(totalSize));
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context, thisSize, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown inside the error_message text.
                    // Without one, the generic ERROR label is used.
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setStatusFromCache(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache events for the displayed track by refreshing the status line, the download
     * bar and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (filename != null) {
                    // A cache file load refreshes the menu only for the two files this activity
                    // selects.
                    boolean playlistCache = filename.equals("audio_cache.dat") || filename.equals("Podcast11961_cache.dat");
                    if (playlistCache)
                        updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // The status line shows DOWNLOADED, and the same status is stored with the
                        // playback position when the service is on this file.
                        setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
                        updateCacheStatusForFile(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // The deletion notice stays for 4500 ms. The status is then restored from
                        // the player state, or from the cache when the player is neither playing
                        // nor paused. The runnable reads the service fields when it runs, so a
                        // stop in between leaves the status unchanged.
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusFromCache(CacheItem.CacheStatus.PAUSED);
                                        else if (audioCacheService != null)
                                            setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                                    } else if (audioCacheService != null)
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast11961_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setStatusFromCache(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the uri in the FILE extra rather than FROM_URI. The STATUS
                // string is converted back to a cache status by enum name.
                String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusFromCache(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
