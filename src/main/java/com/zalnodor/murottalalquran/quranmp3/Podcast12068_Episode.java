/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. onStart loads the playlist from Podcast12068_PlaylistManager,
 * binds AudioService and AudioCacheService and registers three local broadcast receivers. onStop
 * saves the cache, unbinds both services and unregisters the receivers, so each service field can
 * be null at any moment and is checked before use. Clicks and menu picks become direct service
 * calls or startService intents, and the services report back through broadcasts that refresh the
 * status text, seek bar, download bar and menu items. trackIndex links all of this, because most
 * helpers reach the shown episode through getCurrentUrl.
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
 * Detail screen for one playlist entry. Its state sits in instance fields that are rebuilt or
 * rebound on every pass through onStart and onStop.
 */
public class Podcast12068_Episode extends AndromoActivity
{
    /** Whether the file download features are enabled. */
    private static boolean downloadFeatureEnabled = true;

    /** Decides whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Intent extra holding the zero-based index of the episode to show. onCreate, onNewIntent and
     * onStart read it with -1 as the "absent" default.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Context menu item IDs. onCreateContextMenu adds them and onContextItemSelected switches on
     * them, so each must stay distinct; an ID that matches none of them falls to the super class
     * in the default case.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
     * after a restart.
     */
    private static final String SAVED_TRACK_INDEX = "Track";

    /** Index of the parent podcast activity. */
    int podcastIndex = -1;

    /** Index of the currently loaded track. */
    private int trackIndex = -1;

    /** Whether the share menu item is enabled. */
    private boolean shareEnabled = true;

    /** The play mode used when the play button is pressed. */
    private PlayerType playbackMode = PlayerType.STREAM;

    /** Handler for scheduled UI operations. */
    private final Handler handler = new Handler();

    /** Action bar background color. */
    private int toolbarColor;

    /** Color applied to the playback controls and texts. */
    private int toolbarIconColor = 0xDFFFFFFF;

    /** Blink state of the current time text. */
    private boolean titleVisible;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** Listens to playback events from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Whether the audio service is currently bound. */
    private boolean audioServiceBound;

    /** Whether binding to the audio service has been requested. */
    private boolean audioBindRequested;

    /** Listens to progress events from the file downloader. */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Handles cache operations. */
    private AudioCacheService audioCacheService;

    /** Whether the cache service is currently bound. */
    private boolean cacheServiceBound;

    /** Whether binding to the cache service has been requested. */
    private boolean cacheBindRequested;

    /** Listens to broadcasts from the cache service. */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Handles advanced playback operations. */
    private AudioService audioService;

    /** The current playlist. */
    private Playlist playlist;

    /** The "Go to current track" menu item. */
    private MenuItem gotoCurrentTrackItem;

    /** The "Download" menu item. */
    private MenuItem downloadMenuItem;

    /** The "Cancel download" menu item. */
    private MenuItem cancelDownloadMenuItem;

    /** The "Delete" menu item. */
    private MenuItem deleteMenuItem;

    /** The download progress bar. */
    private ProgressBar downloadProgress;

    /** The seek bar for track position. */
    private SeekBar seekBar;

    /** Text view showing the current playback time. */
    private TextView timeCurrentView;

    /** Text view showing the total duration. */
    private TextView timeTotalView;

    /** Text view showing the playback/file status. */
    private TextView statusTextView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The view containing the playback buttons. */
    private View buttonsView;

    /** Playback click listener. */
    private PlayClickListener playClickListener = new PlayClickListener();

    /** Pause click listener. */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns the seek bar widget, or null if the widget cannot be found.
     */
    private SeekBar getSeekBar()
    {
        // Looks the view up only once. After onStop has nulled the field, the next call finds it
        // again.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Checks file cache status
     *
     * @param fileName The name of the file
     * @param defaultValue Default status if the actual status can't be found
     * @return The cache status for the file
     */
    private CacheStatus resolveStatus(String fileName, CacheStatus defaultValue)
    {
        // Starting at NONE lets an unbound cache service fall through to defaultValue, the same
        // way a NONE status does.
        CacheStatus status = CacheStatus.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fileName);
        }

