/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays, pauses, stops and seeks, and a cache
 * service that downloads, deletes, and stores a status and resume position per URI. onStart loads
 * the shown track, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds and unregisters, so both service references are null outside that window and
 * every caller checks them. User actions go out as direct service calls when a service is bound,
 * or as started-service intents when it is not. Results come back as broadcasts that refresh the
 * seek bar, status text, play/pause buttons and menu items, but only for the episode on screen,
 * which can differ from the one the audio service is playing.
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

import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast11962_Episode extends AndromoActivity {
    /**
     * Gates the download, cancel and delete options items and the download entries of the context
     * menu. Being static, it is shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Consulted only by isParentReachable, which passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it by class name; loadTrack passes it to
     * ActivityUtils.getAppName.
     */
    int activityIndex = -1;
    /**
     * Playlist index of the episode on screen; -1 means none yet. Only loadTrack sets it, and only
     * when the playlist has an item at that index. It is saved under "Track" and compared with
     * audioService.currentIndex to tell whether the service is on this episode.
     */
    private int currentTrackIndex = -1;
    private int toolbarColor;
    /**
     * Colour applied to the play/pause icons and the five text views by applyTintColor; it is
     * replaced by an explicit colour or the toolbar theme colour.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * onStart overwrites this from PodcastPreferences. With STREAM, an uncached remote episode is
     * streamed; otherwise playWithMode downloads it first with autoplay.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The "requested" flag is set when bindService is issued, and the "bound" flag once
     * onServiceConnected arrives. onStart checks both, so a second bind is not issued while the
     * first connection is still pending. onStop clears both so the next start binds again.
     */
    private boolean audioServiceBound, audioBindRequested;
    private boolean cacheServiceBound, cacheBindRequested;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean timeTextVisible;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * These four menu references are captured in onCreateOptionsMenu and are null until the menu
     * exists, so every updater null-checks them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    /**
     * Used to register and unregister the three receivers; LocalBroadcastManager delivers only
     * broadcasts sent within this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean shareEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Runs the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies timeTextVisible and then flips it. Starting from false, the first tick
     * hides the elapsed time and the next shows it again, so the time flashes while paused.
     * stopBlink ends this and forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Refreshes the elapsed time while the service plays. It reposts itself every 1000 ms only
     * while isPlaying is true, so after a pause or stop the loop ends on the next tick. The bar
     * moves only when the service's playlist and index match the shown episode.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = isSameList && audioService.currentIndex == currentTrackIndex;
                if (currentTrack) {
                    int position = audioService.getPosition();
                    // A zero or negative position is shown as 0 progress and "0:00" rather than
                    // being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks the bar up lazily because onStop nulls the field; after a restart the next caller
     * finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for the file and falls back to the caller's state. For
     * example, with preferred PLAYING and a cache status of DOWNLOADED it returns DOWNLOADED; with
     * a status of NONE or no bound cache service it returns PLAYING.
     */
    private CacheStatus resolveCacheState(String filename, CacheStatus preferred) {
        CacheStatus state = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
        if (state == CacheStatus.NONE) {
            return preferred;
        }
        return state;
    }

    /**
     * A textColor of -1 means "take the toolbar theme colour". If the theme attribute does not
     * resolve (0), tintColor keeps its previous value. Since Java ints are signed, an explicit
     * 0xFFFFFFFF equals -1 and also takes the theme path.
     */
    private void applyTintColor(int textColor) {
        if (textColor != -1) {
            tintColor = textColor;
        } else {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int color = ThemeUtils.getThemeColor(this, themeResId);
                tintColor = color;
            }
        }
        // SRC_IN keeps each icon's shape and alpha but replaces its colour with tintColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service before binding lets it keep running after this activity unbinds in
     * onStop. When it is already bound, no onServiceConnected will follow, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Attached to the play button and, while playback is not running on this track, to the buttons
     * container.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Uses the preference mode; the context menu's stream entry calls playWithMode with
            // STREAM instead.
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reconciles this screen's playlist with the one the audio service already holds, since the
     * service can outlive this activity and may be busy with another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() can return null; the
            // connection is then left unbound and nothing else runs.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // The seek bar refreshes before reconciliation, so it reflects the service's current
            // list and index.
            updateSeekBar();
            if (playlist != null) {
                Playlist currentList = audioService.getPlaylist();
                // An idle service with no tracks simply takes this playlist.
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentList)) {
                    // When the lists match, the service's own instance is adopted, so
                    // getCurrentIndex here follows the service as it moves between tracks.
                    playlist = currentList;
                } else {
                    // For a different list, the service is switched only when it is not preparing,
                    // playing or paused; a busy service keeps its other playlist.
                    AudioService.PlaybackState state = currentList.state;
                    if (state != AudioService.PlaybackState.Preparing) {
                        if (state != AudioService.PlaybackState.Playing) {
                            if (state != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                }
                // Rebuilds the options menu so the go-to-current-track item reflects the
                // reconciled lists.
                supportInvalidateOptionsMenu();
                // Reopening the screen on a track that is paused in the service resumes the time
                // blink.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's list when it was
                // built for this activity, matched either by full class name or by the list's
                // activityName appearing in that name, and then shows the service's current track.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    String classNameFromAudioPlaylist = audioServicePlaylist.activityClassName;
                    if (activityClassName.equals(classNameFromAudioPlaylist) ||
                            activityClassName.contains(audioServicePlaylist.activityName)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * On connect, the cache service selects "audio_cache.dat" and preloads
     * "Podcast11962_cache.dat". onStart repeats the same pair when it is already bound.
     * Afterwards, the shown episode's status, resume position and menu items are refreshed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11962_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        refreshStatus(currentItem.uri);
                        boolean isSameTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == currentTrackIndex;
                        // When the audio service is on this very episode, the live position comes
                        // from the service through updateSeekBar, so the stored position is not
                        // applied over it.
                        if (!isSameTrack) {
                            restoreSeekProgress(currentItem.uri);
                        }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11962_activity_title);
        // Inflate the episode controls into the player stub.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.episode_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // Each lookup runs only if the field is still null. registerForContextMenu makes a long
        // press on the play button, pause button or container open the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (activityIndex == -1) {
            // The index is looked up by this activity's class name string; loadTrack later turns
            // it into an app name.
            activityIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11962");
        }
        if (savedInstanceState != null) {
            // Restores the episode index saved in onSaveInstanceState. When no playlist is
            // available yet, onStart loads this index once it fetches the playlist.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }
        // A fresh launch without a restored track takes the TRACK_INDEX extra from the intent; -1
        // leaves the screen empty.
        if (playlist != null && currentTrackIndex == -1) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11962_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this activity is in front, the hardware volume keys adjust the audio stream given
        // here.
        setVolumeControlStream(3);
        // Applies the theme tint at first. onToolbarSwatchReady may call applyTintColor again
        // later with a swatch colour.
        applyTintColor(-1);
    }

    @Override
    protected void setContentView() {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the service holds this same playlist, has a current
        // index, and that index is not the one on screen. For example, service on index 4 while
        // index 2 is shown makes it visible; showing 4 hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(visible && currentIndex != -1 &&
                        currentIndex != currentTrackIndex);
            }
        }
        // For a remote, uncached episode, download shows while a download can start and cancel
        // shows while it is queued or downloading. Delete shows only once the episode is cached.
        // Without the cache service or a playlist, all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean canShowButtons = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.isFileCached(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(canShowButtons && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canShowButtons && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() &&
                        audioCacheService.isFileCached(getCurrentFileUri()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AudioItem currentItem;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Moves the screen to the playlist's current track. An index of -1 reports no current
            // track, and a missing playlist reports the no-playlist error, each as a long toast.
            case R.id.goto_current_track:
                int errorMessageId;
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                        return true;
                    }
                    errorMessageId = R.string.no_current_track;
                } else {
                    errorMessageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // Without a playlist, the activity title is shared. With a playlist but no item at
                // the shown index, shareText stays empty and the empty string is what gets shared.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(currentTrackIndex);
                    if (shareItem != null) {
                        String content = shareItem.title;
                        String author = shareItem.album;
                        String album = shareItem.album;
                        String pubDate = shareItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Builds "title (details) uri". A date is included only when DateParser
                        // can parse it, formatted as an abbreviated date. For example, an item
                        // with only a parseable date gives "T (D) uri", and one with neither album
                        // nor date gives "T uri".
                        if (hasAuthor || hasAlbum || hasDate) {
                            content += " (";
                            Date dateValue;
                            if (hasAuthor) {
                                content += author;
                                if (hasAlbum) {
                                    content += ", " + album;
                                }
                                if (hasDate) {
                                    dateValue = DateParser.parse(pubDate);
                                    if (dateValue != null) {
                                        content += ", ";
                                        content += DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                content += album;
                                if (hasDate) {
                                    dateValue = DateParser.parse(pubDate);
                                    if (dateValue != null) {
                                        content += ", ";
                                        content += DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                dateValue = DateParser.parse(pubDate);
                                if (dateValue != null) {
                                    content += DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            content += ")";
                        }
                        content += " ";
                        shareText = content + shareItem.uri;
                    }
                    listeningTo = shareText;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The built text is formatted into the listening_to string and sent through the
                // standard plain-text SEND intent.
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, listeningTo));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop is sent only while the service plays this screen's playlist, so another
                // playlist's playback is never stopped from here.
                boolean playlistActive = isPlaylistActive();
                if (playlistActive) {
                    startService(new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // isPlaylistActive guarantees audioService is non-null. Position 0 is stored for
                // the service's current item, and the on-screen bar resets only when the shown
                // episode is the one the service is on.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.download:
                // A download without autoplay. When the cache service is not bound, the same
                // request is sent as a started-service intent so it still reaches the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
                            getCurrentFileUri());
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel has no intent fallback; without a bound cache service it does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                // Deletes the cached copy, directly or, when the cache service is unbound, through
                // a DELETE intent. The DELETED broadcast then updates the status.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource rather than being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from cache and playback state. The entry IDs 11 to 19 are the
        // ones onContextItemSelected dispatches on. Nothing is added unless both the cache service
        // and a playlist are present.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            // This branch covers episodes that can play at once: local items, already cached
            // items, or no item at the shown index.
            if (currentItem == null || !currentItem.isRemote() ||
                    audioCacheService.isFileCached(getCurrentFileUri())) {
                if (audioService == null) {
                    // With no audio service, isCurrentTrackPlaying is false, so the condition
                    // short-circuits and play is always offered.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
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
            } else {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentFileUri();
                CacheStatus streamStatus = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null &&
                        streamStatus != CacheStatus.STREAMING &&
                        streamStatus != CacheStatus.DOWNLOADING &&
                        streamStatus != CacheStatus.DOWNLOADED &&
                        streamStatus != CacheStatus.PLAYING &&
                        streamStatus != CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the bar has moved past 0, and delete only for a cached
            // file; both are checked after either branch.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isFileCached(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only when no item with that ID exists yet, so repeated calls for one ID leave
     * a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play. A fresh request code from RequestCodes.next() keeps this
            // PendingIntent from matching an earlier one with the same intent, which would
            // otherwise be reused.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem == null) {
                        return true;
                    }
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast11962.buildPlayPendingIntent(
                            this,
                            playlist,
                            currentTrackIndex,
                            currentItem.title,
                            requestCode);
                    if (audioCacheService != null) {
                        // The pending intent is passed with autoplay set. The fallback intent
                        // carries the same URI, autoplay flag and pending intent as extras.
                        audioCacheService.startDownloadWithOptions(getCurrentFileUri(), false, true, pendingIntent);
                        break;
                    }
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                    break;
                }
                // Reached only without a playlist: returns at once, skipping the analytics call at
                // the end.
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // Stream ignores the preference and forces STREAM mode in playWithMode.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playbackMode);
                break;
            case 16:
                // Pauses only when the service is on the shown episode; pausePlayback repeats that
                // check itself.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Same rewind steps as the options-menu entry: seek the service to 0, store 0 for
                // its current item, and reset the visible bar when this is that track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setCacheSize(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFileUri());
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play and stream cases break out of the switch to reach this analytics call;
        // every other case has already returned.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast11962_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * True unless the file is queued, downloading, downloaded or playing; for example NONE or
     * CANCELLED allow a new download. Without a cache service it is always false.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(filename);
        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    private boolean isDownloading(String filename) {
        return audioCacheService != null && audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
    }

    /**
     * Used where a cancel entry should also appear for a download still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Starts playback of the shown episode. Local and asset files play directly. A cached remote
     * file plays from the cache, and an uncached one is streamed in STREAM mode or otherwise
     * downloaded with autoplay. Each play request carries the current seek bar position, so
     * playback resumes where the bar stands.
     */
    private void playWithMode(PlayerType defaultPlaybackMode) {
        int seekPosition;
        // An invalid shown index, such as -1 before any track loads, leaves everything unchanged.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // The service gets the playlist before the PLAY intent arrives, so the TRACK_INDEX
            // extra refers to the same list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item == null) {
                return;
            }
            // The bar position is read once, sent as SEEK_TO and stored for the URI, and the
            // status shows PLAYING before the service confirms.
            if (item.isLocalFile() || item.isAsset()) {
                Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                seekPosition = getSeekPosition();
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setCacheSize(item.uri, seekPosition);
                }
                setStatusText(CacheStatus.PLAYING);
                startAndBindService(playIntent);
                return;
            }
            if (!item.isLiveStream() && item.isRemote()) {
                String filename;
                if (audioCacheService != null) {
                    // A cached remote file plays without streaming. The status reads STREAMING
                    // only if the service is already streaming this same file, and PLAYING
                    // otherwise.
                    if (audioCacheService.isFileCached(item.uri)) {
                        Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                        audioCacheService.setCacheSize(item.uri, seekPosition);
                        boolean isSameFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        CacheStatus status = isSameFile && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                        setStatusText(status);
                        startAndBindService(playIntent);
                        return;
                    }
                    // In STREAM mode the status reads PLAYING only if the service is already on
                    // this file from a local copy, and STREAMING otherwise.
                    if (defaultPlaybackMode == PlayerType.STREAM) {
                        Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                        seekPosition = getSeekPosition();
                        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                        audioCacheService.setCacheSize(item.uri, seekPosition);
                        boolean isLocalPlayback = audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingLocalFile();
                        CacheStatus status = isLocalPlayback ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                        setStatusText(status);
                        startAndBindService(playIntent);
                        return;
                    }
                    // Otherwise the file is downloaded with autoplay; the true argument differs
                    // from the false used by plain download. The bar position is stored first. A
                    // missing URI, unavailable storage or a refused download ends here, the last
                    // two with a toast.
                    if (canDownload(item.uri)) {
                        filename = item.uri;
                        if (filename == null || filename.length() <= 0) {
                            return;
                        }
                        if (StorageUtils.isStorageAvailable()) {
                            audioCacheService.setCacheSize(item.uri, getSeekPosition());
                            if (!audioCacheService.startDownload(filename, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                return;
                            }
                        }
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A download already queued, running, finished or playing leaves the request
                    // with nothing to do.
                    return;
                }
                // Remote episodes need the cache service for every path above, so without it only
                // this toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True while the service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Despite its name, true whenever the service is on this playlist at the shown index, whether
     * it is playing, paused or stopped. Callers add isPlaying or isPaused where the state matters.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == currentTrackIndex;
    }

    /**
     * Compares against the playlist's own current index; once the service's instance has been
     * adopted, that index follows the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Null and empty names never match. Because getCurrentFileUri returns "" when no episode is
     * shown, broadcasts are ignored then.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
    }

    private CacheStatus getCacheState(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        }
        return CacheStatus.NONE;
    }

    /**
     * Exactly one of play and pause is visible, and tapping the container does what the visible
     * button does.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Blinks the elapsed time while playback is paused.
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts once the time view has been looked up. It always leaves the time visible, even if
     * the last tick hid it.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses only when the service is on this playlist at the shown index. The cache status is set
     * to PAUSED before the PAUSE intent is sent, so the status is already updated when the service
     * reacts.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (samePlaylist && audioService.currentIndex == currentTrackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns "" when there is no playlist or no item at the shown index; every URI comparison in
     * this class treats "" as no match.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * STOPPED and READY blank the status line; any other state shows its label via getLabel.
     */
    private void setStatusText(CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
            statusText.setText("");
        } else {
            statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Writes raw text such as buffering, download progress or error messages, bypassing the state
     * labels.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Without a cache service the current status text is left as it is.
     */
    private void refreshStatus(String filename) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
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
     * The item is toggled and the menu invalidated only when visibility actually changes, which
     * avoids rebuilding the menu on every state broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && currentTrackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, but each item is compared before it is set,
     * and the menu is invalidated once and only if something changed.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean changed = false;
            String filename = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean canShowButtons = currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isFileCached(filename);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = canShowButtons && canDownload(filename);
                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel is matched here only on DOWNLOADING. The invalidation triggers
                // onPrepareOptionsMenu, which recomputes it with QUEUED included.
                boolean shouldShow = canShowButtons && isDownloading(filename);
                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = currentItem != null && currentItem.isRemote()
                        && audioCacheService.isFileCached(getCurrentFileUri());
                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateSeekBar() {
        String text;
        int duration;
        // The bar is looked up again on every call rather than through getSeekBar, so a view
        // recreated after onStop is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = isSameList && audioService.currentIndex == currentTrackIndex;
            // When the service is prepared on the shown episode, max and progress come from the
            // service, and positions of 0 or less show "0:00". The progress loop starts only while
            // it is playing.
            if (audioService.isPrepared() && currentTrack) {
                int maxValue = audioService.getDuration();
                seekBar.setMax(maxValue);
                duration = audioService.getPosition();
                if (duration > 0) {
                    seekBar.setProgress(duration);
                    String formattedPosition = TimeFormatter.formatTime(duration);
                    text = formattedPosition;
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                duration = audioService.getDuration();
                if (duration > 0) {
                    text = TimeFormatter.formatTime(duration);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the bar shows the position stored for this URI through getCacheIndex.
                // Max is left as loadTrack set it from the item's duration.
                AudioItem currentItem;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrackIndex);
                } else {
                    currentItem = null;
                }
                if (audioCacheService != null && currentItem != null) {
                    duration = audioCacheService.getCacheIndex(currentItem.uri);
                    if (duration > 0) {
                        seekBar.setProgress(duration);
                        text = TimeFormatter.formatTime(duration);
                    } else {
                        text = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each call. The fromUser check keeps programmatic
            // setProgress calls, such as the one-second updater, from seeking the service. A drag
            // seeks only when the service is on this episode, but the position is always stored
            // for the URI.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && audioService.currentIndex == currentTrackIndex;
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        String formattedPosition = TimeFormatter.formatTime(progress);
                        setCurrentTimeText(formattedPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(getCurrentFileUri(), progress);
                        }
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only while the service is actually playing the shown episode.
            updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
        }
    }

    /**
     * Only a stored position above 0 is applied; 0 or none leaves the bar where it is.
     */
    private void restoreSeekProgress(String filename) {
        if (audioCacheService != null) {
            int cachedIndex = audioCacheService.getCacheIndex(filename);
            if (cachedIndex > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedIndex);
                setCurrentTimeText(TimeFormatter.formatTime(cachedIndex));
            }
        }
    }
    /**
     * Shows the episode at trackIndex. An index with no item changes nothing, not even
     * currentTrackIndex. After filling the text views, it refreshes status, duration, resume
     * position and menus, then syncs the buttons with the service.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                currentTrackIndex = trackIndex;
                String title = currentItem.title;
                String description = currentItem.description;
                String dateUi = "";
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date pubDate = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        // A parseable date is shown relative to now, at minute resolution with
                        // abbreviations; an unparseable one is shown as the raw string.
                        dateUi = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateUi = currentItem.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackNumberString;
                if (currentTrackIndex != -1 && playlist != null) {
                    // The display is 1-based: index 2 in a playlist of 10 passes 3 and 10 to
                    // x_of_y.
                    trackNumberString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumberString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateUi != null && dateUi.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateUi);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description gets the placeholder; an empty string is shown as
                    // empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }
                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                refreshStatus(currentItem.uri);
                // The download bar stays visible only while this file is downloading, so switching
                // episodes hides another file's progress.
                if (getCacheState(currentItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item duration is scaled by 1000 for the bar: 95 gives a max of 95000. A
                // duration of 0 leaves the total time and max as they were.
                if (currentItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(currentItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                restoreSeekProgress(currentItem.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                String analyticsName = "Podcast (" + ActivityUtils.getAppName(this, activityIndex) + ")";
            }
        }
    }
    /**
     * Applies the service's current state to the screen, using the same per-state steps as the
     * STATE_CHANGED handler. It runs after each loadTrack, so a newly shown track matches
     * playback. If the service is on another track, the screen shows play without blinking.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                String filename = getCurrentFileUri();
                CacheStatus status = resolveCacheState(filename, CacheStatus.PLAYING);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                String filename = getCurrentFileUri();
                CacheStatus status = resolveCacheState(filename, CacheStatus.STOPPED);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (currentItem != null && currentItem.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isFileCached(currentItem.uri)) {
                        // Buffering is shown only for remote files that are not cached; with no
                        // cache service, the file is treated as not cached.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    /**
     * Puts the bar at 0 and the time at "0:00" without touching its max.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast11962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from Podcast11962_PlaylistManager when none is held. A known index is
        // reloaded; otherwise the launch intent's TRACK_INDEX, if present, is used.
        if (playlist == null) {
            playlist = Podcast11962_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;
            if (currentTrackIndex != -1) {
                trackIndex = currentTrackIndex;
                loadTrack(trackIndex);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        // Re-read on each start, so a change made in PodcastPreferences applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; playWithMode starts it through
        // startAndBindService when playback begins.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT. When it is still
        // bound, the same two cache files are selected again as onServiceConnected would do.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11962_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // With the service not yet connected this does nothing; onServiceConnected repeats the
        // update.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save request runs before unbinding, while the cache service reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached view references are dropped, so the lazy lookups find the views again on the
        // next start.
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "Track" in onCreate.
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColorValue, int bodyTextColor) {
        // A background of -1 leaves the player and header colours untouched; the text tint is
        // applied either way, with -1 again meaning the theme colour.
        if (bgColorValue != -1) {
            toolbarColor = bgColorValue;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(bodyTextColor);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2, when the shown episode is the
                // playlist's current one and the broadcast's item matches it.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        String filename = getCurrentFileUri();
                        CacheStatus status = resolveCacheState(filename, CacheStatus.PLAYING);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        String filename = getCurrentFileUri();
                        CacheStatus status = resolveCacheState(filename, CacheStatus.STOPPED);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        AudioItem preparingItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                        if (preparingItem != null && preparingItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isFileCached(preparingItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only a transition to Playing re-evaluates the go-to-current-track item.
                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Any state change for another track or player resets this screen. For
                    // example, when the service moves to a different playlist, the play button
                    // returns, the progress drops to 0 and the blink stops.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                // A position for the shown file moves the bar and is stored for that file, so it
                // is restored after the screen is reopened.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(filename, seekPosition);
                    }
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while it plays this
                // playlist; loadTrack ignores an index with no item.
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reports progress, cancellation and errors from the file downloader, for the shown episode's
     * URI only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    String progressText;
                    int progressValue;
                    int maxValue;
                    // With a known total, the bar is determinate: both byte counts go through
                    // toProgressUnits, and the bar hides once progress reaches max. With a total
                    // of 0, only the byte count text is shown.
                    if (totalBytes > 0) {
                        progressText = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        progressValue = TimeFormatter.toProgressUnits(progressBytes);
                        maxValue = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        progressText = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String statusMessage = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(statusMessage);
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Keeps status and menu items in step with cache events. Each branch acts only for the shown
     * episode's URI, or, for LOADED, for the two cache files this screen selects.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11962_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
                return;
            }
            // A fresh download and an already-cached file are handled the same: the progress bar
            // is hidden, the menus are refreshed and the status shows DOWNLOADED.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // With the audio service on this track, its position is stored together
                        // with the DOWNLOADED state so playback can resume there. -1 marks no such
                        // service, and only the status is set then.
                        int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setItemState(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            // A non-empty error message is shown through the error_message format; otherwise the
            // generic ERROR label is used.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String statusMessage = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(statusMessage);
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra is a CacheStatus constant name, turned back into the
                        // constant with valueOf.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4500 ms, and a toast is shown as well. After
                    // that, the status is restored from the service state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Without an audio service, the cache status is used. Otherwise a
                                // playing or paused service wins, and the cache status is used for
                                // any other service state.
                                if (audioService == null) {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioService.isPlaying()) {
                                    setStatusText(CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheStatus.PAUSED);
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast11962_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
