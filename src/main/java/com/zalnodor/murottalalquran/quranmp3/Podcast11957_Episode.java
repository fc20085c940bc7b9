/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. onStart binds an audio playback service and an audio cache service and
 * registers three local broadcast receivers; onStop unbinds and unregisters them. Between those
 * calls the service fields may be null, so nearly every method checks them first. trackIndex names
 * the episode on screen, and the audio service's own current index says which episode is sounding;
 * many helpers compare the two. Player, downloader and cache broadcasts drive the status text,
 * seek bar, play/pause buttons and options-menu visibility.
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

public class Podcast11957_Episode extends AndromoActivity
{
    /**
     * Stays -1 until onCreate looks up this activity's index by its class name. showTrack then
     * passes it to ActivityUtils.getAppName.
     */
    int activityId = -1;
    /**
     * Static, so every instance of this screen shares it. onPrepareOptionsMenu and the context
     * menu read it before they offer any download entry.
     */
    private static boolean downloadAllowed = true;
    /**
     * -1 means no episode is shown. Only showTrack changes it, and only when the playlist returns
     * an item for the new index. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * After the audio service connects this may point at the service's own Playlist object, so
     * current index and state are shared with playback.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences. The play button and context item 15 pass it to
     * playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Flipped on each blink tick. It says whether the next tick shows or hides the current-time
     * text.
     */
    private boolean timeBlinkVisible;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect. It tells whether
     * bindService must still be called.
     */
    private boolean audioServiceConnected;
    /**
     * Set before bindService, so a second onStart does not bind again while the first connection
     * is still pending. onStop clears it.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Used only to delay restoring the status line after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily by getSeekBar, looked up again on every updateSeekBar, and set to null in
     * onStop so the next start finds the current view.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsContainer;
    /**
     * The last vibrant toolbar color that is not white. It is painted behind the controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Color for icons and texts. applyToolbarColor overwrites it with a supplied color or the
     * toolbar theme color.
     */
    private int textColor = 0xDFFFFFFF;
    private ProgressBar downloadProgressBar;
    private AudioCacheService cacheService;
    /**
     * Set true in onServiceConnected even if the binder reference turns out null. onStop uses it
     * to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Set before the cache service is started and bound, so onStart does not request it twice.
     * onStop clears it.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The four menu items are captured in onCreateOptionsMenu. Until the menu exists they are
     * null, and the visibility helpers skip them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An opaque white vibrant color (0xFFFFFFFF) is ignored for backgrounds, so the controls and
     * header keep their previous color. The text color is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != 0xFFFFFFFF)
        {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * 0xFFFFFFFF acts as "no color given". In that case the toolbar theme's color is used, and if
     * the theme attribute resolves to 0 the field keeps its old value (0xDFFFFFFF at first).
     * onCreate calls this with white so the theme color applies from the start.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == 0xFFFFFFFF)
        {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                textColor = ThemeUtils.getThemeColor(this, theme);
                this.textColor = textColor;
            }
        }
        else
            this.textColor = textColor;
        ImageView playIconImageView = (ImageView)findViewById(R.id.play);
        if (playIconImageView != null)
            playIconImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIconImageView = (ImageView)findViewById(R.id.pause);
        if (pauseIconImageView != null)
            pauseIconImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(this.textColor);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(this.textColor);
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(this.textColor);
        TextView titleTextView = (TextView)findViewById(R.id.track_text);
        if (titleTextView != null)
            titleTextView.setTextColor(this.textColor);
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(this.textColor);
    }

    /**
     * Connects this screen's playlist with the one the audio service already holds, then refreshes
     * the seek bar, menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference whose get() may return null. In that case nothing is
            // marked connected and the callback ends early.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;
            // The seek bar is refreshed before the playlists are reconciled, so it reflects the
            // service as it stood when the binding completed.
            updateSeekBar();
            if (playlist != null)
            {
                Playlist audioServiceList = audioService.getPlaylist();
                // If the service holds nothing, this playlist is handed over. Player type 2 is the
                // value this screen sends in every PLAY and START intent and requires in
                // STATE_CHANGED broadcasts.
                if (audioServiceList == null || audioServiceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(audioServiceList))
                    playlist = audioServiceList;
                else if (audioServiceList.state != AudioService.PlaybackState.Preparing && audioServiceList.state != AudioService.PlaybackState.Playing && audioServiceList.state != AudioService.PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Refreshing the menu lets onPrepareOptionsMenu recompute the go-to-current-track
                // item against the now-connected service.
                supportInvalidateOptionsMenu();
                // If the shown episode is the service's paused current track, the time text starts
                // blinking as it would after a PAUSED broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        startTimeBlink();
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the service's playlist and shows
                // its current track. This needs player type 2 and a playlist that names this
                // class, either exactly or by the stored activity name inside the class name.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = getClass().getName();
                    if (className.equals(serviceList.activityClassName) || className.contains(serviceList.activityName))
                    {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and the reference are cleared here. audioBindRequested keeps its value
            // until onStop.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null)
            {
                // Switches to the shared cache file and preloads this podcast's cache file, the
                // same pair onStart requests when the service is already bound.
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11957_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);
                        // While the service plays this exact track, its live position wins.
                        // Otherwise the seek bar takes the position the cache saved for this file.
                        boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        if (!playingThisTrack)
                            restoreSeekFromCache(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    // Toggles the current time text on each tick while playback is paused
    private BlinkTimer blinkTimer
            = new BlinkTimer(new Runnable()
    {
        // Each tick applies the flag and then flips it, so the text alternates between visible and
        // invisible. stopTimeBlink forces it back to visible.
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Lazy lookup. Callers use the returned non-null check, then read the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service plays this playlist at any index. For example, if the service is on
     * index 3 and the screen shows 5, this is true and isPlayingCurrentTrack is false.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack()
    {
        // Also requires the service's current index to equal the shown index, so a paused or
        // playing sibling episode does not count.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    private boolean isCurrentTrack()
    {
        // Uses the playlist's own current index, which mirrors the service's once the service's
        // Playlist object has been adopted.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * startService delivers the intent in both cases. A bind is added only while unconnected, and
     * onServiceConnected then refreshes the seek bar. When already connected, the bar is refreshed
     * right away.
     */
    private void startAndBindAudio(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!audioServiceConnected)
        {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so no id appears twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Starts playback, streaming or downloading for the shown episode, chosen by item kind and
     * cache state. Local files and assets go straight to a PLAY intent. Remote, non-live items
     * play when cached, stream in STREAM mode, and otherwise start a download when canDownload
     * allows it. Any other item starts nothing here.
     */
    private void playTrack(PlayerType mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The service receives this playlist before the PLAY intent is sent, so the
            // TRACK_INDEX extra refers to the playlist shown here.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (!item.isLocalFile() && !item.isAsset())
                {
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        if (cacheService != null)
                        {
                            if (cacheService.isFileCached(item.uri))
                            {
                                Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                // The start point is the bar's progress. For example, progress
                                // 42000 sends SEEK_TO 42000, and setCacheSize stores the same
                                // value so the position survives for this file.
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                cacheService.setCacheSize(item.uri, seekPosition);
                                // A cached file is labelled STREAMING only if the service is
                                // already on this file and streaming it. Otherwise it is labelled
                                // PLAYING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING);
                                startAndBindAudio(serviceIntent);
                                return;
                            }
                            if (mode == PlayerType.STREAM)
                            {
                                Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                cacheService.setCacheSize(item.uri, seekPosition);
                                // The reverse of the cached case: an uncached stream is labelled
                                // PLAYING only when the service already plays this file from a
                                // local copy.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING
                                        : CacheItem.CacheStatus.STREAMING);
                                startAndBindAudio(serviceIntent);
                                return;
                            }
                            // When the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
                            // canDownload is false and the tap does nothing.
                            if (canDownload(item.uri))
                            {
                                String fileUrl = item.uri;
                                if (fileUrl != null && fileUrl.length() > 0)
                                {
                                    if (StorageUtils.isStorageAvailable())
                                    {
                                        // The chosen seek position is stored before the download
                                        // starts. The true flag here differs from the false flag
                                        // the Download menu item passes.
                                        cacheService.setCacheSize(item.uri, getSeekPosition());
                                        if (!cacheService.startDownload(fileUrl, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        // The method returns after the attempt whether or not
                                        // startDownload succeeded. A failure only shows a toast.
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Local and asset items need no cache. The position is stored only if the
                    // cache service happens to be bound.
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    if (cacheService != null)
                        cacheService.setCacheSize(item.uri, seekPosition);
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(serviceIntent);
                }
            }
        }
    }

    /**
     * An unbound cache gives false. NONE, PAUSED, CANCELLED or ERROR status permits a download,
     * while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING blocks it.
     */
    private boolean canDownload(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);
        return status != CacheItem.CacheStatus.QUEUED
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Only an active download counts here. updateMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Also counts a queued download. onPrepareOptionsMenu and the context menu use this to offer
     * cancelling.
     */
    private boolean isQueuedOrDownloading(String fileUrl)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * STOPPED and READY clear the line. Every other status shows its label. The view is looked up
     * again after onStop has set the field to null.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as byte progress, "buffering" or an error message, where setStatusText
     * would show a status label.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Exactly one of play and pause is visible. The surrounding container swaps its listener so a
     * tap anywhere on it does the matching action.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsContainer == null)
            buttonsContainer = findViewById(R.id.buttons);
        if (buttonsContainer != null)
            buttonsContainer.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private boolean isCurrentFile(String fileName)
    {
        // Null and empty names never match. This matters because getCurrentFileUrl returns "" when
        // no item is shown.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUrl()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * An unbound cache reports NONE rather than null.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUrl)
    {
        return cacheService != null ?
                cacheService.getStatus(fileUrl) :
                CacheItem.CacheStatus.NONE;
    }

    /**
     * Changes only items whose visibility really differs and invalidates the menu once at the end.
     * For example, a remote uncached file that is DOWNLOADING hides Download, shows Cancel and
     * hides Delete.
     */
    private void updateMenuItems()
    {
        boolean menuChanged = false;
        if (cacheService != null && playlist != null)
        {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = item != null && item.isRemote() && !cacheService.isFileCached(fileUrl);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = cacheable && canDownload(fileUrl);
                if (visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = cacheable && isDownloading(fileUrl);
                if (visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete is shown for a remote item whose file is already cached. This is the
                // opposite test to the Download and Cancel items.
                cacheable = item != null && item.isRemote() && cacheService.isFileCached(getCurrentFileUrl());
                if (visible != cacheable)
                {
                    deleteItem.setVisible(cacheable);
                    menuChanged = true;
                }
            }
        }
        else
        {
            // Without a bound cache or a playlist, all three download-related items are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    private int getSeekPosition()
    {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void pausePlayback()
    {
        // Acts only when the service is on the shown track. The cache is marked PAUSED before the
        // PAUSE intent goes out, so the stored status matches before any broadcast arrives.
        if (isPlayingCurrentTrack())
        {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11957_activity_title);
    }

    /**
     * Forces the text visible, because a tick may have left it hidden. Nothing happens while the
     * text view has not been looked up yet.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the bar and the current-time text back to the start.
     */
    private void resetProgress()
    {
        if (getSeekBar() != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Fills the screen for the episode at index. If the playlist returns no item, trackIndex and
     * the views stay as they were. After setting the texts it restores the cached position, then
     * syncs with the service so a playing track's live state wins.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = item.date;
                // A parsed date becomes a relative span with minute resolution and abbreviated
                // units and months. A date that cannot be parsed is shown as written, and a
                // missing or empty one hides the date view.
                if (dateString == null || dateString.length() <= 0)
                    dateString = "";
                else {
                    Date date = DateParser.parse(dateString);
                    Date currentDate = new Date();
                    if (date != null) {
                        CharSequence relativeDate
                                = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relativeDate.toString();
                    } else
                        dateString = item.date;
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);
                TextView serialTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is 1-based. For example, trackIndex 0 in a 12-item playlist
                    // passes 1 and 12 to the x_of_y format.
                    String locale = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (serialTextView != null) {
                        serialTextView.setText(locale);
                        serialTextView.setVisibility(View.VISIBLE);
                    }
                } else if (serialTextView != null) {
                    serialTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null)
                    dateTextView.setVisibility(View.GONE);
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    // A null description shows the no_description string. An empty string is shown
                    // as it is.
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                boolean hasArtist = false;
                if (hasArtist) {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText("");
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
                // The download bar stays visible only while this file is DOWNLOADING. Any other
                // status hides it.
                updateCacheStatus(item.uri);
                CacheItem.CacheStatus status = getCacheStatus(item.uri);
                if (status != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // duration (seconds) is converted to milliseconds for the bar: 90 seconds gives a max
                // of 90000. A zero or negative duration leaves the total time and the max as they
                // were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // Runs after the max is set, so a restored cache position falls within the bar's
                // range.
                restoreSeekFromCache(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // Runs last so a playing or paused service overrides the cached position and
                // status set just above.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Does nothing while the cache is unbound, so the status line keeps its text until the
     * connection calls this again.
     */
    private void updateCacheStatus(String fileUrl)
    {
        if (cacheService != null)
        {
            setStatusText(cacheService.getStatus(fileUrl));
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only positive cache positions are applied. A zero or negative one leaves the bar alone. For
     * example, 65000 sets progress 65000 and the matching formatted time.
     */
    private void restoreSeekFromCache(String fileUrl)
    {
        if (cacheService != null)
        {
            int cacheIndex = cacheService.getCacheIndex(fileUrl);
            if (cacheIndex > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(cacheIndex);
                setCurrentTimeText(TimeFormatter.formatTime(cacheIndex));
            }
        }
    }

    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // Visible only when the service plays this playlist and the playlist's current index
            // differs from the shown one. The menu is invalidated only when this visibility flips.
            boolean newVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
            if (visible != newVisible)
            {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Pulls the service state directly, where AudioServiceReceiver reacts to STATE_CHANGED, and
     * applies the same display rules. A different track shows the play button and stops the blink.
     */
    private void syncWithService()
    {
        if (audioService != null)
        {
            if (!isPlayingCurrentTrack())
            {
                updatePlayPauseButtons(false);
                stopTimeBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopTimeBlink();
                String fileUrl = getCurrentFileUrl();
                // A cache status other than NONE takes precedence. For example, a file still
                // DOWNLOADING while it plays shows DOWNLOADING rather than PLAYING.
                CacheItem.CacheStatus status = resolveCacheStatus(fileUrl, CacheItem.CacheStatus.PLAYING);
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopTimeBlink();
                String fileUrl = getCurrentFileUrl();
                CacheItem.CacheStatus status = resolveCacheStatus(fileUrl, CacheItem.CacheStatus.STOPPED);
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                stopTimeBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // "Buffering" appears only for a remote file that is not cached. A cached or
                    // local file that is preparing leaves the status line unchanged.
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isFileCached(item.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns the cache status for fileUrl, or defaultStatus when the cache is unbound or reports
     * NONE. For example, an unbound cache with default STOPPED gives STOPPED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = cacheService != null
                ? cacheService.getStatus(fileUrl)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Polls the service once a second through the seek bar's postDelayed. It moves the bar only
     * when the service is on the shown track, and reschedules itself only while playing, so a
     * pause ends the chain until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && audioService.currentIndex == trackIndex;
                if (playingThisTrack)
                {
                    int currentSeekPosition = audioService.getPosition();
                    // A position of 0 or below shows as 0:00.
                    if (currentSeekPosition > 0)
                    {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentSeekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * With a prepared service on this track, the bar takes the service's duration as max and its
     * live position. Otherwise it shows the cached position for the shown file, or 0. Without an
     * audio service it does nothing beyond looking up the view.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingThisTrack = playingThisPlaylist && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && playingThisTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition > 0)
                {
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentSeekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null)
                {
                    int cacheIndex = cacheService.getCacheIndex(currentItem.uri);
                    if (cacheIndex > 0)
                    {
                        seekBar.setProgress(cacheIndex);
                        setCurrentTimeText(TimeFormatter.formatTime(cacheIndex));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // A fresh listener replaces the old one on every call, so it always sees the current
            // playlist and trackIndex through the activity fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are handled, so setProgress calls from the code do not feed
                    // back into seeking.
                    if (fromUser && audioService != null)
                    {
                        boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack = playingThisPlaylist && audioService.currentIndex == trackIndex;
                        if (playingThisTrack)
                        {
                            // The service seeks only when it is on the shown track. The position
                            // is still stored for the file, and playTrack later starts from it.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (cacheService != null)
                            cacheService.setCacheSize(getCurrentFileUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only when the service is playing and on this track, the same rule the
            // seek-bar branch used.
            updatePlayPauseButtons(audioService.isPlaying() && playingThisTrack);
        }
    }

    /**
     * Handles the audio service's state, position, track and error broadcasts. Updates apply only
     * when the broadcast concerns the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // Matches on player type 2, the playlist's current index equalling the shown
                // index, and the broadcast item being the playlist's current item.
                boolean playingThisItem = playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());

                if (playingThisItem)
                {
                    // The STATE extra must be the exact name of a PlaybackState constant.
                    // Enum.valueOf throws for any other name and for null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = playbackState == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        stopTimeBlink();
                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus status = resolveCacheStatus(fileUrl, CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopTimeBlink();
                        String fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus status = resolveCacheStatus(fileUrl, CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopTimeBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isFileCached(item.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only a Playing state refreshes the go-to-current-track item.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // A state change for any other item or player resets the bar to 0:00 and shows
                    // the play button.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // Applies only to the shown file. It moves the bar and stores the position in the
                // cache, so leaving and returning restores it.
                if (isCurrentFile(fileUrl))
                {
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null)
                        cacheService.setCacheSize(fileUrl, seekPosition);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // The episode screen does not show the now playing text
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                // This local variable shadows the field, which the comparison reaches through
                // Podcast11957_Episode.this. The screen follows the service to the new track only
                // while the service plays this playlist.
                int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast11957_Episode.this.trackIndex && isPlayingPlaylist())
                    showTrack(trackIndex);
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(intentAction))
            {
                // An error is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors, but only for broadcasts whose FROM_URI
     * equals the shown file's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    long bytesDownloaded
                            = intent.getLongExtra(
                            "com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal
                            = intent.getLongExtra(
                            "com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L);
                    // With a known total, both the "x of y" text and the bar are shown. With a
                    // total of 0 (unknown), only the downloaded byte count is shown and the bar is
                    // left as it was.
                    if (bytesTotal > 0) {
                        String progressText
                                = TimeFormatter.formatByteProgress(context,
                                bytesDownloaded, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        // Both byte counts go through toProgressUnits before reaching the int-based
                        // ProgressBar.
                        int progress
                                = TimeFormatter.toProgressUnits(bytesDownloaded);
                        int total
                                = TimeFormatter.toProgressUnits(bytesTotal);
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            // The bar hides itself once progress reaches total. For example, when
                            // both byte counts convert to the same unit value it goes to GONE.
                            downloadProgressBar.setVisibility(
                                    progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText
                                = TimeFormatter.formatByteCount(context,
                                bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    // A non-empty error message is shown inside the error_message format.
                    // Otherwise the generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Updates the screen from cache events: loads of either cache file, download start and finish,
     * deletion, cancellation, errors and status changes. Every URL-based event is ignored unless
     * it concerns the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11957_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Unless the audio service is on this track, -1 marks "no position", and only
                    // the status is stored as DOWNLOADED.
                    if (fileUrl != null && cacheService != null && playlist != null) {
                        int seekPosition
                                = isPlayingCurrentTrack()
                                ? audioService.getPosition()
                                : -1;
                        if (seekPosition != -1)
                            cacheService.setItemState(fileUrl,
                                    seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            cacheService.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    // The deleted message stays up for 4500 ms. After that the line is restored
                    // from the service state (PLAYING, PAUSED) or from the file's cache status,
                    // and the menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService != null && audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService != null && audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    Toast.makeText(Podcast11957_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fileUrl != null
                        && fileUrl.length() > 0
                        && fileUrl.equals(getCurrentFileUrl())) {
                    String statusMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (statusMessage != null && statusMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, statusMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (fileName != null
                        && fileName.length() > 0
                        && fileName.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (status != null) {
                        // STATUS must name a CacheStatus constant. Enum.valueOf throws for any
                        // other value.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Inflates the control layout, wires play and pause and context menus, and resolves the
     * activity index. onStart loads the playlist and shows the track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11957_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play and pause buttons and their container each open the context menu built in
            // onCreateContextMenu on a long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsContainer == null)
            buttonsContainer = findViewById(R.id.buttons);
        if (buttonsContainer != null) {
            registerForContextMenu(buttonsContainer);
        }
        if (activityId == -1)
            activityId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11957");
        if (savedInstanceState != null) {
            // The saved index is kept in trackIndex. On a fresh instance playlist is still null
            // here, so onStart loads the playlist and shows this index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Reads the intent's index and loads the playlist before showing it. An index of
                // -1 passes straight to showTrack, which ignores it when getItem returns no item.
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11957_PlaylistManager.getLoadedPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // White is the "no color given" value, so the toolbar theme's color is applied.
        applyToolbarColor(0xFFFFFFFF);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the key onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads the playlist and shows the saved or requested episode, then binds both services and
     * registers receivers. Each bind and registration is guarded by flags or null fields, so
     * repeated starts without a stop do not duplicate them.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (playlist == null)
        {
            playlist = Podcast11957_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null)
        {
            int trackIndex;
            // A remembered index wins over the intent's TRACK_INDEX. The intent is consulted only
            // when nothing was shown yet.
            if (this.trackIndex != -1)
            {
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
        // Read on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceConnected && !audioBindRequested)
        {
            audioBindRequested = true;
            // The audio service is only bound here, not started. startService runs first in
            // startAndBindAudio when playback begins.
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // The cache service is both started and bound, with BIND_IMPORTANT in addition to
            // auto-create.
            Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11957_cache.dat");
        }
        // Each receiver is registered once and set to null again in onStop, so every start pairs
        // with exactly one registration.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Before any service connects this only looks up the bar. onServiceConnected repeats the
        // call with the service in place.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // requestSave runs before unbinding, while cacheService still holds the bound instance (or
        // null if it never bound).
        AudioCacheService.requestSave(this, cacheService);
        // The audio binding is released only if it completed. A bind that was requested but never
        // connected is not unbound here.
        if (audioServiceConnected)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start finds them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The references are kept so updateMenuItems and updateGotoTrackItem can toggle visibility
        // without searching the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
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
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes the go-to item and the download items every time the menu is prepared. Go-to is
     * visible when the service plays this playlist and its current index is neither -1 nor the
     * shown one; for example, current 2 while showing 4 makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean hasDifferentCurrentTrack
                        = isSamePlaylist
                        && currentIndex != -1
                        && currentIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(hasDifferentCurrentTrack);
            } else
                gotoCurrentTrackItem.setVisible(false);
        }
        // The static downloadAllowed flag, a bound cache and a playlist are all required. Without
        // them the three download items are hidden.
        if (downloadAllowed && cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = item != null && item.isRemote() && !cacheService.isFileCached(fileUrl);
            if (downloadItem != null)
                downloadItem.setVisible(cacheable && canDownload(fileUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isFileCached(getCurrentFileUrl()));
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.stop:
                // STOP goes out only when the service is on this playlist, whichever track it is
                // playing.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    // Rewinds the playlist's current item, which may differ from the shown one.
                    // Its cached position is also reset to 0, and the bar is reset only if the
                    // shown track is the one playing.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setCacheSize(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.download:
                // When the cache is not bound, a DOWNLOAD intent with AUTOPLAY false has the
                // service start itself and do the same work.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs a bound cache. Without it the item does nothing.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                } else {
                    Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. No playlist, or a current index of -1,
                // shows a toast instead.
                int errorMessageId = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        errorMessageId = R.string.no_current_track;
                    }
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }
                Toast.makeText(
                                Podcast11957_Episode.this,
                                errorMessageId,
                                Toast.LENGTH_LONG)
                        .show();
                return true;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.share:
                // Builds the shared text. For example, title "T", artist "A", album "B" and a
                // parseable date give "T (A, B, date) uri". With only an album it is "T (B) uri",
                // and with no extras it is "T uri". A date that does not parse is left out.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String subtitle = audioItem.album;
                        String dateText = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasSubtitle || hasDate)
                        {
                            itemTitle += " (";
                            if (hasArtist)
                            {
                                itemTitle += artist;
                                if (hasSubtitle)
                                    itemTitle += ", " + subtitle;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasSubtitle)
                            {
                                itemTitle += subtitle;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        itemTitle += audioItem.uri;
                        shareText = itemTitle;
                    }
                    // With a playlist present, the episode text replaces the activity title in the
                    // listening_to message.
                    title = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Brings in a new request for the same activity. The loaded playlist replaces the current one
     * only when it is not null, and a TRACK_INDEX of -1 leaves the shown episode as it is.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);
            Playlist newPlaylist = Podcast11957_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Builds the long-press menu with ids 11 to 19, which onContextItemSelected matches. Without a
     * bound cache and a playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = item != null && item.isRemote() && !cacheService.isFileCached(getCurrentFileUrl());
            if (cacheable) {
                // Both download entries need the static downloadAllowed flag and a status that
                // canDownload accepts.
                if (downloadAllowed && canDownload(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = true;
                String fileUrl = getCurrentFileUrl();
                CacheItem.CacheStatus status = getCacheStatus(fileUrl);
                // Stream is withheld while the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (status == CacheItem.CacheStatus.STREAMING
                        || status == CacheItem.CacheStatus.DOWNLOADING
                        || status == CacheItem.CacheStatus.DOWNLOADED
                        || status == CacheItem.CacheStatus.PLAYING
                        || status == CacheItem.CacheStatus.PAUSED)
                    canStream = false;
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // With no audio service, isPlayingCurrentTrack is false. Play is therefore always
                // offered, and the isPlaying call is never reached.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            // The enclosing check guarantees cacheService is non-null here.
            if (cacheService.isFileCached(getCurrentFileUrl()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Entries that end with break (11 when an item exists, 14, 15) fall through to the analytics
     * call before returning true. The others return true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent serviceIntent;
        switch (id) {
            case 16:
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            case 17:
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setCacheSize(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // built with other codes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent
                                = Podcast11957.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // The download carries the autoplay intent, so the episode can start
                            // once its file arrives. An unbound cache gets the same request as a
                            // DOWNLOAD intent with AUTOPLAY true.
                            cacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, autoplayIntent);
                        } else {
                            serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                // Forces streaming whatever the preferred play mode is. Item 15 uses the
                // preference.
                playTrack(PlayerType.STREAM);
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                } else {
                    serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(serviceIntent);
                }
                return true;
            case 15:
                playTrack(playMode);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate used.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
