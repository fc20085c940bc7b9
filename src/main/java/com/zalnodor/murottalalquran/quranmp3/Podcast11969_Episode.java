/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * share or delete it, while an audio playback service and an audio cache service do the work.
 * onStart takes the playlist from Podcast11969_PlaylistManager, loads the track chosen by the
 * saved state or the launching intent, binds both services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters them all. The shared state is
 * trackIndex, the shown position in playlist. Most checks compare the playlist with the service's
 * playlist and the service's currentIndex with trackIndex to decide whether broadcasts and live
 * positions belong to this screen. Otherwise the seek bar and status fall back to the position and
 * status the cache service stored for the track's URI.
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

public class Podcast11969_Episode extends AndromoActivity {
	/**
	 * Read only by onPrepareOptionsMenu and onCreateContextMenu, and nothing in this class assigns
	 * it. While it stays true, the download items are governed only by the cache status checks.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Flipped on every blinker tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeVisible;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioService audioService;
	/**
	 * Set before each bindService call so that onStart does not bind a second time while a
	 * connection is still pending. It is cleared in onStop only if the connection had completed.
	 */
	private boolean serviceBindingRequested;
	private boolean serviceConnected;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBindingRequested;
	private boolean cacheServiceBound;
	/**
	 * Stays -1 until onCreate resolves it through ActivityUtils.getActivityIndex. loadTrack passes
	 * it to ActivityUtils.getAppName.
	 */
	int podcastId = -1;
	private int toolbarColor;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
    private SeekBar seekBar;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is loaded. It changes only in
	 * loadTrack, where the index is first checked against the playlist, and in onCreate from the
	 * saved state.
	 */
	private int trackIndex = -1;
	private int tintColor = 0xdfffffff;

