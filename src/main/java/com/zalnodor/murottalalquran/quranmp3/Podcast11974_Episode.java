/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart binds to AudioService for playback and to
 * AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters them, so the services are reachable
 * only between those calls and code that uses them first checks for null, directly or through
 * helpers such as isCurrentTrackPlaying. The shown track is held in trackIndex, set by showTrack,
 * and helpers compare it with the playlist's current index or the service's currentIndex to decide
 * whether the service is on this track. The playback position is written with setCacheSize and
 * read back with getCacheIndex.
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
 * Podcast episode details activity.
 */
public class Podcast11974_Episode extends AndromoActivity {
    /**
     * Static flag that gates the download entries in both the context menu and the options menu.
     * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
     * context menu leaves out download and download-and-play.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable passes it this
     * activity and the style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared in onStop or on disconnect, so
     * it is null before the first connection and after the activity stops.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true only after a non-null service arrives. audioBindRequested is set as
     * soon as bindService is called, so a second onStart or startAndBind does not bind again while
     * the connection is still pending. onStop clears both.
     */
    private boolean serviceBound;
    private boolean audioBindRequested;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Same pair as for the audio service, for AudioCacheService; cacheBindRequested stops onStart
     * from binding twice before audioCacheConnection fires.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Theme and UI
    private int toolbarColor;
    /**
     * -1 means the activity index has not been looked up yet; onCreate resolves it once, and
     * showTrack uses it to build the analytics activity type.
     */
    int themeIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareEnabled = true;

    // Playlist and playback
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only for an index that yields an
     * item. onSaveInstanceState saves it under "Track", and onCreate reads it back from there.
     */
    private int trackIndex = -1;
    /**
     * Starts as STREAM and is replaced in each onStart by the user's default play mode, so menu
     * and button playback follow the current preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI elements with lazy-loaded getters
    private SeekBar seekBar;
    /**
     * Cached view lookups, each filled on first use by its setter or getter. onStop clears
     * statusTextView and seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * Filled from the inflated options menu in onCreateOptionsMenu and null before it, which is
     * why every visibility update checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Timer-related
    private final Handler uiHandler = new Handler();
    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Tick task for the blink timer, started by startBlink while playback is paused. It does
     * nothing until currentTimeView has been looked up, and stopBlink leaves the view visible
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Default tint for controls and text, with the alpha byte in the top eight bits;
     * applyThemeColor replaces it with the toolbar color when one can be resolved.
     */
    private int themeColor = 0xDFFFFFFF;

