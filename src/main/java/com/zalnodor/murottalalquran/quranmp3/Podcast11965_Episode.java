/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart fetches the playlist,
 * shows the saved or requested track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so every start is paired with
 * one stop. showTrack fills the episode views for a playlist index and sets currentTrack, which
 * most helpers read to find the shown episode's URL. Play, pause, download, delete, stop and
 * rewind either call a bound service directly or send a start-service intent when no binding
 * exists yet. Service broadcasts flow back through the receivers and update the buttons, seek bar,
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

public class Podcast11965_Episode extends AndromoActivity {
    /**
     * Static, so shared by every instance of this activity; it gates the download entries in both
     * the context menu and the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Stays -1 until onCreate looks up this activity's index; showTrack only reads it to build a
     * label string.
     */
    int playlistId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private TextView statusText, timeCurrentText, timeTotalText;
    private SeekBar seekBar;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is saved under
     * "Track" in onSaveInstanceState. Helpers compare it with audioService.currentIndex to decide
     * whether the shown episode is the one the service is playing.
     */
    private int currentTrack = -1;
    /**
     * Flipped by the blinker on every tick, so the current-time text alternates between visible
     * and invisible.
     */
    private boolean blinkVisible;
    private AudioService audioService;
    /**
     * Starts as STREAM but is replaced from PodcastPreferences on every onStart; the play button
     * and context item 15 use it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    /**
     * Set only once onServiceConnected receives a non-null service; cleared on disconnect and in
     * onStop.
     */
    private boolean audioServiceConnected;
    /**
     * Set before bindService is called, so onStart does not bind a second time while the first
     * connection is still pending.
     */
    private boolean audioBindRequested;
    /**
     * Set in onServiceConnected even when the service reference comes back null, so use
     * cacheService itself for null checks.
     */
    private boolean cacheServiceBound;
    /**
     * Marks a pending cache bind, paired with cacheServiceBound in onStart and reset in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * Created when the activity is constructed; the DELETED broadcast handler uses it to post a
     * delayed status restore.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten by applyThemeColor; the play and pause icons and the time, status, track and
     * date texts all read this field.
     */
    private int themeColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * first inflated, so every use checks them for null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private ProgressBar downloadProgress;
    /**
     * Read only in onCreateOptionsMenu: when true the share item is pinned to the toolbar,
     * otherwise it is removed.
     */
    private boolean showShareAction = true;
    /**
     * Both listeners are kept as fields so updateControlButtons can swap the buttons view's click
     * handler between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Adopts or supplies a playlist once the audio service binds. If this activity has a playlist,
     * the service takes it only when it has none or is idle. If this activity has none, it takes
     * the service's playlist when that playlist belongs to this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference can come back null; the connection is then ignored and
            // audioServiceConnected stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;

            // The seek bar setup needs the service for position and duration, so it is run again
            // as soon as the binding exists.
            setupSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // For the same playlist, the service's instance is adopted, so getCurrentIndex
                    // and state follow what the service is actually doing.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // A different playlist only replaces the service's playlist when that
                        // playlist is not preparing, playing or paused, so other playback is not
                        // cut off.
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.state != AudioService.PlaybackState.Playing &&
                                servicePlaylist.state != AudioService.PlaybackState.Paused)
                        {
                            // Service is idle, so switch it to this playlist...
                            audioService.setPlaylist(playlist);
                            // 2 is the same player type value that every PLAY intent here carries
                            // and that the STATE_CHANGED receiver requires.
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // Service has no playlist loaded, so load local playlist...
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu, so onPrepareOptionsMenu re-evaluates the go-to-track
                // item now that the service is known.
                supportInvalidateOptionsMenu();

                // When the shown track is the service's current, paused item, blinking stops so
                // the paused time does not flash.
                if ((audioService != null) &&
                    (playlist.getCurrentIndex() == currentTrack) &&
                    (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            }
            else
            {
                // With no local playlist, the service's playlist is adopted only if it has items,
                // uses player type 2, and its activityClassName equals this class name or its
                // activityName appears inside it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String activityClassName = Podcast11965_Episode.this.getClass().getName();
                    String playlistClassName = servicePlaylist.activityClassName;
                    String playlistClassNameSignature = servicePlaylist.activityName;
                    if (activityClassName.equals(playlistClassName) || activityClassName.contains(playlistClassNameSignature))
                    {
                        // Found matching playlist, init episode from there...
                        playlist = servicePlaylist;
                        Podcast11965_Episode.this.showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and flag are cleared here; views keep their last values until the
        // next connection updates them.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service binds, it selects the shared cache file, preloads this podcast's
     * file, then refreshes status, saved position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound before the null check, so a null reference still counts as bound until
            // disconnect or onStop.
            cacheServiceBound = true;

            if (cacheService != null)
            {
                // Same switch-then-preload order as the rebind branch in onStart.
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11965_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null)
                    {
                        refreshCacheStatus(item.uri);

                        // When the service is already playing this exact track, the saved cache
                        // position is not restored, so the live position from setupSeekBar is not
                        // overwritten.
                        boolean isNowPlaying = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack)
                            isNowPlaying = true;
                        if (!isNowPlaying)
                            restoreSeekProgress(item.uri);
                    }

                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Reached when the running activity is relaunched. setIntent makes a later getIntent in
     * onStart see the new TRACK_INDEX. The playlist is refreshed from the manager before
     * showTrack, so the index refers to the new list; -1 leaves the current track on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null)
        {
            setIntent(intent);

            Playlist newPlaylist = Podcast11965_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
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

    /**
     * Starts playback with the preferred player type loaded in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);
            String logTitle = getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Built on each long press of the play, pause or buttons view. Item ids 11 to 19 match the
     * cases in onContextItemSelected, and addMenuItemIfMissing keeps any id from appearing twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Nothing beyond the header is offered until the cache service is bound and a playlist is
        // loaded.
        if ((cacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(currentTrack);

            // First branch: a remote episode not yet in the cache gets the download, cancel and
            // stream choices alongside pause and stop.
            if ((item != null) && item.isRemote() && !cacheService.isFileCached(getCurrentUrl()))
            {
                if (Podcast11965_Episode.downloadsEnabled && isDownloadable(getCurrentUrl()))
                {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

                // Stream is offered only when the cache reports none of streaming, downloading,
                // downloaded, playing or paused for this URL.
                boolean offerStream = false;
                if (cacheService != null)
                {
                    CacheStatus status = cacheService.getStatus(getCurrentUrl());
                    offerStream = (status != CacheStatus.STREAMING &&
                                   status != CacheStatus.DOWNLOADING &&
                                   status != CacheStatus.DOWNLOADED &&
                                   status != CacheStatus.PLAYING &&
                                   status != CacheStatus.PAUSED);
                }
                if (offerStream)
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
            else if (audioService == null)
            {
                if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind is offered only once the seek bar has moved past 0.
            if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

            // The outer check guarantees cacheService is non-null here; Delete appears only for a
            // file already in the cache.
            if (cacheService.isFileCached(getCurrentUrl()))
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Carries out the context menu ids added in onCreateContextMenu; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId())
        {
            // Download and play: a pending play intent for the shown track is handed to the cache
            // service so it can start playback after the download. Without a bound cache service,
            // the same request goes out as a DOWNLOAD start intent with AUTOPLAY extras.
            case 11:
                if (playlist != null)
                {
                    int playingTrack = currentTrack;
                    AudioItem autoplayItem = playlist.getItem(playingTrack);
                    if (autoplayItem != null)
                    {
                        int playIntentRequestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast11965.createPlayPendingIntent(this, playlist, playingTrack, autoplayItem.title, playIntentRequestCode);
                        if (cacheService != null)
                            cacheService.startDownloadWithOptions(getCurrentUrl(), false, true, autoplayIntent);
                        else
                        {
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        String logTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download with autoplay off, sent directly or as a start intent depending on
            // the binding.
            case 12:
                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentUrl(), false);
                    return true;
                }

                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Cancelling needs the bound cache service; without it, the selection is consumed and
            // nothing happens.
            case 13:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            // Streams regardless of the preferred play mode.
            case 14:
                startPlayback(PlayerType.STREAM);
                String logTitle = getActivityTitleForAnalytics();
                return true;
            case 15:
                startPlayback(playerType);
                logTitle = getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }

                return true;
            // Stop is sent only when the service holds this activity's playlist, so another
            // playlist's playback is left alone.
            case 17:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // Rewind seeks the service to 0 and zeroes the saved cache position, so a later
            // restoreSeekProgress does not jump back. The seek bar and time text are reset only
            // when the shown track is the one playing.
            case 18:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setCacheSize(currentItem.uri, 0);
                    }

                    if ((getSeekBar() != null) && isCurrentTrackPlaying())
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Deletes the cached file directly or via a DELETE start intent; the DELETED broadcast
            // later updates the views.
            case 19:
                if (cacheService != null)
                {
                    cacheService.deleteCached(getCurrentUrl());
                    return true;
                }

                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onCreate reads this same "Track" key back into currentTrack.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A swatch color of -1 leaves the toolbar, controls and header backgrounds unchanged; the text
     * color is applied either way, and applyThemeColor treats -1 as "use the theme attribute".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchText) {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);

            linearLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(swatchText);
    }

    /**
     * Keeps references to the go-to-track, download, cancel and delete items, so later code can
     * toggle their visibility without searching the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar items; share and the cache actions all act on the shown track's URL from
     * getCurrentUrl.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.share:
                // The share text is built as the title, an optional parenthesised part with album
                // and date, then the URI. For example, title "Ep 1" with no album or date gives
                // "Ep 1 " followed by the URI.
                String serviceName = "";
                String episodeTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null)
                    {
                        serviceName = currentItem.title;
                        String author = currentItem.album;
                        String album = currentItem.album;
                        String pubDateRFC822 = currentItem.date;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDateRFC822 = (pubDateRFC822 != null &&  pubDateRFC822.length() > 0);
                        Date pubDate;

                        // Each metadata branch adds its own separators, so the parentheses hold
                        // comma-separated values with no leading comma.
                        if (hasAuthor || hasAlbum || hasPubDateRFC822)
                        {
                            serviceName = serviceName + " (";
                            if (hasAuthor)
                            {
                                serviceName = serviceName + author;
                                if (hasAlbum)
                                    serviceName = serviceName + ", " + album;
                                if (hasPubDateRFC822)
                                {
                                    // A date that DateParser cannot parse is left out rather than
                                    // shown raw.
                                    pubDate = DateParser.parse(pubDateRFC822);
                                    if (pubDate != null)
                                        serviceName = serviceName + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
                                }
                            }
                            else if (hasAlbum)
                            {
                                serviceName = serviceName + album;
                                if (hasPubDateRFC822)
                                {
                                    pubDate = DateParser.parse(pubDateRFC822);
                                    if (pubDate != null)
                                        serviceName = serviceName + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
                                }
                            }
                            else if (hasPubDateRFC822)
                            {
                                pubDate = DateParser.parse(pubDateRFC822);
                                if (pubDate != null)
                                    serviceName = serviceName + DateUtils.formatDateTime(this, pubDate.getTime(), 524304);
                            }
                            serviceName = serviceName + ")";
                        }
                        serviceName = serviceName + " ";

                        serviceName = serviceName + currentItem.uri;
                    }

                    episodeTitle = serviceName;
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The built text is placed into the listening_to string and sent with a plain-text
                // ACTION_SEND.
                String text = getString(R.string.listening_to, episodeTitle);
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                return true;
            // Same rewind steps as context item 18: seek to 0, zero the saved position, reset the
            // bar if this track is playing.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                                cacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackPlaying())
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.startDownload(getCurrentUrl(), false);
                    return true;
                }

                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteCached(getCurrentUrl());
                    return true;
                }

                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
            // Shows the playlist's current index. If that index is -1, a no_current_track toast
            // appears; if there is no playlist, the toast uses error_no_playlist.
            case R.id.goto_current_track:
                int messageResId = R.string.no_current_track;
                if (playlist != null)
                {
                    int nowPlayingTrack = playlist.getCurrentIndex();
                    if (nowPlayingTrack != -1)
                    {
                        showTrack(nowPlayingTrack);
                        return true;
                    }
                }
                else
                {
                    messageResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called before the menu is shown. Go-to-track is visible when the service holds this playlist
     * and its current index exists and differs from the shown track. Download, cancel and delete
     * depend on the item being remote, its cache state, and the static download switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                this.goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != currentTrack);
            }
            else
            {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }

        if (Podcast11965_Episode.downloadsEnabled && (cacheService != null) && (playlist != null))
        {
            String currentUrl = getCurrentUrl();
            boolean isDownloadable;
            boolean isAlreadyDownloaded;
            AudioItem currentAudioItem = this.playlist.getItem(this.currentTrack);

            if (currentAudioItem != null)
                isDownloadable = currentAudioItem.isRemote();
            else
                isDownloadable = false;
            isAlreadyDownloaded = cacheService.isFileCached(currentUrl);

            if ((downloadItem != null))
            {
                // Download needs a remote item that is not cached and a cache status other than
                // queued, downloading, downloaded or playing.
                this.downloadItem.setVisible(isDownloadable && !isAlreadyDownloaded && isDownloadable(currentUrl));
            }
            if (cancelDownloadItem != null)
            {
                // Cancel appears only while the URL is queued or downloading.
                this.cancelDownloadItem.setVisible(isDownloadable && !isAlreadyDownloaded && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null)
            {
                this.deleteItem.setVisible(isDownloadable && cacheService.isFileCached(getCurrentUrl()));
            }
        }
        else
        {
            if ((downloadItem != null))
                this.downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                this.cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                this.deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls into the music_controls stub, wires play and pause, and resolves
     * playlistId. The playlist itself is fetched later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11965_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on these views open the menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (playlistId == -1)
            playlistId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11965");

        // The restored index is kept in currentTrack; onStart shows that track once the playlist
        // has come from the playlist manager.
        if (savedInstanceState != null)
        {
            currentTrack = savedInstanceState.getInt("Track");
            if (this.playlist != null && currentTrack != -1)
                showTrack(currentTrack);
        }

        if (this.playlist != null && currentTrack == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int showTrack = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast11965_PlaylistManager.getCurrentPlaylist();
                showTrack(showTrack);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyThemeColor read the color from the toolbar_theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Set only from a toolbar swatch in onToolbarSwatchReady, then used as the background of the
     * controls and the header.
     */
    private int toolbarColor;

