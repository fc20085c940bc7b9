/*
 * Shows one episode of a podcast playlist and controls its playback and its download. The activity
 * binds to AudioService for playback and to AudioCacheService for cache status, downloads and
 * saved positions. It sends both services intents and mirrors their state in the seek bar, the
 * play and pause buttons, the status text and the menus, using three local broadcast receivers.
 * onStart binds the services and registers the receivers, and onStop undoes both. trackIndex picks
 * the episode shown, and most helpers compare the playlist with the service's playlist, and
 * trackIndex with the service's currentIndex, to decide whether a state or broadcast belongs to
 * this screen.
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
 * Activity for a single episode; the playlist comes from Podcast11953_PlaylistManager or from the
 * audio service, and trackIndex selects the item in it.
 */
public class Podcast11953_Episode extends AndromoActivity {

    /**
     * Ids for the items of the context menu; onContextItemSelected switches on these values rather
     * than on resource ids.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Shared by every instance; when false, onCreateContextMenu and onPrepareOptionsMenu offer no
     * download, cancel or delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * One checker shared by all instances, queried in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * -1 means not yet resolved; onCreate then looks the index up by the podcast activity's class
     * name.
     */
    int episodeId = -1;
    /**
     * -1 means no episode is shown; showTrack sets it only for an index the playlist has an item
     * for, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu, where it decides whether the share item is kept and pinned
     * to the toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Mode used by the play button and by MENU_PLAY; onStart replaces this default with the mode
     * from PodcastPreferences on every start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Main-thread handler; the DELETED broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Colour for the control icons and texts until applyTint replaces it.
     */
    private int tintColor = -536870913;

