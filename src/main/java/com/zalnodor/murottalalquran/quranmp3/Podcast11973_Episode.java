/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * controls. onStart loads the playlist from Podcast11973_PlaylistManager, shows the episode at
 * trackIndex, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves cache state, unbinds and unregisters them. Whether this screen "owns"
 * playback is decided by comparing the service's playlist and currentIndex with this screen's
 * playlist and trackIndex, and most UI updates are skipped when they differ. Status text, seek
 * bar, play/pause buttons and menu visibility are refreshed both from the bound services and from
 * broadcasts keyed by the shown episode's URI.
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

public class Podcast11973_Episode extends AndromoActivity {

	/**
	 * Static switch shared by every instance; when false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items, and the context menu leaves out its download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Shared across instances and used only by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

	/**
	 * Plays the shown episode with the play mode read from PodcastPreferences in onStart, so a tap
	 * follows the user's default while the context menu's stream item can override it.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on this screen's track; pausePlayback does nothing
	 * otherwise.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Kept as fields so setPlayingControls can swap buttonsView's click listener between these two
	 * instances on every state change without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * -1 means not yet resolved; onCreate looks it up once by activity class name, and showTrack
	 * passes it to ActivityUtils.getAppName.
	 */
	int themeIndex = -1;
	/**
	 * Index into playlist of the episode on screen, -1 until one is shown; it is set only by
	 * showTrack (and restored in onCreate) and saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private ProgressBar downloadProgress;
	/**
	 * Menu items are captured in onCreateOptionsMenu and stay null until the menu exists, which is
	 * why every use checks for null.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private boolean showShare = true;
	private int toolbarColor;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private boolean blinkOn;
	/**
	 * Overwritten in onStart from PodcastPreferences; STREAM makes playTrack stream an uncached
	 * remote file, while any other value starts a download with autoplay instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Fallback tint used by applyToolbarTint when neither a swatch color nor a theme color is
	 * available.
	 */
	private int tintColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;

	/**
	 * Created during field initialization, so it posts to the looper of the thread constructing
	 * the activity; used to delay restoring the status text after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBound is true only after onServiceConnected got a live service; audioServiceBinding
	 * marks a bindService call still pending so onStart and startPlayback do not bind twice.
	 * onStop clears both.
	 */
	private boolean serviceBound;
	private boolean audioServiceBinding;
	private AudioService audioService;

	/**
	 * Same pair of flags for the cache service, reset together in onStop.
	 */
	private boolean cacheBound, cacheBinding;
	private AudioCacheService audioCacheService;

