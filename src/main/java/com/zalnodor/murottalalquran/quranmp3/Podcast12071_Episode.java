/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. onStart binds an audio playback service and an
 * audio cache service and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them all. The receivers update the play and pause buttons, seek bar, status text,
 * download progress bar and menu items. The trackIndex field picks the playlist item on screen:
 * loadTrack sets it and refreshes the views, and getCurrentFileUrl derives the URI that each cache
 * and download event is matched against. Playback commands reach the audio service as intents;
 * cache actions call the bound cache service, or send a start-service intent when it is not bound.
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

public class Podcast12071_Episode extends AndromoActivity {

    // When false, the download options are not offered.
	private static boolean downloadEnabled = true;

	/**
	 * Shared helper used only by isParentReachable, which asks it whether a parent screen can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * Receives playback broadcasts through LocalBroadcastManager while the activity is started,
	 * and mirrors the service's state on the controls only when the service is on this screen's
	 * track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int serviceType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem serviceItem = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// All five conditions must hold: player type 2 as sent in onStart and playItem, a
				// loaded playlist, an item in the broadcast, the playlist's current index equal to
				// the shown track, and the service item matching that current item. A state change
				// for any other track or player falls to the else branch and leaves the controls
				// idle.
				if (serviceType == 2 && playlist != null && serviceItem != null && playlist.getCurrentIndex() == trackIndex && serviceItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must hold the exact name of a PlaybackState constant.
					// Enum.valueOf throws for an unknown name and for null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updateControlButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						// The cache's own status wins when it has one. For example, a file whose
						// cache status is DOWNLOADED shows "downloaded" while it plays; a file
						// with status NONE falls back to PLAYING.
						CacheItem.CacheStatus status = Podcast12071_Episode.this.resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
						showCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						// Stopping the blink keeps the paused position steadily visible. Playing,
						// Stopped and Preparing all start the blink instead.
						stopBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						CacheItem.CacheStatus status = Podcast12071_Episode.this.resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
						showCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem itemToPlay = playlist.getItem(trackIndex);
							// The buffering text appears only for remote items that are not yet in
							// the cache. A cached or local file keeps whatever status is already
							// shown.
							if (itemToPlay != null && itemToPlay.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isFileCached(itemToPlay.uri)) {
									String message = getString(R.string.buffering);
									showStatusText(message);
								}
							}
						}
					}
					// The goto-track menu item is refreshed only when playback has actually
					// started, not on pause, stop or prepare.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Broadcast for another track or another player: progress goes back to 0:00
					// and the play button is shown.
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// isCurrentFile rejects null and empty names, so position updates for other
				// episodes are ignored.
				if (Podcast12071_Episode.this.isCurrentFile(file)) {
					int value = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
					    // getSeekBar has just filled the seekBar field when it returned non-null.
					    seekBar.setProgress(value);
						String currentText = TimeFormatter.formatTime(value);
						setCurrentTimeText(currentText);
					}
					if (audioCacheService != null) {
						// Passes the reported position for this file to the cache service. The
						// same setCacheSize call is made on rewind, on user seeks and when
						// playback starts.
						audioCacheService.setCacheSize(file, value);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field, which is why the comparison below names
				// the field explicitly. A missing extra gives -1.
				int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// The shown episode follows the service to its new track only while the service is
				// playing this screen's playlist.
				if (trackIndex != Podcast12071_Episode.this.trackIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Attached to the pause button, and also to the buttons container while playback is running;
	 * see updateControlButtons.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in playMode, which onStart reloads from the podcast preferences each time the activity
	 * starts.
	 */
	final class PlayClickListener implements View.OnClickListener {