        // NONE counts as "status unknown". For example, while playback runs and the cache reports
        // NONE, syncWithService passes PLAYING as the default and so shows the PLAYING label
        // instead.
        if (status != CacheStatus.NONE)
        {
            return status;
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Applies a color to the playback controls and the common text views
     *
     * @param backgroundColor The color to apply, or -1 to use the color of the toolbar theme
     */
    private void applyToolbarColor(int backgroundColor)
    {
        // -1 is the sentinel for "take the color from the theme". toolbarIconColor only changes if
        // the toolbar_theme attribute resolves to a non-zero resource. Otherwise the previous icon
        // color stays and is re-applied to the views below.
        if (backgroundColor == -1)
        {
            // Get the color from the theme style if not custom
            int attrResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (attrResource != 0)
            {
                backgroundColor = ThemeUtils.getThemeColor(this, attrResource);
                toolbarIconColor = backgroundColor;
            }
        }
        else
        {
            toolbarIconColor = backgroundColor;
        }

        // Each control and text view may be missing from the inflated layout, so each is looked up
        // and null-checked on its own. SRC_IN paints the icon's shape in the solid color.
        ImageView playBtn = (ImageView) findViewById(R.id.play);

        if (playBtn != null)
        {
            playBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);

        if (pauseBtn != null)
        {
            pauseBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(toolbarIconColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
        {
            statusText.setTextColor(toolbarIconColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
        {
            timeTotal.setTextColor(toolbarIconColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackText != null)
        {
            trackText.setTextColor(toolbarIconColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);

        if (dateText != null)
        {
            dateText.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Bind to the audio service if necessary then start playback.
     */
    private void startAudioService(Intent intent)
    {
        // startService runs first, so the service is started as well as bound and does not depend
        // only on this activity's binding. Without a binding a bind is requested. With one already
        // in place no onServiceConnected will follow, so the seek bar is refreshed here directly.
        startService(intent);

        if (!audioServiceBound)
        {
            // Set before bindService, so an onStart that runs before the connection callback does
            // not request a second binding.
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Used to add menu items if they don't already exist.
     *
     * @param menu The context menu
     * @param id The menu item ID
     * @param stringId The string resource ID for the item title
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringId)
    {
        // findItem guards against the same ID being added twice while one context menu is being
        // built. Each branch of onCreateContextMenu adds its entries independently, and some of
        // them can add the same entry.
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * Utility method to set the status text for a particular cache status
     * @param cacheStatus The cache status to display
     */
    private void setStatusText(CacheStatus cacheStatus)
    {
        // Shares the lazy lookup and the onStop reset with setStatusMessage, since both methods
        // write to the same view.
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            // STOPPED and READY clear the text. Every other status shows the label that
            // CacheStatus.getLabel gives for this context.
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
            {
                statusTextView.setText("");
            }
            else
            {
                statusTextView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Updates the download progress bar
     *
     * @param progress The downloaded amount
     * @param max The total amount
     */
    private void showDownloadProgress(int progress, int max)
    {
        // Lazy lookup shared with hideDownloadProgress through the downloadProgress field.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar shows only while the download is incomplete. With progress 500 and max 1000
            // it is visible; at 1000 of 1000 it hides. With 0 of 0 it also hides, because 0 < 0 is
            // false.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts playing the current track, streaming or downloading it as the play mode requires.
     */
    private void startPlayback(PlayerType playMode)
    {
        // Without a playlist, or with a trackIndex the playlist rejects, nothing is started and no
        // message is shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        AudioItem audioItem;
        Intent intent;
        int seekTo;
        CacheStatus cacheStatus;

        // When bound, the service gets this playlist, player type 2 and active mode before any
        // PLAY intent is sent. AudioServiceReceiver and onServiceConnected only treat playback
        // with player type 2 as belonging to this kind of screen.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        audioItem = playlist.getItem(trackIndex);

        if (audioItem != null)
        {
            // Local files and bundled tracks are played directly, with no cache lookup and no
            // regard to the play mode.
            if (audioItem.isLocalFile() || audioItem.isAsset())
            {
                // The PLAY intent carries the track index, player type 2 and the seek bar position
                // as SEEK_TO. Playback therefore starts where the bar stands, and the same
                // position is stored in the cache service for the item's URI.
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                seekTo = getSeekProgress();
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);

                if (audioCacheService != null)
                {
                    audioCacheService.setCacheSize(audioItem.uri, seekTo);
                }

                // Before the service reports any state, the label is set to PLAYING right away.
                // The STATE_CHANGED broadcasts later replace it with the real state.
                setStatusText(CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else
            {
                // Items that are neither local nor bundled are only handled when downloadable and
                // not stream-only. Any other item does nothing.
                if (!audioItem.isLiveStream() && audioItem.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        // Check whether the downloaded file is still on the device
                        if (audioCacheService.isFileCached(audioItem.uri))
                        {
                            // Downloaded file is available
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            seekTo = getSeekProgress();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);

                            audioCacheService.setCacheSize(audioItem.uri, seekTo);
                            // The label after starting reads STREAMING only when the service is
                            // already on this URL and streaming; in every other case it reads
                            // PLAYING. The check uses the service's current item as it is before
                            // this PLAY intent is handled.
                            cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            setStatusText(cacheStatus);
                            startAudioService(intent);
                        }
                        else
                        {
                            // Downloaded file is missing, stream it in stream mode
                            if (playMode == PlayerType.STREAM)
                            {
                                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                seekTo = getSeekProgress();
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);

                                audioCacheService.setCacheSize(audioItem.uri, seekTo);
                                // This mirrors the cached case: the label reads PLAYING only when
                                // the service is already on this URL and playing a local file, and
                                // STREAMING otherwise.
                                cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                                setStatusText(cacheStatus);
                                startAudioService(intent);
                            }
                            else
                            {
                                // Streaming mode is not enabled so try downloading the file
                                if (canDownload(audioItem.uri))
                                {
                                    String audioUrl = audioItem.uri;

                                    if (audioUrl != null && audioUrl.length() > 0)
                                    {
                                        if (StorageUtils.isStorageAvailable())
                                        {
                                            // The seek position is saved before the download is
                                            // requested, so the stored position matches the seek
                                            // bar at this moment.
                                            audioCacheService.setCacheSize(audioItem.uri, getSeekProgress());

                                            // The second argument is true on this path and false
                                            // from the Download menu entries. A false result means
                                            // the download could not be started and is shown as a
                                            // toast.
                                            boolean result = audioCacheService.startDownload(audioUrl, true);

                                            if (!result)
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
                        }
                    }
                    else
                    {
                        // A remote item with no bound cache service cannot be checked for a cached
                        // copy, so the user only sees a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Update the play and pause buttons based on whether audio is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The three views are looked up lazily and then kept. onStop does not clear them, unlike
        // the seek bar and status text.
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
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            // The whole button area changes its action with the state: a tap pauses while playing
            // and plays otherwise. The play and pause buttons themselves keep the listeners
            // onCreate gave them.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            // Exactly one of the two buttons is visible at a time, chosen by the same playing
            // flag.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether a file can be downloaded
     *
     * @return True if the file can be downloaded
     */
    private boolean canDownload(String audioUrl)
    {
        // Without a bound cache service, nothing counts as downloadable.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(audioUrl);

        // A download is refused only while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
        // Any other status, such as NONE, STOPPED, CANCELLED or ERROR, allows a new download.
        return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
    }

    /**
     * Loads and displays the specified track from the playlist
     *
     * @param index The zero-based track number
     */
    private void showTrack(int index)
    {
        // With a null playlist, or an index that yields no item, the screen and trackIndex stay as
        // they were. That is why callers can pass -1 or a stale index safely.
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                // trackIndex must be assigned before the helpers below run, because getCurrentUrl,
                // updateMenuItems, restoreProgress and syncWithService all read the item through
                // it.
                trackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";

                // A date that DateParser can parse is shown relative to now, at minute resolution
                // with abbreviated units and months. An unparseable date is shown exactly as
                // stored, and an empty or null date leaves the text empty, which hides the view.
                if (audioItem.date != null && audioItem.date.length() > 0)
                {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();

                    if (parsedDate != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = audioItem.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);

                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                // The x_of_y string is one-based: index 0 in a 12-item playlist is shown as "1 of
                // 12". trackIndex was just set from a valid item, so the else branch is not
                // reached from this method.
                if (trackIndex != -1 && playlist != null)
                {
                    String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackTextView != null)
                    {
                        trackTextView.setText(s);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackTextView != null)
                    {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);

                if (date != null && date.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(date);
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
                    // A null description is replaced by the no_description string, so the view
                    // never shows blank text for a missing description.
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);

                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // artist is an empty literal here, so the test below is false and the else branch
                // hides the artist heading, divider and text for every episode.
                String artist = "";

                if ((artist != null) && (artist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status label for the new URL. Nothing changes while the cache
                // service is unbound.
                updateStatus(audioItem.uri);

                // Hide download progress if necessary
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // The item's duration is in seconds and the seek bar works in milliseconds, so 245
                // seconds gives a max of 245000. If the duration is zero or unknown, the max and
                // total time keep their previous values until updateSeekBar reads the real
                // duration from the service.
                if (audioItem.duration > 0)
                {
                    setTimeTotal(TimeFormatter.formatDuration(audioItem.duration));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Puts the seek bar at the position saved for this URL, if it is positive.
                // syncWithService below may then replace it with the live position when the
                // service is on this track.
                restoreProgress(audioItem.uri);

                // Show the "Goto current track" menu item if necessary
                updateGotoCurrentTrackMenu();
                updateMenuItems();

                // Update the seek bar, play/pause buttons and status from the playback state
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, podcastIndex)).append(")");
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here. QUEUED does not, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String audioUrl)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        return audioCacheService.getStatus(audioUrl) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with trackIndex. It does not look at the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks whether a file is currently queued or downloading
     *
     * @return True if the file is currently queued or downloading
     */
    private boolean isQueuedOrDownloading(String audioUrl)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(audioUrl);

        // Both states mean a transfer is pending or running. The context menu and
        // onPrepareOptionsMenu use this to decide whether Cancel download appears.
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also have trackIndex as its current index.
     * It says nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Checks whether a file is the one currently being played (not necessarily playing)
     *
     * @return True if the file URL matches the URL of the current audio item
     */
    private boolean isCurrentFile(String soundUrl)
    {
        // An empty URL never matches. A broadcast with an empty file therefore cannot match the
        // empty string that getCurrentUrl returns when no item is shown.
        return soundUrl != null && soundUrl.length() > 0 && soundUrl.equals(getCurrentUrl());
    }

    private CacheStatus getCacheStatus(String soundUrl)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(soundUrl);
        }

        // NONE when unbound, which showTrack treats as "not downloading".
        return CacheStatus.NONE;
    }

    private void pausePlayback()
    {
        // Pauses only when the service is on this playlist and this track; any other case does
        // nothing. The cache status is set to PAUSED before the PAUSE intent goes out.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }

            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);

            startService(serviceIntent);
        }
    }

    private int getSeekProgress()
    {
        // 0 when there is no seek bar. The value becomes SEEK_TO for PLAY intents and the position
        // stored through setCacheSize.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Both analytics overrides return fixed values. The title comes from the activity title string
     * resource.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12068_activity_title);
    }

    /**
     * Unlike setStatusText, this writes free text such as buffering, byte progress or error
     * messages.
     */
    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    private String getCurrentUrl()
    {
        // Returns an empty string, not null, when there is no playlist or no item at trackIndex.
        // Receivers call equals on the broadcast URI, and isCurrentFile rejects the empty string.
        String soundUrl = "";

        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                soundUrl = audioItem.uri;
            }
        }

        return soundUrl;
    }

    private void updateStatus(String soundUrl)
    {
        // Leaves the text unchanged while the cache service is unbound.
        if (audioCacheService != null)
        {
            setStatusText(audioCacheService.getStatus(soundUrl));
        }
    }

    /**
     * Hides the download progress bar
     */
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

    /**
     * Restores the track position that was saved in the cache
     *
     * @param soundUrl The URL or filename of the audio file
     */
    private void restoreProgress(String soundUrl)
    {
        if (audioCacheService != null)
        {
            // The value returned by getCacheIndex is used as a seek position in milliseconds. Zero
            // or less leaves the seek bar and time text as they were.
            int cacheSize = audioCacheService.getCacheIndex(soundUrl);

            if (cacheSize > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(cacheSize);
                    setTimeCurrent(TimeFormatter.formatTime(cacheSize));
                }
            }
        }
    }

    private void updateGotoCurrentTrackMenu()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            // Visible only when the service is bound, a track is shown, the service holds this
            // playlist and the playlist's current index differs from trackIndex. The menu is
            // invalidated only when visibility actually flips.
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            if (currentlyVisible != shouldBeVisible)
            {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Displays the total playback time
     *
     * @param totalTime The formatted time text
     */
    private void setTimeTotal(String totalTime)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Enables/disables the download/cancel download/delete menu items
     */
    private void updateMenuItems()
    {
        // Recomputes visibility of the three file items and rebuilds the options menu once, and
        // only if at least one of them changed.
        if (audioCacheService != null && playlist != null)
        {
            boolean downloadable;
            String soundUrl = getCurrentUrl();
            boolean downloadShouldChange = false;
            boolean deleteShouldChange = false;

            AudioItem audioItem = playlist.getItem(trackIndex);
            // A file already cached is never "downloadable", so download and cancel follow from
            // this flag.
            downloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isFileCached(soundUrl);

            if (downloadMenuItem != null)
            {
                boolean previouslyEnabled = downloadMenuItem.isVisible();
                // Download is shown for a remote, uncached item whose status canDownload accepts.
                boolean shouldBeEnabled = downloadable && canDownload(soundUrl);

                if (previouslyEnabled != shouldBeEnabled)
                {
                    downloadMenuItem.setVisible(shouldBeEnabled);
                    downloadShouldChange = true;
                }
            }

            if (cancelDownloadMenuItem != null)
            {
                boolean previouslyEnabled = cancelDownloadMenuItem.isVisible();
                // Here Cancel download follows isDownloading, so a QUEUED file hides it.
                // onPrepareOptionsMenu uses isQueuedOrDownloading and shows it for QUEUED too, so
                // the result depends on which method ran last.
                boolean shouldBeEnabled = downloadable && isDownloading(soundUrl);

                if (previouslyEnabled != shouldBeEnabled)
                {
                    cancelDownloadMenuItem.setVisible(shouldBeEnabled);
                    downloadShouldChange = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean previouslyEnabled = deleteMenuItem.isVisible();
                // Delete depends only on a cached copy existing, whatever the item's type.
                boolean shouldBeEnabled = audioCacheService.isFileCached(getCurrentUrl());

                if (previouslyEnabled != shouldBeEnabled)
                {
                    deleteMenuItem.setVisible(shouldBeEnabled);
                    deleteShouldChange = true;
                }
            }

            if (downloadShouldChange || deleteShouldChange)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // Without a cache service or playlist, all three items are hidden, and the menu is
            // invalidated only if one of them had been visible.
            boolean shouldInvalidateOptionsMenu = false;

            if (downloadMenuItem != null && downloadMenuItem.isVisible())
            {
                downloadMenuItem.setVisible(false);
                shouldInvalidateOptionsMenu = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
            {
                cancelDownloadMenuItem.setVisible(false);
                shouldInvalidateOptionsMenu = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                deleteMenuItem.setVisible(false);
                shouldInvalidateOptionsMenu = true;
            }

            if (shouldInvalidateOptionsMenu)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Displays the current playback time
     *
     * @param currentTime The formatted time text
     */
    private void setTimeCurrent(String currentTime)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Brings the buttons, blink, seek bar and status in line with the bound service. Does nothing
     * while unbound.
     */
    private void syncWithService()
    {
        if (audioService != null)
        {
            // When the service is on another playlist or track, this screen shows Play, stops
            // blinking and leaves the seek bar and status as they are.
            if (!isPlayingCurrentTrack())
            {
                updatePlayPauseButtons(false);
                stopProgressBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            // Playing refreshes the seek bar and status, using PLAYING as the default. Paused
            // stops blinking. Stopped resets to 0:00 and blinks. Preparing blinks and shows
            // buffering for a remote item that is not cached. The STATE_CHANGED branch of
            // AudioServiceReceiver repeats this mapping.
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startProgressBlink();

                CacheStatus cacheStatus = resolveStatus(getCurrentUrl(), CacheStatus.PLAYING);
                setStatusText(cacheStatus);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopProgressBlink();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startProgressBlink();

                CacheStatus cacheStatus = resolveStatus(getCurrentUrl(), CacheStatus.STOPPED);
                setStatusText(cacheStatus);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startProgressBlink();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            // An unbound cache service counts as "not cached", so a remote item
                            // shows buffering in that case too.
                            if (audioCacheService == null || !audioCacheService.isFileCached(audioItem.uri))
                            {
                               setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the playback time
     */
    private void resetProgress()
    {
        // The same lazy lookup as getSeekBar, written out inline.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        // Uses the fixed "0:00" text rather than TimeFormatter, as the other reset paths in this
        // file do.
        setTimeCurrent("0:00");
    }

    /**
     * Sets the initial state of the seek bar, and creates a listener for tracking changes to it.
     */
    private void updateSeekBar()
    {
        // Unlike getSeekBar, this always looks the view up again, so a new layout instance is
        // picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

            // The live position and duration are used only when the service has the media prepared
            // and is on this track. Otherwise the position saved for the item is shown.
            if (audioService.isPrepared() && sameTrack)
            {
                // The seek bar max is the length of the track in milliseconds
                seekBar.setMax(audioService.getDuration());
                // Zero and negative positions are both shown as 0:00.
                int position = audioService.getPosition();

                if (position > 0)
                {
                   seekBar.setProgress(position);
                   setTimeCurrent(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                // The total time is taken from the service, in the same millisecond units as the
                // position, and replaces the seconds-based total that showTrack set.
                int duration = audioService.getDuration();

                if (duration > 0)
                {
                    setTimeTotal(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTimeTotal("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Starts the once-per-second progressUpdater loop, which re-posts itself while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // When the service is not on this track, the seek bar shows the saved position, or
                // 0 if there is none. Without a cache service or item, only the bar is reset and
                // the time text is left alone.
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && audioItem != null)
                {
                    int cacheSize = audioCacheService.getCacheIndex(audioItem.uri);

                    if (cacheSize > 0)
                    {
                        seekBar.setProgress(cacheSize);
                        setTimeCurrent(TimeFormatter.formatTime(cacheSize));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every call. It captures no local values, so
            // replacing it changes nothing in its behavior.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Update the progress bar as the user seeks through the track
                    if (fromUser && audioService != null)
                    {
                        boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

                        if (sameTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null)
                        {
                            audioCacheService.setCacheSize(getCurrentUrl(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons show Pause only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Update the progress bar during playback.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // It runs while playing or paused but re-posts only while playing, so a pause ends the
            // loop until updateSeekBar starts it again.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;

                // If the service has moved to another track, the bar is left untouched, but the
                // loop keeps going while playback continues.
                if (sameTrack)
                {
                    // Update the seek bar and current time
                    int position = audioService.getPosition();

                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12068_activity_title);

        // The stub is replaced by the episode_controls layout. With NO_ID as the inflated ID, the
        // inflated root keeps whatever ID its layout gives it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            if (inflated == null)
            {
                // Hide the music control bar
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and the button area makes a long press open
            // onCreateContextMenu. A short press goes to the click listeners.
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
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looks up the position of the podcast list activity by its class name, once per instance.
        if (podcastIndex == -1)
        {
            podcastIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast12068");
        }

        // The saved index is restored here. When no playlist is held yet, showTrack is left to
        // onStart, which shows trackIndex because it is no longer -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX);

            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        // Runs only when a playlist is already held and no track is chosen; it takes the index
        // from the launching intent.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                playlist = Podcast12068_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme color. onToolbarSwatchReady later applies the swatch colors when
        // they arrive.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Builds a play PendingIntent for this track with a fresh request code from
            // RequestCodes.next. Different request codes keep the PendingIntents distinct, and the
            // one built here goes to the cache service as the autoplay action for when the
            // download finishes.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        int requestCode = RequestCodes.next();

                        PendingIntent playBroadcast = Podcast12068.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // Submit download request
                            audioCacheService.startDownloadWithOptions(getCurrentUrl(), false, true, playBroadcast);
                        }
                        else
                        {
                            // Fallback while unbound: the same request is sent as a DOWNLOAD
                            // intent, and startService creates the cache service if it is not
                            // running.
                            Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playBroadcast);

                            startService(downloadIntent);
                        }

                        // This break leads to the analytics call after the switch. The
                        // missing-item path returns true directly instead.
                        break;
                    }
                }

                return true;
            }

            // A plain download without autoplay. The same logic is repeated for the Download
            // options item.
            case CONTEXT_MENU_DOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                // Cancel works only while bound. There is no intent fallback here.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }

            case CONTEXT_MENU_STREAM:
            {
                // Stream always passes STREAM, while Play passes the configured playbackMode. Both
                // end through break.
                startPlayback(PlayerType.STREAM);

                break;
            }

            case CONTEXT_MENU_PLAY:
            {
                startPlayback(playbackMode);

                break;
            }

            case CONTEXT_MENU_PAUSE:
            {
                // The same check as inside pausePlayback, so it is evaluated twice.
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }

                return true;
            }

            case CONTEXT_MENU_STOP:
            {
                // Stop is sent only when the service holds this playlist, whatever track it is
                // playing.
                if (isPlaylistActive())
                {
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);

                    startService(serviceIntent);
                }

                return true;
            }

            case CONTEXT_MENU_REWIND:
            {
                if (isPlaylistActive())
                {
                    // isPlaylistActive guarantees audioService is non-null here. The saved
                    // position is reset for the playlist's current item, which may be a different
                    // track from trackIndex. The seek bar is reset only when the service is on
                    // this track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }

                return true;
            }

            case CONTEXT_MENU_DELETE:
            {
                // Delete goes through the bound service when there is one. Otherwise a DELETE
                // intent is sent with the current URL.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(getCurrentUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());

                    startService(deleteIntent);
                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only through the break statements: Download and play with an item, Stream and
        // Play. Every other case returns from inside the switch.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Attached to the play button and, while not playing, to the whole button area. A click starts
     * playback in the configured mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button and, while playing, to the button area. pausePlayback ignores
     * clicks when the service is on another track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // After the super call a null menu adds nothing further.
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist, only the header title is set and no entries
        // are added.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // "Downloadable" means remote and not yet cached. Cached remote items and local items
            // go to the else branch with Play, Pause and Stop.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentUrl());

            if (downloadable)
            {
                // Show different menu based on whether the item is downloadable and whether the file has already been downloaded
                if (downloadFeatureEnabled && canDownload(getCurrentUrl()))
                {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl()))
                {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Show the "Stream" option if it's not already streaming
                String soundUrl = getCurrentUrl();
                boolean showStreamOption = false;

                if (audioCacheService != null)
                {
                    CacheStatus status = audioCacheService.getStatus(soundUrl);

                    // Stream is offered for any status except STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING and PAUSED. That includes NONE, QUEUED, STOPPED, CANCELLED and
                    // ERROR.
                    showStreamOption = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                }

                if (showStreamOption)
                {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is true only with a non-null audioService, so the
                // isPlaying call after && runs only when the service is bound.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Stop appears while this track is playing or paused on the service.
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Not downloadable
                if (audioService == null)
                {
                    // audioService is null inside this branch, so isPlayingCurrentTrack returns
                    // false, the condition is true, and Play is always added. The isPlaying call
                    // is never reached.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // The service is bound
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears whenever the seek bar is past 0, even when the service is not on this
            // track.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Show delete option if the downloaded file is available locally
            if (audioCacheService.isFileCached(getCurrentUrl()))
            {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflates the episode options menu and keeps references to the four items that other
        // methods toggle.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept for updateMenuItems, updateGotoCurrentTrackMenu and onPrepareOptionsMenu. Before
        // this method runs they are null, and those methods skip them.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon. Otherwise it is removed from the menu.
        if (shareEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // intent instead of the original.
            setIntent(intent);

            Playlist currentPlaylist = Podcast12068_PlaylistManager.getCurrentPlaylist();

            // The manager's current playlist replaces this one only if it is non-null. A -1 index
            // keeps the track on screen.
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            if (index != -1)
            {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;

        switch (item.getItemId())
        {
            // Only preferences and share set an intent and break. startActivity after the switch
            // launches it.
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);

                break;
            }

            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // -1 means the playlist has no current track, which is reported with a toast.
                    int index = playlist.getCurrentIndex();

                    if (index != -1)
                    {
                        showTrack(index);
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

                return true;
            }

            case R.id.share:
            {
                // Builds the shared text as the title, optional details in parentheses, then the
                // URI. With artist "A" and album "B" and no date, the text is "T (A, B) uri". With
                // only a date, the text is "T (" plus the formatted date plus ") uri". An
                // unparseable date adds nothing for the date.
                String soundInfo = "";
                String soundTitle = getTitle().toString();
                AudioItem audioItem;

                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);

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
                            title += " (";

                            if (hasArtist)
                            {
                                title += artist;

                                if (hasAlbum)
                                {
                                    title += ", " + album;
                                }

                                if (hasDate)
                                {
                                    Date parsed = DateParser.parse(date);

                                    if (parsed != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                title += album;

                                if (hasDate)
                                {
                                    Date parsed = DateParser.parse(date);

                                    if (parsed != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            // This block runs whenever a date exists. If an artist or album
                            // already added the date with a leading comma, the same formatted date
                            // is appended again here, with no separator.
                            if (hasDate)
                            {
                                Date parsed = DateParser.parse(date);

                                if (parsed != null)
                                {
                                    title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        soundInfo = title + " " + audioItem.uri;
                    }
                }
                else
                {
                    // With no playlist, the activity title is shared instead. A playlist without
                    // an item at trackIndex leaves soundInfo empty.
                    soundInfo = soundTitle;
                }

                // A plain-text ACTION_SEND intent whose text is the listening_to string filled
                // with soundInfo.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, soundInfo));

                break;
            }

            case R.id.stop:
            {
                if (isPlaylistActive())
                {
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);

                    startService(serviceIntent);
                }

                return true;
            }

            case R.id.rewind:
            {
                // Same rewind steps as the context menu entry, with the same non-null guarantee
                // from isPlaylistActive.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }

                return true;
            }

            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;
            }

            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(getCurrentUrl());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());

                    startService(deleteIntent);
                }

                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        startActivity(intent);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            // Go to current track is shown when the service holds this playlist and the playlist
            // has a current index other than trackIndex. Without a playlist or service it is
            // hidden.
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The file items are hidden altogether when the download feature is off, the cache service
        // is unbound or there is no playlist.
        if (downloadFeatureEnabled && audioCacheService != null && playlist != null)
        {
            String soundUrl = getCurrentUrl();
            boolean downloadable;

            AudioItem audioItem = playlist.getItem(trackIndex);
            downloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isFileCached(soundUrl);

            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(downloadable && canDownload(soundUrl));
            }

            if (cancelDownloadMenuItem != null)
            {
                // Uses isQueuedOrDownloading, so a queued file also offers Cancel download here.
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(soundUrl));
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(audioCacheService.isFileCached(getCurrentUrl()));
            }
        }
        else
        {
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Written after the super call. onCreate reads it back under the same key.
        bundle.putInt(SAVED_TRACK_INDEX, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onBackPressed()
    {
        // Remove current activity from the history
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor)
    {
        // -1 means no swatch. The backgrounds keep their colors, but the title text color is still
        // applied below, where -1 again selects the theme color.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout playlistHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (playlistHeader != null)
            {
                playlistHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Tints the controls and texts with the title text color, so they stay readable on the
        // swatch background.
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The manager is asked only when no playlist is held, so a playlist taken from onNewIntent
        // or from the service connection is kept.
        if (playlist == null)
        {
            playlist = Podcast12068_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A known track is shown again, which refreshes its status after a return. Otherwise
            // the launching intent's index is used.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                // Load the track index from the start intent
                Intent intent = getIntent();

                if (intent != null)
                {
                    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Read again on every start, so a change made in PodcastPreferences applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
                getApplicationContext(), AudioService.class);

            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

            // Bind to the service if a player is not already bound
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound && !cacheBindRequested)
        {
            // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
            // bound, the same two file calls that onServiceConnected makes are repeated here
            // directly.
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(cacheServiceIntent);

            bindService(cacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12068_cache.dat");
        }

        // Each receiver is created only when its field is null. onStop unregisters them and clears
        // the fields, so every start registers a fresh set.
        if (audioServiceReceiver == null)
        {
            // Receive playback events (filtered by category and action)
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            // Receive progress events
            IntentFilter progressFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            progressFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            progressFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            progressFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            progressFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, progressFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            // Receive cache events (filtered by category and action)
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Right after a bind request audioService is still null, so this call only looks up the
        // seek bar. onServiceConnected calls updateSeekBar again once the service is available.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save is requested first, while audioCacheService still holds the bound service,
        // because the unbinding below sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound)
        {
            // Unbinds and resets both flags together, so the next onStart requests a new binding.
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            unbindService(audioCacheServiceConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next start finds the views again through the lazy lookups.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Handles playback broadcasts from AudioService through the local broadcast manager, from
     * registration in onStart until onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Playback state changed
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // A broadcast counts as this track only when its player type is 2, it carries an
                // item, the playlist's current index equals trackIndex and that item matches the
                // playlist's current item.
                boolean sameTrack = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());

                if (sameTrack)
                {
                    // valueOf needs stateName to be the exact name of a PlaybackState constant.
                    // Any other string throws IllegalArgumentException, and a null name throws
                    // NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startProgressBlink();

                        String soundUrl = getCurrentUrl();
                        CacheStatus cacheStatus = resolveStatus(soundUrl, CacheStatus.PLAYING);
                        setStatusText(cacheStatus);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopProgressBlink();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startProgressBlink();

                        String soundUrl = getCurrentUrl();
                        CacheStatus cacheStatus = resolveStatus(soundUrl, CacheStatus.STOPPED);
                        setStatusText(cacheStatus);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startProgressBlink();

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                if (audioItem.isRemote())
                                {
                                    if (audioCacheService == null || !audioCacheService.isFileCached(audioItem.uri))
                                    {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Go to current track is refreshed only when a Playing state arrives.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateGotoCurrentTrackMenu();
                    }
                }
                else
                {
                    // A state change for another track or player resets this screen to 0:00, shows
                    // Play and starts the blink.
                    resetProgress();

                    updatePlayPauseButtons(false);
                    startProgressBlink();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                // Positions for the shown URL move the seek bar and are stored under the URL, so
                // restoreProgress can return to them later.
                if (isCurrentFile(url))
                {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setCacheSize(url, position);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service's track changes when it holds this playlist. A missing index
                // arrives as -1, and showTrack then leaves the screen unchanged.
                int newIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);

                if (newIndex != trackIndex && isPlaylistActive())
                {
                    showTrack(newIndex);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                // ERROR is shown only while bound. This receiver stays registered while unbound,
                // until onStop.
                if (audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and the service is read from its
            // serviceReference. If that lookup gives null, nothing else happens and
            // audioServiceBound stays false.
            ServiceBinder audioBinder = (ServiceBinder) binder;

            audioService = (AudioService) audioBinder.serviceReference.get();

            if (audioService != null)
            {
                audioServiceBound = true;
                updateSeekBar();

                if (playlist != null)
                {
                    Playlist otherPlaylist = audioService.getPlaylist();

                    // Which playlist wins: if the service's playlist is null or empty, it receives
                    // this one. If it is the same playlist, this screen takes the service's
                    // instance. If it differs and the service is idle, it is replaced. If it
                    // differs and the service is Preparing, Playing or Paused, it is left alone.
                    if (otherPlaylist != null && otherPlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(otherPlaylist))
                        {
                            // Same playlist so retrieve the playlist
                            playlist = otherPlaylist;
                        }
                        else if (otherPlaylist.state != AudioService.PlaybackState.Preparing
                            && otherPlaylist.state != AudioService.PlaybackState.Playing
                            && otherPlaylist.state != AudioService.PlaybackState.Paused)
                        {
                            // Only initialize if playback is not about to start
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt because Go to current track depends on the
                    // service being bound.
                    supportInvalidateOptionsMenu();

                    // Check whether this track is currently paused
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopProgressBlink();
                        }
                    }
                }
                else
                {
                    // Switch to the track loaded by the audio service if the expected activity is loaded
                    Playlist serviceList = audioService.getPlaylist();

                    // With no playlist of its own, this screen takes the service's playlist only
                    // when it is non-empty, has player type 2 and names this activity's class. It
                    // then shows the service's current track.
                    if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String activityName = Podcast12068_Episode.this.getClass().getName();

                        // Loaded activity needs to match the activity saved with the playlist
                        if (activityName.equals(serviceList.activityClassName) || activityName.contains(serviceList.activityName))
                        {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // audioBindRequested is not cleared here, so onStart does not bind again until onStop
            // has reset it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Used to receive status updates from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each branch acts only when the broadcast's URI or file equals getCurrentUrl.
            // Broadcasts about other episodes are ignored.
            String action = intent.getAction();

            // A new file has been loaded
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");

                if (filename != null)
                {
                    // Accepts LOADED for either of the two cache file names that the connection
                    // passes to switchFile and preloadFile.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast12068_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            // A download has started
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    updateMenuItems();
                }
            }
            // A file has been downloaded or is already in the cache
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);

                    // The cached copy is marked DOWNLOADED. The current position is stored along
                    // with it only when the service is on this track.
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 marks that the service is not on this track, so only the status is
                        // stored, without a position.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

                        if (position != -1)
                        {
                            audioCacheService.setItemState(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            // A file has been deleted
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    // The deleted message stays for 4500 ms. Then the status is set from the
                    // playback state (playing or paused), or from the cache status, and the menu
                    // items are refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Reset the status text after a brief interval
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // Check which state the playback service is in and update the status text accordingly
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
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast12068_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            // A download has been cancelled
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            // An error occurred while downloading a file
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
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
            // The status of the specified file has changed
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl()))
                {
                    String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");

                    if (statusName != null)
                    {
                        // The same valueOf rule applies: statusName must be the exact name of a
                        // CacheStatus constant.
                        CacheStatus cacheStatus = CacheStatus.valueOf(statusName);

                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns downloader progress, cancel and error broadcasts for the shown URL into status text,
     * progress bar and menu updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A file is being downloaded
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, both the byte text and the bar are updated. With a total
                    // of 0 or less, only a byte count is shown and the bar is left unchanged.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values, so both byte counts pass through
                        // TimeFormatter.toProgressUnits first.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int maxSize = TimeFormatter.toProgressUnits(totalBytes);
                        showDownloadProgress(progress, maxSize);
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatByteCount(context,
                                progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            // A download has been cancelled
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                // A cancel sets the CANCELLED label and hides the bar. An error below does the
                // same with its message.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            // An error occurred while downloading a file
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                    // A non-empty error message is shown through the error_message format.
                    // Otherwise the ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Connection to the cache service.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;

            // Holds the service through the binder's reference and marks the connection as bound
            // before the null check.
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // Selects audio_cache.dat and preloads Podcast12068_cache.dat, the two names the
                // LOADED branch of AudioCacheServiceReceiver accepts.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12068_cache.dat");

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        updateStatus(audioItem.uri);

                        boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

                        // The saved position is restored only when the service is not on this
                        // track. When it is, updateSeekBar shows the live position instead.
                        if (!isCurrentTrack)
                        {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Both fields are reset, but cacheBindRequested stays set until onStop clears it.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The runnable toggles the visibility of the time text through titleVisible. How often it runs
     * depends on BlinkTimer. A time view that has not been looked up yet is skipped.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
     {
         public void run()
         {
             if (timeCurrentView != null)
             {
                 timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                 titleVisible = !titleVisible;
             }
         }
     });

    private void stopProgressBlink()
    {
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
    }

    /**
     * Starts only once the time view has been looked up. It makes the view visible at the start,
     * so blinking begins from the shown state.
     */
    private void startProgressBlink()
    {
        if (progressBlinker != null)
        {
            if (timeCurrentView != null)
            {
                progressBlinker.start();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
