/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel a download or delete a cached copy. Playback goes through a bound AudioService and
 * caching through a bound AudioCacheService. Both are bound in onStart and released in onStop,
 * together with three local broadcast receivers that keep the screen in step with them. The fields
 * playlist and trackIndex are shared by every method: showTrack sets trackIndex and redraws the
 * screen, and every receiver drops events unless they match the shown file URL or the service's
 * current track. Menus and control buttons are recomputed from service and cache status, not
 * stored separately.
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
 *  Activity for playing a single podcast episode.
 */
public class Podcast11968_Episode extends AndromoActivity
{
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks it up with ActivityUtils.getActivityIndex; after that it is
     * read only when showTrack builds its analytics type string.
     */
    int titleResId = -1;
    /**
     * Index of the episode on screen, -1 when none. showTrack sets it only when the index names an
     * existing item, and onCreate restores it from the saved "Track" value. It is compared with
     * the service's currentIndex to tell whether the shown episode is the one loaded in the
     * service.
     */
    private int trackIndex = -1;
    /**
     * May be swapped for the service's own playlist instance when both describe the same playlist,
     * so that later reads of current index and state see the service's live values.
     */
    private Playlist playlist;

    /**
     * View references are looked up lazily by the helpers that use them. onStop clears statusText
     * and seekBar so they are found again on the next start.
     */
    private ProgressBar downloadProgressBar;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only once the connection callback holds a live service. serviceBinding stops onStart
     * from issuing a second bindService while one is still pending.
     */
    private boolean audioBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * Set in the connection callback even when the binder's reference is empty, so onStop still
     * unbinds. cacheServiceBinding plays the same pending-bind role as serviceBinding.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private MenuItem goToCurrentTrackItem;
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context "play" entry. It is re-read from
     * PodcastPreferences on every onStart, so this initial value only lasts until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so a change would affect every instance; it gates the download entries in both
     * menus.
     */
    private static boolean allowDownload = true;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Flipped by the blink runnable on each tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean timeVisible;
    /**
     * Main-thread handler used only to delay restoring the status text after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint shared by the play and pause icons and the time, status, track and date texts.
     * applyColorScheme replaces it with the toolbar theme colour or the toolbar text colour.
     */
    private int controlColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Created once and reused, because updateControlButtons swaps the buttons container between
     * these two listeners as playback state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PlayPauseClickListener pauseClickListener = new PlayPauseClickListener();

