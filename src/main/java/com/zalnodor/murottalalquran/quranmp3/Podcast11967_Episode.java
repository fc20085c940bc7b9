/*
 * Shows one podcast episode from a loaded playlist and controls its playback and offline copy
 * through two bound services: AudioService plays and AudioCacheService downloads, caches and keeps
 * a per-file status and saved position. onStart loads the playlist, shows the track, binds both
 * services and registers three local broadcast receivers, and onStop reverses all of it, so the
 * service fields are set only between a connection callback and onStop. Buttons and menus route
 * into playTrack, pausePlayback and cache calls. Service broadcasts flow back into the status
 * text, seek bar, download bar and menu visibility, mostly only when they concern the track shown
 * in trackIndex.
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

public class Podcast11967_Episode extends AndromoActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String SAVED_TRACK_INDEX = "Track";
    /**
     * Cache file preloaded into the cache service after it switches to "audio_cache.dat"; a LOADED
     * broadcast naming either file refreshes the menu items.
     */
    private static final String CACHE_FILE_NAME = "Podcast11967_cache.dat";

	/**
	 * Looked up once in onCreate while still -1, and read only to build the analytics screen name
	 * in showTrack.
	 */
	int activityId = -1;
	
	/**
	 * Null until onServiceConnected runs and again after onStop or a disconnect, so every use is
	 * guarded by a null check or by isPlayingCurrentTrack.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set when a bind is issued and cleared in onStop; together with serviceBound it stops onStart
	 * and startAndBindAudioService from binding twice while a connection is still pending.
	 */
	private boolean serviceStartRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Same role as serviceStartRequested, for the cache service binding.
	 */
	private boolean cacheServiceStartRequested;
	private LocalBroadcastManager localBroadcastManager;	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Playlist playlist;
	/**
	 * Index of the shown track in playlist; -1 means none. showTrack changes it only when the
	 * playlist has an item at the new index, and it can differ from the track the service is
	 * playing.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Default mode for the play button and the Play context entry; onStart replaces it with the
	 * stored preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Color last applied to the player controls and labels; applyToolbarColor overwrites it with a
     * theme or swatch color.
     */
    private int accentColor = -536870913;

	// Menu items
    private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
    private TextView statusText;
    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleVisible;
	
	/**
	 * Static, so shared by every instance; gates the download entries in the context menu and the
	 * download-related items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Ids for the play button's context menu, handled in onContextItemSelected.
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
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();	
	
	/**
	 * Looks the seek bar up once and caches it until onStop clears the field; callers check the
	 * result for null and then use the field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's status for uri and uses fallbackStatus only when that is NONE or
	 * the service is unbound. Example: for a downloaded file the playing state shows DOWNLOADED,
	 * while an unknown file shows the fallback PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallbackStatus) {
		CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
		return (status != CacheItem.CacheStatus.NONE) ? status : fallbackStatus;
	}

    /**
     * A value of -1 means "take the color from the theme": when the toolbar_theme attribute
     * resolves, its color is used and stored; otherwise the stored accentColor is reused. Any
     * other value is stored and applied. onCreate calls this with -1 and onToolbarSwatchReady with
     * the swatch text color.
     */
    private void applyToolbarColor(int accentColor) {
        int targetColor;

        if (accentColor == -1) {
            int themeRef = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeRef != 0) {
                targetColor = ThemeUtils.getThemeColor(this, themeRef);
                this.accentColor = targetColor;
            } else {
                targetColor = this.accentColor;
            }
        } else {
            targetColor = this.accentColor = accentColor;
        }

        // Apply the updated color
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        // Each control may be missing from the inflated layout, so every lookup is null-checked
        // before the tint or text color is set.
        if (playImageView != null) {
            playImageView.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(targetColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(targetColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(targetColor);
        }

        TextView song = (TextView) findViewById(R.id.track_text);
        if (song != null) {
            song.setTextColor(targetColor);
        }

        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(targetColor);
        }
    }

	/**
	 * startService delivers the intent every time, so the action reaches the service even while
	 * bound. Only an unbound activity binds; when already bound the seek bar is refreshed here,
	 * because onServiceConnected, which otherwise refreshes it, does not fire again.
	 */
	private void startAndBindAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStartRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry only if its id is not already in the menu, so each id appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, stringId);
	}

    /**
     * STOPPED and READY blank the label, and every other status shows its own label text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String statusTextString;

            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextString = "";
            } else {
                statusTextString = status.getLabel(this);
            }
            statusText.setText(statusTextString);
        }
    }

	/**
	 * Max is set before progress, so the value is not clamped against an older max. The bar stays
	 * visible while progress is below max, e.g. 40 of 100 shows it and 100 of 100 hides it.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

		if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Mirrors one service state onto the shown track. Playing refreshes the seek bar, which also
	 * schedules the one-second progress updater; Paused stops the blinker; Stopped rewinds the bar
	 * to 0; Preparing shows "buffering" only for a remote file that is not cached, because a local
	 * file needs no buffering.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
	}

	/**
	 * Requires a URL, the cache service and a playlist; otherwise nothing is recorded.
	 */
	private void updateCacheStatus(String url, CacheItem.CacheStatus status) {
		if (url != null && audioCacheService != null && playlist != null) {
			// When the audio service is on this track, its position is stored with the status.
			// Otherwise only the status is set.
			int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

			if (position != -1) {
				audioCacheService.setItemState(url, position, status);
			} else {
				audioCacheService.setStatus(url, status);
			}
		}
	}

    /**
     * Starts the shown track along one of four paths: a local file or an asset plays directly; a
     * cached remote file plays from cache; with the STREAM player type an uncached file streams;
     * otherwise the file is downloaded for later playback. Live streams, and items with
     * neither a local nor a remote source, do nothing.
     */
    private void playTrack(PlayerType playerType) {
        // An invalid or unset trackIndex makes the whole call a no-op.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist and is activated before the PLAY intent is sent, so
            // the TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Play local file or asset
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, which restoreProgress set from
                    // the saved position, and the same value is written back as that file's saved
                    // position.
                    int seekToPosition = getSeekPosition();
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekToPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(item.uri, seekToPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Make sure the cache service is working
                    if (audioCacheService != null) {
                        // If it's already in cache, play from cache
                        if (audioCacheService.isFileCached(item.uri)) {
                            // Play from cache
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekToPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekToPosition);
                            audioCacheService.setCacheSize(item.uri, seekToPosition);
                            // Shows STREAMING when the service is already streaming this same
                            // file; otherwise a cached file reports PLAYING.
                            CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            setStatusText(status);
                            startAndBindAudioService(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            // Stream the track
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekToPosition = getSeekPosition();
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekToPosition);
                            audioCacheService.setCacheSize(item.uri, seekToPosition);
                            // The reverse of the cached case: an uncached stream reports STREAMING
                            // unless the service is already playing this file from a local copy.
                            CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                            setStatusText(status);
                            startAndBindAudioService(intent);
                        } else if (isDownloadable(item.uri)) {
                            // Download for local playback
                            String url = item.uri;

                            // An empty or null URL is skipped without a message.
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isStorageAvailable()) {
                                    audioCacheService.setCacheSize(item.uri, getSeekPosition());

                                    // A false return means the download could not be started, and
                                    // the user is told by a toast.
                                    if (!audioCacheService.startDownload(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
	 * Exactly one of play and pause is visible, and the container around them forwards clicks to
	 * the pause listener while playing and to the play listener otherwise, so a tap anywhere on it
	 * toggles.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        // Get the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Set the "container" click event listener, which is essentially the play or pause button
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        // Update the Play button
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Update the Pause button
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * False without a cache service and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; every
	 * other status, such as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(url);

		if (status == CacheItem.CacheStatus.QUEUED)
			return false;

		if (status == CacheItem.CacheStatus.DOWNLOADING)
			return false;

		if (status == CacheItem.CacheStatus.DOWNLOADED)
			return false;

		if (status == CacheItem.CacheStatus.PLAYING)
			return false;

		return true;	
	}

    /**
     * Fills every episode view from the item at trackIndex and then syncs the status, progress and
     * menus with both services. An index with no item changes nothing, not even this.trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                this.trackIndex = trackIndex;

                String summary = item.title;
                String description = item.description;

                String pubDate = "";
                // A parsable date becomes a span relative to now with minute resolution, e.g. a
                // date two hours old shows as a relative "hours ago" form; an unparsable date
                // string is shown as it is.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null) {
                        long pubDateLong = date.getTime();
                        long nowLong = now.getTime();
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateLong, nowLong, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(summary);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown one-based, e.g. index 0 of a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);

                if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText((description != null) ? description : getString(R.string.no_description));
                }

                String artist = "";
                // Check if the artist is empty
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown together only for a non-empty
                // artist and hidden together otherwise.
                if (artist.length() > 0) {
                    // Update the view and make it visible
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the view
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);

                // A download bar left over from a previously shown track is hidden unless this
                // file is downloading right now.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // item.duration is scaled by 1000 to the seek bar's units, e.g. 300 gives a max of
                // 300000 and a formatted total; a duration of 0 leaves the previous max and total.
                if (item.duration > 0) {
                    String timeString = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(timeString);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Order matters: the saved position goes onto the bar first, and syncWithService
                // then overrides it with live state when the service is on this track.
                restoreProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                String analyticsScreenName = "Podcast (" + ActivityUtils.getAppName(this, activityId) + ")";
            }
        }
    }

	/**
	 * True whenever the bound service holds the same playlist, whatever its playback state or
	 * current index.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null)
			return false;

		return audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;	
	}
	
	/**
	 * Compares the playlist's own current index, which after onServiceConnected may be the
	 * service's playlist object, with the shown index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(url);

		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * True when the service holds this playlist and sits on the shown index, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
	}

	/**
	 * Null or empty URLs never match, so broadcasts without a file do not match the "" that
	 * getCurrentFile returns when nothing is shown.
	 */
	private boolean isCurrentFile(String url) {
		return (url != null) && (url.length() > 0) && url.equals(getCurrentFile());
	}

	private CacheItem.CacheStatus getCacheStatus(String url) {
		return audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Acts only when the service is on the shown track. The cache status is set to PAUSED before
	 * the PAUSE intent goes out, so the status shown and saved matches the paused player.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

		if (statusText != null) {
			statusText.setText(message);
        }
	}

	/**
	 * Returns "" instead of null when there is no playlist or item, so callers can call equals on
	 * it without a null check.
	 */
	private String getCurrentFile() {
	    if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

		return "";
	}

	private void updateStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			setStatusText(status);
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
	 * The saved position is used only when above 0, e.g. 95000 moves the bar to 95000 and shows
	 * its formatted time; 0 or less leaves the bar as it is.
	 */
	private void restoreProgress(String uri) {
	    if (audioCacheService != null) {
            int index = audioCacheService.getCacheIndex(uri);

            if (index > 0 && getSeekBar() != null) {
                seekBar.setProgress(index);

                String timeString = TimeFormatter.formatTime(index);
                setCurrentTime(timeString);
            }
        }
	}

    /**
     * The item is shown when the service holds this playlist but its current track differs from
     * the shown one. The menu is invalidated only when visibility changes, to avoid needless
     * rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();

            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

	private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
	}

	/**
	 * Download is shown for a remote, uncached, downloadable file, cancel while it is DOWNLOADING,
	 * and delete for a remote file already cached. Without the cache service or a playlist all
	 * three are hidden. The options menu is rebuilt only if one of them changed.
	 */
	private void updateMenuItems() {
		boolean supportInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadMenuItems = item != null && item.isRemote() && !audioCacheService.isFileCached(url);

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = showDownloadMenuItems && isDownloadable(url);
				
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					supportInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = showDownloadMenuItems && isDownloading(url);

				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					supportInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile());

				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					supportInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				supportInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				supportInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				supportInvalidate = true;
			}
		}

		if (supportInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

		if (currentTimeText != null) {
			currentTimeText.setText(value);
        }
	}

	/**
	 * When the service is on another track, the controls fall back to a paused look with the
	 * blinker stopped; otherwise the service state is mirrored exactly as applyPlaybackState does.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
		}
	}

	/**
	 * Puts the bar and the label back to the start and leaves the bar's max unchanged.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			seekBar.setProgress(0);
        }

		setCurrentTime("0:00");
	}

    /**
     * A no-op when there is no blinker.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs currentTimeText to have been looked up already, by setCurrentTime; before that this
     * does nothing. The label is forced visible as blinking starts.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service is unprepared or on another
     * track, the bar shows this file's saved position; otherwise it takes the live duration and
     * position and, while playing, schedules progressUpdater one second later. The change listener
     * is replaced on each call.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean shouldUpdateView = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);

			if (!audioService.isPrepared() || !shouldUpdateView) {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null) {
					int cacheIndex = audioCacheService.getCacheIndex(item.uri);

					if (cacheIndex > 0) {
						seekBar.setProgress(cacheIndex);

						String timeString = TimeFormatter.formatTime(cacheIndex);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			} else {
				int length = audioService.getDuration();
				seekBar.setMax(length);

				int progress = audioService.getPosition();
				String timeString;

				if (progress > 0) {
					seekBar.setProgress(progress);

					timeString = TimeFormatter.formatTime(progress);
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
					setCurrentTime(timeString);
				}
				
				length = audioService.getDuration();
				setTotalTime((length > 0) ? TimeFormatter.formatTime(length) : "0:00");
				
				if (audioService.isPlaying()) {
					// Post a delayed Runnable to update the progress
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
					// Only drags by the user count. The service seeks only when it is on this
					// track, but the label and the saved position are updated anyway, so a drag
					// while another track plays sets where this one will start.
					if (fromUser) {
						if (audioService != null) {
							if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
								audioService.seekTo(progress);
							}
							
							String timeString = TimeFormatter.formatTime(progress);
							setCurrentTime(timeString);
							
							if (audioCacheService != null) {
								audioCacheService.setCacheSize(getCurrentFile(), progress);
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

			// Pause shows only when the service is playing and on the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && shouldUpdateView);
		}
	}
	
	/**
	 * Each tick alternates the current-time label between visible and invisible using
	 * titleVisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				public void run() {
					// Blink the label
					if (currentTimeText != null) {
						currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
						titleVisible = !titleVisible;
					}
				}
			}
	);

	// Playback listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Refreshes the bar from the service while it plays or is paused. It reposts itself only while
	 * playing, so the chain ends on pause or stop and a later updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null) {
				// The bar is changed only when the service is on the shown track; otherwise the
				// tick just decides whether to repost.
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean shouldUpdateView = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);

					if (shouldUpdateView) {
						int progress = audioService.getPosition();

						if (progress > 0) {
							seekBar.setProgress(progress);

							String timeString = TimeFormatter.formatTime(progress);
							setCurrentTime(timeString);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Plays with the default mode from preferences, where the context menu's Stream entry forces
	 * streaming.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playerType);
            getActivityTitleForAnalytics();
        }
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	
    /**
     * Takes the service from the binder and returns without marking the connection bound when the
     * reference is null. It then reconciles playlists: an empty service gets this playlist; a
     * matching one replaces the local object so both share one current index and state; a
     * different but idle one is replaced; an active one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;

            // Update the play buttons
            updateSeekBar();

            if (playlist != null) {
                // Make sure we're using the right playlist
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    // Service is empty, so use this playlist and sync it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(p)) {
                    // The playlist being shown matches the one the service is using
                    playlist = p;
                } else if (p.state != AudioService.PlaybackState.Preparing && p.state != AudioService.PlaybackState.Playing && p.state != AudioService.PlaybackState.Paused) {
                    // Not preparing, playing, or paused, so sync the playlists
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Refresh the menu
                supportInvalidateOptionsMenu();

                // Is the service paused on the current track?
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    // Make sure that it's the same track
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist yet, so get the playlist from the service
                Playlist p = audioService.getPlaylist();

                // With no playlist yet, the service's playlist is adopted only when it uses this
                // player type and names this activity, either exactly or as part of the class
                // name.
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    // Verify that the playlist of the service is the one we're showing
                    String name = getClass().getName();

                    if (name.equals(p.activityClassName) || name.contains(p.activityName)) {
                        // Show the track related to the activity
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

		// Drops the reference so later calls see the service as unbound.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Handles playback broadcasts from AudioService. State changes are applied only for the shown
	 * track; position, track and error events update the seek bar, the shown track and the status
	 * label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");

                // Check the playlist
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

                // Applied only for this player type and only when the broadcast item is the
                // playlist's current item and that item is the one shown. Any other state change,
                // such as another track starting, returns the shown track to an idle look.
                if (playerType == 2 && playlist != null &&
                        currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Same podcast track, update the UI
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateName));

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                // Besides moving the bar, each position update is saved as the file's position, so
                // the episode reopens where it was left.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(file, position);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);

                // Follows the service when it advances to another track of this playlist. It is
                // skipped when that track is already shown.
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
	}

	/**
	 * Handles cache broadcasts, each filtered to the shown file's URI except LOADED, which matches
	 * by cache file name. Every branch refreshes the menu items because download, cancel and
	 * delete visibility depend on the cache status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");

				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILE_NAME))) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					String currentFile = getCurrentFile();

					if (uri.equals(currentFile)) {
						updateMenuItems();
					}					
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					String currentFile = getCurrentFile();

					if (uri.equals(currentFile)) {
						// A finished or already cached download ends the progress bar and marks
						// the file DOWNLOADED, also storing the playback position when the service
						// is on this track.
						hideDownloadProgress();
						updateMenuItems();
						
						// Update the status
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						updateCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						// Immediately update the status view
						setStatusMessage(context.getString(R.string.status_deleted));

						// The deleted message stays for 4500 ms; afterwards the label shows the
						// player state if the service is playing or paused, and otherwise the
						// file's cache status.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
											setStatusText(cacheStatus);
										}
									} else if (audioCacheService != null) {
										CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(getCurrentFile());
										setStatusText(cacheStatus);
									}

									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast11967_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}				
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");

						if (statusString != null) {
							// The status travels as the enum constant's name and is turned back
							// into the enum here.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}				
			}
		}
	}

	/**
	 * Handles downloader broadcasts for the shown file: byte progress, cancellation and errors.
	 * The DOWNLOADED action is registered here but completion is handled by the cache receiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				String currentFile = getCurrentFile();

				if (uri != null && uri.length() > 0 && uri.equals(currentFile)) {
					long soFar = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

					// With a known total the label shows "x of y" and the bar advances, both
					// counts going through the same conversion; an unknown total of 0 shows only
					// bytes so far and leaves the bar untouched.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, soFar, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressUnits(soFar), TimeFormatter.toProgressUnits(total));
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, soFar, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			}
		}
	}

	/**
	 * Stores the cache service, switches it to "audio_cache.dat" and preloads this podcast's cache
	 * file, then restores the shown track's status and menus. The saved position goes onto the bar
	 * only when the audio service is not on this track, since otherwise the live position applies.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile(CACHE_FILE_NAME);

                // Restore the bookmark
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateStatus(item.uri);

                        boolean shouldUpdateView = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);

                        if (!shouldUpdateView) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
		}

		// Drops the reference so cache-dependent UI treats the cache as unavailable.
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;			
		}
	};
	
	/**
	 * Keeps references to the four items that updateMenuItems and onPrepareOptionsMenu toggle.
	 * When sharing is on, the share item is always shown as an action with the share icon;
	 * otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuId = R.menu.podcast_episode_options_menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuId, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from resources.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the play, pause and container views to their listeners and
	 * context menu, and restores trackIndex from saved state. The saved index stays in trackIndex,
	 * so onStart shows it even when no playlist is loaded yet here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11967_activity_title);

		// Load the player layout
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
			int layoutId = R.layout.episode_controls;
			musicControlsStub.setLayoutResource(layoutId);
			// NO_ID keeps the inflated layout's own id, so the later lookups by
			// R.id.music_controls and the control ids still work.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			
			// If inflation yields no view the stub is hidden, and every later lookup tolerates
			// missing controls.
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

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

        // Get the activity ID
		if (activityId == -1) {
			activityId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11967");
		}

        // Restore the track index and show the track
		if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX);

            if (playlist != null && this.trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

        // Show the track requested by the intent
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			
			if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11967_PlaylistManager.getLoadedPlaylist();
				showTrack(position);
			}
		}

        // Load the ad
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the accent from the theme until onToolbarSwatchReady
        // supplies a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_episode_main;
		setContentView(layoutId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no swatch color, so the backgrounds are left alone; the text color
	 * still goes to applyToolbarColor, where -1 falls back to the theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            // Save the toolbar color
            toolbarColor = backgroundColor;

            // Apply the background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryTextColor);
    }

    @Override
	public void onStart() {
		super.onStart();
		
		// The playlist comes from Podcast11967_PlaylistManager when no earlier step set it;
		// without one no track is shown.
		if (playlist == null) {
			playlist = Podcast11967_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			// Get the track index
			int index;
			
			// A saved or previously shown index wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				// Get the track index
				Intent intent = getIntent();
				
				if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {					
						showTrack(index);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the service
		if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Set the type of playback we're about to use
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind and start the cache service
		if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;

            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile(CACHE_FILE_NAME);
            }
        }

		// Register the audio service receiver
		if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
		}

		// Register the file downloader service receiver
		if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
		}

		// Register the audio cache service receiver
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
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		
		// Usually does nothing right after onStop because audioService is null; the refresh
		// happens when onServiceConnected runs.
		updateSeekBar();
	}

	/**
	 * The cache save is requested while audioCacheService is still set, before unbinding clears
	 * it. The flags are reset so the next onStart binds again, and the cached views are cleared so
	 * they are looked up afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Request that the service save the cache
		AudioCacheService.requestSave(this, audioCacheService);		
		
		// Unbind the service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}
		
		// Unbind the cache service
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStartRequested = false;
			audioCacheService = null;
		}
		
		// Unregister audio service receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister file downloader receiver
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		// Unregister audio cache service receiver
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The new intent replaces the old one, so a later onStart reads its TRACK_INDEX. The playlist
	 * is refreshed only when the manager has one loaded.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Refresh the intent
			setIntent(intent);
			
			// Update the playlist
			Playlist playlist = Podcast11967_PlaylistManager.getLoadedPlaylist();
			
			if (playlist != null) {
				this.playlist = playlist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1) {
				showTrack(index);
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Restored in onCreate, so the same episode is shown after recreation.
        bundle.putInt(SAVED_TRACK_INDEX, trackIndex);
    }

	/**
	 * Builds the play button's menu only when both the cache service and a playlist exist. A
	 * remote uncached file offers download, cancel and stream along with pause and stop for this
	 * track; a local or cached file offers play, pause and stop. Rewind and delete are added in
	 * both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentFile())) {
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String currentFile = getCurrentFile();
				CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(currentFile) : CacheItem.CacheStatus.NONE;

				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = audioCacheService != null && status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
				if (isStreamable) {
					addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);				
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				boolean allowStop = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused());
				if (allowStop) {
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Without a bound service isPlayingCurrentTrack is false, so Play is offered and
				// the audioService calls are never reached.
				if (audioService == null) {
					boolean allowPlay = !(isPlayingCurrentTrack() && (audioService.isPlaying()));
					if (allowPlay) {
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					boolean allowPlay = !(isPlayingCurrentTrack() && (audioService.isPlaying()));
					if (allowPlay) {
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}

					boolean allowPause = isPlayingCurrentTrack() && (audioService.isPlaying());
					if (allowPause) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					boolean allowStop = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused());
					if (allowStop) {
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Allow rewind
			if (this.seekBar != null && this.seekBar.getProgress() > 0)
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

			if (audioCacheService.isFileCached(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Stream forces streaming whatever the default mode is; Play uses the default mode.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		Intent intent;
		
		switch (item.getItemId()) {
		case CONTEXT_MENU_STREAM:
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
			
		case CONTEXT_MENU_PLAY:
			playTrack(playerType);
			getActivityTitleForAnalytics();
			return true;
			
		case CONTEXT_MENU_PAUSE:
			if (isPlayingCurrentTrack() && audioService != null) {
				pausePlayback();
			}
			
			return true;
			
		case CONTEXT_MENU_STOP:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
            }

			return true;

		// Seeks the service's own current track, which may not be the shown one, and clears that
		// track's saved position. The bar is reset only when the service is on the shown track.
		case CONTEXT_MENU_REWIND:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

                // Reset the cache position
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null) {
                        audioCacheService.setCacheSize(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
			
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
                int trackIndex = this.trackIndex;
				AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    String title = audioItem.title;

                    // A fresh request code keeps this PendingIntent from reusing one already built
                    // for another episode, so the finished download plays the right track.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoPlayIntent = Podcast11967.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);

                    // Bound: the call goes straight to the service. Unbound: the same download is
                    // started by an intent carrying the URI and the autoplay intent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, autoPlayIntent);
                    } else {
                        intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }

                    getActivityTitleForAnalytics();
                }
			}

			return true;
			
		case CONTEXT_MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);            
				startService(intent);
			}

			return true;
			
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}

			return true;

		case CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFile());
			} else {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}

			return true;	
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		// Stop is sent only when the service holds this playlist.
		case R.id.stop:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null) {
                        audioCacheService.setCacheSize(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

        // Jumps to the playlist's current track, or explains with a toast why it cannot.
        case R.id.goto_current_track:
            if (playlist != null) {
                int index = playlist.getCurrentIndex();

                if (index != -1) {
                    showTrack(index);
                    return true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;

		// Builds "title (artist, album, date) uri" from whichever parts exist, e.g. a title "Ep 5"
		// with artist "A", no album and a parsable date gives "Ep 5 (A, <date>) <uri>". The result
		// is passed into the listening_to string.
		case R.id.share:
			// Share the episode title and link
			String content = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					String subItemTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDateString = audioItem.date;

					boolean hasSubject = artist != null && artist.length() > 0;
					boolean hasFrom = album != null && album.length() > 0;
					boolean hasPubDate = pubDateString != null && pubDateString.length() > 0;

					if (hasSubject || hasFrom || hasPubDate) {
						subItemTitle += " (";

						if (hasSubject) {
							subItemTitle += artist;

							if (hasFrom) {
								subItemTitle += ", " + album;
							}

							if (hasPubDate) {
								Date date = DateParser.parse(pubDateString);

								if (date != null) {
									subItemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasFrom) {
							subItemTitle += album;

							if (hasPubDate) {
								Date date = DateParser.parse(pubDateString);

								if (date != null) {
									subItemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPubDate) {
							Date date = DateParser.parse(pubDateString);

							if (date != null) {
								subItemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}							
						}

						subItemTitle += ")";
					}

					subItemTitle += " ";
					subItemTitle += audioItem.uri;
					content = subItemTitle;
				}

				title = content;
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(shareIntent);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets visibility on every menu preparation. Cancel is shown here for QUEUED as well as
	 * DOWNLOADING, and the download items also depend on downloadEnabled. Go-to-current shows when
	 * the service holds this playlist and its current index is set and not the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Allow the user to switch to the current track
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Make sure we're using the same playlist
                boolean showGotoMenuItem = playlist.isSamePlaylist(audioService.getPlaylist());

                if (showGotoMenuItem) {
                    int currentIndex = playlist.getCurrentIndex();

                    showGotoMenuItem = currentIndex != -1 && currentIndex != trackIndex;
                }

                gotoCurrentTrackItem.setVisible(showGotoMenuItem);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadMenuItems = item != null && item.isRemote() && !audioCacheService.isFileCached(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadMenuItems && isDownloadable(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownloadMenuItems && isQueuedOrDownloading(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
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
	
	/**
	 * Loads the content ad again into the same container when the base activity signals a delayed
	 * ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the ad
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));		
	}
}