    /**
     * Fetches the playlist if needed, then shows either the remembered track or the one from the
     * intent's TRACK_INDEX. It binds the services and registers the receivers that onStop tears
     * down.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast11965_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            if (currentTrack != -1)
            {
                showTrack(currentTrack);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int showTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (showTrack != -1)
                        showTrack(showTrack);
                }
            }
        }

        // The preferred play mode is read again on every start, so a change made in
        // PodcastPreferences applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with player type 2; it is started separately in
        // startAndBindAudioService when playback begins.
        if (!audioServiceConnected && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it can keep running after this activity
        // unbinds in onStop.
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Start service and bind to it...
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11965_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so one start never registers the same receiver twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilterFile = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilterFile.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilterFile.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilterFile.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilterFile.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilterFile);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilterCache = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilterCache.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilterCache.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilterCache.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilterCache.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilterCache.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilterCache.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilterCache);
        }

        // onStop nulls seekBar, so setupSeekBar looks the view up again and reattaches the change
        // listener.
        setupSeekBar();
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
     * The cache is saved while cacheService is still set; the services are unbound and the
     * receivers unregistered afterwards. Cached view references are dropped so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, this.cacheService);

        // The bind-requested flags are reset together with the connection flags, so the next
        // onStart binds again.
        if (this.audioServiceConnected)
        {
            unbindService(audioConnection);
            this.audioServiceConnected = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound)
        {
            unbindService(cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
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

        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the playlist item at trackNum. An index with no item changes nothing, including
     * currentTrack. Afterwards it refreshes status, seek position, menu items and button state
     * from the services.
     */
    private void showTrack(int trackNum)
    {
        if (playlist != null)
        {
            AudioItem currentItem = this.playlist.getItem(trackNum);
            if (currentItem != null)
            {
                currentTrack = trackNum;

                String episodeTitle = currentItem.title;
                CacheStatus cacheStatus;
                String episodeSummary = currentItem.description;
                String pubDateText = "";

                if (currentItem.date != null && currentItem.date.length() > 0)
                {
                    // A parseable date is shown relative to now with minute resolution; an
                    // unparseable one is shown as the raw string.
                    Date pubDate = DateParser.parse(currentItem.date);
                    Date nowDate = new Date();
                    if (pubDate != null)
                    {
                        pubDateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    }
                    else
                    {
                        pubDateText = currentItem.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(episodeTitle);

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null)
                {
                    // currentTrack is zero-based, so index 0 in a 12-item playlist shows as 1 of
                    // 12 through the x_of_y string.
                    String trackInfoText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackInfoText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (pubDateText != null && pubDateText.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(pubDateText);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                TextView descText = (TextView)findViewById(R.id.description_text);
                if (descText != null)
                {
                    // A null description falls back to the no_description string; an empty string
                    // is shown as is.
                    if (episodeSummary == null)
                        episodeSummary = getString(R.string.no_description);
                    descText.setText(episodeSummary);
                }

                String artist = "";
                if (artist != null && artist.length() > 0)
                {
                    View artistHeader = findViewById(R.id.artist_heading);
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    View artistDivider = findViewById(R.id.artist_line);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    TextView artistText = (TextView)findViewById(R.id.artist_text);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    View artistHeader = findViewById(R.id.artist_heading);
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    View artistDivider = findViewById(R.id.artist_line);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    TextView artistText = (TextView)findViewById(R.id.artist_text);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The status text is refreshed first, and the download progress bar is hidden
                // unless this URL is still downloading.
                refreshCacheStatus(currentItem.uri);

                cacheStatus = getCacheStatus(currentItem.uri);
                if (cacheStatus != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                if (currentItem.duration > 0)
                {
                    // The item's duration is multiplied by 1000 for the seek bar maximum, so 90
                    // becomes 90000. Items without a positive duration keep the previous maximum.
                    setTotalTimeText(TimeFormatter.formatDuration(currentItem.duration));

                    if (getSeekBar() != null)
                        this.seekBar.setMax(currentItem.duration * 1000);
                }

                // A saved position greater than 0 is put back on the seek bar before the service
                // state is applied.
                restoreSeekProgress(currentItem.uri);

                updateGotoTrackItem();
                refreshMenuItems();
                updateFromService();

                String action = getActivityTitleForAnalytics();
                String label = "Podcast (" + ActivityUtils.getAppName(this, playlistId) + ")";
            }
        }
    }

    /**
     * The go-to-track item is shown only when the service holds this playlist and the playlist's
     * current index differs from the shown track. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (this.goToCurrentTrackItem != null)
        {
            boolean visible = this.goToCurrentTrackItem.isVisible();
            boolean updatedVisible = (audioService != null && currentTrack != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != updatedVisible)
            {
                this.goToCurrentTrackItem.setVisible(updatedVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. The buttons view's click handler follows the same
     * state, so a tap on it pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);

        if (this.buttonsView != null)
            this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (this.playButton != null)
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    private void updateStatusText(CacheStatus status)
    {
        if (this.statusText == null)
            this.statusText = (TextView)findViewById(R.id.status_text);

        if (this.statusText != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                this.statusText.setText("");
            }
            else
            {
                String statusDescription = status.getLabel(this);

                this.statusText.setText(statusDescription);
            }
        }
    }

    /**
     * stopBlink and startBlink only drive the blinker; startBlink also makes the time text visible
     * and does nothing until that view has been found.
     */
    private void stopBlink()
    {
        if (blinker != null)
            blinker.stop();
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            if (timeCurrentText != null)
            {
                blinker.start();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * -1 means resolve the color from the toolbar_theme attribute. If that attribute is 0, the
     * previous themeColor is kept. The chosen color tints both icons and the time, status, track
     * and date texts.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0)
            {
                themeColor = ThemeUtils.getThemeColor(this, toolbarThemeAttr);
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView text;
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.themeColor);
        text = (TextView)findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(this.themeColor);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(this.themeColor);
        text = (TextView)findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(this.themeColor);
        text = (TextView)findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(this.themeColor);
    }

    /**
     * Polls the service once a second while it is playing, and stops rescheduling once playback
     * pauses, the service goes away, or onStop nulls seekBar. The bar only moves when the service
     * is on this playlist and track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean isNowPlaying = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack)
                        isNowPlaying = true;
                    if (isNowPlaying)
                    {
                        int position = audioService.getPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            String currentTime = TimeFormatter.formatTime(position);
                            setCurrentTimeText(currentTime);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time text according to blinkVisible, then flips the
     * flag.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The cache's status wins. fallbackStatus is used when the cache reports NONE or is not bound.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus fallbackStatus)
    {
        CacheStatus status = CacheStatus.NONE;

        if (this.cacheService != null)
            status = cacheService.getStatus(url);

        if (status == CacheStatus.NONE)
            status = fallbackStatus;

        return status;
    }

    /**
     * Brings the buttons, blink and status in line with the service's current state, using the
     * same per-state steps as the STATE_CHANGED handler. A track the service is not on gets a play
     * button and no blinking.
     */
    private void updateFromService()
    {
        if (audioService != null)
        {
            if (!isCurrentTrackPlaying())
            {
                updateControlButtons(false);
                stopBlink();
                return;
            }
            updateControlButtons(audioService.isPlaying());

            AudioService.PlaybackState playerState = audioService.getState();
            CacheStatus status;
            if (playerState == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startBlink();
                // While playing, a specific cache status such as STREAMING or DOWNLOADED takes
                // precedence over plain PLAYING.
                status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
                updateStatusText(status);
            }
            else if (playerState == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                status = CacheStatus.PAUSED;
                updateStatusText(status);
            }
            else if (playerState == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlink();
                status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
                updateStatusText(status);
            }
            else if (playerState == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if (playlist != null)
                {
                    AudioItem currentAudioItem = playlist.getItem(currentTrack);
                    if ((currentAudioItem != null) && currentAudioItem.isRemote() && (cacheService == null || !cacheService.isFileCached(currentAudioItem.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack, so URL comparisons against
     * it never match a real broadcast URL.
     */
    private String getCurrentUrl()
    {
        String currentUrl = "";
        if (playlist != null)
        {
            AudioItem currentAudioItem = playlist.getItem(currentTrack);
            if (currentAudioItem != null)
                currentUrl = currentAudioItem.uri;
        }
        return currentUrl;
    }

    /**
     * Refreshes the seek bar from whichever source fits. When the service is prepared and on this
     * track, the bar takes its live position and duration. Otherwise it takes the position saved
     * in the cache.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isNowPlaying = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack)
                isNowPlaying = true;
            // Not prepared or on another track: the bar shows the position saved in the cache, or
            // 0 when nothing is saved or the cache is unbound.
            if (!audioService.isPrepared() || !isNowPlaying)
            {
                AudioItem currentItem = null;
                if (playlist != null)
                {
                    AudioItem streamAudioItem = playlist.getItem(currentTrack);
                    if (streamAudioItem != null)
                        currentItem = streamAudioItem;
                }

                int cachePosition = 0;
                if (cacheService != null && currentItem != null)
                {
                    cachePosition = cacheService.getCacheIndex(currentItem.uri);
                    if (cachePosition > 0)
                    {
                        seekBar.setProgress(cachePosition);

                        String currentTime = TimeFormatter.formatTime(cachePosition);
                        setCurrentTimeText(currentTime);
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
            else
            {
                // On this track the bar's maximum follows the service duration; a duration of 0 or
                // less shows 0:00 as the total.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.formatTime(position);
                    setCurrentTimeText(currentTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    String totalTime = TimeFormatter.formatTime(duration);
                    setTotalTimeText(totalTime);
                }
                else
                    setTotalTimeText("0:00");

                // Starts the one-second progress polling only when the service is actually
                // playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                // A user drag seeks the service only when it is on this track. The position is
                // always stored in the cache, so a later startPlayback begins from it through
                // getSeekProgress.
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            boolean isNowPlaying = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack)
                                isNowPlaying = true;
                            if (isNowPlaying)
                            {
                                audioService.seekTo(progress);
                            }

                            String currentTime = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(currentTime);

                            if (cacheService != null)
                            {
                                String nowPlayingUrl = getCurrentUrl();
                                cacheService.setCacheSize(nowPlayingUrl, progress);
                            }
                        }
                    }
                }
            });

            // The pause button is shown only when the service is playing this very track.
            updateControlButtons(audioService.isPlaying() && isNowPlaying);
        }
    }

    /**
     * Returns 0 when the seek bar view cannot be found.
     */
    private int getSeekProgress()
    {
        int position = 0;

        if (getSeekBar() != null)
            position = seekBar.getProgress();

        return position;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private SeekBar getSeekBar()
    {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        return this.seekBar;
    }

    /**
     * Only a saved position greater than 0 moves the bar; otherwise the bar and time text are left
     * unchanged.
     */
    private void restoreSeekProgress(String url)
    {
        if (cacheService != null)
        {
            int cachePosition = cacheService.getCacheIndex(url);
            if (cachePosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(cachePosition);
                    String currentTime = TimeFormatter.formatTime(cachePosition);
                    setCurrentTimeText(currentTime);
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (this.timeCurrentText == null)
            this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        if (this.timeCurrentText != null)
            this.timeCurrentText.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime)
    {
        if (this.timeTotalText == null)
            this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
        if (this.timeTotalText != null)
            this.timeTotalText.setText(totalTime);
    }

    /**
     * isQueuedOrDownloading, isDownloadable and isDownloading all return false without a bound
     * cache service, which hides or blocks the matching actions.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (cacheService == null)
            return false;

        CacheStatus status = cacheService.getStatus(url);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * A URL counts as downloadable unless it is queued, downloading, downloaded or playing.
     */
    private boolean isDownloadable(String url)
    {
        if (cacheService == null)
            return false;

        CacheStatus status = cacheService.getStatus(url);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    private boolean isDownloading(String url)
    {
        if (cacheService == null)
            return false;

        CacheStatus status = cacheService.getStatus(url);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * NONE stands for an unbound cache service as well as a status the cache itself reports as
     * NONE.
     */
    private CacheStatus getCacheStatus(String url)
    {
        if (cacheService != null)
        {
            return cacheService.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    /**
     * Pauses only when the service is on this playlist and track. The cache entry is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean isNowPlaying = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack)
                isNowPlaying = true;
            if (isNowPlaying)
            {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);

                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Starting the service keeps it playing after this activity unbinds. If not yet connected, it
     * binds and leaves the seek bar setup to onServiceConnected; if already connected, it updates
     * the seek bar right away.
     */
    private void startAndBindAudioService(Intent intent)
    {
        startService(intent);
        if (!audioServiceConnected)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Plays the shown track. A local file or asset is played at once. A remote item that is not a
     * live stream plays from the cache if cached, streams in STREAM mode, and otherwise is
     * downloaded first. Nothing happens for an invalid index.
     */
    private void startPlayback(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(currentTrack))
        {
            if (audioService != null)
            {
                // The service gets this playlist before the PLAY intent, so the intent's
                // TRACK_INDEX refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (item != null)
            {
                if (!item.isLocalFile() && !item.isAsset())
                {
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        if (cacheService != null)
                        {
                            // A cached file is played with the current seek bar position, which is
                            // also saved as the cache position.
                            if (cacheService.isFileCached(item.uri))
                            {
                                // Already downloaded, play the cached file
                                Intent play = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrack);
                                play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                cacheService.setCacheSize(item.uri, seekPosition);
                                updateStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                startAndBindAudioService(play);
                                return;
                            }

                            // Stream mode plays straight from the URI, starting from the same
                            // saved seek position.
                            if (playerType == PlayerType.STREAM)
                            {
                                Intent play = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrack);
                                play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                cacheService.setCacheSize(item.uri, seekPosition);
                                updateStatusText(audioService != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAndBindAudioService(play);
                                return;
                            }

                            // Otherwise download the file first
                            if (isDownloadable(item.uri))
                            {
                                String url = item.uri;
                                if (url != null && url.length() > 0)
                                {
                                    if (StorageUtils.isStorageAvailable())
                                    {
                                        cacheService.setCacheSize(item.uri, getSeekProgress());
                                        if (!cacheService.startDownload(url, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            // A remote item with no bound cache service cannot be played or
                            // downloaded here; only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Intent play = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrack);
                    play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    play.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    if (cacheService != null)
                        cacheService.setCacheSize(item.uri, seekPosition);
                    updateStatusText(CacheStatus.PLAYING);
                    startAndBindAudioService(play);
                }
            }
        }
    }

    /**
     * Menu ids are checked first because the context menu can be rebuilt on a menu that already
     * holds some ids.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int menuText) {
        if (menu.findItem(menuId) == null)
            menu.add(0, menuId, 0, menuText);
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a bound cache service, so the status text keeps its previous value.
     */
    private void refreshCacheStatus(String url)
    {
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(url);

            updateStatusText(status);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only when at
     * least one item changed, so repeated broadcasts do not rebuild the menu each time. Cancel
     * here appears only while the URL is actively downloading.
     */
    private void refreshMenuItems() {
        if (cacheService != null && playlist != null)
        {
            String url = getCurrentUrl();
            boolean isDownloadable;
            boolean isAlreadyDownloaded;
            boolean isModified = false;
            boolean isDownloadableAudioItem;
            AudioItem currentAudioItem = this.playlist.getItem(this.currentTrack);

            if (currentAudioItem != null)
                isDownloadableAudioItem = currentAudioItem.isRemote();
            else
                isDownloadableAudioItem = false;
            isAlreadyDownloaded = this.cacheService.isFileCached(url);
            isDownloadable = isDownloadableAudioItem && !isAlreadyDownloaded;

            if (downloadItem != null)
            {
                boolean isVisible;

                isVisible = downloadItem.isVisible();
                boolean downloadVisible = isDownloadable && isDownloadable(url);
                if (isVisible != downloadVisible)
                {
                    downloadItem.setVisible(downloadVisible);
                    isModified = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isVisible;

                isVisible = cancelDownloadItem.isVisible();
                boolean cancelDownloadVisible = isDownloadable && isDownloading(url);
                if (isVisible != cancelDownloadVisible)
                {
                    cancelDownloadItem.setVisible(cancelDownloadVisible);
                    isModified = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible;

                isVisible = deleteItem.isVisible();
                boolean deleteVisible = isDownloadableAudioItem && cacheService.isFileCached(getCurrentUrl());
                if (isVisible != deleteVisible)
                {
                    deleteItem.setVisible(deleteVisible);
                    isModified = true;
                }
            }

            if (isModified == true)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            boolean isModified = false;
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                isModified = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                isModified = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                isModified = true;
            }

            if (isModified == true)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Compares against the shown track's URL, not the service's state; null or empty URLs never
     * match.
     */
    private boolean isNowPlaying(String forUrl)
    {
        return forUrl != null && forUrl.length() > 0 && forUrl.equals(getCurrentUrl());
    }

    /**
     * isPlaylistActive only requires the service to hold this playlist; isCurrentTrackPlaying also
     * requires the service's index to equal the shown track.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
    }

    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Follows the audio service's local broadcasts: state changes, position updates, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                CacheStatus status;
                String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int currentPlayerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // Updates are applied only for player type 2 when the playlist's current item is
                // the shown track and equals the broadcast item. Any other state change resets the
                // bar and shows play, since the service is busy elsewhere.
                if (currentPlayerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrack &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Enum valueOf throws for a null or unknown state name, so the service must
                    // send one of the PlaybackState names.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                    updateControlButtons(playerState == AudioService.PlaybackState.Playing);
                    switch (playerState)
                    {
                        case Playing:
                            setupSeekBar();
                            startBlink();
                            status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
                            updateStatusText(status);
                            break;
                        case Paused:
                            stopBlink();
                            status = CacheStatus.PAUSED;
                            updateStatusText(status);
                            break;
                        case Stopped:
                            resetSeekBar();
                            startBlink();
                            status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
                            updateStatusText(status);
                            break;
                        case Preparing:
                            startBlink();
                            if (playlist != null)
                            {
                                AudioItem currentAudioItem = playlist.getItem(currentTrack);
                                if ((currentAudioItem != null) && currentAudioItem.isRemote() && (cacheService == null || !cacheService.isFileCached(currentAudioItem.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                            break;
                    }

                    // Only on Playing is the go-to-track item re-checked.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else
                {
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlink();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions for other URLs are ignored. A matching position moves the bar and is
                // saved as this item's cache position.
                String currentFile = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isNowPlaying(currentFile))
                {
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);

                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTimeText(currentTime);
                    }

                    if (cacheService != null)
                    {
                        cacheService.setCacheSize(currentFile, seekPosition);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text is not shown here
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to a new track of this playlist; a missing index arrives as
                // -1.
                int currentTrackBroadcast = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (currentTrackBroadcast != currentTrack && isPlaylistActive())
                    showTrack(currentTrackBroadcast);
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                if (audioService != null)
                    updateStatusText(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Follows cache broadcasts for the shown URL and updates status, progress bar and menu items.
     * Broadcasts for other URLs are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11965_cache.dat")))
                    refreshMenuItems();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0)
                {
                    if (forUrl.equals(getCurrentUrl()))
                        refreshMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // menus refreshed, and the cache entry marked DOWNLOADED.
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0)
                {
                    if (forUrl.equals(getCurrentUrl()))
                    {
                        hideDownloadProgress();
                        refreshMenuItems();
                        updateStatusText(CacheStatus.DOWNLOADED);

                        if (forUrl != null && cacheService != null && playlist != null)
                        {
                            // -1 means the audio service is not on this track, in which case only the
                            // status is set, without a position.
                            int trackSeekPosition = -1;
                            if (isCurrentTrackPlaying())
                                trackSeekPosition = audioService.getPosition();

                            if (trackSeekPosition != -1)
                                cacheService.setItemState(forUrl, trackSeekPosition, CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(forUrl, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted message stays up for 4500 ms; then the status is rebuilt from the
                // service (playing or paused) or from the cache, and the menu items are refreshed.
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0)
                {
                    if (forUrl.equals(getCurrentUrl()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheStatus.PAUSED);
                                        else if (cacheService != null)
                                            updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                    }
                                    else if (cacheService != null)
                                        updateStatusText(cacheService.getStatus(getCurrentUrl()));

                                    refreshMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast11965_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0)
                {
                    if (forUrl.equals(getCurrentUrl()))
                    {
                        updateStatusText(CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0)
                {
                    if (forUrl.equals(getCurrentUrl()))
                    {
                        String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            String errorMessage = context.getString(R.string.error_message, error);
                            setStatusMessage(errorMessage);
                        }
                        else
                            updateStatusText(CacheStatus.ERROR);
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This broadcast carries its URL in the FILE extra, not FROM_URI; its STATUS extra
                // must be a CacheStatus name, or valueOf throws.
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (forUrl != null && forUrl.length() > 0 && forUrl.equals(getCurrentUrl()))
                {
                    String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (statusName != null)
                    {
                        CacheStatus cacheStatus = CacheStatus.valueOf(statusName);
                        updateStatusText(cacheStatus);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts for the shown URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0 && forUrl.equals(getCurrentUrl()))
                {
                    long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows bytes of total and the progress bar is
                    // updated; it is hidden once progress reaches the maximum. With an unknown
                    // total, only the byte count is shown.
                    if (totalBytes > 0)
                    {
                        String progressMessage = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressMessage);

                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String progressMessage = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressMessage);
                    }

                    refreshMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0 && forUrl.equals(getCurrentUrl()))
                {
                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    refreshMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String forUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (forUrl != null && forUrl.length() > 0)
                {
                    if (forUrl.equals(getCurrentUrl()))
                    {
                        // A non-empty error message is shown through the error_message string;
                        // otherwise the generic ERROR status label is used.
                        String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            String errorMessage = context.getString(R.string.error_message, error);
                            setStatusMessage(errorMessage);
                        }
                        else
                            updateStatusText(CacheStatus.ERROR);
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }
}
