/*
 * Runs one podcast episode screen: it shows a single track of a shared playlist with its title,
 * date, description, position and download status, and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete that track. In onStart it binds a playback service and a
 * cache service, and in onStop it unbinds them. Because either reference may be null at any
 * moment, almost every UI update checks for it first. Service state comes in through three local
 * broadcast receivers registered in onStart, and commands go out as direct service calls when
 * bound or as startService intents when not. trackIndex names the shown track, and the repeated
 * "synced" tests compare it with the service's playlist and index to decide whether live playback
 * position applies to this screen.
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
 * Holds the whole screen state in fields shared by the service connections, the receivers and the
 * menu handlers. Each handler runs on the main thread, so fields are read and written without
 * locking.
 */
public class Podcast11951_Episode extends AndromoActivity {

    /**
     * Only read, by onCreateContextMenu and onPrepareOptionsMenu; when false, both of them leave
     * out the download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the index has not been looked up yet; onCreate resolves it once through
     * ActivityUtils, and loadTrack uses it for the analytics label.
     */
    int classIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * -1 means no track is shown. Only loadTrack changes it, and only when the playlist has an
     * item at the new index; onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean showShareButton = true;
    /**
     * Stays STREAM until onStart reads the user's default from PodcastPreferences. Play buttons
     * pass this value to playTrack, where any value other than STREAM makes an uncached remote
     * file download instead of stream.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * true from the cache service's onServiceConnected until onServiceDisconnected or onStop; it
     * is set even when the service reference comes back null.
     */
    private boolean cacheBound;
    /**
     * Set before bindService is called and cleared only in onStop, so onStart never issues a
     * second cache bind while one is outstanding.
     */
    private boolean cacheBindPending;
    /**
     * true only after onServiceConnected got a non-null service; onStop unbinds only when this is
     * set.
     */
    private boolean audioConnected;
    /**
     * Guards against a second audio bind between bindService and the callback; startAudioService
     * also sets it when it binds.
     */
    private boolean audioBindPending;
    /**
     * Flipped on every blink tick; the tick first applies the current value, then inverts it, so
     * the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible;
    private int toolbarColor;
    /**
     * Tint used for the play and pause icons and for the time, status, track and date texts;
     * applyThemeColor replaces it.
     */
    private int themeColor = 0xDFFFFFFF;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView totalTimeText;
    /**
     * Created on the thread that builds the activity; the cache receiver uses it to refresh the
     * status text some time after a delete.
     */
    private final Handler handler = new Handler();
    private ProgressBar downloadProgress;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * The connection callback reconciles this screen's playlist with whatever the playback service
     * already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference that can yield null; in that case the connection is
            // ignored and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            Podcast11951_Episode.this.audioConnected = true;
            updateSeekBar();
            // With a playlist of its own, the screen decides whether to hand it to the service.
            // Without one, the else branch may adopt the service's playlist instead.
            if (playlist != null) {
                // If we have an existing playlist, then set the playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. An empty service gets this playlist. An equal playlist is
                // replaced here by the service's own instance. A different playlist is replaced
                // only while the service is not preparing, playing or paused, so opening this
                // screen never cuts off other audio.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // servicePlaylist is null or empty
                    audioService.setPlaylist(playlist);
                    // Player type 2 is set every time a playlist is installed; STATE_CHANGED
                    // broadcasts are treated as this screen's only when they carry player type 2.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Keep the service's instance so later isSamePlaylist checks and current-index reads
                    // match what is playing.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                           servicePlaylist.state != AudioService.PlaybackState.Playing &&
                           servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    // Replace the service playlist only when it isn't preparing, playing or paused.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-track menu item depends on the service being bound, so the menu is
                // rebuilt now that it is.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Blink the current time while this track is paused.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Adopts the service playlist only if it is non-empty, the service runs player
                // type 2, and the playlist belongs to this activity class, matched either by full
                // class name or by the class name containing activityName.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    // If there is an active playlist in the service, use that.
                    if (audioService.getPlayerType() == 2) {
                        final String cn = Podcast11951_Episode.this.getClass().getName();
                        if (cn.equals(servicePlaylist.activityClassName) ||
                                cn.contains(servicePlaylist.activityName)) {
                            // The selected playlist is the service playlist. Use it.
                            playlist = servicePlaylist;
                            // loadTrack sets trackIndex to the service's current index, so the
                            // screen opens on the track that is actually playing.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the reference so the null checks elsewhere treat playback as unavailable;
        // audioBindPending is left as it is.
        public void onServiceDisconnected(ComponentName className) {
            audioConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // The cache connection loads the cache files and then brings the status, seek position and
        // menu up to date for the shown track.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Switch to "audio_cache.dat".
                audioCacheService.switchFile("audio_cache.dat");
                // Preload the podcast cache file.
                audioCacheService.preloadFile("Podcast11951_cache.dat");
                // Update file status.
                if (playlist != null) {
                    // The track may have been loaded before the cache service existed, so its
                    // status and saved position are applied now.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatusFor(audioItem.uri);
                        // Update seek bar, if not synced with audioService.
                        boolean synced = (audioService != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (!synced) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }
                    // Update menu items.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Toggles the current-time text each tick; startBlink and stopBlink control it, and stopBlink
     * forces the text back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, and stops polling once it no longer plays.
     * Positions are milliseconds: a position of 65000 sets progress 65000 and shows the text
     * TimeFormatter makes for it.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Audio is playing and connected.
                boolean synced = (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.currentIndex == trackIndex);
                // Only moves the bar when the service's playlist and index match this screen; if
                // another track plays, the bar keeps this track's saved position, though polling
                // goes on.
                if (synced) {
                    int currentPosition = audioService.getPosition();
                    // A position of zero or less is shown as 0:00 with progress 0.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Rescheduled only while playing, so a pause ends the loop after one final
                    // update.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Looks the bar up lazily; onStop nulls the field, so the first call after a restart finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A NONE result from the cache, or no cache service at all, falls back to the given status.
     * For example, with fallback PLAYING a DOWNLOADED file shows DOWNLOADED, while an unknown file
     * shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(fileUri);
        }
        return (cacheStatus != CacheItem.CacheStatus.NONE) ? cacheStatus : fallback;
    }

    /**
     * Called with -1 from onCreate and with the swatch content color from onToolbarSwatchReady.
     */
    private void applyThemeColor(int color) {
        // -1 means derive the color from the toolbar_theme attribute; if that attribute does not
        // resolve (0), themeColor keeps its previous value.
        if (color == -1) {
            // No color given: derive it from the toolbar theme.
            final int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getThemeColor(this, theme);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Each view may be missing from the inflated layout, so every lookup is null-checked
        // before tinting.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * startService comes before bindService so the service keeps running after this screen unbinds
     * in onStop.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // If the audio service is already connected, onServiceConnected will not fire again, so
        // the seek bar is refreshed here instead.
        if (!audioConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Audio is already connected. We should update the progress slider.
            updateSeekBar();
        }
    }

    /**
     * Adds an item only if no item with that id exists yet, so one id never appears twice in the
     * menu.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int nameId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, nameId);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label from getLabel.
     */
    private void updateStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
                    cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Returns false when the cache service is unbound. NONE and any status not listed here, such
     * as CANCELLED or ERROR, allow a new download.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED) &&
               (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
               (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
               (cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Does nothing without a playlist and a valid trackIndex. Local files and assets always play.
     * Remote, non-live files play from cache, stream, or download depending on the cache and on
     * playerType. Live streams and other items fall through without action.
     */
    private void playTrack(PlayerType playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is installed before PLAY is sent, so the TRACK_INDEX extra refers
                // to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    final Intent audioIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    // The bar's progress in milliseconds is both the start point for playback and
                    // the saved position stored through setCacheSize.
                    int seekPosition = getSeekPosition();
                    audioIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(audioItem.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(audioIntent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isFileCached(audioItem.uri)) {
                            final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setCacheSize(audioItem.uri, seekPosition);
                            // The status label depends on current playback: STREAMING if the
                            // service is already streaming this same file, otherwise PLAYING.
                            boolean alreadyStreaming = (audioService != null) &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming();
                            CacheItem.CacheStatus cacheStatus = alreadyStreaming ?
                                    CacheItem.CacheStatus.STREAMING :
                                    CacheItem.CacheStatus.PLAYING;
                            updateStatusText(cacheStatus);
                            startAudioService(intent);
                        } else {
                            // Stream the file, or download it when the play mode asks for that.
                            if (playerType == PlayerType.STREAM) {
                                final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                                // audioCacheService is non-null here because the enclosing branch
                                // already checked it.
                                audioCacheService.setCacheSize(audioItem.uri, seekPosition);
                                // The same pattern as the cached branch, with the labels reversed:
                                // PLAYING if the service already plays a local copy of this file,
                                // otherwise STREAMING.
                                boolean alreadyPlayingLocal = (audioService != null) &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingLocalFile();
                                CacheItem.CacheStatus cacheStatus = alreadyPlayingLocal ?
                                        CacheItem.CacheStatus.PLAYING :
                                        CacheItem.CacheStatus.STREAMING;
                                updateStatusText(cacheStatus);
                                startAudioService(intent);
                            } else {
                                // This is the download path. It does nothing when canDownload
                                // refuses (queued, downloading, downloaded or playing) or when the
                                // URI is empty.
                                if (canDownload(audioItem.uri)) {
                                    final String fileUri = audioItem.uri;
                                    if ((fileUri != null) && (fileUri.length() > 0)) {
                                        if (StorageUtils.isStorageAvailable()) {
                                            // Start downloading the file.
                                            audioCacheService.setCacheSize(audioItem.uri,
                                                    getSeekPosition());
                                            // Passes true as the second argument; the menu
                                            // download actions pass false, which their comments
                                            // describe as without play when done. A false return
                                            // is reported with a toast.
                                            if (!audioCacheService.startDownload(fileUri, true)) {
                                                Toast toast = Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With the cache service unbound, remote files can be neither checked nor
                        // played, so the user only sees a toast.
                        Toast toast = Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding container's click does what
     * the visible button does.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The container's listener is swapped on every call, so tapping anywhere on the
            // controls toggles playback.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache service is unbound. Unlike canDownload, QUEUED still allows
     * streaming, while STREAMING and PAUSED do not.
     */
    private boolean canStream(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return (cacheStatus != CacheItem.CacheStatus.STREAMING) &&
               (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
               (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
               (cacheStatus != CacheItem.CacheStatus.PLAYING) &&
               (cacheStatus != CacheItem.CacheStatus.PAUSED);
    }

    /**
     * If the playlist has no item at the index, nothing changes, trackIndex included. Otherwise it
     * fills the texts, then the status and progress bar, then the seek bar, the menu and the
     * button state.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                final String title = audioItem.title;
                final String description = audioItem.description;
                final String date;
                // A parseable date becomes relative to now with minute granularity and abbreviated
                // months. An unparseable one is shown raw, and a missing one hides the date view.
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    final Date parsedDate = DateParser.parse(audioItem.date);
                    final Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH |
                                        DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = audioItem.date;
                    }
                } else {
                    date = "";
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                // Shows a one-based position: trackIndex 0 in a 12-item playlist passes 1 and 12
                // to the x_of_y string.
                if ((this.trackIndex != -1) && (playlist != null)) {
                    String text = getString(R.string.x_of_y,
                            (this.trackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if ((date == null) || (date.length() <= 0)) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // empty.
                    textView.setText((description == null) ?
                            getString(R.string.no_description) :
                            description);
                }

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);
                final String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The previous track's download bar is hidden unless this track is itself
                // downloading.
                updateStatusFor(audioItem.uri);
                // Hide the download progress bar if the file is not downloading.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The saved position is restored after the max is set below. The max is the item
                // duration in seconds times 1000, because progress is in milliseconds: 245 s gives
                // a max of 245000. With duration 0 or less the old max is kept.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // With duration 0 the old max stays, so a saved position larger than that max is
                // limited by the SeekBar.
                restoreSeekProgress(audioItem.uri);
                updateGoToTrackItem();
                updateMenuItems();
                // Runs last, so that when the service is on this track the buttons, blink and
                // status show its live state over the values just set.
                syncWithService();

                getActivityTitleForAnalytics();
                // Analytics label; the result is not used.
                new StringBuilder("Podcast (")
                        .append(ActivityUtils.getAppName(this, classIndex))
                        .append(")");
            }
        }
    }

    /**
     * true whenever the service holds this playlist, whatever its state or track; stop, rewind and
     * track-change handling depend on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown track; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
        return (cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Checks playlist and index only, not the playback state, so it stays true while the track is
     * stopped or paused.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentIndex == trackIndex);
    }

    /**
     * Null or empty URIs never match, so a screen with no track (current URI "") does not react to
     * broadcasts without a file.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null) && (fileUri.length() > 0) &&
                fileUri.equals(getCurrentFileUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        return (audioCacheService != null) ?
               audioCacheService.getStatus(fileUri) :
               CacheItem.CacheStatus.NONE;
    }

    /**
     * Does nothing unless the service is on this track. The cache is marked PAUSED before PAUSE is
     * sent, so the status is already set when the state broadcast arrives.
     */
    private void pausePlayback() {
        boolean playing = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentIndex == trackIndex);
        if (playing) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(),
                        CacheItem.CacheStatus.PAUSED);
            }
            // Pause the music.
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Milliseconds; 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex; callers
     * compare against it.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void updateStatusFor(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
            updateStatusText(cacheStatus);
        }
    }

    /**
     * Only acts once currentTimeText has been looked up; it forces the text visible so that
     * stopping mid-blink never leaves it hidden.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved position of 0 or less leaves the bar as it is, unlike updateSeekBar, which resets it
     * to 0.
     */
    private void restoreSeekProgress(String fileUri) {
        if (audioCacheService != null) {
            int currentPosition = audioCacheService.getCacheIndex(fileUri);
            if ((currentPosition > 0) && (getSeekBar() != null)) {
                 seekBar.setProgress(currentPosition);
                 setCurrentTime(TimeFormatter.formatTime(currentPosition));
            }
        }
    }

    /**
     * Visible when the service holds this playlist but the playlist's current index is a different
     * track than the one shown; the menu is invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            final boolean isVisible = goToTrackItem.isVisible();
            final boolean needsVisible = (audioService != null) &&
                    (trackIndex != -1) &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack();
            if (isVisible != needsVisible) {
                goToTrackItem.setVisible(needsVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Works out each item's visibility, applies only the changes, and invalidates the menu once if
     * anything changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if ((audioCacheService != null) && (playlist != null)) {
            final String fileUri = getCurrentFileUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable means a remote item that is not yet cached; delete is offered only for
            // a remote item that is cached.
            final boolean isDownloadable = (audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isFileCached(fileUri);
            if (downloadItem != null) {
                final boolean isVisible = downloadItem.isVisible();
                final boolean needsVisible = isDownloadable && canDownload(fileUri);
                if (isVisible != needsVisible) {
                    downloadItem.setVisible(needsVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean isVisible = cancelDownloadItem.isVisible();
                // Here cancel is shown only while DOWNLOADING; onPrepareOptionsMenu also shows it
                // for QUEUED.
                final boolean needsVisible = isDownloadable && isDownloading(fileUri);
                if (isVisible != needsVisible) {
                    cancelDownloadItem.setVisible(needsVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                final boolean isVisible = deleteItem.isVisible();
                final boolean needsVisible = (audioItem != null) && audioItem.isRemote() &&
                        audioCacheService.isFileCached(getCurrentFileUri());
                if (isVisible != needsVisible) {
                    deleteItem.setVisible(needsVisible);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three file actions are hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Shows the play button and stops blinking when the service is not on this track. Otherwise it
     * maps the service state to button, seek bar, blink and status, in the same way as the
     * STATE_CHANGED broadcast.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            // Update play/pause buttons.
            boolean isPlaying = this.audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState playerState = audioService.getState();
            if (playerState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                // Stop the blinker.
                stopBlink();
                CacheItem.CacheStatus cacheStatus =
                        resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(cacheStatus);
            } else if (playerState == AudioService.PlaybackState.Paused) {
                // Paused. Blink the current time.
                startBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (playerState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                CacheItem.CacheStatus cacheStatus =
                        resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(cacheStatus);
            } else if (playerState == AudioService.PlaybackState.Preparing) {
                // Audio is preparing to play. Display "Buffering..." status text.
                stopBlink();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        // Buffering is shown only for remote files that are not cached, because a
                        // cached copy plays from storage.
                        if ((audioCacheService == null) ||
                                !audioCacheService.isFileCached(audioItem.uri)) {
                            // File is not cached. Show buffering msg.
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the progress and the time text are reset; the max is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up afresh. When synced and prepared, it takes max and position from the
     * service; otherwise it restores the saved position. It then reinstalls the listener and sets
     * the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((this.seekBar != null) && (audioService != null)) {
            // The progress bar is initialized here.
            final boolean synced = (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && synced) {
                // Synced to the service state and already prepared.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressRunnable, but only if audio is
                    // currently playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // If we know which track is selected, restore the last seek position.
                AudioItem audioItem = playlist != null ?
                        playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    int currentPosition = audioCacheService.getCacheIndex(audioItem.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item, progress is zeroed but the
                    // current-time text is left as it was.
                    seekBar.setProgress(0);
                }
            }
            // Set the change listener on the seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls, such as those from the poller, report
                    // fromUser false and so never cause a seek.
                    if (fromUser) {
                        if (audioService != null) {
                            final boolean synced = (playlist != null) &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.currentIndex == trackIndex);
                            // Seeks live only when the service is on this track; either way the
                            // position is saved as the cache position, so the next play starts
                            // there.
                            if (synced) {
                                audioService.seekTo(progress);
                            }
                            Podcast11951_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(Podcast11951_Episode.this.getCurrentFileUri(),
                                        progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && synced);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Decides whether the parent screen can be reached, using the shared checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 added in onCreateContextMenu. Cases that break instead
     * of returning fall through to the analytics call and return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            // Download and play builds a PendingIntent with a fresh request code, so separate
            // requests do not replace one another. With no playlist or item it still returns true,
            // having done nothing.
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playWhenDoneIntent = Podcast11951.buildPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // If the cache service is bound the download starts directly;
                            // otherwise a DOWNLOAD intent with the AUTOPLAY extras starts the
                            // service.
                            audioCacheService.startDownloadWithOptions(getCurrentFileUri(),
                                    false, true, playWhenDoneIntent);
                        } else {
                            // Start the audio cache service in the background, and request
                            // a download (with play when done).
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playWhenDoneIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Download only: a direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY
            // set to false.
            case 12: // Download
                if (audioCacheService != null) {
                    // Start the download (without play when done).
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                    return true;
                }
                // Start the audio cache service in the background, and request
                // a download (without play when done).
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Cancel works only while the cache service is bound; otherwise the item is consumed
            // silently.
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Stream always passes STREAM, whatever the preferred mode; Play uses the preference
            // read in onStart.
            case 14: // Stream
                playTrack(PlayerType.STREAM);
                break;
            case 15: // Play
                playTrack(playMode);
                break;
            case 16: // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track.
            case 17: // Stop
                if (isPlaylistPlaying()) {
                    // Stop the audio player.
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // The service seeks to 0 whenever it holds this playlist. The saved position reset is
            // for the playlist's current item, and the bar resets only when that item is the shown
            // track.
            case 18: // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setCacheSize(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    // Delete the file.
                    audioCacheService.deleteCached(getCurrentFileUri());
                    return true;
                }
                // Start the audio cache service in the background, and request
                // a delete.
                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the buttons, resolves classIndex and restores the saved track
     * index. The playlist and services are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11951_activity_title);
        // The controls live in a ViewStub that must be inflated before findViewById can find the
        // buttons below.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id from the layout instead of replacing it with
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            // Must call inflate before using the view!
            if (stub.inflate() == null) {
                // Must be an error inflating the view.
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons and the container open the context menu on long press, as well as playing or
        // pausing on click.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (classIndex == -1) {
            classIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11951");
        }

        // The index saved under "Track" is loaded in onStart, which also fetches the shared
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    // Populate with the shared playlist singleton.
                    playlist = Podcast11951_PlaylistManager.getSharedPlaylist();
                    loadTrack(index);
                }
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the tint follow the toolbar theme until onToolbarSwatchReady supplies a content
        // color.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService != null) && (playlist != null)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote files that are not cached get download and stream options;
            // everything else gets the play options.
            if ((audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isFileCached(getCurrentFileUri())) {
                // The file is streamable, but not yet downloaded.
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentFileUri())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is false when audioService is null, so this short-circuit
                // keeps isPlaying from being called on null.
                if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // If the current position is more than 0, provide an option to rewind.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whichever branch ran above.
            if (audioCacheService.isFileCached(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the four togglable items so later updates can change their visibility
     * without re-inflating the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed.
        if (showShareButton) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses the activity for a new episode request. The shared playlist replaces the current one
     * only when it is non-null, and a track loads only when TRACK_INDEX is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist newPlaylist = Podcast11951_PlaylistManager.getSharedPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Most actions return true directly; preferences and share only build an intent, which the
     * code after the switch starts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current track; with no current track a toast says
                    // so, or reports that there is no playlist at all.
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                }
                Toast.makeText(this,
                        (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // Start the download (without play when done).
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // Start the audio cache service in the background, and request
                    // a download (without play when done).
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // Delete the file.
                    audioCacheService.deleteCached(getCurrentFileUri());
                } else {
                    // Start the audio cache service in the background, and request
                    // a delete.
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Same as the context rewind: it requires only that the service holds this playlist,
            // and the bar resets only for the shown track.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setCacheSize(audioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Builds the message as title, optional details in parentheses, then the URI. For
            // example, title "Ep 5", artist "A", album "B" and a parseable date give "Ep 5 (A, B,
            // <formatted date>) <uri>".
            case R.id.share:
                String finalMessage = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String pubDate = audioItem.date;
                        final boolean showArtist = (artist != null) && (artist.length() > 0);
                        final boolean showAlbum = (album != null) && (album.length() > 0);
                        final boolean showPubDate = (pubDate != null) && (pubDate.length() > 0);
                        // The parentheses appear only when at least one detail exists. Artist
                        // leads, then album, then date, joined by ", ". A date that does not parse
                        // is left out.
                        if (showArtist || showAlbum || showPubDate) {
                            String details = title + " (";
                            if (showArtist) {
                                details += artist;
                                if (showAlbum) {
                                    details += ", " + album;
                                }
                                if (showPubDate) {
                                    Date publishDate = DateParser.parse(pubDate);
                                    if (publishDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this,
                                                publishDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showAlbum) {
                                details += album;
                                if (showPubDate) {
                                    Date publishDate = DateParser.parse(pubDate);
                                    if (publishDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this,
                                                publishDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showPubDate) {
                                Date publishDate = DateParser.parse(pubDate);
                                if (publishDate != null) {
                                    details += DateUtils.formatDateTime(this,
                                            publishDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        finalMessage = title + " " + audioItem.uri;
                    }
                    // With a playlist but no item, subject becomes the empty message; without a
                    // playlist it stays the window title.
                    subject = finalMessage;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The send intent carries only EXTRA_TEXT built from the listening_to string; no
                // subject extra is set.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
        }

        if (intent != null) {
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every togglable item each time the menu is prepared, unlike updateMenuItems,
     * which only applies changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                // Go-to-track shows when the service holds this playlist and its current index is
                // set and differs from the shown track.
                goToTrackItem.setVisible(playing && (index != -1) &&
                        (index != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Download and delete entries also require downloadEnabled; without it, or without the
        // cache service or a playlist, all three are hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            final String fileUri = getCurrentFileUri();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = (audioItem != null) && audioItem.isRemote() &&
                    !audioCacheService.isFileCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null) && audioItem.isRemote() &&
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super so the default state is written first; onCreate reads it back under
        // the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Runs in this order: fetch the playlist, load the track, read preferences, bind both
     * services, register the receivers, then update the seek bar. The service callbacks repeat
     * that update once the services attach.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Kept across stop and start; the shared singleton is fetched only while no playlist is
        // held.
        if (playlist == null) {
            // Populate with the shared playlist singleton.
            playlist = Podcast11951_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            // A restored or previously shown index wins; otherwise the launching intent's
            // TRACK_INDEX is used, and -1 there loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Populate user preferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with the START action and player type 2;
        // playTrack starts it when actual playback begins.
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, only the file switch and preload are repeated.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Start the background service.
            startService(intent);
            bindService(intent, audioCacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // Switch to "audio_cache.dat".
            audioCacheService.switchFile("audio_cache.dat");
            // Preload the podcast cache file.
            audioCacheService.preloadFile("Podcast11951_cache.dat");
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations pair with start and stop.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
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
            final IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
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
        // Update the seek bar and play/pause button.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired, in matching pairs, after asking the cache service to
     * save its state.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the audio cache (to ensure it's up-to-date).
        AudioCacheService.requestSave(this, audioCacheService);

        // Both flags and the reference are cleared, so the next onStart binds again from a clean
        // state.
        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clear the views.
        statusText = null;
        seekBar = null;
    }

    /**
     * A toolbar color of -1 leaves the backgrounds unchanged. The content color goes to
     * applyThemeColor even when it is -1, which then derives the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(contentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // Inner class that extends BroadcastReceiver.
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receives playback state, position and track changes from AudioService.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, track and error broadcasts from the playback service;
            // now-playing text changes are ignored.
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                final String playerState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                final int currentPlayerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // The broadcast applies to this screen only if it carries player type 2 and a
                // current item, the playlist's current index is the shown track, and the item
                // matches the playlist's current item.
                final boolean isCurrentTrack = (currentPlayerType == 2) &&
                        (playlist != null) && (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentTrack) {
                    final AudioService.PlaybackState audioPlayerState =
                            AudioService.PlaybackState.valueOf(playerState);
                    updatePlayPauseButtons(audioPlayerState == AudioService.PlaybackState.Playing);

                    // Update total and current time.
                    if (audioPlayerState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        // Stop the blinker.
                        stopBlink();
                        final CacheItem.CacheStatus cacheStatus =
                                resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        updateStatusText(cacheStatus);
                    } else if (audioPlayerState == AudioService.PlaybackState.Paused) {
                        // Paused. Blink the current time.
                        startBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (audioPlayerState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        final CacheItem.CacheStatus cacheStatus =
                                resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        updateStatusText(cacheStatus);
                    } else if (audioPlayerState == AudioService.PlaybackState.Preparing) {
                        // Audio is preparing to play. Display "Buffering..." status text.
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && (audioItem.isRemote())) {
                                if ((audioCacheService == null) ||
                                        !audioCacheService.isFileCached(audioItem.uri)) {
                                    // File is not cached. Show buffering msg.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    } else {
                        // Ignore the other player state.
                        return;
                    }
                    if (audioPlayerState == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A state change for any other track or player resets this screen to zero
                    // progress with the play button showing.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time text for the shown file, and saves the position in the
                // cache so it survives leaving the screen.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int seekPos = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(fileUri, seekPos);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing.
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                final int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only while it is playing this playlist
                // and the index differs from the shown one.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }



    // Inner class that extends BroadcastReceiver.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Receives cache status changes from AudioCacheService.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles download completion, delete, cancel, error and status broadcasts from the
            // cache service, each only for the file currently shown.
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String loadedFilename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if ((loadedFilename != null) && (loadedFilename.equals("audio_cache.dat") ||
                        loadedFilename.equals("Podcast11951_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                    fileUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden, the
                // menu refreshed and the status set to downloaded.
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if ((fileUri != null) && (audioCacheService != null) && (playlist != null)) {
                        // -1 marks "service not on this track". Then only the DOWNLOADED status is
                        // stored, and the saved position is left as it was.
                        int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        // When the service is on this track, the live position is stored together
                        // with DOWNLOADED; otherwise only the status is stored.
                        if (seekPosition != -1) {
                            audioCacheService.setItemState(fileUri, seekPosition,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fileUri,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    // Shows "deleted" at once, then after 4500 ms replaces it with the real
                    // status: playing or paused from the service, otherwise the cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Refresh the status text after a short delay.
                    final Handler handler = Podcast11951_Episode.this.handler;
                    if (handler != null) {
                        // The delayed task reads the fields when it runs, so it reflects any
                        // unbind that happened in the meantime.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // Display a Toast.
                    final Toast toast = Toast.makeText(Podcast11951_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    // A cancelled download shows CANCELLED, and the menu is refreshed so the
                    // download entry can reappear.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown in full; otherwise the
                    // generic ERROR label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    // The STATUS extra must be a CacheStatus constant name, or valueOf throws; a
                    // missing extra is ignored.
                    final String cacheStateString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (cacheStateString != null) {
                        final CacheItem.CacheStatus cacheStatus =
                                CacheItem.CacheStatus.valueOf(cacheStateString);
                        updateStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }



    // Inner class that extends BroadcastReceiver.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Receives download progress from FileDownloader to update the progress bar of the file.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles progress, cancel and error broadcasts from the downloader, each only for the
            // file currently shown.
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    final long currentBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows current of total and the bar gets both
                    // values through the same unit conversion. Without one, only a byte count is
                    // shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        final String statusMessage = TimeFormatter.formatByteProgress(context,
                                currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);
                        final int currentKB = TimeFormatter.toProgressUnits(currentBytes);
                        final int totalKB = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(currentKB);
                            // The bar stays visible until the converted current value reaches the
                            // converted total, then hides itself.
                            downloadProgress.setVisibility((currentKB < totalKB) ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        final String statusMessage = TimeFormatter.formatByteCount(context,
                                currentBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    // The menu is refreshed on every progress tick so cancel and download
                    // visibility follow the live status.
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        fileUri.equals(getCurrentFileUri())) {
                    final String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    // Errors hide the progress bar as well as updating the status text.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }



    // Inner class that implements a Click listener for the pause button.
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Pauses only if the service is on this track; otherwise the click does nothing.
         */
        public void onClick(View view) {
            pausePlayback();
        }
    }

    // Inner class that implements a Click listener for the play button.
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Plays in the preferred mode read in onStart, so an uncached remote file may download
            // instead of stream.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }
}