	    @Override
        public void onClick(View v) {
            playItem(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives cache service broadcasts. Each branch acts only when the broadcast's file equals
	 * getCurrentFileUrl, so events for other episodes leave this screen unchanged.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null) {
					// The two names checked here are the shared cache file and this module's cache
					// file, which switchFile and preloadFile open on the cache service.
					if (filename.equals(ANDROMO_CACHE_FILE) || filename.equals(MODULE_CACHE_FILE)) {
						updateMenuItems();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// The length check stops an empty URI from matching the empty string that
				// getCurrentFileUrl returns when no track is loaded.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// A finished download, or one found already in the cache, hides the progress
					// bar and shows the downloaded status.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (fromUri != null && audioCacheService != null && playlist != null) {
						// -1 marks that no position is known because the audio service is not on
						// this track. In that case only the status is stored.
						int position = -1;
						// A real position can only be read while the service is on this track.
						// Otherwise it stays -1 and only the status is written.
						if (isPlayingCurrentTrack()) {
						    position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setItemState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String message = context.getString(R.string.status_deleted);
					showStatusText(message);
					if (handler != null) {
						// After the deleted message has been visible for 4500 ms, this restores
						// the normal status: PLAYING or PAUSED from the service, otherwise the
						// cache's stored status for the file. It also refreshes the menus.
						Runnable runnable = new Runnable() {
							public void run() {
								if (audioService != null) {

									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
										showCacheStatus(status);
									}
								} else if (audioCacheService != null) {
									CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
									showCacheStatus(status);
								}
								updateMenuItems();
							}
						};
						handler.postDelayed(runnable, 4500);
					}
					// The toast comes in addition to the status text, so the deletion is noticed
					// even if the status line is off screen.
					Toast.makeText(Podcast12071_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// A non-empty service message is inserted into the error_message format
						// string. With no message, the generic ERROR label is shown instead.
						message = context.getString(R.string.error_message, message);
						showStatusText(message);
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
					String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant, or
						// valueOf throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives download progress, cancel and error broadcasts, and acts only on those for the
	 * shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					long progress = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
					// With a known total size the text reads "x of y" and the progress bar is
					// shown. With total 0, meaning unknown, only the byte count so far is shown
					// and the bar is left unchanged.
					if (total > 0) {
						String message = context.getString(R.string.downloading_x_of_y_bytesize);
						message = TimeFormatter.formatByteProgress(context, progress, total, message);
						showStatusText(message);
						if (downloadProgress == null) {
						    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							// Progress and total go through the same scaling, so the bar keeps
							// their ratio while staying within int range.
							int scaledProgress = TimeFormatter.toProgressUnits(progress);
							int scaledTotal = TimeFormatter.toProgressUnits(total);
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							// The bar hides itself as soon as the scaled progress reaches the
							// scaled total, that is, when the download is complete.
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						String message = context.getString(R.string.downloading_x_bytesize);
						message = TimeFormatter.formatByteCount(context, progress, message);
						showStatusText(message);
					}
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
				    // Cancel and error both hide the progress bar, so a half-filled bar does not
				    // stay behind.
				    hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						message = context.getString(R.string.error_message, message);
						showStatusText(message);
					} else {
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * This module's cache file. It is preloaded after the cache service has been switched to the
	 * shared cache file.
	 */
	private static final String MODULE_CACHE_FILE = "Podcast12071_cache.dat";
	/**
	 * Item ids for the episode context menu, 11 to 19. They must stay distinct, because
	 * onContextItemSelected dispatches on them and addMenuItemIfMissing skips an id that is
	 * already present.
	 */
	private static final int EPISODE_CONTROL_AFTER_DOWNLOAD = 11;
	private static final int EPISODE_DOWNLOAD = 12;
	private static final int EPISODE_CANCEL_DOWNLOAD = 13;
	private static final int EPISODE_STREAM = 14;
	private static final int EPISODE_DEFAULT_PLAY = 15;
	private static final int EPISODE_PAUSE = 16;
	private static final int EPISODE_STOP = 17;
	private static final int EPISODE_REWIND = 18;
	private static final int EPISODE_DELETE = 19;

	/**
	 * -1 means not yet resolved; onCreate looks the index up once.
	 */
	int themeId = -1;
	/**
	 * -1 means no track is loaded. The value is saved under "Track" in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Default play mode until onStart reads the preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * A no-argument Handler is bound to the looper of the thread that creates the activity, so
	 * delayed status restores run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int swatchColor;
	/**
	 * Tint used for the controls and texts until applyColorScheme resolves a theme or toolbar
	 * colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	private Playlist playlist;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioService audioService;
	private Podcast12071_Episode.AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * bindRequested stops onStart from binding twice while a bind is still pending; serviceBound
	 * is set once the connection arrives. onStop clears both so the next onStart binds again.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Handles the playback service binding and reconciles this screen's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. If get() yields null, the method
			// returns without marking the service bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			// With a playlist of its own, the screen either adopts the service's instance when
			// both describe the same playlist, so index and state are shared, or installs its own
			// playlist. It installs its own only when the service's playlist is empty or idle; a
			// different playlist that is preparing, playing or paused is left alone.
			if (Podcast12071_Episode.this.playlist != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Podcast12071_Episode.this.playlist.isSamePlaylist(playlist)) {
						Podcast12071_Episode.this.playlist = playlist;
					} else if (playlist.state != AudioService.PlaybackState.Preparing &&
							playlist.state != AudioService.PlaybackState.Playing &&
							playlist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(Podcast12071_Episode.this.playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(Podcast12071_Episode.this.playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the goto-track item reflects the service that has
				// just connected.
				supportInvalidateOptionsMenu();
				// When the service is paused on this exact track, the time stops blinking,
				// matching how a Paused broadcast is handled.
				if (audioService != null && Podcast12071_Episode.this.playlist.getCurrentIndex() == trackIndex
					&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = Podcast12071_Episode.this.playlist.getCurrentItem();
					if (currentItem != null) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (currentItem.isSameAs(serviceItem)) {
							stopBlinking();
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only when
				// that playlist is non-empty, has player type 2 and records this activity's class,
				// either by full name or by a name contained in it.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast12071_Episode.this.getClass().getName();
					if (className.equals(playlist.activityClassName) || className.contains(playlist.activityName)) {
						Podcast12071_Episode.this.playlist = playlist;
						Podcast12071_Episode.this.loadTrack(Podcast12071_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12071_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * finish is called before the default back handling, so the activity closes even if the
	 * default would do something else.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press episode menu. Most cases return at once. Stream, default play and a
	 * successful download-and-play break out of the switch, reach the analytics title call and
	 * then return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case EPISODE_CONTROL_AFTER_DOWNLOAD:
				if (playlist != null) {
					AudioItem itemToPlay = playlist.getItem(trackIndex);
					if (itemToPlay != null) {
						// A fresh request code from RequestCodes.next() is used for the
						// PendingIntent. Android treats PendingIntents with equal intents and the
						// same request code as one.
						int downloadAndPlayCode = RequestCodes.next();
						PendingIntent downloadAndPlayIntent = Podcast12071.createPlayPendingIntent(this, playlist, trackIndex, itemToPlay.title, downloadAndPlayCode);
						if (audioCacheService != null) {
							// When the cache service is not bound, the same request is sent below
							// as a DOWNLOAD intent carrying the autoplay flag and the
							// PendingIntent to fire afterwards.
							audioCacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, downloadAndPlayIntent);
						} else {
							intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", downloadAndPlayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case EPISODE_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case EPISODE_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback as there
				// is for download and delete.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case EPISODE_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileUrl());
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case EPISODE_STREAM:
				playItem(PlayerType.STREAM);
				break;
			case EPISODE_DEFAULT_PLAY:
				playItem(playMode);
				break;
			case EPISODE_PAUSE:
				// Pausing is sent only when the service is on this track, so a long-press here
				// cannot pause another episode.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case EPISODE_REWIND:
				// Rewind moves the service to 0 and stores position 0 for the playlist's current
				// item. The bar and text are reset only when the service is on the shown track.
				if (isPlaylistActive()) {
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
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case EPISODE_STOP:
				if (isPlaylistActive()) {
					// Stop is sent as a service intent rather than a direct call, and only while
					// the service is playing this playlist.
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Builds the screen: inflates the controls, wires listeners, resolves the theme index,
	 * restores the track, loads an ad and applies colours. Services and receivers are connected
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12071_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is swapped for the episode controls layout. With NO_ID as the inflated id,
			// the inflated view keeps the id from its own layout. If inflation yields no view, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Play, pause and the buttons container are all registered for the context menu, so a
			// long press on any of them opens the episode menu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (themeId == -1) {
			themeId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast12071");
		}
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is absent. The restored index is also used by
			// onStart, which loads it once the playlist has been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// The intent's TRACK_INDEX defaults to -1 when absent; the local variable shadows
				// the field.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12071_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
		// make sure stream is set to music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyColorScheme to take the colour from the toolbar theme.
		applyColorScheme(-1);
	}

	/**
	 * Builds the long-press menu from the cache and playback state. Without a bound cache service
	 * or a playlist, the menu has only its header title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		int resId;
		resId = R.string.audio_context_menu_title;

		menu.setHeaderTitle(resId);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// The first branch covers remote items not yet cached: download, cancel, stream, pause
			// and stop. The else branch covers local or already cached items: play, pause and
			// stop.
			if (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentFileUrl())) {
				if (Podcast12071_Episode.downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, EPISODE_CONTROL_AFTER_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, EPISODE_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, EPISODE_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				String file = getCurrentFileUrl();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(file);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused. For example, a file with status
					// CANCELLED or NONE gets the stream option.
					if (status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItemIfMissing(menu, EPISODE_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, EPISODE_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, EPISODE_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// When audioService is null, isPlayingCurrentTrack returns false, so the
					// condition is decided before audioService is dereferenced and Play is always
					// added.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, EPISODE_DEFAULT_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, EPISODE_DEFAULT_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, EPISODE_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, EPISODE_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the bar is past position 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, EPISODE_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			// Delete is offered for any cached file, whatever the branch above chose.
			if (audioCacheService.isFileCached(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, EPISODE_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so onPrepareOptionsMenu and
	 * updateMenuItems can toggle their visibility later. With sharing enabled, share is pinned to
	 * the toolbar; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The inflater and the true flag are passed to the base class's three-argument variant.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this instance for a new launch: it stores the intent for later getIntent calls,
	 * adopts the most recently loaded playlist if there is one, and loads the requested track.
	 * Index -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast12071_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				// Every path that reaches the toast sets message to a real string id; the path
				// that finds a current index returns earlier.
				int message = 0;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					} else {
						message = R.string.no_current_track;
					}
				} else {
					message = R.string.error_no_playlist;
				}
				// The toast explains whether there is no playlist or no current track to go to.
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				Intent preferences = new Intent(this, PodcastPreferences.class);
				startActivity(preferences);
				return true;
			case R.id.share:
				shareAudio();
				return true;
			case R.id.download:
				// Same download path as the context menu's EPISODE_DOWNLOAD: a direct call when
				// bound, a DOWNLOAD intent with autoplay false when not.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileUrl());
				} else {
					Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					// isPlaylistActive has just confirmed audioService is non-null.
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
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs on each menu rebuild. Goto-track is shown when the service plays this playlist and its
	 * current index is set and differs from the shown track. Download, cancel and delete follow
	 * the cache status of the shown file, and all three are hidden when downloads are disabled or
	 * the cache service or playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (Podcast12071_Episode.downloadEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(file);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				// Here cancel is shown for both QUEUED and DOWNLOADING. updateMenuItems checks
				// DOWNLOADING only, so a queued file shows cancel after the next menu rebuild.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl()));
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
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate; -1 is saved when no track was loaded.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The order matters: fetch the playlist, load a track (the restored index first, otherwise the
	 * intent's), read the play mode, bind the playback service, start and bind the cache service,
	 * register receivers, then sync the seek bar with whatever is already bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast12071_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The start intent carries player type 2. BIND_AUTO_CREATE creates the service if
			// needed, but audioService stays null until onServiceConnected runs later.
			Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStartRequested) {
			cacheServiceStartRequested = true;
			Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while bound.
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// When already bound, the cache service is pointed back at the shared file, and this
			// module's file is preloaded, as in onServiceConnected.
			audioCacheService.switchFile(ANDROMO_CACHE_FILE);
			audioCacheService.preloadFile(MODULE_CACHE_FILE);
		}
		// Each receiver is created and registered only while its field is null, so repeated
		// onStart calls do not register it twice; onStop unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter;
			audioServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast12071_Episode.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter;
			// This filter names a DOWNLOADED action, but FileDownloaderReceiver itself branches
			// only on PROGRESS, CANCELLED and ERROR.
			fileDownloaderFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12071_Episode.FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceFilter;
			audioCacheServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new Podcast12071_Episode.AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
			}
		}
		// Runs before any service connection exists on a fresh start, so audioService is usually
		// null here and the bar is synced again once the connection arrives.
		updateSeekBar();
	}

	/**
	 * Asks the cache service to save, unbinds both services and clears their flags so the next
	 * onStart binds again, unregisters all three receivers, and drops the cached status text and
	 * seek bar references so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStartRequested = false;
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
		statusText = null;
		// With seekBar null, progressUpdater stops rescheduling itself on its next run.
		seekBar = null;
	}

	/**
	 * Swatch -1 means no toolbar colour was found, so backgrounds are left as they are. In every
	 * case the text colour is still passed to applyColorScheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.swatchColor);
			}
		}
		applyColorScheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * False without a cache service. Otherwise true unless the file is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, so a CANCELLED or ERROR file can be downloaded again.
	 */
	private boolean canDownload(String currentFileUrl) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(currentFileUrl);
		return status != CacheItem.CacheStatus.QUEUED &&
			   status != CacheItem.CacheStatus.DOWNLOADING &&
	           status != CacheItem.CacheStatus.DOWNLOADED &&
	           status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * True when the service holds the same playlist and sits on the shown index, whether it is
	 * playing, paused or stopped. Callers that care add isPlaying or isPaused checks.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist()) &&
		       audioService.currentIndex == trackIndex;
	}

	/**
	 * True when the service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the item in group 0 at order 0 only if its id is not already in the menu, so no option
	 * is listed twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int resourceId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * -1 resolves the toolbar theme's colour. If the attribute cannot be resolved (0), tintColor
	 * keeps its previous value. The tint then goes to the play and pause icons and to five text
	 * views.
	 */
	private void applyColorScheme(int textColor) {
		if (textColor == -1) {
			int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attribute != 0) {
				textColor = ThemeUtils.getThemeColor(this, attribute);
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timingText = (TextView)findViewById(R.id.time_current);
		if (timingText != null) {
			timingText.setTextColor(tintColor);
		}
		timingText = (TextView)findViewById(R.id.status_text);
		if (timingText != null) {
			timingText.setTextColor(tintColor);
		}
		timingText = (TextView)findViewById(R.id.time_total);
		if (timingText != null) {
			timingText.setTextColor(tintColor);
		}
		timingText = (TextView)findViewById(R.id.track_text);
		if (timingText != null) {
			timingText.setTextColor(tintColor);
		}
		timingText = (TextView)findViewById(R.id.date_text);
		if (timingText != null) {
			timingText.setTextColor(tintColor);
		}
	}

	/**
	 * Returns "" when no playlist is loaded or trackIndex points at no item. Every caller that
	 * matches broadcasts first rejects empty strings.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
        }
		return "";
	}

	/**
	 * The shared cache file that the cache service is switched to before this module's own file is
	 * preloaded.
	 */
	private static final String ANDROMO_CACHE_FILE = "audio_cache.dat";

	private View buttonsView;

	private AudioCacheService audioCacheService;
	private Podcast12071_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Same pattern as bindRequested and serviceBound, for the cache service; onStop clears both.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheServiceStartRequested = false;
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;

	/**
	 * Handles the cache service binding, then refreshes status, stored progress and menu items for
	 * the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Unlike the playback connection, bound is set before the null check, so onStop
			// unbinds even if the reference came back empty.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchFile(ANDROMO_CACHE_FILE);
				audioCacheService.preloadFile(MODULE_CACHE_FILE);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						boolean serviceOnTrack = false;
						if (audioService != null) {
							serviceOnTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							         audioService.currentIndex == trackIndex;
						}
						// The stored position is applied only when the playback service is not on
						// this track; otherwise the live position from the service drives the bar.
						if (!serviceOnTrack) {
							restoreProgress(item.uri);
						}
					}
					Podcast12071_Episode.this.updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Returns NONE while the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheState(String file) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(file);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Returns the cache status unless it is NONE or the service is unbound, in which case the
	 * caller's fallback is returned. For example, status NONE with fallback STOPPED gives STOPPED.
	 */
	private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus status;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(file);
		} else {
			status = CacheItem.CacheStatus.NONE;
		}
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}

	/**
	 * Finds the bar lazily, because onStop nulls the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());
	}

	/**
	 * Compares against the playlist's own current index, unlike isPlayingCurrentTrack, which
	 * compares against the service's index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Matches DOWNLOADING only, while isQueuedOrDownloading also accepts QUEUED.
	 */
	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheStatus.QUEUED ||
			   status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Switches the screen to the item at index. An index with no item leaves trackIndex and all
	 * views unchanged. It fills the title, position, date and description, then status, duration
	 * and progress, and finally syncs controls with the service.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String formattedDescription = item.description;
				String formattedDate = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// A parsed date is shown relative to now at minute resolution with
						// abbreviated units and months. An unparsable date string is shown as it
						// stands, and an empty one hides the date view.
						CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						formattedDate = relativeTimeSpanString.toString();
					} else {
						formattedDate = item.date;
					}
				}

 				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView track = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position shown is one-based: index 0 in a playlist of 12 items gives the
					// arguments 1 and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track != null) {
						track.setText(trackText);
						track.setVisibility(View.VISIBLE);
					}
				} else {
					if (track != null) {
						track.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(formattedDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description is replaced with the no_description string.
					descriptionText.setText(formattedDescription != null ? formattedDescription : getString(R.string.no_description));
				}

				TextView artist = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// This condition is always false, so the artist heading, line and text are always
				// hidden.
				if ("".length() > 0) {
					if (artist != null) {
						artist.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				updateStatusFor(item.uri);
				CacheItem.CacheStatus status = getCacheState(item.uri);
				// The progress bar stays only while this file is downloading, so a bar from
				// another track's download does not remain visible.
				if (status != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				if (item.duration > 0) {
					String formattedDuration = TimeFormatter.formatDuration(item.duration);
					setTotalTimeText(formattedDuration);
					if (getSeekBar() != null) {
						// The duration is scaled by 1000 for the bar's range; for example, 90
						// becomes a maximum of 90000. Items with duration 0 keep the previous
						// maximum and total text.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The stored position is applied first. syncPlaybackState then overrides it when
				// the service is on this track, for example resetting to 0:00 when Stopped.
				restoreProgress(item.uri);
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();
				String activityName = getActivityTitleForAnalytics();
				String contentName = "Podcast (" + ActivityUtils.getAppName(this, themeId) + ")";
			}
		}
	}

	/**
	 * Does nothing unless the service is on the shown track. Otherwise it records PAUSED in the
	 * cache before asking the service to pause.
	 */
	private void pausePlayback() {
		boolean isPlaylistRunning = false;
		if (audioService != null && playlist != null) {
			isPlaylistRunning = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
		}
		if (isPlaylistRunning) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Applies the position the cache service returns for the file. A value of 0 or less leaves the
	 * bar and text as they are.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int size = audioCacheService.getCacheIndex(file);
			if (size > 0 && getSeekBar() != null) {
				seekBar.setProgress(size);
				String currentTimeText = TimeFormatter.formatTime(size);
				setCurrentTimeText(currentTimeText);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Returns 0 when there is no bar; play requests use this as their starting position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void showStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the status line; any other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatusFor(String file) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Starts the service so it keeps running independently of the binding. If it is not yet bound,
	 * it binds and returns; onServiceConnected then syncs the seek bar. Otherwise the bar is
	 * synced now.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Applies the same state-to-controls rules as the STATE_CHANGED branch of
	 * AudioServiceReceiver, but reads the state straight from the bound service instead of waiting
	 * for a broadcast.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// Buttons, status and seek bar are refreshed from the service after a track change,
			// when the service is on this track; otherwise the controls are left idle.
			if (!isPlayingCurrentTrack()) {
				updateControlButtons(false);
				stopBlinking();
				return;
			}
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				CacheItem.CacheStatus status = Podcast12071_Episode.this.resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				showCacheStatus(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				CacheItem.CacheStatus status = Podcast12071_Episode.this.resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
				showCacheStatus(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem itemToPlay = playlist.getItem(trackIndex);
					if (itemToPlay != null && itemToPlay.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isFileCached(itemToPlay.uri)) {
							String message = getString(R.string.buffering);
							showStatusText(message);
						}
					}
				}
			}
		}
	}

	/**
	 * Zeroes the bar and shows 0:00 even when the bar cannot be found.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Shows exactly one of play or pause, and points the container's click at the matching
	 * listener, so tapping anywhere on the buttons toggles playback.
	 */
	private void updateControlButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Visible only when the service is bound, a track is loaded, the service holds this playlist,
	 * and the playlist's current index differs from the shown track. The menu is rebuilt only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean newVisibleState = false;
			if (audioService != null && trackIndex != -1) {
				boolean isPlaylistRunning = isPlaylistActive();
				if (isPlaylistRunning) {
					if (!isCurrentTrack()) {
						newVisibleState = true;
					}
				}
			}
			if (isVisible != newVisibleState) {
				gotoTrackItem.setVisible(newVisibleState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, but changes only what differs and rebuilds
	 * the menu only then, since it runs on every cache and download broadcast.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(file);
			if (downloadItem != null) {
				boolean newVisibleState = isDownloadable && canDownload(file);
				if (downloadItem.isVisible() != newVisibleState) {
					downloadItem.setVisible(newVisibleState);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVisibleState = isDownloadable && isDownloading(file);
				if (cancelDownloadItem.isVisible() != newVisibleState) {
					cancelDownloadItem.setVisible(newVisibleState);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean newVisibleState = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl());
				if (deleteItem.isVisible() != newVisibleState) {
					deleteItem.setVisible(newVisibleState);
					changed = true;
				}
			}
		} else {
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
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing unless trackIndex is valid. It hands the playlist to the service, then picks a
	 * route: local files and assets play directly; cached remote files play from the cache; in
	 * STREAM mode the file streams; otherwise a download is started if canDownload allows. Items
	 * that are neither local nor asset and are live streams or not remote start nothing.
	 */
	private void playItem(PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isFileCached(item.uri)) {
								Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
								audioCacheService.setCacheSize(item.uri, position);
								// STREAMING is shown when the service is already streaming this
								// same file; otherwise PLAYING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startPlayback(intent);
								return;
							}
							if (type == PlayerType.STREAM) {
								Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
								audioCacheService.setCacheSize(item.uri, position);
								// PLAYING is shown when the service is already playing this file
								// from local storage; otherwise STREAMING.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
										? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startPlayback(intent);
								return;
							}
							// Download mode: the position is stored first, then the download is
							// started with the true flag. A file that canDownload rejects, such as
							// one already queued or downloading, starts nothing.
							if (canDownload(item.uri)) {
								String file = item.uri;
								if (file != null && file.length() > 0) {
									// Without available storage the download is not attempted and
									// a toast explains why.
									if (StorageUtils.isStorageAvailable()) {
										audioCacheService.setCacheSize(item.uri, getSeekPosition());
										if (!audioCacheService.startDownload(file, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// Remote items need the cache service for every route, so without it
							// only a toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(item.uri, position);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startPlayback(intent);
				}
			}
		}
	}

	/**
	 * Builds "title (details) uri" for a plain-text share. Details list artist, album and
	 * formatted date in that order, each present only when non-empty. For example, album "Al" with
	 * no artist or date gives "T (Al) " followed by the URI. With no playlist, the activity title
	 * is shared instead.
	 */
	private void shareAudio() {
		String stext = "";
		String shareText = getTitle().toString();
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String pubDate = item.date;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasPubDate = false;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (pubDate != null && pubDate.length() > 0) {
					hasPubDate = true;
				}
				if (hasArtist || hasAlbum || hasPubDate) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasPubDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasAlbum) {
						details += album;
						if (hasPubDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasPubDate) {
						Date date = DateParser.parse(pubDate);
						if (date != null) {
							details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					title = details + ")";
				}
				stext = title + " ";
				stext += item.uri;
			}
			// When the playlist has no item at trackIndex, stext is still empty, so the shared
			// text is empty too.
			shareText = stext;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
		startActivity(intent);
	}

	/**
	 * Looks the bar up again on every call. When the service is prepared and on this track, it
	 * shows the live duration and position and, while playing, schedules progressUpdater after
	 * 1000 ms. Otherwise it shows the stored position. Nothing changes while the service is
	 * unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isPlaying = false;
				boolean isPlaylistRunning = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				isPlaying = isPlaylistRunning && audioService.currentIndex == trackIndex;
				if (audioService.isPrepared() && isPlaying) {
				    seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					String currentTimeText;
					if (position > 0) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.formatTime(position);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					String totalTimeText = "0:00";
					if (duration > 0) {
						totalTimeText = TimeFormatter.formatTime(duration);
					}
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem item = null;
					if (playlist != null) {
					    item = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && item != null) {
						int size = audioCacheService.getCacheIndex(item.uri);
						String currentTimeText = "0:00";
						if (size > 0) {
							seekBar.setProgress(size);
							currentTimeText = TimeFormatter.formatTime(size);
						} else {
							seekBar.setProgress(0);
						}
						setCurrentTimeText(currentTimeText);
					} else {
						seekBar.setProgress(0);
					}
				}
				// A fresh listener replaces any earlier one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. The service is moved only when it is on this track,
						// but the time text and the stored position for the file are updated in
						// every case.
						if (fromUser) {
							if (audioService != null) {
								boolean isCurrentItem = false;
								if (playlist != null) {
									isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
								}
								isCurrentItem = isCurrentItem && audioService.currentIndex == trackIndex;
								if (isCurrentItem) {
									audioService.seekTo(progress);
								}
								String currentTimeText = TimeFormatter.formatTime(progress);
								setCurrentTimeText(currentTimeText);
								if (audioCacheService != null) {
									audioCacheService.setCacheSize(getCurrentFileUrl(), progress);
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
				// The pause button shows only when the service is playing this very track.
				updateControlButtons(audioService.isPlaying() && isPlaying);
			}
		}
	}

	/**
	 * Each tick alternates the current-time view between visible and invisible, giving the
	 * blinking effect used while playing, stopped or preparing.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private void stopBlinking() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	/**
	 * Blinking starts only once timeCurrentText has been looked up; the text is forced visible so
	 * it starts from a shown state.
	 */
	private void startBlinking() {
		if (timeBlinker != null && timeCurrentText != null) {
			timeBlinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the bar from the service and reposts itself every 1000 ms while playing. The loop
	 * ends when playback pauses or stops, or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentItem = false;
					if (playlist != null) {
						isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
					}
					isCurrentItem = isCurrentItem && audioService.currentIndex == trackIndex;
					if (isCurrentItem) {
						int position = audioService.getPosition();
						// Non-positive positions are shown as 0 and 0:00.
						if (position > 0) {
							seekBar.setProgress(position);
							String currentTimeText = TimeFormatter.formatTime(position);
							setCurrentTimeText(currentTimeText);
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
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
	 * Starts false, so the first blink tick hides the current time and the next one shows it
	 * again.
	 */
	private boolean timeVisible;
}