    /**
     * Bound in onStart and startAndBindService. On connect it reconciles this screen's playlist
     * with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference that can come back empty; in that case the connection
            // is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
            {
                return;
            }
            audioBound = true;

            // Runs before the playlist reconciliation, so the seek bar reflects whatever the
            // service had loaded when the connection arrived.
            setupSeekBar();

            if (playlist != null)
            {
                // Four cases. If the service has no playlist, or an empty one, it takes ours,
                // tagged player type 2. If both describe the same playlist, we adopt the service's
                // instance. If they differ and the service is neither Preparing, Playing nor
                // Paused, ours replaces it. Otherwise the service keeps its running playlist and
                // this screen only displays its own track.
                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist == null || oldPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(oldPlaylist))
                {
                    playlist = oldPlaylist;
                }
                else if (oldPlaylist.state != PlaybackState.Preparing &&
                    oldPlaylist.state != PlaybackState.Playing && oldPlaylist.state != PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Menu visibility depends on audioService, which was null when the menu was last
                // prepared.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // A paused service on the shown track starts the blinking time display;
                    // isSameAs also guards against an index match that points at a different item.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            startTimeBlink();
                        }
                    }
                }
            }
            else
            {
                // With no playlist of our own, the screen adopts the service's playlist only if it
                // was set with player type 2 and was created by this activity. The match is the
                // full class name, or the class name containing the stored short activity name.
                // Adopting it also shows the service's current track.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String classNameLong = Podcast11968_Episode.this.getClass().getName();

                        if (classNameLong.equals(oldPlaylist.activityClassName) || classNameLong.contains(oldPlaylist.activityName))
                        {
                            playlist = oldPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service process goes away; onStop clears the same fields itself when it
        // unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Unlike the audio connection, the connected flag is set before the null check, so
            // onStop unbinds even when the reference came back empty.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService == null)
            {
                return;
            }
            // Selects the shared cache file, then preloads this podcast's own file. onStart
            // repeats the same two calls in the same order when the service is already connected.
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.preloadFile("Podcast11968_cache.dat");

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // Status text and the stored position are shown as soon as the cache service
                    // is available, because showTrack may have run before the connection existed.
                    updateCacheStatus(item.uri);

                    // When the service is on this exact track, setupSeekBar shows the live
                    // position, so the stored position is restored only for any other track.
                    boolean isSameTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == trackIndex;
                    if (!isSameTrack)
                    {
                        restoreDownloadProgress(item.uri);
                    }
                }
                // The download, cancel and delete items depend on cache state that was unknown
                // until now.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker with the "material" key; the result decides whether the
        // parent screen can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed()
    {
        // finish() is called before super.onBackPressed(), so the activity is closed whatever the
        // base class does with the back press.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart and unregistered in onStop goes through this
        // manager, so only broadcasts from within the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11968_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(-1) leaves the inflated layout with its own id, because ViewStub only
            // overrides the id when the inflated id is not -1.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Register the control buttons for the context menu
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Each button handles taps through its listener, and registerForContextMenu adds the
            // long-press menu built in onCreateContextMenu.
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
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (titleResId == -1)
        {
            // The index is looked up once per instance, from the podcast list activity's class
            // name.
            titleResId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11968");
        }

        // Restores the index saved under "Track". The track is drawn here only if a playlist is
        // already set; otherwise onStart draws it once it has fetched the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // This local shadows the field, and showTrack stores it only when the playlist
                // holds an item at that index; -1 changes nothing.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11968_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no toolbar text colour is known yet, so the theme's colour is used until
        // onToolbarSwatchReady supplies one.
        applyColorScheme(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every entry needs the cache service and a playlist; without them the menu shows only its
        // header.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            // True only for a remote item whose URL is not in the cache. Local files, assets and
            // cached remote files take the else branch instead.
            boolean notCached = (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentFileUrl()));
            if (notCached)
            {
                // Remote file that is not cached yet

                if (allowDownload && isDownloadable(getCurrentFileUrl()))
                {
                    // These numeric ids are the ones onContextItemSelected switches on.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. For example, a QUEUED or NONE status offers
                // Stream, while DOWNLOADING does not.
                boolean canStream = false;
                if (audioCacheService != null)
                {
                    CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
                    canStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
                }
                if (canStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and Stop appear only when the service holds this playlist on the shown
                // track, and then only in the matching playback state.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Local or already cached file

                if (audioService == null)
                {
                    // With no service, isCurrentTrackPlaying is false, so the condition
                    // short-circuits to true and Play is always offered.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete shows for any cached file, local-or-remote branch alike.
            if (audioCacheService.isFileCached(getCurrentFileUrl()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
        // Avoid duplicate entries
        if (menu.findItem(id) == null)
        {
            // Every entry uses group 0 and order 0, so entries keep the order they were added in.
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * Handlers that return true consume the selection at once. Play, stream, and download-and-play
     * with an existing item break out to the analytics call at the end; any unknown id goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;

        int menuId = menuItem.getItemId();
        switch (menuId)
        {
            case 15: // play
                playTrack(playerType);
                break;
            case 14: // stream
                playTrack(PlayerType.STREAM);
                break;
            case 16: // pause
                // Pause is ignored unless the service is on the shown track.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop goes to the service as a STOP intent, and only when the service holds this
                // playlist, whatever track it is on.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                // The seek to 0 applies to whichever track of this playlist the service is on. The
                // stored position of the playlist's current item is zeroed, and the seek bar is
                // reset only if that track is the one shown.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            audioCacheService.setCacheSize(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so each download keeps its own play target.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayPendingIntent = Podcast11968.createPlayPendingIntent(this,
                                playlist, trackIndex, item.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // With a connected service the download starts directly. Otherwise the
                            // service is started with a DOWNLOAD intent that carries the URL, the
                            // autoplay flag and the PendingIntent to fire.
                            audioCacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, autoPlayPendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                            startService(intent);
                        }
                        // This break is reached only when the item exists; with no playlist or
                        // item the case falls to the return below and starts nothing.
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null)
                {
                    // Same direct-or-intent pattern as download-and-play, but with autoplay false
                    // and no PendingIntent.
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null)
                {
                    // Cancel needs a live service; without one nothing happens.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 19: // delete
                if (audioCacheService != null)
                {
                    // Delete falls back to a DELETE intent when the service is not connected, so
                    // it works before the binding completes.
                    audioCacheService.deleteCached(getCurrentFileUrl());
                }
                else
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only by the play, stream and download-and-play cases; the returned title is
        // discarded.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so that updateMenuItems can change their visibility later without a
        // Menu reference.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown in the toolbar with the black share
        // icon; with it off, the item is removed from the menu.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Uses the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Intent intent;

        int menuId = menuItem.getItemId();
        switch (menuId)
        {
            case R.id.goto_current_track:
            {
                // Shows the playlist's current track when it has one; otherwise a toast explains
                // whether there is no current track or no playlist.
                String message = "";
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        showTrack(index);
                        return true;
                    }
                    else
                    {
                        message = getString(R.string.no_current_track);
                    }
                }
                else
                {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.download:
                // Same start-or-fallback download path as the context entry with id 12, with
                // autoplay off.
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(getCurrentFileUrl());
                }
                else
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Builds the shared text from the shown item as "title (artist, album, date) url",
            // leaving out missing parts. For example, artist "A", no album and a parseable date
            // give "T (A, <short date>) url". A date alone gives "T (<short date>) url" with no
            // comma.
            case R.id.share:
            {
                String msg = "";
                String title = getTitle().toString();
                String desc = "";
                String album = "";
                String date = "";
                String url = "";
                boolean hasDescPart = false;
                boolean hasAlbumPart = false;
                boolean hasDatePart = false;

                if (playlist != null)
                {
                    AudioItem item =  playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        title = item.title;
                        desc = item.artist;
                        album = item.album;
                        date = item.date;
                        url = item.uri;

                        // Each part counts only when non-null and non-empty.
                        hasDescPart = desc != null && desc.length() > 0;
                        hasAlbumPart = album != null && album.length() > 0;
                        hasDatePart = date != null && date.length() > 0;

                        msg = title;
                        if (hasDescPart || hasAlbumPart || hasDatePart)
                        {
                            msg = title + " (";
                            if (hasDescPart)
                            {
                                msg += desc;
                                if (hasAlbumPart)
                                {
                                    msg += ", " + album;
                                }
                                if (hasDatePart)
                                {
                                    // A date DateParser cannot parse is silently left out of the
                                    // text rather than shown raw.
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                    {
                                        msg += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbumPart)
                            {
                                msg += album;
                                if (hasDatePart)
                                {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null)
                                    {
                                        msg += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDatePart)
                            {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                {
                                    msg += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            msg += ")";
                        }
                        // The space and URL are appended even when the URI is empty. When the
                        // playlist exists but has no item at trackIndex, msg stays empty.
                        msg += " ";
                        msg += url;
                    }
                }
                else
                {
                    // Without a playlist only the activity title is shared, with no URL.
                    msg = title;
                }

                // Sends a plain-text ACTION_SEND with the message inside the listening_to string,
                // started directly rather than through a chooser.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String subject = getString(R.string.listening_to, msg);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);

                startActivity(intent);
                return true;
            }
            case R.id.rewind:
                // Same steps as the context rewind entry: seek the service to 0, zero the stored
                // position, then reset the seek bar if the shown track is the one playing.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null)
                        {
                            audioCacheService.setCacheSize(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(Podcast11968_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is visible only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown one. For example, showing track 3
        // while track 5 plays makes it visible.
        if (goToCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isSamePlaylist && index != -1 && index != trackIndex);
            }
            else
            {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // The three cache items need downloads allowed, a live cache service and a playlist;
        // otherwise all three are hidden.
        if (allowDownload && audioCacheService != null && playlist != null)
        {
            final String url = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            boolean notCached = (item != null && item.isRemote() && !audioCacheService.isFileCached(url));

            if (downloadItem != null)
            {
                downloadItem.setVisible(notCached && isDownloadable(url));
            }
            if (cancelDownloadItem != null)
            {
                // Here a QUEUED file also shows Cancel; updateMenuItems uses isDownloading, which
                // matches DOWNLOADING only.
                cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(url));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isFileCached(getCurrentFileUrl()));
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            // The playlist is replaced only when the manager has one, and an index of -1 keeps the
            // track already shown.
            Playlist newPlaylist = Podcast11968_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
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

        // Loads into the same contentAdLayout container as onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Takes the manager's playlist only if none is set. A saved or earlier index wins over the
        // intent's TRACK_INDEX.
        if (playlist == null)
        {
            playlist = Podcast11968_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on every start so that a change made in PodcastPreferences applies when the user
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;
        // The audio service is only bound, not started here. The START action and player type 2
        // travel with the bind intent; PLAY intents later start it through startAndBindService.
        if (!audioBound && !serviceBinding)
        {
            serviceBinding = true;

            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT asks the system to treat the binding as important to this client.
        if (!cacheServiceConnected && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // An already-connected cache service gets the same two cache file calls the connection
            // callback makes.
            if (cacheServiceConnected && audioCacheService != null)
            {
                audioCacheService.switchFile("audio_cache.dat");

                audioCacheService.preloadFile("Podcast11968_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, fileDownloaderFilter);
            }
        }

        // The bind calls above complete later, so this normally runs with audioService null and
        // does nothing. The connection callback calls it again once the service arrives.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A save is requested before the reference is cleared below; the argument may be null if
        // the service never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds and clears state only for connections that completed; the flags are reset so the
        // next onStart binds again.
        if (audioBound)
        {
            unbindService(audioServiceConnection);
            audioBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceConnected)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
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
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so that getSeekBar and setCacheStatusText look the views up again after a
        // restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor)
    {
        // -1 means the swatch produced no main colour, so the control and header backgrounds keep
        // their current colour. The text colour is applied in either case.
        if (mainColor != -1)
        {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(textColor);
    }

    // Implementation of private methods

    private void applyColorScheme(int textColor)
    {
        // With -1 the colour comes from the toolbar_theme attribute. When that attribute does not
        // resolve (0), the previous controlColor is kept.
        if (textColor == -1)
        {
            final int attrId = R.attr.toolbar_theme;
            final int themeResId = ThemeUtils.resolveAttribute(this, attrId);
            if (themeResId != 0)
            {
                controlColor = ThemeUtils.getThemeColor(this, themeResId);
            }
        }
        else
        {
            controlColor = textColor;
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN tints only the icon's opaque pixels, so the icon keeps its shape and takes
            // controlColor.
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Starting the service keeps it alive past unbinding. If already bound, the connection
     * callback will not run again, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);

        if (!audioBound)
        {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on and
     * whether or not it is playing.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares with the playlist's current index, which after adoption is the service's own value.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Like isPlaylistPlaying but also requires the service's currentIndex to equal the shown
     * track; the playback state itself is not checked.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
    }

    /**
     * Null or empty URLs never match, so broadcasts without a file never touch this screen.
     */
    private boolean isCurrentFile(String fileUrl)
    {
        return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
    }