	// Refreshes the seek bar and current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The position is written only when the service is on this track, but rescheduling
			// depends only on the service playing, so a pause ends the loop and setupSeekBar
			// restarts it on the next Playing state. A position of 0 or less is shown as "0:00".
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if (isPlayingCurrentTrack()) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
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
	};

	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
	 * receiver is currently registered.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Reacts to the file downloader's PROGRESS, CANCELLED and ERROR broadcasts, each only when
	 * FROM_URI equals the shown episode's URI; other actions, including the downloader's
	 * DOWNLOADED broadcast, match no branch and change nothing here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// getCurrentFileName returns "" when no episode is resolved, so requiring a
				// non-empty URI keeps an empty one from matching an unloaded screen.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown, so only the downloaded byte
						// count is shown and the progress bar is left as it was.
						if (totalBytes > 0L) {
							setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Byte counts are converted by TimeFormatter.toProgressUnits for the
							// int-based ProgressBar.
							setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						} else {
							setStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						// Called on every progress tick; updateMenuItems invalidates the options
						// menu only when an item's visibility actually changes.
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A non-empty error message from the sender is shown verbatim inside
							// the error_message template; otherwise the generic ERROR label is
							// used.
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart and nulled in onStop like the other receivers.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Turns cache service broadcasts into status text, progress bar and menu changes; every branch
	 * except LOADED and STATUS_CHANGE filters on FROM_URI matching the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null) {
					// Either the shared "audio_cache.dat" or this podcast's cacheName may finish
					// loading; both affect isFileCached, so the menu is recomputed.
					if (filename.equals("audio_cache.dat") ||
					    filename.equals(cacheName)) {
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			           "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						// Hide the bar first, then refresh the menu (delete now visible, download
						// hidden), then show DOWNLOADED and persist it; saveCacheStatus also
						// stores the playback position when the service is on this track.
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
						saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						setStatusText(context.getString(R.string.status_deleted));
						// The "deleted" text stays for 4500 ms, after which the runnable below
						// replaces it with the real state; handler is a final field set at
						// construction.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Live playback state wins over cache status: PLAYING or
									// PAUSED if the service reports it, otherwise whatever the
									// cache records for the shown file.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
										}
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast is shown immediately, independent of the delayed status
						// restore.
						Toast.makeText(Podcast11973_Episode.this,
							                      context.getString(R.string.downloaded_file_deleted),
							                      Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFileName())) {
						String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
						if (status != null) {
							// Enum.valueOf throws IllegalArgumentException for a name that is not
							// a CacheStatus constant, so the sender must put the constant's exact
							// name in the STATUS extra.
							CacheItem.CacheStatus s = CacheItem.CacheStatus.valueOf(status);
							updateStatusText(s);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	// Toggles the current time view to make it blink while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so ticks before that do
			// nothing; each tick applies the current blinkOn value and then inverts it.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Wires the playback service to this screen and reconciles playlists once the binding
	 * completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder wraps a reference to the service; if get() yields null the method returns
			// before serviceBound is set, leaving the screen in its unbound state.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// Runs only after audioService is assigned, because setupSeekBar does nothing without
			// a service.
			setupSeekBar();

			// Reconciliation rules: an empty service takes this playlist; the same playlist makes
			// this screen adopt the service's instance so both share current index and state; a
			// different playlist replaces the service's only when it is not preparing, playing or
			// paused, so other playback continues untouched.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the tag this screen assigns and later matches in
					// AudioServiceReceiver and in the else branch below.
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					} else if (!(serviceList.state == AudioService.PlaybackState.Preparing ||
					             serviceList.state == AudioService.PlaybackState.Playing ||
					             serviceList.state == AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Forces onPrepareOptionsMenu to recompute the go-to-track item now that the
				// service's playlist is known.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// Resumes the paused blink when the screen reopens on the track the service
					// has paused, provided the service's current item is the playlist's current
					// item.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// was started with player type 2 and its recorded activity class name equals, or
				// activity name is contained in, this activity's class name.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityName = Podcast11973_Episode.this.getClass().getName();
						if (activityName.equals(serviceList.activityClassName) || activityName.contains(serviceList.activityName)) {
							playlist = serviceList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Unlike the audio connection, cacheBound is set before the null check, so onStop
			// still unbinds even when the reference yielded null.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			if (audioCacheService == null) {
				return;
			}

			// Selects the shared cache file and then preloads this podcast's file; onStart repeats
			// the same pair when already bound.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile(cacheName);

			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);

				if (currentItem != null) {
					updateStatusFor(currentItem.uri);

					boolean playing = false;
					if (audioService != null) {
						// When the service is on this very track the seek bar is driven by the
						// service, so the saved position is restored only otherwise.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
							playing = true;
						}
					}
					if (!playing) {
						restoreProgress(currentItem.uri);
					}
				}
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Lazily finds the seek bar; onStop nulls the field, so the next call after a restart looks it
	 * up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's status takes precedence and the passed status is only a fallback for
	 * NONE or an unbound service; for example, a cache status of STREAMING with fallback PLAYING
	 * yields STREAMING.
	 */
	private CacheItem.CacheStatus getCacheStatus(final String fileName, final CacheItem.CacheStatus status) {
		CacheItem.CacheStatus cs = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			cs = audioCacheService.getStatus(fileName);
		}
		if (cs == CacheItem.CacheStatus.NONE) {
			cs = status;
		}
		return cs;
	}

	/**
	 * A value of -1 means no explicit color: the toolbar theme attribute is resolved and its color
	 * used, and if the attribute resolves to 0 the previous tintColor stays. SRC_IN recolors the
	 * play and pause icons while keeping their alpha shape; five text views get the same color.
	 */
	private void applyToolbarTint(final int tc) {
		int textColor = tc;
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * startService runs before binding so the service keeps running after this screen unbinds in
	 * onStop. When already bound only the seek bar is re-synced; otherwise onServiceConnected will
	 * call setupSeekBar.
	 */
	private void startPlayback(final Intent startIntent) {
		startService(startIntent);
		if (!serviceBound) {
			audioServiceBinding = true;
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Several branches of onCreateContextMenu can offer the same ID; skipping IDs already present
	 * keeps each entry once.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int resId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, resId);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11973_activity_title);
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
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a string-array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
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
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download, then autoplay through a PendingIntent; a fresh request code from
			// RequestCodes.next() keeps each PendingIntent distinct, since Android treats
			// PendingIntents with the same request code and intent as one.
			case 11: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						int requestCode = RequestCodes.next();
						final PendingIntent playIntent = Podcast11973.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(getCurrentFileName(), false, true, playIntent);
						} else {
							Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
							                                null,
							                                getApplicationContext(),
							                                AudioCacheService.class);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(startIntent);
						}
						break;
					}
				}
				// Reached only when there is no playlist or no item at trackIndex.
				return true;
			}

			// Plain download without autoplay, direct or through a DOWNLOAD start command.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileName(), false);
				} else {
					Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
					                                null,
					                                getApplicationContext(),
					                                AudioCacheService.class);
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			}

			// Cancel works only through a bound cache service; there is no start-command fallback.
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;

			// Forces streaming regardless of the preferred play mode, while 15 uses the
			// preference.
			case 14:
				playTrack(PlayerType.STREAM);
				break;

			case 15:
				playTrack(playerType);
				break;

			// Pause is attempted only while the service is on this track.
			case 16:
				boolean result = isPlayingCurrentTrack();
				if (result) {
					pausePlayback();
				}
				return true;

			// Stop is delivered as a start command, and only when the service holds this screen's
			// playlist.
			case 17: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP",
					                               null,
					                               getApplicationContext(),
					                               AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			// Seeks the service to 0 and clears the saved position of the playlist's current item
			// (which may differ from the shown one); the seek bar is reset only when the service
			// is on the shown track.
			case 18: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setCacheSize(currentItem.uri, 0);
							}
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			return true;

			// Delete goes direct or via a DELETE start command; the result comes back as a DELETED
			// broadcast handled by AudioCacheServiceReceiver.
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileName());
				} else {
					Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
					                                null,
					                                getApplicationContext(),
					                                AudioCacheService.class);
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
					startService(startIntent);
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be obtained before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11973_activity_title);

		// Inflates the player controls into the stub; with setInflatedId(View.NO_ID) the inflated
		// root keeps the ID from its own layout.
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			musicStub.setInflatedId(View.NO_ID);
			View musicContainer = musicStub.inflate();
			if (musicContainer == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the button strip opens the context menu built in
			// onCreateContextMenu.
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

		if (themeIndex == -1) {
			themeIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11973");
		}

		// Bundle.getInt returns 0 for a missing key. On a new instance the playlist is not loaded
		// yet at this point, so the restored index is displayed by onStart, which loads the
		// playlist and calls showTrack(trackIndex).
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// This block runs only if a playlist already exists and no track is chosen; showTrack
		// ignores an index of -1 when getItem returns no item for it.
		if (playlist != null) {
			if (trackIndex == -1) {
				final Intent currentIntent = getIntent();
				if (currentIntent != null) {
					int intentTrackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast11973_PlaylistManager.getCurrentPlaylist();
					showTrack(intentTrackIndex);
				}
			}
		}

		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentView);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Theme-based tint until onToolbarSwatchReady supplies colors.
		applyToolbarTint(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isFileCached(getCurrentFileName())) {
				// Download entries appear only when downloads are enabled and the cache status is
				// not queued, downloading, downloaded or playing.
				if (downloadEnabled && isDownloadable(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fileName = getCurrentFileName();
				boolean showStreamingItem = true;
				if (audioCacheService != null) {
					CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused in the cache.
					if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
					    cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
					    cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
					    cacheStatus == CacheItem.CacheStatus.PLAYING ||
					    cacheStatus == CacheItem.CacheStatus.PAUSED)
					{
						showStreamingItem = false;
					}
				}
				if (showStreamingItem) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// isPlayingCurrentTrack returns true only with a non-null audioService, so the
				// calls inside are on a bound service.
				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying() ||
					    audioService.isPaused())
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				// Cached or local episode with a bound service: play is offered unless the service
				// is both on this track and playing.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered whenever the seek bar shows a position past 0, including a
			// restored saved position.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			if (audioCacheService.isFileCached(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist intentList = Podcast11973_PlaylistManager.getCurrentPlaylist();
			if (intentList != null) {
				playlist = intentList;
			}

			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileName());
				} else {
					Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
					                                null,
					                                getApplicationContext(),
					                                AudioCacheService.class);
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
					startService(startIntent);
				}
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileName(), false);
				} else {
					Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
					                                null,
					                                getApplicationContext(),
					                                AudioCacheService.class);
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;
			}

			// Jumps to the playlist's current index; -1 means nothing is current and a toast
			// explains it.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;

			// Same rewind steps as context item 18.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setCacheSize(currentItem.uri, 0);
							}
						}
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			return true;

			// Builds "title (artist, album, date) uri", omitting missing parts and the parentheses
			// when all three are missing; for example title "Ep 5", artist "Host", album "Show"
			// and no date give "Ep 5 (Host, Show) " followed by the URI. Without a playlist the
			// activity title is shared; with a playlist but no item at trackIndex the shared text
			// is empty.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String desc = track.title;
						String artist = track.artist;
						String album = track.album;
						String pubDateText = track.date;
						boolean artistFound = artist != null && artist.length() > 0;
						boolean albumFound = album != null && album.length() > 0;
						boolean pubDateFound = pubDateText != null && pubDateText.length() > 0;
						if (artistFound || albumFound || pubDateFound) {
							desc += " (";
							Date pubDate;
							if (artistFound) {
								desc += artist;
								if (albumFound) {
									desc += ", " + album;
								}
								if (pubDateFound) {
									// The date is appended only if DateParser can parse it,
									// formatted as an abbreviated date without time.
									pubDate = DateParser.parse(pubDateText);
									if (pubDate != null) {
										desc += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (albumFound) {
								desc += album;
								if (pubDateFound) {
									pubDate = DateParser.parse(pubDateText);
									if (pubDate != null) {
										desc += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (pubDateFound) {
								pubDate = DateParser.parse(pubDateText);
								if (pubDate != null) {
									desc += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							desc += ")";
						}
						shareText = desc + " " + track.uri;
					}
					title = shareText;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The chosen text is wrapped in the listening_to string before being sent to any
				// ACTION_SEND handler.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
			}
			return true;

			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP",
					                               null,
					                               getApplicationContext(),
					                               AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean serviceListActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible((serviceListActive && currentIndex != -1) && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// An episode counts as downloadable only if it is remote and not cached; the cancel
			// item here also counts QUEUED, while updateMenuItems checks DOWNLOADING alone.
			boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isFileCached(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isFileCached(getCurrentFileName()));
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate so the same episode is shown after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playlist is loaded only if absent, so one adopted from the service or set by
		// onNewIntent survives a restart.
		if (playlist == null) {
			playlist = Podcast11973_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent currentIntent = getIntent();
				if (currentIntent != null) {
					int intentTrackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// Reloaded on every start so a change made in PodcastPreferences takes effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; the player type 2 extra travels with
		// the bind intent.
		if (!serviceBound) {
			if (!audioServiceBinding) {
				audioServiceBinding = true;
				Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START",
				                                null,
				                                getApplicationContext(),
				                                AudioService.class);
				startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			// The cache service is both started and bound, with BIND_IMPORTANT raising the bound
			// service's priority.
			if (!cacheBinding) {
				cacheBinding = true;
				Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
				                                null,
				                                getApplicationContext(),
				                                AudioCacheService.class);
				startService(startIntent);
				bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
			}
		} else {
			// Already bound: just re-select the cache files, as onServiceConnected does on first
			// bind.
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile(cacheName);
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so a start after a stop registers them again exactly once.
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

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Before the audio service connects this only looks up the view; onServiceConnected
		// repeats the call with a live service.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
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

		// Cached views are dropped so lookups after a restart find the current views again.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout playerBar = (LinearLayout)findViewById(R.id.music_controls);
			if (playerBar != null) {
				playerBar.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerBar = (LinearLayout)findViewById(R.id.episode_header);
			if (headerBar != null) {
				headerBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textColor);
	}

	/**
	 * Shows pause while playing and play otherwise, and points a tap on the button strip at the
	 * matching listener.
	 */
	private void setPlayingControls(final boolean playing) {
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
	 * URI of the shown episode, or "" when no playlist or item exists; broadcast handlers compare
	 * incoming URIs with this value.
	 */
	private String getCurrentFileName() {
		String name = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				name = currentItem.uri;
			}
		}
		return name;
	}

	/**
	 * False while the cache service is unbound; otherwise true for any status but these four, such
	 * as NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(final String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
		return cacheStatus != CacheItem.CacheStatus.QUEUED &&
			cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
			cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
			cacheStatus != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * This podcast's own cache file, preloaded alongside the shared "audio_cache.dat"; a LOADED
	 * broadcast for either refreshes the menu.
	 */
	private String cacheName = "Podcast11973_cache.dat";

	/**
	 * Does nothing while the cache service is unbound, leaving the previous text.
	 */
	private void updateStatusFor(final String fileName) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
			updateStatusText(cacheStatus);
		}
	}
	/**
	 * STOPPED and READY blank the text; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void updateStatusText(final CacheItem.CacheStatus cacheStatus) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
			    cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheStatus.getLabel(this));
			}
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
	 * Hidden once progress reaches total: 50 of 100 shows the bar, 100 of 100 hides it.
	 */
	private void setDownloadProgress(final int progress, final int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Menu invalidation happens only when visibility actually flips, so repeated calls from
	 * showTrack and state broadcasts stay cheap.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean oldVisible = goToTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (oldVisible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's current index; isPlayingCurrentTrack instead uses the service's
	 * currentIndex.
	 */
	private boolean isCurrentTrack() {
		if (playlist == null) {
			return false;
		}
		return playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, except cancel depends on
	 * DOWNLOADING only, and invalidates the options menu only if some item changed.
	 */
	private void updateMenuItems() {
		boolean needsInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isRemote() &&
			                       !audioCacheService.isFileCached(filename);
			if (downloadItem != null) {
				boolean menuVisible = downloadItem.isVisible();
				boolean menuShow = downloadable && isDownloadable(filename);
				if (menuVisible != menuShow) {
					needsInvalidate = true;
					downloadItem.setVisible(menuShow);
				}
			}
			if (cancelDownloadItem != null) {
				boolean menuVisible = cancelDownloadItem.isVisible();
				boolean menuShow = downloadable && isDownloading(filename);
				if (menuVisible != menuShow) {
					needsInvalidate = true;
					cancelDownloadItem.setVisible(menuShow);
				}
			}
			if (deleteItem != null) {
				boolean menuVisible = deleteItem.isVisible();
				boolean menuShow = audioCacheService.isFileCached(getCurrentFileName());
				if (menuVisible != menuShow) {
					needsInvalidate = true;
					deleteItem.setVisible(menuShow);
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					needsInvalidate = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					needsInvalidate = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					needsInvalidate = true;
					deleteItem.setVisible(false);
				}
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Indices for which getItem returns null are ignored, so trackIndex changes only to an index
	 * that has an item. Updates title, "x of y", relative date, description and artist views, then
	 * status, progress, time, menu and playback controls.
	 */
	private void showTrack(final int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String titleText = item.title;
				String description = item.description;
				String pubDateTitle;
				if (item.date != null && item.date.length() > 0) {
					Date pubDateDate = DateParser.parse(item.date);
					Date curDate = new Date();
					if (pubDateDate != null) {
						// The publication time is shown relative to now with minute resolution; an
						// unparseable date string is shown as is and an empty one hides the view.
						pubDateTitle = DateUtils.getRelativeTimeSpanString(pubDateDate.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDateTitle = item.date;
					}
				} else {
					pubDateTitle = "";
				}
				TextView title = (TextView) findViewById(R.id.title_text);
				if (title != null) {
					title.setText(titleText);
				}
				TextView trackTitle = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// One-based display: index 0 in a 12-item playlist gives 1 of 12.
					String introText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTitle != null) {
						trackTitle.setText(introText);
						trackTitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTitle != null) {
						trackTitle.setVisibility(View.GONE);
					}
				}
				TextView pubDateView = (TextView) findViewById(R.id.date_text);
				if (pubDateTitle != null && pubDateTitle.length() > 0) {
					if (pubDateView != null) {
						pubDateView.setText(pubDateTitle);
						pubDateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (pubDateView != null) {
						pubDateView.setVisibility(View.GONE);
					}
				}
				TextView descView = (TextView) findViewById(R.id.description_text);
				if (descView != null) {
					descView.setText(description != null ? description : getString(R.string.no_description));
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				// Artist heading, rule and text are shown only for a non-empty artistName;
				// otherwise all three are hidden.
				if (artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(artistName);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				updateStatusFor(item.uri);
				// The download bar stays visible only while this file is downloading, where
				// progress broadcasts keep updating it.
				if (queryStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The seek bar maximum is the duration times 1000, e.g. 90 gives 90000, the scale
				// in which positions are later set; with no duration the old maximum stays.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Restored after setMax, since a progress beyond the previous maximum would
				// otherwise be clamped.
				restoreProgress(item.uri);
				updateGoToTrackItem();
				updateMenuItems();
				// Called last so buttons, blink and status reflect the service state for the
				// episode just shown.
				syncPlaybackState();
				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + ActivityUtils.getAppName(this, themeIndex) + ")";
			}
		}
	}

	/**
	 * Pauses only when the service holds this playlist and its currentIndex is the shown track;
	 * the cache is marked PAUSED before the PAUSE command is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			int currentIndex = audioService.currentIndex;
			boolean playingCurrentTrack = activePlaylist && currentIndex == trackIndex;
			if (playingCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
				}
				Intent pauseIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE",
				                                null,
				                                getApplicationContext(),
				                                AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Requires a valid trackIndex, then hands this playlist to a bound service and activates it.
	 * Local files and assets play directly; remote non-live episodes play from cache if cached,
	 * stream if the mode is STREAM, or else start a download with autoplay. Each direct play
	 * passes the seek bar position as SEEK_TO and saves it in the cache.
	 */
	private void playTrack(final PlayerType playerType) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isLocalFile() ||
			            item.isAsset())
					{
						Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
						                                null,
						                                getApplicationContext(),
						                                AudioService.class);
						startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekProgress();
						startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(item.uri, seekTo);
						}
						updateStatusText(CacheItem.CacheStatus.PLAYING);
						startPlayback(startIntent);
					} else if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isFileCached(item.uri)) {
								Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
								                                null,
								                                getApplicationContext(),
								                                AudioService.class);
								startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
								if (audioCacheService != null) {
									audioCacheService.setCacheSize(item.uri, seekTo);
								}
								// STREAMING is shown when the service's current item is the shown
								// file and it is streaming; otherwise PLAYING.
								CacheItem.CacheStatus cacheStatus =
								    audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
								    CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
								updateStatusText(cacheStatus);
								startPlayback(startIntent);
							} else {
								if (playerType == PlayerType.STREAM) {
									Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
									                                null,
									                                getApplicationContext(),
									                                AudioService.class);
									startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
									startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekProgress();
									startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
									if (audioCacheService != null) {
										audioCacheService.setCacheSize(item.uri, seekTo);
									}
									// The reverse choice: PLAYING only when the service is on the
									// shown file from a local copy, otherwise STREAMING.
									CacheItem.CacheStatus cacheStatus =
									    audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
								    	CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
									updateStatusText(cacheStatus);
									startPlayback(startIntent);
								} else {
									// Nothing starts if the file is already queued, downloading,
									// downloaded or playing.
									if (isDownloadable(item.uri)) {
										String fromUri = item.uri;
										if (fromUri != null && fromUri.length() > 0) {
											if (StorageUtils.isStorageAvailable()) {
												// The current seek position is saved first so
												// playback after the download starts from it.
												audioCacheService.setCacheSize(item.uri, getSeekProgress());
												boolean downloadStarted = audioCacheService.startDownload(fromUri, true);
												if (!downloadStarted) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							// Remote playback needs the cache service to check for a cached copy,
							// so without it only a toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Always re-finds the seek bar and does nothing more without a bound service. When the service
	 * is prepared and on this track, the bar mirrors its duration and position and the updater
	 * starts if playing; otherwise the saved cache position is shown, leaving the maximum set by
	 * showTrack.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean correctPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean forThisFragment = audioService.currentIndex == trackIndex;
				boolean contextMatches = correctPlaylist && forThisFragment;
				if (audioService.isPrepared()) {
					if (contextMatches) {
						seekBar.setMax(audioService.getDuration());
						int curTime = audioService.getPosition();
						String positionString;
						if (curTime > 0) {
							seekBar.setProgress(curTime);
							positionString = TimeFormatter.formatTime(curTime);
						} else {
							seekBar.setProgress(0);
							positionString = "0:00";
						}
						setCurrentTime(positionString);
						int totalTime = audioService.getDuration();
						String durationString = totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00";
						setTotalTime(durationString);
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						AudioItem currentItem = null;
						if (playlist != null) {
							currentItem = playlist.getItem(trackIndex);
						}
						if (audioCacheService != null && currentItem != null) {
							int cachePosition = audioCacheService.getCacheIndex(currentItem.uri);
							String positionString = "0:00";
							if (cachePosition > 0) {
								seekBar.setProgress(cachePosition);
								positionString = TimeFormatter.formatTime(cachePosition);
							} else {
								seekBar.setProgress(0);
							}
							setCurrentTime(positionString);
						} else {
							seekBar.setProgress(0);
						}
					}
				} else {
					AudioItem currentItem = null;
					if (playlist != null) {
						currentItem = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && currentItem != null) {
						int cachePosition = audioCacheService.getCacheIndex(currentItem.uri);
						String positionString = "0:00";
						if (cachePosition > 0) {
							seekBar.setProgress(cachePosition);
							positionString = TimeFormatter.formatTime(cachePosition);
						} else {
							seekBar.setProgress(0);
						}
						setCurrentTime(positionString);
					} else {
						seekBar.setProgress(0);
					}
				}
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// setProgress from the updater and broadcasts also reaches this callback;
						// the fromUser check keeps those from seeking the service to where it
						// already is.
						if (fromUser) {
							if (audioService != null) {
								boolean correctPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
								boolean forThisFragment = audioService.currentIndex == trackIndex;
								boolean contextMatches = correctPlaylist && forThisFragment;
								// Seeks the service only when it is on this track; the position is
								// still saved to the cache, so a later play starts there.
								if (contextMatches) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatTime(progress));
								if (audioCacheService != null) {
									audioCacheService.setCacheSize(getCurrentFileName(), progress);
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
				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				boolean isPlaying = audioService.isPlaying();
				// The play/pause buttons show playing only when the service is playing this track.
				if (isPlaying) {
					isPlaying = contextMatches;
				}
				setPlayingControls(isPlaying);
			}
		}
	}

	/**
	 * Used when playback stops or the service moves to another item, returning the display to the
	 * start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setCurrentTime(final String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Starts the BlinkTimer that toggles the current time while paused.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stops blinking and forces the time visible, but only once the time view has been looked
		// up, so it does not stay hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps a playback state pushed by a broadcast onto controls, blink and status. Playing uses
	 * the cache status when it has one, so a stream shows STREAMING; Preparing shows "buffering"
	 * only for a remote file not in the cache.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState newState) {
		boolean playing = newState == AudioService.PlaybackState.Playing;
		setPlayingControls(playing);
		if (newState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			String fileName = getCurrentFileName();
			updateStatusText(getCacheStatus(fileName, CacheItem.CacheStatus.PLAYING));
		} else if (newState == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (newState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			String fileName = getCurrentFileName();
			updateStatusText(getCacheStatus(fileName, CacheItem.CacheStatus.STOPPED));
		} else if (newState == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote()) {
					if (audioCacheService == null ||
					    !audioCacheService.isFileCached(currentItem.uri))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Same mapping as onPlaybackStateChanged, but read from the service's current state when a
	 * track is shown; when the service is on another track only the play button and a steady time
	 * are set and the status text is left alone.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				setPlayingControls(false);
				stopBlink();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			setPlayingControls(isPlaying);
			AudioService.PlaybackState state = audioService.getState();
			if (state != null) {
				if (state == AudioService.PlaybackState.Playing) {
					setupSeekBar();
					stopBlink();
					String fileName = getCurrentFileName();
					updateStatusText(getCacheStatus(fileName, CacheItem.CacheStatus.PLAYING));
				} else if (state == AudioService.PlaybackState.Paused) {
					startBlink();
					updateStatusText(CacheItem.CacheStatus.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					String fileName = getCurrentFileName();
					updateStatusText(getCacheStatus(fileName, CacheItem.CacheStatus.STOPPED));
				} else if (state == AudioService.PlaybackState.Preparing) {
					stopBlink();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null && currentItem.isRemote()) {
							if (audioCacheService == null ||
							    !audioCacheService.isFileCached(currentItem.uri))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		int seekProgress = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekProgress = seekBar.getProgress();
		}
		return seekProgress;
	}

	/**
	 * A position of -1 means the service is not on this track, so only the status is stored and
	 * the saved position is kept.
	 */
	private void saveCacheStatus(final String fileName, final CacheItem.CacheStatus status) {
		if (fileName == null || audioCacheService == null) {
			return;
		}
		if (playlist == null) {
			return;
		}
		int savePosition = -1;
		// isPlayingCurrentTrack returns true only with a bound service, so getPosition is called
		// on a live service.
		if (isPlayingCurrentTrack()) {
			savePosition = audioService.getPosition();
		}
		if (savePosition != -1) {
			audioCacheService.setItemState(fileName, savePosition, status);
		} else {
			audioCacheService.setStatus(fileName, status);
		}
	}

	/**
	 * False while the cache service is unbound; true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(final String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
		return cacheStatus == CacheItem.CacheStatus.QUEUED ||
		       cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Narrower than isQueuedOrDownloading: QUEUED does not count.
	 */
	private boolean isDownloading(final String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
		return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Checks only that the service holds this playlist and its currentIndex is the shown track, so
	 * it is also true while paused or stopped on that track.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean result = audioService != null && playlist != null;
		if (result) {
			boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean forThisFragment = audioService.currentIndex == trackIndex;
			return correctPlaylist && forThisFragment;
		}
		return false;
	}

	/**
	 * Compares against the shown episode's URI; a null or empty name never matches.
	 */
	private boolean isPlayingFile(final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(getCurrentFileName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * NONE stands for "unknown" while the cache service is unbound.
	 */
	private CacheItem.CacheStatus queryStatus(final String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	/**
	 * Only a positive saved position moves the seek bar; 0 or no entry leaves it as it was.
	 */
	private void restoreProgress(final String fileName) {
		if (audioCacheService != null) {
			int cacheProgress = audioCacheService.getCacheIndex(fileName);
			if (cacheProgress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(cacheProgress);
					String positionText = TimeFormatter.formatTime(cacheProgress);
					setCurrentTime(positionText);
				}
			}
		}
	}

	private void setStatusText(final String statusText) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	private void setTotalTime(final String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Handles state, position, track and error broadcasts from the playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// A state change applies to this screen only with player type 2, the playlist's
				// current index equal to the shown track and the broadcast item the same as the
				// playlist's current item; any other case falls through and resets the display to
				// not playing.
				if (playerType == 2 && playlist != null) {
					AudioItem playlistItem = null;
					if (playlist != null && currentItem != null) {
						if (playlist.getCurrentIndex() == trackIndex) {
							playlistItem = playlist.getCurrentItem();
							if (currentItem.isSameAs(playlistItem)) {
								// Enum.valueOf throws for a null or unknown STATE name, so the
								// service must send a PlaybackState constant name.
								onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
								if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
									updateGoToTrackItem();
								}
								return;
							}
						}
					}
				}
				resetSeekBar();
				setPlayingControls(false);
				stopBlink();
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// Only positions for the shown file move the seek bar, and each one is also saved
				// as the file's cache position.
				if (isPlayingFile(fileName)) {
					int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// getSeekBar assigned the field in the check above, so seekBar is non-null
						// here.
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(fileName, position);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this screen's playlist
				// and the index differs from the one shown.
				if (newTrack != trackIndex && isPlaylistActive()) {
					showTrack(newTrack);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
}