    /**
     * Can be replaced by the audio service's own Playlist instance in onServiceConnected, so both
     * sides share one current index and one state.
     */
    private Playlist playlist;
    /**
     * Views are looked up lazily and kept; onStop clears seekBar and statusTextView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private View buttonsView;

    /**
     * One instance of each listener; updateControls swaps them on the buttons area so a tap there
     * pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private AudioService audioService;
    /**
     * Handles binding to AudioService and reconciles the service's playlist with this screen's
     * playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over its service through serviceReference, and get() can return
            // null; in that case the method returns before marking the service connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) return;
            serviceConnected = true;
            // Runs before the playlist check, so the seek bar and its listener are ready even when
            // no playlist is loaded yet.
            setupSeekBar();
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service takes this playlist; player type 2 is the same value this class
                // puts in PLAYER_TYPE extras and requires in STATE_CHANGED broadcasts.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(svcPlaylist)) {
                    // A different playlist in the service replaces the service's one only when it
                    // is not preparing, playing or paused, so active playback from elsewhere keeps
                    // running.
                    if (svcPlaylist.state != AudioService.PlaybackState.Preparing &&
                            svcPlaylist.state != AudioService.PlaybackState.Playing &&
                            svcPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist: the service's instance is adopted, so its current index and
                    // state are read directly afterwards.
                    playlist = svcPlaylist;
                }

                // The goto-current-track item depends on the service playlist, so the options menu
                // is rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                // Update buttons
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist loaded, the service's playlist is taken over only when it is of
                // player type 2 and was made by this activity, matched by full class name or by
                // containing activityName.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null &&
                        svcPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String thisActivity = Podcast11953_Episode.this.getClass().getName();
                    if (thisActivity.equals(svcPlaylist.activityClassName) ||
                            thisActivity.contains(svcPlaylist.activityName)) {
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both flags are cleared, so the next onStart binds again.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * serviceConnected is set once the binding delivers a service; serviceBindRequested stops
     * onStart from calling bindService again while a bind is pending. onStop clears both.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * Handles binding to AudioCacheService, selects the cache files and refreshes the status,
     * saved position and menu for the shown item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set before the null check, so onStop unbinds even when the binder's
            // reference was empty.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's file; onStart repeats
                // the same pair when the service is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11953_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // If the audio service is already on this track, the seek bar follows the
                        // live position, so the stored position is not restored over it.
                        boolean resumePlayback = (
                                audioService != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentIndex == trackIndex);
                        if (!resumePlayback) restoreProgress(item.uri);
                    }
                    // Download, cancel and delete items depend on the cache service, so they are
                    // recomputed once it is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    /**
     * Same pairing as serviceConnected and serviceBindRequested, but for the cache service.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;

    /**
     * Receivers exist only between onStart and onStop; onStop unregisters them and sets them to
     * null so onStart creates new ones.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last toolbar colour other than -1 received in onToolbarSwatchReady, used as background of
     * the controls and the header.
     */
    private int toolbarColor;
    /**
     * Finds the seek bar the first time it is needed and keeps it until onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Toggled on each tick of the blinker to alternate the visibility of the current-time text.
     */
    private boolean titleVisible;
    /**
     * While running, each tick flips the current-time text between visible and invisible;
     * startBlink runs it in the paused state and stopBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Prefers the cache's status for the file and falls back only when the cache says NONE or is
     * not bound; for example DOWNLOADED is returned as is, while NONE with fallback PLAYING gives
     * PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
        return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
    }

    /**
     * A colour of -1 takes the tint from the theme's toolbar_theme attribute, and an attribute id
     * of 0 keeps the previous tintColor; the result tints the play and pause icons with SRC_IN and
     * colours five text views.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int attrID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrID != 0) {
                tintColor = ThemeUtils.getThemeColor(this, attrID);
            }
        } else {
            tintColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) current.setTextColor(tintColor);
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) status.setTextColor(tintColor);
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(tintColor);
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) trackTextView.setTextColor(tintColor);
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) dateTextView.setTextColor(tintColor);
    }

    /**
     * startService is called on every play so the service keeps running when this activity unbinds
     * in onStop; when already connected, onServiceConnected will not run again, so the seek bar is
     * set up here directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds the item only when the id is not yet present, so repeated calls never add duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its label.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setText((status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) ? "" : status.getLabel(this));
        }
    }

    /**
     * Local files and assets are sent straight to AudioService. Remote items that are not live
     * streams play the cached copy when there is one, else stream in STREAM mode, else start a
     * download. Live streams and any other items lead to no action.
     */
    private void playTrack(PlayerType mode) {
        // Nothing happens unless trackIndex is a valid index of the playlist; the service
        // is handed the playlist before any PLAY intent refers to that index.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Handing over the playlist before the PLAY intent makes the TRACK_INDEX extra refer to
        // this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile() || item.isAsset()) {
            // Local items are played directly
            Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            // Playback starts at the seek bar's position, which is also stored in the cache so a
            // later screen restores the same spot.
            int position = getSeekProgress();
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setCacheSize(item.uri, position);
            }
            setStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(playIntent);
        } else if (!item.isLiveStream() && item.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A cached file is played before the mode is considered, so a downloaded episode plays
            // locally even in STREAM mode.
            if (audioCacheService.isFileCached(item.uri)) {
                // Already downloaded: play the cached copy
                Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                int position = getSeekProgress();
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
                audioCacheService.setCacheSize(item.uri, position);
                // The status reads STREAMING only when the service is already on this file and
                // streaming it; otherwise PLAYING.
                setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAudioService(playIntent);
                return;
            }
            // Streaming goes through the same PLAY intent; here the status reads PLAYING only if
            // the service is already on this file and playing it locally.
            if (mode == PlayerType.STREAM) {
                Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                int position = getSeekProgress();
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
                audioCacheService.setCacheSize(item.uri, position);
                setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                startAudioService(playIntent);
                return;
            }
            // Download mode starts a download only when canDownload allows it, so an item already
            // queued, downloading, downloaded or playing is left alone.
            if (canDownload(item.uri)) {
                // Download first, playback starts once the file is cached
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    if (StorageUtils.isStorageAvailable()) {
                        audioCacheService.setCacheSize(item.uri, getSeekProgress());
                        // The second argument is true here, while the plain download from the
                        // menus passes false; a false result only produces a toast.
                        if (!audioCacheService.startDownload(url, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // Shown when the URI is present but storage is unavailable; an empty URI
                    // returns silently.
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Play and pause are shown alternately, and the tap listener of the whole buttons area follows
     * the same state.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * false when the cache service is not bound; otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so for example STREAMING or CANCELLED still allow a
     * download.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * An index with no item leaves trackIndex and the views unchanged. Otherwise it fills title,
     * position, date and description. Then it restores status, progress, menus and playback state
     * for the new item.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;

        String artist = "";
        String trackDate = "";
        // A date DateParser cannot read is shown as the raw string; a parsed one becomes a
        // relative time with minute resolution and abbreviated units.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                trackDate = item.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) titleTextView.setText(title);

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based; trackIndex 2 in a playlist of 10 formats x_of_y with
            // 3 and 10.
            String trackText = getString(R.string.x_of_y,
                    (trackIndex + 1), playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (trackDate != null && trackDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(trackDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A missing description shows the no_description text, so the view never keeps the
            // previous episode's text.
            descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // artist is never filled in this method, so the artist heading, line and text are hidden
        // for every episode.
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        updateStatus(item.uri);
        // The download bar stays visible only when the new item is downloading, so a bar left by
        // another episode disappears.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();
        // The item's duration is scaled by 1000 for the seek bar; a duration of 300 sets a maximum
        // of 300000. Zero or negative durations leave the previous total and maximum.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after the maximum is set, because SeekBar clamps progress to its current maximum.
        restoreProgress(item.uri);

        updateGotoItem();
        updateMenuItems();
        // Last, so the buttons and status reflect the service once trackIndex points at the new
        // item.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, episodeId)).append(")");
    }

    /**
     * true when the audio service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        return (audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Uses the playlist's own current index, not the service's currentIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used by the context menu to offer a cancel while the download is still waiting as well as
     * while it runs.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Despite the name, true whenever the service holds this playlist and is on trackIndex, also
     * when paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex);
    }

    /**
     * null and empty URLs never match, so the empty string from getCurrentFile never counts as the
     * current file.
     */
    private boolean isCurrentFile(String url) {
        return (url != null && url.length() > 0 && url.equals(getCurrentFile()));
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
        return (audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE);
    }

    /**
     * Acts only when the service is on this track; the cache is marked PAUSED before the PAUSE
     * intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null && playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex; every URI
     * comparison in this class is against this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * Leaves the status text as it is while the cache service is not bound.
     */
    private void updateStatus(String url) {
        if (audioCacheService != null) setStatus(audioCacheService.getStatus(url));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusText(String text) {
        if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) statusTextView.setText(text);
    }

    /**
     * Also resets the time label to "0:00", matching the zeroed bar.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        SeekBar seekBar = getSeekBar();
        return (seekBar != null ? seekBar.getProgress() : 0);
    }

    /**
     * Only positions above 0 are applied; 0 or below leaves the bar and the label unchanged.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getCacheIndex(url);
            if (position > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * The goto item shows when the service holds this playlist and the playlist's current index
     * differs from the shown track; the menu is rebuilt only when the visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean showSetCurrent = (
                    audioService != null &&
                            trackIndex != -1 &&
                            isPlaylistActive() &&
                            !isCurrentTrack());

            boolean currentState = gotoTrackItem.isVisible();
            if (currentState != showSetCurrent) {
                gotoTrackItem.setVisible(showSetCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timestamp) {
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(timestamp);
    }

    /**
     * Recomputes the download, cancel and delete items, and rebuilds the menu only when one of
     * them changes. With no cache service or no playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean needInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Streamable here means remote and not yet in the cache; download and cancel appear
            // only for such items.
            boolean isStreamable = item != null && item.isRemote() && !audioCacheService.isFileCached(url);
            if (downloadItem != null) {
                boolean isItemVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isStreamable && canDownload(url);
                if (isItemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isItemVisible = cancelDownloadItem.isVisible();
                // Cancel follows DOWNLOADING only, while onPrepareOptionsMenu shows it for QUEUED
                // as well.
                boolean shouldBeVisible = isStreamable && isDownloading(url);
                if (isItemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isItemVisible = deleteItem.isVisible();
                // Delete is offered for any remote item that is cached, whether or not it is
                // playing.
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile());
                if (isItemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the view up once; the same view is blinked by the blinker.
     */
    private void setCurrentTime(String timestamp) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timestamp);
    }

    /**
     * When the service is on another track this screen shows play and stops blinking; otherwise
     * buttons and status follow the service's PlaybackState.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updateControls(false);
                stopBlink();
                return;
            }
            updateControls((audioService != null && audioService.isPlaying()));
            AudioService.PlaybackState state = audioService.getState();

            // Update the status
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // While playing, a cache status such as STREAMING or DOWNLOADED takes precedence
                // over the plain PLAYING label.
                setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // A remote item that is not cached shows the buffering text while preparing; a
                // cached or local one leaves the status as it was.
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isFileCached(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * While the service plays, it reschedules itself every 1000 ms on the seek bar and moves the
     * bar when the service is on this track. The chain ends when playback pauses or stops, or when
     * onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isTrackPlaying = (isPlaylistActive && audioService.currentIndex == trackIndex);
                    if (isTrackPlaying) {
                        int pos = audioService.getPosition();
                        // A position of 0 or below resets the bar and shows "0:00".
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatTime(pos));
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
        }
    };

    /**
     * Re-finds the seek bar on each call. When the service is prepared on this track, the bar
     * takes the service's duration and position; otherwise it takes the position stored in the
     * cache. Then it installs the listener and refreshes the buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isTrackPlaying = (isPlaylistActive && audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && isTrackPlaying) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // Set progress
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Set duration text
                duration = audioService.getDuration();
                // The duration is read again for the total label; 0 or below shows "0:00".
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) item = playlist.getItem(trackIndex);
                // Without a cache service or an item, the bar is zeroed but the time label keeps
                // its text.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getCacheIndex(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only when it is on this track, but the new position
                    // is always stored in the cache, so the next play starts from it.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isTrackPlaying = (isPlaylistActive && audioService.currentIndex == trackIndex);
                        if (isTrackPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(getCurrentFile(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Pause is shown only when the service plays this very track.
            updateControls(audioService.isPlaying() && isTrackPlaying);
        }
    }

    /**
     * Starts the blinker used while paused.
     */
    private void startBlink() {
        if (blinker != null) blinker.start();
    }

    /**
     * Only stops when the time view exists, and makes it visible so blinking never leaves it
     * hidden.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Activity methods
    //

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast11953_activity_title); }
    /**
     * Type name reported for analytics.
     */
    @Override protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /**
     * Hooks read by the base activity: a detail screen with a toolbar and no custom window colour.
     */
    @Override protected boolean isDetailActivity() { return true; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Layout of the episode screen; onCreate then inflates the controls into its stub.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    /**
     * Names of the possible parent activities, from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * A colour of -1 leaves the backgrounds of the controls and the header unchanged; the swatch
     * colour goes to applyTint, where -1 means the theme colour.
     */
    @Override protected void onToolbarSwatchReady(int color, int swatchColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) mediaControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyTint(swatchColor);
    }

    /**
     * Loads the content ad again after the base class's delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * finish() runs before the default back handling.
     */
    @Override public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the control stub, attaches the play and pause listeners and context menus, resolves
     * episodeId, reads the saved track index, loads an ad and applies the theme tint.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11953_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the root id of the inflated episode_controls layout in place; the stub
            // is hidden if nothing was inflated.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play, pause and the buttons area all open the same context menu on a long press.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (episodeId == -1) {
            // The default ID
            episodeId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11953");
        }

        // Check for retained state
        if (savedInstanceState != null) {
            // The restored index is what onStart shows once it has loaded the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        // Check intent
        if (playlist != null && trackIndex == -1) {
            // If intent has track ID, go to that track
            Intent intent = getIntent();
            if (intent != null) {
                // The intent's TRACK_INDEX selects the episode, with -1 when the extra is absent.
                int id = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11953_PlaylistManager.getCurrentPlaylist();
                showTrack(id);
            }
        }

        // Ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme colour until onToolbarSwatchReady supplies a swatch.
        applyTint(-1);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so their visibility can
     * change later without inflating again.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater and menu together with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The menu is built only when the cache service is bound and a playlist exists. Remote
     * uncached items get download, cancel, stream, pause and stop entries; other items get play,
     * pause and stop. Rewind and delete are added for both.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentFile())) {
                // Download entries appear only when downloads are enabled and canDownload allows
                // the current status.
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                    // Stream is not offered while the item is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED)
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            } else {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            // Delete appears for any cached file, local or remote.
            if (audioCacheService.isFileCached(getCurrentFile()))
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Play and stream leave the switch through break, as does download-and-play when the item
     * exists; every other handled case returns true at once.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case MENU_PLAY:
                // Play uses the preferred mode, while stream forces STREAM even when the
                // preference is download.
                playTrack(playerMode);
                break;
            case MENU_STREAM:
                playTrack(PlayerType.STREAM);
                break;
            case MENU_PAUSE:
                // pausePlayback checks the same condition again, so it is harmless when the track
                // changed meanwhile.
                if (isCurrentTrackPlaying()) pausePlayback();
                return true;
            case MENU_STOP:
                // STOP is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    // The stored position cleared is that of the playlist's current item, while
                    // the seek bar is reset only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setCacheSize(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The PendingIntent from Podcast11953 is handed to the download so playback of this
            // track can follow it; it uses a request code from RequestCodes.next().
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast11953.getPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // Plain download with the flag false; without the service a DOWNLOAD intent
                    // with AUTOPLAY false is sent instead.
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service; otherwise nothing is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_DELETE:
                // Delete falls back to a DELETE intent carrying the URI when the cache service is
                // not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Recomputes visibility on every menu preparation. Goto shows when the service holds this
     * playlist and its current index is set and differs from the shown track. Download, cancel and
     * delete follow the same rules as in updateMenuItems, with cancel also covering QUEUED.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isStreamable = (item != null && item.isRemote() && !audioCacheService.isFileCached(url));
            if (downloadItem != null) downloadItem.setVisible(isStreamable && canDownload(url));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(url));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items; download, cancel, delete, stop and rewind mirror the matching
     * context menu cases.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the play mode again on return.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            // Jumps to the playlist's current track; without one a toast says there is no current
            // track, or that there is no playlist.
            case R.id.goto_current_track:
                String info = getString(R.string.no_current_track);
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                } else {
                    info = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, info, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind as MENU_REWIND: the service seeks to 0, the stored position of the
                // playlist's current item is cleared, and the bar resets only when the service is
                // on this track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setCacheSize(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" from the parts present. For example
                // artist "A", album "B" and a date DateParser cannot read give "Ep (A, B) "
                // followed by the URI.
                String data = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) title += ", " + album;
                                // A parsed date is formatted as an abbreviated date; an unreadable
                                // one is dropped from the text.
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    title += DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        data = (title + item.uri);
                    }
                    // With a playlist present the shared text is data, which stays empty when
                    // trackIndex has no item; without a playlist the activity title is shared.
                    title = data;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The listening_to string wraps the text, and the chooser gets it as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Takes the manager's current playlist when there is one, keeps the old one otherwise, and
     * shows the intent's track only when TRACK_INDEX is present.
     */
    @Override public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast11953_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int id = intent.getIntExtra("TRACK_INDEX", -1);
            if (id != -1) showTrack(id);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores trackIndex under "Track", the key onCreate reads back.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);

    }

    /**
     * Plays in the preferred mode, then reads the analytics title.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this track, as checked in pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Loads the playlist if none is set and shows the saved or requested track. Then it reads the
     * play mode, binds both services, registers the three receivers and syncs the seek bar.
     */
    @Override public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast11953_PlaylistManager.getCurrentPlaylist();
        }
        // Make sure the track is shown
        if (playlist != null) {
            int id;
            // A track already chosen wins over the intent, so returning to the screen keeps the
            // episode that was shown.
            if (trackIndex != -1) {
                id = trackIndex;
                showTrack(id);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    id = intent.getIntExtra("TRACK_INDEX", -1);
                    if (id != -1) showTrack(id);
                }
            }
        }

        // Get playback mode
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Establish service connections
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started before binding so it keeps running after onStop unbinds;
        // BIND_IMPORTANT is added to the binding flags.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else {
            // Already bound from an earlier start: the cache files are selected again, as
            // onServiceConnected would do.
            if (cacheServiceConnected && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11953_cache.dat");
            }
        }

        // Set up service receivers
        if (audioReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            // Downloader broadcasts; only PROGRESS, CANCELLED and ERROR have handlers in
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            // Cache broadcasts for the six actions listed here; AudioCacheServiceReceiver handles
            // them by comparing the broadcast's URI or file with the current file.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Sync UI
        setupSeekBar();
    }

    /**
     * Asks the cache service to save before the reference is cleared, then unbinds what is
     * connected and unregisters the receivers so no broadcast reaches a stopped screen.
     */
    @Override public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next start looks the views up again; a clear seekBar also ends the
        // progressUpdater chain.
        statusTextView = null;
        seekBar = null;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    //
    // Receivers
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED updates buttons, blinking and status only when the broadcast is for player
         * type 2 and for the playlist's current item at trackIndex. POSITION_CHANGED moves the bar
         * for the current file, and TRACK_CHANGED follows the service to another track.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // A state for another player type, another track or a different item puts the
                // controls into the stopped look and ends handling.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                    return;
                }

                // The state arrives as an enum constant name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                updateControls(state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopBlink();
                    String url = getCurrentFile();
                    CacheItem.CacheStatus status = resolveStatus(url, CacheItem.CacheStatus.PLAYING);
                    setStatus(status);
                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                    setStatus(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlink();
                    String url = getCurrentFile();
                    CacheItem.CacheStatus status = resolveStatus(url, CacheItem.CacheStatus.STOPPED);
                    setStatus(status);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() &&
                                (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                    // Preparing returns early, so the goto item is refreshed only for the other
                    // states.
                    return;
                }
                // Once playback starts, the goto item may need to appear or disappear.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; for the current file the bar, the label
                // and the stored cache position all take the broadcast position, which defaults to
                // 0.
                String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(file, seekPosition);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this screen
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only while it holds this playlist; an index
                // with no item is ignored by showTrack.
                int newIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts about the URI or file shown here by refreshing status, download
     * bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's file refresh the menu.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast11953_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // Download broadcasts for other URIs are ignored, as in every branch below.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A finished or already cached download hides the bar and shows DOWNLOADED
                    // before the cache entry is updated.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // Stays -1 unless the audio service is on this track; the cache then records
                        // only the DOWNLOADED status, with no position.
                        int latestPosition = -1;
                        if (isCurrentTrackPlaying()) {
                            latestPosition = audioService.getPosition();
                        }
                        if (latestPosition != -1) {
                            audioCacheService.setItemState(fromUri, latestPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted text stays for 4500 ms; then the status shows PLAYING or PAUSED from
                // the service, or the cache's status when the service is neither or not bound, and
                // the menu is refreshed.
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status update.
                    Toast.makeText(Podcast11953_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message replaces the status text; otherwise the generic
                    // ERROR label is shown.
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status arrives as an enum constant name and is shown for the current file
                // only.
                String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if (status != null) {
                        setStatus(CacheItem.CacheStatus.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the file downloader for the current URI: shows progress text and bar, and hides the
     * bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Both counts default to 0; a total of 0 or less means the size is unknown and
                    // only the transferred count is shown.
                    long transferred = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context,
                                transferred,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are converted with toProgressUnits before they reach
                        // the ProgressBar, which takes int values.
                        int transferredInt = TimeFormatter.toProgressUnits(transferred);
                        int totalInt = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(transferredInt);
                            // The bar stays visible while transferred units are below the total
                            // and disappears when they reach it; for example 50 of 100 units is
                            // visible, 100 of 100 is gone.
                            downloadProgress.setVisibility((transferredInt < totalInt) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context,
                                transferred,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress event refreshes the menu so the download and cancel items
                    // follow the changing status.
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A cancelled download shows CANCELLED, hides the bar and restores the
                    // download item.
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // As in the cache receiver, a non-empty message is shown inside error_message,
                    // and the generic ERROR label otherwise.
                    String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