	/**
	 * All four are null until onCreateOptionsMenu runs, so every method that touches them checks
	 * for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;
	private boolean shareEnabled = true;

	/**
	 * Can be swapped for the service's own playlist instance when both describe the same playlist,
	 * so that the current index and state are shared with the service.
	 */
	private Playlist playlist;

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Starts as STREAM and is replaced in every onStart with the user's default play mode. The
	 * play button and context item 15 use it; context item 14 always passes STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Kept as fields so that setPlayPauseVisibility can move the click handling of the buttons
	 * container between play and pause without creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleItemColor) {
		// -1 means no swatch colour is available. The backgrounds then keep their layout colours,
		// and only the text and icon tint below is applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}

		}

		applyToolbarColor(titleItemColor);
	}

	/**
	 * Runs when the bind from onStart or startAudioService completes. It reconciles this screen's
	 * playlist with the service's playlist before any state is shown.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();

			// If the binder's reference gives back nothing, serviceConnected stays false, and
			// onStart may try to bind again later.
			if (audioService == null) {
				return;
			}

			serviceConnected = true;
			updateSeekBar();

			// Three cases arise. An empty service takes this playlist. An equal one is adopted, so
			// both hold the same object. A different one is replaced only if the service is idle.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// A playlist that the service is preparing, playing or pausing is left
						// alone, so opening this screen does not cut off audio started elsewhere.
						// The screen then shows its own track as not playing.
						if ((servicePlaylist.state != PlaybackState.Preparing) && (servicePlaylist.state != PlaybackState.Playing) && (servicePlaylist.state != PlaybackState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The goto-current-track item depends on the service's playlist, which is only
				// known now.
				supportInvalidateOptionsMenu();

				// When the screen reopens on the paused track, the time text starts blinking again
				// as it did before the unbind.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (currentItem.isSameAs(serviceItem)) {
							startBlinking();
						}
					}
				}
			} else {
				// With no playlist of its own, the screen takes the service's playlist only if it
				// was started with player type 2 and its recorded activity name matches this
				// class. It then shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					int playerType = audioService.getPlayerType();
					if (playerType == 2) {
						String className_episode = Podcast11969_Episode.this.getClass().getName();
						if (className_episode.equals(servicePlaylist.activityClassName) || className_episode.contains(servicePlaylist.activityName)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Binding completes asynchronously after onStart. Status, saved position and menu items that
	 * need the cache are refreshed here rather than in loadTrack's first pass.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// Selects the shared cache file and preloads this podcast's own cache file.
				// onStart repeats the same pair when the binding already exists.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11969_cache.dat");

				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null) {
						updateCacheStatus(cacheItem.uri);

						// When the service is playing this track, the saved position is not
						// restored, because updateSeekBar and the poller already show the live
						// position and would be overwritten.
						boolean isPlayingItem = false;
						if (audioService != null) {
							isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
						}

						if (!isPlayingItem) {
							restoreCachedProgress(cacheItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The view is looked up lazily and cached. onStop clears seekBar, so the next call looks it up
	 * again in the current layout.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Does nothing if the layout has no time_current view. The same lazy lookup is used by
	 * setTotalTime, setStatusMessage and setStatusFromCache.
	 */
	private void setCurrentTime(String newText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(newText);
		}
	}

	private void setTotalTime(String newText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(newText);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the text visible after stopping, so that a tick which left it invisible does not
	 * leave the time hidden. If currentTimeText was never looked up, nothing is stopped.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick applies timeVisible and then inverts it, so consecutive ticks alternate between
	 * shown and hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeVisible? View.VISIBLE: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * The bar shows one of two sources. If the service is prepared and on this exact track, it
	 * shows the live duration and position in milliseconds. Otherwise it shows the position the
	 * cache service saved for the track's URI.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			// True only when the service holds an equal playlist and its current index is the
			// shown track. A different episode of the same playlist playing does not count.
			boolean validTrackPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && validTrackPlaying) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				int currentPosition = audioService.getPosition();
				// A position of 0 or below is shown as the start. Only positive positions are
				// formatted.
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				// Starts the one-second polling loop in progressUpdater, but only while audio is
				// playing. A paused service gets this single refresh.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// When this track is not the one playing, the maximum is not touched here;
				// loadTrack sets it from the item's duration.
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}

				if ((audioCacheService != null) && (currentItem != null)) {
					int downloadedMsec = audioCacheService.getCacheIndex(currentItem.uri);
					if (downloadedMsec > 0) {
						seekBar.setProgress(downloadedMsec);
						setCurrentTime(TimeFormatter.formatTime(downloadedMsec));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or an item, the bar returns to zero and the time
					// text keeps its previous value.
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every call and always reads the fields at call time, so
			// it follows later changes to playlist, trackIndex and the services.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user act here. The setProgress calls from the poller and
					// from broadcasts report fromUser as false, so they never loop back into
					// seekTo.
					if (fromUser) {
						if (audioService != null) {
							boolean validTrackPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
							// The service seeks only if it is on this track. Otherwise the drag
							// only stores the position in the cache, and startAudioPlayback later
							// uses it as the start point through getSeekPosition.
							if (validTrackPlaying) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));

							// This whole block needs a bound audio service, so while unbound a
							// drag moves the bar and nothing else.
							if (audioCacheService != null) {
								audioCacheService.setCacheSize(getCurrentUrl(), progress);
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

			// The pause button is shown only when the service is playing and is on this track.
			setPlayPauseVisibility((audioService.isPlaying()) && (validTrackPlaying));
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays. The loop ends after pause or stop,
	 * after onStop clears seekBar, or once the service is unbound.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if ((audioService.isPlaying()) || (audioService.isPaused())) {
					// The bar moves only for this track. Polling continues while another track of
					// any playlist plays, so the loop survives a track change back to this one.
					boolean validTrackPlaying = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
					if (validTrackPlaying) {
						int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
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
	 * A title colour of -1 takes the control colour of the toolbar theme.
	 * Without a theme, tintColor keeps its previous value, which starts as 0xdfffffff.
	 */
	private void applyToolbarColor(int titleItemColor) {
		if (titleItemColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleItemColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				tintColor = titleItemColor;
			}
		} else {
			tintColor = titleItemColor;
		}

		// The play and pause buttons are tinted with SRC_IN, which keeps each icon's shape and
		// alpha but paints it in tintColor.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * The service is started before it is bound, so playback keeps running after onStop unbinds
	 * it. If the service is already connected, the seek bar refreshes at once instead of waiting
	 * for a connection callback.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			serviceBindingRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * STOPPED and READY clear the status line. Every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void setStatusFromCache(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String newText) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(newText);
		}
	}

	/**
	 * The cache's status wins over the caller's fallback unless it is NONE or the cache service is
	 * unbound. For example, a playing track that the cache reports as DOWNLOADED shows DOWNLOADED
	 * instead of PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
		CacheStatus status = CacheStatus.NONE;

		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}

		if (status != CacheStatus.NONE) {
			return status;
		}

		return fallback;
	}

	/**
	 * Created with the activity, so it posts to the thread that built the activity. It is used
	 * only for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(url);
			setStatusFromCache(cacheStatus);
		}
	}

	/**
	 * Only items whose visibility actually differs are changed, and the menu is invalidated once
	 * at most. This matters because every download progress broadcast calls this method.
	 */
	private void updateMenuItems() {
		boolean updated = false;

		if ((audioCacheService == null) || (playlist == null)) {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				updated = true;
			}
		} else {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that are not yet cached. Delete
			// applies only to remote items that are cached.
			boolean remoteNotCached = (item != null) && item.isRemote() && (!audioCacheService.isFileCached(url));

			if (downloadItem != null) {
				boolean shouldShow = (remoteNotCached) && (canDownload(url));
				if (downloadItem.isVisible() != shouldShow) {
					downloadItem.setVisible(shouldShow);
					updated = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Here cancel shows only for DOWNLOADING. onPrepareOptionsMenu, which runs after
				// invalidation, also shows it for QUEUED.
				boolean shouldShow = (remoteNotCached) && (isDownloading(url));
				if (cancelDownloadItem.isVisible() != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean shouldShow = (item != null) && item.isRemote() && (audioCacheService.isFileCached(url));
				if (deleteItem.isVisible() != shouldShow) {
					deleteItem.setVisible(shouldShow);
					updated = true;
				}
			}
		}

		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns false when the cache service is unbound. It also returns false while the URI is
	 * queued, downloading, downloaded or playing, so a second download is not offered.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(url);
		return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}

		return (audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(url);
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}

	/**
	 * isPlayingCurrentTrack needs the service on this playlist and on the shown index.
	 * isPlaylistPlaying needs only the playlist. isCurrentTrack looks only at the playlist's own
	 * current index and ignores the service.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
	}

	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Null and empty names never match. Broadcasts that carry no file therefore never update this
	 * screen, even when no item is loaded and getCurrentUrl returns an empty string.
	 */
	private boolean isCurrentFile(String fileName) {
		return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUrl())));
	}

	/**
	 * The item is shown while the service plays this playlist and the playlist's current index
	 * differs from the shown track. For example, if the service is on index 3 and the screen shows
	 * index 5, it becomes visible.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
			boolean isPlayingValidTrack = (audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
			boolean shouldBeVisible = isPlayingValidTrack;
			if (currentlyVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or trackIndex is out of range. The
	 * receivers reject empty URLs before they compare against this value.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Reads the bar in milliseconds, because loadTrack and updateSeekBar set its maximum in
	 * milliseconds. The value is sent as SEEK_TO and stored as the cached position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11969_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Exactly one of play and pause is visible. A click on the whole buttons container does the
	 * action of the visible button.
	 */
	private void setPlayPauseVisibility(boolean playing) {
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
			buttonsView.setOnClickListener(playing? pauseClickListener: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing? View.GONE: View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing? View.VISIBLE: View.GONE);
		}
	}

	/**
	 * Hands this playlist to the service, then picks a path by item type. Local files and assets
	 * play at once. Remote, non-live items play from the cache, stream, or start a download that
	 * plays when finished, in that order of preference.
	 */
	private void startAudioPlayback(PlayerType requestedType) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// The service receives the shown index, player type 2 and the seek bar
					// position, so playback resumes where the bar stands.
					Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
					// The cache records the start position before playback begins, so
					// restoreCachedProgress shows the same point if the screen reloads.
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(item.uri, seekPosition);
					}
					setStatusFromCache(CacheStatus.PLAYING);
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						// A cached copy is played directly; otherwise stream or download as requested
						if (audioCacheService.isFileCached(item.uri)) {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
							audioCacheService.setCacheSize(item.uri, seekPosition);
							// The status shows STREAMING only if the service is already streaming
							// this same file. Otherwise the cached copy is reported as PLAYING.
							setStatusFromCache((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAudioService(intent);
							return;
						}

						// Streaming is chosen directly when requested. The status shows PLAYING
						// instead if the service is already on this file from local storage.
						if (requestedType == PlayerType.STREAM) {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
							audioCacheService.setCacheSize(item.uri, seekPosition);
							setStatusFromCache((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAudioService(intent);
							return;
						}

						// Every other requested type downloads first, passing true as the same
						// flag that the fallback intents send as AUTOPLAY. Nothing happens when
						// canDownload refuses, for example while the URI is already queued.
						if (canDownload(item.uri)) {
							String url = item.uri;
							if ((url != null) && (url.length() > 0)) {
								// The position is stored before the download starts, so playback
								// after the download can begin from the bar's position.
								if (StorageUtils.isStorageAvailable()) {
									audioCacheService.setCacheSize(item.uri, getSeekPosition());
									if (!audioCacheService.startDownload(url, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					} else {
						// Remote items need the cache service even for streaming. While it is
						// unbound, only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Uses the user's default play mode, read in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startAudioPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Acts only if the service is on the shown track. The cache is marked PAUSED before the PAUSE
	 * action is sent, so the status is already set when the state broadcast arrives.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean isPlayingItem = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
			if (isPlayingItem) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
				}

				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * An index with no item changes nothing, not even trackIndex. A valid index fills the text
	 * views, then the status, duration and saved position, the menus, and finally the play state
	 * from the service.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;
				String title = item.title;
				String description = item.description;

				String publishedDate = "";
				// A date that parses is shown relative to now, at minute resolution and
				// abbreviated. A date that does not parse is shown as its raw text. An absent date
				// hides the view.
				if ((item.date != null) && (item.date.length() > 0)) {
					Date df = DateParser.parse(item.date);
					Date now = new Date();
					if (df != null) {
						publishedDate = DateUtils.getRelativeTimeSpanString(df.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						publishedDate = item.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackCountText = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The label counts from one: index 0 in a playlist of 12 items gives the
					// arguments 1 and 12.
					String trackCountLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackCountText != null) {
						trackCountText.setText(trackCountLabel);
						trackCountText.setVisibility(View.VISIBLE);
					}

				} else {
					if (trackCountText != null) {
						trackCountText.setVisibility(View.GONE);
					}
				}

				TextView datePublishedText = (TextView)findViewById(R.id.date_text);
				if ((publishedDate != null) && (publishedDate.length() > 0)) {
					if (datePublishedText != null) {
						datePublishedText.setText(publishedDate);
						datePublishedText.setVisibility(View.VISIBLE);
					}

				} else {
					if (datePublishedText != null) {
						datePublishedText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description != null? description: getString(R.string.no_description));
				}

				String artist = "";
				TextView headerView = (TextView)findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				TextView labelView = (TextView)findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(artist);
						labelView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}

				String url = item.uri;

				updateCacheStatus(url);

				// The download progress bar is left alone while the track is downloading, so that
				// FileDownloaderReceiver can keep updating it.
				CacheStatus audioCacheStatus = getCacheStatus(url);
				if (audioCacheStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds and the bar works in milliseconds: 300 seconds
				// gives a maximum of 300000. A duration of 0 or below keeps the previous maximum
				// and total text.
				int durationSeconds = item.duration;
				if (durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatDuration(durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(durationSeconds * 1000);
					}
				}

				// The saved position is applied before syncWithService. If the service is playing
				// this track, syncWithService then replaces it with the live position through
				// updateSeekBar.
				restoreCachedProgress(url);

				updateGotoTrackItem();
				updateMenuItems();

				syncWithService();

				getActivityTitleForAnalytics();

				String category = "Podcast (" + ActivityUtils.getAppName(this, podcastId) + ")";
			}
		}
	}

	private CacheStatus getCacheStatus(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		}
		return CacheStatus.NONE;
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only positive saved positions are applied. Zero or a missing entry leaves the bar and time
	 * text unchanged.
	 */
	private void restoreCachedProgress(String url) {
		if (audioCacheService != null) {
			int downloadedMsec = audioCacheService.getCacheIndex(url);
			if ((downloadedMsec > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(downloadedMsec);
				setCurrentTime(TimeFormatter.formatTime(downloadedMsec));
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Repeats the state handling of the STATE_CHANGED broadcast from the service's current state,
	 * so a freshly loaded track shows the right buttons without waiting for a broadcast.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// Any other track counts as not playing here, even when the service is busy elsewhere.
			if (!isPlayingCurrentTrack()) {
				setPlayPauseVisibility(false);
				stopBlinking();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			setPlayPauseVisibility(isPlaying);

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				CacheStatus cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
				setStatusFromCache(cacheStatus);
			} else if (state == PlaybackState.Paused) {
				startBlinking();

				setStatusFromCache(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();

				CacheStatus cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
				setStatusFromCache(cacheStatus);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Buffering is shown only for remote items that are not cached. Local and
					// cached items prepare without a status message.
					if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isFileCached(item.uri)))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * The four items that change visibility are kept in fields. updateMenuItems and
	 * onPrepareOptionsMenu then adjust them without searching the menu again.
	 */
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

		// The overload in AndromoActivity gets the inflater and a flag, and its result is what
		// this method returns.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				// A playlist current index of -1 means the service has not picked a track, so a
				// toast is shown instead of loading one.
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Toast.makeText(Podcast11969_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast11969_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return true;
		} else if (itemId == R.id.download) {
			// When the cache service is bound, it is called directly. Otherwise the request goes
			// as an intent with FROM_URI and AUTOPLAY false, and startService creates the service.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUrl(), false);
			} else {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}

			return true;
		} else if (itemId == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}

			return true;
		} else if (itemId == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentUrl());
			} else {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}

			return true;
		} else if (itemId == R.id.rewind) {
			// seekTo(0) acts on whatever track of this playlist the service is on. The cached
			// position of the playlist's current item is cleared, but the bar resets only when
			// that item is the shown one.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setCacheSize(currentItem.uri, 0);
						}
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
		} else if (itemId == R.id.stop) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;
		} else if (itemId == R.id.share) {
			// For a title "Ep", artist "A" and a date that parses, the text is "Ep (A, <date>)
			// <uri>". Without artist, album or date it is "Ep <uri>". Without a playlist, the
			// activity title is shared instead.
			String itemTitleForShare = "";

			String title = getTitle().toString();
			String trackTitle = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackTitle = audioItem.title;
					String trackArtist = audioItem.artist;
					String trackAlbum = audioItem.album;
					String trackPublished = audioItem.date;
					Date trackDate = null;

					boolean artistDefined = (trackArtist != null) && (trackArtist.length() > 0);
					boolean albumDefined = (trackAlbum != null) && (trackAlbum.length() > 0);
					boolean publishedDefined = (trackPublished != null) && (trackPublished.length() > 0);

					if ((artistDefined) || (albumDefined) || (publishedDefined)) {
						trackTitle += " (";
						if (artistDefined) {
							trackTitle += trackArtist;
							if (albumDefined) {
								trackTitle += ", " + trackAlbum;
							}
							if (publishedDefined) {
								trackDate = DateParser.parse(trackPublished);
								if (trackDate != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (albumDefined) {
							trackTitle += trackAlbum;
							if (publishedDefined) {
								trackDate = DateParser.parse(trackPublished);
								if (trackDate != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (publishedDefined) {
							trackDate = DateParser.parse(trackPublished);
							if (trackDate != null) {
								trackTitle += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						trackTitle += ")";
					}
					trackTitle += " ";
					trackTitle += audioItem.uri;
				}

				itemTitleForShare = trackTitle;
			} else {
				itemTitleForShare = title;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The composed text is placed into the listening_to string and sent as plain text to
			// any app that accepts ACTION_SEND.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitleForShare));
			startActivity(shareIntent);

			return true;
		} else if (itemId == R.id.preferences) {
			Intent intent = new Intent(Podcast11969_Episode.this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after every supportInvalidateOptionsMenu and recomputes all visibilities from scratch.
	 * The result therefore holds whatever updateMenuItems or updateGotoTrackItem set before.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingValidTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// The goto item needs an equal playlist in the service, a chosen current index and
				// an index different from the shown track.
				gotoCurrentTrackItem.setVisible((isPlayingValidTrack) && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Turning downloads off hides all three cache items, whatever the cache service reports.
		if (!downloadEnabled) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else if ((audioCacheService == null) || (playlist == null)) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean remoteNotCached = (item != null) && item.isRemote() && (!audioCacheService.isFileCached(url));

			if (downloadItem != null) {
				downloadItem.setVisible((remoteNotCached) && (canDownload(url)));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((remoteNotCached) && (isQueuedOrDownloading(url)));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && (audioCacheService.isFileCached(url)));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Receives the playback service's local broadcasts. It is registered in onStart and
	 * unregistered in onStop, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");

				// All five conditions must hold for the state to apply here. Any other broadcast,
				// such as one from another screen's player type or track, resets the controls to
				// idle.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
					// stateName must be exactly one of PlaybackState's constant names, because
					// valueOf accepts nothing else.
					PlaybackState state = PlaybackState.valueOf(stateName);

					setPlayPauseVisibility(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();

						CacheStatus cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
						setStatusFromCache(cacheStatus);
					} else if (state == PlaybackState.Paused) {
						startBlinking();

						setStatusFromCache(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();

						CacheStatus cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
						setStatusFromCache(cacheStatus);
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isFileCached(item.uri)))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// A new Playing state can come from the service moving within the playlist, so
					// the goto item is rechecked.
					if (state == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();

					setPlayPauseVisibility(false);

					stopBlinking();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are matched by file URI rather than index, so they reach the right
				// screen even if the indices differ. Each update is also stored in the cache as
				// the resume point.
				String currentUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (isCurrentFile(currentUrl)) {
					int progress = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}

					if (audioCacheService != null) {
						audioCacheService.setCacheSize(currentUrl, progress);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing index extra gives -1, which differs from any loaded index. loadTrack
				// then ignores it, because no item exists at -1.
				int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);

				// Reload only when the service moved to a different index of this playlist than the
				// one shown.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound, because a broadcast that
				// arrives without a bound service cannot be related to the current track.
				if (audioService != null) {
					setStatusFromCache(CacheStatus.ERROR);
				}
			}

		}
	}

	/**
	 * Receives the cache service's broadcasts. Every branch except LOADED acts only when the URI
	 * in the broadcast equals the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Both the shared cache file and this podcast's file lead to the same menu refresh
				// once they finish loading.
				if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat"))) {
					updateMenuItems();
				} else if ((cacheFileName != null) && (cacheFileName.equals("Podcast11969_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			} else if (("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				// A finished download and an already cached file are treated the same way:
				// progress hidden, menus refreshed and DOWNLOADED shown.
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusFromCache(CacheStatus.DOWNLOADED);

						if (url != null) {
							if ((audioCacheService != null) && (playlist != null)) {
								if (playlist != null) {
									// savedProgress stays -1 unless the service plays this track. In
									// that case only the status is changed and the stored position is kept.
									int savedProgress = -1;
									if (isPlayingCurrentTrack()) {
										savedProgress = audioService.getPosition();
									}

									if (savedProgress != -1) {
										audioCacheService.setItemState(url, savedProgress, CacheStatus.DOWNLOADED);
									} else {
										audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// DELETED shows a short notice for 4500 ms. After that the status is rebuilt from
				// the player's state, or from the cache status when the player is neither playing
				// nor paused or is unbound.
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusFromCache(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusFromCache(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											CacheStatus fileStatus = audioCacheService.getStatus(getCurrentUrl());
											setStatusFromCache(fileStatus);
										}
									} else if (audioCacheService != null) {
										CacheStatus fileStatus = audioCacheService.getStatus(getCurrentUrl());
										setStatusFromCache(fileStatus);
									}

									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast11969_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						setStatusFromCache(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if ((errorMessage == null) || (errorMessage.length() <= 0)) {
							setStatusFromCache(CacheStatus.ERROR);
						} else {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URI in the FILE extra, not in FROM_URI like the other
				// cache broadcasts.
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						String cacheStatus = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
						if (cacheStatus != null) {
							// The STATUS extra must be exactly one of CacheStatus's constant
							// names, because valueOf accepts nothing else.
							CacheStatus status = CacheStatus.valueOf(cacheStatus);
							setStatusFromCache(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the file downloader's broadcasts for the shown track: progress, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						long downloadedBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
						// When the total size is known, the status shows "x of y" and a progress
						// bar. When it is 0 or missing, only the downloaded amount appears.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through the same conversion before reaching the
							// ProgressBar, which takes int values, so the ratio between them is
							// kept.
							int downloadedKB = TimeFormatter.toProgressUnits(downloadedBytes);
							int totalKB = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgressBar == null) {
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(totalKB);
								downloadProgressBar.setProgress(downloadedKB);
								// The bar hides itself once the downloaded amount reaches the
								// total.
								downloadProgressBar.setVisibility(downloadedKB < totalKB? View.VISIBLE: View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatByteCount(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						setStatusFromCache(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if ((errorMessage == null) || (errorMessage.length() <= 0)) {
							setStatusFromCache(CacheStatus.ERROR);
						} else {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		int activityTitle = R.string.Podcast11969_activity_title;
		setToolbarTitle(activityTitle);

		// The controls layout is inflated into the stub. setInflatedId(-1), which is View.NO_ID,
		// keeps the id given by the controls layout itself.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long presses on play, pause or the container open the context menu built in
			// onCreateContextMenu.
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

		if (podcastId == -1) {
			podcastId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11969");
		}

		// The restored index is only loaded here if a playlist already exists. Otherwise onStart
		// loads it once the playlist comes from the manager.
		if (savedInstanceState != null) {
			int savedTrackIndex = savedInstanceState.getInt("Track");
			trackIndex = savedTrackIndex;
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// Runs only when a playlist exists and no track was restored. The playlist is then
		// refreshed from the manager and the intent's index is loaded.
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11969_PlaylistManager.getCurrentPlaylist();
				loadTrack(intentTrackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdLoader.loadContentAd(this, contentAdLayout);

		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the toolbar theme's colour before any swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// onCreate reads this key to restore the shown track after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Reuses this instance for a new launch. The playlist is replaced only if the manager has one,
	 * and an intent without TRACK_INDEX keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast11969_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (intentTrackIndex != -1) {
				loadTrack(intentTrackIndex);
			}
		}
	}

	/**
	 * The track is loaded before the services are bound. The bind callbacks come later and compare
	 * against trackIndex and playlist, so both must already be set.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast11969_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (intentTrackIndex != -1) {
						loadTrack(intentTrackIndex);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is only bound here, not started. It is started in startAudioService
		// when the user plays something.
		if (!serviceConnected && !serviceBindingRequested) {
			serviceBindingRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority while the binding lasts.
		if (!cacheServiceBound && !cacheServiceBindingRequested) {
			cacheServiceBindingRequested = true;
			Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11969_cache.dat");
			}
		}

		// onStop sets each receiver back to null, so all three are registered again on every
		// start.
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

		// After onStop, audioService is null, so this refresh does nothing until the connection
		// callback calls updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * The cache is saved before the service reference is dropped, so positions stored through
	 * setCacheSize are kept across the unbind.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindingRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindingRequested = false;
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
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped so that they are looked up again on the next start. Clearing
		// seekBar also ends the progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	/**
	 * The items depend on the cache state. A remote track that is not cached offers download,
	 * cancel, stream, pause and stop. Any other track offers play, pause and stop. Rewind and
	 * delete are added after either case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Nothing is added unless the cache service is bound and a playlist exists, so while
		// either is missing the menu has only its header.
		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && (item.isRemote()) && ((!audioCacheService.isFileCached(getCurrentUrl())))) {
				if ((downloadEnabled) && (canDownload(getCurrentUrl()))) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);

					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String url = getCurrentUrl();
				boolean allowStream = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(url);
					// Streaming is offered only when the URI is not already streaming,
					// downloading, downloaded, playing or paused.
					allowStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED);

				}
				if (allowStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}

			} else {
				// With no service, isPlayingCurrentTrack is false, so the condition ends before
				// audioService is dereferenced and Play is added.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered whenever the bar shows a position above zero, even a cached one
			// from an earlier session.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isFileCached(getCurrentUrl())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id that is already in the menu, so the same item is never listed twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 11) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					// A fresh request code keeps this PendingIntent from being matched with an
					// earlier one whose intent is equal, which would make the system reuse the
					// older one.
					int requestCode = RequestCodes.next();
					PendingIntent playAfterDownload = Podcast11969.createPlayPendingIntent(Podcast11969_Episode.this, playlist, trackIndex, trackItem.title, requestCode);

					if (audioCacheService != null) {
						// The fallback intent below sends AUTOPLAY true together with the pending
						// intent, so playback can start after the download finishes.
						audioCacheService.startDownloadWithOptions(getCurrentUrl(), false, true, playAfterDownload);
					} else {
						Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playAfterDownload);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		} else if (itemId == 12) {
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUrl(), false);
			} else {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		} else if (itemId == 13) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		} else if (itemId == 14) {
			// Item 14 always streams, whatever the default play mode is.
			startAudioPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		} else if (itemId == 15) {
			// Item 15 uses the default play mode, the same as the play button.
			startAudioPlayback(playerType);
			getActivityTitleForAnalytics();
			return true;
		} else if (itemId == 16) {
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		} else if (itemId == 17) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		} else if (itemId == 18) {
			// Same as the rewind options item: the service returns to the start, and the bar
			// resets only if the shown track is the one playing.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setCacheSize(currentItem.uri, 0);
						}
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
		} else if (itemId == 19) {
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentUrl());
			} else {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads the content ad again into the same layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdLoader.loadContentAd(this, contentAdLayout);
	}

}
