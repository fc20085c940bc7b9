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
 * Podcast Episode Activity
 */
public class Podcast11971_Episode extends AndromoActivity
{
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
	private static boolean downloadEnabled = true;

	// Parameters sent over by the caller
	int podcastRefId = -1;
	private int trackIndex = -1;
	private boolean shareEnabled = true;

	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerType playMode = PlayerType.STREAM;

	// Broadcast receivers & filters
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// UI
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Theme
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;	// default accent color (translucent white)

	// Service state
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	// Data
	private Playlist playlist;

	private boolean blinkVisible;

	private final Handler handler = new Handler();

	// Click listeners
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11971_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return The SeekBar UI element (cached lookup)
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Resolves the cache state to display in the status bar.
	 *
	 * @param file             The audio file URI/URL to query
	 * @param fallbackWhenNone The status to use when the cache returns NONE
	 * @return The cached status, or {@code fallbackWhenNone} if NONE
	 */
	private CacheItem.CacheStatus resolveCacheState(final String file, final CacheItem.CacheStatus fallbackWhenNone)
	{
		CacheItem.CacheStatus status = (audioCacheService != null)
			? audioCacheService.getStatus(file)
			: CacheItem.CacheStatus.NONE;
		// The cache status wins over the playback state unless it is NONE, for example DOWNLOADED
		// instead of PLAYING.
		return (status != CacheItem.CacheStatus.NONE) ? status : fallbackWhenNone;
	}

	/**
	 * Applies a color to all interactive UI elements in this Activity (buttons, text, etc.).
	 * Safe to call multiple times; null-checks each view before applying.
	 *
	 * @param color The color to apply, or 0xFFFFFFFF to auto-detect contrasting color.
	 */
	private void applyAccentColor(int color)
	{
		// Auto-detect color if 0xFFFFFFFF
		if (color == 0xFFFFFFFF)
		{
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				color = ThemeUtils.getThemeColor(this, attr);
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		// Play button icon
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null)
		{
			playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button icon
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null)
		{
			pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Current time text
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		// Status text
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(accentColor);
		}

		// Total time text
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}