    /**
     * Local and asset items are always played. Remote non-live items play at once when cached or
     * in STREAM mode; in other modes a downloadable file starts downloading instead. Live streams
     * and invalid indexes do nothing. Each path stores the seek bar position first, so playback or
     * a later visit resumes there.
     */
    private void playTrack(PlayerType playerType)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // The service gets our playlist before the PLAY intent, so the TRACK_INDEX extra
                // refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                if (item.isLocalFile() || item.isAsset())
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    // The seek bar progress uses the same millisecond units as the service's
                    // positions and seekTo.
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setCacheSize(item.uri, seekPosition);
                    }

                    // Status is set right away rather than waiting for the STATE_CHANGED
                    // broadcast.
                    setCacheStatusText(CacheStatus.PLAYING);

                    startAndBindService(intent);
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.isFileCached(item.uri))
                        {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setCacheSize(item.uri, seekPosition);

                            {
                                CacheStatus status = CacheStatus.PLAYING;
                                // A cached file still shows STREAMING if the service is currently
                                // streaming this same file.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                {
                                    status = CacheStatus.STREAMING;
                                }
                                setCacheStatusText(status);
                            }

                            startAndBindService(intent);
                        }
                        else if (playerType == PlayerType.STREAM)
                        {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setCacheSize(item.uri, seekPosition);

                            {
                                CacheStatus status = CacheStatus.STREAMING;
                                // A stream request shows PLAYING instead when the service is
                                // already playing this file from local storage.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                                {
                                    status = CacheStatus.PLAYING;
                                }
                                setCacheStatusText(status);
                            }

                            startAndBindService(intent);
                        }
                        else if (isDownloadable(item.uri))
                        {
                            String fileUrl = item.uri;
                            if (fileUrl != null && fileUrl.length() > 0)
                            {
                                // A download needs both a non-empty URL and available storage;
                                // each failure shows its own toast.
                                if (StorageUtils.isStorageAvailable())
                                {
                                    audioCacheService.setCacheSize(item.uri, getSeekPosition());
                                    // A false result means the download did not start; the user
                                    // gets a toast and playback does not begin.
                                    boolean result = audioCacheService.startDownload(fileUrl, true);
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
                    else
                    {
                        // Without the cache service a remote item cannot be played in any mode.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * An index with no item leaves the screen and trackIndex unchanged. Otherwise the header,
     * description, status, seek range, menus and playback controls are all redrawn for the new
     * track.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                this.trackIndex = trackIndex;

                String title = item.title;
                String summary = item.description;
                String date = "";
                String artist = "";
                int duration = item.duration;

                if (item.date != null && item.date.length() > 0)
                {
                    Date dateValue = DateParser.parse(item.date);
                    Date now = new java.util.Date();
                    if (dateValue != null)
                    {
                        // The date is shown relative to now at minute resolution with abbreviated
                        // forms; a date that does not parse is shown as stored.
                        date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                String text = "";
                if (this.trackIndex != -1 && playlist != null)
                {
                    // The track line is 1-based, so index 2 in a playlist of 10 is shown with
                    // x_of_y as 3 and 10.
                    text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null)
                {
                    // Only a null description gets the placeholder; an empty string is shown as
                    // empty.
                    if (summary == null)
                    {
                        summary = getString(R.string.no_description);
                    }
                    textView.setText(summary);
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artist is only ever the empty string here, so the heading, divider and artist
                // text are always hidden.
                if (artist.length() > 0)
                {
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // Without a cache service the status is NONE, so the progress bar is hidden.
                boolean notDownloading = getCacheItemStatus(item.uri) != CacheStatus.DOWNLOADING;
                if (notDownloading)
                {
                    hideDownloadProgress();
                }

                if (duration > 0)
                {
                    String total = TimeFormatter.formatDuration(duration);

                    setTotalTime(total);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        // item.duration is in seconds and the seek bar works in milliseconds, so
                        // 125 s gives a maximum of 125000.
                        seekBar.setMax(duration * 1000);
                    }
                }

                // The stored position is applied after the range is set, so setProgress is not
                // clipped by an old maximum.
                restoreDownloadProgress(item.uri);
                updateMenuVisibility();
                updateMenuItems();
                // Brings the play and pause buttons, blinking and status into line with the
                // service when it is on this track.
                syncWithService();

                String analyticsActivityTitle = getActivityTitleForAnalytics();
                // Built but not passed on anywhere in this method.
                String analyticsActivityType = "Podcast (" + ActivityUtils.getAppName(this, titleResId) + ")";
            }
        }
    }

    private CacheStatus getCacheItemStatus(String fileUrl)
    {
        // NONE stands for "unknown" whenever the cache service is not connected.
        CacheStatus result = CacheStatus.NONE;
        if (audioCacheService != null)
        {
            result = audioCacheService.getStatus(fileUrl);
        }

        return result;
    }

    private String getCurrentFileUrl()
    {
        // Returns an empty string, never null, when there is no playlist or item; callers compare
        // against it freely.
        String result = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                result = item.uri;
            }
        }

        return result;
    }

    private int getSeekPosition()
    {
        // 0 when the seek bar is missing, so playback then starts from the beginning.
        int result = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
        {
            result = seekBar.getProgress();
        }

        return result;
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setupSeekBar()
    {
        // Always looks the view up again instead of using getSeekBar's cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);

            // Live values apply only when the service is prepared and on this exact track;
            // otherwise the stored cache position is shown.
            if (audioService.isPrepared() && isSameTrack)
            {
                // The service's duration replaces the item-based maximum that showTrack set.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                {
                    int duration = audioService.getDuration();
                    String text = "0:00";
                    if (duration > 0)
                    {
                        text = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(text);
                }

                if (audioService.isPlaying())
                {
                    // Starts the once-per-second progress polling; progressTask keeps rescheduling
                    // itself only while playing.
                    seekBar.postDelayed(progressTask, 1000);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null)
                {
                    // getCacheIndex holds the last stored playback position for the URL, in seek
                    // bar units.
                    final int position = audioCacheService.getCacheIndex(item.uri);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // With no cache service or item, the bar is zeroed but the time text is left
                    // as it was.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user act here, so setProgress calls from code do not
                        // feed back into seeking.
                        if (fromUser && audioService != null)
                        {
                            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean isSameTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);

                            // The service seeks only when it is on this track. The label and
                            // stored position are updated in any case, so the next playTrack
                            // starts from the dragged point.
                            if (isSameTrack)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheSize(getCurrentFileUrl(), progress);
                            }
                        }
                    }
                }
            );
            // isSameTrack is the value computed at the top of this method; pause shows only if the
            // service is playing this track.
            updateControlButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * False without a cache service. Otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so a PAUSED or STREAMING file can still be downloaded.
     */
    private boolean isDownloadable(String fileUrl)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUrl);
            result = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
        }

        return result;
    }

    /**
     * Matches DOWNLOADING only; updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String fileUrl)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUrl);
            result = (status == CacheStatus.DOWNLOADING);
        }

        return result;
    }

    /**
     * Counts a queued file too; the context menu and onPrepareOptionsMenu use it for Cancel.
     */
    private boolean isQueuedOrDownloading(String fileUrl)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUrl);
            result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
        }

        return result;
    }

    private void startTimeBlink()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Stopping leaves the time label visible, so a blink that stopped mid-cycle does not leave it
     * hidden.
     */
    private void stopTimeBlink()
    {
        if (blinkTask != null && currentTimeText != null)
        {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeText != null)
                {
                    // Each tick applies the current flag and then flips it, so the label
                    // alternates between visible and invisible.
                    currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );

    private void setCurrentTime(String time)
    {
        // Looked up lazily; if the view is absent the call does nothing.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    /**
     * Polls the service once per second. It updates the bar only when the service is on the shown
     * track, and reschedules only while playing, so a pause or stop ends the chain.
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);

                if (isSameTrack)
                {
                    int position = audioService.getPosition();

                    // A position of zero or less shows "0:00".
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void pausePlayback()
    {
        // Pauses only when the service is on the shown track. The cache status is marked PAUSED
        // before the PAUSE intent goes out.
        if (audioService != null && playlist != null)
        {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);

            if (isSameTrack)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Zeroes the bar and label, used when playback stops or moves to another track.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the stored playback position onto the seek bar and time label; a stored value of zero
     * or less leaves both unchanged.
     */
    private void restoreDownloadProgress(String fileUrl)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getCacheIndex(fileUrl);

            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private void setCacheStatusText(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // STOPPED and READY clear the text; every other status shows its own label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // Writes free text into the same view that cache status labels use, so the next status
            // update replaces it.
            statusText.setText(text);
        }
    }

    private void updateCacheStatus(String fileUrl)
    {
        if (audioCacheService != null)
        {
            // Without a cache service the status text is left as it is.
            CacheStatus status = audioCacheService.getStatus(fileUrl);

            setCacheStatusText(status);
        }
    }

    private void updateControlButtons(boolean isPlaying)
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
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            // Tapping the buttons area acts as pause while playing and as play otherwise, matching
            // which of the two icons is shown.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            // Exactly one of play and pause is visible at any time.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateMenuVisibility()
    {
        boolean wasVisible;
        boolean isVisible;

        if (goToCurrentTrackItem != null)
        {
            wasVisible = goToCurrentTrackItem.isVisible();
            // Visible when the service holds this playlist, a track is shown, and the playlist's
            // current index differs from the shown one. The menu is invalidated only when
            // visibility actually changes.
            isVisible = (audioService != null && trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (wasVisible != isVisible)
            {
                goToCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems()
    {
        boolean updateNeeded = false;

        if (audioCacheService != null && playlist != null)
        {
            final String url = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // Same visibility rules as onPrepareOptionsMenu, except that Cancel uses
            // isDownloading, so a QUEUED file does not show it here.
            boolean notCached = (item != null && item.isRemote() && !audioCacheService.isFileCached(url));

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = notCached && isDownloadable(url);
                if (wasVisible != isVisible)
                {
                    updateNeeded = true;
                    downloadItem.setVisible(isVisible);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = notCached && isDownloading(url);
                if (wasVisible != isVisible)
                {
                    updateNeeded = true;
                    cancelDownloadItem.setVisible(isVisible);
                }
            }
            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = audioCacheService.isFileCached(getCurrentFileUrl());
                if (wasVisible != isVisible)
                {
                    updateNeeded = true;
                    deleteItem.setVisible(isVisible);
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    updateNeeded = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    updateNeeded = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    updateNeeded = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        // Collects changes across all three items so the menu is invalidated at most once per
        // call.
        if (updateNeeded)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void syncWithService()
    {
        // Without a service nothing changes. When the service is on another track or playlist, the
        // screen shows Play and stops blinking.
        if (audioService != null)
        {
            if (!isCurrentTrackPlaying())
            {
                updateControlButtons(false);
                stopTimeBlink();
                return;
            }
            updateControlButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing)
            {
                setupSeekBar();
                stopTimeBlink();
                // getCacheStatusOr shows the cache's own status when it has one, and PLAYING
                // otherwise.
                setCacheStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheStatus.PLAYING));
            }
            else if (state == PlaybackState.Paused)
            {
                startTimeBlink();
                setCacheStatusText(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped)
            {
                resetProgress();
                stopTimeBlink();
                setCacheStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheStatus.STOPPED));
            }
            else if (state == PlaybackState.Preparing)
            {
                stopTimeBlink();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote())
                    {
                        boolean cached = (audioCacheService != null && audioCacheService.isFileCached(item.uri));
                        if (!cached)
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns alternate when the cache service is missing or reports NONE. For example, NONE with
     * alternate STOPPED gives STOPPED, and DOWNLOADED gives DOWNLOADED.
     */
    private CacheStatus getCacheStatusOr(String fileUrl, CacheStatus alternate)
    {
        CacheStatus result = alternate;
        final CacheStatus tempStatus = (audioCacheService != null)? audioCacheService.getStatus(fileUrl) : CacheStatus.NONE;
        if (tempStatus != CacheStatus.NONE)
        {
            result = tempStatus;
        }

        return result;
    }

    /**
     * Handles taps on the pause button, and on the buttons area while playing.
     */
    final class PlayPauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Plays in the mode read from preferences in onStart.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives the service broadcasts registered in onStart and reflects them on screen when they
     * concern this playlist and track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // A state change is applied only for player type 2 and an item matching the
                // playlist's current item, and only when the current index is the shown track. Any
                // other state change resets this screen to idle.
                if (playerType == 2 && playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be a PlaybackState constant name; valueOf throws for
                    // any other value.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    boolean isPlaying = (state == PlaybackState.Playing);
                    updateControlButtons(isPlaying);

                    if (state == PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopTimeBlink();
                        setCacheStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheStatus.PLAYING));
                    }
                    else if (state == PlaybackState.Paused)
                    {
                        startTimeBlink();
                        setCacheStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopTimeBlink();
                        setCacheStatusText(getCacheStatusOr(getCurrentFileUrl(), CacheStatus.STOPPED));
                    }
                    else if (state == PlaybackState.Preparing)
                    {
                        stopTimeBlink();
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote())
                            {
                                boolean cached = (audioCacheService != null && audioCacheService.isFileCached(currentItem.uri));
                                if (!cached)
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    state = PlaybackState.valueOf(stateText);
                    if (state == PlaybackState.Playing)
                    {
                        // A track starting to play may change whether go-to-current-track should
                        // be visible.
                        updateMenuVisibility();
                    }
                }
                else
                {
                    resetProgress();
                    updateControlButtons(false);
                    stopTimeBlink();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Matched by file URL, not by index, so the same file shown anywhere gets the new
                // position, and the stored position is kept current.
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isCurrentFile(fileUrl))
                {
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setCacheSize(fileUrl, seekPosition);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service when it moves to another track of this playlist.
                int newIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying())
                {
                    showTrack(newIndex);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                // The error is shown only while a service is bound, whatever file it concerns.
                if (audioService != null)
                {
                    setCacheStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives the cache service broadcasts registered in onStart. Each branch acts only when the
     * broadcast's URL is the shown file.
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
                // Only the shared cache file and this podcast's own file are relevant here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11968_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    // Finishing a download hides the progress bar and refreshes the menus, so
                    // Delete appears and the download items go away.
                    hideDownloadProgress();
                    updateMenuItems();
                    setCacheStatusText(CacheStatus.DOWNLOADED);

                    // When the service is on this track, DOWNLOADED is stored with its current
                    // position. Otherwise position stays -1 and only the status is set.
                    if (fromUri != null && audioCacheService != null && playlist != null)
                    {
                        int position = -1;
                        if (isCurrentTrackPlaying())
                        {
                            position = audioService.getPosition();
                        }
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
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    // "Deleted" is shown for 4.5 seconds, then replaced by PLAYING or PAUSED from
                    // the service, or otherwise by the cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        final int DELAY_MSECONDS = 4500;
                        handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setCacheStatusText(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setCacheStatusText(CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            setCacheStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setCacheStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, DELAY_MSECONDS
                        );
                    }

                    // A toast confirms the deletion in addition to the temporary status text.
                    Toast.makeText(Podcast11968_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    // Both cancel paths, from the cache service and from the downloader, end in
                    // the same CANCELLED text and menu refresh.
                    setCacheStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    // A non-empty message is shown inside the error_message template; otherwise
                    // the generic ERROR label is used.
                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setCacheStatusText(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                {
                    String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (statusName != null)
                    {
                        // The STATUS extra must be a CacheStatus constant name; valueOf throws for
                        // any other value.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        setCacheStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives the downloader broadcasts registered in onStart and shows download progress,
     * cancellation and errors for the shown file.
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
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    long current = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    // A total of zero means the size is unknown, so only the byte count so far is
                    // shown and the progress bar is left untouched.
                    if (total > 0)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so progress and max
                        // stay on one scale for the bar.
                        int progress = TimeFormatter.toProgressUnits(current);
                        int max = TimeFormatter.toProgressUnits(total);

                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            // The bar hides itself once progress reaches max; for example, equal
                            // values for current and total hide it.
                            downloadProgressBar.setVisibility((progress < max)? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatByteCount(context, current, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    setCacheStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
                {
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setCacheStatusText(CacheStatus.ERROR);
                    }

                    // An error also hides the progress bar, so a failed download leaves no partial
                    // bar on screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