    /**
     * Single listener instances that setPlayPauseVisibility swaps onto the buttons container, so
     * tapping the container does what the visible button does.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns the SeekBar view, lazily loading it on first access.
     *
     * @return the SeekBar, or null if not present in the layout
     */
    private SeekBar getSeekBar() {
        // Looks the view up only while the cached field is null. After onStop clears the field,
        // the next call finds the view again.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Resolves the cache status for a given file, checking the cache service for an updated status
     * first and returning the provided default if not available.
     *
     * @param fileUri the file URI to check
     * @param defaultStatus the fallback status if the service has no entry
     * @return the resolved cache status
     */
    private CacheStatus resolveStatus(String fileUri, CacheStatus defaultStatus) {
        // Prefers the cache service's view of the file. For example, a DOWNLOADED entry is
        // returned as is, while a NONE entry, or no bound service, gives defaultStatus such as
        // PLAYING or STOPPED.
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
        return (status != CacheStatus.NONE) ? status : defaultStatus;
    }

    /**
     * Applies the appropriate color from the provided theme color in all elements of the activity.
     *
     * @param toolbarColor theme color of the toolbar; -1 indicates that it is derived from the toolbar theme
     */
    private void applyThemeColor(int toolbarColor) {
        // -1 means the color comes from the toolbar_theme attribute. If that attribute resolves to
        // 0, themeColor keeps its earlier value. Reassigning the parameter changes only this local
        // copy.
        if (toolbarColor == -1) {
            int attrIndex = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrIndex != 0) {
                toolbarColor = ThemeUtils.getThemeColor(this, attrIndex);
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }

        // SRC_IN keeps the image's alpha shape and fills it with themeColor, so the play and pause
        // glyphs take the theme tint. Views missing from the layout are skipped.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date texts share the same color, so they stay readable on
        // the toolbar-colored background set in onToolbarSwatchReady.
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }

        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(themeColor);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }

        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }

        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(themeColor);
        }
    }

    /**
     * Starts the audio service with the play intent, then binds once. If the service is already
     * bound, onServiceConnected will not run again, so the seek bar is refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds a menu item to a context menu if an item with that ID doesn't exist. This is to prevent
     * duplication of identical menu items.
     *
     * @param menu context menu
     * @param xmlId item ID
     * @param title item title as a string resource (xml) ID
     */
    private static void addMenuItem(ContextMenu menu, int xmlId, int title) {
        // Adds an item only when its ID is not already in the menu. If another path has already
        // put, say, ID 15 into the menu, calling this again adds no second Play entry.
        if (menu.findItem(xmlId) == null) {
            menu.add(0, xmlId, 0, title);
        }
    }

    /**
     * Gets the activity title suitable for use in analytics.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the same title resource that onCreate sets on the toolbar.
        return getString(R.string.Podcast11974_activity_title);
    }

    /**
     * Returns the activity type for analytics.
     *
     * @return activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window coloring to the base activity's default handling.
        return false;
    }

    /**
     * Gets the names of the class(es) of this activity's parent(s) from the app's resources.
     *
     * @return an array of zero or more strings containing the names of the class(es) of this
     * activity's parent(s).
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so a parent can change without
        // code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a detail screen for the base activity.
        return true;
    }

    /**
     * Checks if the parent activity of this activity is reachable.
     *
     * @return true if parent of this activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" style name, whether a parent activity can
        // be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Tells the base activity to set up a toolbar, which later triggers onToolbarSwatchReady
        // with its colors.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity, then lets the default back handling run.
        finish();
        super.onBackPressed();
    }

    /**
     * Dispatch context menu item selection to the appropriate handler method.
     *
     * @param item selected menu item
     * @return true if the selected item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // IDs 11 to 19 are the ones added by onCreateContextMenu. Cases that break fall through to
        // the common return true at the end; the others return at once.
        switch (item.getItemId()) {
            // Forces streaming whatever the user's default play mode is.
            case 14:
                // Stream playback.
                playEpisode(PlayerType.STREAM);
                break;
            // Uses the default play mode read in onStart.
            case 15:
                // Normal playback.
                playEpisode(playerType);
                break;
            case 16:
                // Pause.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop.
                if (isServicePlaylistActive()) {
                    // Stops through a STOP intent even when bound, and only when the service holds
                    // this playlist, whatever track it is on.
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind.
                if (isServicePlaylistActive()) {
                    // Seeks the service to 0 and saves 0 as the position of the playlist's current
                    // item. The seek bar and time are reset only when the service is on the shown
                    // track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setCacheSize(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code is taken from RequestCodes.next for each pending
                        // intent built here.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast11974.makePlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentFileName(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Download.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 19:
                // Delete.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            default:
                // IDs not listed here are handled by the base activity.
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager and the views must exist before onStart registers
        // receivers and showTrack writes into the views.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11974_activity_title);

        // Control kit.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // Inflates the controls layout in place of the stub. Passing -1, the no-ID value, to
        // setInflatedId leaves the inflated root with the ID from its own layout. The stub is
        // hidden if inflation yields nothing.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the buttons container are registered for context menus, so a long press
        // opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
        // Looks up the index once; a value other than -1 set earlier is kept.
        if (themeIndex == -1) {
            themeIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11974");
        }

        // Playlist (if restoring from an instance state saved previously)
        if (savedInstanceState != null) {
            // Restores the index that onSaveInstanceState saved under "Track".
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Playlist (if starting from an intent)
        if (playlist != null && trackIndex == -1) {
            // Get the playlist and track index from the activity intent, if we have one.
            Intent intent = getIntent();
            if (intent != null) {
                // Reads the track from the intent and the playlist from the shared playlist
                // manager.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11974_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        // Loads the content ad, ties the hardware volume keys to the music stream, and derives
        // colors from the toolbar theme by passing -1.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyThemeColor(-1);
    }

    /**
     * Creates context menu for long clicks.
     *
     * @param menu        context menu
     * @param view        view for which the context menu is created
     * @param contextMenuInfo context menu info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Builds the long-press menu with the same item IDs that onContextItemSelected handles.
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist, the menu has only its header. This block also
        // guarantees a non-null audioCacheService for the isFileCached call near its end.
        if (audioCacheService != null && playlist != null) {
            // The first branch covers a remote episode that is not yet cached, with download,
            // cancel and stream choices. The else branch covers local, asset or already cached
            // files with play, pause and stop.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isFileCached(getCurrentFileName())) {
                // Download entries appear only when downloads are enabled and the file's status is
                // not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the file is QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFileName();
                CacheStatus status;
                // status is assigned inside the condition chain. Streaming is offered unless the
                // file is already streaming, downloading, downloaded, playing or paused, so NONE
                // or QUEUED still lets the user stream.
                boolean canStream = audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying returns true only with a non-null audioService, so the
                // isPlaying call after it cannot reach a null service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so the negated test
                // short-circuits and Play is added without calling isPlaying on the null service.
                if (audioService == null) {
                    // Service not running.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Service is running.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the seek bar shows a position past 0. It uses the cached
            // field, which is null after onStop until the seek bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any file the cache holds, remote or not.
            if (audioCacheService.isFileCached(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items whose visibility changes later through
        // onPrepareOptionsMenu, updateGoToTrackItem and updateDownloadItems.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled the share item always shows as a toolbar action with the share
        // icon; otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Hands the inflater and menu to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Called when delayed ads may be loaded. Sets up the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        // Runs the base handling, then loads the content ad into the same layout onCreate uses.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when activity receives a new intent. Shows the track given by the intent.
     *
     * @param intent intent that started this activity
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including in onStart, see the new extras. The
        // playlist is replaced only if the manager has one, and the view moves only when
        // TRACK_INDEX is present.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast11974_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as null. Only the preferences and share cases break to the shared startActivity
        // call; every other case returns directly.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current track. Without a current track or a playlist, a
                // long toast explains why instead.
                String message = null;
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                if (message == null) {
                    return true;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                // Same stop and rewind handling as the context menu items 17 and 18.
                if (isServicePlaylistActive()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isServicePlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setCacheSize(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Same download, cancel and delete handling as context menu items 12, 13 and 19,
            // including the intent fallbacks when the cache service is not bound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileName());
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences screen; onStart reads the default play mode again
                // when the user comes back.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share:
                // The share text is "title (album, artist, date) uri". Empty parts and their
                // commas are left out, and the parentheses appear only if at least one part
                // exists. For example, title T with album A and no artist or date gives "T (A)
                // uri". A pubDate that DateParser cannot parse adds nothing.
                String title = "";

                // Falls back to the activity title when there is no playlist. With a playlist but
                // no item at trackIndex, itemTitle becomes the empty title.
                String itemTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String trackDate = audioItem.date;
                        // A part counts only if it is non-null and non-empty; each kind of part
                        // sets its own flag so the separators can be chosen.
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = trackDate != null && trackDate.length() > 0;
                        if (hasAlbum || hasArtist || hasDate) {
                            trackTitle += " (";
                            if (hasAlbum) {
                                trackTitle += album;
                                if (hasArtist) {
                                    trackTitle += ", " + artist;
                                }
                                if (hasDate) {
                                    // The date is parsed and formatted as an abbreviated calendar
                                    // date here, unlike the relative span that showTrack shows.
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                trackTitle += artist;
                                if (hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += audioItem.uri;
                        title = trackTitle;
                    }
                    itemTitle = title;
                }
                // Sends a plain-text share intent whose text is the listening_to string wrapped
                // around itemTitle.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only by the preferences and share cases, both of which set intent.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible when the service holds this playlist and the playlist has
        // a current index other than the shown one. For example, showing track 3 while track 5
        // plays makes it visible; showing track 5 hides it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean servicePlaylistIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(servicePlaylistIsPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // canCache means a remote episode not yet in the cache. Download also needs canDownload,
        // cancel needs a QUEUED or DOWNLOADING status, and delete needs a remote cached file.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canCache = audioItem != null && audioItem.isRemote() && !audioCacheService.isFileCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(canCache && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isFileCached(getCurrentFileName()));
            }
        } else {
            // With downloads disabled, the cache service unbound or no playlist, all three
            // download items are hidden.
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

    /**
     * Saves the index of the shown track.
     *
     * @param outState saved instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown index so onCreate can restore it after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Takes the shared playlist if none is held yet, then shows the known track, or the
        // intent's TRACK_INDEX when trackIndex is still -1.
        if (playlist == null) {
            playlist = Podcast11974_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Reads the default play mode again on each start, so a change made in preferences applies
        // when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with no startService call, so it lives while bound
        // unless something else starts it; playEpisode starts it through startAndBind.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT. If it is still bound, the
        // same two cache data files are selected again, as audioCacheConnection does on connect.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11974_cache.dat");
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and clears it, so each start/stop cycle registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // audioService is null here after onStop, so this call only looks the seek bar up; the
        // position is filled when onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the cache service to save its state while the reference is still held; the
        // reference is dropped a few steps later.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds and clears the flags so the next onStart binds afresh. The service references
        // are nulled at once because onServiceDisconnected is not called for an unbind.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping these cached views forces fresh lookups after a restart.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background swatch, so the controls and header backgrounds stay as they are.
        // The title color is passed on; -1 there makes applyThemeColor derive the color from the
        // toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout heading = findViewById(R.id.episode_header);
            if (heading != null) {
                heading.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    /**
     * Sets this activity's content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Enables the Pause button and sets up the click handler if pause is visible, otherwise enables
     * the Play button and sets its click handler.
     *
     * @param pauseVisible indicates whether to show the pause or play button: true for show the
     * pause button, false for show the play button.
     */
    private void setPlayPauseVisibility(boolean pauseVisible) {
        // Shows exactly one of play or pause and points the container's click listener at the
        // matching action. For example, pauseVisible true hides play, shows pause, and makes a tap
        // on the container pause.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((pauseVisible) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((!pauseVisible) ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((pauseVisible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows information for the given track.
     *
     * @param trackIndex track index to show information for.
     */
    private void showTrack(int trackIndex) {
        // Does nothing unless the playlist has an item at trackIndex; only then does the shown
        // index change.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String text = audioItem.title;
                String description = audioItem.description;
                String artist = "";
                String time = "";
                // A parseable date becomes a relative span measured against now in minute steps,
                // for example an episode from two hours ago is shown relative to the current time.
                // An unparseable date is shown as its raw text, and an empty date hides the date
                // view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        time = audioItem.date;
                    }
                }

                TextView textTextView = findViewById(R.id.title_text);
                if (textTextView != null) {
                    textTextView.setText(text);
                }
                TextView trackTextView = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shows a 1-based position: index 0 in a 12-item playlist gives x_of_y with 1
                    // and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = findViewById(R.id.date_text);
                if (time != null && time.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(time);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description string instead.
                    descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
                }
                TextView artistHeadingTextView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Shows the cache status, and hides the progress bar unless this file is
                // downloading right now, so a running download keeps its bar.
                showStatusFor(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // duration is in seconds and the seek bar works in milliseconds, so 90 seconds
                // gives a maximum of 90000. A duration of 0 leaves the total time and maximum
                // untouched.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Moves the seek bar to the saved position, then refreshes the menus and play
                // state for the new track.
                restoreProgress(audioItem.uri);
                updateGoToTrackItem();
                updateDownloadItems();
                syncPlaybackState();
                String activityTitle = getActivityTitleForAnalytics();
                String activityType = "Podcast (" + ActivityUtils.getAppName(this, themeIndex) + ")";
            }
        }
    }

    /**
     * Starts blinking the current time view.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stops blinking and makes the time view visible again, since the timer may have stopped
        // on an invisible tick. Without a looked-up time view it does nothing.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection for AudioService. On connect it reconciles the activity playlist with the
     * service's playlist and restores the UI state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Called by Android when a connection to the {@link AudioService} is established.
         *
         * @param name      component name
         * @param binder    service binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If that yields null, the method
            // returns before serviceBound is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                // Service is null.
                return;
            }
            serviceBound = true;
            updateSeekBar();
            // Four cases: an empty service playlist gets ours; the same playlist is adopted from
            // the service so both share one instance with its current index and state; a different
            // idle playlist is replaced; a different playlist that is preparing, playing or paused
            // is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist not defined in service yet: set it and the player type.
                    audioService.setPlaylist(playlist);
                    // Sets the player type to 2, the value the STATE_CHANGED handler and the
                    // no-playlist branch below test for.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    // The service's other playlist is idle: replace it with this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu, since go to current track depends on the service's
                // playlist.
                supportInvalidateOptionsMenu();
                // Resumes blinking if the service is paused on the shown track, so the paused
                // state shows right after reconnecting.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Check if the service is playing a playlist (from this activity). If so, update our playlist with it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's playlist if it
                // was set with player type 2 and by this activity's class, by full class name or
                // contained activity name, and shows its current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Called by Android when the connection to the {@link AudioService} is lost. Resets the audio
         * service reference to null.
         *
         * @param name the component name of the connected service
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference when the service connection is lost.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for AudioCacheService. It selects the cache data files and refreshes the status,
     * position and download items for the shown track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        /**
         * Called by Android when a connection to the {@link AudioCacheService} is established.
         *
         * @param name the component name of the connected service
         * @param binder the service binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheServiceBound is set even if the reference is null, so onStop still unbinds.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects audio_cache.dat and preloads this podcast's cache file. onStart repeats
                // these calls when the service is still bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11974_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        showStatusFor(audioItem.uri);
                        // The saved position is restored only when the audio service is absent or
                        // not on this track; otherwise the live position from updateSeekBar stays.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateDownloadItems();
                }
            }
        }

        /**
         * Called by Android when the connection to the {@link AudioCacheService} is lost. Resets the
         * audio cache service reference to null.
         *
         * @param name the component name of the connected service
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles playback broadcasts from AudioService and applies them only when they concern the
     * shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // The state applies only for player type 2, an item that matches the playlist's
                // current item, and a current index equal to the shown track. Any other
                // STATE_CHANGED resets the view to a stopped play button.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    setPlayPauseVisibility(newState == AudioService.PlaybackState.Playing);
                    CacheStatus status;
                    // Playing refreshes the seek bar, which also starts the one-second progress
                    // updater. Paused blinks the time. Stopped resets the position. The cache
                    // service's own status wins over the default for Playing and Stopped.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        status = CacheStatus.PAUSED;
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isFileCached(currentItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    showCacheStatus(status);
                    // Refreshes go to current track only on Playing, when the service has just
                    // settled on this track.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlink();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies a position only for the shown track's file. It moves the seek bar and
                // time and stores the position through setCacheSize, so a later restoreProgress
                // returns it.
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isPlayingFile(uri)) {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(uri, position);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used in this activity.
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track when the service holds this playlist.
                int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast11974_Episode.this.trackIndex && isServicePlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Shows ERROR only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles byte-level download broadcasts for the shown file. A URI that is null, empty or for
     * another file is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L);
                        // With a known total, shows "x of y" text and a progress bar sized in
                        // units from toProgressUnits that hides once progress reaches the total.
                        // With a total of 0, only the bytes received so far are shown.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        // A cancelled or failed download hides the progress bar and refreshes the
                        // menu items. A non-empty error message is shown in place of the generic
                        // ERROR label.
                        showCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts and applies those about the shown file, or, for LOADED,
     * about either of this activity's cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // LOADED counts only for the two cache files selected in onStart and
                // audioCacheConnection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11974_cache.dat"))) {
                    updateDownloadItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        updateDownloadItems();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        // A finished or already-cached download hides the progress bar, refreshes
                        // the menus and shows DOWNLOADED.
                        hideDownloadProgress();
                        updateDownloadItems();
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        // Stores the position the service reports with the DOWNLOADED status. A
                        // value of -1 means the service is not on this track, and then only the
                        // status is set.
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int streamPosition = -1;
                            // isCurrentTrackPlaying returns true only with a bound service, so
                            // getPosition is called only when the service is on this track.
                            if (isCurrentTrackPlaying()) {
                                streamPosition = audioService.getPosition();
                            }
                            if (streamPosition != -1) {
                                audioCacheService.setItemState(fromUri, streamPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        // Shows the deleted message at once, then after 4.5 seconds replaces it
                        // with the current status. PLAYING or PAUSED come from the audio service;
                        // otherwise the cache service's status is used.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheStatus status;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            status = CacheStatus.PLAYING;
                                            showCacheStatus(status);
                                        } else if (audioService.isPaused()) {
                                            status = CacheStatus.PAUSED;
                                            showCacheStatus(status);
                                        } else if (audioCacheService != null) {
                                            status = audioCacheService.getStatus(getCurrentFileName());
                                            showCacheStatus(status);
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            status = audioCacheService.getStatus(getCurrentFileName());
                                            showCacheStatus(status);
                                        }
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast11974_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        // A cache-level cancel shows CANCELLED and refreshes the menus, but leaves
                        // the progress bar as it is.
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateDownloadItems();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String uri = getCurrentFileName();
                    if (fromUri.equals(uri)) {
                        String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the status as an enum name and is shown only for the shown
                // file. A missing status name is ignored.
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    String currentFile = getCurrentFileName();
                    if (uri.equals(currentFile)) {
                        String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                        if (statusName != null) {
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Play button and container click: plays with the default play mode read in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Handles click on the play button.
         *
         * @param view the clicked View
         */
        @Override
        public void onClick(View view) {
            // The analytics title is looked up, and its result is not used.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause button and container click: pauses only when the service is on the shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        /**
         * Handles click on the pause button.
         *
         * @param view the clicked View
         */
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays the selected episode.
     */
    private void playEpisode(PlayerType playerType) {
        // Needs a valid shown track. A bound service first gets this playlist, player type 2 and
        // the active flag, so the PLAY intent's TRACK_INDEX refers to the same list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and assets play at once from the seek bar's position, and that
                // position is saved for the file before the service starts.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(audioItem.uri, seekPosition);
                    }
                    showCacheStatus(CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isFileCached(audioItem.uri)) {
                            // Episode is in the cache.
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setCacheSize(audioItem.uri, seekPosition);
                            CacheStatus status = CacheStatus.PLAYING;
                            if (audioService != null) {
                                // The status shows STREAMING instead of PLAYING when the service
                                // is already on this file and streaming it.
                                if (isPlayingFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isStreaming()) {
                                        status = CacheStatus.STREAMING;
                                    }
                                }
                            }
                            showCacheStatus(status);
                            startAndBind(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setCacheSize(audioItem.uri, seekPosition);
                            CacheStatus status = CacheStatus.STREAMING;
                            if (audioService != null) {
                                if (isPlayingFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isPlayingLocalFile()) {
                                        status = CacheStatus.PLAYING;
                                    }
                                }
                            }
                            showCacheStatus(status);
                            startAndBind(intent);
                        } else {
                            // Ask the audio cache service to download the file.
                            if (canDownload(audioItem.uri)) {
                                String fromUri = audioItem.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isStorageAvailable()) {
                                        audioCacheService.setCacheSize(audioItem.uri, getSeekProgress());
                                        boolean startingDownload = audioCacheService.startDownload(fromUri, true);
                                        if (!startingDownload) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Gets the file name of the shown track from the playlist.
     *
     * @return Track file name, or empty string if the track index is invalid.
     */
    private String getCurrentFileName() {
        // The empty result never matches a broadcast URI, because every receiver branch rejects
        // empty URIs before comparing.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Gets the sound file status from the audio cache service and displays it on the status line.
     *
     * @param uri file name or URL.
     */
    private void showStatusFor(String uri) {
        // Does nothing while the cache service is unbound, so the previous status text stays.
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * Displays a status string that indicates the current action of the audio cache service for a
     * specified file name.
     *
     * @param status cache status reported by the audio cache service.
     */
    private void showCacheStatus(CacheStatus status) {
        // STOPPED and READY blank the status line; every other status shows its label text.
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            String statusString = null;
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusString = "";
            } else {
                statusString = status.getLabel(this);
            }
            statusTextView.setText(statusString);
        }
    }

    /**
     * Pauses playback, if the shown track is the one the audio service is on.
     */
    private void pausePlayback() {
        // Marks the file PAUSED in the cache before sending PAUSE, so a status query made before
        // the service's broadcast already sees the paused state.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Indicates whether the shown track is the current track of the playlist.
     *
     * @return true if the shown track is the current track of the playlist.
     */
    private boolean isCurrentTrack() {
        // Compares the shown index with the playlist's own current index and does not look at the
        // service, unlike isCurrentTrackPlaying.
        if (playlist != null) {
            if (playlist.getCurrentIndex() == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether the given track of this activity is the current track of the audio service.
     *
     * @return true if the given track of this activity is the current track of the audio service..
     */
    private boolean isCurrentTrackPlaying() {
        // True only when the service is bound, holds this same playlist, and its currentIndex
        // equals the shown index, whether or not it is actually playing.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether the currently selected track is queued for download or downloading.
     *
     * @param uri file name or URL of the file to check
     * @return true if the currently selected track is queued for download or downloading.
     */
    private boolean isQueuedOrDownloading(String uri) {
        // False while the cache service is unbound; otherwise true for QUEUED or DOWNLOADING.
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Indicates whether the currently selected track is downloading.
     *
     * @param uri file name or URL of the file to check
     * @return true if the currently selected track is downloading.
     */
    private boolean isDownloading(String uri) {
        // Narrower than isQueuedOrDownloading: a QUEUED file gives false here.
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Indicates whether the given file can be downloaded.
     *
     * @param uri file name or URL of the file to check
     * @return true if the currently selected track can be downloaded.
     */
    private boolean canDownload(String uri) {
        // False while unbound; otherwise true for any status except QUEUED, DOWNLOADING,
        // DOWNLOADED and PLAYING. For example, NONE, CANCELLED or PAUSED allow a download.
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Indicates whether the audio service playlist is the same as the activity playlist.
     *
     * @return true if the audio service playlist is the same as the activity playlist
     */
    private boolean isServicePlaylistActive() {
        // Checks only that the playlists match; the service may be on any track.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the cache status for a selected file.
     *
     * @param uri file name or URL
     * @return Status of the selected file, or {@link CacheStatus#NONE} if the cache service is not
     * available.
     */
    private CacheStatus getCacheStatus(String uri) {
        // Returns NONE when the cache service is unbound, so callers such as showTrack treat the
        // file as not downloading.
        if (audioCacheService != null) {
            return (audioCacheService.getStatus(uri));
        }
        return CacheStatus.NONE;
    }

    /**
     * Checks whether the specified file is the file of the shown track.
     *
     * @param uri file URL
     * @return true if the specified file is the file of the shown track.
     */
    private boolean isPlayingFile(String uri) {
        // Null or empty URIs never match, so a broadcast without a file name is ignored.
        if (uri != null && uri.length() > 0) {
            if (uri.equals(getCurrentFileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the shown seek position in milliseconds; 0 when the seek bar is missing.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Resets seek bar and sets current time to "0:00".
     */
    private void resetProgress() {
        // Always resets the time text to 0:00, even when there is no seek bar.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the saved playback position of the given file in the seek bar.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            // Reads the position stored earlier through setCacheSize. Only a positive value moves
            // the seek bar, so 0 leaves the current display.
            int position = audioCacheService.getCacheIndex(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * Updates the menu state of the "Go to current track" menu item.
     */
    private void updateGoToTrackItem() {
        // Calls supportInvalidateOptionsMenu only when visibility actually changes, so repeated
        // showTrack or STATE_CHANGED calls do not rebuild the menu each time.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Visible when the service holds this playlist, a track is shown, and the playlist's
            // current index is a different track.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isServicePlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the text of the total time view.
     *
     * @param time total playback time
     */
    private void setTotalTime(String time) {
        // Looks the total time view up on first use and skips the update when the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Updates the visibility state of the download, cancel download and delete menu items based on
     * the currently selected sound.
     */
    private void updateDownloadItems() {
        // Tracks whether any of the three items changed so the menu is rebuilt at most once per
        // call.
        boolean invalidateMenu = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canCache = audioItem != null && audioItem.isRemote() && !audioCacheService.isFileCached(uri);
            if (downloadItem != null) {
                boolean visibleState = downloadItem.isVisible();
                boolean downloadCandidate = canCache && canDownload(uri);
                if (visibleState != downloadCandidate) {
                    downloadItem.setVisible(downloadCandidate);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visibleState = cancelDownloadItem.isVisible();
                // Cancel here depends on DOWNLOADING only, so a queued file does not show it
                // through this path.
                boolean cancelDownloadCandidate = canCache && isDownloading(uri);
                if (visibleState != cancelDownloadCandidate) {
                    cancelDownloadItem.setVisible(cancelDownloadCandidate);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visibleState = deleteItem.isVisible();
                boolean deleteCandidate = audioItem != null && audioItem.isRemote() && audioCacheService.isFileCached(getCurrentFileName());
                if (visibleState != deleteCandidate) {
                    deleteItem.setVisible(deleteCandidate);
                    invalidateMenu = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden; the menu is
            // rebuilt only if one was visible.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Refreshes the seek bar from the playback position every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs while the service is playing or paused. It moves the seek bar only when the
            // service is on the shown track, and reposts itself every 1000 ms only while playing,
            // so pausing leaves one final update.
            if (seekBar != null && audioService != null && ((audioService.isPlaying() || audioService.isPaused()))) {
                boolean serviceOnTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex;
                if (serviceOnTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gets the seek bar view, sets its position and total size from the audio service or the cache,
     * and installs its change listener.
     */
    private void updateSeekBar() {
        // Looks the view up on every call, replacing the cached field, and does nothing more
        // unless the audio service is bound.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrackIndex = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex;
                // A prepared service on the shown track supplies the maximum and position in
                // milliseconds and starts the one-second updater while playing. Otherwise the
                // position saved in the cache is shown.
                if (audioService.isPrepared() && isCurrentTrackIndex) {
                    // Update seek bar from audio service.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    int progress = audioService.getPosition();
                    String time = "";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    max = audioService.getDuration();
                    setTotalTime((max > 0) ? TimeFormatter.formatTime(max) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update seek from cache.
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && audioItem != null) {
                        int progress = audioCacheService.getCacheIndex(audioItem.uri);
                        String time = "";
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            time = TimeFormatter.formatTime(progress);
                        } else {
                            seekBar.setProgress(0);
                            time = "0:00";
                        }
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // A listener is installed on each call. User drags seek the service only when it
                // is on this track, but always update the time text and the saved position, so a
                // later play starts from the dragged point.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean serviceOnTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex;
                            if (serviceOnTrack) {
                                // Audio service is playing file we're seeking in.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(getCurrentFileName(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Shows pause only when the service is playing the shown track.
                setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrackPlaying());
            }
        }
    }

    /**
     * Sets the text of the status message view.
     *
     * @param message message to display in the status bar.
     */
    private void setStatusMessage(String message) {
        // Looks the status view up on first use and skips the update when it is missing.
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Sets the text of the current time view.
     *
     * @param time current playback time
     */
    private void setCurrentTime(String time) {
        // Looks the view up on first use and caches it; the blink task also needs this field set.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
        // Looks the progress bar up on first use and skips the update when it is missing.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the playback state of the UI based on the state of the audio service.
     */
    private void syncPlaybackState() {
        // Mirrors the STATE_CHANGED handling using the service's current state instead of a
        // broadcast. When the service is on another track, it shows the play button and stops
        // blinking.
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                setPlayPauseVisibility(false);
                stopBlink();
                return;
            }
            setPlayPauseVisibility(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                status = CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isFileCached(audioItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }
            showCacheStatus(status);
        }
    }
}