		// Track text
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(accentColor);
		}

		// Date text
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(accentColor);
		}
	}

	/**
	 * Start audio service and set up the seek with the desired parameters:
	 * Should be called whenever we want to start playing an item now (i.e. download & play),
	 * or when we switch to another item while the current item is still playing.
	 *
	 * @param intent An intent with audio service parameters
	 */
	private void startAudioService(Intent intent)
	{
		// Start service if it's not running yet
		//
		startService(intent);

		// startService comes first so the service keeps running after onStop unbinds. Binding
		// happens only once per connection. When already connected, onServiceConnected will not
		// fire again, so the seek bar is synced here directly.
		if (!audioServiceConnected)
		{
			// Connect to the service to transmit data and receive callbacks
			//
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already connected, fire callback now
			//
			setupSeekBar();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		// Skips ids already in the menu, so the same entry cannot be added twice.
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, resId);
	}

	/**
	 * Updates the status text display with the specified status.
	 *
	 * @param status cache status
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY show as an empty status line. Every other status uses its label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Play item using the specified player type
	 */
	private void playWithMode(PlayerType type)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Ensure audio service has playlist and player type before playing
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Local files and assets skip the cache checks and are always played directly.
		if (item.isLocalFile() || item.isAsset())
		{
			// Stream direct from service
			//
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar position, so a position restored from the cache or
			// set while not loaded is honoured. The same value is stored through setCacheSize.
			// restoreProgress and setupSeekBar read positions back through getCacheIndex.
			int seek = getSeekPosition();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seek);
			if (audioCacheService != null)
				audioCacheService.setCacheSize(item.uri, seek);
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// Remote file: stream or cache
			//
			if (audioCacheService.isFileCached(item.uri))
			{
				// Cached file, play from cache
				//
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				int seek = getSeekPosition();
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seek);
				audioCacheService.setCacheSize(item.uri, seek);
				// If the service is still streaming this same file, the status says STREAMING even
				// though a cached copy now exists.
				setStatusText(
					(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
						CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				startAudioService(intent);
			}
			else if (type == PlayerType.STREAM)
			{
				// Not cached, can stream
				//
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				int seek = getSeekPosition();
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seek);
				audioCacheService.setCacheSize(item.uri, seek);
				// The reverse case: a stream that the service reports as already cached shows
				// PLAYING.
				setStatusText(
					(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ?
						CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				startAudioService(intent);
			}
			else
			{
				// Cache remote file and play
				//
				if (canDownloadFile(item.uri))
				{
					String fromUri = item.uri;
					if (fromUri != null && fromUri.length() > 0)
					{
						// Check if external storage is mounted
						//
						if (StorageUtils.isStorageAvailable())
						{
							audioCacheService.setCacheSize(item.uri, getSeekPosition());
							// true here, where the menu's plain download passes false along with
							// an AUTOPLAY extra of false.
							if (!audioCacheService.startDownload(fromUri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the UI for playing sate: "play" or "pause" button
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Lookup UI elements if they haven't been initialized
		//
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// Set click listener for play/pause button
		//
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);

		// Set Play button visibility
		//
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		// Set Pause button visibility
		//
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param file filename to check
	 * @return true if the file NOT in the cache (download is possible)
	 */
	private boolean canDownloadFile(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		// Download is refused while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. NONE, STREAMING,
		// PAUSED, ERROR, CANCELLED and the rest allow it.
		return (
			status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
		);
	}

	private void showTrack(int index)
	{
		// Check playlist
		//
		if (playlist == null)
			return;

		// Check if requested track exists in the file list loaded earlier
		//
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		// Preserve track index
		//
		trackIndex = index;

		// Gather track data
		//
		String title = item.title;
		String description = item.description;

		String date = "";
		if (item.date != null && item.date.length() > 0)
		{
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			// A parsed date is shown relative to now, at minute resolution, with abbreviated units
			// and months. An unparseable string is shown as it came.
			if (d != null)
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.date;    // Use RSS feed date string
		}

		// Setup UI
		//
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);

		String trackText = "";
		textView = (TextView) findViewById(R.id.track_text);
		// Shown 1-based: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12.
		if (trackIndex != -1 && playlist != null)
		{
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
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
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
			textView.setText((description == null) ? getString(R.string.no_description) : description);

		textView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0)
		{
			if (textView != null)
				textView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		refreshStatus(item.uri);

		// Hide download progress if not downloading this item
		//
		CacheItem.CacheStatus cacheStatus = getCacheState(item.uri);
		// Keeps a previous track's download bar from staying on screen after switching tracks.
		if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// Set the total time from duration (in seconds)
		//
		int duration = item.duration;
		if (duration > 0)
		{
			// Display duration
			//
			setTotalTime(TimeFormatter.formatDuration(duration));

			// Seek bar (in ms)
			//
			if (getSeekBar() != null)
			{
				// The item duration is in seconds and the seek bar is in milliseconds: 300 s gives
				// a max of 300000. setupSeekBar replaces this with the service's duration once the
				// track is loaded.
				seekBar.setMax(duration * 1000);
			}
		}

		// Restore progress
		//
		restoreProgress(item.uri);

		// Update menu items
		//
		updateGotoItem();
		updateMenuItems();

		// Sync with audio service
		//
		syncWithService();

		// Analytics
		//
		getActivityTitleForAnalytics();
		String analyticsActivityTag = "Podcast (" + ActivityUtils.getAppName(this, podcastRefId) + ")";
	}

	/**
	 *
	 * @return true if selected playlist IS currently playing
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * @param file file to check
	 * @return true if item is downloading
	 */
	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 *
	 * @return true if we're viewing information about the track that is currently playing
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * @param file uri to check
	 * @return true if the specified file is queued or downloading
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (
			status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING
		);
	}

	/**
	 *
	 * @return true if the current track is the track being played (or loaded)
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (
			audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex
		);
	}

	private boolean isCurrentFile(String file)
	{
		// Check if we're supposed to perform a UI update based on the notification's filename
		//
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}

	private CacheItem.CacheStatus getCacheState(String file)
	{
		return (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
	}

	private void pausePlayback()
	{
		// Pause only if current track is the track that's loaded
		//
		boolean isCurrentTrackLoaded = (
			audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex
		);

		// Pause only affects the service when it holds this exact track. The cache status is set
		// to PAUSED before the PAUSE request is sent.
		if (isCurrentTrackLoaded)
		{
			// Notify cache service that playback is paused
			//
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

			// Pause the audio player
			//
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}


	private int getSeekPosition()
	{
		// 0 when the seek bar is missing, so playback starts from the beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// The empty string for "no item" never matches a broadcast, because isCurrentFile and
			// the FROM_URI checks reject empty names.
			return (item != null) ? item.uri : "";
		}
		else
		{
			return "";    // no playlist
		}
	}

	private void refreshStatus(String file)
	{
		if (audioCacheService != null)
		{
			// Refresh status text from the cache status of the file
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void restoreProgress(String file)
	{
		if (audioCacheService != null)
		{
			int cacheIndex = audioCacheService.getCacheIndex(file);
			// Only a stored position above 0 moves the seek bar. A 0 leaves whatever is already
			// there.
			if (cacheIndex > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(cacheIndex);
				setCurrentTime(TimeFormatter.formatTime(cacheIndex));
			}
		}
	}

	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			// Offered only when this playlist is loaded in the service and the viewed track is not
			// its current one.
			boolean shouldBeVisible = (
				audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()
			);

			// The menu is invalidated only on an actual change, so frequent broadcasts do not
			// rebuild it each time.
			if (isVisible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String s)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(s);
	}

	/**
	 * Updates the menu items to keep them in sync with current state.
	 * Hides all cache options when the cache service or the playlist is missing.
	 */
	private void updateMenuItems()
	{
		boolean refreshOptionsMenu = false;
		if (audioCacheService != null && playlist != null)
		{
			// We have a cache service and a proper playlist (it can be empty)
			//
			String remoteFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			// Only show cache options for cacheable items that are not already cached
			//
			boolean isCacheableAndUncached =
				item != null && item.isRemote() && !audioCacheService.isFileCached(remoteFile);

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = isCacheableAndUncached && canDownloadFile(remoteFile);
				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					refreshOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isCacheableAndUncached && isDownloading(remoteFile);
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					refreshOptionsMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile());
				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					refreshOptionsMenu = true;
				}
			}
		}
		else
		{
			// No cache service or no playlist - hide all cache options
			//
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshOptionsMenu = true;
			}
		}
		if (refreshOptionsMenu)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(s);
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Each tick flips the current-time text, giving the paused blink.
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Called when UI needs to be synchronized with service state.
	 * This happens when a broadcast is received or when we reconnect
	 * to service after activity comes to foreground.
	 * Handles the case where audioService is null (no audio loaded).
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;

		if (!isCurrentTrackPlaying())
		{
			updatePlayPauseButtons(false);
			stopBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getState();
		// These branches mirror the STATE_CHANGED handling in AudioServiceReceiver; keep both in
		// step.
		if (state == AudioService.PlaybackState.Playing)
		{
			// Re-check progress while playing
			setupSeekBar();
			stopBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			// Start blinking
			startBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			// Playback stopped. Reset UI.
			resetProgress();
			stopBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlink();
			// Show buffering status for cacheable items
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					// Buffering is shown only for cacheable items that are not already cached.
					if (audioCacheService == null || !audioCacheService.isFileCached(item.uri))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Helper method to visually reset playback progress
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// After onStop clears seekBar or the service, a still-posted run ends here without
			// rescheduling.
			if (seekBar == null || audioService == null)
				return;

			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean isCorrectTrackForPosition = (
					(
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist())
					) &&
					audioService.currentIndex == trackIndex
				);
				if (isCorrectTrackForPosition)
				{
					int pos = audioService.getPosition();

					// Zero or negative positions show as 0:00.
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);	// 1 sec
			}
		}
	};

	/**
	 * Sets up the seek bar from the audio service or the cache state.
	 * Handles the case where audioService is null (no audio loaded).
	 */
	private void setupSeekBar()
	{
		// Seek bar
		//
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isCorrectTrack = (
				(
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				) &&
				audioService.currentIndex == trackIndex
			);
			if (audioService.isPrepared() && isCorrectTrack)
			{
				// This overrides the item-based max from showTrack, so progress and max share the
				// service's units.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set total time here so that it displays while playback is active
				//
				int duration = audioService.getDuration();
				setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

				// Start seek bar update, if necessary
				//
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000); // 1 sec
			}
			else
			{
				// Not currently loaded; just fill in current time according to what's in the cache
				//
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if (audioCacheService == null || item == null)
				{
					seekBar.setProgress(0);
				}
				else
				{
					int pos = audioCacheService.getCacheIndex(item.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onProgressChanged(SeekBar view, int progress, boolean fromUser)
				{
					// Ignore changes made by setProgress from the updater and receivers. Otherwise
					// every tick would seek the player back to where it already is.
					if (!fromUser)
						return;
					if (audioService != null)
					{
						boolean isCorrectTrackForSeekTo = (
							(
								playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist())
							) &&
							audioService.currentIndex == trackIndex
						);
						// Only seek the service when it holds this exact track. Otherwise the
						// position is only remembered through setCacheSize, and the next play
						// picks it up from the seek bar as SEEK_TO.
						if (isCorrectTrackForSeekTo)
						{
							audioService.seekTo(progress);
						}

						// The time text and stored position follow the drag even when the service
						// is on another track.
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
							audioCacheService.setCacheSize(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar view)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar view)
				{
				}
			});

			// Set initial state for play button
			//
			updatePlayPauseButtons((audioService.isPlaying() && isCorrectTrack));
		}
	}

	/**
	 * Audio service class loaded into component
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast the IBinder and get the service instance
			//
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can yield null. In that case the connection is not marked as
			// established and nothing is synced.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			audioServiceConnected = true;

			// Sync UI
			//
			setupSeekBar();

			// Audio is now available and ready for playback.
			// We may need to prepare and display currently loaded file in the UI
			//
			if (playlist != null)
			{
				// Verify that current playlist is loaded in the AudioService
				// If not, load ours
				//
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Nothing in service: just provide the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// We're viewing the currently playing playlist: let it be, sync later
					//
					playlist = servicePlaylist;
				}
				else
				{
					// Another playlist is loaded: replace it only if it is not active
					//
					AudioService.PlaybackState playerState = servicePlaylist.state;
					// Another podcast's playlist is replaced only when it is idle. While it is
					// Preparing, Playing or Paused, ours is not handed over, and the next
					// playWithMode call sets it instead.
					if (playerState != AudioService.PlaybackState.Preparing &&
						playerState != AudioService.PlaybackState.Playing &&
						playerState != AudioService.PlaybackState.Paused)
					{
						// Service is not actively playing anything: just set our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto and cache items depend on the service's playlist, which may have just
				// changed.
				supportInvalidateOptionsMenu();
				// This compares the playlist's current index with the viewed track. It does not
				// check what the service has loaded; isSameAs below does that.
				boolean isCorrectTrackForPosition = (audioService != null && playlist.getCurrentIndex() == trackIndex);
				if (isCorrectTrackForPosition &&
					audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();

					boolean isSameItem = (item != null &&
						item.isSameAs(audioService.getCurrentItem()));
					if (isSameItem)
						startBlink();
				}
			}
			else
			{
				// Reconnected, playlist not set
				//
				Playlist servicePlaylist = audioService.getPlaylist();
				// Reconnecting with no local playlist: adopt the service's playlist only if it was
				// started with this activity's player type and belongs to this class, by exact
				// class name or by the stored name part.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2)
				{
					String episodeClassName = Podcast11971_Episode.this.getClass().getName();
					if (episodeClassName.equals(servicePlaylist.activityClassName) ||
						episodeClassName.contains(servicePlaylist.activityName))
					{
						playlist = servicePlaylist;
						// Shows the service's current track, which also sets trackIndex and
						// refreshes menus and status.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * File download manager service class loaded into component
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast the IBinder and get the service instance
			//
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// AudioCacheService is now available. We may need to prepare and display currently loaded
			// file in the UI
			//
			if (audioCacheService != null)
			{
				// Update file cache status
				//
				audioCacheService.switchFile("audio_cache.dat");
				// Same pair of cache files as in onStart. Runs on every fresh bind, because
				// onStart only calls them when the service is already bound.
				audioCacheService.preloadFile("Podcast11971_cache.dat");
				if (playlist != null)
				{
					// Load cached index
					//
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);

						// Restore position (but only if we're not currently playing)
						//
						boolean isPlayingCurrentTrack = (
							(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							audioService.currentIndex == trackIndex
						);
						// Don't replace a live position from the service with the stored one.
						if (!isPlayingCurrentTrack)
							restoreProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * A wrapper for AudioService local broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				// Determine whether we're responding to a notification about current track (playlist item)
				//
				String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// A state broadcast counts as ours only if all of these hold: its player type is
				// the same 2 this activity sends, the playlist's current index is the track on
				// screen, and the broadcast item is the same as that playlist item. Anything else
				// falls into the reset branch below.
				boolean isCurrentFile = (playerTypeValue == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem()));

				// This also fires for broadcasts about other tracks of this playlist, so viewing a
				// non-playing episode keeps its controls in the idle state.
				if (!isCurrentFile)
				{
					// Not current file
					//
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
				else
				{
					// valueOf needs the STATE extra to name a PlaybackState constant exactly. A
					// missing extra throws NullPointerException and an unknown name throws
					// IllegalArgumentException, both inside onReceive. The same string is parsed
					// again below, so any sender change affects all three calls.
					boolean isPlaying = (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					updatePlayPauseButtons(isPlaying);

					AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
					if (stateValue == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else if (stateValue == AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (stateValue == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (stateValue == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						// Show buffering status for cacheable items
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.isFileCached(item.uri))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The goto item can only change when playback starts on another track, so it
					// is refreshed only for Playing.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Cache audio position for every state change notification (for now)
				//
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// Positions for other files are dropped. For this file, both the UI and the stored
				// position follow the service.
				if (isCurrentFile(file))
				{
					// Visual UI update
					//
					int seek = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.formatTime(seek));
					}

					// Order index cache update
					//
					if (audioCacheService != null)
						audioCacheService.setCacheSize(file, seek);
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changed from the playlist: show the new track
				//
				int index = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// Only a different index of this playlist is shown. A missing extra gives -1.
				if (index != trackIndex && isPlaylistPlaying())
					showTrack(index);
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * A wrapper for file downloader service broadcast receiver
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
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the bytes received are shown
					// and the bar is left as it is.
					if (totalBytes > 0)
					{
						String s = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(s);

						// The progress bar takes int limits while byte counts are long, so both
						// are converted to kilobytes first.
						int progressKb = TimeFormatter.toProgressUnits(progressBytes);
						int totalKb = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							// Set download progress indicator
							//
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String s = TimeFormatter.formatByteCount(context, progressBytes,
							context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(s);
					}
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				// Only react if this is the current file
				//
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			// Downloaded intent needs no handling here
		}
	}

	/**
	 * A wrapper for audio cache service broadcast receiver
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
				if (filename != null && (
					filename.equals("audio_cache.dat") ||
					filename.equals("Podcast11971_cache.dat")
				))
					updateMenuItems();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null)
					{
						// Get the current position of the audio service ONLY if it's on this track
						// (otherwise only the status is updated)
						//
						int audioPosition = -1;
						// -1 marks "service not on this track"; only then is the status stored
						// without a position.
						if (isCurrentTrackPlaying())
							audioPosition = audioService.getPosition();

						// Update cache item state and save
						//
						if (audioPosition != -1)
							audioCacheService.setItemState(fromUri, audioPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					// Restore proper status text after delay
					//
					if (handler != null)
					{
						// The "deleted" message stays for 4.5 s. After that, the status comes from
						// the service's play or pause state when connected, and otherwise from the
						// cache.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}

						}, 4500);
					}
					Toast.makeText(Podcast11971_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				// Only react if this is the current file
				//
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (status != null)
					{
						// The null check covers a missing STATUS extra only. A name that is not a
						// CacheStatus constant still makes valueOf throw here.
						CacheItem.CacheStatus statusValue = CacheItem.CacheStatus.valueOf(status);
						setStatusText(statusValue);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Play button click listener
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Uses the play mode read from preferences in onStart. The context menu's stream entry
			// forces STREAM instead.
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause button click listener
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Visibility is recomputed each time the menu is prepared. Unlike updateMenuItems, this also
	 * honours downloadEnabled, and cancel uses queued-or-downloading.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// Show "Go to current track" if this playlist is currently playing, but don't show if we're
				// currently viewing the current track
				//
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrackIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track.
				gotoCurrentTrackItem.setVisible(
					isCurrentPlaylist && currentPlaylistTrackIndex != -1 && currentPlaylistTrackIndex != trackIndex);
			}
			else
			{
				// No service or no playlist
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			// Only show cache options for cacheable items that are not already cached
			//
			boolean isCacheableAndUncached =
				item != null && item.isRemote() && !audioCacheService.isFileCached(file);

			if (downloadItem != null)
				downloadItem.setVisible(isCacheableAndUncached && canDownloadFile(file));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isCacheableAndUncached && isQueuedOrDownloading(file));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
		}
		else
		{
			// No cache service or no playlist - hide all cache options
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hook into item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		//
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.rewind:
				// Rewind acts on the playlist's current item, which may not be the one viewed. The
				// seek bar is reset only when the viewed track is the loaded one.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem itemCurrent = playlist.getCurrentItem();
						if (itemCurrent != null)
							audioCacheService.setCacheSize(itemCurrent.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				// Stop is sent only if this playlist is the one loaded in the service.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentPlaylistTrackIndex = playlist.getCurrentIndex();
					if (currentPlaylistTrackIndex != -1)
						showTrack(currentPlaylistTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFile(), false);
				else
				{
					// Without a bound cache service, the same request goes through startService so
					// it is not lost.
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCached(getCurrentFile());
				else
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.share:
				String title = getTitle().toString();
				if (playlist != null)
				{
					// With a playlist but no item at trackIndex, the shared text gets an empty
					// title rather than the activity title.
					title = "";
					AudioItem current = playlist.getItem(trackIndex);

					if (current != null)
					{
						title = current.title;

						// Include artist, album and date if available
						//
						String album = current.album;
						String date = current.date;
						boolean artistAvailable = (current.artist != null && current.artist.length() > 0);
						boolean albumAvailable = (current.album != null && current.album.length() > 0);
						boolean dateAvailable = (date != null && date.length() > 0);

						// Builds "Title (Artist, Album, date) uri", dropping missing parts and any
						// date that does not parse.
						if (artistAvailable || albumAvailable || dateAvailable)
						{
							// Output artist, album and date in parentheses
							title += " (";

							if (artistAvailable)
							{
								title += current.artist;
								if (albumAvailable)
									title += ", " + album;
								if (dateAvailable)
								{
									Date d = DateParser.parse(current.date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (albumAvailable)
							{
								title += album;
								if (dateAvailable)
								{
									Date d = DateParser.parse(current.date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (dateAvailable)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							title += ")";
						}
						title += " ";
						title += current.uri;
					}
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	//
	// Context menu hooks
	//
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// Cache (downloads) section
			if (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentFile()))
			{
				if (downloadEnabled && canDownloadFile(getCurrentFile()))
				{
					// These ids 11 to 19 must stay in step with the cases in
					// onContextItemSelected.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Show "Stream" unless the file is streaming, downloading, downloaded,
				// playing or paused
				//
				boolean canStreamDirect;
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStreamDirect = (status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED);
				}
				else
				{
					canStreamDirect = false;
				}
				if (canStreamDirect)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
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
			else
			{
				// Player section
				if (audioService == null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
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

			// Rewind and delete
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isFileCached(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;
		switch (item.getItemId())
		{
			case 12:	// download
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11:	// download and play
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String from = currentItem.title;
						int requestCode = RequestCodes.next();
						// A separate request code keeps this PendingIntent distinct from others
						// whose intents are otherwise equal.
						PendingIntent playIntent = Podcast11971.createPlayPendingIntent(this, playlist, trackIndex, from, requestCode);

						if (audioCacheService != null)
							audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, playIntent);
						else
						{
							// Cache service is not bound, pass call via intent
							//
							intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 13:	// cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;
			case 14:	// stream
				playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 18:	// rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setCacheSize(currentItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 16:	// pause
				if (isCurrentTrackPlaying())
					pausePlayback();    // async
				return true;
			case 17:	// stop
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 15:	// play
				playWithMode(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 19:	// delete
				if (audioCacheService != null)
					audioCacheService.deleteCached(getCurrentFile());
				else
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		//
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11971_activity_title);

		// Header view + standard audio controls
		//
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id from the inflated layout instead of giving the root a new one.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons
		//
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Retrieve podcast ID
		//
		if (podcastRefId == -1)
			podcastRefId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11971");

		// Retrieve audio service parameters from saved state, if available
		//
		if (savedInstanceState != null)
		{
			// The key must match the one written in onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Obtain the first item to show
		//
		if (playlist != null && trackIndex == -1)
		{
			// Showing new playlist for the first time
			//
			Intent intent = getIntent();
			if (intent != null)
			{
				// This local shadows the field; showTrack stores the index in the field only if
				// the item exists.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Use the current playlist from the library
				//
				playlist = Podcast11971_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}

		// Initialize ad banner
		//
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Color all interactive elements with auto-detected contrasting color
		applyAccentColor(0xFFFFFFFF);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// See if the current playlist has changed
			//
			Playlist currentPlaylist = Podcast11971_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// We can set track index directly here
			//
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 keeps the current track on screen.
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// If there is no playlist yet, use the playlist manager's current playlist
		//
		if (playlist == null)
			playlist = Podcast11971_PlaylistManager.getCurrentPlaylist();

		// Show the selected track, or else the track index received via intent
		//
		if (playlist != null)
		{
			// A retained index wins over the launch intent, so returning to the activity keeps the
			// episode the user last moved to.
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
						showTrack(trackIndex);
				}
			}
		}

		// Pick up player settings
		//
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to audio service if it is not bound yet
		//
		if (!audioServiceConnected && !audioBindRequested)
		{
			// Both flags are checked so repeated onStart calls before the connection arrives do
			// not bind twice. onStop clears them only after a connection was made.
			audioBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to file cache service
		//
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound so the cache service and its downloads outlive the unbind
			// in onStop.
			startService(intent);

			// BIND_IMPORTANT raises the bound service to the client's foreground importance while
			// this activity holds the binding.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Update file cache
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11971_cache.dat");
		}

		// Audio broadcast receiver
		//
		if (audioReceiver == null)
		{
			// Set up a filter to receive MediaPlayer events and register our service receiver
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// LocalBroadcastManager delivers only broadcasts sent within this process. These
			// registrations are paired with the unregisters in onStop.
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// File downloader broadcast receiver
		//
		if (fileDownloaderReceiver == null)
		{
			// Set up a filter to receive file downloader events
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register event receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// Audio cache service broadcast receiver
		//
		if (audioCacheReceiver == null)
		{
			// Set up a filter to receive audio cache events
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");

			// Register event receiver
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Seek bar element
		//
		setupSeekBar();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int accentColor)
	{
		// An opaque white swatch leaves both backgrounds unchanged. The accentColor parameter
		// shadows the field, and passing opaque white triggers theme detection.
		if (swatchColor != 0xFFFFFFFF)
		{
			toolbarColor = swatchColor;

			// Set color on play/stop layout
			//
			LinearLayout controlLayout;

			controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		// Apply buttons/dates color
		applyAccentColor(accentColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// Save current view state in the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		//
		super.onSaveInstanceState(savedState);
		// Only the track index is saved. The playlist comes back from the playlist manager in
		// onStart.
		savedState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save cached files state
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceConnected)
		{
			// Unbind from audio service
			//
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from audio cache service
		//
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister event receivers
		//
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Clear cached UI references
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Stops the blink animation.
	 */
	private void stopBlink()
	{
		// Blinking can stop on an invisible tick, so visibility is forced back on.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
}
