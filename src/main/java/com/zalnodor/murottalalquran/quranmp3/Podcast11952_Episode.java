/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. The activity binds to AudioService for playback and to AudioCacheService for
 * download state. It listens through LocalBroadcastManager for three families of broadcasts, and
 * each handler compares the broadcast's URI with the shown track before it touches the UI. onStart
 * loads the playlist, shows a track, binds both services and registers the receivers; onStop saves
 * the cache, unbinds and unregisters, so code running outside that window sees null service
 * fields. Status text, seek bar, play/pause buttons and menu visibility are all recomputed from
 * trackIndex plus whatever the two services report.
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

public class Podcast11952_Episode extends AndromoActivity
{
    /**
     * Handles AudioCacheService broadcasts. Every branch except LOADED first compares the
     * broadcast's URI with getCurrentUri(), so events for other episodes are dropped, and only the
     * first matching action is handled.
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
                // These are the two cache files that cacheConnection switches to and preloads; a
                // load of any other file leaves the menus as they are.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11952_cache.dat")))
                    updateMenuItems();
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                    updateMenuItems();
                return;
            }
            // ALREADY_IN_CACHE is handled like a finished download, so a request for a file that
            // is already stored ends in the same UI state as a completed one.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // The progress bar and status are updated before anything is stored, so the
                    // screen shows the finished download even when no cache service or playlist is
                    // present.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);
                    // The service's current position is stored with the DOWNLOADED state when the
                    // service is on this track. Otherwise only the status is changed.
                    if (cacheService != null && playlist != null)
                    {
                        int pos = -1;
                        if (isPlayingCurrentTrack())
                            pos = audioService.getPosition();
                        // Only the value -1 selects setStatus; any real position, including 0, is
                        // stored together with the status through setItemState.
                        if (pos != -1)
                            cacheService.setItemState(fromUri, pos, CacheStatus.DOWNLOADED);
                        else
                            cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // The deleted message stays visible for 4500 ms, after which the Runnable
                    // below replaces it with the current status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
// The labelled block lets each branch that sets a status skip the rest while still reaching
// updateMenuItems. Playing takes precedence, then paused, then the cache status. If the audio
// service is bound but idle and no cache service is bound, the deleted message stays. If onStop
// has nulled both services before the delay ends, only the menu update runs, and it then hides the
// download, cancel and delete items.
restoreStatus:
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            updateStatusText(CacheStatus.PLAYING);
                                            break restoreStatus;
                                        }
                                        if (audioService.isPaused())
                                        {
                                            updateStatusText(CacheStatus.PAUSED);
                                            break restoreStatus;
                                        }
                                        if (cacheService != null)
                                        {
                                            updateStatusText(cacheService.getStatus(getCurrentUri()));
                                            break restoreStatus;
                                        }
                                    } else
                                    if (cacheService != null)
                                    {
                                        updateStatusText(cacheService.getStatus(getCurrentUri()));
                                        break restoreStatus;
                                    }
                                }
                                updateMenuItems();
                            }
                        }
                        , 4500L);
                    // The toast appears at once, alongside the status message, not after the
                    // delay.
                    Toast.makeText(Podcast11952_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    // A non-empty message from the service replaces the generic ERROR label; a
                    // missing or empty one falls back to that label.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        updateStatusText(CacheStatus.ERROR);
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // This action carries the URI in the FILE extra instead of FROM_URI.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()))
                {
                    String sstate = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (sstate != null)
                    {
                        // The STATUS extra must be the exact name of a CacheStatus constant;
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        CacheStatus status = CacheStatus.valueOf(sstate);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }

        public AudioCacheServiceReceiver()
        {
            super();
        }
    }

    /**
     * Handles FileDownloader broadcasts about byte progress, cancellation and errors for the shown
     * episode; broadcasts for other URIs fail the check and are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // Missing byte extras default to 0.
                    long progress = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L);
                    // A total of 0 or less, which is also what a missing extra gives, means the
                    // size is unknown. In that case only the byte count is shown, and the progress
                    // bar is left as it was.
                    if (total > 0L)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The ProgressBar takes int values, so both byte counts go through
                        // toProgressUnits before use.
                        int progressSeconds = TimeFormatter.toProgressUnits(progress);
                        int totalSeconds = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalSeconds);
                            downloadProgress.setProgress(progressSeconds);
                            // The bar hides itself once progress reaches the total in these units,
                            // so the final progress broadcast also clears it.
                            downloadProgress.setVisibility(progressSeconds >= totalSeconds ? View.GONE : View.VISIBLE);
                        }
                    } else
                    {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        updateStatusText(CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

        public FileDownloaderReceiver()
        {
            super();
        }
    }

    /**
     * Handles AudioService broadcasts. STATE_CHANGED drives the play/pause buttons, blinking and
     * status; POSITION_CHANGED moves the seek bar; TRACK_CHANGED follows the service to another
     * track; NOW_PLAYING_TEXT_CHANGED is ignored; ERROR sets the error status only while the
     * service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // The state is applied only when three things hold: the sender's player type is 2,
                // the same value this class gives the service; this playlist's current index is
                // the shown track; and the broadcast's item matches that current item. Any other
                // STATE_CHANGED resets the controls to idle.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must name a PlaybackState constant exactly; Enum.valueOf
                    // throws for null or for any other string.
                    PlaybackState pstate = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(pstate == PlaybackState.Playing);
                    if (pstate == PlaybackState.Playing)
                    {
                        updateSeekBar();
                        stopBlinking();
                        // While playing, a cache status other than NONE, such as DOWNLOADED, is
                        // shown instead of the PLAYING label; see resolveDisplayState.
                        updateStatusText(resolveDisplayState(getCurrentUri(), CacheStatus.PLAYING));
                    } else
                    if (pstate == PlaybackState.Paused)
                    {
                        // Pausing leaves the seek bar where it is and makes the current time
                        // blink.
                        startBlinking();
                        updateStatusText(CacheStatus.PAUSED);
                    } else
                    if (pstate == PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveDisplayState(getCurrentUri(), CacheStatus.STOPPED));
                    } else
                    if (pstate == PlaybackState.Preparing)
                    {
                        // Preparing returns early, so the goto item is not refreshed here. The
                        // buffering message appears only for a remote item that the cache does not
                        // report as cached, or when no cache service is bound.
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem currItem = playlist.getItem(trackIndex);
                            if (currItem != null && currItem.isRemote() && (cacheService == null || !cacheService.isFileCached(currItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                        return;
                    }
                    // Only a Playing state refreshes the goto menu item here.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        updateGotoItem();
                } else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    // The reported position is also passed to setCacheSize for this file, whether
                    // or not the seek bar view was found.
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null)
                        cacheService.setCacheSize(fileName, seekPosition);
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                return;
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIdx = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to another track only while the service holds
                // this same playlist; track changes in any other playlist leave the shown episode
                // alone.
                if (trackIdx != trackIndex && isPlaylistActive())
                    showTrack(trackIdx);
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action) && audioService != null)
                updateStatusText(CacheStatus.ERROR);
        }

        public AudioServiceReceiver()
        {
            super();
        }
    }


    /**
     * Static, so every instance of this screen shares it. It gates the download entries in both
     * the context menu and onPrepareOptionsMenu.
     */
    private static boolean showDownloadOptions = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set when a bind is requested and cleared in onStop; together with audioConnected it keeps
     * onStart from binding again while an earlier request has not connected yet.
     */
    private boolean audioBindPending;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onServiceConnected even when the service reference comes back empty, so onStop still
     * unbinds that connection. cacheBindPending guards onStart the same way audioBindPending does.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean timeBlinkOn;
    private int swatchColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Captured in onCreateOptionsMenu so that their visibility can be changed later without a
     * Menu. They stay null until the options menu exists, and every update checks for that.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioConnected;
    /**
     * Filled from ActivityUtils.getActivityIndex in onCreate while it is still -1, then passed to
     * ActivityUtils.getAppName in showTrack.
     */
    int themeId = -1;
    /**
     * Index of the shown episode in playlist; -1 means none is shown. It is saved under "Track",
     * restored in onCreate, and otherwise changed only by showTrack once the item at the new index
     * has been found.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * Play mode used by the play button. It is STREAM until onStart replaces it with
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so the delayed status restore in the DELETED
     * branch runs where it may touch views.
     */
    private final Handler handler = new Handler();
    private int tintColor = -536870913;
    private PlayClickListener startClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Decides on connect which playlist the service and this screen share, and every later
     * same-playlist check depends on that choice.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentname, IBinder binder)
        {
            // The binder carries a reference to the service; when it yields no instance, the
            // connection is ignored and audioConnected stays false.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if (audioService == null)
                return;
            audioConnected = true;
            updateSeekBar();
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases decide whose playlist wins. An empty or missing service playlist
                // takes this screen's playlist. An equal playlist is adopted from the service, so
                // both share one object with its current index and state. A different playlist
                // replaces the service's only when that playlist is not preparing, playing or
                // paused, so this screen does not cut off playback of another playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else
                    if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The options menu is rebuilt because the goto item depends on which playlist the
                // service now holds.
                supportInvalidateOptionsMenu();
                // A track that was already paused when this screen bound starts blinking at once,
                // without waiting for a state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
                {
                    AudioItem currTrackItem = playlist.getCurrentItem();
                    if (currTrackItem != null && currTrackItem.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            } else
            {
                // With no playlist of its own, the screen takes over the service's playlist only
                // when the service's player type is 2 and the playlist was set by this activity
                // class. That holds when the stored class name matches exactly or the stored
                // activity name is part of this class name. The screen then shows the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast11952_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the service connection is lost, not on unbindService; onStop
        // clears the same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName componentname)
        {
            audioConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentname, IBinder binder)
        {
            // cacheBound is set before the null check so that onStop unbinds even a connection
            // whose service reference came back empty.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            if (cacheService == null)
                return;
            // Makes the shared cache file active and preloads this podcast's own file; the LOADED
            // branch of AudioCacheServiceReceiver reacts to exactly these two names.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11952_cache.dat");
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    updateStatusFor(item.uri);
                    // The stored position is restored only when the audio service is not on this
                    // track. Otherwise updateSeekBar shows the live position, and the stored value
                    // must not replace it.
                    if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex)
                        restoreProgress(item.uri);
                }
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            cacheService = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the visibility of the current time. stopBlinking forces the text
            // visible again, so stopping never leaves it hidden.
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    // Refreshes the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // A paused service still gets one update so that the bar shows where playback stopped.
            // Only playing reschedules, so the loop ends by itself on pause or stop. Each run is
            // posted on the seek bar and therefore runs on the main thread.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
                // The bar is moved only when the service is on the shown track. For another track
                // the loop keeps rescheduling while playing but leaves the bar alone.
                if (isSameTrack)
                {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows the bar at the start and the time as 0:00.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Looks the view up lazily because onStop clears seekBar. Callers use the seekBar field
     * directly after this returns non-null.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * A cache status other than NONE always wins. Example: a track that is DOWNLOADED and now
     * playing shows the DOWNLOADED label, while one with status NONE shows PLAYING. With no cache
     * service bound, the service state is always used.
     */
    private CacheStatus resolveDisplayState(String uri, CacheStatus serviceState)
    {
        CacheStatus cacheState = CacheStatus.NONE;
        if (cacheService != null)
            cacheState = cacheService.getStatus(uri);
        if (cacheState != CacheStatus.NONE)
            return cacheState;
        else
            return serviceState;
    }

    /**
     * A swatchTheme of -1 takes the tint from the theme's toolbar_theme attribute, and a resource
     * id of 0 leaves tintColor unchanged; any other value is used as the color itself. The tint
     * goes to the play and pause images through a SRC_IN filter, which keeps their shape and
     * replaces their color, and to five text views.
     */
    private void applyColorTheme(int swatchTheme)
    {
        if (swatchTheme == -1)
        {
            int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                tintColor = ThemeUtils.getThemeColor(this, resid);
            }
        } else
        {
            tintColor = swatchTheme;
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(tintColor);
        // This local shadows the statusText field and does not fill it.
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * startService keeps the service running independently of this screen's binding. A bind
     * happens only when not yet connected. When already connected, the seek bar is refreshed at
     * once because onServiceConnected will not fire again.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioConnected)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, 1);
        } else
        {
            updateSeekBar();
        }
    }

    /**
     * Prevents the same id from being added twice to one context menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title)
    {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, title);
    }

    /**
     * STOPPED and READY clear the status text instead of showing a label.
     */
    private void updateStatusText(CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
    }

    /**
     * Chooses how to play the shown episode, checking cases in order. Local files and assets play
     * directly. Live streams and other non-remote items do nothing. Remote items need the cache
     * service: a cached file plays directly, STREAM mode streams, and any other mode calls
     * startDownload. Every path that plays or downloads first stores the seek bar position with
     * setCacheSize, and paths that play send it as SEEK_TO.
     */
    private void startPlayback(PlayerType playMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The bound service receives this playlist before the PLAY intent is sent, so the
        // TRACK_INDEX in that intent refers to this playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        if (item.isLocalFile() || item.isAsset())
        {
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            // Example: with the bar at 65000, the intent carries SEEK_TO 65000, and 65000 is
            // stored for item.uri.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null)
                cacheService.setCacheSize(item.uri, seekPosition);
            updateStatusText(CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }
        if (item.isLiveStream() || !item.isRemote())
            return;
        if (cacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (cacheService.isFileCached(item.uri))
        {
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            cacheService.setCacheSize(item.uri, seekPosition);
            // The label is STREAMING only when the service is already streaming this same file; a
            // fresh start of a cached file shows PLAYING.
            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }
        if (playMode == PlayerType.STREAM)
        {
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            cacheService.setCacheSize(item.uri, seekPosition);
            // This is the reverse of the cached case: the label is STREAMING unless the service
            // already plays a local copy of this same file.
            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            startAudioService(intent);
            return;
        }
        // Reached for any mode other than STREAM. Nothing happens while the file is queued,
        // downloading, downloaded or playing. A download also needs external storage, and a toast
        // appears when storage is missing or startDownload returns false.
        if (isDownloadable(item.uri))
        {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
                if (StorageUtils.isStorageAvailable())
                {
                    cacheService.setCacheSize(item.uri, getSeekPosition());
                    if (!cacheService.startDownload(uri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. The shared buttons container switches listeners,
     * so a tap pauses while playing and starts playback otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : startClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false with no cache service, so download entries stay hidden until the service
     * binds.
     */
    private boolean isDownloadable(String uri)
    {
        if (cacheService == null)
            return false;
        CacheStatus cacheStatus = cacheService.getStatus(uri);
        return cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
    }

    /**
     * Does nothing when there is no playlist or no item at the index. Otherwise it fills in the
     * title, the "x of y" text, a relative date and the description, then refreshes status,
     * progress, menus and controls from both services. Example: index 0 in a playlist of 12 passes
     * 1 and 12 to the x_of_y string.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0)
        {
            Date datePublished = DateParser.parse(item.date);
            Date now = new Date();
            if (datePublished != null)
            {
                long dateMillis = datePublished.getTime();
                // The span is measured against now with a minimum resolution of 60000 ms, so
                // nothing is shown in seconds. A date that DateParser cannot parse is shown as its
                // raw text.
                date = DateUtils.getRelativeTimeSpanString(dateMillis, now.getTime(), 60000L, 0x50000).toString();
            } else
            {
                date = item.date;
            }
        }
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null)
        {
            String trackStr = getString(R.string.x_of_y, new Object[] {
                Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size())
            });
            if (trackText != null)
            {
                trackText.setText(trackStr);
                trackText.setVisibility(View.VISIBLE);
            }
        } else
        if (trackText != null)
            trackText.setVisibility(View.GONE);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else
        if (dateText != null)
            dateText.setVisibility(View.GONE);
        TextView descText = (TextView)findViewById(R.id.description_text);
        if (descText != null)
        {
            String descDisplay = description;
            // A null description shows the no_description string; an empty one is shown as empty.
            if (descDisplay == null)
                descDisplay = getString(R.string.no_description);
            descText.setText(descDisplay);
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if ("".length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        updateStatusFor(item.uri);
        // The download bar stays visible only while the cache reports DOWNLOADING for this item.
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        // The seek bar max is item.duration times 1000; for example, 95 gives 95000. A duration of
        // 0 or less keeps the max and total time left from the previous track.
        if (item.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // restoreProgress runs before syncWithService, so when the service is playing this track,
        // updateSeekBar replaces the restored position with the live one.
        restoreProgress(item.uri);
        updateGotoItem();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        (new StringBuilder("Podcast (")).append(ActivityUtils.getAppName(this, themeId)).append(")");
    }

    /**
     * True when the service holds the same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri)
    {
        if (cacheService == null)
            return false;
        return cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track and does not consult the
     * service.
     */
    private boolean isAtCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null)
            return false;
        CacheStatus cacheStatus = cacheService.getStatus(uri);
        return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * The strictest of these checks: the service must hold the same playlist, and the service's
     * index must be the shown track.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    private boolean isCurrentFile(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
    }

    private CacheStatus getCacheStatus(String uri)
    {
        if (cacheService != null)
            return cacheService.getStatus(uri);
        else
            return CacheStatus.NONE;
    }

    /**
     * Pauses only when the service is on this episode. The cache status is set to PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if (audioService == null)
            return;
        if (playlist == null)
            return;
        boolean inProgress = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        if (!inProgress)
            return;
        if (cacheService != null)
            cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every URI
     * comparison in the receivers requires a non-empty name, so no broadcast matches in that
     * state.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private void updateStatusFor(String uri)
    {
        if (cacheService != null)
            updateStatusText(cacheService.getStatus(uri));
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive stored value moves the bar; 0 leaves the bar where it is.
     */
    private void restoreProgress(String uri)
    {
        if (cacheService == null)
            return;
        int cached = cacheService.getCacheIndex(uri);
        if (cached > 0 && getSeekBar() != null)
        {
            seekBar.setProgress(cached);
            setCurrentTimeText(TimeFormatter.formatTime(cached));
        }
    }

    /**
     * Visible when a service is bound, a track is shown, the service holds this playlist and the
     * playlist's current index is another track. The menu is invalidated only when that visibility
     * actually changes.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean isVisible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isAtCurrentTrack())
                isVisible = true;
            if (wasVisible != isVisible)
            {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeStr)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(timeStr);
    }

    /**
     * Without a cache service or playlist, all three items are hidden. Otherwise download shows
     * for a remote, uncached, downloadable file; cancel for a remote, uncached one that is
     * DOWNLOADING; and delete for a remote, cached file. The menu is invalidated only on change.
     * onPrepareOptionsMenu also shows cancel for QUEUED when the menu is rebuilt.
     */
    private void updateMenuItems()
    {
        if (cacheService == null || playlist == null)
        {
            boolean invalidate = false;
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate)
                supportInvalidateOptionsMenu();
            return;
        }
        String uri = getCurrentUri();
        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean isDownloadAvailable = audioItem != null && audioItem.isRemote() && !cacheService.isFileCached(uri);
        boolean invalidate = false;
        if (downloadItem != null)
        {
            boolean wasVisible = downloadItem.isVisible();
            boolean shouldShow = isDownloadAvailable && isDownloadable(uri);
            if (wasVisible != shouldShow)
            {
                downloadItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null)
        {
            boolean wasVisible = cancelDownloadItem.isVisible();
            boolean shouldShow = isDownloadAvailable && isDownloading(uri);
            if (wasVisible != shouldShow)
            {
                cancelDownloadItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
        if (deleteItem != null)
        {
            boolean wasVisible = deleteItem.isVisible();
            boolean shouldShow = audioItem != null && audioItem.isRemote() && cacheService.isFileCached(getCurrentUri());
            if (wasVisible != shouldShow)
            {
                deleteItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTimeText(String timeStr)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(timeStr);
    }

    /**
     * This mirrors the STATE_CHANGED handling for the case where no broadcast arrives, e.g. when a
     * track is shown after binding. When the service is not on the shown track, the controls are
     * left idle.
     */
    private void syncWithService()
    {
        if (audioService == null)
            return;
        if (!isPlayingCurrentTrack())
        {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }
        // Play/pause follows isPlaying, so a paused track shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState playbackstate = audioService.getState();
        if (playbackstate == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();
            updateStatusText(resolveDisplayState(getCurrentUri(), CacheStatus.PLAYING));
        } else
        if (playbackstate == PlaybackState.Paused)
        {
            startBlinking();
            updateStatusText(CacheStatus.PAUSED);
        } else
        if (playbackstate == PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();
            updateStatusText(resolveDisplayState(getCurrentUri(), CacheStatus.STOPPED));
        } else
        if (playbackstate == PlaybackState.Preparing)
        {
            stopBlinking();
            if (playlist != null)
            {
                AudioItem currItem = playlist.getItem(trackIndex);
                if (currItem != null && currItem.isRemote() && (cacheService == null || !cacheService.isFileCached(currItem.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Uses the same lazy lookup as getSeekBar, since onStop clears the field.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, then returns early while no service is bound;
     * onServiceConnected calls it again once the service arrives.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null)
            return;
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
        // When the service is prepared on this track, the bar shows the live position and
        // duration, and the one-second updater starts if playing. Otherwise the bar shows the
        // position stored for the shown item, or 0.
        if (audioService.isPrepared() && sameTrack)
        {
            // Seek bar units are milliseconds, matching formatTime. showTrack sets the same
            // scale from item.duration in seconds, e.g. 240 s gives a max of 240000.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatTime(pos));
            } else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A duration of 0 or less shows 0:00 as the total time.
            int dur = audioService.getDuration();
            if (dur > 0)
                setTotalTimeText(TimeFormatter.formatTime(dur));
            else
                setTotalTimeText("0:00");
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
        {
            AudioItem currItem = null;
            if (playlist != null)
                currItem = playlist.getItem(trackIndex);
            if (cacheService != null && currItem != null)
            {
                int cached = cacheService.getCacheIndex(currItem.uri);
                if (cached > 0)
                {
                    seekBar.setProgress(cached);
                    setCurrentTimeText(TimeFormatter.formatTime(cached));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else
            {
                seekBar.setProgress(0);
            }
        }
        // The listener is set again on every call. A user drag seeks the service only when it is
        // on this track. It always updates the time text and stores the position for the shown
        // URI, so a drag while another track plays sets the start point that getSeekPosition
        // passes to the next play.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
                    if (sameTrack)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (cacheService != null)
                        cacheService.setCacheSize(getCurrentUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
            {
            }
        }
);
        // samePlaylist is reused here to mean "playing this track", so the pause button shows only
        // while the service plays the shown episode.
        boolean isPlaying = audioService.isPlaying();
        samePlaylist = false;
        if (isPlaying && sameTrack)
            samePlaylist = true;
        updatePlayPauseButtons(samePlaylist);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing when the time view was never looked up. Otherwise it forces the text visible
     * after stopping, because the last tick may have hidden it.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentText != null)
        {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * finish runs before the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break fall
     * through to the analytics call and return true; the others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
        case 14:
            // Stream forces STREAM whatever the preference says, while play uses the preferred
            // mode.
            startPlayback(PlayerType.STREAM);
            break;

        case 15:
            startPlayback(playerType);
            break;

        case 16:
            if (isPlayingCurrentTrack())
                pausePlayback();
            return true;

        case 17:
            if (isPlaylistActive())
            {
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case 18:
            // Rewind seeks the service to 0 and clears the stored position of the playlist's
            // current item, which may not be the shown one. The bar is reset only when the shown
            // episode is the one playing.
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null)
                {
                    AudioItem currItem = playlist.getCurrentItem();
                    if (currItem != null)
                        cacheService.setCacheSize(currItem.uri, 0);
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // The request code comes from RequestCodes.next(). The pending intent, built
                    // for this playlist and track, goes to the cache service together with the
                    // download request.
                    int id = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast11952.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, id);
                    if (cacheService != null)
                    {
                        cacheService.startDownloadWithOptions(getCurrentUri(), false, true, pendingIntent);
                    } else
                    {
                        // Without a bound cache service, the same request is sent as a DOWNLOAD
                        // intent with AUTOPLAY true and the pending intent attached.
                        Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
                        downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    break;
                }
            }
            return true;

        // Download only: uses the bound service when available, otherwise a DOWNLOAD intent with
        // AUTOPLAY false.
        case 12:
            if (cacheService != null)
            {
                cacheService.startDownload(getCurrentUri(), false);
                return true;
            }
            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
            startService(intent);
            return true;

        // Cancel needs a bound cache service; without one nothing happens.
        case 13:
            if (cacheService != null)
                cacheService.cancelDownload(getCurrentUri());
            return true;

        case 19:
            if (cacheService != null)
            {
                cacheService.deleteCached(getCurrentUri());
                return true;
            }
            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
            startService(intent);
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11952_activity_title);
        // Inflates the episode controls into the stub; a null result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Play, pause and the buttons container are all registered for the same context menu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(startClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (themeId == -1)
            themeId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11952");
        // The restored index stays in trackIndex even though no playlist is loaded yet; onStart
        // shows that track once it has fetched the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent launchIntent = getIntent();
            if (launchIntent != null)
            {
                int idx = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11952_PlaylistManager.getCurrentPlaylist();
                showTrack(idx);
            }
        }
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        setVolumeControlStream(3);
        // -1 takes the tint from the theme until onToolbarSwatchReady supplies a swatch.
        applyColorTheme(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state; with no cache service
     * or playlist, only the header is set. A remote, uncached file gets download, cancel and
     * stream entries, plus pause and stop while this track plays. Other files get play, pause and
     * stop. Rewind is added when the bar is past 0, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo)
    {
        super.onCreateContextMenu(menu, view, menuinfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote() && !cacheService.isFileCached(getCurrentUri()))
        {
            if (showDownloadOptions && isDownloadable(getCurrentUri()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            boolean isStreamable = false;
            String uri = getCurrentUri();
            if (cacheService != null)
            {
                CacheStatus status = cacheService.getStatus(uri);
                // Streaming is offered unless the file is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED; QUEUED still allows it.
                isStreamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
            }
            if (isStreamable)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } else
        if (audioService == null)
        {
            // With no service bound, isPlayingCurrentTrack is false, so the condition is true
            // before audioService is dereferenced and play is always offered.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
        } else
        {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        // Reads the field without a lookup, so after onStop has cleared it, rewind is left out
        // until something fills the field again.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        if (cacheService.isFileCached(getCurrentUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items for later visibility
     * changes. Share is shown with its icon, or removed when showShareOption is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see this intent. The
     * playlist is replaced only when the manager has one, and a missing TRACK_INDEX keeps the
     * current track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
            return;
        setIntent(intent);
        Playlist listFromIntent = Podcast11952_PlaylistManager.getCurrentPlaylist();
        if (listFromIntent != null)
            playlist = listFromIntent;
        int idx = intent.getIntExtra("TRACK_INDEX", -1);
        if (idx != -1)
            showTrack(idx);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Preferences and share break out of the switch to startActivity; every other handled item
        // returns true itself.
        switch (item.getItemId())
        {
        case R.id.cancel_download:
            if (cacheService != null)
                cacheService.cancelDownload(getCurrentUri());
            return true;

        case R.id.delete:
            if (cacheService != null)
            {
                cacheService.deleteCached(getCurrentUri());
            } else
            {
                Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
                startService(deleteIntent);
            }
            return true;

        case R.id.download:
            if (cacheService != null)
            {
                cacheService.startDownload(getCurrentUri(), false);
            } else
            {
                Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        // Shows the playlist's current index. A toast appears when that index is -1 or when there
        // is no playlist.
        case R.id.goto_current_track:
        {
            int messageId;
            if (playlist != null)
            {
                int idx = playlist.getCurrentIndex();
                if (idx != -1)
                {
                    showTrack(idx);
                    return true;
                }
                messageId = R.string.no_current_track;
            } else
            {
                messageId = R.string.error_no_playlist;
            }
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return true;
        }

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        case R.id.rewind:
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null)
                {
                    AudioItem currItem = playlist.getCurrentItem();
                    if (currItem != null)
                        cacheService.setCacheSize(currItem.uri, 0);
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case R.id.share:
        {
            // Builds "title (details) uri", where details list artist, album and a formatted date
            // in that order, joined by ", ". Only the parts present appear, and a date that
            // DateParser cannot parse is left out. Example: title T, artist A, album B and no date
            // give "T (A, B) uri". Without a playlist the activity title is shared. The text is
            // wrapped in the listening_to string.
            String description = "";
            String shareText = getTitle().toString();
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    String title = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String date = audioItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;
                    if (hasArtist || hasAlbum || hasDate)
                    {
                        String details = (new StringBuilder()).append(title).append(" (").toString();
                        if (hasArtist)
                        {
                            details = (new StringBuilder()).append(details).append(artist).toString();
                            if (hasAlbum)
                                details = (new StringBuilder()).append(details).append(", ").append(album).toString();
                            if (hasDate)
                            {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null)
                                    details = (new StringBuilder()).append(details).append(", ").append(DateUtils.formatDateTime(this, trackDate.getTime(), 0x80010)).toString();
                            }
                        } else
                        if (hasAlbum)
                        {
                            details = (new StringBuilder()).append(details).append(album).toString();
                            if (hasDate)
                            {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null)
                                    details = (new StringBuilder()).append(details).append(", ").append(DateUtils.formatDateTime(this, trackDate.getTime(), 0x80010)).toString();
                            }
                        } else
                        if (hasDate)
                        {
                            Date trackDate = DateParser.parse(date);
                            if (trackDate != null)
                                details = (new StringBuilder()).append(details).append(DateUtils.formatDateTime(this, trackDate.getTime(), 0x80010)).toString();
                        }
                        title = (new StringBuilder()).append(details).append(")").toString();
                    }
                    String withSpace = (new StringBuilder()).append(title).append(" ").toString();
                    description = (new StringBuilder()).append(withSpace).append(audioItem.uri).toString();
                }
                shareText = description;
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                shareText
            }));
            break;
        }

        // Stop is sent only while the service holds this playlist.
        case R.id.stop:
            if (isPlaylistActive())
                startService(new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes all visibility each time the menu is prepared. The goto item appears when the
     * service holds this playlist and the playlist's current index is set and differs from the
     * shown track. The download items follow updateMenuItems, except that cancel also appears for
     * QUEUED and all three are hidden when showDownloadOptions is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currTrackIdx = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(samePlaylist && currTrackIdx != -1 && currTrackIdx != trackIndex);
            } else
            {
                gotoCurrentItem.setVisible(false);
            }
        if (showDownloadOptions && cacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadAvailable = audioItem != null && audioItem.isRemote() && !cacheService.isFileCached(uri);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadAvailable && isDownloadable(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadAvailable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isFileCached(getCurrentUri()));
        } else
        {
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
     * The index saved here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The playlist is fetched from Podcast11952_PlaylistManager only when none is held, so a
        // playlist adopted from the service survives a stop and restart.
        if (playlist == null)
            playlist = Podcast11952_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            int idx = -1;
            // A saved or earlier index takes precedence over the launch intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                idx = trackIndex;
                showTrack(idx);
            } else
            {
                Intent launchIntent = getIntent();
                if (launchIntent != null)
                {
                    idx = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1)
                        showTrack(idx);
                }
            }
        }
        // Read on every start, so a preference changed in PodcastPreferences applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAudioService starts it when the
        // user plays.
        if (!audioConnected && !audioBindPending)
        {
            audioBindPending = true;
            Intent bindIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, 1);
        }
        // The cache service is started as well as bound. If it is already bound, only the cache
        // file switch and preload are repeated.
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, 65);
        } else
        if (cacheBound && cacheService != null)
        {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11952_cache.dat");
        }
        // Registered with the local broadcast manager, so only broadcasts sent within this app
        // through LocalBroadcastManager reach these receivers. Each receiver is created when its
        // field is null and cleared in onStop.
        if (audioReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
        }
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Returns right after the view lookup while no service is bound; onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The cache is asked to save before cacheService is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        if (audioConnected)
        {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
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
        // Clearing these view references makes the next lookups fetch them again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A backgroundColor of -1 leaves the backgrounds untouched. The swatch theme, either -1 or a
     * color, is always passed to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTheme)
    {
        if (backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
            LinearLayout llayout = (LinearLayout)findViewById(R.id.episode_header);
            if (llayout != null)
                llayout.setBackgroundColor(swatchColor);
        }
        applyColorTheme(swatchTheme);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Bound to the pause button, and to the buttons container while playing.
     */
    final class PauseClickListener
        implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    final class PlayClickListener
        implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

}
