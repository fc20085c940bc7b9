/*
 * Shows one episode of a playlist and controls its playback and offline copy through two bound
 * services: an AudioService that plays audio and an AudioCacheService that keeps per-file status,
 * saved positions and downloads. onStart loads the playlist, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds the services and unregisters
 * the receivers. showTrack fills the screen for trackIndex. The service connections, receivers and
 * menu handlers then keep the play and pause buttons, seek bar, status text and menu items in step
 * with what the services report. Many helpers check for a null service or playlist first, because
 * either service can be unbound at any point in the lifecycle.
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

public class Podcast11963_Episode extends AndromoActivity {

    // Navigation parent
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Returns the class names listed in the activity_000_classes array resource, for the
     * parent-navigation lookup in the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    // Menu items
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Position of the shown episode in playlist; -1 means no episode has been shown yet. It is set
     * only by showTrack, after the item lookup succeeds.
     */
    private int trackIndex = -1;

    // Index of this activity
    int styleId  = -1;

    // Share
    private boolean shareEnabled = true;

    // Services / player mode
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The "requested" flags are set as soon as bindService is called, and the "bound" flags only
     * in onServiceConnected. Together they keep onStart from binding again while a connection is
     * still pending.
     */
    private boolean serviceBindRequested;
    private boolean audioServiceBound;
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;

    /**
     * Set from the binder in the connection callbacks and cleared on disconnect or in onStop, so
     * every use must allow for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. This keeps one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Handler / blink
    private final Handler handler = new Handler();
    /**
     * Flipped on every BlinkTimer tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean timeBlinkVisible;

    // Feature flags / toggles
    private static boolean downloadEnabled = true;

    // UI colors
    private int toolbarColor;

    /**
     * Default ARGB tint for the controls. applyTint keeps it when neither the toolbar theme nor a
     * swatch supplies a colour.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * LocalBroadcastManager delivers only within this process, so the receivers hear only
     * broadcasts sent by the app's own services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Episode list being viewed. It may be swapped for the audio service's own copy in
     * onServiceConnected, so that both share the same current index and state.
     */
    private Playlist playlist;

    /**
     * Looks the seek bar up again whenever the field is null, for example after onStop clears it.
     * It can still return null if the layout has no seekbar view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // -----------------------------
    // Small helper factories
    // -----------------------------
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallback) {
        // Asks the cache service for the file's status, but falls back to the caller's default
        // when the service is unbound or reports NONE. For example, with no cache service during
        // Playing, the fallback PLAYING is shown.
        CacheItem.CacheStatus status = (cacheService != null)
                ? cacheService.getStatus(file)
                : CacheItem.CacheStatus.NONE;

        return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
    }

    /**
     * Picks the tint colour and then paints it on the play and pause icons and five text views.
     * SRC_IN replaces each icon's colours with the tint while keeping its shape from the icon's
     * alpha.
     */
    private void applyTint(int toolbarTintColor) {
        // Decide what tint color to use
        if (toolbarTintColor == -1) {
            // Try to get the color from the toolbar theme
            int toolbar_theme_id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // An attribute id of 0 means the theme defines no toolbar_theme, so the current
            // tintColor is left unchanged.
            if (toolbar_theme_id != 0) {
                int toolbar_color = ThemeUtils.getThemeColor(this, toolbar_theme_id);
                this.tintColor = toolbar_color;
            }
            // If nothing found, keep previous this.tintColor as-is (no change)
        } else {
            // Use the color provided by swatch callback
            this.tintColor = toolbarTintColor;
        }

        // Apply to controls (whether or not we changed this.tintColor this call)
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.tintColor);

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(this.tintColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.tintColor);

        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null)
            track_text.setTextColor(this.tintColor);

        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null)
            date_text.setTextColor(this.tintColor);
    }

    /**
     * startService comes first so the service keeps running on its own and does not depend only on
     * this binding. If not yet bound, binding is requested and onServiceConnected later calls
     * initSeekBar. If already bound, the seek bar is refreshed at once.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            initSeekBar();
        }
    }

    /**
     * Context menus are rebuilt on every long-press. Checking the id first stops the same action
     * from being added twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, Menu.NONE, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label from
     * CacheItem.CacheStatus.getLabel.
     */
    private void setStatusState(CacheItem.CacheStatus status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY){
                statusText.setText("");
            }else{
                statusText.setText( status.getLabel(this) );
            }
        }
    }

    /**
     * Chooses how to start the shown episode. Local files and assets play directly. A remote,
     * non-live item plays from cache if cached, streams when STREAM mode is asked for, and
     * otherwise starts a download. A missing cache service shows a toast instead. An item that is
     * a live stream matches neither branch and starts nothing.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Keep service in sync if already running
        if (audioService != null) {
            // When the service is already bound, it is handed this playlist and made active before
            // the PLAY intent arrives. The playerType 2 set here is the same value sent in every
            // PLAYER_TYPE extra from this activity.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // The TRACK_INDEX extra refers to this index, so the service plays the same item that is
        // shown here.
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            // The seek bar position becomes the SEEK_TO start point and is also written to the
            // cache as the saved position. If the seek bar was dragged to 30000 before pressing
            // play, playback starts there and 30000 is stored.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setCacheSize(item.uri, seekPosition);
            }
            setStatusState(CacheItem.CacheStatus.PLAYING);
            startPlaybackService(intent);
            return;
        }

        // Only remote items that are not live streams reach the cache logic. A remote item needs a
        // bound cache service, and without one only the error toast at the end is shown.
        if (!item.isLiveStream() && item.isRemote()) {
            if (cacheService != null) {
                // A cached copy is played. The status reads STREAMING only when the service is
                // already streaming this same file, and PLAYING otherwise.
                if (cacheService.isFileCached(item.uri)) {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    cacheService.setCacheSize(item.uri, seekPosition);

                    // The service's current item is only read after the null check on
                    // audioService, thanks to the short-circuiting &&.
                    CacheItem.CacheStatus newStatus =
                            (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;

                    setStatusState(newStatus);
                    startPlaybackService(intent);
                    return;
                }

                // This branch is reached only when the file is not cached. Status shows PLAYING if
                // the service is already playing this file from a local copy, and STREAMING
                // otherwise.
                if (playerType == PlayerType.STREAM) {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                    cacheService.setCacheSize(item.uri, seekPosition);

                    CacheItem.CacheStatus newStatus =
                            (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                                    ? CacheItem.CacheStatus.PLAYING
                                    : CacheItem.CacheStatus.STREAMING;

                    setStatusState(newStatus);
                    startPlaybackService(intent);
                    return;
                }

                // With no cached copy and a non-stream mode, the episode is downloaded instead,
                // but only if canDownload allows it. Every path in this block returns without
                // starting the audio service.
                if (canDownload(item.uri)) {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        // The download needs external storage. When storage is unavailable, the
                        // user sees a toast and nothing is queued.
                        if (StorageUtils.isStorageAvailable()) {
                            cacheService.setCacheSize(item.uri, getSeekProgress());

                            // startDownload reports false when it could not queue the download,
                            // and that case is turned into a toast.
                            boolean started = cacheService.startDownload(uri, true);
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }

            } else {
                // Reached only for remote, non-live items while the cache service is unbound.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Shows exactly one of play or pause, and points the shared buttons container's click at the
     * opposite action. While playing, a tap on the container pauses; otherwise it plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById( R.id.buttons );

        if (buttonsView != null) {
            buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);


    }

    /**
     * A download is allowed only with a bound cache service and only when the file is not already
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Other statuses, such as NONE, PAUSED, CANCELLED
     * or ERROR, allow it.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(uri);

        return (status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Fills every detail view for the item at track and makes it the shown episode. If there is no
     * playlist or no item at that index, it returns before changing anything, and trackIndex keeps
     * its old value.
     */
    private void showTrack(int track) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(track);

        if (item == null)
            return;

        // Everything after this line, including getCurrentFile, reads the new index, so it has to
        // be set before the views are filled.
        trackIndex = track;

        String title = item.title;
        String description = item.description;
        String pub_date = item.date;
        String pub_date_string = "";
        String audio_url = item.uri;

        // A date that parses is shown relative to now, abbreviated and at minute resolution. A
        // date that does not parse is shown as the raw string. A null or empty date leaves the
        // string empty, and the date view is then hidden.
        if(pub_date != null && pub_date.length() > 0) {
            Date date_object = DateParser.parse(pub_date);
            Date now = new Date();
            if(date_object != null)
                pub_date_string = DateUtils.getRelativeTimeSpanString( date_object.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
            else
                pub_date_string = pub_date;
        }

        // Set title text
        TextView titleText = (TextView) findViewById(R.id.title_text);
        // Missing views are skipped one by one, so a layout without a given view still works.
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The x_of_y string gets a 1-based position: index 0 in a 12-item playlist shows as 1 and
        // 12.
        if (trackIndex != -1 && playlist != null) {
            String trackTextString = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );
            if (trackText != null) {
                trackText.setText(trackTextString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        // Set date text
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pub_date_string != null && pub_date_string.length() > 0) {
            if (dateText != null) {
                dateText.setText(pub_date_string);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        // Set description text
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            String descriptionStr = description;
            if(descriptionStr == null)
                descriptionStr = getString( R.string.no_description );
            descriptionText.setText( descriptionStr );
        }

        // Set artist text
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artistString = "";

        // artistString is the empty literal here, so this test takes the else branch and hides the
        // artist heading, line and text.
        if(artistString != null && artistString.length() > 0) {
            if(artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if(artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if(artistText != null) {
                artistText.setText(artistString);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if(artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if(artistLine != null)
                artistLine.setVisibility(View.GONE);
            if(artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Cache status

        updateStatusFor(audio_url);

        // The download bar stays visible only while this file is DOWNLOADING. With the cache
        // service unbound, getStatus gives NONE, so the bar is hidden.
        if(getStatus(audio_url) != CacheItem.CacheStatus.DOWNLOADING){
            hideDownloadProgress();
        }

        // Duration
        int duration_seconds = item.duration;
        // The item's duration is in seconds, while the seek bar works in milliseconds. A 90-second
        // item gets a max of 90000. A zero or negative duration leaves the previous max and total
        // text in place.
        if(duration_seconds > 0){
            String duration_string = TimeFormatter.formatDuration(duration_seconds);
            setTimeTotalText(duration_string);

            if (getSeekBar() != null)
                seekBar.setMax(duration_seconds * 1000);

        }
        // The steps run in a set order. The saved cache position is restored first, and then
        // syncPlaybackState can override it with live service state: Playing re-reads the service
        // position, and Stopped resets to 0.
        restoreProgress(audio_url);

        // Update goto track item
        updateGotoTrackItem();

        // Update menu items
        updateMenuItems();

        syncPlaybackState();

        String activityTitle = getActivityTitleForAnalytics();
        String activityType = "Podcast (" + ActivityUtils.getAppName(this, styleId) + ")";
    }

    /**
     * True whenever the bound service holds the same playlist, whatever its index or whether it is
     * actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the DOWNLOADING status counts; QUEUED does not.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for the cancel actions, which also apply to downloads that are queued but not yet
     * running.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(uri);

        return (status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Checks only that the service holds this playlist at the shown index. A paused or stopped
     * service still returns true, so callers add isPlaying or isPaused where that matters.
     */
    private boolean isCurrentEpisodePlaying() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex);
    }

    /**
     * An empty or null path never matches, so broadcasts about an unknown file cannot update this
     * screen while getCurrentFile returns "".
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }
    /**
     * Gives NONE when the cache service is unbound, so callers can compare the result without a
     * null check.
     */
    private CacheItem.CacheStatus getStatus(String file){
        if (cacheService != null) {
            return cacheService.getStatus(file);
        }

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Pauses only when the service is on this exact episode. A pause from a screen showing another
     * track is ignored.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex)
        {
            // Set cache status
            if (cacheService != null) {
                // The cache is marked PAUSED before the PAUSE intent is sent, so the saved status
                // changes even before the service acts on the intent.
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            // Sent with startService as an action intent rather than a direct call, so it reaches
            // the service through its command handling.
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when no seek bar is present, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows free text in the status line, such as buffering or error messages, rather than a cache
     * status label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * The cache service keys files by the item's uri, and this returns the uri of the shown
     * episode.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        // "" is returned when no playlist or item exists; isCurrentFile and the receivers'
        // empty-string checks never match it.
        return "";
    }
    //region STATUS
    private void updateStatusFor(String file){
        // Leaves the status text as it is while the cache service is unbound; cacheConnection
        // calls this again once it connects.
        if(cacheService == null)
            return;

        CacheItem.CacheStatus status = cacheService.getStatus(file);

        setStatusState(status);
    }
    //endregion

    private void restoreProgress(String file) {
        // Set progress from cache

        int position = 0;

        // Only a saved position above 0 is applied. A position of 0 leaves the seek bar and time
        // text unchanged rather than resetting them.
        if (cacheService != null) {
            position = cacheService.getCacheIndex(file);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                String position_string = TimeFormatter.formatTime(position);
                setTimeCurrentText( position_string );
            }
        }
    }

    /**
     * The progress bar view is looked up once and kept in the field after that.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the "go to current track" item only when the service holds this playlist but the
     * playlist's current index is a different track.
     */
    private void updateGotoTrackItem() {

        if (gotoCurrentTrackItem != null) {
            boolean previous_visible_state = gotoCurrentTrackItem.isVisible();
            boolean new_visible_state = (audioService != null
                    && trackIndex != -1
                    && isPlaylistPlaying()
                    && !isCurrentTrack());

            // The menu is invalidated only on a real change. supportInvalidateOptionsMenu leads to
            // onPrepareOptionsMenu, which works out this item's visibility again with its own
            // conditions.
            if (previous_visible_state != new_visible_state) {
                gotoCurrentTrackItem.setVisible(new_visible_state);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTimeTotalText(String text){
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown file, and
     * invalidates the menu once if any of them changed.
     */
    private void updateMenuItems() {
        // Update menu
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // An item is downloadable when it is remote and not yet cached. Local files and cached
            // copies never offer download or cancel.
            boolean downloadable = (item != null && item.isRemote() && !cacheService.isFileCached(file));
            boolean need_to_invalidate = false;

            if (downloadItem != null) {
                boolean previous_visible_state = downloadItem.isVisible();
                boolean new_visible_state = (downloadable && canDownload(file));
                if (previous_visible_state != new_visible_state) {
                    downloadItem.setVisible(new_visible_state);
                    need_to_invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean previous_visible_state = cancelDownloadItem.isVisible();
                // Only an active DOWNLOADING status shows the cancel item here, while
                // onPrepareOptionsMenu also counts QUEUED.
                boolean new_visible_state = (downloadable && isDownloading(file));
                if (previous_visible_state != new_visible_state) {
                    cancelDownloadItem.setVisible(new_visible_state);
                    need_to_invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean previous_visible_state = deleteItem.isVisible();
                // The delete item depends only on a cached copy existing, whether the item is
                // local or remote.
                boolean new_visible_state = cacheService.isFileCached(getCurrentFile());
                if (previous_visible_state != new_visible_state) {
                    deleteItem.setVisible(new_visible_state);
                    need_to_invalidate = true;
                }
            }

            if (need_to_invalidate)
                supportInvalidateOptionsMenu();
        } else {
            // With no cache service or no playlist, none of the download-related items can act, so
            // all three are hidden.
            boolean need_to_invalidate = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                need_to_invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                need_to_invalidate = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                need_to_invalidate = true;
            }

            if (need_to_invalidate)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the current-time view up once and keeps it. The blink runnable and stopBlinking rely
     * on this field being set.
     */
    private void setTimeCurrentText(String text){
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * Brings buttons, blink and status in line with the bound service. It does nothing while the
     * service is unbound. If the service is on another episode, it shows the play button and stops
     * blinking.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentEpisodePlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        } else {
            return;
        }

        // The per-state handling below matches the STATE_CHANGED branch of AudioServiceReceiver,
        // so a state reached before binding looks the same as one reported by broadcast.
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            initSeekBar();
            stopBlinking();
            // While playing, the cache status is preferred, for example STREAMING or DOWNLOADING.
            // PLAYING is used only when the cache reports NONE.
            CacheItem.CacheStatus play_status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            setStatusState(play_status);
        } else if (state == AudioService.PlaybackState.Paused) {
            // Paused is shown by blinking the current time and the PAUSED label. The seek position
            // is left unchanged.
            startBlinking();
            setStatusState(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped puts progress back to 0:00 and shows the cache status. With no status,
            // STOPPED is shown, which setStatusState turns into empty text.
            resetProgress();
            stopBlinking();
            CacheItem.CacheStatus stop_status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            setStatusState(stop_status);

        } else if (state == AudioService.PlaybackState.Preparing) {
            // Check for buffering
            stopBlinking();
            // "Buffering" is shown only for remote items with no cached copy, since a cached or
            // local file needs no network wait.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null
                        && item.isRemote()
                        && (cacheService == null || !cacheService.isFileCached(item.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Resets the seek bar, when present, to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    /**
     * Sets up the seek bar from the live service position when the service is prepared on this
     * episode, or from the cached position otherwise. It then attaches the drag listener and
     * updates the buttons. Without a seek bar view or a bound service it returns early, and no
     * listener is attached.
     */
    private void initSeekBar() {

        // Set up the seek bar

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // The seek bar is always looked up again here, because onStop clears the field and the
        // view may have been recreated.
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingCurrentTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);

        // Service values are used only when the player is prepared and on this exact episode.
        // Otherwise another track's duration or position could be shown.
        if ((audioService.isPrepared() && playingCurrentTrack) ) {

            // The max is replaced with the service's duration, overriding the seconds times 1000
            // value set in showTrack.
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                String position_string = TimeFormatter.formatTime(position);
                setTimeCurrentText(position_string);
            } else {
                seekBar.setProgress(0);
                setTimeCurrentText("0:00");
            }
            int duration = audioService.getDuration();
            String duration_string = "0:00";
            if( duration > 0 )
                duration_string = TimeFormatter.formatTime(duration);
            setTimeTotalText(duration_string);

            // The once-a-second progressUpdater loop starts only while actually playing. It
            // reschedules itself from then on.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        }else {
            // Set progress from cache if not playing
            AudioItem item = null;
            // With no service playback for this episode, the position comes from the cache. A
            // saved 45000 sets the bar to 45000 and its formatted time, and no saved position
            // shows 0:00.
            if (playlist != null)
                item = playlist.getItem(trackIndex);

            if (cacheService != null && item != null) {
                int position = cacheService.getCacheIndex(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    String position_string = TimeFormatter.formatTime(position);
                    setTimeCurrentText( position_string );
                }
                else {
                    seekBar.setProgress(0);
                    setTimeCurrentText( "0:00" );
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // A listener is attached on every call and replaces the previous one on the same seek bar.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; programmatic setProgress calls from updates and broadcasts
                // pass fromUser false and are ignored here.
                if (fromUser && audioService != null) {
                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingCurrentTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);
                    // The service seeks only when it is on this episode. Otherwise the drag just
                    // moves the saved starting point that startPlayback later passes as SEEK_TO.
                    if (playingCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    String position_string = TimeFormatter.formatTime(progress);
                    setTimeCurrentText( position_string );

                    // Update cache
                    if (cacheService != null)
                        cacheService.setCacheSize(getCurrentFile(), progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        } );

        updatePlayPauseButtons( audioService.isPlaying() && playingCurrentTrack );

    }
    /**
     * Polls the service position about once a second while playing. It updates the bar only when
     * the service is on this episode, and stops rescheduling as soon as playback is no longer
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            // A paused service still gets one last position update, but the loop ends because
            // isPlaying is false.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused()) ) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingCurrentTrack = isSamePlaylist && (audioService.currentIndex == trackIndex);
                if (playingCurrentTrack) {
                    // A position of 0 or less is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String position_string = TimeFormatter.formatTime(position);
                        setTimeCurrentText( position_string );
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText( "0:00" );
                    }
                }

                if (audioService.isPlaying()) {
                    // Repeat
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Start blinking the current time
    private void startBlinking() {
        // Without a blink timer, nothing happens.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stop blinking and leave the current time visible
    private void stopBlinking() {
        // The time text is forced visible on stop, because the blink may have left it invisible.
        // Nothing happens until the time view has been looked up.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    // Receive for broadcasts from AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five actions registered in onStart. Each branch checks that the broadcast
         * concerns this episode before touching the views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The STATE extra has to be the exact name of a PlaybackState constant, because
            // valueOf below throws for any other string or for null.
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                // State

                String stateString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                // The value 2 is what this activity sends as PLAYER_TYPE, and only broadcasts
                // carrying it can count as being about this screen.
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // Stays true only if the service is on this screen's playlist, at the shown index,
                // with the same item. Any other state change resets the view to a stopped look.
                boolean are_identical_playlists = false;

                // Compare playlists
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs( playlist.getCurrentItem() ))
                {
                    are_identical_playlists = true;
                } else {
                    resetProgress();
                    updatePlayPauseButtons( false );
                    stopBlinking();
                }

                // Update state text

                if (are_identical_playlists) {

                    // The buttons show pause only for Playing. Preparing and Paused both show the
                    // play button.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        initSeekBar();
                        stopBlinking();
                        CacheItem.CacheStatus play_status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        setStatusState(play_status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheStatus stop_status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        setStatusState(stop_status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null
                                    && item.isRemote()
                                    && (cacheService == null || !cacheService.isFileCached(item.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // When playback starts, the "go to current track" item is checked again, since
                    // the playing track may differ from the one shown.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }

                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                // Position updates for other files are ignored. A null or empty FILE never
                // matches.
                if (isCurrentFile(file)) {
                    // Set progress
                    int position = intent.getIntExtra( "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0 );
                    // The seek bar and time text follow the service, and the same position is
                    // saved to the cache so it can be restored later.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String position_string = TimeFormatter.formatTime(position);
                        setTimeCurrentText( position_string );
                    }

                    // Store position in cache

                    if (cacheService != null) {
                        cacheService.setCacheSize(file, position);
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text: nothing to do

            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {

                // The screen follows the service to its new track only when the service holds this
                // playlist and the index really changed.
                int track_index = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
                if (track_index != trackIndex && isPlaylistPlaying()) {
                    // Update UI
                    showTrack(track_index);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Error

                if (audioService != null) {
                    // An error is shown only while the service is bound, and it replaces any
                    // status text.
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Receive for broadcasts from FileDownloader

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles progress, cancel and error broadcasts for downloads, each limited to the file of
         * the shown episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A PROGRESS broadcast with a known total shows "x of y" and a determinate bar. With
            // an unknown total of 0, only the byte count is shown.
            if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
                    // For example, with 512 of 1024 bytes the bar is visible. Once the progress
                    // units reach the max, the bar is hidden.
                    if (totalBytes > 0) {
                        setStatusMessage( TimeFormatter.formatByteProgress( context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize) ) );
                        // The byte counts are converted to ints through toProgressUnits before
                        // going into the ProgressBar, which takes int values. The bar hides itself
                        // once progress reaches the max.
                        int progressToSet = TimeFormatter.toProgressUnits( progressBytes );
                        int progressMax = TimeFormatter.toProgressUnits( totalBytes );

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax( progressMax );
                            downloadProgress.setProgress( progressToSet );
                            downloadProgress.setVisibility( progressToSet < progressMax ? View.VISIBLE : View.GONE );
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu items are refreshed on each progress tick so cancel and download stay
                    // correct while the download runs.
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // A cancelled download clears the bar and brings back the download menu item.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );
                // A message from the service is shown inside the error_message format. Without a
                // message, the generic ERROR label is used.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    String error = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE" );
                    if (error != null && error.length() > 0)
                        setStatusMessage( context.getString(R.string.error_message, error) );
                    else
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Receive for broadcasts from AudioCacheService

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Turns cache service broadcasts about the shown file into status text, progress bar
         * changes and menu refreshes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED broadcast refreshes the menu only for the two cache files this activity
            // switches to and preloads in cacheConnection.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FILENAME" );
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast11963_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // When a download starts, the menu is refreshed so cancel appears and download
                // disappears.
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden, the
                // menu refreshed and DOWNLOADED shown.
                final String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    // Set progress for this file
                    if (fromUri != null && cacheService != null && playlist != null) {

                        // -1 means the audio service is not on this episode. The status is then
                        // stored without a position.
                        int position = -1;

                        if (isCurrentEpisodePlaying()) {
                            position = audioService.getPosition();
                        }

                        // Stores the service's current position together with DOWNLOADED, only
                        // when the service is on this episode.
                        if (position != -1) {
                            cacheService.setItemState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }


                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion first shows a short "deleted" message and a toast, and the real
                // status replaces it later.
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Update status after a brief delay
                    if (handler != null) {
                        // After 4500 ms the status is chosen: PLAYING or PAUSED from the bound
                        // service first, then the cache status. The menu is refreshed so delete
                        // disappears and download comes back.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Update status and menu after file is deleted
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast11963_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and refreshes the menu. The progress
                // bar is left as it is here.
                String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors follow the same rule as the downloader error: the service's message when
                // present, and the ERROR label otherwise.
                String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFile() )) {
                    String error = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE" );
                    if (error != null && error.length() > 0)
                        setStatusMessage( context.getString(R.string.error_message, error) );
                    else
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS has to be the exact name of a CacheStatus constant, because valueOf
                // throws for any other string.
                String file = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FILE" );
                if (file != null && file.length() > 0 && file.equals( getCurrentFile() )) {
                    String statusType = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.STATUS" );
                    if (statusType != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusType);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }


    // ********************
    // Context menu item ids
    // ********************

    private static final int DOWNLOAD_AND_PLAY = 11;
    /**
     * Item ids for the context menu; onContextItemSelected switches on them, and each value must
     * stay distinct.
     */
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;


    /**
     * Built on long-press of the play button, the pause button or the buttons container, all
     * registered in onCreate. Items are offered only when both the cache service and the playlist
     * are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Returns before any item is added if the menu is null.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist, the menu keeps only its header.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Local items and already cached copies get plain play, pause and stop. Remote,
            // uncached items get the download and stream choices instead.
            boolean downloadable = (item != null && item.isRemote() && !cacheService.isFileCached( getCurrentFile() ));

            if (!downloadable) {
                if (audioService == null) {
                    if (!isCurrentEpisodePlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentEpisodePlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentEpisodePlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentEpisodePlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download choices require the static downloadEnabled flag and a status that
                // canDownload accepts.
                if (Podcast11963_Episode.downloadEnabled && canDownload( getCurrentFile() )) {
                    addMenuItemIfAbsent(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Cancel is offered for QUEUED and DOWNLOADING files.
                if (isQueuedOrDownloading( getCurrentFile() )) {
                    addMenuItemIfAbsent(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = true;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus( getCurrentFile() );
                    canStream = (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED);
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentEpisodePlaying is false whenever audioService is null, so the && keeps
                // audioService.isPlaying() from being reached without a bound service.
                if (isCurrentEpisodePlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentEpisodePlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a cached copy exists, in either branch.
            if (cacheService.isFileCached( getCurrentFile() )) {
                addMenuItemIfAbsent(menu, DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the chosen context action. Download, cancel, pause, stop, rewind and delete return true
     * directly. Stream, play and a found download-and-play item break out of the switch and reach
     * the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem( trackIndex);
                    if (audioItem != null) {
                        // Create a pending intent containing the state of this item
                        int requestCode = RequestCodes.next();
                        // The pending intent holds this playlist, index and title so that playback
                        // can start when the download finishes. It gets its request code from
                        // RequestCodes.next(), because PendingIntents that differ only in extras
                        // would otherwise be treated as one.
                        PendingIntent pendingIntent = Podcast11963.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // With the cache service bound, the download is started directly.
                        // Otherwise a DOWNLOAD intent carrying the same URI, autoplay flag and
                        // pending intent is sent to start the service.
                        if (cacheService != null) {
                            cacheService.startDownloadWithOptions(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item; nothing is downloaded.
                return true;
            // Plain download without autoplay, either by a direct call or by a DOWNLOAD intent
            // with AUTOPLAY false.
            case DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    // Start download service
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream always asks for PlayerType.STREAM, whatever the preference.
            case STREAM:
                startPlayback(PlayerType.STREAM);
                break;
            // Play uses playerMode, which onStart reads from the podcast preferences.
            case PLAY:
                startPlayback(playerMode);
                break;
            case PAUSE:
                if (isCurrentEpisodePlaying())
                    pausePlayback();
                return true;
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track.
            case STOP:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case REWIND:
            {
                // Rewinds the service's current track, saves 0 for the playlist's current item,
                // and resets the seek bar only when that track is the shown episode.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setCacheSize(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentEpisodePlaying()) {
                        seekBar.setProgress(0);
                        setTimeCurrentText( "0:00" );
                    }
                }
                return true;
            }
            // Deletes the cached copy, or sends a DELETE intent when the service is unbound. The
            // DELETED broadcast then updates the screen.
            case DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Marks this screen as a detail view for the base activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Title and type strings that the base activity uses for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    // ****************
    // other utility
    // ****************
    final class PlayClickListener implements View.OnClickListener {

        /**
         * Starts playback in the preferred mode.
         */
        @Override public void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        /**
         * pausePlayback itself checks that the service is on this episode.
         */
        @Override public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single listener instances shared between the buttons and the container. Field initializers
     * run at construction, so they exist before onCreate attaches them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connects this screen to the audio service and settles whose playlist wins. A matching
     * service playlist is adopted. An idle or empty service gets this one. A service busy with
     * another playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The binder exposes the service through serviceReference. If that yields null, the
            // activity stays unbound and returns.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            // Seek bar
            initSeekBar();

            // With a local playlist, the service's copy is adopted when it is the same playlist,
            // so both sides share one current index and state.
            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist( newPlaylist )) {
                        // Use the audio service's version of the playlist
                        playlist = newPlaylist;
                    } else if (newPlaylist.state != AudioService.PlaybackState.Preparing
                            && newPlaylist.state != AudioService.PlaybackState.Playing
                            && newPlaylist.state != AudioService.PlaybackState.Paused)
                    {
                        // The service is given this playlist only when it is not preparing,
                        // playing or paused on its own, so active playback of another playlist is
                        // not interrupted.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The menu is invalidated so the "go to current track" item and its neighbours are
                // worked out again with the bound service.
                supportInvalidateOptionsMenu();

                // Blink if paused on this track
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Reopening the screen while paused on this track starts the blink, matching
                    // the Paused state handling elsewhere.
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (item.isSameAs(serviceItem)) {
                                startBlinking();
                            }
                        }
                    }
                }

            } else {
                // No local playlist, so check if the audio service has a playlist
                Playlist newPlaylist = audioService.getPlaylist();

                // Without a local playlist, the service's playlist is taken over only if it was
                // started with player type 2 and names this activity, by full class name or
                // partial activity name. Its current track is then shown.
                if (newPlaylist != null && newPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Check if activity matches and load playlist if it does
                        String activityName = getClass().getName();

                        if (activityName.equals( newPlaylist.activityClassName ) || activityName.contains( newPlaylist.activityName )) {
                            playlist = newPlaylist;
                            // Show the track in the service
                            showTrack( playlist.getCurrentIndex() );
                        }
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly. Both references are cleared so
        // later calls see the service as unbound.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    // State

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Connects to the cache service, selects the two cache files, and then shows the shown
        // file's status, saved progress and menu state.
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The service reference can be null; cacheServiceBound is still set true, and
            // everything below runs only when a service was obtained.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // audio_cache.dat becomes the active cache file and Podcast11963_cache.dat is
            // preloaded. The same pair is selected again in onStart when the service is already
            // bound.
            if (cacheService != null) {

                // Load the cache files
                cacheService.switchFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11963_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean isPlaying = false;
                        updateStatusFor(item.uri);
                        // Only restore progress if this track is not the one being played

                        if (audioService != null) {
                            // isPlaying means the service is on this episode. Then the live
                            // position from initSeekBar wins over the saved one.
                            isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentIndex == trackIndex;
                        }

                        if (!isPlaying ) {
                            restoreProgress( item.uri );
                        }
                    }

                    // The menu is refreshed here because the cache service is now available to
                    // decide download, cancel and delete.
                    updateMenuItems();
                }
            }
        }

        // Clears the reference so cache-dependent helpers fall back to their unbound behaviour.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    // BLINK //
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick sets the time text to the current timeBlinkVisible value and then flips it, so
        // the text alternates while paused.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (timeBlinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);

                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);

                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Inflates the controls, wires the buttons and their context menus, looks up this activity's
     * index and the saved track, loads an ad and applies the first tint. Binding to the services
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration and unregistration of all three receivers go through this one instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the action bar
        setToolbarTitle(R.string.Podcast11963_activity_title);


        // Set up the music controls
        // Play

        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID passed, ViewStub leaves the inflated root with the id from its own layout. A
        // null result hides the stub.
        if (music_controls_stub != null) {
            // Set the real music controls layout
            music_controls_stub.setLayoutResource(R.layout.episode_controls);
            // Set the ID so we can reference the inflated view
            music_controls_stub.setInflatedId(View.NO_ID);
            // Inflate
            View inflatedView = music_controls_stub.inflate();
            if (inflatedView == null) {
                music_controls_stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the container all open the same context menu on long-press.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener( playClickListener );
            registerForContextMenu( playButton );
        }

        // Pause
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }

        if (buttonsView == null)
            buttonsView = findViewById( R.id.buttons );

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);

        }

        // Look up the index of this activity
        if (styleId == -1 ) {
            // Looked up only once; styleId is later used when building the analytics activity type
            // in showTrack.
            styleId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11963");
        }

        if (savedInstanceState != null) {

            // Restores the index written under "Track" in onSaveInstanceState. Bundle.getInt gives
            // 0 if the key is missing.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Runs only when a playlist is already set and no track index is known. It then reloads
        // the last playlist from the playlist manager and shows the intent's TRACK_INDEX.
        if(playlist != null && trackIndex == -1){
            Intent intent = getIntent();
            if (intent != null) {
                // Get starting position
                int start_track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11963_PlaylistManager.getLastPlaylist();
                showTrack(start_track);
            }
        }
        // Load in-content ad for this activity
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the default volume control to be stream volume
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Applying the tint here colours the controls before any swatch arrives;
        // onToolbarSwatchReady repaints them later.
        applyTint(-1); // uses current tintColor unless toolbar_theme present
    }


    /**
     * Loads the in-content ad again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load in-content ad for this activity
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent to a running instance reloads the last playlist, keeping the old one if none
     * exists. It then shows TRACK_INDEX only when the extra is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Load the playlist again, in case it changed
            Playlist newPlaylist = Podcast11963_PlaylistManager.getLastPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int start_track = intent.getIntExtra("TRACK_INDEX", -1);

            if (start_track != -1)
                showTrack(start_track);
        }
    }

    /**
     * Inflates the options menu and keeps references to the four items whose visibility changes at
     * run time. Share is shown as an action with its icon, or removed when sharing is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Here we get references to menu items in order to change the visibility dynamically as needed.
        gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );

        // Enable sharing if needed
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Finishes through the base activity's three-argument onCreateOptionsMenu overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu is shown or invalidated, and is the final word on item visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        if (gotoCurrentTrackItem != null) {
            // Go-to is shown when the service holds this playlist and the playlist's current index
            // exists and differs from the shown track. For example, current index 3 while showing
            // 5 shows it.
            if (playlist != null && audioService != null) {
                boolean same_playlist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;

                int currentIndex = -1;

                currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(same_playlist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download items need the static downloadEnabled flag, a bound cache service and a
        // playlist; otherwise all three are hidden.
        if (Podcast11963_Episode.downloadEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and uncached means downloadable; cancel here covers both QUEUED and
            // DOWNLOADING.
            boolean downloadable = (item != null && item.isRemote() && !cacheService.isFileCached(file));

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(cacheService.isFileCached(getCurrentFile()));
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

    /**
     * Handles toolbar menu actions. Rewind breaks to the final return true, and the other handled
     * cases return true directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Same rewind steps as the context-menu REWIND case.
            case R.id.rewind:{
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setCacheSize(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentEpisodePlaying()) {
                        seekBar.setProgress(0);
                        setTimeCurrentText( "0:00" );
                    }
                }
                break;
            }

            // Opens the podcast preferences; the chosen play mode takes effect on the next
            // onStart.
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Jumps to the playlist's current track. Otherwise a toast says there is no current
            // track, or no playlist.
            case R.id.goto_current_track: {
                int startTrack = -1;
                int errorMessageResId;

                if (playlist != null) {
                    startTrack = playlist.getCurrentIndex();
                    if (startTrack != -1) {
                        showTrack(startTrack);
                        return true;
                    }

                    errorMessageResId = R.string.no_current_track;
                } else {
                    errorMessageResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                return true;
            }


            // Same download path as the context-menu DOWNLOAD case, without autoplay.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    // Start download service
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }

            // Share
            case R.id.share: {
                // Share text is built as "title (author, subtitle, date) uri", where each missing
                // or unparsable part is left out, along with its comma.
                String infotoShare = "";
                // The activity title is used only when there is no playlist. A playlist without an
                // item at trackIndex leaves an empty string.
                String shareText = getTitle().toString();
                if(playlist != null){
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if(shareItem != null){
                        String title = shareItem.title;
                        String author = shareItem.album;
                        String subtitle = shareItem.artist;
                        String pub_date = shareItem.date;
                        boolean has_author = (author != null && author.length() > 0);
                        boolean has_subtitle = (subtitle != null && subtitle.length() > 0);
                        boolean has_pub_date = (pub_date != null && pub_date.length() > 0);

                        infotoShare = title;
                        // For example, a title T with only a parsable date D gives "T (D) uri". A
                        // title with only an unparsable date gives "T () uri", because the
                        // parentheses are added before the date is parsed.
                        if(has_author || has_subtitle || has_pub_date){
                            infotoShare += " (";
                            if(has_author) {
                                infotoShare += author;
                                if(has_subtitle){
                                    infotoShare += ", " + subtitle;
                                }
                                if(has_pub_date) {
                                    Date parsed_date = DateParser.parse(pub_date);
                                    if(parsed_date != null){
                                        String pub_date_string = DateUtils.formatDateTime(this, parsed_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        infotoShare += ", " + pub_date_string;
                                    }
                                }
                            }else if(has_subtitle){
                                infotoShare += subtitle;
                                if(has_pub_date) {
                                    Date parsed_date = DateParser.parse(pub_date);
                                    if(parsed_date != null){
                                        String pub_date_string = DateUtils.formatDateTime(this, parsed_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        infotoShare += ", " + pub_date_string;
                                    }
                                }
                            }else if(has_pub_date){
                                Date parsed_date = DateParser.parse(pub_date);
                                if(parsed_date != null){
                                    String pub_date_string = DateUtils.formatDateTime(this, parsed_date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    infotoShare += pub_date_string;
                                }
                            }
                            infotoShare += ")";
                        }
                        infotoShare += " " + shareItem.uri;
                    }
                    shareText = infotoShare;
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to format and sent to whatever app the user
                // picks through ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * finish is called before the default back handling.
     */
    @Override public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored so onCreate can restore the shown episode after the activity is recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the episode, reads the play mode, binds both services, registers
     * the receivers and sets up the seek bar. Each step is guarded so that a repeated start does
     * not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager's last playlist is used only when none is held yet, so a playlist
        // adopted from the service survives a stop and start.
        if (playlist == null) {
            // Open the existing pending playlist
            playlist = Podcast11963_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            int start_track;

            // A known trackIndex, for example restored after recreation, wins over the intent's
            // TRACK_INDEX extra.
            if (trackIndex != -1) {
                start_track = trackIndex;
                showTrack(start_track);
            } else {
                // Try using extras
                Intent intent = getIntent();
                if (intent != null) {
                    // Get starting position
                    start_track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (start_track != -1) {
                        showTrack(start_track);
                    }
                }
            }
        }

        // Set Player mode from app preferences
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, with BIND_AUTO_CREATE, not started here.
        // startPlaybackService starts it when playback begins.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds. BIND_IMPORTANT raises the priority of its process while bound.
            cacheBindRequested = true;

            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        } else if (cacheServiceBound && cacheService != null) {
            // When already bound, the cache files are selected again, since another screen may
            // have switched the active file in between.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11963_cache.dat");
        }

        // Receive broadcasts

        // Audio service
        if (audioServiceReceiver == null) {
            // Only the actions added to a filter reach its receiver.
            IntentFilter iF = new IntentFilter();
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iF);
            }
        }

        // File downloader service
        if (fileDownloaderReceiver == null) {
            IntentFilter iF = new IntentFilter();
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, iF);
            }
        }

        // File cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter iF = new IntentFilter();
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            iF.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");

            iF.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, iF);
            }
        }

        // Initialize the seek bar
        initSeekBar();

    }

    /**
     * Saves the cache, drops both bindings and all three receivers, and clears the cached seek bar
     * and status views so that onStart looks them up fresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Cache data is saved before cacheService is cleared below; the call gets the service,
        // which may already be null.
        AudioCacheService.requestSave( this, cacheService );


        // Both bind flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
            audioService = null;

        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null){
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }


        // Don't hold on to views
        this.statusText = null;
        // Other view fields, such as the buttons and time texts, are kept.
        this.seekBar = null;
    }

    /**
     * Paints the controls bar and episode header with the toolbar swatch colour, unless the colour
     * is -1, and then tints the controls with the swatch text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);

            }

            LinearLayout episode_header = (LinearLayout) findViewById(R.id.episode_header);
            if (episode_header != null) {
                episode_header.setBackgroundColor(toolbarColor);

            }
        }

        // Tint the controls with the swatch text color
        applyTint(textColor);

    }

    /**
     * Sets the base layout that holds the music_controls stub inflated in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_episode_main );

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the static ParentChecker with the key "material".
        return navigationHelper.isReachable( this, "material" );
    }


}
