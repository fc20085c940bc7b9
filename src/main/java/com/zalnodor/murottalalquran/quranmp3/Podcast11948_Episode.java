/*
 * Shows a single podcast episode from a playlist and lets the user play, pause, seek, rewind,
 * download, cancel, delete and share it. In onStart it binds an AudioService for playback and an
 * AudioCacheService for download state and saved positions, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. Most
 * decisions rest on two fields: loadTrack sets trackIndex and fills the views, and checks compare
 * trackIndex and playlist with the service's playlist and currentIndex. Play requests run through
 * playWithMode, and seek positions are stored per track URI with setCacheSize and read back with
 * getCacheIndex.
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

public class Podcast11948_Episode extends AndromoActivity {
	/**
	 * Holds -1 until onCreate fills it from ActivityUtils.getActivityIndex; loadTrack later passes
	 * it to ActivityUtils.getAppName.
	 */
	int colorResource = -1;

	// Context menu item ids
	private static final int AUDIO_MENU_PLAY_DOWNLOAD = 11;
	/**
	 * These ids are added by onCreateContextMenu through addMenuItem and dispatched by
	 * onContextItemSelected, so each value must stay distinct; a selected item whose id matches
	 * one of them is handled here rather than by super.onContextItemSelected.
	 */
	private static final int AUDIO_MENU_DOWNLOAD = 12;
	private static final int AUDIO_MENU_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_MENU_STREAM = 14;
	private static final int AUDIO_MENU_PLAY = 15;
	private static final int AUDIO_MENU_PAUSE = 16;
	private static final int AUDIO_MENU_STOP = 17;
	private static final int AUDIO_MENU_REWIND = 18;
	private static final int AUDIO_MENU_DELETE = 19;

	// Views
	private ImageButton playButton;
	/**
	 * View fields are looked up lazily with findViewById and cached; onStop nulls statusText and
	 * seekBar, so those two are fetched again after the activity restarts.
	 */
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;

	// Menu items
	private MenuItem gotoTrackMenuItem;
	/**
	 * Captured in onCreateOptionsMenu and null before it runs, so updateMenuItems,
	 * updateGotoMenuItem and onPrepareOptionsMenu skip any item not found yet.
	 */
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	// State
	private int trackIndex = -1;
	/**
	 * trackIndex stays -1 until loadTrack gets an index for which playlist.getItem returns a
	 * track. blinkOn flips on each tick of timeBlinker, alternating the current-time text between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Comes from Podcast11948_PlaylistManager.getCurrentPlaylist in onStart and onNewIntent, or is
	 * replaced by the service's own instance in onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Starts as STREAM, but onStart replaces it with PodcastPreferences.getDefaultPlayMode; the
	 * play button and the Play context entry pass it to playWithMode.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Used only to post the delayed status refresh after a DELETED cache broadcast; it runs its
	 * work on the thread that created the activity.
	 */
	private final Handler handler = new Handler();

	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop, so a non-null field means it is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Audio service
	private AudioService audioService;
	/**
	 * audioServiceBound turns true only after onServiceConnected gets a non-null service.
	 * audioBindPending is set before each bindService call so onStart doesn't bind again while a
	 * bind is under way; it is cleared only in onStop, and there only when the service was bound.
	 */
	private boolean audioServiceBound;
	private boolean audioBindPending;

	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Same pattern for the cache service, except that cacheServiceBound is set even when the
	 * binder yields a null service.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindPending;

	// Toolbar
	private int toolbarColor;
	/**
	 * Tint for the control icons and texts; applyToolbarColor replaces this default with the given
	 * color or with the theme's toolbar color.
	 */
	private int tintColor = 0xDFFFFFFF;

	// Settings
	private static boolean downloadMenuEnabled = true;
	/**
	 * downloadMenuEnabled is static, so every instance shares it; it gates the download, cancel
	 * and delete entries in onPrepareOptionsMenu and the two download entries of the context menu.
	 * showShareItem decides whether onCreateOptionsMenu keeps the share item or removes it.
	 */
	private boolean showShareItem = true;

	/**
	 * These overrides return constant answers to hooks of the base activity; setContentView below
	 * inflates audio_episode_main.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A colorMain of -1 leaves toolbarColor and the control and header backgrounds unchanged. The
	 * second color is passed on in every case, and applyToolbarColor treats -1 there as a request
	 * to read the tint from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int colorMain, final int color) {
		if (colorMain != -1) {
			toolbarColor = colorMain;
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
			final LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(color);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers; Android calls
		// onCreate before onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11948_activity_title);

		// music_controls starts out as a ViewStub that is replaced by the episode_controls layout.
		// NO_ID lets the inflated root keep the id from its own layout instead of taking the
		// stub's id.
		final ViewStub stubCompressed = (ViewStub)findViewById(R.id.music_controls);
		if (stubCompressed != null) {
			stubCompressed.setLayoutResource(R.layout.episode_controls);
			stubCompressed.setInflatedId(View.NO_ID);
			final View inflated = stubCompressed.inflate();
			if (inflated == null) stubCompressed.setVisibility(View.GONE);
		}

		// Both buttons and the surrounding buttons view are registered for long-press, which opens
		// onCreateContextMenu; plain clicks start or pause playback directly.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

		// The index is looked up once; -1 marks it as not yet resolved.
		if (colorResource == -1) colorResource = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11948");

		// Restores the index stored under Track by onSaveInstanceState. The track is loaded here
		// only when a playlist is already set; otherwise onStart loads it after fetching the
		// playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// With no restored index, the TRACK_INDEX extra of the launching intent picks the track;
		// loadTrack returns early when getItem yields no track for it, so -1 changes nothing.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11948_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the tint from the theme until onToolbarSwatchReady
		// supplies a color.
		applyToolbarColor(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The seek bar position, which playWithMode sends as the start offset and stores per file; 0
	 * when the layout has no seek bar.
	 */
	private int getProgressValue() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * A cache status other than NONE wins over the caller's default. For example, a track the
	 * cache reports as DOWNLOADED shows DOWNLOADED while playing, while a track with no cache
	 * entry, or no bound cache service, shows the default PLAYING.
	 */
	private CacheStatus resolveStatus(final String filename, final CacheStatus defaultStatus) {
		final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(filename) : CacheStatus.NONE;
		return (cacheStatus != CacheStatus.NONE) ? cacheStatus : defaultStatus;
	}

	/**
	 * With -1 the tint comes from the theme: the toolbar_theme attribute is resolved and, when the
	 * result is non-zero, its color is used; a zero result keeps the previous tint. SRC_IN paints
	 * the icons in the tint while keeping their alpha shape, and the same tint colors the time,
	 * status, track and date texts.
	 */
	private void applyToolbarColor(final int color) {
		if (color == -1) {
			final int textColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (textColor != 0) {
				tintColor = ThemeUtils.getThemeColor(this, textColor);
			}
		} else {
			tintColor = color;
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) currentView.setTextColor(tintColor);

		final TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) statusView.setTextColor(tintColor);

		final TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) totalView.setTextColor(tintColor);

		final TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null) trackView.setTextColor(tintColor);

		final TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null) dateView.setTextColor(tintColor);
	}

	/**
	 * Shows free text such as buffering, download progress or errors, unlike setStatusText, which
	 * shows the label of a CacheStatus.
	 */
	private void setStatusMessage(final String message) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the line instead of showing a label, so an idle track shows no
	 * status.
	 */
	private void setStatusText(final CacheStatus status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Yields the URI of the shown track, or an empty string when there is no playlist or no track
	 * at trackIndex; the receivers compare broadcast URIs against it, and isCurrentFile never
	 * matches an empty name.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				return track.uri;
			}
		}
		return "";
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			// Uses the mode read from preferences in onStart.
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Chooses how to play the shown track. Local assets and files play directly. A remote track
	 * that is not a live stream plays from the cache when cached, streams when the mode is STREAM,
	 * and otherwise is queued for download if its status allows it. Each play path builds the same
	 * PLAY intent with the track index, player type value 2 and the seek bar position, stores that
	 * position for the URI, sets a status label and then starts the service. An invalid index does
	 * nothing.
	 */
	private void playWithMode(final PlayerType type) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The bound service is handed this playlist and marked active before the PLAY intent
			// is sent; when the service isn't bound yet this step is skipped and only the intent
			// goes out.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem trackToPlay = playlist.getItem(trackIndex);
			if (trackToPlay != null) {
				if (trackToPlay.isAsset() || trackToPlay.isLocalFile()) {
					// Local track, play it directly
					final Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					// Starting from the seek bar position resumes where the bar shows; for
					// example, a bar at 90000 sends SEEK_TO 90000 and records 90000 for the URI
					// through setCacheSize.
					final int seekTo = getProgressValue();
					startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
					if (cacheService != null) cacheService.setCacheSize(trackToPlay.uri, seekTo);

					setStatusText(CacheStatus.PLAYING);
					startAudioService(startIntent);

				} else if (!trackToPlay.isLiveStream() && trackToPlay.isRemote()) {
					// Remote track, play from the cache, stream or download it
					if (cacheService != null) {
						final boolean local = cacheService.isFileCached(trackToPlay.uri);
						if (local) {
							// File already in cache, play from cache
							final Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
							final int seekTo = getProgressValue();
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
							cacheService.setCacheSize(trackToPlay.uri, seekTo);

							// STREAMING is shown only when the bound service's current item is
							// this file and the service reports it is streaming; otherwise the
							// label is PLAYING.
							final boolean isStreamed = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri);
							setStatusText(isStreamed && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							startAudioService(startIntent);
							return;
						} else if (type == PlayerType.STREAM) {
							final Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
							final int seekTo = getProgressValue();
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
							cacheService.setCacheSize(trackToPlay.uri, seekTo);

							final boolean isStreamed = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri);
							// The reverse test: PLAYING only when the service already has this
							// file and plays it as a local file, STREAMING in every other case,
							// because the file isn't cached.
							setStatusText(isStreamed && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAudioService(startIntent);
							return;
						} else {
							// Download branch, taken only when isDownloadable allows it, that is
							// when the status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
							// The flag passed as true here is passed as false by the menu download
							// paths.
							if (isDownloadable(trackToPlay.uri)) {
								// Download the file
								final String strURI = trackToPlay.uri;
								if (strURI == null || strURI.length() <= 0) return;
								// External storage must be available before a download starts; a
								// failed start or missing storage is reported by a toast rather
								// than on the status line.
								if (StorageUtils.isStorageAvailable()) {
									final Context context = this;
									cacheService.setCacheSize(trackToPlay.uri, getProgressValue());
									final boolean success = cacheService.startDownload(strURI, true);
									if (!success) {
										Toast.makeText(context, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote playback needs the bound cache service to choose between cache,
						// stream and download, so without it only a toast appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService runs first so the service is started in its own right and can keep running
	 * after onStop unbinds. When already bound, onServiceConnected won't run again, so the seek
	 * bar is refreshed here instead.
	 */
	private void startAudioService(final Intent startIntent) {
		// First start the audio service.
		startService(startIntent);

		// Now bind to the audio service, so we can control the audio playback.
		if (!audioServiceBound) {
			audioBindPending = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * When the service is prepared and on the shown track, the bar takes the live duration and
	 * position and progressUpdater is posted to tick every 1000 ms while playing. Otherwise the
	 * bar shows the position stored for the URI, or 0. A new change listener replaces the old one
	 * on each call, and the play/pause buttons are updated last.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		final boolean isPlayingPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		final boolean isPlayingThisFile = isPlayingPlaylist && (audioService.currentIndex == trackIndex);

		if (audioService.isPrepared() && isPlayingThisFile) {
			seekBar.setMax(audioService.getDuration());
			final int currentPosition = audioService.getPosition();
			// A position of 0 or less is shown as 0:00.
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatTime(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			final int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Not on this track: the bar falls back to the position the cache service stored for
			// the URI, so a half-heard episode reopens at its last point.
			final AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && track != null) {
				final int fileProgress = cacheService.getCacheIndex(track.uri);
				if (fileProgress > 0) {
					seekBar.setProgress(fileProgress);
					setCurrentTime(TimeFormatter.formatTime(fileProgress));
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
			public void onStartTrackingTouch(final SeekBar seekBar) {
				// no action
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// no action
			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (fromUser && audioService != null) {
				    final boolean isPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				    final boolean isTrack = isPlaylist && (audioService.currentIndex == trackIndex);
					if (isTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setCacheSize(getCurrentFile(), progress);
					}
				}
			}
		});

		// The pause button shows only when the service is playing and is on the shown track.
		updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisFile);
	}

	private void setTotalTime(final String time) {
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(time);
	}

	private void setCurrentTime(final String time) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(time);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is a ServiceBinder whose serviceReference may yield null; in that case
			// nothing is set and audioServiceBound stays false.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) return;

			audioServiceBound = true;
			updateSeekBar();

			// See if we can get the brand new playlist from the service.
			if (playlist != null) {
				// Reconciles playlists: an empty service playlist gets this one; a matching one
				// replaces this activity's instance; a different one is replaced only when its
				// state is not Preparing, Playing or Paused, so a list still in use keeps playing.
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Adopting the service's instance matters because isSameAs only compares,
					// while getCurrentIndex and state are read from this object later.
					playlist = currentPlaylist;
				} else if (currentPlaylist.state != PlaybackState.Preparing && currentPlaylist.state != PlaybackState.Playing &&
						currentPlaylist.state != PlaybackState.Paused){
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu(); // because the playlist may have changed

				// If this track is the current one but it is paused, start the blink timer
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// A service paused on the shown track makes the current time blink, matching
					// what a Paused STATE_CHANGED broadcast would show.
					final PlaybackState state = audioService.state;
					if (state == PlaybackState.Paused) {
						final AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the activity adopts the service's playlist and
				// its current track, but only for player type 2 and when this class name equals
				// the playlist's activityClassName or contains its activityName.
				final Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					final String className = Podcast11948_Episode.this.getClass().getName();
					if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.activityName)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
        }

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Clears the reference when the connection is lost; onStop handles the normal
			// unbinding.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The cache files are selected in a fixed order: switchFile to audio_cache.dat, then
			// preloadFile for Podcast11948_cache.dat. onStart repeats the pair when already bound,
			// and a LOADED broadcast for either name refreshes the menu.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast11948_cache.dat");

				if (playlist != null) {
					final AudioItem trackToPlay = playlist.getItem(trackIndex);
					if (trackToPlay != null) {
						updateStatus(trackToPlay.uri);

						// Stored progress is restored only when the service is not on this track,
						// because updateSeekBar shows the live position otherwise.
						final boolean isAudioServicePlayingThisFile = (audioService != null) &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);

						if (!isAudioServicePlayingThisFile) {
							restoreProgress(trackToPlay.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Does nothing until the cache service is bound.
	 */
	private void updateStatus(final String filename) {
		if (cacheService != null) {
			final CacheStatus status = cacheService.getStatus(filename);
			setStatusText(status);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the options menu only when
	 * one of them changed, so frequent progress broadcasts don't rebuild the menu every time.
	 * Download needs a remote, uncached, downloadable track; cancel a remote, uncached track that
	 * is DOWNLOADING; delete a remote track that is cached.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;

		if (cacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();
			final AudioItem currentTrack = playlist.getItem(trackIndex);
			// Only remote tracks that are not cached yet offer the download options
			final boolean canCache =
					(currentTrack != null) && currentTrack.isRemote() && !cacheService.isFileCached(currentFile);

			if (downloadMenuItem != null) {
				final boolean oldVisibility = downloadMenuItem.isVisible();
				final boolean newVisibility = canCache && isDownloadable(currentFile);
				if (oldVisibility != newVisibility) {
					downloadMenuItem.setVisible(newVisibility);
					menuChanged = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				final boolean oldVisibility = cancelDownloadMenuItem.isVisible();
				final boolean newVisibility = canCache && isDownloading(currentFile);
				if (oldVisibility != newVisibility) {
					cancelDownloadMenuItem.setVisible(newVisibility);
					menuChanged = true;
				}
			}

			if (deleteMenuItem != null) {
				final boolean oldVisibility = deleteMenuItem.isVisible();
				final boolean newVisibility = (currentTrack != null) && currentTrack.isRemote() && cacheService.isFileCached(currentFile);
				if (oldVisibility != newVisibility) {
					deleteMenuItem.setVisible(newVisibility);
					menuChanged = true;
				}
			}
		} else {
			// Without a cache service or playlist all three items are hidden.
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Every status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable; for
	 * example NONE, CANCELLED and ERROR allow a new download. Without a cache service nothing is
	 * downloadable.
	 */
	private boolean isDownloadable(final String filename) {
		if (cacheService == null) return false;
		final CacheStatus status = cacheService.getStatus(filename);
		return (status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING);
	}

	/**
	 * QUEUED or DOWNLOADING, used where a queued download should also offer cancelling.
	 */
	private boolean isQueuedOrDownloading(final String filename) {
		if (cacheService == null) return false;
		final CacheStatus status = cacheService.getStatus(filename);
		return (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING);
	}

	/**
	 * Strictly DOWNLOADING; a QUEUED download returns false here.
	 */
	private boolean isDownloading(final String filename) {
		if (cacheService == null) return false;
		final CacheStatus status = cacheService.getStatus(filename);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Acts only when the service holds this playlist at the shown index. The cache status is set
	 * to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean playingCurrentTrack = playingPlaylist && (audioService.currentIndex == trackIndex);
			if (playingCurrentTrack) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Compares with the playlist's own current index, not with the service's currentIndex that
	 * isPlayingThisTrack uses.
	 */
	private boolean isOnCurrentTrack() {
		return playlist != null && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds the same playlist and its currentIndex is the shown track,
	 * whatever its playback state.
	 */
	private boolean isPlayingThisTrack() {
		return (audioService != null) && (playlist != null) &&
		playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
	}

	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Swaps the two buttons and points a click on the surrounding buttons view at pause while
	 * playing and at play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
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
	 * The go-to item appears when the service plays this playlist and the playlist's current index
	 * differs from the shown track; the menu is invalidated only on a change.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackMenuItem != null) {
			final boolean oldVisibility = gotoTrackMenuItem.isVisible();
			final boolean newVisibility =
					(audioService != null) && (trackIndex != -1) && isPlayingPlaylist() && !isOnCurrentTrack();
			if (oldVisibility != newVisibility) {
				gotoTrackMenuItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Reads the state straight from the bound service, mirroring how AudioServiceReceiver handles
	 * STATE_CHANGED, so a newly loaded track gets its buttons, blink and status without waiting
	 * for a broadcast. A service on another track resets the buttons to play and stops the blink.
	 */
	private void syncWithService() {
		if (audioService == null) return;

		if (!isPlayingThisTrack()) {
			updatePlayPauseButtons(false);
			stopBlink();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());

		final PlaybackState state = audioService.getState();

		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();

			setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
		} else if (state == PlaybackState.Paused) {
			startBlink();

			setStatusText(CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			stopBlink();

			setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			// While preparing, the buffering text appears only for a remote track that isn't
			// cached; otherwise the previous status stays.
			stopBlink();

			if (playlist != null) {
				final AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null && currentTrack.isRemote()) {
					final boolean isCached = (cacheService != null) && cacheService.isFileCached(currentTrack.uri);
					if (!isCached) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the bar and the current time back to 0:00 without touching the stored position.
	 */
	private void resetProgress() {
		final String timeString = "0:00";
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(timeString);
	}

	private void startBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * The timer is stopped only once the time view has been looked up, and the view is then forced
	 * visible so a stop mid-blink doesn't leave the time hidden.
	 */
	private void stopBlink() {
		if (timeBlinker != null) {
			if (currentTimeText != null) {
				timeBlinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only a stored position above 0 is applied; a 0 leaves the bar as it is.
	 */
	private void restoreProgress(final String filename) {
		if (cacheService != null) {
			final int fileProgress = cacheService.getCacheIndex(filename);
			if (fileProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(fileProgress);
				setCurrentTime(TimeFormatter.formatTime(fileProgress));
			}
		}
	}

	/**
	 * Null or empty names never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(final String filenameToMatch) {
		return (filenameToMatch != null) && (filenameToMatch.length() > 0) && filenameToMatch.equals(getCurrentFile());
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheStatus getStatus(final String filename) {
		return (cacheService != null) ? cacheService.getStatus(filename) : CacheStatus.NONE;
	}

	// Toggles the current time text while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks are ignored until the time view has been looked up.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops rescheduling once it
	 * pauses or stops. The bar moves only when the service is on the shown track; on another track
	 * the updater keeps rescheduling without changing the bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;

			if (audioService.isPlaying() || audioService.isPaused()) {
	            final boolean isPlayingPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	            final boolean isPlayingThisFile = isPlayingPlaylist && (audioService.currentIndex == trackIndex);
				if (isPlayingThisFile) {
					final int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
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

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache data is saved before unbinding, because cacheService is set to null further
		// down.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding ends only this activity's bindings; a service that was also started with
		// startService can keep running.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next use looks the views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// A playlist kept from earlier is reused; otherwise the manager's current one is fetched.
		// A known trackIndex wins over the intent's TRACK_INDEX extra.
		if (playlist == null) {
			playlist = Podcast11948_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			final int currentTrack;
			if (this.trackIndex != -1) {
				currentTrack = this.trackIndex;
				loadTrack(currentTrack);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					}
				}
			}
		}

		// Read again on each start, so a preference change takes effect when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent is only used to bind; with BIND_AUTO_CREATE the service is created if
		// needed but not started, so without a separate start it ends when its last binding goes
		// away.
		if (!(audioServiceBound || audioBindPending)) {
			audioBindPending = true;
			final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it can keep running after onStop
		// unbinds; BIND_IMPORTANT asks the system to treat it as important as this client.
		if (!(cacheServiceBound || cacheBindPending)) {
			cacheBindPending = true;
			final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast11948_cache.dat");
			}
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
		// inside this app arrive.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Refreshes the bar only if the audio service is already bound; otherwise
		// onServiceConnected does it.
		updateSeekBar();

	}

	/**
	 * Applies playback broadcasts to the shown track: state changes update buttons, blink and
	 * status, position changes move the bar and store the position, track changes follow the
	 * service, and errors set the ERROR label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				final String strState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				final int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				final AudioItem track = (AudioItem)intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// The state applies only when the broadcast is for player type 2, the playlist's
				// current index is the shown track, and the broadcast item matches the playlist's
				// current item; any other state change resets the controls. For example, a service
				// playing track 3 while track 5 is shown gives a bar at 0, a play button and no
				// blink.
				final boolean currentTrackIntentVersion = (playerType == 2) && (playlist != null) && (track != null) &&
						(playlist.getCurrentIndex() == trackIndex) && track.isSameAs(playlist.getCurrentItem());
				if (currentTrackIntentVersion) {
					// strState must name a PlaybackState constant exactly; valueOf throws for any
					// other string or for null.
					final PlaybackState state = PlaybackState.valueOf(strState);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					CacheStatus newStatus = null;
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						newStatus = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
					} else if (state == PlaybackState.Paused) {
						startBlink();
						newStatus = CacheStatus.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						newStatus = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
					} else if (state == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							final AudioItem currentTrack = playlist.getItem(trackIndex);
							if (currentTrack != null && currentTrack.isRemote()) {
								final boolean isCached = (cacheService != null) && cacheService.isFileCached(currentTrack.uri);
								if (!isCached) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (newStatus != null) {
						setStatusText(newStatus);
					}
					// The go-to menu item is refreshed only on Playing.
					if (PlaybackState.valueOf(strState) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// Position broadcasts for another file are ignored; for this file the bar and time
				// move and the position is stored for the URI.
				if (isCurrentFile(filename)) {
					final int currentPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					if (cacheService != null) {
						cacheService.setCacheSize(filename, currentPosition);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no action

			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while the service plays this
				// playlist and the index differs.
				final int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// The error label is set only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Matches cache broadcasts to the shown track by FROM_URI, by FILE for STATUS_CHANGE, or by
	 * the cache file name for LOADED; broadcasts about other tracks are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11948_cache.dat"))) {
					updateMenuItems();
				}

			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					updateMenuItems();
				}

			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					// A cached track loses download and cancel and gains delete, so the menu is
					// refreshed after the progress bar is hidden.
					hideDownloadProgress();
					updateMenuItems();

					setStatusText(CacheStatus.DOWNLOADED);
					// Store the new status, together with the playback position if there is one
					if (fileUri != null && cacheService != null && playlist != null) {
						// Store the playback position along with the DOWNLOADED status when the
						// audio service is on this track; otherwise only the status is stored.
						final int seekPosition = isPlayingThisTrack() ? audioService.getPosition() : -1;
						// For example, with the service on this track at 42000 ms, 42000 is stored
						// with DOWNLOADED; with the service elsewhere, getPosition is not called
						// and only the status is set.
						if (seekPosition != -1) {
							cacheService.setItemState(fileUri, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					// The deleted message stays for 4500 ms; the posted runnable then shows
					// PLAYING or PAUSED from a bound service, otherwise the cache status, and
					// refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					// Remove status message after a while
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast11948_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					// A non-empty ERROR_MESSAGE is shown through the error_message format string;
					// otherwise the generic ERROR label.
					final String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFile())) {
					final String strStatus = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (strStatus != null) {
						// STATUS must name a CacheStatus constant exactly; valueOf throws
						// otherwise.
						final CacheStatus status = CacheStatus.valueOf(strStatus);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles the file downloader's progress, cancel and error broadcasts, each filtered by
	 * FROM_URI against the shown track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					final long bytesReceived = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

					// With a known size the text shows received of total, and the bar, with both
					// values scaled through TimeFormatter.toProgressUnits so max and progress
					// share one int scale, stays visible until progress reaches max. A size of 0
					// shows only the received count and leaves the bar as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int progressShow = TimeFormatter.toProgressUnits(bytesReceived);
						final int maxShow = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxShow);
							downloadProgress.setProgress(progressShow);
							downloadProgress.setVisibility(progressShow < maxShow ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, bytesReceived, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fileUri != null && (fileUri.length() > 0) && fileUri.equals(getCurrentFile())) {
					final String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					// Cancel and error both hide the bar and refresh the menu, so download can
					// reappear when its status allows it.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A reused activity receives the new intent here; setIntent keeps getIntent current for later
	 * onStart calls. The manager's playlist replaces the current one when present, and a
	 * TRACK_INDEX of -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist updatedPlaylist = Podcast11948_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null)
			{
				playlist = updatedPlaylist;
			}
			final int newtrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newtrackIndex != -1) {
				loadTrack(newtrackIndex);
			}
		}
	}

	/**
	 * Loads only a track that getItem returns; otherwise trackIndex and the views stay unchanged.
	 * The title, date, counter and description are filled first, then status, progress and menus
	 * are refreshed and synced with the service.
	 */
	private void loadTrack(final int trackIndex) {
		if (playlist == null) return;
		final AudioItem track = playlist.getItem(trackIndex);
		if (track == null) return;

		this.trackIndex = trackIndex;

		final String title = track.title;
		final String description = track.description;
		String dateOfRelease = "";
		// A parseable date becomes a relative span from now at minute resolution with abbreviated
		// units and months; a date DateParser can't parse is shown as given, and an empty one
		// hides the date row.
		if (track.date != null && track.date.length() > 0) {
			final Date episodeDate = DateParser.parse(track.date);
			final Date currentDate = new Date();
			if (episodeDate != null) {
				dateOfRelease = DateUtils.getRelativeTimeSpanString(
						episodeDate.getTime(), currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
				).toString();
			} else {
				dateOfRelease = track.date;
			}
		}

		final TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) titleTextView.setText(title);

		final TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The counter is one-based: index 0 in a playlist of 12 is formatted with 1 and 12
			// through the x_of_y string.
			final String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackString);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if (trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}

		final TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateOfRelease != null && dateOfRelease.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateOfRelease);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else if (dateTextView != null) {
			dateTextView.setVisibility(View.GONE);
		}

		final TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description string.
			descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
		}

		final TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
		final View artistDivider = findViewById(R.id.artist_line);
		final TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		final String artist = "";
		if (artist.length() > 0) {
			if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
			if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistLabel != null) artistLabel.setVisibility(View.GONE);
			if (artistDivider != null) artistDivider.setVisibility(View.GONE);
			if (artistTextView != null) artistTextView.setVisibility(View.GONE);
		}

		updateStatus(track.uri);

		final CacheStatus status = getStatus(track.uri);
		// The download bar stays only while the status is DOWNLOADING.
		if (status != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// track.duration is in seconds and the seek bar in milliseconds. For example, 300 s gives
		// a max of 300000, and the total time uses formatDuration while positions use formatTime.
		if (track.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(track.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(track.duration * 1000);
			}
		}
		// The stored position is applied before syncWithService, which swaps in the live position
		// when the service is playing this track.
		restoreProgress(track.uri);

		updateGotoMenuItem();
		updateMenuItems();
		syncWithService();
		getActivityTitleForAnalytics();
		final String featureActivityTitle = "Podcast (" + ActivityUtils.getAppName(this, colorResource) + ")";
	}

	/**
	 * Visibility is recomputed each time the menu is prepared. Go-to shows when the service holds
	 * this playlist and the playlist's current index is neither -1 nor the shown track. The
	 * download items stay hidden unless downloadMenuEnabled is set and both the cache service and
	 * playlist exist; cancel here also covers QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(playingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}

		if (downloadMenuEnabled && cacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();
			final AudioItem currentTrack = playlist.getItem(trackIndex);
			final boolean canCache =
					(currentTrack != null) && currentTrack.isRemote() && !cacheService.isFileCached(currentFile);

			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(canCache && isDownloadable(currentFile));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(canCache && isQueuedOrDownloading(currentFile));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible((currentTrack != null) && currentTrack.isRemote() && cacheService.isFileCached(currentFile));
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static ParentChecker navigationHelper = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11948_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * The items are captured so later visibility updates can reach them; with showShareItem set
	 * the share action is pinned to the toolbar with its icon, otherwise it is removed from the
	 * menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			// Initialize action items from code instead of from the .xml resource file
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Download and delete fall back to an intent sent to AudioCacheService when it isn't bound;
	 * cancel needs the bound service and does nothing otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					// A current index of -1 means the playlist has no current track, which is
					// reported by a toast.
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// The fallback intent's AUTOPLAY extra of false matches the false argument given to
			// startDownload.
			case R.id.download:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCached(getCurrentFile());
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.stop:
				if (isPlayingPlaylist()) {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// isPlayingPlaylist guarantees audioService is non-null. The service seeks to 0 on
			// whatever track it is on and that track's stored position resets, but the bar resets
			// only when the service is on the shown track.
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setCacheSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.share:
				// The share text is the window title when there is no playlist. With a track it is
				// the title, an optional parenthesised artist, album and date, then the URI; for
				// example, title T, artist A, no album and a parseable date give T (A, formatted
				// date) followed by the URI. A playlist without a track at trackIndex yields an
				// empty text.
				String playedTrack = getTitle().toString();
				if (playlist != null) {
					String shareText = "";
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						String track = trackItem.title;
						final String strArtist = trackItem.artist;
						final String strAlbum = trackItem.album;
						final String strDate = trackItem.date;
						final boolean showArtist = strArtist != null && strArtist.length() > 0;
						final boolean showAlbum = strAlbum != null && strAlbum.length() > 0;
						final boolean showDate = strDate != null && strDate.length() > 0;

						if (showArtist || showAlbum || showDate) {
							final StringBuilder trackBuilder = new StringBuilder();
							trackBuilder.append(track);
							trackBuilder.append(" (");
							if (showArtist) {
								trackBuilder.append(strArtist);
								if (showAlbum) {
									trackBuilder.append(", ");
									trackBuilder.append(strAlbum);
								}
								if (showDate) {
									final Date date = DateParser.parse(strDate);
									if (date != null) {
										trackBuilder.append(", ");
										trackBuilder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							} else if (showAlbum) {
								trackBuilder.append(strAlbum);
								if (showDate) {
									final Date date = DateParser.parse(strDate);
									if (date != null) {
										trackBuilder.append(", ");
										trackBuilder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
									}
								}
							} else if (showDate) {
								final Date date = DateParser.parse(strDate);
								if (date != null) {
									trackBuilder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
								}
							}
							trackBuilder.append(")");
							track = trackBuilder.toString();
						}

						final StringBuilder playedTrackBuilder = new StringBuilder();
						playedTrackBuilder.append(track);
						playedTrackBuilder.append(" ");
						playedTrackBuilder.append(trackItem.uri);
						shareText = playedTrackBuilder.toString();
					}
					playedTrack = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and offered as plain text through
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, playedTrack));
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * An entry is added only when its id isn't in the menu yet, so each entry appears once.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final Intent intent;
		final PlayerType type;
		switch (item.getItemId()) {
			// The PendingIntent gets a fresh request code from RequestCodes.next(); Android treats
			// PendingIntents that differ only in extras as the same one, so the distinct code
			// keeps each episode's autoplay intent apart. It goes to startDownloadWithOptions, or
			// as AUTOPLAY_INTENT with AUTOPLAY true when the cache service isn't bound.
			case AUDIO_MENU_PLAY_DOWNLOAD:
				if (playlist != null) {
					final AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						final int requestCode = RequestCodes.next();
						final PendingIntent pendingIntent = Podcast11948.getPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownloadWithOptions(getCurrentFile(), false, true, pendingIntent);
						} else {
							intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case AUDIO_MENU_PLAY:
				type = playbackMode;
				playWithMode(type);
				getActivityTitleForAnalytics();
				return true;

			case AUDIO_MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case AUDIO_MENU_STREAM:
				// Streams regardless of the preferred mode.
				type = PlayerType.STREAM;
				playWithMode(type);
				getActivityTitleForAnalytics();
				return true;

			case AUDIO_MENU_PAUSE:
				// Checks that the service is on the shown track; pausePlayback repeats the same
				// test.
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;

			case AUDIO_MENU_STOP:
				if (isPlayingPlaylist()) {
					final Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case AUDIO_MENU_REWIND:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setCacheSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case AUDIO_MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteCached(getCurrentFile());
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			case AUDIO_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the long-press menu from the track's state. A remote uncached track offers download
	 * entries when allowed, cancel when queued or downloading, stream when its status permits, and
	 * pause or stop when the service is on it. Otherwise play is offered unless the track is
	 * already playing, plus pause and stop. Rewind appears when the bar is past 0, delete when the
	 * file is cached, and only the title is set before the cache service and playlist exist.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			final AudioItem currentTrack = playlist.getItem(trackIndex);
			final boolean canCache = (currentTrack != null) && currentTrack.isRemote() && !(cacheService.isFileCached(getCurrentFile()));
			if (canCache) {
				if (downloadMenuEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, AUDIO_MENU_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, AUDIO_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, AUDIO_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				final String filename = getCurrentFile();
				boolean canStream = false;
				if (cacheService != null) {
					// Stream is offered for every status except STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING and PAUSED; for example NONE or QUEUED allow it, so a
					// queued download can also be streamed.
					final CacheStatus status = cacheService.getStatus(filename);
					canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, AUDIO_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, AUDIO_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, AUDIO_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!(isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, AUDIO_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isPlayingThisTrack() && audioService.isPlaying())) {
						addMenuItem(menu, AUDIO_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, AUDIO_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, AUDIO_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Reads the seekBar field directly, so rewind appears only once the bar has been
			// looked up and has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, AUDIO_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isFileCached(getCurrentFile())) {
				addMenuItem(menu, AUDIO_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
}
